/*
 * Opens the exit page twice. Backing out with the right soft key must leave no save, and
 * confirming with FIRE must end the MIDlet. Then the first-show event of a new canvas must read
 * back every stat set before the exit.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Jobs 12 and 13: the exit page saves and ends the game; a restart finds the save. */
public class ExitTest {

    @Test
    public void exitSavesEndsAndRestartFindsTheSave() {
        RunnerCanvas canvas = Emulator.startToMenu();
        RunnerCanvas.tokens = 31;
        RunnerCanvas.bonusStockA = 2;
        RunnerCanvas.bonusStockB = 3;
        RunnerCanvas.bonusStockC = 4;
        RunnerCanvas.bestDistance = 500;
        RunnerCanvas.totalDistance = 900;
        RunnerCanvas.totalCoins = 77;
        // In a fresh emulator the menu starts at item 0, so UP wraps to the last item, which opens
        // state 13.
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitState(13);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitState(4);
        // openRecord returns null when no store exists, so this proves that backing out wrote
        // nothing.
        assertNull("nothing saved yet", canvas.openRecord(0));
        Emulator.tap(Emulator.UP);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitState(13);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof BarfiMIDlet));

        // The stats are zeroed so the asserts below can only pass if event 0 loads them from the
        // save.
        RunnerCanvas.tokens = 0;
        RunnerCanvas.bonusStockA = 0;
        RunnerCanvas.bonusStockB = 0;
        RunnerCanvas.bonusStockC = 0;
        RunnerCanvas.bestDistance = 0;
        RunnerCanvas.totalDistance = 0;
        RunnerCanvas.totalCoins = 0;
        // Event 0 is the first show; the MIDlet is null because the handler's load path needs
        // none.
        new RunnerCanvas(null).handleEvent(0);
        assertEquals(31, RunnerCanvas.tokens);
        assertEquals(2, RunnerCanvas.bonusStockA);
        assertEquals(3, RunnerCanvas.bonusStockB);
        assertEquals(4, RunnerCanvas.bonusStockC);
        assertEquals(500, RunnerCanvas.bestDistance);
        assertEquals(900, RunnerCanvas.totalDistance);
        assertEquals(77, RunnerCanvas.totalCoins);
    }
}
