/*
 * Checks that the platform's destroyApp call writes the current token count into int 1 of saved
 * record 0.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/** Job 14: the platform's destroyApp saves the game. */
public class DestroyTest {

    @Test
    public void destroyAppSaves() throws Exception {
        Emulator.startToMenu();
        RunnerCanvas.tokens = 42;
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertEquals(42, Emulator.saved(1));
    }
}
