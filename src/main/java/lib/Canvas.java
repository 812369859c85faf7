package lib;

import javax.microedition.lcdui.Graphics;

/**
 * The canvas draws in PAINT and takes key presses in leyPressed.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
  protected abstract void PAINT(Graphics g);

  protected void leyPressed(int keyCode) {
  }

  protected final void paint(Graphics g) {
    PAINT(g);
  }

  protected final void keyPressed(int keyCode) {
    leyPressed(keyCode);
  }
}
