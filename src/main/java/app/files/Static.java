/*
 * Keeps a list of class ids and maps each id to that class's cinitclone or clears method. Classes
 * add their ids from their static blocks through regClass, and the list is handed to the
 * superclass.
 */
package app.files;

import java.util.Vector;

import lib.Stack;

public final class Static extends Stack {
  /**
   * Ids are added in the order the classes are initialized.
   */
  private static Vector staticvector = new Vector<>();

  public Static() {
    super(staticvector);
  }

  /**
   * The id is wrapped in an Integer because a Vector stores only objects.
   */
  public static void regClass(int c) {
    staticvector.addElement(new Integer(c));
  }

  /**
   * Ids 0 to 6 each call one class. Any other id does nothing.
   */
  public final void cinitclones(int id) {
    switch (id) {
      case 0:
        FileBrowser.cinitclone();
        break;
      case 1:
        EditorScreen.cinitclone();
        break;
      case 2:
        ContentEditor.cinitclone();
        break;
      case 3:
        ClassEditor.cinitclone();
        break;
      case 4:
        SizeEditor.cinitclone();
        break;
      case 5:
        LngEditor.cinitclone();
        break;
      case 6:
        Main.cinitclone();
        break;
    }
  }

  /**
   * Uses the same id numbers as cinitclones.
   */
  public final void clears(int id) {
    switch (id) {
      case 0:
        FileBrowser.clears();
        break;
      case 1:
        EditorScreen.clears();
        break;
      case 2:
        ContentEditor.clears();
        break;
      case 3:
        ClassEditor.clears();
        break;
      case 4:
        SizeEditor.clears();
        break;
      case 5:
        LngEditor.clears();
        break;
      case 6:
        Main.clears();
        break;
    }
  }
}
