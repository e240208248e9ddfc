/*
 * Draws text on a MIDP Graphics, either from a bitmap strip font loaded as a resource or from a
 * system font, with optional full justification. setSize reads the style from
 * Settings.displayFlags and, when it changes, loadStyle fills one table of running glyph x-offsets
 * that charIndex indexes into. charWidth, stringWidth and drawPlain all read that table.
 * drawString splits a line on spaces, spreads the spare width over the gaps, and hands each word
 * to drawPlain. drawPlain clips to one glyph cell at a time and then restores the clip from the
 * constructor or setClip.
 */
package T;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextFont {

    /**
     * Slot 224 is the blank slot for unmapped characters; it and slot 225 are set to zero, so a
     * blank measures one pixel.
     */
    private static final int GLYPH_COUNT = 226;
    // Characters mapped to code points 0xA0..0xBF of the single-byte charset
    private final String extraChars = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";

    private final ML app;
    /**
     * offsets[k] is where glyph k starts, so glyph k is offsets[k+1] - offsets[k] pixels wide.
     */
    private short offsets[];
    /**
     * Restored after bitmap drawing; clipW also gives the width a justified line fills.
     */
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    /**
     * Non-null only while a bitmap font is loaded, which sends drawPlain down the bitmap path.
     */
    private Image image;
    private Font font;
    private byte height;

    // Styles
    private byte currentStyle = 0x7F;

    private Image images[];
    private Font fonts[];
    private int bitmapCount;

    private int foff;
    private int nsp;
    private int totalWidth;
    private int intBuf1[];
    private int intBuf2[];

    /**
     * The +1 is the pixel gap drawPlain leaves after each glyph; off is not used, so the width
     * depends only on the character.
     */
    public int charWidth(char c, int off) {
        return offsets[charIndex(c) + 1] - offsets[charIndex(c)] + 1;
    }

    /**
     * Matches how far drawPlain moves x for the same string.
     */
    public int stringWidth(String str, int off) {
        int w = 0;

        for (int i = 0; i < str.length(); i++)
            w += charWidth(str.charAt(i), off + i);

        return w;
    }

    /**
     * x is a margin on both sides, so a line fills clipW - 2x - 1 pixels; it is justified only if
     * it has a space and is narrower than that.
     */
    public void drawString(Graphics g, String str, int x, final int y, boolean justify, int off) {
        if (justify) {
            int trail = 0;
            final int len = str.length();

            // Trailing spaces are cut so they don't count as a gap to widen.
            while (len - trail > 0 && str.charAt(len - 1 - trail) == ' ')
                trail++;

            if (trail > 0)
                str = str.substring(0, len - trail);

            // Justify is needed
            final int sp = str.indexOf(' ');
            if (sp >= 0 && stringWidth(str, off) < clipW - x * 2 - 1) {
                Vector words;
                int nw, wstart, ww, totalWidth;
                boolean inWord;

                nw = 0;
                wstart = 0;
                ww = 0;
                totalWidth = 0;

                words = new Vector();
                inWord = sp > 0;

                final int n = str.length();
                for (int i = 0; i < n; i++) {
                    final char c = str.charAt(i);

                    if (c == ' ') {
                        if (inWord) {
                            inWord = false;

                            words.addElement(new Integer(wstart));
                            words.addElement(new Integer(i));
                            words.addElement(new Integer(ww));

                            totalWidth += ww;
                            ww = 0;
                        }
                    } else {
                        if (!inWord) {
                            inWord = true;
                            wstart = i;

                            // Leading spaces stay part of the first word: it starts at 0 and its
                            // width begins at i space widths, so for "  ab" the indent of 2 spaces
                            // survives justification.
                            if (totalWidth == 0 && ww == 0) {
                                wstart = 0;
                                ww = i * charWidth(' ', off);
                            }
                        }

                        ww += charWidth(c, off + i);
                    }
                }

                if (inWord) {
                    words.addElement(new Integer(wstart));
                    words.addElement(new Integer(n));
                    words.addElement(new Integer(ww));

                    totalWidth += ww;
                }

                // words holds start, end and width for each word, so nw is its size over three.
                if ((nw = words.size() / 3) > 1) {
                    int space = clipW - x * 2 - 1 - totalWidth;

                    for (int i = 0; i < nw; i++) {
                        drawPlain(g, str.substring(((Integer) words.elementAt(i * 3)).intValue(),
                                ((Integer) words.elementAt(i * 3 + 1)).intValue()), x, y, false, 0);

                        if (i + 1 < nw) {
                            // Each gap gets an even share of what is left, so the rounding
                            // remainder moves right; 10 spare pixels over three gaps gives 3, 3,
                            // 4.
                            final int s = space / (nw - i - 1);

                            x += ((Integer) words.elementAt(i * 3 + 2)).intValue() + s;
                            space -= s;
                        }
                    }

                    return;
                }
            }
        }

        // Lines with no space, one word, or no room to spare are drawn as they are.
        drawPlain(g, str, x, y, false, 0);
    }

    /**
     * Graphics.setClip replaces the clip rather than narrowing it, so this is the rectangle
     * drawPlain puts back.
     */
    public void setClip(final int x, final int y, final int w, final int h) {
        clipX = x;
        clipY = y;
        clipH = h;
        clipW = w;
    }

    private void drawPlain(Graphics g, final String str, int x, int y, boolean check, int off) {
        if (image != null) {
            final int len = str.length();
            final int ox = x;

            // off shifts into another GLYPH_COUNT block of offsets; every caller shown passes 0.
            for (int i = 0, j; i < len; i++) {
                j = charIndex(str.charAt(i));

                final int a = j + off;
                int o = offsets[a];
                int w = offsets[a + 1] - o;

                // Slot 0 is the space, which only moves x.
                if (j > 0) {
                    // The image holds five glyph rows; rowStart gives the first slot of each.
                    int rowStart[] = new int[5];
                    rowStart[0] = 0;
                    rowStart[1] = 44;
                    rowStart[2] = 84;
                    rowStart[3] = 127;
                    rowStart[4] = 155;

                    // Find the bitmap row holding this glyph
                    int s = 4;
                    // Takes the last row whose first slot is at most j and makes o relative to
                    // that row; j = 50 gives row 1 and o = offsets[50] - offsets[44].
                    while (s > 0) {
                        if (j >= rowStart[s]) {
                            o -= offsets[rowStart[s] + off];
                            break;
                        }
                        s--;
                    }

                    // With the clip set to the glyph cell, drawing the whole image shifted left by
                    // o and up by s rows shows only this glyph.
                    g.setClip(x, y, w, height);
                    g.drawImage(image, x - o, y - s * height, Graphics.TOP | Graphics.LEFT);
                }

                x += w + 1;
            }

            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }

        // System-font path: the font draws the whole string itself.
        g.setFont(font);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawPart(Graphics g, String str, int x, int y, int len) {
    }

    private void placeholder(int amt) {
    }

    /**
     * Printable ASCII maps to 0..94, extraChars to 95..126, and characters from Settings.cyrillicFirst to
     * Settings.cyrillicLast from 127 onward; anything else falls to the blank slot.
     */
    private int charIndex(char c) {
        if (c >= ' ' && c <= '~') {
            return c - ' ';
        } else {
            if (c >= Settings.cyrillicFirst && c <= Settings.cyrillicLast) {
                return 32 + 95 + (c - Settings.cyrillicFirst);
            } else {
                // Control characters go to the blank slot.
                if (c < ' ') {
                    return GLYPH_COUNT - 2;
                }

                final int i;

                if ((i = extraChars.indexOf(c)) >= 0) {
                    return i + 95;
                } else {
                    return GLYPH_COUNT - 2;
                }
            }
        }
    }

    /**
     * The arguments are the starting clip; the font is loaded at once so the class is ready to
     * measure.
     */
    public TextFont(ML app, int x, int y, int w, int h) {
        this.app = app;
        clipX = x;
        clipY = y;
        clipH = h;
        clipW = w;

        setSize();
    }

    public byte getHeight() {
        return height;
    }

    public void setSize() {
        // Only the low three bits of Settings.displayFlags select the font: bits 0-1 size, bit 2 bold.
        final byte style = (byte) (Settings.displayFlags & 0x07);

        // Loading is skipped while the style matches the loaded one; the bitmap bit is left out,
        // and the initial 0x7F matches no style.
        if ((currentStyle & 0x7F) == style)
            return;

        // A fresh table clears widths left from the previous style, since the system-font path
        // fills only mapped slots.
        font = null;
        image = null;
        offsets = new short[GLYPH_COUNT];
        currentStyle = loadStyle(style, 0);
    }

    private boolean checkStyle(byte style, int j) {
        return true;
    }

    public void readStyles(InputStream in) {
    }

    /**
     * j picks which GLYPH_COUNT block of offsets to fill, and only j = 0 sets height; the table
     * setSize makes holds one block.
     */
    private byte loadStyle(byte style, int j) {
        int o = j * GLYPH_COUNT;

        offsets[o + 0] = 0;

        offsets[o + GLYPH_COUNT - 2] = 0;
        offsets[o + GLYPH_COUNT - 1] = 0;

        // Any failure, such as a missing png or a missing width resource (getResourceAsStream then
        // returns null), falls through to the system font.
        try {
            final String path = "/Images/Font" + style;

            image = Image.createImage(path + ".png");

            InputStream in = getClass().getResourceAsStream(path + ".width");
            byte buffer[] = new byte[GLYPH_COUNT - 32];

            in.read(buffer);
            in.close();

            // Each width byte adds to the running offset, which fills offsets 1 to 194.
            for (int i = 0, n = GLYPH_COUNT - 32; i < n; i++) {
                offsets[o + i + 1] = (short) (offsets[o + i] + buffer[i]);
            }

            if (j == 0) {
                // The image stacks five glyph rows.
                height = (byte) (image.getHeight() / 5);
            }

            // The high bit marks a bitmap style; setSize masks it off when comparing.
            return (byte) (style | 0x80);
        } catch (Exception e) {
        }

        // Bitmap font unavailable: fall back to a system font
        int sf = Font.SIZE_SMALL;
        int tf = Font.STYLE_PLAIN;
        // Size bits 3 give large, 2 medium, 0 and 1 small.
        final int s = style & 0x03;

        if ((style & 0x04) != 0)
            tf = Font.STYLE_BOLD;

        switch (s) {
            case 3:
                sf = Font.SIZE_LARGE;
                break;

            case 2:
                sf = Font.SIZE_MEDIUM;
                break;
        }

        image = null;
        font = Font.getFont(Font.FACE_PROPORTIONAL, tf, sf);

        // One pixel is trimmed except for size code 1.
        if (j == 0)
            height = (byte) (font.getHeight() - (s == 1 ? 0 : 1));

        // Walks the single-byte charset, sending 160..191 through extraChars and 192..255 to the
        // range starting at Settings.cyrillicFirst.
        for (int ch = 32, i = 224 + o; ch <= 255; ch++) {
            char cc = (char) ch;

            if (cc >= 192)
                cc = (char) (cc - 192 + Settings.cyrillicFirst);
            else
                if (cc >= 160)
                    cc = extraChars.charAt(cc - 160);

            // i is the blank slot, so unmapped characters are skipped. The ASCII, extraChars and
            // 192..255 ranges land in rising slot order, so offsets[j] is set before it is used.
            // The -1 cancels the +1 in charWidth, so measured widths equal the system font's.
            j = o + charIndex(cc);
            if (j < i)
                offsets[j + 1] = (short) (offsets[j] + font.charWidth(cc) - 1);
        }

        // The high bit is clear, which marks a system-font style.
        return style;
    }
}
