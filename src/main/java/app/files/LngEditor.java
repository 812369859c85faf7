/*
 * Edits the strings of a little-endian .lng string table. showStringFile reads a 2-byte total
 * size, a version byte (values above 2 are rejected), a 2-byte count, count + 1 offsets and the
 * UTF-8 string bytes, then lists the strings. Each string spans the gap between two consecutive
 * offsets. commandAction stores editor results by list position and, on save, recreates the file
 * in the same layout with version 2 and freshly computed offsets and size. The strings array and
 * dataSize are static state shared between loading and saving.
 */
package app.files;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class LngEditor
  implements CommandListener
{
  private static LngEditor instance;

  private static List list = null;

  /**
   * Total file size from the header; reused as the starting capacity of the save buffer.
   */
  private static int dataSize = 0;
  private static int version = 0;
  private static int count = 0;

  private static FileConnection file = null;
  private static DataInputStream input = null;
  private static DataOutputStream output = null;

  private static String strings[] = null;

  public LngEditor()
  {
    instance = this;
  }

  public static void showStringFile()
  {
    instance = new LngEditor();

    try
    {
      file =
        (FileConnection) Connector.open("file:///" +
          FileBrowser.currentDir + FileBrowser.selectedName, Connector.READ);

      input = file.openDataInputStream();

      // Header: total size, version byte, string count, then string offsets
      dataSize = readShort(input);
      
      if ((version = input.read()) > 2)
      {
        input.close();
        file.close();
        Main.Error("File ~ lng là không hợp lệ");
        return;
      }

      count = readShort(input);

      // count + 1 offsets bound count strings; with count 0 there is one offset and no string
      // bytes are read.
      int offsets[] = new int[count + 1];

      strings = new String[count];

      for (int i = 0; i < offsets.length; i++)
      {
        offsets[i] = readShort(input);
      }

      for (int i = 0; i < offsets.length - 1; i++)
      {
        // Only differences between offsets matter; offsets 9 and 11 give a 2-byte string.
        int byteCount = offsets[i + 1] - offsets[i];
        
        byte bytes[] = new byte[byteCount];
        
        input.read(bytes, 0, bytes.length);
        
        strings[i] = new String(bytes, "UTF-8");
      }

      input.close();
      
      file.close();
    }

    catch (Exception e)
    {
      try
      {
        // Any failure reports the error and returns before the list is built.
        Main.Error(e.toString());
        if (file != null)
        {
          file.close();
        }
      }
      catch (IOException ie)
      {}
      return;
    }

    list = new List("Nội dung", List.IMPLICIT);
    list.addCommand(Main.saveCommand);
    list.addCommand(Main.cancelCommand);
    list.setCommandListener(instance);

    for (int i = 0; i < strings.length; i++)
    {
      list.append(strings[i], Main.upArrowIcon);
    }

    Main.display.setCurrent(list);
  }

  public final void commandAction(final Command command, 
    final Displayable displayable)
  {
    if (command == Main.cancelCommand)
    {
      Main.display.setCurrent(FileBrowser.fileList);
    }

    if (command == Main.selectCommand)
    {
      // Writes the editor text into both the row and the strings array at the same position; the
      // down-arrow icon marks the row as edited.
      list.set(list.getSelectedIndex(), EditorScreen.editor.getString(), 
        Main.downArrowIcon);
      
      strings[list.getSelectedIndex()] = EditorScreen.editor.getString();
      
      Main.display.setCurrent(list);
    }

    if (command == Main.backCommand)
    {
      Main.display.setCurrent(list);
    }

    if (command == List.SELECT_COMMAND)
    {
      EditorScreen.showEditor(list, this);
    }

    if (command == Main.saveCommand)
    {
      try
      {
        // Opened without a mode, then deleted and recreated, so the old content is gone before
        // writing starts.
        file =
          (FileConnection) Connector.open("file:///" +
            FileBrowser.currentDir + FileBrowser.selectedName);
        
        if (file.exists())
        {
          file.delete();
        }
        
        file.create();
        
        output = file.openDataOutputStream();

        // String bytes are buffered first so that every offset is known before the header is
        // written.
        ByteArrayOutputStream stream =
          new ByteArrayOutputStream(dataSize);

        // This local count shadows the static field.
        int count = strings.length;

        int offsets[] = new int[count + 1];

        // Parses as ((count + 1) << 1) + 3: the header length after the size field, made of the
        // version byte, count and offset table; 2 strings give 9.
        offsets[0] = (count + 1 << 1) + 3;
        
        int stringSize = 0;
        
        for (int i = 0; i < count; i++)
        {
          byte bytes[] = strings[i].getBytes("UTF-8");
          
          stringSize += bytes.length;
          
          offsets[i + 1] = offsets[i] + bytes.length;
          
          stream.write(bytes);
        }

        stream.close();

        // Adds back the 2-byte size field, so dataSize is the whole file length. Strings "ab" and
        // "cde" give offsets 9, 11 and 14, so dataSize is 5 + 9 + 2 = 16.
        dataSize = stringSize + (offsets[0] + 2);

        writeShort(dataSize, output);
        
        // The version byte is always written as 2.
        output.write(2);
        
        writeShort(count, output);

        for (int i = 0; i < offsets.length; i++)
        {
          writeShort(offsets[i], output);
        }

        byte stringBytes[] = stream.toByteArray();

        output.write(stringBytes, 0, stream.size());
        output.close();

        file.close();

        Main.Complite();
      }

      catch (Exception e)
      {
        try
        {
          file.close();
          Main.Error(e.toString());
        }
        catch (IOException ie)
        {
        }
      }
    }

    if (command == Main.cleanCommand)
    {
      EditorScreen.editor.setString("");
    }
  }

  /** Reads a little-endian 16-bit value. */
  private static int readShort(DataInputStream is)
    throws IOException
  {
    int a = is.read();
    int b = is.read();
    // Low byte first: bytes 0x10 0x02 give 0x0210 (528). A -1 from end of stream becomes 0xFF
    // through the mask.
    return ((b & 0xff) << 8) | (a & 0xff);
  }

  /** Writes a little-endian 16-bit value. */
  private static void writeShort(int i, DataOutputStream os)
    throws IOException
  {
    os.write(i & 0xff);
    os.write((i >> 8) & 0xff);
  }

  static
  {
    Static.regClass(5);
    cinitclone();
  }

  public static void cinitclone()
  {
  }

  /**
   * Drops the file, stream, list and string references and zeroes the header fields.
   */
  public static void clears()
  {
    instance = null;
    list = null;
    dataSize = 0;
    version = 0;
    count = 0;
    file = null;
    input = null;
    output = null;
    strings = null;
  }
}
