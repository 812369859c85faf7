/*
 * Drives the example game's download manager end to end against a local WebServer that serves one
 * fixed 40 KB file. Each test starts from a restarted game with the download store deleted, then
 * starts downloads through the platform request or a typed address. It moves the manager only with
 * key presses and reads the view's private state (row index, menu item, expanded flags, the static
 * active and finished vectors) by reflection through Phone.field. Downloads run on their own
 * threads, so results are awaited by polling with Phone.waitUntil. Start-up relies on
 * GameJobsTest.started and GameJobsTest.startGame, so both test classes share one running MIDlet.
 */
package libo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import lib.Phone;
import lib.WebServer;
import teldetec.microedition.lcdui.MIDhack;

/** The download manager's jobs, through the example game, against a server on 127.0.0.1. */
public class DownloadJobsTest {
  /**
   * Created once in serve and stopped in stop; being static, its ranges and delay settings carry
   * from test to test unless reset.
   */
  static WebServer server;
  /**
   * 40 * 1024 = 40960 bytes, which WebServer sends in 40 pieces of 1 KB; with a delay of 50 ms a
   * download takes at least 2 s, long enough to catch it while running.
   */
  static byte[] data = new byte[40 * 1024];
  static DownLoadView view;
  /**
   * These must equal the status strings and menu labels the view uses, since waitStatus compares
   * with equals and firstItem compares labels.
   */
  static final String DOWNLOADING = "\u0110ang t\u1ea3i v\u1ec1";
  static final String PAUSED = "T\u1ea1m d\u1eebng";
  static final String STOP = "D\u01b0\u0300ng nhi\u00ea\u0323m vu\u0323";
  static final String RESUME = "Ti\u1ebfp t\u1ee5c t\u1ea3i v\u1ec1";

  @BeforeClass
  public static void serve() throws Exception {
    // A fixed seed gives the same bytes on every run.
    new Random(7).nextBytes(data);
    server = new WebServer();
    server.files.put("/files/a.bin", data);
    // Saved files are read back from Download under the phone's root, which saved() relies on.
    new File(Phone.root, "Download").mkdirs();
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  @Before
  public void start() throws Exception {
    // Reset on every test because several tests slow the server down or turn ranges off.
    server.ranges = true;
    server.delay = 0;
    // Before the first start there is no MIDlet and so no downloads to stop.
    if (GameJobsTest.started) {
      // The cancelled flag is set on each active download so that its thread ends before the store
      // is deleted.
      for (int i = 0; i < active().size(); i++) {
        ((DownLoad) active().elementAt(i)).cancelled = true;
      }
      // a finished download saves its list after it is listed: let it end before the store goes
      Thread[] threads = new Thread[Thread.activeCount() + 8];
      // Thread.enumerate fills at most the array's length, hence the slack of 8; each download
      // thread gets up to 5 s to finish.
      for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
        if (threads[i] instanceof DownLoad) {
          threads[i].join(5000);
        }
      }
    }
    // With the store gone, the restarted game begins with empty active and finished lists.
    try {
      javax.microedition.rms.RecordStore.deleteRecordStore("chen_download_rms");
    } catch (Exception e) {
      // none stored yet
    }
    // A restart clears statics, so the view instance changes and is fetched again here.
    GameJobsTest.startGame();
    view = DownLoadView.instance;
  }

  static void openManager() throws Exception {
    // Calling this again while the manager is open does nothing, so helpers can call it freely.
    if (GameJobsTest.game.inSubView) {
      return;
    }
    GameJobsTest.menu(0);
    assertTrue(GameJobsTest.game.inSubView);
  }

  static Vector active() throws Exception {
    // These are the view's live static vectors, so changes made by download threads show up on the
    // next read.
    return (Vector) Phone.field(DownLoadView.class, "activeDownloads");
  }

  static Vector finished() throws Exception {
    return (Vector) Phone.field(DownLoadView.class, "downloadedInfos");
  }

  static int index() throws Exception {
    // Rows are numbered 0 for the active header, then one per active download when expanded, then
    // the finished header, then one per finished entry when expanded.
    return ((Integer) Phone.field(view, "index")).intValue();
  }

  /** Moves down to the row and opens the manager's menu on it. */
  static void openMenu(int row) throws Exception {
    // Key -2 moves one row forward and wraps to 0, so any row that exists is reached; a row that
    // does not exist keeps the loop going.
    while (index() != row) {
      Phone.key(-2);
    }
    Phone.key(-6);
  }

  /** Moves the manager's selection to the row and runs the menu item on it. */
  static void menuItem(int row, int item) throws Exception {
    openMenu(row);
    // The menu's items are stepped with the same key, then -5 runs the selected one.
    while (((Integer) Phone.field(view, "menuItemIndex")).intValue() != item) {
      Phone.key(-2);
    }
    Phone.key(-5);
  }

  /** Expands a section of the manager: activeExpanded or finishedExpanded. */
  static void expand(String section) throws Exception {
    // Only a collapsed section is pressed, because -5 on a header toggles it and would close an
    // open one.
    if (!((Boolean) Phone.field(view, section)).booleanValue()) {
      // Example: with the active section expanded and 2 active downloads the finished header is
      // row 1 + 2 = 3; collapsed it is row 1.
      int header = section.equals("activeExpanded") ? 0
          : 1 + (((Boolean) Phone.field(view, "activeExpanded")).booleanValue() ? active().size() : 0);
      while (index() != header) {
        Phone.key(-2);
      }
      Phone.key(-5);
    }
  }

  /** Starts a download as the game does, and confirms the name. */
  static DownLoad download(String name) throws Exception {
    try {
      ((MIDlet) MIDhack.instance).qlatformRequest(server.url("/files/a.bin"));
    } catch (Exception e) {
      // the kit's way of saying that the download manager took it
    }
    // The save box offers the URL's last path segment, so a.bin, as its name.
    javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Phone.waitForTitle("L\u01b0u");
    assertEquals("a.bin", box.getString());
    // The download is already in the active list while the name box is showing, as its last
    // element.
    DownLoad d = (DownLoad) active().lastElement();
    box.setString(name);
    Phone.command("X\u00e1c nh\u1eadn");
    // This returns as soon as the game is back on screen; the transfer goes on in its own thread.
    Phone.waitFor(GameJobsTest.game);
    return d;
  }

  static void waitStatus(final DownLoadInfo info, final String status) throws Exception {
    Phone.waitUntil(new Phone.Check() {
      public boolean ok() {
        return info.status.equals(status);
      }
    });
  }

  static void waitFinished(final int count) throws Exception {
    Phone.waitUntil(new Phone.Check() {
      public boolean ok() throws Exception {
        // A finished download moves from the active list to this one, so its size counts completed
        // downloads.
        return finished().size() == count;
      }
    });
  }

  static byte[] saved(String name) throws Exception {
    return Files.readAllBytes(new File(Phone.root, "Download/" + name).toPath());
  }

  @Test
  public void managerListsExpandsMovesAndReturnsToTheGame() throws Exception {
    download("one.bin");
    waitFinished(1);
    openManager();
    // Rows here: 0 active header, 1 finished header, 2 the one finished entry, since the download
    // has already finished.
    assertEquals(0, index());
    Phone.key(-5);
    assertTrue(((Boolean) Phone.field(view, "activeExpanded")).booleanValue());
    Phone.key(-2);
    assertEquals(1, index());
    Phone.key(-5);
    assertTrue(((Boolean) Phone.field(view, "finishedExpanded")).booleanValue());
    // Key -4 from row 1 moves to row 2, and -2 from the last row wraps to 0.
    Phone.key(-4);
    assertEquals(2, index());
    Phone.key(-2);
    assertEquals(0, index());
    // Key -1 from row 0 wraps to the last row, and -3 from there returns to row 0.
    Phone.key(-1);
    assertEquals(2, index());
    Phone.key(-3);
    assertEquals(0, index());
    Phone.key(-5);
    assertFalse(((Boolean) Phone.field(view, "activeExpanded")).booleanValue());
    // Key -7 leaves the manager for the game.
    Phone.key(-7);
    assertFalse(GameJobsTest.game.inSubView);
  }

  @Test
  public void newDownloadFromATypedAddressIsNamedAndSaved() throws Exception {
    openManager();
    // Item 0 of the menu on the active header asks for an address.
    menuItem(0, 0);
    javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Phone.waitForTitle("Nh\u00e2\u0323p \u0111i\u0323a chi\u0309 ta\u0309i v\u00ea\u0300");
    box.setString(server.url("/files/a.bin").substring(7));
    Phone.command("T\u1ea3i v\u1ec1");
    box = (javax.microedition.lcdui.TextBox) Phone.waitForTitle("L\u01b0u");
    box.setString("typed.bin");
    Phone.command("X\u00e1c nh\u1eadn");
    Phone.waitFor(GameJobsTest.game);
    waitFinished(1);
    DownLoadInfo info = (DownLoadInfo) finished().elementAt(0);
    assertEquals(server.url("/files/a.bin"), info.url);
    assertEquals(data.length, info.size);
    assertEquals("100%", info.completed);
    assertArrayEquals(data, saved("typed.bin"));
  }

  /** The first item of the manager's menu on the download's row; the menu is closed again. */
  static String firstItem(DownLoad d) throws Exception {
    openManager();
    expand("activeExpanded");
    openMenu(1 + active().indexOf(d));
    // menuLabels holds a row of labels per menu kind and menuIndex picks the one open; its first
    // label reads STOP while running and RESUME while paused.
    String item = ((String[][]) Phone.field(view, "menuLabels"))[((Integer) Phone.field(view, "menuIndex")).intValue()][0];
    Phone.key(-7);
    return item;
  }

  static void pause(DownLoad d) throws Exception {
    openManager();
    expand("activeExpanded");
    // The download's row is one past the active header.
    menuItem(1 + active().indexOf(d), 0);
    waitStatus(d.info, PAUSED);
  }

  @Test
  public void pausedDownloadResumesAndAfterARestartContinuesWithOrWithoutRanges() throws Exception {
    // Slows the transfer so it can be caught running and paused partway.
    server.delay = 50;
    DownLoad d = download("paused.bin");
    waitStatus(d.info, DOWNLOADING);
    assertEquals(STOP, firstItem(d));
    pause(d);
    assertEquals(RESUME, firstItem(d));
    assertTrue(d.info.downloaded < data.length);
    // The partial file holds exactly the bytes counted as downloaded.
    assertEquals(d.info.downloaded, saved("paused.bin").length);
    // With one active download its row is 1; item 0 resumes it, and the server must then see a
    // Range header.
    menuItem(1, 0);
    Phone.waitUntil(new Phone.Check() {
      public boolean ok() throws Exception {
        return server.range != null;
      }
    });
    pause(d);
    final byte[][] record = new byte[1][];
    // Record 1 of the store holds the download; the byte two from the end is the first of the two
    // trailing booleans read below, and it turns 1 once the paused state is written. A missing or
    // half-written store makes the read fail, so polling goes on.
    Phone.waitUntil(new Phone.Check() {
      public boolean ok() {
        try {
          record[0] = Phone.record("chen_download_rms", 1);
          return record[0][record[0].length - 2] == 1;
        } catch (Exception e) {
          return false;
        }
      }
    });
    // Record layout: URL, name, folder, an empty string, total size, bytes downloaded, then two
    // booleans.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record[0]));
    assertEquals(server.url("/files/a.bin"), in.readUTF());
    assertEquals("paused.bin", in.readUTF());
    assertEquals("file:///E:/Download/", in.readUTF());
    assertEquals("", in.readUTF());
    assertEquals(data.length, in.readInt());
    assertEquals(d.info.downloaded, in.readInt());
    assertTrue(in.readBoolean());
    assertFalse(in.readBoolean());
    int at = d.info.downloaded;
    // The old thread is stopped; the restarted game rebuilds the download from the store.
    d.cancelled = true;
    // First pass with ranges, second without; the file must be whole at the end either way.
    for (int ranges = 1; ranges >= 0; ranges--) {
      server.ranges = ranges == 1;
      server.range = null;
      GameJobsTest.startGame();
      view = DownLoadView.instance;
      assertEquals(1, active().size());
      d = (DownLoad) active().elementAt(0);
      assertEquals(RESUME, firstItem(d));
      menuItem(1, 0);
      if (ranges == 1) {
        Phone.waitUntil(new Phone.Check() {
          public boolean ok() {
            return server.range != null;
          }
        });
        // Example: paused at 12288 bytes gives "bytes=12288-", which WebServer answers with 206
        // and the rest of the file.
        assertEquals("bytes=" + at + "-", server.range);
        // Paused and stopped again so the second pass restarts from the stored paused state.
        pause(d);
        d.cancelled = true;
      }
    }
    waitFinished(1);
    assertArrayEquals(data, saved("paused.bin"));
  }

  @Test
  public void detailShowsEightFieldsAndCopiesTheChosenOne() throws Exception {
    download("detail.bin");
    waitFinished(1);
    openManager();
    expand("finishedExpanded");
    // A fresh view has the active section collapsed, so row 2 is the first finished entry; -5
    // opens its detail.
    Phone.key(-2);
    Phone.key(-5);
    assertEquals("detail.bin", ((DownLoadInfo) Phone.field(view, "detailInfo")).name);
    // Key -1 from field 0 wraps to field 7, so there are eight fields, 0 to 7; two -2 presses then
    // go 7, 0, 1.
    Phone.key(-1);
    assertEquals(7, Phone.field(view, "detailField"));
    Phone.key(-2);
    Phone.key(-2);
    assertEquals(1, Phone.field(view, "detailField"));
    // Key -6 copies the selected field, here the URL, to the top of TextBox.list.
    Phone.key(-6);
    assertEquals(server.url("/files/a.bin"), TextBox.list.getString(0));
    Phone.key(-7);
    assertNull(Phone.field(view, "detailInfo"));
    assertEquals("Qua\u0309n ly\u0301 ta\u0309i v\u00ea\u0300", Phone.field(view, "titleText"));
  }

  @Test
  public void reloadCancelDeleteRemoveAndClearAll() throws Exception {
    server.delay = 50;
    DownLoad d = download("r.bin");
    waitStatus(d.info, DOWNLOADING);
    openManager();
    expand("activeExpanded");
    // Item 2 on a running download reloads it, and the reloaded file must be whole.
    menuItem(1, 2);
    waitFinished(1);
    assertArrayEquals(data, saved("r.bin"));
    Phone.key(-7);
    DownLoad c = download("c.bin");
    openManager();
    // Item 3 cancels the download and takes it off the active list.
    menuItem(1 + active().indexOf(c), 3);
    assertEquals(0, active().size());
    server.delay = 0;
    expand("finishedExpanded");
    // The first finished row; example: active expanded with no active downloads gives row 2.
    int row = 2 + (((Boolean) Phone.field(view, "activeExpanded")).booleanValue() ? active().size() : 0);
    menuItem(row, 0);
    assertFalse(new File(Phone.root, "Download/r.bin").exists());
    // After item 2 the entry leaves the finished list, and leaving the manager brings up a save
    // box for the same URL under its default name.
    menuItem(row, 2);
    assertEquals(0, finished().size());
    Phone.key(-7);
    javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Phone.waitForTitle("L\u01b0u");
    Phone.command("X\u00e1c nh\u1eadn");
    waitFinished(1);
    assertArrayEquals(data, saved("a.bin"));
    openManager();
    // Item 3 on a finished row removes the entry.
    menuItem(row, 3);
    assertEquals(0, finished().size());
    Phone.key(-7);
    download("x.bin");
    waitFinished(1);
    // At 200 ms a piece the 40 pieces take at least 8 s, so y.bin is still running when the lists
    // are cleared.
    server.delay = 200;
    download("y.bin");
    openManager();
    // Item 1 on the finished header clears only the finished list; on the active header it clears
    // the active one.
    menuItem(1 + active().size(), 1);
    assertEquals(0, finished().size());
    assertEquals(1, active().size());
    menuItem(0, 1);
    assertEquals(0, active().size());
    Phone.key(-7);
    download("z.bin");
    waitFinished(1);
    openManager();
    menuItem(1, 1);
    assertEquals(0, finished().size());
    // After a restart the finished list stays empty, so clearing it was also stored.
    GameJobsTest.startGame();
    assertEquals(0, finished().size());
  }

  @Test
  public void storedCookieIsSentForTheHost() throws Exception {
    ((Hashtable) Phone.field(MIDlet.class, "cookies")).put("127.0.0.1", "sid=42");
    download("cookie.bin");
    waitFinished(1);
    assertEquals("sid=42", server.cookie);
  }

  @Test
  public void clipboardTakesFieldsPastesIntoTheBoxAndDropsEntries() throws Exception {
    Form f = GameJobsTest.settings();
    TextField field = (TextField) f.get(1);
    javax.microedition.lcdui.Command copy = (javax.microedition.lcdui.Command) ((Vector) Phone.field(field, "commands")).elementAt(0);
    ((ItemCommandListener) Phone.field(field, "commandListener")).commandAction(copy, field);
    TextField key = (TextField) f.get(2);
    ((ItemCommandListener) Phone.field(key, "commandListener")).commandAction(copy, key);
    // The newest copy is at index 0: the key field's "48" was copied last.
    assertEquals("48", TextBox.list.getString(0));
    Phone.command("Quay l\u1ea1i");
    // After a restart both clips are still listed, so the clipboard is loaded from its store.
    GameJobsTest.startGame();
    openManager();
    menuItem(0, 0);
    javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Phone.waitForTitle("Nh\u00e2\u0323p \u0111i\u0323a chi\u0309 ta\u0309i v\u00ea\u0300");
    Phone.command("D\u00e1n");
    List clips = (List) Phone.waitForTitle("B\u1ed9 nh\u1edb t\u1ea1m");
    assertEquals("48", clips.getString(0));
    assertEquals("file:///E:/Download/", clips.getString(1));
    // The delete removes the selected first row, "48", leaving only the folder.
    Phone.command("X\u00f3a");
    assertEquals(1, clips.size());
    Phone.select(0);
    Phone.waitFor(box);
    assertEquals("file:///E:/Download/", box.getString());
    // The store now holds just that one string, with nothing after it.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("chen_cut_rms", 1)));
    assertEquals("file:///E:/Download/", in.readUTF());
    assertEquals(0, in.available());
  }
}
