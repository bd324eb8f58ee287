import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * String table resource reader.
 * <p>
 * Resource layout:
 * <ul>
 *   <li>{@code char count}</li>
 *   <li>for each string a {@code short} byte length followed by its bytes</li>
 * </ul>
 * Each string is decoded as plain ASCII up to the first non-ASCII byte,
 * then as UTF-8 style one- to three-byte sequences.
 */
public class StringTable {

    // --- instance state ---

    /** Raw string bytes. */
    private byte[] data;
    /** String count. */
    private int count;
    /** Offset table. */
    private int[] offsets;
    /** Compact offset table for small resources. */
    private char[] charOffsets;
    /** Optional cached full strings. */
    private String[] cache;


    /** Shared scratch builder for small string reconstruction. */
    private static StringBuffer sharedBuffer;

    /**
     * Loads a string table from a resource id.
     *
     * @param resourceId source resource id
     */
    public StringTable(int resourceId) {
        this(SpriteLoader.getBytes(resourceId));
    }

    /**
     * Wraps an in-memory string table.
     *
     * @param resourceBytes resource bytes
     */
    public StringTable(byte[] resourceBytes) {
        this(new DataInputStream(new ByteArrayInputStream(resourceBytes)), resourceBytes.length);
    }

    /**
     * Reads a string table from a data stream.
     *
     * @param stream source stream
     * @param resourceSize total resource size in bytes
     */
    public StringTable(DataInputStream stream, int resourceSize) {
        try {
            // One extra slot holds the end offset after the last string.
            count = stream.readChar() + 1;
            // Every offset is below resourceSize, so char offsets are enough up to 65535 bytes.
            if (resourceSize <= 65535) {
                charOffsets = new char[count];
            } else {
                offsets = new int[count];
            }
            // The text size is the resource size minus the 2-byte count and a 2-byte length per
            // string: 3 strings in 20 bytes leave 20 - 8 = 12.
            data = new byte[resourceSize - (count << 1)];
            // Restores the real string count; the extra slot stays allocated.
            count--;

            int cursor = 0;
            for (int i = 0; i < count; i++) {
                if (charOffsets != null) charOffsets[i] = (char) cursor;
                else offsets[i] = cursor;

                int length = stream.readShort();
                if (length > 0) stream.readFully(data, cursor, length);
                cursor += length;
            }

            // The end offset lets getLength treat the last string like the others.
            if (charOffsets != null) charOffsets[count] = (char) cursor;
            else offsets[count] = cursor;
        } catch (Exception ignored) {}
    }



    /**
     * Returns one string by index.
     *
     * @param index string index
     * @return decoded string
     */
    public String getString(int index) {
        if (cache != null) return cache[index];

        int len = getLength(index);
        StringBuffer sb;
        // Strings of up to 128 bytes reuse one buffer shared by all tables; toString copies the
        // text out before the buffer is reused.
        if (len <= 128) {
            if (sharedBuffer == null) sharedBuffer = new StringBuffer();
            sb = sharedBuffer;
        } else {
            sb = new StringBuffer(len);
        }
        return fillString(index, sb).toString();
    }

    /**
     * Fills an existing buffer with one string.
     *
     * @param index string index
     * @param sb target builder
     * @return filled builder
     */
    public StringBuffer fillString(int index, StringBuffer sb) {
        sb.setLength(0);
        return fillStringAt(index, sb, 0);
    }

    /**
     * Inserts one string at a given position.
     *
     * @param index string index
     * @param sb target builder
     * @param pos insertion position
     * @return builder after insertion
     */
    public StringBuffer fillStringAt(int index, StringBuffer sb, int pos) {
        if (cache != null) return sb.insert(pos, cache[index]);

        int offset = getOffset(index);
        int length = getLength(index);
        try {
            decodeInto(data, offset, length, sb, pos);
        } catch (Exception ignored) {}
        return sb;
    }

    /**
     * Reads one string offset.
     *
     * @param index string index
     * @return absolute data offset
     */
    private int getOffset(int index) {
        return charOffsets != null ? charOffsets[index] : offsets[index];
    }

    /**
     * Reads one encoded string length.
     *
     * @param index string index
     * @return encoded byte length
     */
    private int getLength(int index){
        if (charOffsets != null) {
            int len = charOffsets[index + 1] - charOffsets[index];
            if (charOffsets[0] != 0) len -= 2;
            return len;
        }
        int len = offsets[index + 1] - offsets[index];
        if (offsets[0] != 0) len -= 2;
        return len;
    }

    /**
     * Decodes a mixed ASCII and UTF-8 byte range into a string builder.
     *
     * @param data encoded bytes
     * @param offset first byte
     * @param length encoded byte count
     * @param sb target builder
     * @param pos insertion position
     */
    public static void decodeInto(byte[] data, int offset, int length, StringBuffer sb, int pos) {
        int i = 0;
        // ASCII bytes are inserted directly until the first byte above 127.
        for (; i < length; i++) {
            int b0 = data[offset + i] & 0xFF;
            if (b0 > 127) break;
            sb.insert(pos++, (char) b0);
        }

        while (i < length) {
            int b0 = data[offset + i++] & 0xFF;
            char c;
            // The high nibble gives the sequence length: 0 to 7 is one byte, 12 or 13 two bytes,
            // 14 three bytes. Any other lead byte becomes '\0'. Example: C3 A9 gives (3 << 6) |
            // 0x29 = 0xE9.
            switch (b0 >> 4) {
                case 0: case 1: case 2: case 3:
                case 4: case 5: case 6: case 7:
                    c = (char) b0;
                    break;
                case 12:
                case 13: {
                    int b1 = data[offset + i++];
                    c = (char) ((b0 & 0x1F) << 6 | (b1 & 0x3F));
                    break;
                }
                case 14: {
                    int b1 = data[offset + i++];
                    int b2 = data[offset + i++];
                    c = (char) ((b0 & 0x0F) << 12 | (b1 & 0x3F) << 6 | (b2 & 0x3F) << 0);
                    break;
                }
                default:
                    c = '\0';
                    break;
            }
            sb.insert(pos++, c);
        }
    }
}
