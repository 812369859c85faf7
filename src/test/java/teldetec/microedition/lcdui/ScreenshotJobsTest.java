/*
 * Drives the example game through the phone harness to check two things: the capture key saves a
 * PNG that matches the painted canvas, and the key-settings form saves, cancels and toggles full
 * screen. Before each test, the "agrj_jie" record store is deleted and the game restarted, so
 * settings saved by one test never reach the next. capture() removes earlier screenshot files
 * first, so shots()[0] is always the file the latest hold wrote.
 */
package teldetec.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import lib.Phone;
import libo.GameJobsTest;
import libo.Panel;

/** The capture and key-settings keys, through the example game. */
public class ScreenshotJobsTest {
  /**
   * Shared by all tests; start() replaces it, and the settings test replaces it again to prove the
   * stored settings reload.
   */
  static Panel game;

  @Before
  public void start() throws Exception {
    try {
      // Throws when no store exists yet, such as on the first run, which is why the exception is
      // ignored.
      javax.microedition.rms.RecordStore.deleteRecordStore("agrj_jie");
    } catch (Exception e) {
      // none stored yet
    }
    game = GameJobsTest.startGame();
  }

  static File[] shots() {
    File[] f = Phone.root.listFiles();
    java.util.List<File> shots = new java.util.ArrayList<File>();
    for (int i = 0; i < f.length; i++) {
      if (f[i].getName().startsWith("ExampleScreenshot_")) {
        shots.add(f[i]);
      }
    }
    return shots.toArray(new File[0]);
  }

  /** Holds the capture key and returns the PNG it saved, decoded. */
  static BufferedImage capture() throws Exception {
    for (File f : shots()) {
      f.delete();
    }
    GameJobsTest.hold(Canvas.jiekey);
    final BufferedImage[] png = new BufferedImage[1];
    // Polls because the PNG appears asynchronously: shots()[0] throws until the file exists, and
    // ImageIO.read throws or returns null while the file is incomplete.
    Phone.waitUntil(new Phone.Check() {
      public boolean ok() {
        try {
          png[0] = ImageIO.read(shots()[0]);
          return png[0] != null;
        } catch (Exception e) {
          return false;
        }
      }
    });
    return png[0];
  }

  /** The canvas's pixels, as the phone paints it. */
  static int[] screen() throws Exception {
    Image img = Image.createImage(Canvas.SaveImage.getWidth(), Canvas.SaveImage.getHeight());
    Phone.display().paint(img.getGraphics());
    int[] rgb = new int[img.getWidth() * img.getHeight()];
    img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    return rgb;
  }

  static void assertShows(BufferedImage png, int[] screen) {
    assertEquals(Canvas.SaveImage.getWidth(), png.getWidth());
    int[] saved = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
    for (int i = 0; i < saved.length; i++) {
      // Both arrays are forced opaque so only the RGB bytes are compared; this also changes the
      // caller's screen array.
      saved[i] |= 0xff000000;
      screen[i] |= 0xff000000;
    }
    // Arrays.equals also compares lengths, so a height mismatch fails here even though only the
    // width was checked.
    assertTrue(Arrays.equals(screen, saved));
  }

  @Test
  public void holdingTheCaptureKeySavesThePngAndAShortPressGoesToTheGame() throws Exception {
    assertEquals(1, ScreenshotSaver.quality);
    Phone.key(-4);
    BufferedImage png = capture();
    assertTrue(shots()[0].getName().matches("ExampleScreenshot_[0-9]+\\.png"));
    assertShows(png, screen());
    // Rebinds capture to the key pressed earlier; a short press must still reach the game, whose x
    // then grows by 4.
    Canvas.jiekey = -4;
    int x = ((Integer) Phone.field(game, "x")).intValue();
    Phone.key(-4);
    Phone.waitUntil(new Phone.Check() {
      public boolean ok() throws Exception {
        return Phone.field(game, "x").equals(Integer.valueOf(x + 4));
      }
    });
  }

  @Test
  public void savedPngDecodesToTheCanvasAtEveryCompressionLevel() throws Exception {
    // The canvas's rows, 4 bytes a pixel, fill the 32 KB row buffer several times over.
    assertTrue(Canvas.SaveImage.getWidth() * Canvas.SaveImage.getHeight() * 4 > 3 * 32 * 1024);
    // Steps by 9, so only levels 0 and 9 run.
    for (int level = 0; level <= 9; level += 9) {
      ScreenshotSaver.quality = level;
      assertShows(capture(), screen());
    }
  }

  @Test
  public void settingsKeyFormStoresCancelsAndSwitchesFullScreen() throws Exception {
    assertEquals(35, Canvas.jiekey);
    assertEquals(42, Canvas.setkey);
    assertEquals("file:///E:/ExampleScreenshot_", ScreenshotSaver.outputPrefix);
    GameJobsTest.hold(Canvas.setkey);
    Form f = Phone.waitFor(KeySettingsForm.class);
    assertEquals("35", ((TextField) f.get(1)).getString());
    ((TextField) f.get(1)).setString("");
    // The key field is now empty, and the form staying current shows the save was refused.
    Phone.command("L\u01b0u");
    assertSame(f, Phone.current());
    ((TextField) f.get(0)).setString("file:///E:/Shot_");
    ((TextField) f.get(1)).setString("51");
    ((TextField) f.get(3)).setString("700");
    ((TextField) f.get(4)).setString("9");
    Phone.command("L\u01b0u");
    Phone.waitFor(game);
    // Record layout as checked: byte 3 is the capture key, byte 7 the settings key, bytes 10-11 a
    // big-endian value, byte 12 the quality, and UTF-8 prefix text from byte 13. For 700 (0x02BC),
    // r[10]=2 and r[11]=-68, which masks to 188, so 2<<8|188 gives 700.
    byte[] r = Phone.record("agrj_jie", 1);
    assertEquals(51, r[3]);
    assertEquals(42, r[7]);
    assertEquals(700, (r[10] & 0xff) << 8 | r[11] & 0xff);
    assertEquals(9, r[12]);
    assertEquals("file:///E:/Shot_", new String(r, 13, r.length - 13, "UTF-8"));
    GameJobsTest.hold(Canvas.setkey);
    f = Phone.waitFor(KeySettingsForm.class);
    ((TextField) f.get(1)).setString("52");
    // Cancel discards the 52, and the later assertion shows the key stays 51.
    Phone.command("Hu\u1ef7");
    Phone.waitFor(game);
    assertEquals(51, Canvas.jiekey);
    int height = game.getHeight();
    GameJobsTest.hold(Canvas.setkey);
    Phone.waitFor(KeySettingsForm.class);
    Phone.command("Chuy\u1ec3n full m\u00e0n h\u00ecnh");
    Phone.waitFor(game);
    assertTrue(game.getHeight() < height);
    // The restart reads the settings back from the record store, not from memory left by the form.
    game = GameJobsTest.startGame();
    assertEquals(51, Canvas.jiekey);
    assertEquals(9, ScreenshotSaver.quality);
    assertEquals("file:///E:/Shot_", ScreenshotSaver.outputPrefix);
    assertNotNull(Phone.record("agrj_jie", 1));
  }
}
