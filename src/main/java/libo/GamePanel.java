package libo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Static;

/**
 * A replacement for Game Canvas
 */
public class GamePanel extends Panel {

    private static Image offscreenImage; // The drawing buffer

    static {
        Static.regClass(8);
        cinitclone();
    }

    /**
     * Constructs an instance of <code>GamePanel</code>.
     * @param suppressKeyEvents accepted for compatibility; not used
     */
    public GamePanel(boolean suppressKeyEvents) {  }

    /** Flushes the entire offscreen buffer to the screen. */
    public void flushGraphics() {
        repaint();
    }

    /** 
     * Flushes the indicated region of the offscreen buffer to the screen.
     * @param x the x coordinate of the top-left corner of the region 
     * @param y the y coordinate of the top-left corner of the region
     * @param width the width of the region
     * @param height the height of the region
     */
    public void flushGraphics(int x, int y, int width, int height) {
        repaint(x, y, width, height);
    }

    /**
     * @return The Graphics of the offscreen image
     */
    protected Graphics getGraphics() {
        // The buffer is created on first use at the panel's current size and kept after that, so
        // later size changes do not resize it.
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(
                super.getWidth(), super.getHeight());
        }
        
        // Each call returns a new Graphics on the same buffer, so clip and translation do not
        // carry over between callers.
        return offscreenImage.getGraphics();
    }

    public void draw(Graphics g) {
        // Nothing is drawn until getGraphics has created the buffer.
        if (offscreenImage != null)
            g.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /** Game-action bits (GameCanvas's UP_PRESSED and the rest) of the keys held now. */
    private int heldKeys;

    /** Held keys plus those pressed since the last getKeyStates call. */
    private int keyStates;

    private int keyBit(int key) {
        int action = getGameAction(key);
        return action == 0 ? 0 : 1 << action;
    }

    protected void KeyPressed(int key) {
        heldKeys |= keyBit(key);
        keyStates |= heldKeys;
        super.KeyPressed(key);
    }

    protected void KeyReleased(int key) {
        heldKeys &= ~keyBit(key);
        super.KeyReleased(key);
    }

    /** As GameCanvas does, takes every key as not pressed when the panel is shown again. */
    protected void showNotify() {
        heldKeys = keyStates = 0;
    }

    /**
     * As GameCanvas reports them: a bit is set while its key is held, or when it was pressed since
     * the last call.
     * @return the game-action bits
     */
    public int getKeyStates() {
        int states = keyStates;
        keyStates = heldKeys;
        return states;
    }

    public static void cinitclone() {
    }

    /** Releases the drawing buffer. */
    public static void clears() {
        // The next getGraphics call makes a new, blank buffer.
        offscreenImage = null;
    }
}
