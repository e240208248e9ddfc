/*
 * Sends the exit key's press and release as separate events and checks that the list comes back
 * only after the release. It then gives the MIDlet its exit command and checks that the MIDlet is
 * destroyed and that the settings were written to record store "$".
 */
package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.Test;

// The exit key leaves a chapter, Выход ends the MIDlet
public class LeaveTest
{
  @Test
  public void exitKeyThenExitCommand() throws Exception
  {
    ML ml = Phone.start();
    Phone.open(2);
    Phone.serially(() -> Phone.reader.keyPressed(-7));
    assertSame(Phone.reader, Phone.current());
    Phone.serially(() -> Phone.reader.keyReleased(-7));
    assertSame(ml.ChapterList, Phone.current());

    assertNotNull(MIDletBridge.getMIDletContext(ml));
    Settings.scrollDelay = 777;
    Command exit = (Command)Phone.get(ml, "exitCommand");
    Phone.serially(() -> ml.commandAction(exit, ml.ChapterList));
    assertNull(MIDletBridge.getMIDletContext(ml));
    byte[] saved = RecordStore.openRecordStore("$", false).getRecord(1);
    // The first two bytes hold scrollDelay low byte first: 777 is 0x309, stored as 9 and 3, and 9
    // + (3 << 8) = 777.
    assertEquals(777, (saved[0] & 0xff) + ((saved[1] & 0xff) << 8));
    assertEquals(1, saved[8]);
  }
}
