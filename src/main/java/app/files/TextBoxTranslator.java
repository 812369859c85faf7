/*
 * Replaces a text box's content with google.tran of that content; both overloads ignore their
 * second argument.
 */
package app.files;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

public class TextBoxTranslator {
  public static void translate(TextBox tb, int i) {
    tb.setString(google.tran(tb.getString()));
  }

  public static void translate(TextBox tb, 
      Ticker t) {
    tb.setString(google.tran(tb.getString()));
  }
}
