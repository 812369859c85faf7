package libo;

import teldetec.microedition.lcdui.Canvas;

/**
 * Started when the menu key goes down. Held for the canvas's wait time, the key opens the panel's
 * menu; released sooner (the panel interrupts this thread), it reaches the game as an ordinary
 * press and release.
 */
final class KeyThread extends Thread {
	private final Panel panel;

	KeyThread(Panel panel) {
		this.panel = panel;
	}

	public void run() {
		try {
			// The menu opens only if the key is held for Canvas.wait milliseconds.
			sleep(Canvas.wait);
		} catch (InterruptedException e) {
			// An interrupt means an early release, so the press and release are given to the game
			// together.
			panel.DOWN(Panel.key);
			panel.UP(Panel.key);
			return;
		}
		panel.menuOpen = true;
		panel.repaint();
	}
}
