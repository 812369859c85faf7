package lib;

/**
 * ERROR and CONFIRMATION are MIDP's own, inherited.
 */
public class AlertType extends javax.microedition.lcdui.AlertType {
  protected AlertType() {
  }
}
