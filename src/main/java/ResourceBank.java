import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loader for packed resource banks.
 * <p>
 * A global resource id keeps the bank number in its upper bits and the
 * local index in its low 10 bits:
 * <pre>  (bank * 1024 + i)</pre>
 * Banks are read from files like {@code RP4.rp}; parts from files like
 * {@code RP4part3.rp}.
 */
public class ResourceBank {

    // --- instance state ---

    /** Per-logical-index element byte sizes. */
    public int[] sizes;
    /** Current logical flags for each index. */
    public byte[] flags;
    /** Active in-memory bank payload. */
    public byte[] bankData;
    public boolean inMemory;
    public boolean preload;

    /** Currently mounted bank id, or -1 when none is loaded. */
    public static int currentBank = -1;
    /**
     * Static buffer shared by every bank, so building a name is not reentrant; toString returns
     * the text before the next call clears it.
     */
    private static StringBuffer nameBuffer = new StringBuffer(8);


    // =========================================================================
    // Stream access
    // =========================================================================

    /**
     * Opens a stream for one resource id within its bank.
     *
     * @param resourceId global resource id
     * @return stream over the resolved bank bytes
     */
    public DataInputStream openStream(int resourceId) {
        selectBank(resourceId);
        // The low 10 bits are the entry index; for example, id 10241 is bank 10, entry 1.
        int localId = resourceId & 0x3FF;
        // localId is below 1024, so its bank is 0 and selectBank leaves the current bank mounted.
        byte[] bytes = bankBytes(localId);
        return SpriteLoader.wrapStream(bytes, offsetOf(localId), sizes[localId]);
    }

    /**
     * Returns the byte offset of one logical element inside the active bank.
     *
     * @param resourceId global resource id
     * @return local byte offset within the bank
     */
    public int offsetOf(int resourceId) {
        selectBank(resourceId);
        int localId = resourceId & 0x3FF;

        int offset = 0;
        // In memory, the offset is the sum of the earlier entry sizes: sizes {10, 20, 5} put entry
        // 2 at 30. Part files start at 0.
        if (inMemory) {
            int i = localId;
            while (--i >= 0) offset += sizes[i];
        }
        return offset;
    }

    /**
     * Returns the full byte array of the selected bank.
     *
     * @param resourceId global resource id
     * @return active bank bytes
     */
    public byte[] bankBytes(int resourceId) {
        selectBank(resourceId);
        return inMemory ? bankData : readBytes(resourceId);
    }

    // =========================================================================
    // Bank loading
    // =========================================================================

    /**
     * Switches to the bank containing {@code resourceId}.
     *
     * @param resourceId global resource id to make current
     */
    public void selectBank(int resourceId) {
        int wantedBank = resourceId >> 10;
        // Bank 0 means "use the current bank", and the same bank is never reloaded. This return
        // comes before reset so that state is kept.
        if (wantedBank == 0 || wantedBank == currentBank) return;
        reset();
        // Negative banks clear the state and load nothing.
        if (wantedBank <= 0) return;

        try {
            SpriteLoader.init();
            DataInputStream stream = openBank(wantedBank);
            if (stream != null) {
                readHeader(stream);
                stream.close();
            }
            SpriteLoader.init();
            SpriteLoader.init();
        } catch (Exception swallowed) {
            // A failed bank load leaves no bank current, so the next access tries again.
        }
        // A bank becomes current only if readHeader left sizes set; failures leave currentBank at
        // -1.
        if (sizes != null) currentBank = wantedBank;
    }

    /** Hook called whenever the bank state is cleared. */
    public void onReset() {}

    /**
     * Reads the bank header, the entry sizes and flags, and the bank payload
     * when preloading is enabled.
     *
     * @param stream bank stream positioned at the header
     * @return true if header parsing succeeded
     */
    public boolean readHeader(DataInputStream stream) {
        reset();
        // While parsing, the bank number is 0. A failure resets it to -1 and the caller sets the
        // real id.
        currentBank = 0;
        boolean ok;
        try {
            /**
             * Header layout:
             *   byte  low bit selects 2- or 4-byte size entries
             *   char  count              // entries in this bank
             *   sizes[count]             // big-endian
             *   u8    flags[count]
             *   if preloading: int + storedBytes[]
             */
            int countBytes = 2 * (1 + (stream.read() & 1));
            int numEntries = stream.readChar();
            byte[] headerTmp = new byte[countBytes * numEntries];
            stream.readFully(headerTmp);

            sizes = new int[numEntries];
            // Big-endian: the first byte takes the highest shift; the 4-byte entry 00 00 01 02
            // gives 258.
            for (int i = 0, pos = 0; i < numEntries; i++) {
                for (int shift = countBytes - 1; shift >= 0; shift--) {
                    sizes[i] |= (0xFF & headerTmp[pos++]) << (shift << 3);
                }
            }

            flags = new byte[numEntries];
            stream.readFully(flags);
            // openBank sets preload before this runs, so banks loaded there keep their payload in
            // memory.
            if (preload) {
                bankData = new byte[stream.readInt()];
                stream.readFully(bankData);
            }
            ok = true;
        } catch (Exception e) {
            reset();
            ok = false;
        }
        return ok;
    }

    /** Clears the current bank state and returns to the no-bank state. */
    public void reset() {
        sizes = null;
        flags = null;
        bankData = null;
        currentBank = -1;
        onReset();
        SpriteLoader.init();
    }

    // =========================================================================
    // Bank access
    // =========================================================================

    /**
     * Opens a resource stream through the class loader.
     *
     * @param resourcePath absolute resource path
     * @return stream or {@code null}
     */
    public DataInputStream openResource(String resourcePath) {
        InputStream stream = getClass().getResourceAsStream(resourcePath);
        return (stream != null) ? new DataInputStream(stream) : null;
    }

    /**
     * Opens the preloaded bank stream for a resolved bank id.
     *
     * @param bankId split-bank number
     * @return stream for the bank, or {@code null}
     */
    public DataInputStream openBank(int bankId) {
        // Both flags are set before the header is read; readHeader depends on preload to keep the
        // payload.
        inMemory = true;
        preload = true;
        return openResource(resourceName(bankId, -1));
    }

    /**
     * Routes through {@link #buildResourceName(int, int, String)} with default extension.
     *
     * @param bankId split-bank number
     * @param partId optional split-part id; use -1 for the main bank
     * @return resource path
     */
    public String resourceName(int bankId, int partId) {
        return buildResourceName(bankId, partId, null);
    }



    /**
     * Reads all bytes for one logical element.
     *
     * @param resourceId global resource id
     * @return copied element bytes
     */
    public byte[] readBytes(int resourceId) {
        selectBank(resourceId);
        int localId = resourceId & 0x3FF;
        SpriteLoader.init();
        // The entry bytes are copied into a new array, so callers may change them.
        byte[] bytes = new byte[sizes[localId]];
        if (inMemory) {
            System.arraycopy(bankData, offsetOf(localId), bytes, 0, bytes.length);
        } else {
            readInto(localId, bytes);
        }
        return bytes;
    }



    // =========================================================================
    // Image loading
    // =========================================================================

    /**
     * Creates an image from one logical element.
     *
     * @param resourceId global resource id
     * @param scratch reusable scratch buffer
     * @return loaded image
     */
    public Image loadImage(int resourceId, byte[] scratch){
        selectBank(resourceId);
        int localId = resourceId & 0x3FF;
        byte[] bytes = bankBytes(localId);
        int offset = offsetOf(localId);
        // Swap scratch into the bank, create the image, then swap back.
        SpriteLoader.swapData(bytes, offset, scratch);
        Image img = SpriteLoader.createImage(bytes, offset, sizes[localId]);
        SpriteLoader.swapData(bytes, offset, scratch);
        return img;
    }

    /**
     * Builds one split-bank resource path.
     */
    public String buildResourceName(int bankId, int partId, String extension) {
        nameBuffer.setLength(0);
        nameBuffer.append('/');
        nameBuffer.append("RP");
        // Example: bank 4, part 3 gives "/RP4part3.rp"; part -1 gives "/RP4.rp".
        BaseCanvas.appendNumber(nameBuffer, bankId);
        if (partId != -1) {
            nameBuffer.append("part");
            BaseCanvas.appendNumber(nameBuffer, partId);
        }
        nameBuffer.append('.');
        if (extension == null) extension = "rp";
        nameBuffer.append(extension);
        return nameBuffer.toString();
    }

    /**
     * Reads one logical element from its own part file of the current bank.
     *
     * @param resourceId local element index, used as the part id
     * @param out target buffer
     */
    public void readInto(int resourceId, byte[] out) {
        // The part number equals the entry index: entry 5 is read from "/RP<bank>part5.rp".
        DataInputStream stream = openResource(resourceName(currentBank, resourceId));

        try {
            stream.readFully(out, 0, out.length);
        } catch (Exception e) {
            // Any read failure is rethrown as an unchecked RuntimeException.
            throw new RuntimeException(e.toString());
        } finally {
            try { stream.close(); } catch (Exception ignored) {}
        }
    }
}
