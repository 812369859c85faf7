/*
 * Shows the size of the file selected in FileBrowser and resizes it to a number the user enters.
 * showResizeForm opens the file read-write and keeps that connection in a static field.
 * commandAction later either appends zero bytes from the old end or truncates the file, then
 * closes the connection.
 */
package app.files;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SizeEditor
  implements CommandListener
{
  private static int currentSize = 0;
  private static int newSize = 0;
  private static int growBy = 0;

  private static SizeEditor instance;

  private static FileConnection file = null;

  private static TextField sizeField = null;

  public SizeEditor()
  {
    instance = this;
  }

  public static void showResizeForm()
  {
    instance = new SizeEditor();

    Form form = new Form("Data File");
    form.addCommand(Main.selectCommand);
    form.addCommand(Main.backCommand);
    form.setCommandListener(instance);

    try
    {
      file =
        (FileConnection) Connector.open("file:///" +
          FileBrowser.currentDir + FileBrowser.selectedName, Connector.READ_WRITE);
      
      currentSize = (int) file.fileSize();
      
      form.append("Kích thước:" + currentSize + " bytes");
    }

    catch (Exception e)
    {
      // If opening fails, currentSize keeps whatever value it held before, and the field is
      // prefilled with it.
      form.append("Không thể để xác định kích thước tập tin");
    }

    // Numeric field of up to 200 characters, prefilled with the current size.
    sizeField =
      new TextField("New Size", String.valueOf(currentSize), 200,
        TextField.NUMERIC);

    form.append(sizeField);

    Main.display.setCurrent(form);
  }

  public final void commandAction(final Command command, 
    final Displayable displayable)
  {
    if (command == Main.backCommand)
    {
      Main.display.setCurrent(FileBrowser.fileList);
    }

    if (command == Main.selectCommand)
    {
      try
      {
        // Non-numeric input stops here with an error and leaves the file untouched.
        newSize = Integer.parseInt(sizeField.getString());
      }
      catch (NumberFormatException e)
      {
        Main.Error(e.toString());
        return;
      }
      
      try
      {       
        // Equal sizes take the truncate branch with the same length.
        if (currentSize < newSize)
        {
          // Pads the file with zero bytes up to the new size
          growBy = newSize - currentSize;
          
          ByteArrayOutputStream stream = new ByteArrayOutputStream(growBy);
          
          for (int i = 0; i < growBy; i++)
          {
            stream.write(0);
          }

          byte buffer[] = stream.toByteArray();
          
          stream.close();
          
          // openOutputStream(currentSize) starts writing at the old end; 100 bytes growing to 150
          // appends 50 zero bytes.
          OutputStream output = file.openOutputStream(currentSize);
          
          output.write(buffer);
          
          output.close();
        }

        else
        {
          file.truncate(newSize);
        }

        // Closes the connection opened in showResizeForm.
        file.close();
        
        Main.Complite();
      }

      catch (Exception e)
      {
        try
        {
          if (file != null)
          {
            file.close();
          }
          Main.Error(e.toString());
        }
        catch (IOException ie)
        {
        }
      }
    }
  }

  static
  {
    Static.regClass(4);
    cinitclone();
  }

  public static void cinitclone()
  {
  }

  public static void clears()
  {
    currentSize = 0;
    newSize = 0;
    growBy = 0;
    instance = null;
    file = null;
    sizeField = null;
  }
}
