import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-part sprite sheet resource renderer.
 * <p>
 * Layout overview:
 * <ul>
 *   <li>{@code parts}: sub-images drawn to build each sprite</li>
 *   <li>{@code headers}/{@code partRefs}: per-sprite list of part references with offsets and flip flags</li>
 *   <li>{@code startIndex}/{@code partFlags}/{@code partOps}: per-sprite collision box records</li>
 *   <li>{@code frameRefs}/{@code indexData}: per-frame tile index lists</li>
 *   <li>{@code durations}: per-segment durations in ms</li>
 * </ul>
 */
public class SpriteSheet {

    // --- instance state ---

    /** Source resource id. */
    public int sourceId;
    /** Parsed sub-parts. */
    public SpriteFrame[] parts;
    /** Packed part ids, offsets and flip flags per sprite. */
    public int[] partRefs;
    /** Packed box offsets and widths for each sprite. */
    public int[] partFlags;
    /** Segment duration lookup table, in ms. */
    public char[] durations;
    /** Packed part start, part count and box count per sprite. */
    public int[] headers;
    /** First box record of each sprite. */
    public char[] startIndex;
    /** Packed tile list start and size for each frame. */
    public int[] frameRefs;
    /** Packed box heights, tile ids and flags for each sprite. */
    public char[] partOps;
    /** Per-frame packed tile index bytes. */
    public byte[] indexData;
    /** Packed tile metadata bits. */
    public int[] frameInfo;
    /** Cached animation durations. */
    public int[] cachedDurations;
    private SpriteView[] cache;

    private static DataInputStream input;
    // Reused four-int bounds scratch used when building cached frames.
    private static int[] scratch = new int[4];
    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Returns a cached view of one prebuilt sprite frame.
     *
     * @param index frame index
     * @return cached frame view
     */
    public SpriteView getFrame(int index) {
        // The cache is sized to the sprite count on first use and filled one frame at a time.
        if (cache == null) cache = new SpriteView[getHeaderCount()];
        SpriteView frame = cache[index];
        if (frame == null) {
            computeBounds(index, 0, scratch);
            frame = new SpriteView(this, index, scratch);
            cache[index] = frame;
        }
        return frame;
    }

    /**
     * Computes an axis-aligned bounding box for one sprite.
     *
     * @param index source sprite
     * @param mode flip flags
     * @param out output container {@code {minX, minY, width, height}}
     */
    public void computeBounds(int index, int mode, int[] out) {
        int header = headers[index];
        // Header layout: bits 16 and up are the first part reference, bits 8 to 15 the box count,
        // and bits 0 to 7 the part count. A part count of 256 or more would corrupt the box count.
        int start = header >>> 16;
        int end = start + (header & 0xFF);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        while (start < end) {
            // Part reference layout: bits 22 to 31 are the part index (unsigned), bits 12 to 21
            // the signed dx and bits 2 to 11 the signed dy (-512 to 511), and bits 0 to 1 the flip
            // flags.
            int ref = partRefs[start++];
            int flip = (ref ^ mode) & 3;
            SpriteFrame part = parts[ref >>> 22];
            int partX = part.offsetX + (ref << 10 >> 22);
            int partY = part.offsetY + (ref << 20 >> 22);
            // Mirroring maps the span x..x+width onto -(x+width)..-x; x = 5 and width 10 become
            // -15.
            if ((flip & 2) != 0) partX = -(partX + part.width);
            if ((flip & 1) != 0) partY = -(partY + part.height);

            minX = Math.min(minX, partX);
            minY = Math.min(minY, partY);
            maxX = Math.max(maxX, partX + part.width);
            maxY = Math.max(maxY, partY + part.height);
        }

        out[0] = minX;
        out[1] = minY;
        // With no parts, width and height are 0, but out[0] and out[1] stay at Integer.MAX_VALUE.
        out[2] = (minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE) ? 0 : maxX - minX;
        out[3] = (minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE) ? 0 : maxY - minY;
    }

    /**
     * Writes collision boxes for all or matching tiles.
     *
     * @param sprite source sprite
     * @param mode transform flags (bit 4 swaps axes)
     * @param out destination boxes
     * @param tileFilter tile id to match, or a negative value for all
     * @return number of boxes written
     */
    public int fillBoxes(int sprite, int mode, Box[] out, int tileFilter) {
        int start = startIndex[sprite];
        int end = start + (headers[sprite] >> 8 & 0xFF);
        int written = 0;

        // Boxes beyond out.length are dropped; the return value counts only the boxes written.
        while (start < end && written < out.length) {
            // Box layout: bits 21 to 31 are the signed x offset (-1024 to 1023), bits 10 to 20 the
            // signed y offset, and bits 0 to 9 the width (0 to 1023).
            int meta = partFlags[start];
            int offsetX = meta >> 21;
            int offsetY = meta << 11 >> 21;
            int boxWidth = meta & 0x3FF;
            // Ops layout: bits 6 to 15 are the height, bit 5 the disabled flag and bits 0 to 4 the
            // tile id. start advances here, before the filter's continue, so skipped boxes cannot
            // stall the loop.
            char ops = partOps[start++];
            int boxHeight = ops >> 6;
            int tile = ops & 31;
            boolean disabled = (ops & 32) != 0;

            if (tileFilter >= 0 && tile != tileFilter) continue;

            Box box = out[written];
            if (mode != 0) {
                if ((mode & 4) != 0) {
                    // Both transforms read the original width and height; the swap comes
                    // afterwards.
                    box.x = transformX(offsetX, offsetY, boxWidth, boxHeight, mode);
                    box.y = transformY(offsetX, offsetY, boxWidth, boxHeight, mode);
                    int swap = boxWidth;
                    boxWidth = boxHeight;
                    boxHeight = swap;
                } else {
                    box.x = (mode & 2) == 0 ? offsetX : -(offsetX + boxWidth);
                    box.y = (mode & 1) == 0 ? offsetY : -(offsetY + boxHeight);
                }
            } else {
                box.x = offsetX;
                box.y = offsetY;
            }

            box.width = boxWidth;
            box.height = boxHeight;
            box.boxId = tile;
            // Disabled boxes get type 4 and the others type 3.
            box.boxType = disabled ? 4 : 3;
            written++;
        }
        return written;
    }



    /**
     * Returns the number of collision boxes of one sprite.
     *
     * @param sprite sprite index
     * @return box count
     */
    public int getPartCount(int sprite) {
        return headers[sprite] >> 8 & 0xFF;
    }

    /**
     * Returns the number of tile references in the sheet.
     *
     * @return tile count
     */
    public int getFrameCount() {
        return frameRefs.length;
    }

    /**
     * Returns the number of sprites defined by the sheet.
     *
     * @return header count
     */
    public int getHeaderCount() {
        return headers.length;
    }

    /**
     * Returns the number of segments of one animation, the low 10 bits of its record.
     *
     * @param index animation index
     * @return segment count
     */
    public int getSegmentCount(int index) {
        // Animation record: bits 16 and up index indexData, bits 10 to 15 come from a 6-bit field,
        // and bits 0 to 9 are the segment count.
        return frameRefs[index] & 0x3FF;
    }

    /**
     * Paints a sprite frame by temporarily updating the source part offsets.
     *
     * @param graphics graphics target
     * @param sprite sprite id to draw
     * @param x destination X
     * @param y destination Y
     * @param mode flip flags
     */
    public void paintFrame(Graphics graphics, int sprite, int x, int y, int mode){
        int header = headers[sprite];
        int start = header >>> 16;
        int end = start + (header & 0xFF);

        while (start < end) {
            int ref = partRefs[start++];
            int dx = ref << 10 >> 22;
            int dy = ref << 20 >> 22;
            SpriteFrame part = parts[ref >>> 22];

            // Parts are shared between sprites, so each offset shift is undone right after
            // drawing. The add and subtract must stay paired, or the parts keep the shift.
            part.offsetX += dx;
            part.offsetY += dy;
            // & binds tighter than ^, so this is (ref & 3) ^ mode.
            part.draw(graphics, x, y, ref & 3 ^ mode);
            part.offsetX -= dx;
            part.offsetY -= dy;
        }
    }

    /**
     * Assigns parsed parts after loading.
     *
     * @param parts parsed part images
     */
    public void setData(SpriteFrame[] parts) {
        this.parts = parts;
    }

    // =========================================================================
    // Parsing
    // =========================================================================

    /**
     * Parses a sprite sheet resource in field order.
     *
     * @param resourceId sprite resource id
     * @return parsed sprite sheet
     */
    public static SpriteSheet load(int resourceId) {
        SpriteSheet sprite = new SpriteSheet();
        try {
            input = SpriteLoader.openStream(resourceId);
            sprite.sourceId = resourceId;

            // Tile reference records.
            input.read();
            int frameCount = input.readChar();
            sprite.frameRefs = new int[frameCount];
            sprite.cachedDurations = new int[frameCount];
            // Each animation record gets its start in indexData and its segment count; the total
            // sizes the index arrays.
            int totalTiles = readOffsets(sprite.frameRefs);
            for (int i = 0; i < frameCount; i++) {
                sprite.frameRefs[i] |= (readSigned() & 63) << 10;
            }

            // Per-frame tile index lists.
            sprite.indexData = new byte[totalTiles];
            sprite.frameInfo = new int[totalTiles];
            for (int i = 0; i < totalTiles; i++) {
                int id = readCompact();
                // indexData keeps the low byte; the rest goes into the low bits of frameInfo
                // before the upper bit fields are ORed in.
                sprite.indexData[i] = (byte) id;
                sprite.frameInfo[i] = id >> 8;
            }
            readUpperBits(sprite.frameInfo);

            // Part reference sections.
            int headerCount = input.readChar();
            sprite.startIndex = new char[headerCount];
            sprite.headers = new int[headerCount];
            int totalParts = readOffsets(sprite.headers);

            sprite.partRefs = new int[totalParts];
            // Flip flags are packed four to a byte.
            int id = 0;
            int phase = 0;
            for (int i = 0; i < totalParts; i++) {
                if (phase == 0) {
                    id = readCompact();
                    phase = 8;
                }
                phase -= 2;
                sprite.partRefs[i] = id >> phase & 3;
            }
            readUpperBits(sprite.partRefs);

            int base = 0;
            for (int i = 0; i < headerCount; i++) {
                int partCount = readCompact();
                sprite.headers[i] |= partCount << 8;
                // startIndex is a char, so the running box total must stay below 65536.
                sprite.startIndex[i] = (char) base;
                base += partCount;
            }
            sprite.partFlags = new int[base];
            sprite.partOps = new char[base];

            for (int i = 0; i < base; i++) {
                sprite.partFlags[i] = readSigned() << 21;
            }
            for (int i = 0; i < base; i++) {
                sprite.partFlags[i] |= readSigned() << 21 >>> 11;
            }
            for (int i = 0; i < base; i++) {
                sprite.partFlags[i] |= readCompact();
            }
            for (int i = 0; i < base; i++) {
                sprite.partOps[i] = (char) (readCompact() << 6);
            }
            for (int i = 0; i < base; i++) {
                sprite.partOps[i] |= readCompact();
            }

            int durationCount = input.readChar();
            sprite.durations = new char[durationCount];
            for (int i = 0; i < durationCount; i++) {
                sprite.durations[i] = (char)readCompact();
            }
        } catch (Exception e) {
        }
        // The stream is a static field, so loads must not overlap; it is cleared when parsing
        // ends.
        input = null;
        return sprite;
    }

    private static int readCompact() throws Exception {
        int b = input.read();
        // Byte 255 escapes to a 16-bit value: 05 reads as 5, and FF 01 2C reads as 300.
        if (b == 255) return input.readChar();
        return b;
    }

    private static int readSigned() throws Exception {
        int b = input.readByte();
        // Byte -128 escapes to a signed 16-bit value: 80 FF 00 reads as -256.
        if (b == -128) return input.readShort();
        return b;
    }

    private static int readOffsets(int[] data) throws Exception {
        int offset = 0;
        for (int i = 0; i < data.length;) {
            int len = readCompact();
            // Each entry packs its running start and length: lengths 3 and 2 give (0 << 16 | 3)
            // and (3 << 16 | 2), and the total is 5.
            data[i++] = offset << 16 | len;
            offset += len;
        }
        return offset;
    }

    /**
     * There are three passes, each over all entries, in the file's order: bits 22 to 31, then 12
     * to 21, then 2 to 11.
     */
    private static void readUpperBits(int[] data) throws Exception {
        int i;
        int len = data.length;
        for (i = 0; i < len; ++i) {
            data[i] |= readCompact() << 22;
        }
        for (i = 0; i < len; ++i) {
            data[i] |= readSigned() << 22 >>> 10;
        }
        for (i = 0; i < len; ++i) {
            data[i] |= readSigned() << 22 >>> 20;
        }
    }

    // =========================================================================
    // Transform helpers (x/y axis swap and flip)
    // =========================================================================

    /**
     * Transforms the X coordinate for one rectangle using swap/flip flags.
     *
     * @param x source x
     * @param y source y
     * @param w source width
     * @param h source height
     * @param mode transform flags
     * @return transformed x
     */
    public static int transformX(int x, int y, int w, int h, int mode){
        if ((mode & 4) != 0) return (mode & 1) == 0 ? y : -(y + h);
        return (mode & 2) == 0 ? x : -(x + w);
    }

    /**
     * Transforms the Y coordinate for one rectangle using swap/flip flags.
     *
     * @param x source x
     * @param y source y
     * @param w source width
     * @param h source height
     * @param mode transform flags
     * @return transformed y
     */
    public static int transformY(int x, int y, int w, int h, int mode) {
        if ((mode & 4) != 0) return (mode & 2) == 0 ? x : -(x + w);
        return (mode & 1) == 0 ? y : -(y + h);
    }

    // =========================================================================
    // Duration helpers
    // =========================================================================

    /**
     * Computes the duration of one animation by summing the durations of
     * its segments. Results are cached per animation.
     *
     * @param animation animation index
     * @return total duration in ms
     */
    public int getDuration(int animation) {
        if (animation < 0 || animation >= getFrameCount()) return 0;
        int duration = cachedDurations[animation];
        // 0 marks "not computed", so an animation whose segments total 0 ms is summed again on
        // every call.
        if (duration == 0) {
            int offset = frameRefs[animation] >>> 16;
            int n = getSegmentCount(animation);
            for (; --n >= 0;) {
                // The low 6 bits of each index byte select the segment duration.
                duration += durations[indexData[offset + n] & 63];
            }
            cachedDurations[animation] = duration;
        }
        return duration;
    }
}
