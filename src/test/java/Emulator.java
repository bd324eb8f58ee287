import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs BarfiMIDlet in MicroEmulator's windowless device (one per test JVM)
 * and drives it with key presses, as a player would.
 */
final class Emulator {

    /**
     * Codes the canvas maps through getGameAction; SOFT_RIGHT, -7, is taken by keyIndex as the
     * right soft key.
     */
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SOFT_RIGHT = -7;

    /**
     * One MIDlet per test JVM, shared by all tests in it.
     */
    static RunnerCanvas canvas;

    private Emulator() {
    }

    /** Starts the MIDlet on a screen of the given size and waits for its canvas. */
    static RunnerCanvas start(int width, int height) {
        // Only the first call starts the device; later calls return the same canvas whatever size
        // they ask.
        if (canvas == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "" + width, "" + height, "BarfiMIDlet" });
            waitFor("the canvas", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof RunnerCanvas);
            canvas = (RunnerCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    /** Starts the game and goes on to the main menu, with short frames on the way. */
    static RunnerCanvas startToMenu() {
        start(240, 320);
        waitFor("the first frame", () -> RunnerCanvas.splashTimer > 0);
        canvas.setFrameDelay(10);
        waitState(3);
        tap(FIRE);
        waitState(4);
        return canvas;
    }

    /** From the main menu, opens item 0 and goes through the rules and the loading to the run's tutorial. */
    static void enterRun() {
        canvas.setFrameDelay(10);
        tap(FIRE);
        waitState(6);
        tap(FIRE);
        waitState(22);
        tap(FIRE);
        waitState(7);
        canvas.setFrameDelay(120);
    }

    /** From the main menu, starts a run and skips its tutorial. */
    static void startRun() {
        enterRun();
        tap(SOFT_RIGHT);
        waitFor("the run", () -> RunnerCanvas.tutorialIndex >= RunnerCanvas.tutorialCount);
    }

    /** Leaves a run, the pause menu or the results for the main menu, and starts a new run. */
    static void freshRun() {
        // From state 25 the game goes back to 7 by itself.
        if (RunnerCanvas.state == 25) waitState(7);
        // A showing tutorial is skipped first, as the right soft key then pauses (14), and once
        // more leaves for the menu (4).
        if (RunnerCanvas.state == 7 && RunnerCanvas.tutorialIndex < RunnerCanvas.tutorialCount) {
            tap(SOFT_RIGHT);
            waitFor("the tutorial skipped", () -> RunnerCanvas.tutorialIndex >= RunnerCanvas.tutorialCount);
        }
        if (RunnerCanvas.state == 7) {
            tap(SOFT_RIGHT);
            waitState(14);
        }
        if (RunnerCanvas.state != 4) {
            tap(SOFT_RIGHT);
            waitState(4);
        }
        startRun();
    }

    /** Puts an obstacle of the given type on the street, as RunnerCanvas.chooseSpawn does. */
    static Enemy spawn(int type, int x) {
        // Placed straight on the street, not through the spawn timer.
        Enemy enemy = new Enemy(x, (byte) type, canvas.enemySheet);
        canvas.enemies.addElement(enemy);
        return enemy;
    }

    /** Reads int {@code index} of saved record 0, or -1 while it can't be read (none yet, or being written). */
    static int saved(int index) {
        // Int index starts at byte index * 4: index 6 is at byte 24.
        byte[] data = canvas.openRecord(0);
        if (data == null) return -1;
        canvas.readBuffer = data;
        canvas.readPos = index * 4;
        return canvas.readInt();
    }

    /** Returns the RGB colour of a pixel of the screen, a few frames on. */
    static int pixel(int x, int y) {
        // The mask drops the alpha byte.
        return screen()[y * canvas.getWidth() + x] & 0xFFFFFF;
    }

    /** Returns the pixels of the screen as the device shows them, a few frames on. */
    static int[] screen() {
        // Lets a few frames paint any change made just before.
        sleep(400);
        MutableImage image = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        BufferedImage pixels = (BufferedImage) ((J2SEMutableImage) image).getImage();
        return pixels.getRGB(0, 0, pixels.getWidth(), pixels.getHeight(), null, 0, pixels.getWidth());
    }

    static void tap(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // Released at once: the press stays in pressed until a frame takes it, so it still counts.
        display.keyReleased(keyCode);
        sleep(60);
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> RunnerCanvas.state == state);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // A wait over 30 s fails the test, naming the state reached.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what + ", state " + RunnerCanvas.state, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
