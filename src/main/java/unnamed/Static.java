/*
 * Maps the numeric ids that classes pass to regClass onto each class's static cinitclone and
 * clears methods, so whoever holds this Stack can rebuild or reset a registered class's statics
 * one id at a time. DownLoad registers 10 and TextBox 15 from their static initializers. In both
 * switches, each id calls the same class.
 */
package unnamed;

import java.util.Vector;

import lib.Stack;

import libo.DownLoad;
import libo.DownLoadView;
import libo.GamePanel;
import libo.MIDlet;
import libo.Panel;
import libo.TextBox;
import teldetec.microedition.lcdui.Canvas;
import teldetec.microedition.lcdui.KeySettingsForm;
import teldetec.microedition.lcdui.MIDhack;
import teldetec.microedition.lcdui.ScreenshotSaver;

public final class Static extends Stack {
  /**
   * One list for the whole class: each registered class adds its id when its static initializer
   * runs, and a repeated id is added again.
   */
  private static Vector staticvector = new Vector();

  /**
   * Every instance hands this same vector to Stack, so ids registered before or after construction
   * are all seen.
   */
  public Static() {
    super(staticvector);
  }

  public static void regClass(int c) {
    staticvector.addElement(new Integer(c));
  }

  /**
   * Ids must match the numbers passed to regClass; an unknown id falls through silently.
   */
  public final void cinitclones(int id) {
    switch (id) {
      case 8:
        GamePanel.cinitclone();
        break;
      case 9:
        MIDlet.cinitclone();
        break;
      case 10:
        DownLoad.cinitclone();
        break;
      case 11:
        DownLoadView.cinitclone();
        break;
      case 12:
        Panel.cinitclone();
        break;
      case 13:
        Canvas.cinitclone();
        break;
      case 14:
        MIDhack.cinitclone();
        break;
      case 15:
        TextBox.cinitclone();
        break;
      case 17:
        ScreenshotSaver.cinitclone();
        break;
      case 19:
        KeySettingsForm.cinitclone();
        break;
    }
  }

  /**
   * Mirrors cinitclones id for id: 15, for example, nulls the clipboard list and the commands that
   * TextBox.cinitclone creates.
   */
  public final void clears(int id) {
    switch (id) {
      case 8:
        GamePanel.clears();
        break;
      case 9:
        MIDlet.clears();
        break;
      case 10:
        DownLoad.clears();
        break;
      case 11:
        DownLoadView.clears();
        break;
      case 12:
        Panel.clears();
        break;
      case 13:
        Canvas.clears();
        break;
      case 14:
        MIDhack.clears();
        break;
      case 15:
        TextBox.clears();
        break;
      case 17:
        ScreenshotSaver.clears();
        break;
      case 19:
        KeySettingsForm.clears();
        break;
    }
  }
}
