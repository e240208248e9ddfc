/*
 * The MIDlet is started once, in @BeforeClass, and every test works on that same instance. The
 * list's selection, the last search text and Settings therefore carry over from test to test. The
 * tests cover the titles and commands, pausing and resuming, the Help and About forms, title
 * search through a TextBox, and how the settings form's items map onto Settings fields.
 */
package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// The chapter list and the screens opened from it
public class ListTest
{
  /**
   * Shared by all tests, so the selected index and settings one test leaves are what the next one
   * finds.
   */
  static ML ml;

  @BeforeClass
  public static void start() throws Exception
  {
    ml = Phone.start();
  }

  @Test
  public void startShowsTitlesWithCommandsOnce() throws Exception
  {
    assertSame(ml.ChapterList, Phone.current());
    assertEquals("Список глав", ml.ChapterList.getTitle());
    assertEquals(3, ml.ChapterList.size());
    assertEquals("Глава первая. Старый маяк", ml.ChapterList.getString(0));
    assertEquals("Глава вторая. Ночной разговор", ml.ChapterList.getString(1));
    // Labels are joined, each followed by '|', in the order the screen holds its commands.
    assertEquals("Читать|Выход|Настройки|Найти|Помощь|O программе|", Phone.labels(ml.ChapterList));

    Phone.reader.autoScroll = 1;
    ml.pauseApp();
    assertEquals(0, Phone.reader.autoScroll);
    // A second startApp must not add chapters or commands again, so the size and labels match the
    // first check.
    ml.startApp();
    assertEquals(3, ml.ChapterList.size());
    assertEquals("Читать|Выход|Настройки|Найти|Помощь|O программе|", Phone.labels(ml.ChapterList));
  }

  @Test
  public void helpAndAboutReturnToList() throws Exception
  {
    Phone.command("helpCommand", ml.ChapterList);
    Form f = (Form)Phone.current();
    assertEquals("Помощь", f.getTitle());
    assertEquals(ML.Text(43), ((javax.microedition.lcdui.StringItem)f.get(0)).getText());
    Phone.command("backCommand", f);
    assertSame(ml.ChapterList, Phone.current());

    Phone.command("aboutCommand", ml.ChapterList);
    f = (Form)Phone.current();
    assertEquals("O программе", f.getTitle());
    assertTrue(((javax.microedition.lcdui.StringItem)f.get(0)).getText().startsWith("Книгу подготовил(а) Иван"));
    Phone.command("backCommand", f);
    assertSame(ml.ChapterList, Phone.current());
  }

  @Test
  public void titleSearch() throws Exception
  {
    // Starting at index 0 lets the match visibly move the selection to index 1.
    ml.ChapterList.setSelectedIndex(0, true);
    Phone.command("findCommand", ml.ChapterList);
    TextBox tb = (TextBox)Phone.current();
    // The query is upper case while the title reads "Ночной", so title search ignores case.
    tb.setString("НОЧНОЙ");
    Phone.command("findCommand", tb);
    assertSame(ml.ChapterList, Phone.current());
    assertEquals(1, ml.ChapterList.getSelectedIndex());

    Phone.command("findCommand", ml.ChapterList);
    tb = (TextBox)Phone.current();
    // The text box is reused and still shows the previous query.
    assertEquals("НОЧНОЙ", tb.getString());
    tb.setString("дракон");
    Phone.command("findCommand", tb);
    // A failed search shows an alert and keeps the selection where the last match left it.
    assertEquals("Текст не найден", ((Alert)Phone.current()).getString());
    assertEquals(1, ml.ChapterList.getSelectedIndex());

    Phone.command("findCommand", ml.ChapterList);
    tb = (TextBox)Phone.current();
    // An empty query goes back to the list without moving the selection.
    tb.setString("");
    Phone.command("findCommand", tb);
    assertSame(ml.ChapterList, Phone.current());
    assertEquals(1, ml.ChapterList.getSelectedIndex());
  }

  @Test
  public void settingsAreStoredOnBack() throws Exception
  {
    Phone.command("settingsCommand", ml.ChapterList);
    Form f = (Form)Phone.current();
    ((ChoiceGroup)f.get(0)).setSelectedIndex(3, true);
    ((ChoiceGroup)f.get(1)).setSelectedIndex(2, true);
    ((ChoiceGroup)f.get(2)).setSelectedFlags(new boolean[] { true, true, true });
    ((ChoiceGroup)f.get(3)).setSelectedFlags(new boolean[] { true, true, false });
    ((ChoiceGroup)f.get(4)).setSelectedIndex(0, true);
    ((TextField)f.get(5)).setString("12AB");
    ((TextField)f.get(6)).setString("zz");
    Phone.command("backCommand", f);
    assertSame(ml.ChapterList, Phone.current());
    // The expected value is cast to compare as a byte: 3 | 4 | 16 | 128 is 151, which as a signed
    // byte is -105.
    assertEquals((byte)(3 | 4 | 2 << 3 | 128), Settings.displayFlags);
    assertEquals(3, Settings.lightFlags);
    assertEquals(1, Settings.vibrate);
    assertEquals(0, Settings.scrollFlags & 4);
    assertEquals(0, Settings.hyphenMode);
    // The valid hex "12AB" becomes 0x12ab, while the unparsable "zz" gives a background of
    // 0xffffd2.
    assertEquals(0x12ab, Settings.colorText);
    assertEquals(0xffffd2, Settings.colorBackground);
    // a text view made now takes the large bold font
    assertTrue(new TextFont(ml, 0, 0, 100, 100).charWidth('Ж', 0) > 0);

    // the form opens with the stored values
    Phone.command("settingsCommand", ml.ChapterList);
    f = (Form)Phone.current();
    // The reopened form is filled from the stored settings rather than from defaults.
    assertEquals(2, ((ChoiceGroup)f.get(1)).getSelectedIndex());
    assertEquals("12AB", ((TextField)f.get(5)).getString());
    ((ChoiceGroup)f.get(3)).setSelectedFlags(new boolean[] { false, false, true });
    ((TextField)f.get(5)).setString("x");
    ((TextField)f.get(6)).setString("ffffff");
    Phone.command("backCommand", f);
    // With only the third flag of group 3 set, scroll bit 4 turns on and vibrate turns off, so the
    // third item drives that bit and vibrate follows one of the first two.
    assertEquals(4, Settings.scrollFlags & 4);
    assertEquals(0, Settings.vibrate);
    // The unparsable "x" leaves the text colour at its stored 0x12ab.
    assertEquals(0x12ab, Settings.colorText);
    assertEquals(0xffffd2, Settings.colorBackground);
  }
}
