package T;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts T.ML in MicroEmulator's headless mode and drives it as a user does
final class Phone
{
  static ML ml;
  static BookCanvas reader;
  static Display display;

  static ML start() throws Exception
  {
    // --rms memory keeps record stores in memory rather than on disk.
    Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "T.ML" });
    ml = (ML)MIDletBridge.getCurrentMIDlet();
    reader = (BookCanvas)get(ml, "reader");
    display = Display.getDisplay(ml);
    return ml;
  }

  // Runs r on the phone's event thread after what is queued there, and waits for it
  static void serially(final Runnable r) throws Exception
  {
    final Object done = new Object();
    // done is locked before callSerially, so notify cannot come before wait; after 5 s the wait
    // gives up without failing.
    synchronized(done)
    {
      display.callSerially(() ->
      {
        try { r.run(); }
        finally { synchronized(done) { done.notify(); } }
      });
      done.wait(5000);
    }
  }

  // The current screen, once the phone has handled what was asked of it
  static Displayable current() throws Exception
  {
    // An empty serial call waits until earlier queued events, screen changes included, are
    // handled.
    serially(() -> {});
    return display.getCurrent();
  }

  static Object get(Object o, String name) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static int num(String name) throws Exception
  {
    return ((Number)get(reader, name)).intValue();
  }

  // Labels of the commands that a screen carries
  static String labels(Displayable d) throws Exception
  {
    // getCommands is reached through reflection.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    String s = "";
    Vector v = (Vector)m.invoke(d);
    for (int i = 0; i < v.size(); ++i) s += ((Command)v.elementAt(i)).getLabel() + "|";
    return s;
  }

  // The screen's own command, given to the MIDlet as the phone does; waits until it is handled
  static void command(String name, Displayable d) throws Exception
  {
    Command c = (Command)get(ml, name);
    serially(() -> ml.commandAction(c, d));
    current();
  }

  static void key(int code) throws Exception
  {
    serially(() ->
    {
      reader.keyPressed(code);
      reader.keyReleased(code);
    });
  }

  // Leaves an open chapter by the exit key, which saves it
  static void leave() throws Exception
  {
    // The exit key is sent only when the reader has a worker, so calling this with no chapter open
    // does nothing.
    if (get(reader, "worker") != null) key(-7);
  }

  // Opens chapter n (1-based) from the chapter list and waits until it is read and split
  static void open(int n) throws Exception
  {
    leave();
    ml.ChapterList.setSelectedIndex(n - 1, true);
    command("openCommand", ml.ChapterList);
    waitLoaded();
  }

  static void waitLoaded() throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    do Thread.sleep(20);
    while ((num("stage") != 0 || get(reader, "worker") == null) && System.currentTimeMillis() < end);
    if (num("stage") != 0) throw new AssertionError("chapter not loaded");
  }

  static String text() throws Exception
  {
    return new String((char[])get(reader, "text"));
  }
}
