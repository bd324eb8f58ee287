/*
 * Starts the emulator at 240 by 320 and follows the opening screens by state and by the colour of
 * the centre pixel: splash in state 0, title at 1 and press-start at 3; FIRE then leads to the
 * main menu at 4, with item 0 highlighted.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: the start, as a phone runs it. */
public class StartTest {

    @Test
    public void splashTitlePressStartThenMainMenu() {
        Emulator.start(240, 320);
        Emulator.waitFor("the splash", () -> RunnerCanvas.splashTimer > 0);
        assertEquals(0, RunnerCanvas.state);
        assertEquals("splash", 0xC04040, Emulator.pixel(120, 160));
        Emulator.waitState(1);
        assertEquals("title", 0xC08040, Emulator.pixel(120, 160));
        Emulator.waitState(3);
        assertEquals("press-start screen", 0x304070, Emulator.pixel(120, 160));
        Emulator.tap(Emulator.FIRE);
        Emulator.waitState(4);
        assertEquals("main menu highlight of item 0", 0x4060C0, Emulator.pixel(120, 60));
    }
}
