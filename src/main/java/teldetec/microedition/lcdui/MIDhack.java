/*
 * Base MIDlet whose constructor publishes the instance and its Display as statics, which
 * KeySettingsForm uses for application properties and screen switching.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Static;

public abstract class MIDhack extends MIDlet {
	public static MIDhack instance;
	
	public static Display display;

	static {
		Static.regClass(14);
		cinitclone();
	}
	
	public MIDhack() {
		instance = this;
		display = Display.getDisplay(this);
	}

	public static void cinitclone() {
	}

	public static void clears() {
		instance = null;
		display = null;
	}
}
