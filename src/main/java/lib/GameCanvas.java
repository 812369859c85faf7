package lib;

import javax.microedition.lcdui.Graphics;

/**
 * The game canvas draws in PAINT and takes key presses in leyPressed, releases in leyReleased.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
  protected GameCanvas(boolean suppressKeyEvents) {
    super(suppressKeyEvents);
  }

  protected void PAINT(Graphics g) {
  }

  protected void leyPressed(int keyCode) {
  }

  protected void leyReleased(int keyCode) {
  }

  public final void paint(Graphics g) {
    PAINT(g);
  }

  protected final void keyPressed(int keyCode) {
    leyPressed(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    leyReleased(keyCode);
  }
}
