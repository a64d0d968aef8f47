/*
 * Loads a bitmap font's metrics from a stream and draws text by cutting glyphs out of one
 * SpriteSheet frame, where glyphs sit side by side in rows of the frame's width. Callers measure
 * with getWidth, getHeight or getLineHeight, may insert line breaks with wrap, and draw with
 * drawText, drawLines or drawChar. All of these map characters to glyphs through getGlyphIndex.
 * format fills {n} placeholders in a template before drawing. drawText relies on cursorPos, which
 * getLineWidth leaves just past each measured line.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font renderer using a spritesheet + metrics.
 */
public final class BitmapFont {
    /**
     * Frame of imageSource selected before every glyph draw.
     */
    private int paletteIndex;
    private SpriteSheet imageSource;
    /**
     * Glyph height in pixels, which is also the height of one glyph row in the sheet frame.
     */
    public int height;
    /**
     * Signed extra gap added to height between lines.
     */
    private int leading;
    /**
     * Signed gap added after every glyph and space.
     */
    private int charSpacing;
    /**
     * Spaces are never looked up in charCodes; this width is used for them instead.
     */
    private int spaceWidth;
    /**
     * Must be in ascending order, because getGlyphIndex finds codes by binary search.
     */
    private char[] charCodes;
    /**
     * Running horizontal position of each glyph in the sheet, counted as if all rows were one
     * strip.
     */
    private int[] charOffsets;
    private int[] charWidths;
    private boolean upperCase;
    /**
     * Scratch index shared by getLineWidth and drawText: the position just past the last line
     * measured.
     */
    private int cursorPos;

    public BitmapFont(InputStream is, SpriteSheet imageSource, int paletteIndex,
                       boolean upperCase) throws IOException {
        this.imageSource = imageSource;
        this.paletteIndex = paletteIndex;
        this.upperCase = upperCase;
        // Stream layout: height, leading, spacing and space width as single bytes, a 16-bit glyph
        // count, the UTF-16 codes, then one width byte per glyph.
        DataInputStream dis = new DataInputStream(is);
        this.height = dis.readUnsignedByte();
        // Leading and spacing are read as signed bytes, so they may be negative and tighten the
        // text.
        this.leading = dis.readByte();
        this.charSpacing = dis.readByte();
        this.spaceWidth = dis.readUnsignedByte();
        int count = dis.readUnsignedShort();
        this.charCodes = new char[count];
        this.charOffsets = new int[count];
        this.charWidths = new int[count];

        // Read char codes (UTF-16)
        for (int i = 0; i < count; i++) {
            this.charCodes[i] = dis.readChar();
        }
        // Read widths and compute offsets (read unsigned bytes)
        int offset = 0;
        // Offsets are prefix sums of the widths: widths 5, 3, 6 give offsets 0, 5, 8.
        for (int i = 0; i < count; i++) {
            this.charWidths[i] = dis.readUnsignedByte();
            this.charOffsets[i] = offset;
            offset += this.charWidths[i];
        }
    }

    /**
     * Replaces only the first {n} for each argument n, in argument order. For template "{1} vs
     * {0}" with args A and B, pass 0 gives "{1} vs A" and pass 1 gives "B vs A". Exactly three
     * characters are matched, so only single-digit indices work.
     */
    public static final StringBuffer format(StringBuffer template, StringBuffer[] args) {
        StringBuffer result = new StringBuffer(template.toString());
        for (int argIdx = 0; argIdx < args.length; argIdx++) {
            int i = 0;
            int len = result.length();
            while (i < len) {
                boolean found = false;
                if (result.charAt(i) == '{' && i + 2 < len
                        && result.charAt(i + 2) == '}') {
                    // A non-digit between braces, as in "{x}", makes parseInt throw
                    // NumberFormatException.
                    int idx = Integer.parseInt("" + result.charAt(i + 1));
                    if (idx == argIdx) {
                        for (int j = 0; j < 3; j++) {
                            result.deleteCharAt(i);
                        }
                        result.insert(i, args[argIdx]);
                        found = true;
                    }
                }
                // The scan stops after one replacement, since len no longer matches the changed
                // text.
                if (found) break;
                i++;
            }
        }
        return result;
    }

    /**
     * x is where each line starts. Draws at most maxLines lines,
     * beginning after the startLine-th newline. There is no anchoring, bold or wrapping.
     */
    public final void drawLines(StringBuffer text, int startLine, int maxLines,
                                 boolean shadow, int x, int y, javax.microedition.lcdui.Graphics g) {
        int startX = x;
        int len = text.length();
        int i = 0;
        int lineCount = 0;
        // i ends just past the startLine-th newline; with fewer newlines it reaches len and
        // nothing is drawn.
        if (startLine != 0) {
            for (int j = 0; j < len; j++) {
                i = j + 1;
                if (text.charAt(j) == '\n') {
                    lineCount++;
                    if (lineCount == startLine) {
                        i = j + 1;
                        break;
                    }
                }
            }
        }
        // Counting restarts so that drawing stops at the maxLines-th newline drawn through:
        // maxLines 2 draws two lines, and 0 never matches, so every remaining line is drawn.
        lineCount = 0;
        for (int ci = i; ci < len; ci++) {
            char c = text.charAt(ci);
            if (c == '\n') {
                lineCount++;
                if (lineCount == maxLines) break;
                x = startX;
                y += getLineHeight();
            } else {
                // drawChar returns spaceWidth for a space, so spaces advance as in drawText.
                x += drawChar(c, x, y, g) + this.charSpacing;
            }
        }
    }

    /**
     * Anchor bits use the values of Graphics RIGHT (8), HCENTER (1), BOTTOM (0x20) and VCENTER
     * (2). RIGHT shifts by the widest line, HCENTER centres each line on x, and BOTTOM and VCENTER
     * shift up by all or half of the text height.
     */
    public final void drawText(StringBuffer text, boolean bold, int x,
                                int y, int anchor, javax.microedition.lcdui.Graphics g) {
        int origX = x;
        // Reset so the first line's centring measures from index 0.
        this.cursorPos = 0;
        if ((anchor & 8) != 0) {
            x -= getWidth(text, bold);
        }
        if ((anchor & 1) != 0) {
            // getLineWidth also leaves cursorPos just past the first newline, where the next
            // line's measurement starts.
            x -= getLineWidth(text, bold, 0) / 2;
        }
        if ((anchor & 0x20) != 0) {
            y -= getHeight(text);
        }
        if ((anchor & 2) != 0) {
            y -= getHeight(text) / 2;
        }
        int cx = x;
        int cy = y;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            switch (c) {
                case ' ':
                    cx += this.spaceWidth + this.charSpacing;
                    break;
                case '\n':
                    if ((anchor & 1) != 0) {
                        // Each later line is recentred on origX: a 40-pixel line at origX 120
                        // starts at 100.
                        int lineWidth = getLineWidth(text, bold, this.cursorPos);
                        x = origX - lineWidth / 2;
                    }
                    cx = x;
                    cy += getLineHeight();
                    break;
                default:
                    int index = getGlyphIndex(c);
                    drawGlyph(cx, cy, index, g);
                    // Bold draws each glyph twice, one pixel apart, and adds that pixel to the
                    // advance, matching what getWidth counts.
                    if (bold) {
                        drawGlyph(cx + 1, cy, index, g);
                        cx += this.charWidths[index] + this.charSpacing + 1;
                    } else {
                        cx += this.charWidths[index] + this.charSpacing;
                    }
                    break;
            }
        }
    }

    public final int drawChar(char c, int x, int y, javax.microedition.lcdui.Graphics g) {
        // The returned advance excludes charSpacing, which the caller adds; a space draws nothing.
        if (c == ' ') return this.spaceWidth;
        int index = getGlyphIndex(c);
        drawGlyph(x, y, index, g);
        return this.charWidths[index];
    }

    private void drawGlyph(int x, int y, int index, javax.microedition.lcdui.Graphics g) {
        // The whole frame is drawn offset so that only this glyph's cell falls inside a clip the
        // glyph's size. For stride 100, offset 230 and height 12, dx is 30 and dy is 24.
        this.imageSource.frameIndex = this.paletteIndex;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int stride = this.imageSource.getFrameWidth();
        int dx = this.charOffsets[index] % stride;
        int dy = this.charOffsets[index] / stride * this.height;
        g.clipRect(x, y, this.charWidths[index], this.height);
        this.imageSource.drawFrame(x - dx, y - dy, g);
        // The caller's clip is restored because clipRect above only narrowed it.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns the widest line. Glyphs and spaces each include charSpacing, and bold adds one pixel
     * per glyph but none per space.
     */
    public final int getWidth(StringBuffer text, boolean bold) {
        int maxWidth = 0;
        int lineWidth = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            switch (c) {
                case ' ':
                    lineWidth += this.spaceWidth + this.charSpacing;
                    break;
                case '\n':
                    maxWidth = Math.max(maxWidth, lineWidth);
                    lineWidth = 0;
                    break;
                default:
                    int index = getGlyphIndex(c);
                    lineWidth += this.charWidths[index] + this.charSpacing;
                    if (bold) lineWidth++;
                    break;
            }
        }
        return Math.max(lineWidth, maxWidth);
    }

    /**
     * hasSpacing adds the same extra pixel that bold does; a newline is zero wide.
     */
    public final int getCharWidth(char c, boolean hasSpacing) {
        int index;
        switch (c) {
            case ' ':
                return this.spaceWidth + this.charSpacing;
            case '\n':
                return 0;
            default:
                index = getGlyphIndex(c);
                int width = this.charWidths[index] + this.charSpacing;
                if (hasSpacing) width++;
                return width;
        }
    }

    private int getLineWidth(StringBuffer text, boolean bold, int col) {
        int width = 0;
        int len = text.length();
        for (int i = col; i < len; i++) {
            this.cursorPos = i;
            char c = text.charAt(i);
            switch (c) {
                case ' ':
                    width += this.spaceWidth + this.charSpacing;
                    break;
                case '\n':
                    // Setting i to len ends the loop while cursorPos still holds the newline's
                    // index; the increment below moves it past the newline.
                    i = len;   // break out
                    break;
                default:
                    int index = getGlyphIndex(c);
                    width += this.charWidths[index] + this.charSpacing;
                    if (bold) width++;
                    break;
            }
        }
        this.cursorPos++;
        return width;
    }

    public final int getHeight(StringBuffer text) {
        int len = text.length();
        // Lines are counted as newlines plus one, so "a\nb" is two line heights; empty text is 0.
        if (len == 0) return len;
        int perLine = getLineHeight();
        int total = perLine;
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == '\n') total += perLine;
        }
        return total;
    }

    public final int getLineHeight() {
        return this.height + this.leading;
    }

    /**
     * Inserts newlines into text in place and returns the resulting line count. Breaks happen only
     * at spaces, so a word wider than maxWidth stays unbroken on its own line, with no break before
     * it when it starts the line. Every fit check includes one extra space width.
     */
    public final int wrap(StringBuffer text, int maxWidth) {
        int lineCount = 1;
        int len = text.length();
        int lineStart = 0;
        int wordWidth = 0;
        int currentWidth = 0;
        // Fit checks add the current line's width (currentWidth), the word just ended (wordWidth)
        // and one space.
        int spaceWidth = this.spaceWidth + this.charSpacing;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            switch (c) {
                case ' ':
                    // A word is judged when the space after it is read. With maxWidth 50, space 5
                    // and 20-wide words, the second word fits (25 + 5 + 20 = 50), but the third
                    // gives 50 + 5 + 20 = 75 and moves to a new line.
                    if (currentWidth > 0 && currentWidth + spaceWidth + wordWidth > maxWidth) {
                        lineCount++;
                        i++;
                        len++;
                        // The newline goes at lineStart, the first character of the overflowing
                        // word, and i and len shift past it.
                        text.insert(lineStart, '\n');
                        // The space before the break is removed so the line doesn't end with it,
                        // and i and len shrink back.
                        if (lineStart > 0 && text.charAt(lineStart - 1) == ' ') {
                            text.deleteCharAt(lineStart - 1);
                            len--;
                            i--;
                        }
                        // The new line begins with the moved word, so its width carries over.
                        currentWidth = wordWidth;
                        wordWidth = 0;
                    } else {
                        currentWidth += wordWidth + spaceWidth;
                        wordWidth = 0;
                    }
                    lineStart = i + 1;
                    break;
                case '\n':
                    // An existing newline counts a line, and the word before it may still need its
                    // own line first.
                    lineCount++;
                    if (currentWidth > 0 && currentWidth + spaceWidth + wordWidth > maxWidth) {
                        lineCount++;
                        i++;
                        len++;
                        text.insert(lineStart, '\n');
                        if (lineStart > 0 && text.charAt(lineStart - 1) == ' ') {
                            text.deleteCharAt(lineStart - 1);
                            len--;
                            i--;
                        }
                    }
                    currentWidth = 0;
                    wordWidth = 0;
                    lineStart = i + 1;
                    break;
                default:
                    int index = getGlyphIndex(c);
                    wordWidth += this.charWidths[index] + this.charSpacing;
                    break;
            }
        }
        // The last word has no following space, so it is checked after the loop.
        if (currentWidth > 0 && currentWidth + spaceWidth + wordWidth > maxWidth) {
            lineCount++;
            text.insert(lineStart, '\n');
            if (lineStart > 0 && text.charAt(lineStart - 1) == ' ') {
                text.deleteCharAt(lineStart - 1);
            }
        }
        return lineCount;
    }

    private int getGlyphIndex(char c) {
        // ß is left as it is; every other character is upper-cased when the font is upper-case
        // only.
        if (c == '\u00df') {
            // leave sharp s unchanged
        } else if (this.upperCase) {
            c = Character.toUpperCase(c);
        }

        // Binary search for character in charCodes array
        int lo = -1;
        int hi = this.charCodes.length;
        int mid;
        // Invariant: charCodes[lo] <= c < charCodes[hi], with -1 and length acting as bounds, so
        // lo ends at the last code not greater than c.
        while (hi - lo > 1) {
            mid = (hi + lo) / 2;
            if (charCodes[mid] > c) {
                hi = mid;
            } else {
                lo = mid;
            }
        }

        if (lo == -1 || this.charCodes[lo] != c) {
            // Missing glyph: fall back to the box character
            return getGlyphIndex('\u25a1');
        }
        return lo;
    }
}
