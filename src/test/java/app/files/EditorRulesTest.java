/*
 * Checks the cases the editor's jobs rest on: readers given cut or malformed files, each .bin
 * record layout converted to text and back to the same bytes, and how tran reads the translation
 * page. The MIDlet is started once for the whole class. The local server, set as the HTTP proxy,
 * supplies the page that tran fetches.
 */
package app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lib.Phone;
import lib.WebServer;

/** The rules the editor's jobs rest on: its readers on bad files, the .bin layouts, the translation answer. */
public class EditorRulesTest {
  static WebServer page;

  @BeforeClass
  public static void start() throws Exception {
    page = new WebServer();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(page.port()));
    Phone.start("app.files.Main");
  }

  @AfterClass
  public static void stop() {
    page.stop();
  }

  /**
   * Writes the file, then walks into E:/rules/ and selects it, which makes the editor open it.
   */
  static File open(String name, byte[] data) throws Exception {
    File f = Phone.file("rules/" + name, data);
    Phone.show(FileBrowser.fileList);
    // From the roots, or from the folder itself to see the new file.
    Phone.select("E:/rules/".equals(FileBrowser.currentDir) ? ".." : "E:/");
    Phone.select("rules/");
    Phone.select(name);
    return f;
  }

  @Test
  public void readersOnCutShortOrWrongFiles() throws Exception {
    byte[] lang = EditorJobsTest.utfs("first", "second");
    // The second row loses its last byte, so only the first, complete row is listed.
    open("cut.lang", Arrays.copyOf(lang, lang.length - 1));
    List rows = (List) Phone.waitForTitle("Nội dung");
    assertEquals(1, rows.size());
    assertEquals("first", rows.getString(0));

    byte[] ships = EditorJobsTest.ships();
    // 50 bytes hold 12 whole ints; only the first full row of nine is written, and the other three
    // ints and the two spare bytes are dropped.
    open("_ships_cut.bin", Arrays.copyOf(ships, 50));
    EditorJobsTest.alertText();
    assertEquals("100,200,300,400,-7,600,700,800,900,\r\n",
        new String(Files.readAllBytes(new File(Phone.root, "rules/_ships_cut.txt").toPath()), "UTF-8"));

    // Whole trạm records under this file name are refused rather than converted.
    open("trạm_cut.bin", records(99, "trạm"));
    assertEquals("Không thể mở tập tin", EditorJobsTest.alertText());

    File source = new File(Phone.root, "rules/A.class");
    // A class header whose first constant-pool entry, a UTF8 with declared length 9, ends after 3
    // bytes. Reading stops at end of file, and the file is left untouched.
    byte[] head = {(byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe, 0, 0, 0, 50, 0, 3, 1, 0, 9, 'c', 'u', 't'};
    open("A.class", head);
    assertEquals("java.io.EOFException", EditorJobsTest.alertText());
    assertArrayEquals(head, Files.readAllBytes(source.toPath()));
  }

  /** count records of a layout, from 1 up, written as the game writes them. */
  static byte[] records(int count, String layout) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // Only the tên layout starts with the record count, which adds one line to its text.
    if (layout.equals("tên")) {
      d.writeInt(count);
    }
    for (int r = 1; r <= count; r++) {
      if (layout.equals("tên")) {
        d.writeUTF("name" + r);
      } else if (layout.equals("trạm")) {
        d.writeUTF("station" + r);
        ints(d, r, 4);
      } else if (layout.equals("đại lý")) {
        d.writeUTF("Đà Nẵng " + r);
        ints(d, r, 10);
        d.writeByte(-r);
      } else if (layout.equals("hệ thống")) {
        d.writeUTF("system" + r);
        ints(d, r, 8);
        for (int list = 0; list < 4; list++) {
          d.writeInt((r + list) % 3);
          ints(d, r * 10 + list, (r + list) % 3);
        }
      } else {
        for (int list = 0; list < 3; list++) {
          d.writeInt((r + list) % 3);
          ints(d, r * 10 + list, (r + list) % 3);
        }
      }
    }
    return b.toByteArray();
  }

  /**
   * Each value is from * 1000 + i, so every int in a record is distinct and can be traced to its
   * record.
   */
  static void ints(DataOutputStream d, int from, int count) throws Exception {
    for (int i = 0; i < count; i++) {
      d.writeInt(from * 1000 + i);
    }
  }

  @Test
  public void eachBinLayoutWalksItsRecordsToTextAndBack() throws Exception {
    String[][] layouts = {{"đại lý", "200"}, {"trạm", "100"}, {"tên", "99"}, {"hệ thống", "22"}, {"mục", "176"}};
    for (int i = 0; i < layouts.length; i++) {
      String name = layouts[i][0] + " 1";
      byte[] data = records(Integer.parseInt(layouts[i][1]), layouts[i][0]);
      File dir = new File(Phone.root, "walk");
      Phone.file("walk/" + name + ".bin", data);
      DataFileConverter.convertBinaryToText("file:///E:/walk/" + name + ".bin", "file:///E:/walk/");
      assertEquals(name, "Lưu tập tin thành công!", EditorJobsTest.alertText());
      String text = new String(Files.readAllBytes(new File(dir, name + ".txt").toPath()), "UTF-8");
      // One text line per record, plus one for tên's leading count.
      assertEquals(name, Integer.parseInt(layouts[i][1]) + (layouts[i][0].equals("tên") ? 1 : 0),
          text.split("\n").length);
      // The .bin is removed, so converting back must recreate it byte for byte.
      new File(dir, name + ".bin").delete();
      Phone.show(FileBrowser.fileList);
      DataFileConverter.convertTextToBinary("file:///E:/walk/" + name + ".txt", "file:///E:/walk/");
      EditorJobsTest.alertText();
      assertArrayEquals(name, data, Files.readAllBytes(new File(dir, name + ".bin").toPath()));
      Phone.show(FileBrowser.fileList);
    }
  }

  @Test
  public void translationIsReadFromTheMarkedDivWithNumericReferences() throws Exception {
    page.page = "<p>x</p><div dir=\"ltr\" class=\"t0\">Tr&#7841;m &#38; t&#224;u</div><div>no</div>";
    // Numeric character references inside the div marked dir="ltr" class="t0" are decoded; text
    // outside that div is ignored.
    assertEquals("Trạm & tàu", google.tran("station & ship"));
    // The body percent-encodes the space as %20 and & as %26.
    assertEquals("sl=auto&tl=vn&text=station%20%26%20ship", page.body);
    page.page = "<div dir=\"ltr\" class=\"t0\">a &amp; b</div>";
    // A named reference such as &amp; makes tran return null.
    assertNull(google.tran("a & b"));
    page.stop();
    // With the server stopped, tran still returns a non-null string, and it differs from the
    // input.
    String failed = google.tran("hello");
    assertTrue(failed, failed != null && !failed.equals("hello"));
  }
}
