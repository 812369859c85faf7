/*
 * Loads a file written as a run of writeUTF strings into a selectable list, lets the user replace
 * any entry through EditorScreen's text box, and writes every entry back in the same format on
 * save; a separate routine mirrors bytes at both ends of the selected file. The file, its streams,
 * the loaded strings and the list sit in static fields shared by these steps, so loadContent must
 * run before commandAction can edit or save. The path is built from FileBrowser.currentDir and
 * FileBrowser.selectedName, and clears resets every static field.
 */
package app.files;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ContentEditor implements CommandListener {

    /**
     * Set by the constructor; loadContent creates an instance only so it can act as the command
     * listener of the list and the editor.
     */
    private static ContentEditor instances;
    private static List contentList;
    static FileConnection file;
    private static DataInputStream is;
    private static DataOutputStream os;
    private static String[] data;
    private static String[] rawData;
    private static int count, reading, swapCount, length;

    static {
        Static.regClass(2);
        cinitclone();
    }

    public ContentEditor() {
        instances = this;
    }

    /**
     * Swaps a number of bytes at the start of the selected file with those at
     * its end; the number depends on the file size.
     */
    public static void reverseFileBytes() {
        try {
            file = (FileConnection) Connector.open("file:///"
                    + FileBrowser.currentDir
                    + FileBrowser.selectedName);
            length = (int) file.fileSize();
            byte[] rawText = new byte[length];
            is = file.openDataInputStream();
            is.readFully(rawText, 0, length);
            is.close();
            // Examples: a 57-byte file gives 10 + 7 = 17 swaps, a 150-byte file gives 50 + 10 =
            // 60, and a 1000-byte file gives 100 + 0 = 100.
            if (length < 100) {
                swapCount = 10 + (length % 10);
            } else {
                if (length < 200) {
                    swapCount = 50 + (length % 20);
                } else if (length < 300) {
                    swapCount = 80 + (length % 20);
                } else {
                    swapCount = 100 + (length % 50);
                }
            }
            // Byte i trades places with its mirror at length - i - 1, so 60 swaps in a 150-byte
            // file exchange bytes 0..59 with 149..90 and leave the middle alone; as the length
            // does not change, running this again restores the file.
            for (int i = 0; i < swapCount; i++) {
                byte b = rawText[i];
                rawText[i] = rawText[length - i - 1];
                rawText[length - i - 1] = b;
            }
            // The output stream writes from offset 0, overwriting the file with the same number of
            // bytes.
            os = file.openDataOutputStream();
            os.write(rawText, 0, length);
            os.close();
            file.close();
            Main.Complite();
        } catch (Exception e) {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ioe) {
                }
            }
            Main.Error(e.toString());
        }
    }

    public static void loadContent() {
        new ContentEditor();
        try {
            // Holds at most 10000 strings; a longer file raises an index exception that the outer
            // catch reports.
            rawData = new String[10000];
            count = 0;
            reading = 1;
            file = (FileConnection) Connector.open(
                    "file:///" + FileBrowser.currentDir
                    + FileBrowser.selectedName, Connector.READ);
            is = file.openDataInputStream();
            // The loop ends only through EOFException, whose handler closes the streams and copies
            // the count strings read into data, sized exactly; any other read error goes to the
            // outer catch.
            do {
                try {
                    rawData[count] = is.readUTF();
                    count++;
                } catch (EOFException ex) {
                    reading = 0;
                    is.close();
                    file.close();
                    data = new String[count];
                    System.arraycopy(rawData, 0, data, 0, count);
                }
            } while (reading != 0);
            contentList = new List("Nội dung", Choice.IMPLICIT);
            contentList.addCommand(Main.saveCommand);
            contentList.addCommand(Main.cancelCommand);
            contentList.setCommandListener(instances);
            for (int i = 0; i < data.length; i++) {
                // Unchanged entries show the up arrow; entries replaced from the editor switch to
                // the down arrow.
                contentList.append(data[i], Main.upArrowIcon);
            }
            Main.display.setCurrent(contentList);
        } catch (Exception ex) {
            if (file != null) {
                try {
                    is.close();
                    file.close();
                } catch (IOException ioe) {
                }
            }
            Main.Error(ex.toString());
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // selectCommand comes from the editor: its text replaces the selected row and the matching
        // slot of data, which is what save writes.
        if (c == Main.selectCommand) {
            contentList.set(contentList.getSelectedIndex(), EditorScreen.editor.getString(), Main.downArrowIcon);
            data[contentList.getSelectedIndex()] = EditorScreen.editor.getString();
            Main.display.setCurrent(contentList);
        }
        if (c == Main.saveCommand) {
            try {
                file = (FileConnection) Connector.open(
                        "file:///" + FileBrowser.currentDir + FileBrowser.selectedName);
                if (file.exists()) {
                    // Deleting and recreating drops any old bytes beyond the new data; each entry
                    // is then written with writeUTF, the encoding loadContent reads.
                    file.delete();
                }
                file.create();
                os = file.openDataOutputStream();
                for (int i = 0; i < data.length; i++) {
                    os.writeUTF(data[i]);
                }
                os.close();
                file.close();
                Main.Complite();
            } catch (Exception ex) {
                try {
                    file.close();
                    Main.Error(ex.toString());
                } catch (IOException ioe) {
                }
            }
        }
        if (c == Main.cancelCommand) {
            Main.display.setCurrent(FileBrowser.fileList);
        }
        if (c == Main.backCommand) {
            Main.display.setCurrent(contentList);
        }
        if (c == Main.cleanCommand) {
            EditorScreen.editor.setString("");
        }
        if (c == List.SELECT_COMMAND) {
            // Choosing a row opens the editor with this instance as listener, so its select, back
            // and clean commands return here.
            EditorScreen.showEditor(contentList, this);
        }
    }

    public static void cinitclone() {
    }

    public static void clears() {
        instances = null;
        contentList = null;
        file = null;
        is = null;
        os = null;
        data = null;
        rawData = null;
        count = 0;
        reading = 0;
        swapCount = 0;
        length = 0;
    }
}
