package T;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class BookCanvas extends Canvas implements Runnable, CommandListener
{
  private final ML app;
  private final TextFont textView;
  private volatile Thread worker = null;

  private int width;                        // Ширина области текста
  private int height;                       // Высота области текста
  private int linesPerPage;                 // Количество строк на странице
  private int textPos;                      // Позиция в тексте первой отображаемой строки
  private int lineIndex;                    // Первая отображаемая строка
  private final short initialCapacity = 128; // Шаг увеличения массива длин строк
  private byte lineLengths[] = new byte[initialCapacity]; // Длины строк в тексте (отрицательная - с переносом)
  private int lineCapacity = initialCapacity; // Выделенный объём lineLengths
  private int lineCount = 0;                // Всего разбито строк
  private int textOffset = 0;               // Указатель на неразобранный текст
  private byte lineHeight;                  // Высота строки
  private byte rotation;                    // 0 - портрет, иначе поворот экрана
  private boolean waiting = false;          // Ожидание в потоке автопрокрутки
  private char bookmarks[] = new char[10];  // Метки чтения
  private byte bookmarkMode = 0;            // 1 - установка метки, 2 - переход к метке
  private int stage = 1;                    // >0 - идёт загрузка и разбор текста, 0 - чтение, -1 - переход к следующей главе
  private int scrollOffset = 0;             // Смещение автопрокрутки
  private int indentOffset = 0;             // Сдвиг строк, начинающихся с '|'
  private String bookName;                  // Название книги
  private Image readerIcon = null;          // Пиктограмма BookReader
  private Player player = null;             // Проигрыватель звуковой обратной связи
  private int melodyState = -1;             // -1 - ещё не пробовали, 0 - мелодии недоступны, 1 - доступны
  private int rustleState = -1;             // -1 - не пытались прочитать файл, 0 - не получилось, 1 - удалось
  private Image spareImage = null;          // Не используется
  private Image scrollImage = null;         // Внеэкранный буфер для автопрокрутки и поворота экрана
  private int visibleLines = 0;             // Сколько строк было реально выведено в последний paint
  private Image backgroundImage = null;     // Фоновая картинка
  private String titleText = "";            // Не используется
  private long lastTick = 0;                // Время (в секундах) последнего периодического сигнала
  private boolean exitPending = false;      // Ожидание отпускания клавиши выхода
  private boolean darkPlayed = false;       // Последним был сигнал 0
  public byte chapter = 0;                  // Индекс главы книги
  public byte autoScroll;                   // Ненулевое значение - идёт автопрокрутка
  private char text[] = null;               // Текст книги
  private int textLength = 0;               // Размер текста в символах

  // Классы символов, используемые при расчёте переноса длинных слов:
  private final byte cVowel = 0;
  private final byte cConsonant = 1;
  private final byte cSoftSign = 2;
  private final byte cPunct = 3;
  private final byte cNewline = 4;
  private final byte cSpace = 5;
  private final byte cOther = 6;
  private final String punctChars = ",.-!?:;\"''"; // Знаки пунктуации
  private final String vowelChars = "еаоияюэёыeyuioajуЕАОИЯЮЭЁЫEYUIOAJУ"; // Гласные
  private final String softSignChars = "ьъйЬЪЙ"; // Мягкий и твёрдый знаки, й
  // Символы кодовой страницы 1251 с 0xA0 по 0xBF, затем замены для кодов 0x91-0x97
  private final String highChars = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";

  // Переназначение клавиш, читается из /Keys и применяется в keyRepeated
  private byte keys[] = null;

  // Создание экрана чтения и загрузка сохранённых настроек
  BookCanvas(ML mlet)
  {
    app = mlet;

    // Приводим значения настроек к допустимым диапазонам
    Settings.scrollDelay = (char)Settings.scrollDelay;
    Settings.showMenu = (short)(byte)Settings.showMenu;
    Settings.colorBackground &= 0xffffff;
    Settings.colorText &= 0xffffff;
    this.setFullScreenMode(Settings.showMenu == 0);

    width = this.getWidth() - 1;
    height = this.getHeight();
    textView = new TextFont(mlet, 0, 0, width + 1, height);

    // Читаем сохранённые в $ настройки
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("$", true);
      if (recordStore.getNumRecords() > 0)
      {
        RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, true);
        byte buffer[] = recordEnumeration.nextRecord();
        if (buffer.length == 15)
        {
          // The record is exactly 15 bytes, written by stop() in the same little-endian layout. A
          // record of any other length is ignored and the defaults stay in place.
          Settings.scrollDelay = (char)((buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8));
          Settings.lightFlags = buffer[2];
          Settings.hyphenMode = buffer[3];
          Settings.vibrate = buffer[4];
          Settings.displayFlags = buffer[5];
          Settings.scrollFlags = buffer[6];
          Settings.showMenu = (short)buffer[7];
          chapter = buffer[8];
          Settings.colorBackground = (buffer[9] & 0xff) + ((buffer[10] & 0xff) << 8) + ((buffer[11] & 0xff) << 16);
          Settings.colorText = (buffer[12] & 0xff) + ((buffer[13] & 0xff) << 8) + ((buffer[14] & 0xff) << 16);
        }
      }
      recordStore.closeRecordStore();
    }
    catch(Exception e) {}

    try
    {
      readerIcon = Image.createImage("/Images/Reader.png");
    }
    catch(Exception e) {}

    try
    {
      InputStream keysStream = this.getClass().getResourceAsStream("/Keys");
      // The key map has 26 entries. Entry i remaps a key code to internal command 801+i in
      // keyRepeated.
      keys = new byte[26];
      keysStream.read(keys, 0, 26);
      keysStream.close();
    }
    catch(Exception e) {}
  }

  // Получить заголовок книги из файла file (не более 50 символов, до первого управляющего символа)
  public String ReadTitle(String file)throws Exception
  {
    InputStream readStream = this.getClass().getResourceAsStream(file);
    int bytesRead, count;
    int xorKey;
    int ch;
    StringBuffer sb = new StringBuffer();

    // The first three bytes give the text length in little-endian order. The first read() is added
    // without a mask, so it must not return -1.
    bytesRead = readStream.read() + ((readStream.read() & 0xff) << 8) + ((readStream.read() & 0xff) << 16);
    xorKey = (Settings.scrollFlags & 8) != 0 ? 0x92492492 : 0;
    ch = readStream.read();
    for (count = 0; count < 50 && count < bytesRead; ++count)
    {
      if (xorKey != 0)               // XOR-дешифровка с вращающимся ключом
      {
        ch ^= xorKey & 0xff;
        // This rotates the 32-bit key right by 3 bits, so each byte is XORed with a different low
        // byte.
        xorKey = xorKey << 29 | (xorKey >> 3) & 0x1fffffff;
      }
      // Codes 192 and above map onto a contiguous range starting at Settings.cyrillicFirst. Codes 160-191 are looked
      // up in the first 32 characters of highChars.
      if (ch >= 192)      ch = (char)(ch + Settings.cyrillicFirst - 192);
      else if (ch >= 160) ch = highChars.charAt(ch - 160);
      // The title stops at the first character with code 10 or below, for example a newline.
      if (ch <= 10) break;
      sb.append((char)ch);
      ch = readStream.read();
    }
    readStream.close();
    return sb.toString();
  }

  // Загрузить текст книги из файла file. Возвращает false, если контрольная последовательность
  // в конце файла не совпала с суммой прочитанных байтов.
  private boolean loadText(String file)
  {
    InputStream readStream = null;
    int ch;
    int bytesRead = 0, i;
    int xorKey;
    int code = 0;
    boolean ok = true;

    text = null;
    textLength = 0;

    try
    {
      readStream = this.getClass().getResourceAsStream(file);
      // The header holds a 24-bit length, which limits a book to 16,777,215 characters.
      bytesRead = readStream.read() + ((readStream.read() & 0xff) << 8) + ((readStream.read() & 0xff) << 16);
      text = new char[bytesRead];
      xorKey = (Settings.scrollFlags & 8) != 0 ? 0x92492492 : 0;
      ch = readStream.read();
      for (i = 0; i < bytesRead; ++i)
      {
        if (xorKey != 0)               // XOR-дешифровка с вращающимся ключом
        {
          ch ^= xorKey & 0xff;
          xorKey = xorKey << 29 | (xorKey >> 3) & 0x1fffffff;
        }
        // The checksum sums the decrypted bytes before they are mapped to characters, so the
        // mapping does not affect it.
        code += ch; // Суммируем все расшифрованные байты
        if (ch >= 192) ch = (char)(ch + Settings.cyrillicFirst - 192);
        else if (ch >= 160) ch = highChars.charAt(ch - 160);
        else if (ch >= 145 && ch <= 151) ch = highChars.charAt(ch - 145 + 32);
        text[i] = (char)ch;
        ch = readStream.read();
      }
      // When the encoded code is 0, the loop below runs no times and the check always succeeds.
      code ^= bytesRead ^ 0xDAC6C4A6;
      // После текста записана контрольная сумма цифрами по основанию 58, начиная с 'A'
      for (code &= 0x7fffffff; code > 0; code /= 58)
      {
        if ((char)ch != (char)(code % 58 + 'A'))
        {
          ok = false;
          break;
        }
        // Each base-58 digit is one byte, least significant first. For example, code 59 is stored
        // as 'B' then 'B'.
        ch = (char)readStream.read();
      }
      readStream.close();
    }
    catch(Throwable oops)
    {
      // OutOfMemoryError or any read problem
      text = null;
      if (readStream != null) try { readStream.close(); } catch(Exception e) {}
      System.gc();
      // After a read failure or a lack of memory, a message text takes the place of the book, so
      // text is never null after this point.
      text = ML.Text(38).toCharArray();
    }
    textLength = text.length;
    return ok;
  }

  private boolean drawLabel(Graphics g, String text, int y, int x, int width)
  {
    return false;
  }

  // Полоса прокрутки. strip <= 0 - сначала вывести буфер со смещением strip, > 0 - только полоса
  private void drawScrollbar(Graphics g, int strip)
  {
    if (strip <= 0)
    {
      if (rotation == 0)
        g.drawImage(scrollImage, 0, strip, Graphics.TOP | Graphics.LEFT);
      else
        g.drawRegion(scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(), rotation>1?Sprite.TRANS_ROT90:Sprite.TRANS_ROT270, rotation>1?-height-strip:strip, rotation>1?0:2, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(0x9999cc);
    // Положение и размер текущей страницы на полосе
    int start = 1 + (height-6) * lineIndex / Math.max(1, lineCount-1);
    int end   = 2 + (height-6) * (lineIndex+linesPerPage) / Math.max(1, lineCount-1);
    switch (rotation)
    {
      case 0: g.fillRect(width-1, 0, 2, height); break;
      case 1: g.fillRect(0, 0, height, 2); break;
      case 2: g.fillRect(0, width-1, height, 2); break;
    }
    g.setColor(0xffffff);
    switch (rotation)
    {
      case 0: g.fillRect(width-1, start, 2, end-start+3); break;
      case 1: g.fillRect(start, 0, end-start+3, 2); break;
      case 2: g.fillRect(height-end-2, width-1, end-start+3, 2); break;
    }
    g.setColor(0xcc);
    switch (rotation)
    {
      case 0: g.fillRect(width-1, start+1, 2, end-start+1); break;
      case 1: g.fillRect(start+1, 0, end-start+1, 2); break;
      case 2: g.fillRect(height-end-1, width-1, end-start+1, 2); break;
    }
  }

  // Отрисовка страницы. При g == null только обновляется буфер автопрокрутки.
  public void paint(Graphics g)
  {
    synchronized(textView)
    {
      Graphics vg = g;
      int bufferHeight = this.height;
      // Буфер используется при автопрокрутке (высотой в два экрана) и при повороте экрана
      if (stage != 0 || autoScroll <= 0 || (Settings.scrollFlags & 4) == 0)
      {
        if (rotation > 0)
        {
          if (scrollImage == null)
          {
            try
            {
              scrollImage = Image.createImage(width-1, bufferHeight);
            }
            catch (Exception ex)
            {
              // Clearing bits 3-4 of Settings.displayFlags sets rotation to 0 the next time start() runs.
              Settings.displayFlags &= 0xe7; // Не удалось создать буфер - отключаем поворот
              return;
            }
          }
          vg = scrollImage.getGraphics();
        }
      }
      else
      {
        bufferHeight += this.height;
        if (scrollImage == null)
        {
          try
          {
            scrollImage = Image.createImage(width-1, bufferHeight);
          }
          catch (Exception ex)
          {
            Settings.scrollFlags &= 0xfb; // Не удалось создать буфер - отключаем плавную прокрутку
            return;
          }
        }
        else if (scrollOffset > 0)
        {
          // Буфер уже готов - выводим его на экран со смещением
          drawScrollbar(g, -scrollOffset);
          return;
        }
        vg = scrollImage.getGraphics();
      }

      // Цвет фона
      vg.setColor(Settings.colorBackground);
      if (backgroundImage != null)
      {
        int imgW = backgroundImage.getWidth(),
            imgH = backgroundImage.getHeight();
        for (int y = 0; y < bufferHeight; y += imgH)
          for (int x = 0; x < width; x += imgW)
            vg.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
      else
        vg.fillRect(0, 0, width+1, bufferHeight);

      vg.setColor(Settings.colorText);

      if (stage == 0)
      {
        // Режим чтения

        int ptr = textPos;
        int y;
        int lineNum;
        visibleLines = 0;
        // Text is centred vertically, but the top margin is at least the low nibble of Settings.spacing.
        y = Math.max(Settings.spacing & 0xf, this.height + ((Settings.spacing >> 16) & 0xf) - linesPerPage * lineHeight >> 1);
        String line;
        int offset = (Settings.spacing >> 8) & 0xf;
        boolean center = (Settings.displayFlags & 0x80) != 0;
        // Lines are drawn while they fit in the buffer, which is two screens tall during smooth
        // scroll, so the next page is already drawn below.
        while (y + lineHeight <= bufferHeight)
        {
          lineNum = lineLength(lineIndex + visibleLines);
          if (lineNum == 0) break;
          boolean hasHyphen = lineNum < 0;
          if (hasHyphen) lineNum = -lineNum;
          // A line that ends in a newline is drawn without it and is never justified.
          boolean newline = text[ptr + lineNum - 1] == '\n';
          line = new String(text, ptr, lineNum - (newline ? 1 : 0));
          boolean barLine = text[ptr] == '|';
          textView.drawString(vg, hasHyphen?line.concat("-"):line, offset - (barLine ? this.indentOffset : 0), y,
                              center && !newline && !barLine, ptr);
          ptr += lineNum;
          y += lineHeight;
          ++visibleLines;
        }

        if (g != null)
        {
          // Offset 0 copies the unrotated buffer to the screen first. Value 1 draws only the
          // scrollbar over what is already there.
          drawScrollbar(g, vg != g && rotation == 0 ? 0 : 1);
        }
      }
      else
      {
        // Заставка с индикатором загрузки
        if (readerIcon != null)
        {
          vg.drawImage(readerIcon, 1, 8 + (lineHeight-10)/2, Graphics.VCENTER | Graphics.LEFT);
        }
        textView.drawString(vg, "BookReader", 18, 5, false, -1);
        textView.drawString(vg, ML.Text(8), 2, 5 + lineHeight, false, -1);

        if (text != null && textLength > 0)
        {
          vg.setColor(0xffffff);
          vg.fillRect(4, lineHeight*2+8, width - 9, 8);
          vg.setColor(0x000000);
          vg.drawRoundRect(3, lineHeight*2+7, width - 7, 9, 2, 2);
          vg.setColor(0x0000dc);
          // While loading, stage holds the number of characters processed, so the bar fills in
          // proportion to stage/textLength.
          vg.fillRect(5, lineHeight*2+9, (width-10)*this.stage/textLength, 6);
        }
      }
      if (scrollImage != null && g != null && rotation > 0)
      {
        // Поворот экрана: буфер выводится на экран с поворотом
        g.drawRegion(scrollImage, 0, 0, scrollImage.getWidth(), scrollImage.getHeight(), rotation>1?Sprite.TRANS_ROT90:Sprite.TRANS_ROT270, 0, rotation>1?0:2, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public void keyPressed(int keyCode)
  { keyRepeated(keyCode); }

  // Выход к списку глав после отпускания клавиши выхода
  public void keyReleased(int keyCode)
  {
    if (exitPending)
    {
      exitPending = false;
      this.stop();
      Display.getDisplay(this.app).setCurrent(this.app.ChapterList);
    }
  }

  // Перемещение по тексту на delta строк (положительное - вперёд, отрицательное - назад).
  // При попытке пройти за конец текста может быть открыта следующая глава.
  private void advance(int delta)
  {
    boolean next = false;
    synchronized(textView)
    {
      if (delta > 0)  // Вперёд
      {
        // lineLength(lineIndex+1) must be non-zero, so the last line can never become the first
        // visible line.
        while (delta > 0 && lineLength(lineIndex + 1) != 0)
        {
          --delta;
          textPos += Math.abs(lineLength(lineIndex));
          ++lineIndex;
        }
        // When leftover movement remains at the end of the text and bit 0 of Settings.scrollFlags is set, the next
        // chapter is opened.
        if (delta > 0 & (Settings.scrollFlags & 1) != 0) next = true;
      }
      else            // Назад
        while (lineIndex > 0 && delta < 0)
        {
          ++delta;
          --lineIndex;
          textPos -= Math.abs(lineLength(lineIndex));
        }
    }
    if (next)
    {
      // The stage is -1 during app.Next(), and stop() checks it (stage >= 0) to avoid saving line
      // splitting for a chapter being replaced.
      stage = -1;
      try
      {
        this.app.Next();
      }
      finally
      {
        stage = 1;
      }
    }
  }

  // Открыть указанную книгу
  public void ShowBook(String parm)
  {
    this.bookName = parm;
    Display.getDisplay(this.app).setCurrent(this);
    this.setFullScreenMode(Settings.showMenu == 0);
    Display.getDisplay(this.app).callSerially(this);
  }

  // Сброс состояния и запуск потока, загружающего и разбивающего текст на строки
  synchronized void start()
  {
    indentOffset = 0;
    text = null;
    textLength = 0;
    textPos = 0;
    lineIndex = 0;
    stage = 1;

    lineLengths = new byte[initialCapacity];
    lineCapacity = initialCapacity;
    lineCount = 0;
    textOffset = 0;

    autoScroll = 0;
    // bookName is a decimal chapter number, one-based in the name and zero-based in chapter.
    chapter = (byte)(Byte.parseByte(bookName) - 1);
    textView.setSize();
    lineHeight = (byte)(textView.getHeight() + ((Settings.spacing >> 16) & 0xf));

    rotation = (byte)((Settings.displayFlags & 0x18) >> 3);
    if (rotation == 0)
    {
      width = this.getWidth() - 1;
      height = this.getHeight();
    }
    else
    {
      width = this.getHeight() - 1;
      height = this.getWidth();
    }
    textView.setClip(0, 0, width + 1, height);
    // Lines per page account for both vertical margins (low nibble of Settings.spacing, doubled) and the extra
    // spacing in nibble 16-19.
    linesPerPage = (height + ((Settings.spacing >> 16) & 0xf) - ((Settings.spacing & 0xf) << 1)) / lineHeight;
    // Сбрасывание закладок
    for (int i = this.bookmarks.length-1; i >= 0; --i) this.bookmarks[i] = 0;

    try
    {
      backgroundImage = ((Settings.scrollFlags & 0x10) != 0) ? Image.createImage("/Images/Back.png") : null;
    }
    catch(Exception e) {}

    worker = new Thread(this);
    worker.start();
  }

  // Закрывает книгу: сохраняет закладки, разбивку на строки и общие настройки в RMS.
  synchronized void stop()
  {
    if (worker != null)
    {
      autoScroll = 0;
      worker = null;
      try
      {
        // Slot 0 holds the reading position and is restored by advance(bookmarks[0]) in run().
        // Values are limited to 15 bits.
        bookmarks[0] = (char)(lineIndex & 0x7fff);

        // Закладки и разбивка хранятся в хранилище с именем книги
        try
        { RecordStore.deleteRecordStore(bookName); } catch(Exception e) {}
        RecordStore recordStore = RecordStore.openRecordStore(bookName, true);
        byte buffer[] = new byte[20];
        for (int i = this.bookmarks.length-1; i >= 0; --i)
        {
          int bookmark = this.bookmarks[i];
          buffer[i * 2] = (byte)bookmark;
          bookmark >>= 8;
          buffer[i * 2 + 1] = (byte)bookmark;
        }
        recordStore.addRecord(buffer, 0, buffer.length);
        // Line splitting is not saved while a chapter change is under way (stage -1).
        if (stage >= 0)
        {
          // The header begins with Settings.displayFlags and Settings.hyphenMode, so run() discards the saved splitting if those
          // settings change.
          buffer[0] = Settings.displayFlags;
          buffer[1] = Settings.hyphenMode;
          buffer[2] = (byte)(lineCount & 0xff);
          buffer[3] = (byte)((lineCount >> 8) & 0xff);
          buffer[4] = (byte)((lineCount >> 16) & 0xff);
          buffer[5] = (byte)(lineCapacity & 0xff);
          buffer[6] = (byte)((lineCapacity >> 8) & 0xff);
          buffer[7] = (byte)((lineCapacity >> 16) & 0xff);
          buffer[8] = (byte)(textOffset & 0xff);
          buffer[9] = (byte)((textOffset >> 8) & 0xff);
          buffer[10] = (byte)((textOffset >> 16) & 0xff);
          recordStore.addRecord(buffer, 0, 11);
          // The line-length record has to be a length other than 11 or 20, or run() will misread
          // it.
          recordStore.addRecord(lineLengths, 0, lineLengths.length);
        }
        recordStore.closeRecordStore();
      }
      catch (Exception oops) {}
    }
    // Общие настройки сохраняются в $ всегда
    try
    {
      try { RecordStore.deleteRecordStore("$"); } catch(Exception e) {}
      RecordStore recordStore = RecordStore.openRecordStore("$", true);
      byte recordStoreData[] = new byte[15];
      recordStoreData[0] = (byte)(Settings.scrollDelay & 0xff);
      recordStoreData[1] = (byte)((Settings.scrollDelay >> 8) & 0xff);
      recordStoreData[2] = Settings.lightFlags;
      recordStoreData[3] = Settings.hyphenMode;
      recordStoreData[4] = Settings.vibrate;
      recordStoreData[5] = Settings.displayFlags;
      recordStoreData[6] = Settings.scrollFlags;
      recordStoreData[7] = (byte)Settings.showMenu;
      recordStoreData[8] = chapter;
      recordStoreData[9] = (byte)(Settings.colorBackground & 0xff);
      recordStoreData[10] = (byte)((Settings.colorBackground >> 8) & 0xff);
      recordStoreData[11] = (byte)((Settings.colorBackground >> 16) & 0xff);
      recordStoreData[12] = (byte)(Settings.colorText & 0xff);
      recordStoreData[13] = (byte)((Settings.colorText >> 8) & 0xff);
      recordStoreData[14] = (byte)((Settings.colorText >> 16) & 0xff);
      recordStore.addRecord(recordStoreData, 0, recordStoreData.length);
      recordStore.closeRecordStore();
    }
    catch (Exception oops) {}
    stage = 1;
    text = null;
    textLength = 0;
    backgroundImage = null;
    if (player != null)
    {
      player.close();
      player = null;
    }
    System.gc();
  }

  // Обратная связь: 0 - погасить подсветку, 1 - включить подсветку, 2 - перелистывание страницы
  private void playFeedback(int signal)
  {
    // A melody is tried only for the backlight signals and only until it is known to be missing.
    // Signal 2 always takes the other branch.
    if (melodyState != 0 && signal < 2)
    {
      try
      {
        InputStream byteStream = this.getClass().getResourceAsStream(signal == 0 ? "/Audio/dark.imy" : signal == 1 ? "/Audio/light.imy" : "/Audio/vibra.imy");
        if (byteStream != null)
        {
          melodyState = 1;
          if (player != null) player.close();
          player = Manager.createPlayer(byteStream, "audio/imelody");
          player.prefetch();
          player.start();
        }
        else
          melodyState = 0;
      }
      catch(Exception e)
      {
        if (melodyState < 0) melodyState = 0;
      }
    }
    else
    {
      try
      {
        if (signal == 1) Display.getDisplay(this.app).flashBacklight(1000000);
        else if (signal == 0) Display.getDisplay(this.app).flashBacklight(0);
        else
        {
          if (rustleState != 0)
          {
            try
            {
              if (player != null) player.close();
              try
              {
                player = Manager.createPlayer(this.getClass().getResourceAsStream("/Audio/rustle.wav"), "audio/X-wav");
              }
              catch(Exception e)
              {
                player = Manager.createPlayer(this.getClass().getResourceAsStream("/Audio/rustle.mp3"), "audio/mpeg");
              }
              player.prefetch();
              player.start();
              rustleState = 1;
            }
            catch(Exception e)
            {
              // One successful rustle sets rustleState to 1, and later failures do not switch to
              // vibration.
              if (rustleState < 0) rustleState = 0;
            }
          }
          if (rustleState == 0)
            Display.getDisplay(this.app).vibrate(30);
        }
      }
      catch(Exception e) {}
    }
    darkPlayed = signal == 0;
  }

  // Работает в двух режимах: загрузка и разбивка текста на строки, затем автопрокрутка.
  public void run()
  {
    // A run() from callSerially in ShowBook has no worker yet, so it starts one on the event
    // thread.
    if (worker == null) { start(); return; }
    Thread currentThread = Thread.currentThread();
    try
    {
      if (currentThread == worker)
      {
        synchronized(this)
        {
          this.repaint();
          if (!loadText("/".concat(bookName)))
          {
            text = ML.Text(9).toCharArray();
            textLength = text.length;
          }
          // Восстановление закладок и сохранённой разбивки
          try
          {
            RecordStore recordStore = RecordStore.openRecordStore(bookName, false);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, true);
            while (recordEnumeration.hasNextElement())
            {
              byte buffer[] = recordEnumeration.nextRecord();
              // Records are identified only by length: 11 is the split header, 20 is bookmarks,
              // and any other length is the line-length array.
              switch(buffer.length)
              {
                case 11 :
                  // Разбивка годна, только если настройки разбивки не менялись
                  if (buffer[0] == Settings.displayFlags && buffer[1] == Settings.hyphenMode)
                  {
                    lineCount = (buffer[2] & 0xff) + ((buffer[3] & 0xff) << 8) + ((buffer[4] & 0xff) << 16);
                    lineCapacity = (buffer[5] & 0xff) + ((buffer[6] & 0xff) << 8) + ((buffer[7] & 0xff) << 16);
                    textOffset = (buffer[8] & 0xff) + ((buffer[9] & 0xff) << 8) + ((buffer[10] & 0xff) << 16);
                    stage = 2;
                  }
                  break;
                case 20 :
                  // Восстановление закладок
                  for (int i = this.bookmarks.length-1; i >= 0; --i)
                    this.bookmarks[i] = (char)((buffer[i*2] & 0xff) + ((buffer[i*2+1] & 0xff) << 8));
                  break;
                default:
                  // The restored array is used only when a valid header has set stage to 2;
                  // otherwise it is overwritten as splitting starts again.
                  lineLengths = buffer;
              }
            }
            recordStore.closeRecordStore();
          }
          catch(Exception oops) {}
          if (stage != 2)
          {
            int pointer;
            // The whole text is split up front so that lineCount is final; stage accumulates
            // characters for the progress bar.
            for (int i = 0; (pointer = lineLength(i)) != 0; ++i)
            {
              stage += Math.abs(pointer);
              // Repainting every 197th line keeps the progress bar moving without redrawing after
              // every line.
              if (i % 197 == 0) this.repaint();
            }
          }
          advance(bookmarks[0]);
          scrollOffset = 0;
          scrollImage = null;
          stage = 0;
          this.repaint();
        }
      }
      byte lastAutoscroll = autoScroll;
      while (currentThread == worker)
      {
        long epoch = System.currentTimeMillis() / 1000;
        // Every 5 seconds or so the backlight is kept on, if Settings.lightFlags allows it for the current
        // autoscroll state.
        if (epoch > lastTick + 5)
        {
          lastTick = epoch;
          if (!darkPlayed && (Settings.lightFlags & (autoScroll > 0 ? 1 : 2)) > 0)
            playFeedback(1);
        }
        if (autoScroll > 0)
        {
          boolean update = (Settings.scrollFlags & 4) != 0;
          synchronized(this)
          {
            if (autoScroll != lastAutoscroll)
            {
              lastAutoscroll = autoScroll;
            }
            if (autoScroll != 0)
            {
              waiting = true;
              // Smooth scroll spreads Settings.scrollDelay milliseconds per page over height single-pixel steps,
              // at least 1 ms each (wait(0) would wait for notify). notify() from keyRepeated cuts the
              // wait short.
              wait(update ? Math.max(1, Settings.scrollDelay / height) : Settings.scrollDelay); // пауза
              waiting = false;
            }
            if (autoScroll > 0)
            {
              if (Settings.vibrate > 0 && !update) playFeedback(2);
              if (update)
              {
                // Плавная прокрутка по одному пикселю
                synchronized(textView)
                {
                  ++scrollOffset;
                }
                // Every lineHeight pixels of scroll, the top line moves forward one line.
                if (scrollOffset % lineHeight == 0) advance(1);
                // After scrolling a whole page of lines, the offset goes back to 0 and the buffer
                // is redrawn from the new position.
                if (scrollOffset >= (height/lineHeight)*lineHeight)
                {
                  synchronized(textView)
                  {
                    scrollOffset = 0;
                  }
                  this.paint(null); // Перерисовка буфера после прокрутки на страницу
                }
                this.repaint();
              }
              else
              {
                // Постраничная прокрутка
                keyRepeated(812);
                autoScroll = 1;
              }
            }
          }
          continue;
        }
        else
          lastAutoscroll = autoScroll;
        Thread.yield();
      }
    }
    catch(Exception e) {}
  }

  // Обработчик команд: BACK - выход, остальные - страница вперёд или остановка автопрокрутки.
  public void commandAction(Command c, Displayable d)
  {
    if (c.getCommandType() == Command.BACK)
      keyRepeated(801);
    else
      keyRepeated(819);
  }

  // Действия при нажатиях клавиш. Коды 801-828 - внутренние команды, на них переназначаются клавиши из /Keys.
  public void keyRepeated(int key)
  {
    // Во время загрузки и разбивки текста клавиши не обрабатываются
    if (stage > 0) return;

    exitPending = false;

    // Keys are remapped only when the code is not already an internal command, so remapped codes
    // are not translated a second time.
    if (keys != null && (key < 801 || key > 828))
      for (int i = 0; i < keys.length; ++i)
      {
        int code = keys[i];
        // A byte above 128 is stored as its negative form, so key table entries can hold negative
        // soft-key codes.
        if (code > 128) code -= 256;
        if (code == key && code != 0)
        {
          key = 801 + i;
          break;
        }
      }

    if (bookmarkMode != 0)
    {
      // После * или # цифра выбирает закладку, 0 повторяет поиск, * гасит подсветку
      if (key == Canvas.KEY_STAR || (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
        || key == 803)
      {
        if (key == Canvas.KEY_STAR)
        {
          playFeedback(0);
          darkPlayed = true;
          bookmarkMode = 0;
          autoScroll = 0;
          return;
        }
        else if (key != Canvas.KEY_NUM0 && key != 803)
        {
          if (bookmarkMode == 1)
            // Установка метки
            bookmarks[key - Canvas.KEY_NUM1 + 1] = (char)(lineIndex & 0x7fff);
          else
          {
            // Переход к метке
            lineIndex = 0;
            textPos = 0;
            advance(bookmarks[key - Canvas.KEY_NUM1 + 1]);
          }
        }
        else if (bookmarkMode == 2)
        {
          if (app.lastText.length() > 0)
          {
            // Повторный поиск со следующей строки
            advance(1);
            findText(app.lastText);
          }
        }
        // Key 0 makes the switch below do nothing, after the bookmark action has already run.
        key = 0;
      }
    }
    darkPlayed = false;
    bookmarkMode = 0;

    try
    {
      int delta = 0;
      boolean away = autoScroll != 0;
      boolean shift = false;
      switch (key)
      {
        case -23:
        case -14:
        case -8:
        case 802: // Сведения о книге
          autoScroll = 0;
          app.InfoDialog(lineIndex, lineCount, textLength, Settings.scrollDelay, linesPerPage);
          break;

        case -22:
        case -7:
        case 32:
        case 801: // Выход после отпускания клавиши
          exitPending = true;
          return;

        case -21:
        case 819:
          if (away)
          {
            if ((Settings.scrollFlags & 4) != 0) advance(linesPerPage - 1);
            if (waiting)
            {
              synchronized(this)
              {
                notify();
              }
            }
            return;
          }
          // Без автопрокрутки - страница вперёд
        case Canvas.KEY_NUM9:
        case 812:
        case 813:
          delta = linesPerPage;
          break;

        case -20:
        case Canvas.KEY_NUM5:
        case 816: // Включение и выключение автопрокрутки
          autoScroll = (byte)(away ? 0 : 1);
          if (!away && (Settings.scrollFlags & 4) == 0) advance(linesPerPage);
          scrollOffset = 0;
          scrollImage = null;
          this.repaint();
          return;

        case -13:
        case -5:
        case -4:
          // When the screen is rotated, the arrows are remapped so that directions follow the
          // rotated text.
          delta = rotation == 0 ? linesPerPage : rotation > 1 ? -1 : 1;
          break;

        case -12:
        case -3:
          delta = rotation == 0 ? -linesPerPage : rotation > 1 ? 1 : -1;
          break;

        case -11:
        case -6:
        case -2:
          delta = rotation == 0 ? 1 : rotation > 1 ? linesPerPage : -linesPerPage;
          break;

        case -10:
        case -1:
          delta = rotation == 0 ? -1 : rotation > 1 ? -linesPerPage : linesPerPage;
          break;

        case 0:
          break;

        case Canvas.KEY_POUND:
        case 805: // Переход к закладке
          bookmarkMode = 2;
          break;

        case Canvas.KEY_STAR:
        case 804: // Установка закладки
          bookmarkMode = 1;
          break;

        case Canvas.KEY_NUM0:
        case 803: // Поиск
          autoScroll = 0;
          app.searchDialog();
          break;

        case Canvas.KEY_NUM1:
        case 814: // Сброс сдвига строк, иначе к началу текста
          if (indentOffset > 0)
          {
            indentOffset = 0;
            break;
          }
          else if (lineIndex > 0)
          {
            textPos = lineIndex = 0;
          }
          break;

        case Canvas.KEY_NUM2:
        case 806:
        case 807:
          delta = -1;
          break;

        case Canvas.KEY_NUM3:
        case 810:
        case 811:
          delta = -linesPerPage;
          break;

        case Canvas.KEY_NUM6:
        case 818:
        case 821:
          shift = true;
        case Canvas.KEY_NUM4:
        case 817:
        case 820:
        {
          // Скорость автопрокрутки или сдвиг строк
          char cur = this.text[textPos];
          // Key 6 or 4 changes scroll speed in the range 100-65000 ms during autoscroll or on an
          // ordinary line. On a line starting with newline, '|' or code 1, it shifts the line by
          // 20 pixels, up to 1000.
          if (key < 820 && (away || cur != '\n' && cur != '|' && cur != 1))
            Settings.scrollDelay = Math.max(100, Math.min(65000, Settings.scrollDelay + (shift ? -100 : 100)));
          else
            this.indentOffset = Math.max(0, Math.min(1000, this.indentOffset + (shift ? 20 : -20)));
          // Changing speed or indent does not stop autoscroll.
          away = false;
          break;
        }

        case Canvas.KEY_NUM7:
        case 815: // К концу текста
          delta = lineCount - lineIndex - 1;
          break;

        case Canvas.KEY_NUM8:
        case 808:
        case 809:
          delta = 1;
          break;

        default:
          switch (this.getGameAction(key))
          {
            case Canvas.UP:
              keyRepeated(806);
              break;
            case Canvas.LEFT:
              keyRepeated(810);
              break;
            case Canvas.RIGHT:
              keyRepeated(812);
              break;
            case Canvas.DOWN:
              keyRepeated(808);
              break;
            case Canvas.FIRE:
              keyRepeated(-5);
              break;
            default:
              // Any other unknown key is treated as exit.
              keyRepeated(801);
              break;
          }
          return;
      }

      if (delta != 0) advance(delta);
      if (away)
      {
        scrollOffset = 0;
        scrollImage = null;
      }
      this.repaint();

      if ((Settings.lightFlags & 2) != 0) playFeedback(1);
      if (away)
      {
        // Любая клавиша останавливает автопрокрутку
        autoScroll = 0;
        if (waiting)
        {
          synchronized(this)
          {
            notify();
          }
        }
      }
    }
    catch(Exception oops) {}
  }

  protected void hideNotify()
  { autoScroll = 0; }

  protected void showNotify()
  {
    this.repaint();
  }

  // Класс символа для расчёта переносов
  private byte charClass(char ch)
  {
    if (ch == '\n') return cNewline;
    if (vowelChars.indexOf(ch) >= 0) return cVowel;
    if (softSignChars.indexOf(ch) >= 0) return cSoftSign;
    if (punctChars.indexOf(ch) >= 0) return cPunct;
    // Consonants are the range Settings.cyrillicFirst to Settings.cyrillicLast together with Latin letters. Any character that is
    // unclassified, including digits, counts as a space.
    if ((ch >= Settings.cyrillicFirst && ch <= Settings.cyrillicLast) ||
         (ch >= 'A' && ch <= 'Z') ||
         (ch >= 'a' && ch <= 'z')) return cConsonant;
    return cSpace;
  }

  // Возвращает длину строки с номером index, при необходимости разбивая текст дальше.
  // Отрицательная длина означает, что строка заканчивается переносом. 0 - строки нет.
  private int lineLength(int index)
  {
    // Lines already split are served from the cache; a stored negative value marks a line that
    // ends in a hyphen, and callers take Math.abs for the character count.
    if (lineCount > index) return lineLengths[index];
    // Splitting is lazy: only enough lines are produced to reach index, so paging forward extends
    // lineLengths a little at a time.
    while (lineCount <= index && textOffset < textLength)
    {
      // The array grows by initialCapacity (128) entries at a time, so 300 lines need three
      // allocations: 128, 256 and 384.
      if (lineCount >= lineCapacity) // Резерв длин строк исчерпан
      {
        byte extra[] = new byte[lineCapacity + initialCapacity];
        System.arraycopy(lineLengths, 0, extra, 0, lineCapacity);
        lineCapacity += initialCapacity;
        lineLengths = extra;
      }
      lineLengths[lineCount] = 0;
      int initialIndex = textOffset; // Начало строки в тексте
      int endIndex = 0; // Длина строки до последнего допустимого места разрыва
      int shift = 0;
      int minWidth;
      byte curVowels = 0;
      byte curVowelGap = 0;
      byte nextClass = cSpace;
      byte curClass;
      minWidth = textView.charWidth(' ', 0);
      // Строки, начинающиеся с '|', не ограничиваются по ширине
      int maxWidth = this.width - ((Settings.spacing >> 7) & 0x1e) + (initialIndex < textLength && this.text[initialIndex] == '|' ? 999 : -1);
      int width;
      int i;
      // A length is stored as a byte, so a line takes at most 126 characters, and one more when
      // the space at its break is kept.
      for (width = 1; width < maxWidth && initialIndex + shift < textLength && shift < 126; width += i)
      {
        char c = text[initialIndex + shift];
        curClass = c == ' ' ? cSpace : charClass(c);
        if (curClass == cNewline) // Конец строки
        {
          endIndex = ++shift;
          break;
        }
        if (Settings.hyphenMode > 0) // Переносы включены
          switch (curClass)
          {
            case cVowel:
              ++curVowels;
              break;
            case cConsonant: // Место переноса перед согласной, за которой следует гласная, или после группы согласных
              ++curVowelGap;
              if (curVowels > 0 && initialIndex + shift + 1 < textLength) {
                // A break point is recorded before a consonant only after at least one vowel, when
                // two or more consonants precede a vowel, or after four consonants before a
                // non-punctuation character.
                if (curVowelGap > 1 && (nextClass = charClass(this.text[initialIndex + shift + 1])) == cVowel ||
                        curVowelGap > 3 && nextClass < cPunct) {
                  curVowelGap = 1;
                  curVowels = 0;
                  endIndex = shift;
                }
              }
              break;
            case cSoftSign:
              ++curVowelGap;
              break;
            case cSpace:
              endIndex = shift;
              curVowels = 0;
              curVowelGap = 0;
              break;
          }
        i = c == ' ' ? minWidth : textView.charWidth(c, 0);
        // Only characters that still fit in the width are consumed. Otherwise the line ends at the
        // last break point, or at the current position if there is none.
        if (width + i <= maxWidth)
        {
          ++shift;
          if (curClass == cSpace)
          {
            endIndex = shift;
            curVowelGap = 0;
            curVowels = 0;
          }
        }
        else // Символ не помещается
        {
          if (endIndex == 0) endIndex = shift;
          break;
        }
      }
      // With no break point found, or at the end of the text, the line is cut at the last character
      // that fit.
      if (endIndex == 0 || this.textLength <= initialIndex + shift) endIndex = shift;
      // Пробел в месте разрыва остаётся в этой строке; при разрыве внутри слова ставится дефис
      boolean hyphen = false;
      // The hyphen decision reads the characters on both sides of the break, so it is skipped when
      // the break is within one character of the end of the text.
      if (this.textLength > initialIndex + endIndex + 1)
      {
        char c = this.text[initialIndex + endIndex];
        byte prevClass = charClass(this.text[initialIndex + endIndex - 1]);
        // A space at the break is kept in this line, so the next line does not begin with it.
        if (c == ' ' && prevClass != cNewline)
          ++endIndex;
        else
          hyphen = prevClass <= cSoftSign && charClass(c) <= cSoftSign;
      }
      textOffset += endIndex;
      // A negative length marks a hyphenated line.
      lineLengths[lineCount] = (byte)(hyphen ? -endIndex : endIndex);
      ++lineCount;
    }
    if (lineCount > index) return lineLengths[index];
    return 0;
  }

  public char CharUpperCase(char ch)
  {
    // Lowercase Cyrillic is mapped by a fixed offset, and 'ё' separately, because it lies outside
    // the а-я range.
    if (ch >= 'а' && ch <= 'я') return (char)(ch - ('а' - 'А'));
    if (ch == 'ё') return 'Ё';
    return Character.toUpperCase(ch);
  }

  // Поиск в текущей книге. "%n" - переход к n процентам, "#n" - к строке n.
  public void findText(String what)
  {
    int i, j, k, whatLength;
    boolean match;
    String upperWhat;

    // When the text after '%' or '#' does not parse as a number, it is searched for as ordinary
    // text.
    if (what.charAt(0) == '%' || what.charAt(0) == '#')
    {
      try
      {
        i = Integer.parseInt(what.substring(1));
        if (what.charAt(0) == '%')
          i = (lineCount - 1) * (i < 0 ? 0 : i > 100 ? 100 : i) / 100;
        lineIndex = 0;
        textPos = 0;
        advance(i);
        this.repaint();
        return;
      }
      catch(Exception e) {} // не число - ищем текст
    }

    whatLength = what.length();
    upperWhat = "";
    for (i = 0; i < whatLength; ++i)
      upperWhat = upperWhat.concat(String.valueOf(CharUpperCase(what.charAt(i))));
    // Setting stage to a positive value blocks key handling while the search runs, and stage is
    // then reused as the scan position.
    stage = 1;
    match = false;
    // Поиск без учёта регистра от текущей позиции
    for (stage = textPos; stage <= textLength - whatLength; ++stage)
    {
      match = true;
      for (j = 0; j < whatLength; ++j)
        if (CharUpperCase(text[stage+j]) != upperWhat.charAt(j))
        {
          match = false;
          break;
        }
      if (match) break;
    }
    if (match)
    {
      // Переход к строке, содержащей найденную позицию
      i = textPos;
      for (j = lineIndex; (k = lineLength(j)) != 0; ++j)
      {
        i += Math.abs(k);
        // The first line whose end passes the match position is the line that contains it.
        if (i > stage)
        {
          advance(j - lineIndex);
          break;
        }
      }
    }
    else
      Display.getDisplay(this.app).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO), this);
    stage = 0;
    this.repaint();
  }
}
