/*
 * Starts the emulator at 320 by 240 and checks that the game refuses the screen: unsupportedSize
 * is set, the state is still 0 a second later, and the middle rows show text.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 15: a screen wider than 240 is refused with a message. */
public class WideScreenTest {

    @Test
    public void widerScreenShowsTheMessageAndStops() {
        Emulator.start(320, 240);
        Emulator.waitFor("the message", () -> RunnerCanvas.unsupportedSize);
        Emulator.sleep(1000);
        assertEquals(0, RunnerCanvas.state);
        int lit = 0;
        int[] screen = Emulator.screen();
        // The screen is read as rows of 320 pixels, so these indices cover rows 100 to 139.
        for (int i = 100 * 320; i < 140 * 320; i++) {
            if ((screen[i] & 0xFFFFFF) != 0) lit++;
        }
        assertTrue("text drawn", lit > 100);
    }
}
