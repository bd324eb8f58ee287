/*
 * Turns a line-based text description into binary resource bank files. main reads each line and
 * dispatches on its first word to encoders that build flat PNG images, string tables, font glyph
 * atlases and sprite sheets; each encoder puts its bytes into the shared resources map under a
 * global id. A "sheet" line also consumes the lines under it, and main resumes after them. Once
 * all lines are read, ids are split into bank and local index, and each bank is written to its own
 * file. Every multi-byte value is big-endian, as DataOutputStream writes it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build-time tool: makes the resource banks /RPn.rp that ResourceBank reads, from the
 * readable description in src/main/banks (see banks.txt there for its lines).
 * Resource id = bank * 1024 + local index; bank n is written to OUT/RPn.rp.
 * <pre>  java src/build/BankBuilder.java src/main/banks/banks.txt OUT</pre>
 */
public class BankBuilder {

    /** Resources by id. */
    private static final Map<Integer, byte[]> resources = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        Path source = Paths.get(args[0]);
        List<String> lines = Files.readAllLines(source);
        for (int i = 0; i < lines.size(); i++) {
            String[] w = words(lines.get(i));
            if (w.length == 0) continue;
            // Each encoder puts its result under the id given on the line, so a repeated id keeps
            // only the last resource written to it.
            switch (w[0]) {
                case "image":
                    resources.put(num(w[1]), png(flat(num(w[2]), num(w[3]), w[4])));
                    break;
                case "strings":
                    resources.put(num(w[1]), strings(Files.readAllLines(source.resolveSibling(w[2]), StandardCharsets.UTF_8)));
                    break;
                case "font":
                    font(num(w[1]), num(w[2]), num(w[3]), w[4].equals("bold") ? Font.BOLD : Font.PLAIN, w[5]);
                    break;
                case "sheet":
                    // sheet returns the index of the last line it consumed, and the loop's i++
                    // then moves to the first line it did not use.
                    i = sheet(lines, i, w);
                    break;
                default:
                    throw new IOException("line " + (i + 1) + ": " + lines.get(i));
            }
        }
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        Map<Integer, TreeMap<Integer, byte[]>> banks = new TreeMap<>();
        for (Map.Entry<Integer, byte[]> e : resources.entrySet()) {
            // The top bits of the id pick the bank and the low 10 bits the local index: id 2053
            // goes to bank 2 at local index 5.
            banks.computeIfAbsent(e.getKey() >> 10, b -> new TreeMap<>()).put(e.getKey() & 0x3FF, e.getValue());
        }
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> bank : banks.entrySet()) {
            Files.write(out.resolve("RP" + bank.getKey() + ".rp"), bank(bank.getValue()));
        }
    }

    private static String[] words(String line) {
        // Everything after a '#' is a comment, so a line holding only a comment or whitespace
        // yields no words and is skipped by its caller.
        int hash = line.indexOf('#');
        if (hash >= 0) line = line.substring(0, hash);
        line = line.trim();
        return line.isEmpty() ? new String[0] : line.split("\\s+");
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    /** Bank: header (4-byte sizes, count, sizes, flags), then the payload length and the payload. */
    private static byte[] bank(TreeMap<Integer, byte[]> entries) throws IOException {
        // The entry count covers every index up to the highest one used, so missing local indices
        // become zero-length entries and the indices stay positional.
        int count = entries.lastKey() + 1;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(1);
        d.writeChar(count);
        for (int i = 0; i < count; i++) {
            byte[] data = entries.getOrDefault(i, new byte[0]);
            d.writeInt(data.length);
            payload.write(data);
        }
        // One flag byte per entry, all left zero.
        d.write(new byte[count]);
        d.writeInt(payload.size());
        payload.writeTo(d);
        return bytes.toByteArray();
    }

    /** String table: count, then each string as a short byte length and its UTF-8 bytes. */
    private static byte[] strings(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Lengths are written as UTF-8 byte counts, not char counts, so a non-ASCII character
        // takes more than one length unit.
        d.writeChar(lines.size());
        for (String line : lines) {
            byte[] text = line.getBytes(StandardCharsets.UTF_8);
            d.writeShort(text.length);
            d.write(text);
        }
        return bytes.toByteArray();
    }

    private static BufferedImage flat(int width, int height, String colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The colour is hex RGB; "FF0000" gives red. The image type has no alpha, so any alpha
        // digits have no effect.
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Parts resource: the atlas image's local index, then per part its offset and its
     * region in the atlas, as 16-bit columns (SpriteLoader.decode, SpriteFrame.setValues).
     */
    private static byte[] parts(int atlasId, List<int[]> parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // Only the local index of the atlas is stored, with its bank bits dropped.
        d.writeChar(atlasId & 0x3FF);
        d.writeByte(0);
        // The size covers the bytes that follow it: 2 for the mask, 2 for the count, and 6 columns
        // of 2 bytes per part. Three parts give 40.
        d.writeShort(12 * parts.size() + 4);
        d.writeChar(0xF81C); // values 0..5 as two bytes each, values 6..9 absent
        d.writeChar(parts.size());
        // Written column by column: every part's value 0, then every part's value 1, and so on.
        for (int f = 0; f < 6; f++) {
            for (int[] part : parts) d.writeShort(part[f]);
        }
        return bytes.toByteArray();
    }

    /** A font: glyphs ' '..'~' drawn in a row from an installed font, one part each. */
    private static void font(int partsId, int atlasId, int size, int style, String colour) throws IOException {
        Font font = new Font(Font.SANS_SERIF, style, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        // Every glyph region spans the full ascent plus descent, so all parts share one height,
        // which BitmapFont reads from glyph 0.
        int height = metrics.getAscent() + metrics.getDescent();
        List<int[]> parts = new ArrayList<>();
        int x = 0;
        for (char c = ' '; c <= '~'; c++) {
            // A zero-width character still gets a one-pixel-wide region, so every glyph index maps
            // to a region with a width.
            int advance = Math.max(1, metrics.charWidth(c));
            parts.add(new int[] { 0, 0, x, 0, advance, height });
            x += advance;
        }
        BufferedImage atlas = new BufferedImage(x, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setFont(font);
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        // Each glyph is drawn at its own x with the baseline at the ascent, so it lands inside the
        // region recorded for it.
        for (char c = ' '; c <= '~'; c++) g.drawString(String.valueOf(c), parts.get(c - ' ')[2], metrics.getAscent());
        g.dispose();
        resources.put(partsId, parts(atlasId, parts));
        resources.put(atlasId, png(atlas));
    }

    /**
     * A sprite sheet with its parts and atlas, from the lines under "sheet":
     * "part W H" (cut from a flat atlas), "sprite P:DX:DY ... box X:Y:W:H:KIND ..." and
     * "anim LOOPS SPRITE:MS ..." (LOOPS 0 = forever). Returns the last line read.
     */
    private static int sheet(List<String> lines, int i, String[] head) throws IOException {
        List<int[]> parts = new ArrayList<>();
        List<int[][]> spriteParts = new ArrayList<>();
        List<int[][]> spriteBoxes = new ArrayList<>();
        List<int[][]> anims = new ArrayList<>();
        List<Integer> loops = new ArrayList<>();
        int atlasWidth = 1;
        int atlasHeight = 1;
        // i still points at the line last consumed, so a blank line advances i and is swallowed by
        // the sheet.
        for (; i + 1 < lines.size(); i++) {
            String[] w = words(lines.get(i + 1));
            if (w.length == 0) continue;
            if (w[0].equals("part")) {
                // Every part is cut from the atlas's top-left corner, so the atlas only needs the
                // largest width and the largest height.
                parts.add(new int[] { 0, 0, 0, 0, num(w[1]), num(w[2]) });
                atlasWidth = Math.max(atlasWidth, num(w[1]));
                atlasHeight = Math.max(atlasHeight, num(w[2]));
            } else if (w[0].equals("sprite")) {
                List<int[]> refs = new ArrayList<>();
                List<int[]> boxes = new ArrayList<>();
                List<int[]> into = refs;
                for (int k = 1; k < w.length; k++) {
                    // Words before "box" are part references P:DX:DY; words after it are boxes
                    // X:Y:W:H:KIND.
                    if (w[k].equals("box")) into = boxes;
                    else into.add(fields(w[k]));
                }
                spriteParts.add(refs.toArray(new int[0][]));
                spriteBoxes.add(boxes.toArray(new int[0][]));
            } else if (w[0].equals("anim")) {
                // A loop count of 0 (forever) is stored as -1.
                loops.add(num(w[1]) == 0 ? -1 : num(w[1]));
                List<int[]> segments = new ArrayList<>();
                for (int k = 2; k < w.length; k++) segments.add(fields(w[k]));
                anims.add(segments.toArray(new int[0][]));
            } else {
                // Stopping here leaves i on the line before the unknown word, so main handles that
                // line itself.
                break;
            }
        }
        List<Integer> durations = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(0);
        d.writeChar(anims.size());
        for (int[][] anim : anims) compact(d, anim.length);
        for (int loop : loops) signed(d, loop);
        List<int[]> segments = new ArrayList<>();
        for (int[][] anim : anims) {
            for (int[] segment : anim) {
                // Durations are deduplicated in first-seen order, and segments store an index into
                // them. Segments of 100, 100 and 50 ms give the table [100, 50] and the indices 0,
                // 0, 1.
                if (!durations.contains(segment[1])) durations.add(segment[1]);
                compact(d, durations.indexOf(segment[1]));
                segments.add(segment);
            }
        }
        for (int[] segment : segments) compact(d, segment[0]);
        // Each segment gets two more signed values, both always 0.
        for (int[] segment : segments) signed(d, 0);
        for (int[] segment : segments) signed(d, 0);
        d.writeChar(spriteParts.size());
        List<int[]> refs = new ArrayList<>();
        for (int[][] sprite : spriteParts) {
            compact(d, sprite.length);
            for (int[] ref : sprite) refs.add(ref);
        }
        // Flip flags take 2 bits per reference, 4 per byte, rounded up: 5 references need 2 bytes.
        d.write(new byte[(refs.size() + 3) / 4]); // no flips
        for (int[] ref : refs) compact(d, ref[0]);
        for (int[] ref : refs) signed(d, ref[1]);
        for (int[] ref : refs) signed(d, ref[2]);
        List<int[]> boxes = new ArrayList<>();
        for (int[][] sprite : spriteBoxes) {
            compact(d, sprite.length);
            for (int[] box : sprite) boxes.add(box);
        }
        for (int[] box : boxes) signed(d, box[0]);
        for (int[] box : boxes) signed(d, box[1]);
        for (int[] box : boxes) compact(d, box[2]);
        for (int[] box : boxes) compact(d, box[3]);
        for (int[] box : boxes) compact(d, box[4]);
        d.writeChar(durations.size());
        for (int ms : durations) compact(d, ms);
        // Head words: [1] sheet id, [2] parts id, [3] atlas id, [4] atlas colour.
        int atlasId = num(head[3]);
        resources.put(num(head[1]), bytes.toByteArray());
        resources.put(num(head[2]), parts(atlasId, parts));
        resources.put(atlasId, png(flat(atlasWidth, atlasHeight, head[4])));
        // If the sheet runs to the end of the file, this is the last line's index, and main's loop
        // then ends.
        return i;
    }

    private static int[] fields(String word) {
        // "3:-2:5" gives {3, -2, 5}.
        String[] s = word.split(":");
        int[] values = new int[s.length];
        for (int k = 0; k < s.length; k++) values[k] = num(s[k]);
        return values;
    }

    private static void compact(DataOutputStream d, int value) throws IOException {
        // Values below 255 take one byte. Larger ones take the marker 255 and then two bytes, so
        // 300 becomes FF 01 2C.
        if (value < 255) {
            d.writeByte(value);
        } else {
            d.writeByte(255);
            d.writeChar(value);
        }
    }

    private static void signed(DataOutputStream d, int value) throws IOException {
        // Values from -127 to 127 take one byte. Others take the marker -128 and then a short, so
        // 200 becomes 80 00 C8.
        if (value > -128 && value < 128) {
            d.writeByte(value);
        } else {
            d.writeByte(-128);
            d.writeShort(value);
        }
    }
}
