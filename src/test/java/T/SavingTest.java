/*
 * Reads chapter 2, saves a bookmark, changes several Settings fields and leaves the chapter. It
 * then zeroes those fields and builds a new BookCanvas to check they are loaded back. Next it
 * edits the stored line lengths in record 3 of store "2" to show that reopening the chapter uses
 * them. Finally it changes hyphenMode to show that the text is split again.
 */
package T;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Settings go to record store "$", a chapter's position, bookmarks and splitting to its own
public class SavingTest
{
  @Test
  public void settingsAndChapterStateAreRestored() throws Exception
  {
    ML ml = Phone.start();
    Phone.open(2);
    int page = Phone.num("linesPerPage");
    for (int i = 0; i < 4; ++i) Phone.key(KEY_NUM8);
    Phone.key(KEY_STAR);
    Phone.key(KEY_NUM5);
    Phone.key(KEY_NUM9);
    Settings.scrollDelay = 1234;
    Settings.lightFlags = 1;
    Settings.vibrate = 1;
    Settings.colorText = 0x123456;
    Settings.colorBackground = 0x654321;
    Phone.leave();

    // Zeroing the fields ensures the values checked below can only have come from the record
    // store.
    Settings.scrollDelay = Settings.lightFlags = Settings.vibrate = 0;
    Settings.colorText = Settings.colorBackground = 0;
    // The constructor loads the settings and the last chapter, whose 0-based index 1 is chapter 2.
    BookCanvas fresh = new BookCanvas(ml);
    assertEquals(1234, Settings.scrollDelay);
    assertEquals(1, Settings.lightFlags);
    assertEquals(1, Settings.vibrate);
    assertEquals(0x123456, Settings.colorText);
    assertEquals(0x654321, Settings.colorBackground);
    assertEquals(1, fresh.chapter);

    // the position and the bookmark come back, and the stored splitting is used
    RecordStore rs = RecordStore.openRecordStore("2", false);
    byte[] lines = rs.getRecord(3);
    // Changing the first stored length to 5 shows whether reopening reads the stored splitting
    // instead of splitting afresh.
    lines[0] = 5;
    rs.setRecord(3, lines, 0, lines.length);
    rs.closeRecordStore();
    Phone.open(2);
    assertEquals(4 + page, Phone.num("lineIndex"));
    assertEquals(5, ((byte[])Phone.get(Phone.reader, "lineLengths"))[0]);
    Phone.key(KEY_POUND);
    Phone.key(KEY_NUM5);
    assertEquals(4, Phone.num("lineIndex"));

    // other splitting settings split the text again
    Phone.leave();
    Settings.hyphenMode = 0;
    Phone.open(2);
    // A fresh split replaces the stored 5: the first line now runs through the first newline.
    assertEquals(Phone.text().indexOf('\n') + 1, ((byte[])Phone.get(Phone.reader, "lineLengths"))[0]);
  }
}
