package lib;

import javax.microedition.lcdui.Displayable;

/**
 * Holds the MIDlet's MIDP Display, which cannot be subclassed outside its package, and hands
 * every call on to it.
 */
public class Display {
  private final javax.microedition.lcdui.Display display;

  private Display(javax.microedition.lcdui.Display display) {
    this.display = display;
  }

  public static Display getDisplay(javax.microedition.midlet.MIDlet m) {
    return new Display(javax.microedition.lcdui.Display.getDisplay(m));
  }

  public void setCurrent(Displayable next) {
    display.setCurrent(next);
  }

  public void setCurrent(javax.microedition.lcdui.Alert alert, Displayable next) {
    display.setCurrent(alert, next);
  }

  public Displayable getCurrent() {
    return display.getCurrent();
  }
}
