/*
 * Sets Settings.showMenu before starting the MIDlet, so the reading screen carries its two
 * commands. It then delivers them through commandAction on the event thread and compares lineIndex
 * with linesPerPage.
 */
package T;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

// With Settings.showMenu set, the reading screen carries Дальше and Назад
public class MenuTest
{
  @Test
  public void nextAndBackCommands() throws Exception
  {
    Settings.showMenu = 1;
    ML ml = Phone.start();
    BookCanvas r = Phone.reader;
    assertEquals("Дальше|Назад|", Phone.labels(r));
    Phone.open(1);
    int page = Phone.num("linesPerPage");
    Command next = (Command)Phone.get(ml, "nextCommand"), back = (Command)Phone.get(ml, "backCommand");
    Phone.serially(() -> r.commandAction(next, r));
    assertEquals(page, Phone.num("lineIndex"));
    // during smooth autoscroll Дальше moves on a page less a line
    Settings.scrollDelay = 65000;
    Phone.key(KEY_NUM5);
    Phone.serially(() -> r.commandAction(next, r));
    // From line page, a page less a line gives page + (page - 1) = 2 * page - 1, and autoscroll
    // stays on.
    assertEquals(2 * page - 1, Phone.num("lineIndex"));
    assertEquals(1, r.autoScroll);

    // Назад leaves the reading screen current; only releasing the exit key returns to the list.
    Phone.serially(() -> r.commandAction(back, r));
    assertSame(r, Phone.current());
    Phone.serially(() -> r.keyReleased(-7));
    assertSame(ml.ChapterList, Phone.current());
  }
}
