package libo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.Static;

/**
 * A text box with the clipboard: its own command shows the copied values, newest first; choosing
 * one puts it into the box at the caret, and deleting one drops it from the store. Every other command
 * goes to the listener that was set.
 */
public class TextBox extends javax.microedition.lcdui.TextBox implements CommandListener {
	/** The clipboard. */
	static List list;

	private static Command pasteCommand;

	private static Command deleteCommand;

	private static Command backCommand;

	private CommandListener listener;

	TextBox(String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
		addCommand(pasteCommand);
		// super is used because this class's setCommandListener only stores the outer listener.
		// The box's own commands always reach commandAction first.
		super.setCommandListener(this);
	}

	public void setCommandListener(CommandListener l) {
		listener = l;
	}

	public void commandAction(Command c, Displayable d) {
		// The clipboard list is shared and static, so its commands are told apart by the screen
		// they came from.
		if (d == list) {
			int i = list.getSelectedIndex();
			if (c == deleteCommand) {
				if (i >= 0) {
					// The store is updated before the row is deleted, because the string is read
					// from that row.
					MIDlet.updateCutEntry(list.getString(i), null);
					list.delete(i);
				}
				// After a delete the clipboard stays on screen.
				return;
			}
			// Only a select on a row inserts; back and an empty list return to the box unchanged.
			if (c == List.SELECT_COMMAND && i >= 0)
				insert(list.getString(i), getCaretPosition());
			MIDlet.display.setCurrent(this);
		} else if (c == pasteCommand) {
			MIDlet.loadCutList(list);
			// Set on every open because the list is shared, so the box that opened it last gets
			// the choice.
			list.setCommandListener(this);
			MIDlet.display.setCurrent(list);
		} else if (listener != null) {
			listener.commandAction(c, d);
		}
	}

	static {
		Static.regClass(15);
		cinitclone();
	}

	/**
	 * Must run before any TextBox is built: the constructor adds pasteCommand, which clears sets
	 * to null.
	 */
	public static void cinitclone() {
		list = new List("B\u1ed9 nh\u1edb t\u1ea1m", List.IMPLICIT);
		pasteCommand = new Command("D\u00e1n", Command.SCREEN, 2);
		deleteCommand = new Command("X\u00f3a", Command.SCREEN, 1);
		backCommand = new Command("Quay l\u1ea1i", Command.BACK, 1);
		list.addCommand(deleteCommand);
		list.addCommand(backCommand);
	}

	public static void clears() {
		list = null;
		pasteCommand = null;
		deleteCommand = null;
		backCommand = null;
	}
}
