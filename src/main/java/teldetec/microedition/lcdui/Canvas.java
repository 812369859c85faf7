/*
 * Intercepts key presses on a game canvas: the two configured keys start a ScreenshotSaver on a
 * copy of the current frame, while other keys go to the KeyPressed and KeyReleased hooks that
 * subclasses override. The shared image and the key settings are loaded once, with the first
 * canvas.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Static;

public class Canvas extends GameCanvas {
	protected static Image SaveImage;

	public static int jiekey;

	public static int setkey;

	public static long wait;

	static {
		Static.regClass(13);
		cinitclone();
	}

	protected Canvas() {
		super(false);
		initSaveImage();
	}

	protected Canvas(boolean suppressCommands) {
		super(suppressCommands);
		initSaveImage();
	}

	public void keyPressed(int keyCode) {
		if (keyCode != jiekey && keyCode != setkey) {
			KeyPressed(keyCode);
			return;
		}
		// Paints the current frame into the shared image for the saver thread.
		paint(SaveImage.getGraphics());
		saver = new ScreenshotSaver(SaveImage, this, keyCode);
		saver.start();
	}

	protected void KeyPressed(int keyCode) {
	}

	protected void KeyReleased(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
		if (((keyCode == jiekey) || (keyCode == setkey)) && saver != null) {
			saver.interrupt();
			saver = null;
		} else {
			KeyReleased(keyCode);
		}
	}

	// -----------------------------------------------------------------------

	private void initSaveImage() {
		if (SaveImage != null)
			return;
		KeySettingsForm.loadSettings();
		// Full screen is on only to size the image to the whole display.
		super.setFullScreenMode(true);
		SaveImage = Image.createImage(super.getWidth(), super.getHeight());
		super.setFullScreenMode(false);
	}

	public static void cinitclone() {
	}

	public static void clears() {
		SaveImage = null;
		jiekey = 0;
		setkey = 0;
		wait = 0L;
	}

	private ScreenshotSaver saver;
}
