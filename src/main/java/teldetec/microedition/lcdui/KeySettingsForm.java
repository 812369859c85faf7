/*
 * Edits the screenshot keys, delay, compression level and save prefix, and keeps them in record 1
 * of a record store. loadSettings fills the shared statics in Canvas and ScreenshotSaver from that
 * record, or from application properties when reading fails. commandAction stores them on OK and
 * returns to the canvas. Both must keep one record layout.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import unnamed.Static;

public final class KeySettingsForm extends Form implements CommandListener {

	private TextField pathField;

	private TextField jiekeyField;

	private TextField setkeyField;

	private TextField qualityField;

	private TextField waitField;

	private Canvas canvas;

	private static boolean fullScreen;

	static {
		Static.regClass(19);
		cinitclone();
	}

	KeySettingsForm(Canvas canvas) {
		super("\u0110\u1eb7t ph\u00edm");
		append(pathField = new TextField("\u0110\u01b0\u1eddng d\u1eabn l\u01b0u v\u00e0 ti\u1ec1n t\u1ed1: ",
				ScreenshotSaver.outputPrefix, 4096, TextField.ANY));
		append(jiekeyField = new TextField("Ph\u00edm ch\u1ee5p: ", String.valueOf(Canvas.jiekey), 20,
				TextField.NUMERIC));
		append(setkeyField = new TextField("\u0110\u1eb7t ph\u00edm: ", String.valueOf(Canvas.setkey), 20,
				TextField.NUMERIC));
		append(waitField = new TextField("Kho\u1ea3ng th\u1eddi gian: ", String.valueOf(Canvas.wait), 10,
				TextField.NUMERIC));
		append(qualityField = new TextField("M\u1ee9c n\u00e9n: ", String
				.valueOf(ScreenshotSaver.quality), 1, TextField.NUMERIC));
		addCommand(new Command("L\u01b0u", Command.OK, 1));
		addCommand(new Command("Hu\u1ef7", Command.CANCEL, 1));
		addCommand(new Command("Chuy\u1ec3n full m\u00e0n h\u00ecnh", Command.HELP, 1));
		setCommandListener(this);
		this.canvas = canvas;
		MIDhack.display.setCurrent(this);
	}

	public static void loadSettings() {
		try {
			// Layout: bytes 0-3 jiekey, 4-7 setkey and 8-11 wait, each big-endian, then byte 12
			// quality, then the UTF-8 prefix to the end. A missing store or a record under 13
			// bytes throws into the fallback.
			RecordStore rs = RecordStore.openRecordStore("agrj_jie", false);
			byte[] info = rs.getRecord(1);
			Canvas.jiekey = readInt(info, 0);
			Canvas.setkey = readInt(info, 4);
			Canvas.wait = readInt(info, 8);
			ScreenshotSaver.quality = info[12];
			ScreenshotSaver.outputPrefix = new String(info, 13,
					info.length - 13, "utf-8");
			rs.closeRecordStore();
		} catch (Throwable e) {
			// no stored settings: fall back to the application properties
			try {
				// A failed parse ends the fallback, so later values keep what they had; quality is
				// set first and is always 1 on this path.
				ScreenshotSaver.quality = 1;
				Canvas.jiekey = Integer.parseInt(MIDhack.instance
						.getAppProperty("jiejie"));
				Canvas.setkey = Integer.parseInt(MIDhack.instance
						.getAppProperty("jieset"));
				Canvas.wait = Integer.parseInt(MIDhack.instance
						.getAppProperty("jietime"));
				String midlet = MIDhack.instance.getAppProperty("MIDlet-1");
				// Example: jiedir "shots/" and MIDlet-1 "Game, /i.png, Main" give
				// "shots/GameScreenshot_".
				ScreenshotSaver.outputPrefix = MIDhack.instance
						.getAppProperty("jiedir")
						+ midlet.substring(0, midlet.indexOf(',')) + "Screenshot_";
			} catch (Throwable t) {
			}
		}
		System.out.println(Canvas.jiekey + "  " + Canvas.setkey + "  " +
				ScreenshotSaver.outputPrefix);
	}

	private static void writeInt(int value, byte[] output, int offset) {
		// Big-endian, as readInt expects: 300 becomes 0, 0, 1, 44.
		output[offset++] = (byte) (value >> 24);
		output[offset++] = (byte) (value >> 16);
		output[offset++] = (byte) (value >> 8);
		output[offset] = (byte) value;
	}

	private static int readInt(byte[] input, int offset) {
		// Masking with 0xff stops negative bytes from sign-extending: 0, 0, 1, -1 reads as 511.
		return ((input[offset++] & 0xff) << 24)
				| ((input[offset++] & 0xff) << 16)
				| ((input[offset++] & 0xff) << 8) | (input[offset] & 0xff);
	}

	public final void commandAction(Command command, Displayable displayable) {
		int type = command.getCommandType();
		if (type == Command.OK) {
			// These parses sit outside the try, so a non-numeric key throws out of commandAction
			// before anything is stored.
			Canvas.jiekey = Integer.parseInt(jiekeyField.getString());
			Canvas.setkey = Integer.parseInt(setkeyField.getString());
			ScreenshotSaver.outputPrefix = pathField.getString();
			try {
				RecordStore rs = RecordStore.openRecordStore("agrj_jie",
						true);
				byte[] str = pathField.getString().getBytes("utf-8");
				byte[] info = new byte[13 + str.length];
				System.arraycopy(str, 0, info, 13, str.length);
				writeInt(Canvas.jiekey, info, 0);
				writeInt(Canvas.setkey, info, 4);
				// wait and quality change only after the store opens; quality is cast to a byte,
				// and its one-character numeric field keeps it to 0-9.
				Canvas.wait = Integer
						.parseInt(waitField.getString());
				writeInt((int) Canvas.wait, info, 8);
				ScreenshotSaver.quality = Integer.parseInt(qualityField
						.getString());
				info[12] = (byte) ScreenshotSaver.quality;

				// Overwrites record 1 when the store has records; in a new store, the first
				// addRecord gets id 1.
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, info, 0, info.length);
				} else {
					rs.addRecord(info, 0, info.length);
				}
				rs.closeRecordStore();
			} catch (Throwable t) {
				// Nothing was stored, so the form stays, as it does for a non-numeric key field.
				return;
			}
		} else if (type == Command.HELP) {
			// Only the HELP command toggles full screen; every command but a failed save then returns
			// to the canvas.
			fullScreen = !fullScreen;
			canvas.setFullScreenMode(fullScreen);
		}
		pathField = null;
		jiekeyField = null;
		setkeyField = null;
		qualityField = null;
		MIDhack.display.setCurrent(canvas);
	}

	public static void cinitclone() {
		// fullScreen starts true, so the first HELP command takes the canvas out of full screen.
		fullScreen = true;
	}

	public static void clears() {
		fullScreen = false;
	}
}
