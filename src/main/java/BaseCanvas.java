import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas: runs the frame loop, turns keys into the game's key
 * indices, passes the lifecycle on as events, keeps the saves and offers
 * drawing helpers.
 * <p>
 * Events sent to {@link #handleEvent(int)}: 0 the first show, 1 hidden,
 * 2 shown again, 3 shutdown, 5 size changed.
 * <p>
 * Key indices tested by {@link #isPressed(byte)}: game actions UP 1, LEFT 2,
 * RIGHT 5, DOWN 6, FIRE 8; digits 0..9 are 16..25; '*' 10; '#' 3; left soft
 * key 27; right soft key 29.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /** Draws the collision boxes of the player and the obstacles. */
    public static boolean showBoxes = false;

    /** Save being read and its position, for {@link #readInt()}. */
    public byte[] readBuffer;
    /**
     * Next byte for readInt; each call moves it on by 4, with no bounds check.
     */
    public int readPos;
    /** Save being written and its position, for {@link #writeInt(int)}. */
    public byte[] writeBuffer;
    /**
     * Next byte for writeInt; each call moves it on by 4.
     */
    public int writePos;

    /** Key index of a pointer press, for {@link #wasTapped()}. */
    private static final byte POINTER = 30;

    private final MIDlet midlet;
    /**
     * Volatile because shutdown may run on another thread than the loop, which must see the
     * change.
     */
    private volatile boolean running;
    private boolean started;
    private boolean ready;
    /**
     * Target length of one frame in ms; a slower frame gets no catching up.
     */
    private int frameDelay = 100;
    /**
     * Upper bound getTime returns, so a long pause counts as one tick.
     */
    private int tickLength = 1000;
    private long lastTime;

    // Key bits by index: held down, pressed since they were last taken,
    // pressed since this frame's keys were taken, this frame's keys,
    // and keys used up by endFrame until pressed again.
    private int held;
    private int pressed;
    private int fresh;
    private int frameKeys;
    private int used;
    // Frames of the loop, and the one whose keys were taken.
    private int frame;
    /**
     * Frames count from 1, so -1 never matches and the first beginFrame always takes the keys.
     */
    private int takenFrame = -1;

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        // Full screen is asked for before the first show, so the first sizes seen are the full
        // screen's.
        setFullScreenMode(true);
    }

    /** Advances the game by one frame. */
    public abstract void update();

    /** Draws the current frame. */
    public abstract void drawScreen(Graphics g);

    /**
     * Receives the lifecycle events.
     *
     * @param event 0 first show, 1 hidden, 2 shown again, 3 shutdown, 5 size changed
     */
    public void handleEvent(int event) {
    }

    // =========================================================================
    // Loop and lifecycle
    // =========================================================================

    /** The frame loop: update, paint, then sleep what is left of the frame. */
    public void run() {
        // The first getTime measures from the loop's start.
        lastTime = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            // Counted before update, so a beginFrame inside update sees a new frame number each
            // time round.
            frame++;
            update();
            repaint();
            serviceRepaints();
            // Example: 100 ms frames with 30 ms of work sleep 70 ms; a frame over 100 ms still
            // sleeps 1 ms.
            long left = frameDelay - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 0 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // Nothing is drawn until event 0 has been handled.
        if (ready) drawScreen(g);
    }

    /** The first call sends event 0 and starts the loop; later calls send event 2. */
    public void showNotify() {
        // Only the first show starts the loop; later shows send event 2.
        if (started) {
            handleEvent(2);
            return;
        }
        started = true;
        handleEvent(0);
        // Set after event 0, so paint never draws a game its handler has not yet set up.
        ready = true;
        running = true;
        // The one loop thread; no second is ever started.
        new Thread(this).start();
    }

    public void hideNotify() {
        handleEvent(1);
    }

    protected void sizeChanged(int w, int h) {
        handleEvent(5);
    }

    /** Sends the event and stops the loop. */
    public void shutdown(int event) {
        handleEvent(event);
        // The loop ends after the frame it is in; the event is handled while it may still be
        // running.
        running = false;
    }

    /** Shuts down with the event and ends the MIDlet. */
    public void exitGame(int event) {
        shutdown(event);
        // The shutdown event is handled before the MIDlet ends.
        midlet.notifyDestroyed();
    }

    public void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    public void setTickLength(int ms) {
        tickLength = ms;
    }

    /** Returns the ms since the previous call, at most the tick length. */
    public int getTime() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTime;
        lastTime = now;
        // Example: tick length 1000 after a 5000 ms pause gives 1000; the cast is safe as the
        // value is under tickLength.
        return elapsed < tickLength ? (int) elapsed : tickLength;
    }

    // =========================================================================
    // Keys
    // =========================================================================

    protected void keyPressed(int keyCode) {
        press(keyIndex(keyCode));
    }

    protected synchronized void keyReleased(int keyCode) {
        // Only held is cleared: a press released before the next frame stays in pressed and still
        // counts once.
        held &= ~(1 << keyIndex(keyCode));
    }

    protected void pointerPressed(int x, int y) {
        press(POINTER);
    }

    protected synchronized void pointerReleased(int x, int y) {
        held &= ~(1 << POINTER);
    }

    /**
     * Indices must stay under 32 for the bit to fit an int; POINTER, 30, is the highest.
     */
    private synchronized void press(int index) {
        int bit = 1 << index;
        held |= bit;
        pressed |= bit;
        fresh |= bit;
        // A new press undoes endFrame's use, so the key acts again.
        used &= ~bit;
    }

    private int keyIndex(int keyCode) {
        // The digit codes are contiguous: '5' gives 16 + 5 = 21.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 16 + keyCode - KEY_NUM0;
        switch (keyCode) {
            case KEY_STAR: return 10;
            case KEY_POUND: return 3;
            case -6: return 27;
            case -7: return 29;
        }
        try {
            // Codes with no game action, or rejected ones, fall to index 0, which no listed index
            // uses.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Takes the keys of this frame, once a frame: those held down or pressed
     * since the last frame, less those used up.
     */
    public synchronized void beginFrame() {
        // Further calls in the same frame leave the keys as taken.
        if (takenFrame == frame) return;
        takenFrame = frame;
        // pressed keeps a tap released between frames; held keeps a key that is still down.
        frameKeys = (held | pressed) & ~used;
        // A tap counts for one frame only.
        pressed = 0;
        fresh = 0;
    }

    /** Uses up this frame's keys: they act again once pressed again, even later in this frame. */
    public synchronized void endFrame() {
        // Keys pressed since beginFrame are spared, so they act next frame. A held key thus acts
        // once until pressed again; code that skips endFrame sees it every frame.
        used |= frameKeys & ~fresh;
    }

    public boolean isPressed(byte index) {
        // Shift binds tighter than &, so this tests the one bit.
        return (frameKeys & 1 << index) != 0;
    }

    public boolean wasTapped() {
        return isPressed(POINTER);
    }

    // =========================================================================
    // Saves
    // =========================================================================

    /** Returns the bytes stored in record store {@code id}, or null when there are none. */
    public byte[] openRecord(int id) {
        try {
            // false: a store never saved does not get created here; opening it fails and null is
            // returned.
            RecordStore store = RecordStore.openRecordStore(storeName(id), false);
            try {
                // The first record added to a store gets id 1, and saveRecord keeps all data
                // there.
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, a missing store included, gives null.
            return null;
        }
    }

    /** Stores the bytes in record store {@code id}. */
    public void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(id), true);
            try {
                // The first save adds record 1; later saves overwrite it. Failures are ignored, so
                // callers can't tell.
                if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
                else store.setRecord(1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private static String storeName(int id) {
        // Example: id 0 gives "save0".
        StringBuffer name = new StringBuffer("save");
        appendNumber(name, id);
        return name.toString();
    }

    /** Reads a big-endian int from {@link #readBuffer} at {@link #readPos}. */
    public int readInt() {
        int value = 0;
        // Shift binds tighter than & and & tighter than |; the mask stops sign extension. Bytes 00
        // 00 01 2C give 300.
        for (int i = 0; i < 4; i++) value = value << 8 | readBuffer[readPos++] & 0xFF;
        return value;
    }

    /** Writes a big-endian int to {@link #writeBuffer} at {@link #writePos}. */
    public void writeInt(int value) {
        // The cast keeps the low 8 bits: 300 is written as 0, 0, 1, 44.
        for (int shift = 24; shift >= 0; shift -= 8) writeBuffer[writePos++] = (byte) (value >> shift);
    }

    // =========================================================================
    // Drawing helpers
    // =========================================================================

    public void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h);
    }

    public void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /** Fills a rectangle in the current colour with the given alpha (0..255). */
    public void drawPanel(Graphics g, int x, int y, int w, int h, int alpha) {
        // One ARGB int per pixel, allocated on each call; a zero width or height gives an empty
        // array.
        int[] rgb = new int[w * h];
        // Example: alpha 128 over black gives 0x80000000.
        int argb = alpha << 24 | g.getColor() & 0xFFFFFF;
        for (int i = 0; i < rgb.length; i++) rgb[i] = argb;
        g.drawRGB(rgb, 0, w, x, y, w, h, true);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void appendNumber(StringBuffer sb, int n) {
        sb.append(n);
    }

    public int getCanvasWidth() {
        return getWidth();
    }

    public int getCanvasHeight() {
        return getHeight();
    }

    // =========================================================================
    // Platform
    // =========================================================================

    /** Hands the URL to the platform. */
    public void platformRequest(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }

    /** Returns what the platform says of its user, or null where it says nothing. */
    public String getUserId() {
        // System.getProperty gives null for a property that is not set.
        return System.getProperty("user.name");
    }
}
