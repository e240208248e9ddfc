package T;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The reading screen: opening a chapter, keys, search, bookmarks, autoscroll, info, line splitting
public class ReadingTest
{
  static ML ml;
  static BookCanvas r;

  @BeforeClass
  public static void start() throws Exception
  {
    ml = Phone.start();
    r = Phone.reader;
  }

  @Before
  public void defaults() throws Exception
  {
    Phone.leave();
    Settings.displayFlags = 65;
    Settings.hyphenMode = 1;
    Settings.scrollFlags = 69;
    Settings.scrollDelay = 100;
  }

  static int line() throws Exception
  {
    return Phone.num("lineIndex");
  }

  static byte[] lengths() throws Exception
  {
    return (byte[])Phone.get(r, "lineLengths");
  }

  // Characters in all split lines together
  static int splitTotal() throws Exception
  {
    int sum = 0;
    for (int i = 0; i < Phone.num("lineCount"); ++i) sum += Math.abs(lengths()[i]);
    return sum;
  }

  // The first shown line holds the text position pos
  static void assertTopLineHolds(int pos) throws Exception
  {
    int start = Phone.num("textPos");
    assertTrue(start <= pos && pos < start + Math.abs(lengths()[line()]));
  }

  @Test
  public void openChapterLoadsAndSplitsOrReportsDamage() throws Exception
  {
    Phone.open(1);
    assertSame(r, Phone.current());
    assertEquals(0, r.chapter);
    assertTrue(Phone.text().startsWith("Глава первая. Старый маяк\nНа северном берегу"));
    assertEquals(Phone.num("textLength"), splitTotal());
    assertTrue(Phone.num("lineCount") > 3 * Phone.num("linesPerPage"));

    Phone.key(-7);
    r.ShowBook("9"); // its check code is wrong
    Phone.waitLoaded();
    assertEquals("Книга повреждена\n\n", Phone.text());
  }

  @Test
  public void readingKeys() throws Exception
  {
    Phone.open(1);
    Phone.key(KEY_NUM1);
    int page = Phone.num("linesPerPage");
    Phone.key(KEY_NUM8);
    assertEquals(1, line());
    Phone.key(KEY_NUM2);
    assertEquals(0, line());
    Phone.key(KEY_NUM9);
    assertEquals(page, line());
    Phone.key(KEY_NUM3);
    assertEquals(0, line());
    Phone.key(KEY_NUM7);
    assertEquals(Phone.num("lineCount") - 1, line());
    Phone.key(KEY_NUM1);
    assertEquals(0, line());
    // arrows: down and up a line, right and left a page
    Phone.key(-2);
    assertEquals(1, line());
    Phone.key(-1);
    assertEquals(0, line());
    Phone.key(-4);
    assertEquals(page, line());
    Phone.key(-3);
    assertEquals(0, line());

    // rotated by +90°: the text's lines run from left to right
    Phone.leave();
    Settings.displayFlags |= 8;
    Phone.open(1);
    page = Phone.num("linesPerPage");
    Phone.key(-4);
    assertEquals(1, line());
    Phone.key(-1);
    assertEquals(1 + page, line());
    Phone.key(-3);
    assertEquals(page, line());
    Phone.key(-2);
    assertEquals(0, line());
  }

  @Test
  public void searchInChapter() throws Exception
  {
    Phone.open(1);
    Phone.key(KEY_NUM1);
    String text = Phone.text();
    int first = text.indexOf("Аркадий Петрович"), second = text.indexOf("Аркадий Петрович", first + 1);

    Phone.key(KEY_NUM0);
    TextBox tb = (TextBox)Phone.current();
    tb.setString("аркадий ПЕТРОВИЧ");
    Phone.command("findCommand", tb);
    assertSame(r, Phone.current());
    assertTopLineHolds(first);
    // # then 0 searches again from the next line
    Phone.key(KEY_POUND);
    Phone.key(KEY_NUM0);
    assertTopLineHolds(second);

    Phone.key(KEY_NUM0);
    tb = (TextBox)Phone.current();
    tb.setString("%50");
    Phone.command("findCommand", tb);
    assertEquals((Phone.num("lineCount") - 1) / 2, line());
    Phone.key(KEY_NUM0);
    tb = (TextBox)Phone.current();
    tb.setString("#10");
    Phone.command("findCommand", tb);
    assertEquals(10, line());

    Phone.key(KEY_NUM0);
    tb = (TextBox)Phone.current();
    tb.setString("");
    Phone.command("findCommand", tb);
    assertSame(r, Phone.current());
    assertEquals(10, line());

    Phone.key(KEY_NUM0);
    tb = (TextBox)Phone.current();
    tb.setString("дракон");
    Phone.command("findCommand", tb);
    assertEquals("Текст не найден", ((Alert)Phone.current()).getString());
    assertEquals(10, line());
  }

  @Test
  public void bookmarks() throws Exception
  {
    Phone.open(1);
    Phone.key(KEY_NUM1);
    Phone.key(KEY_NUM8);
    Phone.key(KEY_NUM8);
    Phone.key(KEY_STAR);
    Phone.key(KEY_NUM3);
    Phone.key(KEY_NUM7);
    Phone.key(KEY_POUND);
    Phone.key(KEY_NUM3);
    assertEquals(2, line());
  }

  static void waitLine(int n) throws Exception
  {
    for (int i = 0; i < 500 && line() < n; ++i) Thread.sleep(10);
    assertTrue(line() >= n);
  }

  @Test
  public void autoscroll() throws Exception
  {
    Phone.open(1);
    Phone.key(KEY_NUM1);
    int page = Phone.num("linesPerPage");
    // page by page
    Settings.scrollFlags &= ~4;
    Phone.key(KEY_NUM5);
    assertEquals(1, r.autoScroll);
    assertEquals(page, line());
    waitLine(2 * page);
    Phone.key(KEY_NUM5);
    assertEquals(0, r.autoScroll);
    int stopped = line();
    Thread.sleep(300);
    assertEquals(stopped, line());

    // smooth
    Settings.scrollFlags |= 4;
    Phone.key(KEY_NUM1);
    Phone.key(KEY_NUM5);
    assertEquals(0, line());
    waitLine(1);
    // 4 slows it down, 6 speeds it up, within 100-65000 ms a page, and it goes on
    Phone.key(KEY_NUM4);
    assertEquals(200, Settings.scrollDelay);
    Phone.key(KEY_NUM6);
    Phone.key(KEY_NUM6);
    assertEquals(100, Settings.scrollDelay);
    Settings.scrollDelay = 64950;
    Phone.key(KEY_NUM4);
    Phone.key(KEY_NUM4);
    assertEquals(65000, Settings.scrollDelay);
    assertEquals(1, r.autoScroll);
    // any other key stops it
    Phone.key(KEY_NUM8);
    assertEquals(0, r.autoScroll);
  }

  @Test
  public void infoShowsPositionSizeAndTimes() throws Exception
  {
    Phone.open(1);
    Phone.key(KEY_NUM1);
    Phone.key(KEY_NUM9);
    int p = line(), c = Phone.num("lineCount"), ps = Phone.num("linesPerPage"), left = 100 * (c - p) / ps / 1000;
    Phone.key(-8);
    Form f = (Form)Phone.current();
    assertEquals("Информация", f.getTitle());
    String s = ((StringItem)f.get(0)).getText();
    assertTrue(s, s.matches("Время: \\d+:\\d\\d\n[^\u0000]*"));
    assertTrue(s, s.endsWith("\nПозиция:\n  " + p + " (" + p * 100 / (c - 1) + "%)\nРазмер:\n  " + c + " ("
        + Phone.num("textLength") + "b)\nОсталось читать:\n  0:0:" + left + "\nАвтолистание:\n  100 ms"));
    Phone.command("backCommand", f);
    assertSame(r, Phone.current());
  }

  // Rightmost pixel of the text colour on shown line n
  static int rightEdge(int n) throws Exception
  {
    Image img = Image.createImage(r.getWidth(), r.getHeight());
    r.paint(img.getGraphics());
    int w = r.getWidth() - 2, h = Phone.num("lineHeight"), rgb[] = new int[w * h], edge = -1;
    img.getRGB(rgb, 0, w, 0, 2 + n * h, w, h);
    for (int i = 0; i < rgb.length; ++i)
      if ((rgb[i] & 0xffffff) == 0) edge = Math.max(edge, i % w);
    return edge;
  }

  @Test
  public void lineSplitting() throws Exception
  {
    Phone.open(1);
    String text = Phone.text();
    int pos = 0, hyphens = 0;
    for (int i = 0; i < Phone.num("lineCount"); pos += Math.abs(lengths()[i++]))
      if (lengths()[i] < 0)
      {
        ++hyphens;
        assertTrue(Character.isLetter(text.charAt(pos - lengths()[i] - 1)) && Character.isLetter(text.charAt(pos - lengths()[i])));
      }
    assertTrue(hyphens > 0);
    int plain = rightEdge(1);

    // only at spaces, and justified
    Phone.leave();
    Settings.hyphenMode = 0;
    Settings.displayFlags |= 0x80;
    Phone.open(1);
    Phone.key(KEY_NUM1);
    pos = 0;
    for (int i = 0; i < Phone.num("lineCount"); ++i)
    {
      pos += lengths()[i];
      assertTrue(" \n".indexOf(text.charAt(pos - 1)) >= 0);
    }
    assertTrue(rightEdge(1) > plain);
    assertTrue(rightEdge(1) >= r.getWidth() - 6);

    // a line beginning with '|' is not limited by the width; 6 and 4 shift it
    Phone.open(2);
    Phone.key(KEY_NUM0);
    TextBox tb = (TextBox)Phone.current();
    tb.setString("|Журнал");
    Phone.command("findCommand", tb);
    text = Phone.text();
    String bar = text.substring(text.indexOf('|'), text.indexOf('\n', text.indexOf('|')) + 1);
    assertEquals(bar.length(), lengths()[line()]);
    assertTrue(((TextFont)Phone.get(r, "textView")).stringWidth(bar, 0) > r.getWidth());
    Phone.key(KEY_NUM6);
    Phone.key(KEY_NUM6);
    Phone.key(KEY_NUM4);
    assertEquals(20, Phone.num("indentOffset"));
    Phone.key(KEY_NUM1);
    assertEquals(0, Phone.num("indentOffset"));
    assertTopLineHolds(text.indexOf('|'));

    // one longer than a length byte holds goes on in the next line
    Phone.leave();
    r.ShowBook("7");
    Phone.waitLoaded();
    assertEquals(Phone.num("textLength"), splitTotal());

    // a chapter of one line with no newline at its end
    Phone.leave();
    r.ShowBook("8");
    Phone.waitLoaded();
    assertEquals(1, Phone.num("lineCount"));
    assertEquals(Phone.num("textLength"), lengths()[0]);
    assertTrue(rightEdge(0) > 0);
  }
}
