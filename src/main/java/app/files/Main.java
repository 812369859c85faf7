/*
 * Starts the application and holds the state its screens share through static fields. The
 * constructor gets the Display, creates all commands, sets the default background and overlay,
 * sets the start path to "/" and loads the list icons. startApp then builds the file browser,
 * which reads these fields, so the constructor must finish before startApp runs. Error and
 * Complite show alerts from any screen, and clears resets every static field.
 */
package app.files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
  static Display display;
  static Main instance;
  static Image upArrowIcon;
  static Image downArrowIcon;
  static Image backIcon;
  static Image fileIcon;
  static Image lngIcon;
  static Image folderIcon;
  static Image diskIcon;
  static Image classIcon;
  static Image txtIcon;
  static Image binIcon;
  static Image imageIcon;
  /**
   * FileBrowser takes this as its starting folder and writes it back after each action, so a new
   * browser reopens the last folder.
   */
  static String currentPath;
  static Command selectCommand, cancelCommand;
  static Command saveCommand, backCommand;
  static Command exitCommand;
  static Command fishlabsCommand, resizeCommand, aboutCommand, helpCommand, cleanCommand, netlizardCommand;
  /**
   * Read by ImageViewer when filling its background and changed there by the * key.
   */
  static int bgColor;
  /**
   * When true, ImageViewer draws its top and bottom bars.
   */
  static boolean showOverlay;

  // регистрация класса для очистки статических полей
  static {
    // Registers id 6, the id that Static.cinitclones and Static.clears route to this class.
    Static.regClass(6);
    cinitclone();
  }

  /* =========================================
     код инициализации
     ========================================= */
  public Main() {
    // Error, Complite and the other screens all switch screens through this shared Display.
    display = Display.getDisplay(this);
    instance = this;
    // Only 0x000000 and 0xffffff are toggled by the viewer's * key; any other start value would
    // make that key do nothing.
    bgColor = 0x00000000;
    showOverlay = true;
    selectCommand = new Command("Cho\u0323n", Command.OK, 1);
    saveCommand = new Command("Lưu", Command.SCREEN, 1);
    cancelCommand = new Command("Hủy bỏ", Command.BACK, 2);
    cleanCommand = new Command("Làm sạch", Command.SCREEN, 2);
    backCommand = new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.SCREEN, 1);
    exitCommand = new Command("Thoa\u0301t", Command.SCREEN, 6);
    aboutCommand = new Command("Giới thiệu về Chương trình", Command.SCREEN, 5);
    helpCommand = new Command("Trợ giúp", Command.SCREEN, 4);
    resizeCommand = new Command("Thay đổi kích thước", Command.SCREEN, 3);
    fishlabsCommand = new Command("Fishlabs Mã", Command.SCREEN, 2);
    netlizardCommand = new Command("NetLizard Mã", Command.SCREEN, 1);
    // With "/", FileBrowser lists the file system roots instead of opening a folder.
    currentPath = "/";
    // A single catch covers every load, so if one image fails, it and every icon after it stay
    // null. For example, if txt.png fails, binIcon through diskIcon are never set.
    try {
      imageIcon = Image.createImage("/res/image.png");
      txtIcon = Image.createImage("/res/txt.png");
      binIcon = Image.createImage("/res/bin.png");
      upArrowIcon = Image.createImage("/res/b_arrow.png");
      downArrowIcon = Image.createImage("/res/g_arrow.png");
      backIcon = Image.createImage("/res/back.png");
      fileIcon = Image.createImage("/res/file.png");
      classIcon = Image.createImage("/res/class.png");
      lngIcon = Image.createImage("/res/lng.png");
      folderIcon = Image.createImage("/res/folder.png");
      diskIcon = Image.createImage("/res/disk.png");
    } catch (Exception e) {
    }
  }
  /* =========================================
    сообщение об ошибке
     ========================================= */

  public static void Error(String error) {
    Alert message = new Alert("L\u00f4\u0303i", error, null, AlertType.ERROR);
    // The alert stays until the user dismisses it.
    message.setTimeout(Alert.FOREVER);
    // With no next screen given, the display returns to the screen that was current once the alert
    // is dismissed.
    display.setCurrent(message);
  }

  /* =========================================
    сообщение об успешном сохранении
     ========================================= */
  public static void Complite() {
    Alert message = new Alert("Thông tin", "Lưu tập tin thành công!", null, AlertType.CONFIRMATION);
    message.setTimeout(Alert.FOREVER);
    // The two-argument form shows the file list after the alert is dismissed, whichever screen
    // raised it.
    display.setCurrent(message, FileBrowser.fileList);
  }

  /* =========================================
    код запуска
     ========================================= */
  public void startApp() {
    // Every call builds a new browser, which adds the commands again and lists the folder held in
    // currentPath.
    new FileBrowser();
  }

  public void pauseApp() {
    notifyPaused();
  }

  public void destroyApp(boolean unconditional) {
    // The unconditional flag is ignored, and the MIDlet always ends.
    notifyDestroyed();
  }

  /**
   * Empty, because every field gets its value in the constructor.
   */
  public static void cinitclone(){
  }
  /**
   * Reached through Static.clears(6). It puts every field back to null, zero or false.
   */
  public static void clears(){
    display = null;
    instance=null;
    upArrowIcon=null;
    downArrowIcon=null;
    backIcon=null;
    fileIcon=null;
    lngIcon=null;
    folderIcon=null;
    diskIcon=null;
    classIcon=null;
    txtIcon=null;
    binIcon=null;
    imageIcon=null;
    currentPath=null;
    selectCommand=null;
    cancelCommand=null;
    saveCommand=null;
    backCommand=null;
    exitCommand=null;
    fishlabsCommand=null;
    resizeCommand=null;
    aboutCommand=null;
    helpCommand=null;
    cleanCommand=null;
    netlizardCommand=null;
    bgColor=0;
    showOverlay=false;
  }

}
