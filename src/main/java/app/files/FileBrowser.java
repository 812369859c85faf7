package app.files;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class FileBrowser implements CommandListener {
  // ссылка на класс
  private static FileBrowser instance;
  // ссылка на класс отображения файлов и папок
  static List fileList;
  // текущий путь
  static String currentDir;
  // выбранное имя
  static String selectedName;
  // переменная для преобразования имени к нижнему регистру
  private static String lowerName;
  // выбранный индекс
  private static int selectedIndex;
  // коннектор к файловой системе
  private static FileConnection currentConnection;
  // перечисление
  private static Enumeration entries;

  // регистрация класса для очистки статических полей
  static {
    Static.regClass(0);
    cinitclone();
  }

  public FileBrowser() {
    instance = this;
    // текущая папка
    currentDir = Main.currentPath;

    fileList.addCommand(Main.netlizardCommand);
    fileList.addCommand(Main.fishlabsCommand);
    fileList.addCommand(Main.resizeCommand);
    fileList.addCommand(Main.helpCommand);
    fileList.addCommand(Main.aboutCommand);
    fileList.addCommand(Main.exitCommand);
    fileList.setCommandListener(instance);
    refreshList();
    Main.display.setCurrent(fileList);
  }

  public final void commandAction(Command comm, Displayable disp) {
    // Чтение и просмотр размера файлов в байтах
    if (comm == Main.resizeCommand) {
      selectedIndex = FileBrowser.fileList.getSelectedIndex();
      selectedName = FileBrowser.fileList.getString(selectedIndex);
      // Directories end in "/" and ".." is the parent entry; file actions are skipped for both.
      if (!selectedName.endsWith("/") && !selectedName.equals("..")) {
        SizeEditor.showResizeForm();
        Main.currentPath = currentDir;
      }
    }
    // Шифрование / дешифрование файлов NetLizard
    if (comm == Main.netlizardCommand) {
      selectedIndex = FileBrowser.fileList.getSelectedIndex();
      selectedName = FileBrowser.fileList.getString(selectedIndex);
      if (!selectedName.endsWith("/") && !selectedName.equals("..")) {
        try {
          ContentEditor.file = (FileConnection) Connector.open("file:///" + currentDir + selectedName);
          int size = (int) ContentEditor.file.fileSize();
          byte[] fileBytes = new byte[size];
          DataInputStream dis = ContentEditor.file.openDataInputStream();
          // Reads the whole file at once, so files larger than memory or int range fail here and
          // land in the catch.
          dis.readFully(fileBytes, 0, size);
          dis.close();
          // Rolling XOR: key starts at 0x64 and grows by one per byte, wrapping 0xff to 0. Byte 0
          // uses 0x64, byte 155 uses 0xff, byte 156 uses 0. Applying it twice restores the file,
          // so one command both encodes and decodes.
          int key = 0x64;
          for (int i = 0; i < fileBytes.length; i++) {
            fileBytes[i] ^= key;
            key++;
            if (key > 0xff) {
              key = 0;
            }
          }
          // Writes over the same file from offset 0; same length, so no truncation is needed.
          DataOutputStream dos = ContentEditor.file.openDataOutputStream();
          dos.write(fileBytes, 0, size);
          dos.close();
          ContentEditor.file.close();
             Main.Complite();
        } catch (Exception exception) {
          try {
            Main.Error(exception.toString());
            if (ContentEditor.file != null) {
              ContentEditor.file.close();
            }
          } catch (IOException ioe) {
          }
        }
        Main.currentPath = currentDir;
      }
    }
    // шифрование / дешифрование файлов в Fishlabs
    if (comm == Main.fishlabsCommand) {
      selectedIndex = FileBrowser.fileList.getSelectedIndex();
      selectedName = FileBrowser.fileList.getString(selectedIndex);
      if (!selectedName.endsWith("/") && !selectedName.equals("..")) {
        ContentEditor.reverseFileBytes();
        Main.currentPath = currentDir;
      }
    }
    // проверка на нажатие кнопки SELECT
    if (comm == List.SELECT_COMMAND) {
      selectedIndex = FileBrowser.fileList.getSelectedIndex();
      selectedName = FileBrowser.fileList.getString(selectedIndex);
      // Lower case only for the image check below; the other extension checks match case exactly.
      lowerName = selectedName.toLowerCase();
      // проверка, что это не папка
      if (!selectedName.endsWith("/") && !selectedName.equals("..")) {
        // если текст ( файл формата ".lang")
        if (selectedName.endsWith(".lang")) {
          // вызов окна для редактирования
          ContentEditor.loadContent();
        }
               // если текст ( файл формата ".lng")
        if (selectedName.endsWith(".lng")) {
          // вызов окна для редактирования
          LngEditor.showStringFile();
        }
        // если код ( файл формата ".class")
        if (selectedName.endsWith(".class")) {
          // вызов окна для редактирования
          ClassEditor.showStringEditor();
        }
        // если бинарник (файл формата ".bin")
        if (selectedName.endsWith(".bin")) {
          // преобразовать в текст ( .bin to .txt)
          DataFileConverter.convertBinaryToText("file:///" + currentDir + selectedName, "file:///" + currentDir);
        }
        // если текст (файл формата ".txt")
        if (selectedName.endsWith(".txt")) {
          // преобразовать в бинарник ( .txt to .bin)
          DataFileConverter.convertTextToBinary("file:///" + currentDir + selectedName, "file:///" + currentDir);
        }
        // если надо показать картинку (файл формата ".png" || ".bmp" || ".gif" || ".jpg" || ".jpeg")
        if (lowerName.endsWith(".png")
          || lowerName.endsWith(".bmp")
          || lowerName.endsWith(".gif")
          || lowerName.endsWith(".jpg")
          || lowerName.endsWith(".jpeg")) {
          Main.display.setCurrent(new ImageViewer(currentDir, selectedName));
        }
      } else {
      // имя выбранной папки
        String dirName = selectedName;
        // путь к текущей папке
        if (currentDir.equals("/")) {
          // At the root the entry is a root name ending in "/", which becomes the whole path.
          currentDir = dirName;
        } else if (dirName.equals("..")) {
          // если идем на шаг наверх / 
          selectedIndex = currentDir.lastIndexOf('/', currentDir.length() - 2);
          if (selectedIndex != -1) {
            currentDir = currentDir.substring(0, selectedIndex + 1);
            
          } else {
            currentDir = "/";
          }
        } else {
        // если идем в нижнюю папку
          currentDir = currentDir + dirName;
        }
        // обновление списка
        refreshList();
      }
      // запоминаем путь
     Main.currentPath = currentDir;
    }
    // проверка, если нажато command backcommand
    if (comm == Main.backCommand) {
      Main.display.setCurrent(fileList);
    }
    // проверка if command is exit
    if (comm == Main.exitCommand) {
      Main.instance.destroyApp(true);
    }
    // проверка if command is about
    if (comm == Main.aboutCommand) {
      Form about = new Form("Gi\u1edbi thi\u00ea\u0323u");
      about.append("LangEditor v.1.1 : http://portal.example forum.example n\u01a1i tha\u0309o lu\u00e2\u0323n chia se\u0309 kinh nghi\u00ea\u0323m java va\u0300 th\u00ea\u0301 gi\u01a1\u0301i gia\u0309i tri\u0301 tuy\u00ea\u0323t v\u01a1\u0300i cho ba\u0323n.\n \u0110\u01b0\u01a1\u0323c Vi\u00ea\u0323t ho\u0301a va\u0300 mod auto di\u0323ch b\u1edfi translator t\u1ea1i portal.example va\u0300 forum.example (C) Sample ph\u1ea7n m\u1ec1m, 2012");
      about.addCommand(Main.backCommand);
      about.setCommandListener(this);
      Main.display.setCurrent(about);
    }
    // проверка, если command is help
    if (comm == Main.helpCommand) {
      Form help = new Form("Tr\u1ee3 gi\u00fap");
      help.append("Ch\u01b0\u01a1ng tr\u00ecnh n\u00e0y \u0111\u01b0\u1ee3c thi\u1ebft k\u1ebf \u0111\u1ec3 ch\u1ec9nh s\u1eeda m\u1ed9t s\u1ed1 t\u1eadp tin t\u1eeb m\u1ed9t tr\u00f2 ch\u01a1i Java. N\u00f3 bao g\u1ed3m nh\u1eefng \u0111i\u1ec1u sau \u0111\u00e2y: - M\u00e3 h\u00f3a / gi\u1ea3i m\u00e3 c\u00e1c t\u1eadp tin v\u00e0 v\u0103n b\u1ea3n tr\u00ean NetLizard. T\u1ea1i th\u1eddi \u0111i\u1ec3m n\u00e0y ch\u1ec9 c\u00f3 m\u1ed9t thu\u1eadt to\u00e1n m\u00e3 h\u00f3a # 1, v\u00ec v\u1eady h\u00e3y ki\u1ec3m tra c\u00e1c t\u1eadp tin sau khi gi\u1ea3i m\u00e3 m\u1ed9t ng\u01b0\u1eddi xem h\u00ecnh \u1ea3nh (b\u1ea1n c\u00f3 th\u1ec3 th\u00f4ng qua ch\u01b0\u01a1ng tr\u00ecnh n\u00e0y), ho\u1eb7c so\u1ea1n th\u1ea3o v\u0103n b\u1ea3n \u0111\u1ec3 t\u00ecm ki\u1ebfm v\u0103n b\u1ea3n (Encoding Win-1251). - Bi\u00ean so\u1ea1n lng c\u00e1c t\u1eadp tin c\u1ee7a Handy-Games. - So\u1ea1n th\u1ea3o v\u0103n b\u1ea3n trong t\u1eadp tin l\u1edbp h\u1ecdc. - Bi\u00ean so\u1ea1n file lang c\u1ee7a Fishlabs. - M\u00e3 h\u00f3a / gi\u1ea3i m\u00e3 c\u00e1c t\u1eadp tin c\u1ee7a Fishlabs. - Thay \u0111\u1ed5i k\u00edch th\u01b0\u1edbc t\u1eadp tin d\u01b0\u1edbi b\u00ean ph\u1ea3i (theo byte), c\u00f3 th\u1ec3 l\u00e0 c\u1ea7n thi\u1ebft khi thay th\u1ebf ngu\u1ed3n t\u00e0i nguy\u00ean trong c\u00e1c t\u1eadp tin Pak v\u00e0 trong c\u00e1c tr\u01b0\u1eddng h\u1ee3p kh\u00e1c.");
      help.addCommand(Main.backCommand);
      help.setCommandListener(this);
      Main.display.setCurrent(help);
    }
  }

  /* =========================================
    функция создания листа
     ========================================= */

  private static void refreshList() {
    try {
      // убрать все значения
      fileList.deleteAll();
      // если мы находимся в корневом разделе то отображаем список дисков
      if ("/".equals(currentDir)) {
        entries = FileSystemRegistry.listRoots();
        fileList.setTitle("Danh sách của đĩa");
      } else {
      // инициализация файл коннектора с возможностью чтения
        currentConnection = (FileConnection) Connector.open(selectedName = "file:///" + currentDir, Connector.READ);
        // вывод содержимого как список
        entries = currentConnection.list();
        // ".." is always index 0 inside a folder, which ImageViewer's wrap logic relies on.
        fileList.append("..", Main.backIcon);
        // заголовок - текущий путь
        fileList.setTitle(currentDir);
      }
      // пока не дошли до конца выполнять код
      while (entries.hasMoreElements()) {
      // взять элемент списка
        String entry = (String) entries.nextElement();
        // преобразовать в нижний регистр
        lowerName = entry.toLowerCase();
        // назначить иконки папкам и файлам
        if ("/".equals(currentDir)) {
          fileList.append(entry, Main.diskIcon);
        } else if (lowerName.endsWith("/")) {
          fileList.append(entry, Main.folderIcon);
        } else if (lowerName.endsWith(".class")) {
          fileList.append(entry, Main.classIcon);
        } else if (lowerName.endsWith(".lng") || lowerName.endsWith(".lang")) {
          fileList.append(entry, Main.lngIcon);
        } else if (lowerName.endsWith(".bin")) {
          fileList.append(entry, Main.binIcon);
        } else if (lowerName.endsWith(".txt")) {
          fileList.append(entry, Main.txtIcon);
        } else if (lowerName.endsWith(".png")
          || lowerName.endsWith(".bmp")
          || lowerName.endsWith(".gif")
          || lowerName.endsWith(".jpg")
          || lowerName.endsWith(".jpeg")) {
          fileList.append(entry, Main.imageIcon);
        } else {
          fileList.append(entry, Main.fileIcon);
        }
      }
      // currentConnection stays set after leaving a folder, so at the root the old connection is
      // closed again.
      if (currentConnection != null) {
        currentConnection.close();
      }
    } catch (Exception exception) {
           Main.Error(exception.toString());
    }
  }

  public static void cinitclone(){
    // In an IMPLICIT list, selecting an item fires SELECT_COMMAND; run from the static block so the
    // list exists before the constructor adds commands.
    fileList=new List(null, List.IMPLICIT);
  }
  public static void clears(){
    instance = null;
    fileList = null;
    currentDir = null;
    selectedName = null;
    lowerName = null;
    selectedIndex = 0;
    currentConnection = null;
    entries = null;
  }

}
