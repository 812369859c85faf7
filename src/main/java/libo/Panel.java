/*
 * Full-screen canvas base that draws a three-item menu over subclass drawing. Pressing the key
 * stored in Panel.key starts a KeyThread, and releasing it interrupts that thread; every other key
 * goes to the DOWN and UP hooks, which subclasses override along with draw. While the menu is
 * open, keys move the selection: item 0 hands input and painting to DownLoadView.instance, item 1
 * pauses the MIDlet, and item 2 opens the settings form.
 */
package libo;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import teldetec.microedition.lcdui.Canvas;

import unnamed.Static;

public class Panel extends Canvas {
	boolean menuOpen;
	boolean inSubView = false;

	public Panel() {
		super.setFullScreenMode(true);
		int x = super.getWidth();
		int y = super.getHeight();
		DownLoadView.instance.setSize(x, y);
		// The box fits the widest label plus 6 pixels and three font lines plus 6, and is centred
		// by halving the spare space. Example: width 240 with a menu width of 100 gives menuX 70.
		menuWidth = font.stringWidth("   - \u0110o\u0301ng la\u0323i -    ") + 6;
		menuHeight = (font.getHeight() * 3) + 6;
		menuX = ((x - menuWidth) >> 1);
		menuY = ((y - menuHeight) >> 1);
	}

	protected void KeyPressed(int key) {
		if (inSubView) {
			DownLoadView.instance.KeyPressed(key, this);
			return;
		}
		if (menuOpen) {
			// Up and down wrap around items 0 to 2, and any other action closes the menu.
			switch(getGameAction(key)) {
			case UP:
				if (selectedItem > 0) --selectedItem; else selectedItem = 2;
			break;
			case DOWN:
				if (selectedItem < 2) ++selectedItem; else selectedItem = 0;
			break;
			case FIRE:
				menuOpen = false;
				switch (selectedItem) {
				case 0:
					inSubView = true;
					repaint();
					return;
				case 1:
					MIDlet.display.setCurrent(null);
					MIDlet.m.notifyPaused();
					repaint();
					return;
				case 2:
					MIDlet.setSys(this);
					repaint();
					return;
				}
			break;
			default: menuOpen = false;
			}repaint();return;
		}
		if(key == Panel.key) (keyThread = new KeyThread(this)).start();
		else DOWN(key);
	}
	protected void DOWN(int key) {}
	protected void UP(int key) {}
	protected void draw(Graphics g) {}
	protected void KeyReleased(int key) {
		if (menuOpen || inSubView) return;
		if (Panel.key == key && keyThread != null) {
			keyThread.interrupt();
		} else UP(key);
	}
	
	public void paint(Graphics g) {
		// Resets translation to the origin and the clip to the whole canvas before any drawing.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, super.getWidth(), super.getHeight());
		if (inSubView) {
			DownLoadView.instance.paint(g);
			return;
		}
		draw(g);
		if (menuOpen) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(menuX, menuY, menuWidth, menuHeight);
			g.translate(menuX, menuY);
			g.setFont(font);
			g.setColor(0);
			g.fillRect(0, 0, menuWidth, menuHeight);
			int fonth = font.getHeight() + 1;
			g.setColor(0x999911);
			// The highlight row sits at fonth*selectedItem+1, matching the label rows at 1,
			// fonth+1 and 2*fonth+1.
			g.fillRoundRect(0, (fonth * selectedItem) + 1,
					menuWidth, fonth, 10, fonth);
			g.setColor(0xffffff);
			g.drawString("- Qua\u0309n ly\u0301 ta\u0309i v\u00ea\u0300", menuWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString("   - \u0110o\u0301ng la\u0323i -    ", menuWidth >> 1, fonth + 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString("- C\u00e0i \u0111\u1eb7t - ", menuWidth >> 1, (fonth << 1) + 1, Graphics.HCENTER | Graphics.TOP);
		}
	}
	private int menuX, menuY, menuWidth, menuHeight;
	private int selectedItem;
	
	static Font font;
	static { Static.regClass(12); cinitclone(); }
	public static void cinitclone() { 
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
		key = KEY_NUM0;
	}
	public static void clears() { font = null; key = 0; }
	public static int key;
	private Thread keyThread;
}
