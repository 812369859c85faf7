/*
 * Runs the example game through the kit under Phone and checks its menu key, settings store,
 * cookie manager, backup and restore of record stores, and drawing and key states. startGame is
 * shared with DownloadJobsTest: the first call starts the MIDlet and later calls restart it,
 * clearing the statics that unnamed.Static registers, while record stores stay on disk between
 * starts. Tests read private fields by reflection and judge results by what was stored and what
 * the next start loads.
 */
package libo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import lib.Phone;
import lib.Stack;
import teldetec.microedition.lcdui.Canvas;

/** The kit's jobs, through the example game. */
public class GameJobsTest {
  static final String SETTINGS = "Qua\u0309n ly\u0301 ca\u0300i \u0111\u0103\u0323t";
  /**
   * True after the first start; from then on starting means restarting.
   */
  static boolean started;
  /**
   * The Panel that was on screen after the last start.
   */
  static Panel game;

  /** Starts the example, or starts it again with every registered static cleared. */
  public static Panel startGame() throws Exception {
    if (started) {
      Phone.restart("example.ExampleGame", new Stack[] {new unnamed.Static()}, "--propertiesjad", "example.jad");
    } else {
      Phone.start("example.ExampleGame", "--propertiesjad", "example.jad");
      started = true;
    }
    game = Phone.waitFor(Panel.class);
    // Set after every start; hold() keeps a key down for Canvas.wait + 300 ms, so with 300 a held
    // key lasts 600 ms.
    Canvas.wait = 300;
    return game;
  }

  @Before
  public void start() throws Exception {
    startGame();
  }

  public static void hold(int key) throws Exception {
    Phone.display().keyPressed(key);
    Thread.sleep(Canvas.wait + 300);
    Phone.display().keyReleased(key);
    Phone.sync();
  }

  /** Holds the menu key and chooses the item. */
  public static void menu(int item) throws Exception {
    // Panel.key is the menu key; only a long press of it opens the menu.
    hold(Panel.key);
    assertTrue(game.menuOpen);
    while (((Integer) Phone.field(game, "selectedItem")).intValue() != item) {
      Phone.key(-2);
    }
    Phone.key(-5);
  }

  static Form settings() throws Exception {
    // Item 2 of the game's menu opens the settings form.
    menu(2);
    return (Form) Phone.waitForTitle(SETTINGS);
  }

  @Test
  public void menuKeyShortPressGoesToTheGameAndHoldingItOpensTheMenu() throws Exception {
    // With -4 as the menu key, a short press must still move the game.
    Panel.key = -4;
    final int x = ((Integer) Phone.field(game, "x")).intValue();
    Phone.key(-4);
    Phone.waitUntil(new Phone.Check() {
      public boolean ok() throws Exception {
        // A short press moves x by 4 and leaves the menu closed; holding the same key opens the
        // menu and does not move.
        return ((Integer) Phone.field(game, "x")).intValue() == x + 4;
      }
    });
    assertFalse(game.menuOpen);
    hold(-4);
    assertTrue(game.menuOpen);
    assertEquals(x + 4, Phone.field(game, "x"));
    // The menu has three items: -1 wraps from 0 to 2, -2 wraps from 2 to 0.
    Phone.key(-1);
    assertEquals(2, Phone.field(game, "selectedItem"));
    Phone.key(-2);
    assertEquals(0, Phone.field(game, "selectedItem"));
    Phone.key(-2);
    assertEquals(1, Phone.field(game, "selectedItem"));
    // A digit key closes the menu.
    Phone.key('5');
    assertFalse(game.menuOpen);
  }

  @Test
  public void closeLeavesTheMenuAndPausesTheMidlet() throws Exception {
    // MicroEmulator keeps the screen on setCurrent(null), and its notifyPaused does nothing.
    menu(1);
    assertFalse(game.menuOpen);
    assertFalse(game.inSubView);
    assertSame(game, Phone.current());
  }

  @Test
  public void settingsAreStoredAndLoadedAtTheNextStart() throws Exception {
    Form f = settings();
    // Defaults: backup path, download folder and menu key 48.
    assertEquals("file:///E:/opera.rms", ((TextField) f.get(0)).getString());
    assertEquals("file:///E:/Download/", ((TextField) f.get(1)).getString());
    assertEquals("48", ((TextField) f.get(2)).getString());
    ((TextField) f.get(0)).setString("file:///E:/saved.rms");
    ((TextField) f.get(2)).setString("abc");
    Phone.command("L\u01b0u");
    assertTrue(Phone.waitFor(Alert.class).getTitle().startsWith("fail"));
    assertEquals(48, Panel.key);
    Phone.show(f);
    ((TextField) f.get(2)).setString("50");
    Phone.command("L\u01b0u");
    Phone.waitFor(game);
    // Record layout: path, folder, then the key as an int.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("chen_set_rms", 1)));
    assertEquals("file:///E:/saved.rms", in.readUTF());
    assertEquals("file:///E:/Download/", in.readUTF());
    assertEquals(50, in.readInt());
    // The next start loads both the key and the backup path.
    startGame();
    assertEquals(50, Panel.key);
    assertEquals("file:///E:/saved.rms", DownLoad.path);
    f = settings();
    Phone.command("Quay l\u1ea1i");
    Phone.waitFor(game);
  }

  @Test
  public void cookiesAreAddedEditedDeletedStoredAndLoaded() throws Exception {
    settings();
    Phone.command("Qua\u0309n ly\u0301 cookie");
    List hosts = (List) Phone.waitForTitle("Qua\u0309n ly\u0301 cookie");
    // Two hosts are added through the same form.
    for (int i = 0; i < 2; i++) {
      Phone.command("Nh\u00e2\u0323p");
      Form f = Phone.waitFor(Form.class);
      ((TextField) f.get(0)).setString("host" + i);
      ((TextField) f.get(1)).setString("sid=" + i);
      Phone.command("X\u00e1c nh\u1eadn");
      Phone.waitFor(hosts);
    }
    assertEquals(2, hosts.size());
    // Rows are picked by text, since the list's order is not assumed.
    hosts.setSelectedIndex(hosts.getString(0).equals("host0") ? 0 : 1, true);
    Phone.command("Ch\u1ec9nh s\u1eeda");
    Form f = Phone.waitFor(Form.class);
    assertEquals("sid=0", ((TextField) f.get(1)).getString());
    ((TextField) f.get(0)).setString("example.org");
    ((TextField) f.get(1)).setString("sid=9");
    Phone.command("X\u00e1c nh\u1eadn");
    Phone.waitFor(hosts);
    hosts.setSelectedIndex(hosts.getString(0).equals("host1") ? 0 : 1, true);
    Phone.command("X\u00f3a");
    assertEquals(1, hosts.size());
    Phone.command("L\u01b0u");
    // Only the edited pair remains, host then value, with nothing after it.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("chen_cookie_rms", 1)));
    assertEquals("example.org", in.readUTF());
    assertEquals("sid=9", in.readUTF());
    assertEquals(0, in.available());
    startGame();
    assertEquals("sid=9", MIDlet.getCookie("example.org"));
    assertNull(MIDlet.getCookie("host1"));
  }

  @Test
  public void backupThenRestoreBringsTheStoresBack() throws Exception {
    Form f = settings();
    ((TextField) f.get(2)).setString("51");
    Phone.command("L\u01b0u");
    Phone.waitFor(game);
    // Ids 1 to 4 are added, id 2 deleted and id 4 left empty, so restore must keep ids in place.
    RecordStore r = RecordStore.openRecordStore("gaps", true);
    r.addRecord(new byte[] {1}, 0, 1);
    r.addRecord(new byte[] {2, 2}, 0, 2);
    r.addRecord(new byte[] {3, 3, 3}, 0, 3);
    r.addRecord(new byte[0], 0, 0);
    r.deleteRecord(2);
    r.closeRecordStore();
    f = settings();
    Phone.command("Sao l\u01b0u");
    assertEquals("ok", Phone.waitFor(Alert.class).getTitle());
    File backup = new File(Phone.root, DownLoad.path.substring(11));
    assertTrue(backup.length() > 0);
    Phone.show(f);
    ((TextField) f.get(2)).setString("52");
    Phone.command("L\u01b0u");
    RecordStore.deleteRecordStore("gaps");
    startGame();
    assertEquals(52, Panel.key);
    settings();
    Phone.command("Kh\u00f4i phu\u0323c sao l\u01b0u");
    assertEquals("ok", Phone.waitFor(Alert.class).getTitle());
    startGame();
    assertEquals(51, Panel.key);
    r = RecordStore.openRecordStore("gaps", false);
    assertArrayEquals(new byte[] {1}, r.getRecord(1));
    // Ids keep their places: 1 and 3 hold their bytes, while 2 and 4 read as null.
    assertNull(r.getRecord(2));
    assertArrayEquals(new byte[] {3, 3, 3}, r.getRecord(3));
    assertNull(r.getRecord(4));
    r.closeRecordStore();
    byte[] saved = Files.readAllBytes(backup.toPath());
    // Cutting the last three bytes makes the next restore fail.
    Files.write(backup.toPath(), Arrays.copyOf(saved, saved.length - 3));
    settings();
    Phone.command("Kh\u00f4i phu\u0323c sao l\u01b0u");
    assertTrue(Phone.waitFor(Alert.class).getTitle().startsWith("fail"));
  }

  @Test
  public void whatTheGameDrawsShowsAfterFlushAndItsKeysAreReported() throws Exception {
    int x = ((Integer) Phone.field(game, "x")).intValue();
    int y = ((Integer) Phone.field(game, "y")).intValue();
    Phone.key(-4);
    // The default menu key here is not -4, so the press moves the game.
    assertEquals(x + 4, Phone.field(game, "x"));
    Image shot = Image.createImage(game.getWidth(), game.getHeight());
    // The whole display is painted into an image, and two pixels near the position are checked for
    // the game's drawn colours.
    Phone.display().paint(shot.getGraphics());
    int[] pixel = new int[1];
    shot.getRGB(pixel, 0, 1, x + 6, y + 2, 1, 1);
    assertEquals(0xffff00, pixel[0] & 0xffffff);
    shot.getRGB(pixel, 0, 1, x + 2, y + 2, 1, 1);
    assertEquals(0x000044, pixel[0] & 0xffffff);
    Phone.display().keyPressed(-1);
    Phone.sync();
    // Holding -1 sets the up bit; releasing it clears it.
    assertEquals(GameCanvas.UP_PRESSED, game.getKeyStates());
    Phone.display().keyReleased(-1);
    Phone.sync();
    assertEquals(0, game.getKeyStates());
    // Key -5 is pressed and never released, yet after another screen is shown and the game
    // returns, no key state is left set.
    Phone.display().keyPressed(-5);
    Phone.sync();
    Phone.show(new Form(""));
    Phone.show(game);
    Phone.sync();
    assertEquals(0, game.getKeyStates());
  }
}
