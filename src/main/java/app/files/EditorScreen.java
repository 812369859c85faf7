/*
 * Opens a text box that edits the selected row of a list and sends its commands to the caller's
 * listener, and draws colour gradients one line at a time.
 */
package app.files;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class EditorScreen {

    static TextBox editor;

    static {
        Static.regClass(1);
        cinitclone();
    }

    public static void showEditor(List src, CommandListener main) {
        // The title carries the 1-based row number, and the box holds up to 5000 characters.
        editor = new TextBox("Trình soạn thảo dòng" + (src.getSelectedIndex() + 1),
                src.getString(src.getSelectedIndex()), 5000, TextField.ANY);
        new Ticker(editor.getString());
        TextBoxTranslator.translate(editor, 1);
        editor.addCommand(Main.selectCommand);
        editor.addCommand(Main.backCommand);
        editor.addCommand(Main.cleanCommand);
        // The listener receives select, back and clean and must copy the text back itself.
        editor.setCommandListener(main);
        Main.display.setCurrent(editor);
    }

    /**
     * Draws horizontal lines from y downwards, fading green and blue from the
     * start to the end values; red stays 0.
     */
    public static void drawGradient(int r0, int g0, int b0, int r1, int g1, int b1,
            Graphics g, int x, int y, int width, int height) {
        for (int i = 0; i < height; i++) {
            // Integer division sets the steps: g0 0, g1 255 and height 4 give 0, 63, 127 and 191;
            // a height of zero draws nothing.
            g.setColor(0,
                    g0 + (g1 - g0) * i / height,
                    b0 + (b1 - b0) * i / height);
            g.drawLine(0, y, width, y);
            y++;
        }
    }

    public static void cinitclone() {
    }

    public static void clears() {
        editor = null;
    }
}
