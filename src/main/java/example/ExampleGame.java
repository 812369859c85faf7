package example;

import javax.microedition.lcdui.Graphics;

import libo.GamePanel;
import teldetec.microedition.lcdui.MIDhack;

/**
 * The kit's example: a MIDlet on libo.MIDlet showing a GamePanel. The arrow keys move a square,
 * key 1 downloads the address in the example-url property, and the kit's own keys (menukey,
 * jiejie, jieset in example.jad) open its menu, save a screenshot and open the key settings.
 */
public class ExampleGame extends libo.MIDlet {
	private ExamplePanel panel;

	protected void startApp() {
		// startApp runs again after every pause, so the panel is made once and keeps the square's
		// place.
		if (panel == null)
			panel = new ExamplePanel(getAppProperty("example-url"));
		MIDhack.display.setCurrent(panel);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}

class ExamplePanel extends GamePanel {
	private final String url;

	private int x = 20, y = 40;

	ExamplePanel(String url) {
		super(false);
		this.url = url;
		// Draws the first frame at once; after this the panel is only drawn again on a key press
		// or release.
		render(0);
	}

	protected void DOWN(int key) {
		// polls the keys as a GameCanvas game does
		int keys = getKeyStates();
		// Each press moves the square 4 pixels for every arrow held at that moment, so two held
		// arrows move it diagonally.
		if ((keys & UP_PRESSED) != 0)
			y -= 4;
		if ((keys & DOWN_PRESSED) != 0)
			y += 4;
		if ((keys & LEFT_PRESSED) != 0)
			x -= 4;
		if ((keys & RIGHT_PRESSED) != 0)
			x += 4;
		if (key == KEY_NUM1) {
			try {
				((libo.MIDlet) MIDhack.instance).qlatformRequest(url);
			} catch (Exception e) {
				// an http address goes to the download manager and comes back as an exception
			}
		}
		render(keys);
	}

	protected void UP(int key) {
		render(getKeyStates());
	}

	private void render(int keys) {
		Graphics g = getGraphics();
		g.setColor(0x000044);
		// The whole screen is filled first, or the square's earlier places would stay drawn.
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffff00);
		g.fillRect(x, y, 12, 12);
		g.setColor(0xffffff);
		g.drawString("Ph\u00edm: " + keys, 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("1: t\u1ea3i v\u1ec1", 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
		flushGraphics();
	}
}
