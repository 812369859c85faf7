package lib;

import javax.microedition.lcdui.Image;

public class Alert extends javax.microedition.lcdui.Alert {
  public Alert(String title) {
    super(title);
  }

  public Alert(String title, String text, Image image, javax.microedition.lcdui.AlertType type) {
    super(title, text, image, type);
  }
}
