/*
 * Lists and rewrites the text constants of a Java class file. showStringEditor parses the constant
 * pool of the file chosen in FileBrowser and stores every Utf8 entry by its pool index. It shows
 * in an implicit List only the Utf8 entries that String (tag 8) constants refer to. commandAction
 * writes editor results back by pool index. On save it copies the file to a .tmp sibling, then
 * recreates the original from that copy: edited Utf8 entries are replayed and everything after the
 * constant pool is copied unchanged. All state sits in static fields shared by both methods, so
 * showStringEditor must run before a save.
 */
package app.files;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ClassEditor
  implements CommandListener
{
  /**
   * Listener handed to the list; replaced by a new instance on each showStringEditor call.
   */
  private static ClassEditor instance;

  private static List list;

  /**
   * Byte length of the file being read; set on load and again from the .tmp size during save,
   * where it bounds the tail copy.
   */
  private static int fileLength = 0;

  /**
   * Reused: on load it counts the tag 8 indexes collected; during save it counts the original
   * bytes consumed up to the end of the constant pool.
   */
  private static int validCount = 0;

  /**
   * Constant pool count from the class header; valid pool indexes run from 1 to stringCount - 1.
   */
  private static int stringCount = 0;

  private static int remaining = 0;

  private static int chunkLength = 0;

  private static FileConnection sourceFile = null;

  private static FileConnection tempFile = null;

  private static DataInputStream input = null;

  private static DataOutputStream output = null;

  /**
   * Utf8 texts indexed by constant pool slot; slots holding other tags stay null.
   */
  private static String strings[] = null;

  private static byte buffer[] = null;

  private static byte copyBuffer[] = null;

  private static byte skipBuffer[] = null;

  /**
   * Pool indexes named by String constants, filled up to validCount and sized so that every slot
   * could fit.
   */
  private static int indexes[] = null;

  /**
   * indexes trimmed to validCount; list row i maps to pool slot selectedIndexes[i].
   */
  private static int selectedIndexes[] = null;

  public ClassEditor()
  {
    instance = this;
  }

  public static void showStringEditor()
  {
    instance = new ClassEditor();

    try
    {
      sourceFile = (FileConnection) Connector.open("file:///" +
        FileBrowser.currentDir + FileBrowser.selectedName, Connector.READ);
      
      input = sourceFile.openDataInputStream();
      
      // The buffer is sized to the whole file, but only its first bytes serve as scratch for
      // fixed-size reads.
      buffer = new byte[fileLength = (int) sourceFile.fileSize()];

      // Skips the header, then reads the constant pool entry count
      input.read(buffer, 0, 8);
      input.read(buffer, 0, 2);

      // Big-endian unsigned 16-bit count, as class files store it; bytes 0x00 0x1A give 26.
      stringCount = (buffer[0] & 255) << 8 | buffer[1] & 255;

      strings = new String[stringCount];

      indexes = new int[stringCount];

      validCount = 0;

      // Keeps the text entries (tag 1) and the indexes referenced by tag 8
      for (int i = 1; i < stringCount; i++)
      {
        // Pool slots start at 1, so stringCount - 1 tag bytes are read at most. Each case must
        // consume exactly its entry's payload to land on the next tag.
        input.read(buffer, 0, 1);
        
        switch (buffer[0] & 255)
        {
          case 1 :
          {
            // readUTF consumes the 2-byte length and the modified UTF-8 bytes, matching the Utf8
            // entry layout.
            strings[i] = input.readUTF();

            break;
          }

          // Integer, Float, Fieldref, Methodref and InterfaceMethodref each carry 4 payload bytes.
          case 11 :
          case 10 :
          case 9 :
          case 4 :
          case 3 :
          {
            input.read(buffer, 0, 4);
            
            break;
          }

          // Long and Double carry 8 bytes and take two pool slots, hence the extra i++.
          case 6 :
          case 5 :
          {
            input.read(buffer, 0, 8);
            
            i++;
            
            break;
          }

          case 12 :
          {
            input.read(buffer, 0, 4);
            
            break;
          }

          // A String constant holds the 2-byte pool index of its Utf8 text, and that index is what
          // the list shows. Nothing is deduplicated, so one Utf8 entry can appear in several rows.
          case 8 :
          {
            input.read(buffer, 0, 2);
            
            indexes[validCount++] = 
              (buffer[0] & 255) << 8 | buffer[1] & 255;
            
            break;
          }

          // Class entries hold a 2-byte index that is skipped, not collected.
          case 7 :
          {
            input.read(buffer, 0, 2);
            
            break;
          }
        }
      }

      selectedIndexes = new int[validCount];
      
      System.arraycopy(indexes, 0, selectedIndexes, 0, validCount);
      
      input.close();
      
      sourceFile.close();
      
      // Implicit mode makes choosing a row deliver List.SELECT_COMMAND to commandAction.
      list = new List("Nội dung", List.IMPLICIT);
      
      list.addCommand(Main.saveCommand);
      list.addCommand(Main.cancelCommand);
      list.setCommandListener(instance);
      
      for (int i = 0; i < selectedIndexes.length; i++)
      {
        // Rows start with the up-arrow icon; edited rows switch to the down-arrow icon.
        list.append(strings[selectedIndexes[i]], Main.upArrowIcon);
      }

      Main.display.setCurrent(list);
    }

    catch (Exception e)
    {
      // Closes what was opened before reporting the error; the list is not shown.
      try
      {
        if (input != null)
        {
          input.close();
        }
        sourceFile.close();
        Main.Error(e.toString());
      }
      catch (IOException ie)
      {
      }
    }
  }

  public final void commandAction(final Command command, 
    final Displayable displayable)
  {
    // Back from the editor, the text replaces the Utf8 entry at the selected row's pool slot, and
    // the row is marked with the down-arrow icon.
    if (command == Main.selectCommand)
    {
      strings[selectedIndexes[list.getSelectedIndex()]] =
        EditorScreen.editor.getString();
      list.set(list.getSelectedIndex(), EditorScreen.editor.getString(), 
        Main.downArrowIcon);
      Main.display.setCurrent(list);
    }

    if (command == List.SELECT_COMMAND)
    {
      // Opens the shared editor for the selected row; its text is read back from
      // EditorScreen.editor under selectCommand.
      EditorScreen.showEditor(list, this);
    }

    if (command == Main.cancelCommand)
    {
      Main.display.setCurrent(FileBrowser.fileList);
    }

    if (command == Main.backCommand)
    {
      Main.display.setCurrent(list);
    }

    // Stage one copies the original unchanged into a .tmp file beside it. Stage two rebuilds the
    // original from that copy, so a failure in stage one leaves the original as it was.
    if (command == Main.saveCommand)
    {
      try
      {
        try
        {
          sourceFile =
            (FileConnection) Connector.open("file:///" +
              FileBrowser.currentDir + FileBrowser.selectedName,
              Connector.READ);
          
          tempFile =
            (FileConnection) Connector.open("file:///" +
              FileBrowser.currentDir + FileBrowser.selectedName + ".tmp");
          
          if (tempFile.exists())
          {
            tempFile.delete();
          }
          
          tempFile.create();

          input = sourceFile.openDataInputStream();
          
          output = tempFile.openDataOutputStream();
          
          copyBuffer = new byte[2048];
          
          // available() may report less than the whole stream, so the larger of it and fileLength
          // is copied.
          remaining = input.available();
          
          if (fileLength > remaining)
          {
            remaining = fileLength;
          }

          while (remaining > 0)
          {
            // A 5000-byte file is copied as 2048, 2048 and 904 bytes.
            chunkLength = Math.min(2048, remaining);
            input.read(copyBuffer, 0, chunkLength);
            
            output.write(copyBuffer, 0, chunkLength);
            
            remaining -= chunkLength;
          }
          
          input.close();
          
          output.close();
          
          sourceFile.close();
          
          tempFile.close();
        }

        catch (Exception e)
        {
          // The original is left as it is when the copy fails.
          Main.Error(e.toString());
          return;
        }

        // Stage two: the original is deleted and recreated empty, then filled from the .tmp copy.
        tempFile =
          (FileConnection) Connector.open("file:///" +
            FileBrowser.currentDir + FileBrowser.selectedName + ".tmp", 
            Connector.READ_WRITE);

        sourceFile =
          (FileConnection) Connector.open("file:///" +
            FileBrowser.currentDir + FileBrowser.selectedName);
        
        if (sourceFile.exists())
        {
          sourceFile.delete();
        }
        
        sourceFile.create();
        
        input = tempFile.openDataInputStream();
        output = sourceFile.openDataOutputStream();

        buffer = new byte[fileLength = (int) tempFile.fileSize()];

        // The 8 header bytes and the pool count are copied verbatim.
        input.read(buffer, 0, 8);
        output.write(buffer, 0, 8);

        input.read(buffer, 0, 2);
        output.write(buffer, 0, 2);

        stringCount = (buffer[0] & 255) << 8 | buffer[1] & 255;

        // Starts at 10 header bytes plus one tag byte per slot, that is 10 + (stringCount - 1);
        // stringCount 3 gives 12.
        validCount = stringCount + 9;

        for (int i = 1; i < stringCount; i++)
        {
          input.read(buffer, 0, 1);
          output.write(buffer, 0, 1);
          
          switch (buffer[0] & 255)
          {
            case 1 :
            {
              // The new text is written with writeUTF, then the old 2-byte length is read and the
              // old bytes are skipped. The output can therefore change size while validCount adds
              // only the original old length + 2.
              if (strings[i] != null)
              {
                output.writeUTF(strings[i]);
                
                input.read(buffer, 0, 2);
                
                skipBuffer = 
                  new byte[(buffer[0] & 255) << 8 | buffer[1] & 255];
                
                input.read(skipBuffer);
                
                validCount += skipBuffer.length + 2;
              }

              break;
            }

            // Unlike on load, NameAndType (12) shares this 4-byte case; all of these are copied
            // verbatim.
            case 3 :
            case 4 :
            case 9 :
            case 10 :
            case 11 :
            case 12 :
            {
              input.read(buffer, 0, 4);
              output.write(buffer, 0, 4);
              
              validCount += 4;
              
              break;
            }

            case 5 :
            case 6 :
            {
              input.read(buffer, 0, 8);
              output.write(buffer, 0, 8);
              
              i++;
              
              // The slot that i++ skips has no tag byte, so one is taken off the count.
              validCount += 7;
              
              break;
            }

            case 7 :
            // Class and String indexes are copied unchanged, so String constants still point at
            // their rewritten Utf8 slots.
            case 8 :
            {
              input.read(buffer, 0, 2);
              output.write(buffer, 0, 2);
              
              validCount += 2;
              
              break;
            }
          }
        }

        copyBuffer = new byte[2048];
        
        remaining = input.available();

        // fileLength - validCount is everything after the constant pool; a 1000-byte file with
        // validCount 300 leaves 700 bytes to copy.
        if (fileLength - validCount > remaining)
        {
          remaining = (fileLength - validCount);
        }

        while (remaining > 0)
        {
          chunkLength = Math.min(2048, remaining);
          input.read(copyBuffer, 0, chunkLength);
          
          output.write(copyBuffer, 0, chunkLength);
          
          remaining -= chunkLength;
        }
        
        input.close();
        output.close();
        sourceFile.close();
        
        // The .tmp copy is deleted only after the rebuilt file has been closed.
        tempFile.delete();
        
        tempFile.close();
        
        Main.Complite();
      }

      catch (Exception e)
      {
        Main.Error(e.toString());
      }
    }

    // Empties the shared editor's text.
    if (command == Main.cleanCommand)
    {
      EditorScreen.editor.setString("");
    }
  }

  static
  {
    Static.regClass(3);
    cinitclone();
  }

  public static void cinitclone()
  {
  }

  /**
   * Drops every static reference and zeroes the counters, so no file, stream, list or string state
   * is held between uses.
   */
  public static void clears()
  {
    instance = null;
    list = null;
    fileLength = 0;
    validCount = 0;
    stringCount = 0;
    remaining = 0;
    chunkLength = 0;
    sourceFile = null;
    tempFile = null;
    input = null;
    output = null;
    strings = null;
    buffer = null;
    copyBuffer = null;
    skipBuffer = null;
    indexes = null;
    selectedIndexes = null;
  }
}
