package lib;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for tests: MicroEmulator's headless front end running a MIDlet with the test's own
 * classes (system class loader), a file system of its own whose root E:/ is {@link #root}, and
 * record stores kept in files there, so that a restart finds them.
 */
public final class Phone {
  /**
   * A fresh directory under target on every run, so no record store or file from an earlier run is
   * found.
   */
  public static final File home;
  public static final File root;

  static {
    try {
      home = Files.createTempDirectory(new File("target").toPath(), "phone").toFile().getAbsoluteFile();
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
    root = new File(home, ".microemulator/filesystem/E:");
    root.mkdirs();
    // This is set in the class initialiser, so it is in place before the first start reads the
    // home directory.
    System.setProperty("user.home", home.getPath());
  }

  private Phone() {
  }

  /** Starts the MIDlet class; extra arguments go to MicroEmulator (such as --propertiesjad). */
  public static void start(String midlet, String... args) throws Exception {
    // There are three leading options, the extra arguments, then --quiet and the MIDlet class. For
    // example, two extra arguments give 7 entries with the MIDlet last.
    String[] all = new String[args.length + 5];
    all[0] = "--usesystemclassloader";
    all[1] = "--rms";
    all[2] = "file";
    System.arraycopy(args, 0, all, 3, args.length);
    all[all.length - 2] = "--quiet";
    all[all.length - 1] = midlet;
    Headless.main(all);
    // This returns only once a screen is current, so callers may use current() at once.
    waitUntil(new Check() {
      public boolean ok() {
        return current() != null;
      }
    });
  }

  /** Ends the MIDlet, clears every registered static as the packages' Static classes do, and starts it again. */
  public static void restart(String midlet, Stack[] statics, String... args) throws Exception {
    MIDletBridge.getMIDletAccess().destroyApp(true);
    for (int i = 0; i < statics.length; i++) {
      Vector ids = statics[i].classes;
      // For each Stack, every id is cleared before any is re-initialised.
      for (int j = 0; j < ids.size(); j++) {
        statics[i].clears(((Integer) ids.elementAt(j)).intValue());
      }
      for (int j = 0; j < ids.size(); j++) {
        statics[i].cinitclones(((Integer) ids.elementAt(j)).intValue());
      }
    }
    start(midlet, args);
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public static Displayable current() {
    // Any runtime exception, such as one raised before the MIDlet has a display, reads as no
    // screen, so waits can poll through start-up.
    try {
      return display().getCurrent();
    } catch (RuntimeException e) {
      return null;
    }
  }

  public interface Check {
    boolean ok() throws Exception;
  }

  /** Waits up to ten seconds for the check to hold. */
  public static void waitUntil(Check check) throws Exception {
    // The check runs every 20 ms. On timeout the message names whatever is on screen.
    long end = System.currentTimeMillis() + 10000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out; on screen: " + describe(current()));
      }
      Thread.sleep(20);
    }
  }

  /** Waits until a screen of the type is current, and returns it. */
  public static <T> T waitFor(final Class<T> type) throws Exception {
    waitUntil(new Check() {
      public boolean ok() {
        return type.isInstance(current());
      }
    });
    return type.cast(current());
  }

  /** Waits until that screen is current. */
  public static void waitFor(final Displayable screen) throws Exception {
    waitUntil(new Check() {
      public boolean ok() {
        return current() == screen;
      }
    });
  }

  /** Shows the screen, as going back to it does. */
  public static void show(Displayable screen) throws Exception {
    display().setCurrent(screen);
    waitFor(screen);
  }

  /** Waits until a screen with that title is current, and returns it. */
  public static Displayable waitForTitle(final String title) throws Exception {
    waitUntil(new Check() {
      public boolean ok() {
        // A null check comes first, because no screen may be current yet.
        return current() != null && title.equals(current().getTitle());
      }
    });
    return current();
  }

  public static String describe(Displayable d) {
    return d == null ? "nothing" : d.getClass().getName() + " \"" + d.getTitle() + "\"";
  }

  /** Waits until the phone has handled every event queued so far. */
  public static void sync() throws Exception {
    // This is an array so the anonymous class can set it. It is written on the phone's event
    // thread.
    final boolean[] done = new boolean[1];
    // callSerially runs after the events already queued, so done means those have been handled.
    display().getDisplay().callSerially(new Runnable() {
      public void run() {
        done[0] = true;
      }
    });
    waitUntil(new Check() {
      public boolean ok() {
        return done[0];
      }
    });
  }

  /** Presses and releases a key as the phone's keypad does. */
  public static void key(int code) throws Exception {
    display().keyPressed(code);
    display().keyReleased(code);
    // The key's effect is visible once this returns.
    sync();
  }

  /** Runs the command with that label on the current screen, as the phone's menu does. */
  public static void command(String label) throws Exception {
    Displayable d = current();
    // getCommands is reached by reflection with setAccessible.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    Vector commands = (Vector) m.invoke(d);
    for (int i = 0; i < commands.size(); i++) {
      Command c = (Command) commands.elementAt(i);
      // The first command with an equal label is run.
      if (label.equals(c.getLabel())) {
        command(c, d);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + describe(d));
  }

  /**
   * Runs the command on the screen as the phone's window does, from another thread than the
   * phone's event thread; an exception is printed, as the window prints it.
   */
  public static void command(Command c, Displayable d) throws Exception {
    try {
      display().commandAction(c, d);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    // The sync runs even after an exception, so the screen has settled on return.
    sync();
  }

  /** Runs the command on the current screen. */
  public static void command(Command c) throws Exception {
    command(c, current());
  }

  /** Selects a row of the current list, as fire on that row does. */
  public static void select(int index) throws Exception {
    List l = (List) current();
    // The row is selected first, so the listener reads the chosen row from the list.
    l.setSelectedIndex(index, true);
    command(List.SELECT_COMMAND, l);
  }

  /** Selects the row with that text in the current list. */
  public static void select(String row) throws Exception {
    List l = (List) current();
    for (int i = 0; i < l.size(); i++) {
      if (row.equals(l.getString(i))) {
        select(i);
        return;
      }
    }
    throw new AssertionError("no row " + row + " in " + describe(l));
  }

  /** A field of the object, or a static one of the class given as the object. */
  public static Object field(Object o, String name) throws Exception {
    // A Class argument means a static field, which is read with a null receiver.
    Class c = o instanceof Class ? (Class) o : o.getClass();
    while (true) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
      } catch (NoSuchFieldException e) {
        // This walks up the superclasses, and the nearest declaration wins. If no class declares
        // the field, NoSuchFieldException is thrown.
        c = c.getSuperclass();
        if (c == null) {
          throw e;
        }
      }
    }
  }

  /** The record's bytes in the store, as the MIDlet sees them. */
  public static byte[] record(String store, int id) throws Exception {
    // With false, the store must already exist.
    javax.microedition.rms.RecordStore r = javax.microedition.rms.RecordStore.openRecordStore(store, false);
    try {
      return r.getRecord(id);
    } finally {
      // The store is closed even when getRecord throws.
      r.closeRecordStore();
    }
  }

  public static File file(String name, byte[] data) throws IOException {
    File f = new File(root, name);
    // Parent directories are made as needed, so "Download/a.bin" works on an empty root.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
    return f;
  }
}
