/*
 * Uses key 7 to jump to the last line of chapter 1, then presses 8 there with bit 1 of
 * Settings.scrollFlags clear and then set. Only with the bit set does it move into the next
 * chapter. In chapter 3, the last one in the list, the same move ends the MIDlet.
 */
package T;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;

import org.microemu.MIDletBridge;

// Moving past the end of a chapter opens the next one, past the last the MIDlet exits
public class ChapterEndTest
{
  @Test
  public void nextChapterThenExit() throws Exception
  {
    ML ml = Phone.start();
    Phone.open(1);
    // With bit 1 clear, 8 on the last line keeps the reader on that line in chapter 0.
    Settings.scrollFlags &= ~1;
    Phone.key(KEY_NUM7);
    Phone.key(KEY_NUM8);
    assertEquals(0, Phone.reader.chapter);
    assertEquals(Phone.num("lineCount") - 1, Phone.num("lineIndex"));

    Settings.scrollFlags |= 1;
    Phone.key(KEY_NUM8);
    Phone.waitLoaded();
    assertEquals(1, Phone.reader.chapter);
    assertEquals(1, ml.ChapterList.getSelectedIndex());
    assertTrue(Phone.text().startsWith("Глава вторая"));
    assertEquals(0, Phone.num("lineIndex"));

    Phone.open(3);
    Phone.key(KEY_NUM7);
    Phone.key(KEY_NUM8);
    // A null MIDlet context means the MIDlet has been destroyed.
    assertNull(MIDletBridge.getMIDletContext(ml));
  }
}
