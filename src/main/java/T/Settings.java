package T;

/**
 * Every setting is a static field shared by the whole MIDlet. Tests assign these fields directly,
 * and TextFont reads displayFlags, cyrillicFirst and cyrillicLast each time it loads a font.
 */
final class Settings{
/**
 * TextFont.setSize reloads only when the low three bits of displayFlags change, so changing
 * rotation or alignment alone keeps the current font.
 */
public static int colorBackground=33554386, colorText=16777216;
// scrollDelay: autoscroll time per page in ms; spacing: bits 0-3 - top margin, bits 8-11 - side margin, bits 16-19 - line spacing
public static int scrollDelay=16777316, spacing=16777473, reserved=0;
// code points of the first and last Cyrillic letters
public static short cyrillicFirst=1040, cyrillicLast=1103;
// lightFlags: bit 0 - backlight, bit 1 - always light
// displayFlags: bits 0-1 - font size, bit 2 - bold, bits 3-4 - rotation, bit 7 - alignment
// scrollFlags: bit 2 - smooth scrolling, bit 5 - clock without time zone offset
public static byte lightFlags=0, hyphenMode=1, vibrate=0, displayFlags=65, scrollFlags=69;
/**
 * When nonzero, startApp gives the reader screen next and back commands and makes it its own
 * listener.
 */
public static short showMenu=256;
/**
 * Entries are looked up by position through ML.Text, and each one ends with '|', so inserting or
 * removing an entry shifts every later index.
 */
public static String menuTexts = "Список глав|Читать|Настройки|Помощь|O программе|Выход|Найти|Назад|подготовка...|Книга повреждена\n\n|поиск...|Текст не найден|Информация|Время: |\nПозиция:\n  |%)\nРазмер:\n  |Дальше|Выбор|Шрифт|минимальный|мелкий|средний|крупный|Жирный|Всегда свет|Автолистание|с подсветкой|с вибрацией|плавное|Переносы|по словам|по слогам|Цвет букв/фона|Яркость|Пароль|Ввод|Пароль неверен|b)\nОсталось читать:\n  |Слишком большая глава\n|Выравнивание|Книгу подготовил(а) | Иван (ivan@mail.example)                                                                                 |.\nСайт программы http://reader.example|Инструкция:\n8 - вниз на одну строку,\n2 - вверх на одну строку,\n9 или левая функциональная клавиша - вниз на одну страницу,\n3 - вверх на одну страницу,\n1 - начало текста,\n7 - конец текста,\n5 - переключить автолистание,\n4 - замедлить автолистание,\n6 - ускорить автолистание,\n0 - поиск,\n# и 0 - повторить поиск,\n* и 1..9 - поставить закладку,\n# и 1..9 - перейти на закладку,\nвызов - информация,\nправая функциональная клавиша-выход.|";
}
