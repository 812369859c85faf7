/*
 * Drives the file editor through lib.Phone: browsing, row editing with translation, .lng and
 * .class rewriting, .bin and .txt conversion, image viewing, in-place encoding, resizing and the
 * menu forms. Each test writes its own files under Phone.root, opens them from E:/ in the file
 * list and reads the results back from disk. A local WebServer, set as the HTTP proxy, answers
 * translation requests with one fixed page and records the request body. The first test starts the
 * MIDlet, and later tests restart it.
 */
package app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import lib.Phone;
import lib.Stack;
import lib.WebServer;

/** Each job of the editor, from its file list, on files made here. */
public class EditorJobsTest {
  static WebServer translator;
  static boolean started;

  @BeforeClass
  public static void translationPage() throws Exception {
    translator = new WebServer();
    translator.page = "<html><div dir=\"ltr\" class=\"t0\">xin ch&#224;o</div></html>";
    // Java's standard proxy properties send every HTTP request through the local server, whatever
    // host the editor asks for.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(translator.port()));
  }

  @AfterClass
  public static void stop() {
    translator.stop();
  }

  @Before
  public void startEditor() throws Exception {
    // From the second test on, the running MIDlet is restarted with a new Static instead of being
    // started again. exitEndsTheMidlet clears started so that the next test starts it from
    // scratch.
    if (started) {
      Phone.restart("app.files.Main", new Stack[] {new Static()});
    } else {
      Phone.start("app.files.Main");
      started = true;
    }
  }

  /** Opens E:/folder/ in the browser. */
  static List open(String folder) throws Exception {
    Phone.waitFor(FileBrowser.fileList);
    Phone.select("E:/");
    Phone.select(folder + "/");
    // Waiting on the folder's title makes sure the list returned is the new folder, not the one it
    // was opened from.
    return (List) Phone.waitForTitle("E:/" + folder + "/");
  }

  static void run(Command c) throws Exception {
    Phone.command(c);
  }

  static String alertText() throws Exception {
    return Phone.waitFor(Alert.class).getString();
  }

  /**
   * Rows in writeUTF form (a two-byte length, then modified UTF-8), which is how the editor reads
   * a .lang file back in the lang test.
   */
  static byte[] utfs(String... rows) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    for (int i = 0; i < rows.length; i++) {
      d.writeUTF(rows[i]);
    }
    return b.toByteArray();
  }

  /** A .lng string table: size, version, count, count + 1 offsets from byte 2, UTF-8 strings. */
  static byte[] lng(int version, String... rows) throws Exception {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Worked example, lng(2, "one", "two", "Trạm"). The header is 2 size bytes, 1 version byte, 2
    // count bytes and 4 two-byte offsets, 13 bytes in all, so the first string sits at 11 counted
    // from byte 2. "ạ" takes three UTF-8 bytes, so the offsets are 11, 14, 17 and 23.
    int offset = (rows.length + 1) * 2 + 3;
    int[] offsets = new int[rows.length + 1];
    offsets[0] = offset;
    for (int i = 0; i < rows.length; i++) {
      text.write(rows[i].getBytes("UTF-8"));
      offsets[i + 1] = offset + text.size();
    }
    // The size field equals the whole file's length: 11 + 12 text bytes + 2 = 25 in that example.
    short16(b, offset + text.size() + 2);
    b.write(version);
    short16(b, rows.length);
    for (int i = 0; i < offsets.length; i++) {
      short16(b, offsets[i]);
    }
    b.write(text.toByteArray());
    return b.toByteArray();
  }

  /**
   * Low byte first; bits above the lowest 16 are dropped.
   */
  static void short16(ByteArrayOutputStream b, int v) {
    b.write(v & 0xff);
    b.write(v >> 8 & 0xff);
  }

  /**
   * The files are empty because only names decide the icon. Folders, .class and .lng files get
   * their own icons, and the test expects any other name, here c.png, to get the image icon.
   */
  @Test
  public void browseFoldersAndRootsWithIconsByType() throws Exception {
    Phone.file("browse/sub/inner.txt", new byte[0]);
    Phone.file("browse/a.class", new byte[0]);
    Phone.file("browse/b.lng", new byte[0]);
    Phone.file("browse/c.png", new byte[0]);
    List roots = (List) Phone.current();
    assertEquals("Danh sách của đĩa", roots.getTitle());
    assertSame(Main.diskIcon, roots.getImage(0));
    List l = open("browse");
    // A folder list starts with .. and the back icon, so file rows begin at index 1.
    assertEquals("..", l.getString(0));
    assertSame(Main.backIcon, l.getImage(0));
    for (int i = 1; i < l.size(); i++) {
      String n = l.getString(i);
      Object icon = n.endsWith("/") ? Main.folderIcon : n.endsWith(".class") ? Main.classIcon
          : n.endsWith(".lng") ? Main.lngIcon : Main.imageIcon;
      assertSame(n, icon, l.getImage(i));
    }
    Phone.select("sub/");
    Phone.waitForTitle("E:/browse/sub/");
    assertEquals("inner.txt", ((List) Phone.current()).getString(1));
    // Three .. steps climb from sub to browse, then to E:/, then out to the list of disks.
    Phone.select("..");
    Phone.waitForTitle("E:/browse/");
    Phone.select("..");
    Phone.waitForTitle("E:/");
    Phone.select("..");
    Phone.waitForTitle("Danh sách của đĩa");
  }

  /**
   * Opening a row sends its text for translation before the row editor shows, so the box holds the
   * translated text, not the row's own.
   */
  @Test
  public void langRowsEditedTranslatedAndSaved() throws Exception {
    File f = Phone.file("lang/menu.lang", utfs("hello", "world", "exit"));
    open("lang");
    Phone.select("menu.lang");
    List rows = (List) Phone.waitForTitle("Nội dung");
    assertEquals(3, rows.size());
    Phone.select(1);
    TextBox box = Phone.waitFor(TextBox.class);
    // Row index 1 is titled dòng2, because the row number shown counts from 1.
    assertEquals("Trình soạn thảo dòng2", box.getTitle());
    // The request body gives the source as auto and the target as vn, with the row's text last.
    assertEquals("sl=auto&tl=vn&text=world", translator.body);
    assertEquals("xin chào", box.getString());
    run(Main.selectCommand);
    Phone.waitFor(rows);
    assertEquals("xin chào", rows.getString(1));
    assertSame(Main.downArrowIcon, rows.getImage(1));
    Phone.select(2);
    // cleanCommand empties the box; backCommand then leaves row 2 as it was.
    run(Main.cleanCommand);
    assertEquals("", Phone.waitFor(TextBox.class).getString());
    run(Main.backCommand);
    Phone.waitFor(rows);
    assertEquals("exit", rows.getString(2));
    run(Main.saveCommand);
    assertEquals("Lưu tập tin thành công!", alertText());
    // The saved file must read back as exactly three writeUTF rows, with the edited one in the
    // middle and nothing after it.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
    assertEquals("hello", in.readUTF());
    assertEquals("xin chào", in.readUTF());
    assertEquals("exit", in.readUTF());
    assertEquals(0, in.available());
    Phone.show(rows);
    run(Main.cancelCommand);
    Phone.waitFor(FileBrowser.fileList);
  }

  /**
   * new.lng carries version 3 and is refused as invalid. gone.lng is listed but deleted before it
   * is opened, which ends in an error alert.
   */
  @Test
  public void lngRowsEditedAndSavedAndNewVersionsRefused() throws Exception {
    File f = Phone.file("lng/text.lng", lng(2, "one", "two", "Trạm"));
    Phone.file("lng/new.lng", lng(3, "one"));
    File gone = Phone.file("lng/gone.lng", lng(2, "gone"));
    open("lng");
    Phone.select("text.lng");
    List rows = (List) Phone.waitForTitle("Nội dung");
    assertEquals(Arrays.asList("one", "two", "Trạm"), Arrays.asList(rows.getString(0), rows.getString(1), rows.getString(2)));
    Phone.select(0);
    Phone.waitFor(TextBox.class).setString("một");
    run(Main.selectCommand);
    Phone.waitFor(rows);
    run(Main.saveCommand);
    assertEquals("Lưu tập tin thành công!", alertText());
    // Saving rebuilds the whole table: "một" takes 5 UTF-8 bytes against the 3 of "one", so the
    // later offsets and the size field all shift. The bytes must still equal a freshly built
    // lng(2, ...).
    assertArrayEquals(lng(2, "một", "two", "Trạm"), Files.readAllBytes(f.toPath()));
    Phone.show(FileBrowser.fileList);
    Phone.select("new.lng");
    assertEquals("File ~ lng là không hợp lệ", alertText());
    gone.delete();
    Phone.show(FileBrowser.fileList);
    Phone.select("gone.lng");
    assertEquals("L\u00f4\u0303i", Phone.waitFor(Alert.class).getTitle());
  }

  /**
   * Compiles a small class at test time so that its constant pool holds a string, a long and a
   * double; only the string is listed as a row.
   */
  @Test
  public void classStringsEditedAndTheClassStillLoads() throws Exception {
    File dir = new File(Phone.root, "class");
    dir.mkdirs();
    File source = new File(dir, "Greeting.java");
    Files.write(source.toPath(), ("public class Greeting {\n"
        + "  public static long big() { return 1234567890123L; }\n"
        + "  public static double half() { return 0.5; }\n"
        + "  public static String text() { return \"Hello world\"; }\n"
        + "}\n").getBytes("UTF-8"));
    // The system compiler returns 0 only when it succeeded.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "--release", "8", "-d", dir.getPath(), source.getPath()));
    source.delete();
    open("class");
    Phone.select("Greeting.class");
    List rows = (List) Phone.waitForTitle("Nội dung");
    assertEquals(1, rows.size());
    assertEquals("Hello world", rows.getString(0));
    Phone.select(0);
    Phone.waitFor(TextBox.class).setString("Xin chào thế giới");
    run(Main.selectCommand);
    Phone.waitFor(rows);
    // A directory named Greeting.class.tmp stands in the save's way, so the first save must fail
    // and leave Greeting.class byte for byte as it was.
    File tmp = new File(dir, "Greeting.class.tmp/keep");
    tmp.mkdirs();
    byte[] original = Files.readAllBytes(new File(dir, "Greeting.class").toPath());
    run(Main.saveCommand);
    alertText();
    assertArrayEquals(original, Files.readAllBytes(new File(dir, "Greeting.class").toPath()));
    tmp.delete();
    tmp.getParentFile().delete();
    Phone.show(rows);
    run(Main.saveCommand);
    assertEquals("Lưu tập tin thành công!", alertText());
    assertFalse(new File(dir, "Greeting.class.tmp").exists());
    // A loader with no parent reads the rewritten class from this folder alone. The long and
    // double results show that their two-slot constant-pool entries survived the string's change
    // in length.
    Class c = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null).loadClass("Greeting");
    assertEquals("Xin chào thế giới", c.getMethod("text").invoke(null));
    assertEquals(1234567890123L, c.getMethod("big").invoke(null));
    assertEquals(0.5, c.getMethod("half").invoke(null));
  }

  /**
   * Eighteen big-endian ints, 100 to 1800 by hundreds, except the fifth, which is -7 so that a
   * negative value is covered.
   */
  static byte[] ships() throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    for (int i = 1; i <= 18; i++) {
      d.writeInt(i == 5 ? -7 : i * 100);
    }
    return b.toByteArray();
  }

  /**
   * Opening a .bin converts it at once to a .txt beside it. _ships.bin is accepted, while
   * other.bin, with the same bytes, is refused and no .txt is written.
   */
  @Test
  public void binBecomesCommaSeparatedTextAndUnknownNamesAreRefused() throws Exception {
    Phone.file("bin/_ships.bin", ships());
    Phone.file("bin/other.bin", ships());
    open("bin");
    Phone.select("_ships.bin");
    assertEquals("Lưu tập tin thành công!", alertText());
    // The 18 ints come out as two rows of nine; each value is followed by a comma and each row
    // ends with CRLF.
    assertEquals("100,200,300,400,-7,600,700,800,900,\r\n1000,1100,1200,1300,1400,1500,1600,1700,1800,\r\n",
        new String(Files.readAllBytes(new File(Phone.root, "bin/_ships.txt").toPath()), "UTF-8"));
    Phone.show(FileBrowser.fileList);
    Phone.select("other.bin");
    assertEquals("Không thể mở tập tin", alertText());
    assertFalse(new File(Phone.root, "bin/other.txt").exists());
  }

  /**
   * The .bin is deleted after conversion, so the .txt must write it back with the same 72 bytes.
   */
  @Test
  public void txtBecomesBinaryAgainWithTheSameBytes() throws Exception {
    File bin = Phone.file("txt/_ships.bin", ships());
    open("txt");
    Phone.select("_ships.bin");
    alertText();
    bin.delete();
    Phone.show(FileBrowser.fileList);
    // Leaving and re-entering the folder reloads the list, so the new .txt can be selected.
    Phone.select("..");
    Phone.select("txt/");
    Phone.select("_ships.txt");
    assertEquals("Lưu tập tin thành công!", alertText());
    assertArrayEquals(ships(), Files.readAllBytes(bin.toPath()));
  }

  /**
   * A solid-colour RGB image of the given size, written by ImageIO as PNG bytes.
   */
  static byte[] png(int w, int h, int rgb) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        img.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(img, "png", b);
    return b.toByteArray();
  }

  @Test
  public void imagesShownSteppedMovedAndLeft() throws Exception {
    Phone.file("img/a.png", png(20, 10, 0xff0000));
    Phone.file("img/b.txt", new byte[0]);
    Phone.file("img/c.PNG", png(600, 500, 0x00ff00));
    open("img");
    Phone.select("a.png");
    final ImageViewer v = Phone.waitFor(ImageViewer.class);
    assertEquals("a.png", Phone.field(v, "fileName"));
    assertEquals(Integer.valueOf(20), Phone.field(v, "imageWidth"));
    // Key -2 opens the next image in the folder, skipping b.txt and accepting the upper-case .PNG.
    // The check waits for a viewer instance other than v.
    Phone.key(-2);
    Phone.waitUntil(new Phone.Check() {
      public boolean ok() {
        return Phone.current() instanceof ImageViewer && Phone.current() != v;
      }
    });
    final ImageViewer big = (ImageViewer) Phone.current();
    assertEquals("c.PNG", Phone.field(big, "fileName"));
    int w = big.getWidth(), h = big.getHeight();
    Phone.key('6');
    // Key '5' later puts imageX back to w / 2, so each step is 20 pixels from that centre. After
    // '2' and '9', imageY is back at h / 2 while imageX has moved another 20.
    assertEquals(w / 2 - 20, Phone.field(big, "imageX"));
    Phone.key('2');
    Phone.key('9');
    assertEquals(Integer.valueOf(h / 2), Phone.field(big, "imageY"));
    assertEquals(w / 2 - 40, Phone.field(big, "imageX"));
    for (int i = 0; i < 40; i++) {
      Phone.key('8');
    }
    // After forty presses of '8', imageY is expected to stop at h - 250, where 250 is half of the
    // image's 500-pixel height.
    assertEquals(h - 250, Phone.field(big, "imageY"));
    Phone.key('5');
    assertEquals(Integer.valueOf(w / 2), Phone.field(big, "imageX"));
    assertEquals(Integer.valueOf(h / 2), Phone.field(big, "imageY"));
    // '*' switches Main.bgColor between white and black, and '#' turns Main.showOverlay off.
    Phone.key('*');
    assertEquals(0xffffff, Main.bgColor);
    Phone.key('*');
    assertEquals(0, Main.bgColor);
    Phone.key('#');
    assertFalse(Main.showOverlay);
    // Key -1 goes back to the previous image, a.png; key -7 leaves the viewer for the file list.
    Phone.key(-1);
    Phone.waitUntil(new Phone.Check() {
      public boolean ok() {
        return Phone.current() instanceof ImageViewer && Phone.current() != big;
      }
    });
    ImageViewer back = (ImageViewer) Phone.current();
    assertEquals("a.png", Phone.field(back, "fileName"));
    Phone.key(-7);
    Phone.waitFor(FileBrowser.fileList);
  }

  /**
   * Runs the command twice on folder/file holding the bytes 0, 1, 2...: returns what the first run
   * wrote, and checks that the second gave the original back.
   */
  static byte[] encodeTwice(String folder, String file, int length, Command command) throws Exception {
    byte[] data = new byte[length];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    File f = Phone.file(folder + "/" + file, data);
    open(folder);
    // Index 1 is the only file, since index 0 is ..; the second run acts on the same selection
    // from the file list.
    Phone.select(1);
    run(command);
    alertText();
    byte[] coded = Files.readAllBytes(f.toPath());
    Phone.show(FileBrowser.fileList);
    run(command);
    alertText();
    assertArrayEquals(data, Files.readAllBytes(f.toPath()));
    return coded;
  }

  @Test
  public void netLizardEncodesInPlaceAndTheSameCommandRestores() throws Exception {
    byte[] coded = encodeTwice("nl", "level.dat", 300, Main.netlizardCommand);
    // Byte 0 becomes 0x64, byte 155 comes back with every bit flipped, and byte 156 is unchanged.
    assertEquals(0x64, coded[0]);
    assertEquals((byte) (155 ^ 0xff), coded[155]);
    assertEquals((byte) 156, coded[156]);
  }

  @Test
  public void fishlabsSwapsEndsAndTheSameCommandRestores() throws Exception {
    // Each of the first 60 bytes trades places with its mirror at the end, so index i holds 149 -
    // i: index 0 gets 149 and index 59 gets 90, while index 60 keeps its own value.
    byte[] coded = encodeTwice("fl", "data.dat", 150, Main.fishlabsCommand);
    // 150 bytes swap 50 + 150 % 20 = 60 from each end.
    assertEquals((byte) 149, coded[0]);
    assertEquals((byte) 90, coded[59]);
    assertEquals(60, coded[60]);
    assertEquals(0, coded[149]);
  }

  /**
   * The form shows the current size. An empty entry only brings an alert, 14 pads the file with
   * four zero bytes, and 3 cuts it to the first three bytes.
   */
  @Test
  public void resizePadsWithZerosAndCuts() throws Exception {
    File f = Phone.file("size/pak.dat", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
    open("size");
    Phone.select(1);
    run(Main.resizeCommand);
    Form form = Phone.waitFor(Form.class);
    assertEquals("Kích thước:10 bytes", ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
    ((TextField) form.get(1)).setString("");
    run(Main.selectCommand);
    alertText();
    Phone.show(form);
    ((TextField) form.get(1)).setString("14");
    run(Main.selectCommand);
    alertText();
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 0, 0}, Files.readAllBytes(f.toPath()));
    Phone.show(FileBrowser.fileList);
    run(Main.resizeCommand);
    form = Phone.waitFor(Form.class);
    ((TextField) form.get(1)).setString("3");
    run(Main.selectCommand);
    alertText();
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(f.toPath()));
  }

  /**
   * Both forms return to the file list on backCommand.
   */
  @Test
  public void helpAndAboutFormsReturnWithBack() throws Exception {
    run(Main.helpCommand);
    assertEquals("Trợ giúp", Phone.waitFor(Form.class).getTitle());
    run(Main.backCommand);
    Phone.waitFor(FileBrowser.fileList);
    run(Main.aboutCommand);
    assertEquals("Gi\u1edbi thi\u00ea\u0323u", Phone.waitFor(Form.class).getTitle());
    run(Main.backCommand);
    Phone.waitFor(FileBrowser.fileList);
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    Phone.waitFor(FileBrowser.fileList);
    // Calls the display's listener directly with exitCommand, as choosing it on the file list
    // would.
    Phone.display().commandAction(Main.exitCommand, FileBrowser.fileList);
    Phone.waitUntil(new Phone.Check() {
      public boolean ok() {
        return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main);
      }
    });
    // The MIDlet is gone, so the next test's @Before must start it rather than restart it.
    started = false;
    assertNotSame(FileBrowser.fileList, Phone.current());
  }
}
