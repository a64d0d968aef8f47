/*
 * Writes the MIDlet's data files into src/main/resources: the four text tables (from
 * src/main/texts/*.txt, one "index text" line per entry), Colors.dat, aggregate-variables.dat,
 * the bitmap fonts (glyphs rendered once from DejaVu Sans, or the JDK's SansSerif if it is
 * missing), flat-colour placeholder art, cards.png and res.pak with four tiny MIDI sounds.
 * Its output is committed, so builds need no fonts. Run from the project root:
 *
 *     java tools/ResourceGen.java
 *
 * (JDK 11 or later; with JDK 8: javac -d /tmp tools/ResourceGen.java && java -cp /tmp ResourceGen)
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class ResourceGen {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        texts("ui", "UiTexts.dat", 124);
        texts("table", "TableTexts.dat", 117);
        texts("resume", "ResumeTexts.dat", 22);
        texts("help", "HelpTexts.dat", 10);
        colors();
        aggregate();
        fonts();
        art();
        cards();
        pak();
    }

    // u16 count, then per entry u16 length and the UTF-16 chars, escapes kept as written.
    static void texts(String src, String dst, int min) throws IOException {
        List<String> lines = Files.readAllLines(new File("src/main/texts/" + src + ".txt").toPath(), StandardCharsets.UTF_8);
        DataOutputStream out = open(dst);
        if (lines.size() < min) throw new IOException(src + ": " + lines.size() + " entries, " + min + " needed");
        out.writeShort(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int sp = line.indexOf(' ');
            if (Integer.parseInt(sp < 0 ? line : line.substring(0, sp)) != i) throw new IOException(src + ": entry " + i + " is numbered wrong");
            String text = sp < 0 ? "" : line.substring(sp + 1);
            out.writeShort(text.length());
            out.writeChars(text);
        }
        out.close();
    }

    static void strings(DataOutputStream out, String... s) throws IOException {
        for (String x : s) {
            out.writeShort(x.length());
            out.writeChars(x);
        }
    }

    // Roles (PokerGameScreen.colors): 0 chat header, 1 slider, 2 background, 3-5 list selection
    // and rows, 7/8 dialog border and fill, 9 panels, 10-12 highlights and steps, 13 table fill,
    // 14-16 toggle button, 17/18 amount dialog, 19 menu panel.
    static void colors() throws IOException {
        String[] c = {"FFFFFF", "FFCC00", "0E3B22", "2A6FB0", "164A2E", "1B5535", "000000", "C8D8E8",
            "1A3550", "0B2E1A", "3A8FD0", "FFCC00", "5F7F6F", "145030", "FFFFFF", "2A6FB0",
            "164A2E", "0B2E1A", "FFCC00", "102A40"};
        DataOutputStream out = open("Colors.dat");
        out.writeShort(c.length);
        strings(out, c);
        out.close();
    }

    // Key 4 is the client name sent at login, 5 the locale byte, 8 the build number.
    static void aggregate() throws IOException {
        DataOutputStream out = open("aggregate-variables.dat");
        out.writeShort(3);
        strings(out, "4", "MobilePoker", "5", "0", "8", "1");
        out.close();
    }

    static Font font(int style, int size) {
        Font f = new Font("DejaVu Sans", style, size);
        return f.getFamily().equals("DejaVu Sans") ? f : new Font(Font.SANS_SERIF, style, size);
    }

    static Graphics2D gfx(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    // One row of glyphs: U+0021-U+007E, U+00A1-U+00FF and U+25A1 (the fallback every font needs).
    static char[] charset() {
        StringBuilder sb = new StringBuilder();
        for (char c = 0x21; c <= 0xFF; c++) {
            if (c < 0x7F || c > 0xA0) sb.append(c);
        }
        return sb.append('\u25a1').toString().toCharArray();
    }

    /** A font's metrics and the row of glyphs it lays out, drawn in each of its colours. */
    static class Face {
        Font font;
        FontMetrics fm;
        int[] widths;
        int width, height;
        int[] colors;

        Face(Font font, int... colors) {
            this.font = font;
            this.colors = colors;
            fm = gfx(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(font);
            char[] cs = charset();
            widths = new int[cs.length];
            for (int i = 0; i < cs.length; i++) {
                widths[i] = fm.charWidth(cs[i]);
                width += widths[i];
            }
            height = fm.getAscent() + fm.getDescent();
        }

        void fnt(String name) throws IOException {
            DataOutputStream out = open(name);
            char[] cs = charset();
            out.writeByte(height);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(fm.charWidth(' '));
            out.writeShort(cs.length);
            for (char c : cs) out.writeChar(c);
            for (int w : widths) out.writeByte(w);
            out.close();
        }

        void draw(Graphics2D g, int y, int color) {
            g.setFont(font);
            g.setColor(new Color(color));
            char[] cs = charset();
            int x = 0;
            for (int i = 0; i < cs.length; i++) {
                g.drawString(String.valueOf(cs[i]), x, y + fm.getAscent());
                x += widths[i];
            }
        }
    }

    // The glyph sheet has one frame per palette index; frame i is a copy of its face's row.
    static void fontSheet(String name, Face... faces) throws IOException {
        int w = 0, h = 0, n = 0;
        for (Face f : faces) {
            w = Math.max(w, f.width);
            h += f.height * f.colors.length;
            n += f.colors.length;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(img);
        int[][] rects = new int[n][];
        int y = 0, k = 0;
        for (Face f : faces) {
            for (int c : f.colors) {
                f.draw(g, y, c);
                rects[k++] = new int[] {0, y, f.width, f.height};
                y += f.height;
            }
        }
        sheet(name, img, rects);
    }

    static void fonts() throws IOException {
        Face big = new Face(font(Font.BOLD, 13), 0x000000, 0xFFFFFF);
        big.fnt("BigFont.fnt");
        fontSheet("BigFontGfx.gfx", big);
        Face small = new Face(font(Font.PLAIN, 11), 0xD8D8D8, 0xFFFFFF);
        small.fnt("SmallFont.fnt");
        fontSheet("SmallFontGfx.gfx", small);
        Face microBold = new Face(font(Font.BOLD, 9), 0xFFFFFF, 0xC8D0D8, 0xFFD040);
        microBold.fnt("MicroFontBold.fnt");
        Face micro = new Face(font(Font.PLAIN, 9), 0xFFFFFF);
        micro.fnt("MicroFont.fnt");
        fontSheet("MicroFontGfx.gfx", microBold, micro);
    }

    // .gfx: u16 count, count x (u16 x, y, w, h), then the PNG.
    static void sheet(String name, BufferedImage img, int[][] rects) throws IOException {
        DataOutputStream out = open(name);
        out.writeShort(rects.length);
        for (int[] r : rects) {
            for (int v : r) out.writeShort(v);
        }
        ImageIO.write(img, "png", out);
        out.close();
    }

    /**
     * A placeholder sheet of 64 frames. spec lists "frame:width:height:rgb" for the frames the
     * code measures; the rest are 12x12 in the default colour. Frames are packed in rows.
     */
    static void placeholder(String name, int rgb, String... spec) throws IOException {
        int[][] size = new int[64][];
        for (int i = 0; i < 64; i++) size[i] = new int[] {12, 12, rgb};
        for (String s : spec) {
            String[] p = s.split(":");
            size[Integer.parseInt(p[0])] = new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3], 16)};
        }
        int[][] rects = new int[64][];
        int x = 0, y = 0, rowH = 0, w = 0;
        for (int i = 0; i < 64; i++) {
            if (x + size[i][0] > 256 && x > 0) {
                x = 0;
                y += rowH;
                rowH = 0;
            }
            rects[i] = new int[] {x, y, size[i][0], size[i][1]};
            x += size[i][0];
            w = Math.max(w, x);
            rowH = Math.max(rowH, size[i][1]);
        }
        BufferedImage img = new BufferedImage(w, y + rowH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < 64; i++) {
            g.setColor(new Color(size[i][2]));
            g.fillRect(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
        }
        sheet(name, img, rects);
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ImageIO.write(img, "png", new File(OUT, name));
    }

    static void art() throws IOException {
        placeholder("IntroGfx.gfx", 0x0E3B22, "0:240:320:0E3B22");
        // WizGfx: 0-2, 7-9 scroll arrows, 3-6 header arrows, 10/11 left/right arrows, 12 soft-key
        // bar tile, 13-16 check boxes, 17 help header, 18-23 panel frame, 20 menu check mark,
        // 29/30 lobby buttons (selected, normal).
        placeholder("WizGfx.gfx", 0xC8D8E8, "0:9:5:C8D8E8", "1:9:5:C8D8E8", "2:9:5:C8D8E8",
            "3:7:9:C8D8E8", "4:7:9:FFCC00", "5:7:9:C8D8E8", "6:7:9:FFCC00", "7:9:5:C8D8E8",
            "8:9:5:C8D8E8", "9:9:5:C8D8E8", "10:5:9:FFCC00", "11:5:9:FFCC00", "12:8:13:1A3550",
            "13:12:12:FFCC00", "14:12:12:C8D8E8", "15:12:12:FFCC00", "16:12:12:C8D8E8",
            "17:200:20:1A3550", "18:6:6:C8D8E8", "19:6:6:C8D8E8", "20:9:9:FFCC00", "21:6:6:C8D8E8",
            "22:6:6:C8D8E8", "23:6:6:C8D8E8", "29:200:40:2A6FB0", "30:200:40:8FB09F");
        // InGameGfx: 1 card face, 2 card back, 23-26 small bet cards, 3/4 check box.
        placeholder("InGameGfx.gfx", 0xC8D8E8, "1:22:28:FFFFFF", "2:22:28:2A6FB0", "3:9:9:C8D8E8",
            "4:9:9:FFCC00", "23:15:28:B0B0B0", "24:15:28:B0B0B0", "25:15:28:FFFFFF", "26:15:28:FFFFFF");
        placeholder("AvatarGfx.gfx", 0x8FB09F);
        placeholder("AsianOppGfx.gfx", 0xB08F6F);
        placeholder("StephOppGfx.gfx", 0xB06F8F);
        placeholder("CidOppGfx.gfx", 0x6F8FB0);
        placeholder("SirROppGfx.gfx", 0x8F6FB0);
        png("pot.png", 44, 25, 0xFFCC00);
        png("waitwheel.png", 164, 41, 0xC8D8E8);
        png("panelbackground.png", 240, 23, 0x102A40);
        png("emptytable.png", 240, 266, 0x145030);
        png("HeadsupTable.png", 240, 301, 0x145030);
    }

    // cards.png: 11x11 frames, 8 per row. 0-51 ranks 2..A per suit (clubs, diamonds, hearts,
    // spades) in four colours, whose 26-38 and 39-51 also serve as red and black ranks; 52-55
    // suits in four colours; 56/57 black clubs and red diamonds.
    static void cards() throws IOException {
        String ranks = "23456789TJQKA";
        String suits = "\u2663\u2666\u2665\u2660";
        int[] four = {0x008000, 0x0000C0, 0xD00000, 0x000000};
        BufferedImage img = new BufferedImage(88, 88, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(img);
        for (int i = 0; i < 58; i++) {
            String s;
            int color;
            Font f = font(Font.BOLD, 11);
            if (i < 52) {
                s = ranks.charAt(i % 13) == 'T' ? "10" : String.valueOf(ranks.charAt(i % 13));
                color = four[i / 13];
                if (s.length() > 1) f = new Font("DejaVu Sans Condensed", Font.BOLD, 9);
            } else if (i < 56) {
                s = String.valueOf(suits.charAt(i - 52));
                color = four[i - 52];
            } else {
                s = String.valueOf(suits.charAt(i - 56));
                color = i == 56 ? 0x000000 : 0xD00000;
            }
            g.setFont(f);
            g.setColor(new Color(color));
            FontMetrics fm = g.getFontMetrics();
            int x = i % 8 * 11, y = i / 8 * 11;
            g.setClip(x, y, 11, 11);
            g.drawString(s, x + (11 - fm.stringWidth(s)) / 2, y + (11 + fm.getAscent() - fm.getDescent()) / 2);
        }
        ImageIO.write(img, "png", new File(OUT, "cards.png"));
    }

    // A type-0 Standard MIDI File playing the given notes, one after another.
    static byte[] midi(int... notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int n : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return b.toByteArray();
    }

    // res.pak: u16 count, count x (UTF name, int offset after the directory, int length), data.
    static void pak() throws IOException {
        String[] names = {"alert.mid", "call.mid", "fold.mid", "win.mid"};
        byte[][] data = {midi(76, 81), midi(64), midi(52), midi(60, 64, 67, 72)};
        DataOutputStream out = open("res.pak");
        out.writeShort(names.length);
        int offset = 0;
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            out.writeInt(offset);
            out.writeInt(data[i].length);
            offset += data[i].length;
        }
        for (byte[] d : data) out.write(d);
        out.close();
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(OUT, name)));
    }
}
