/*
 * Drives the main menu through one shared emulator with key taps. It checks wrap-around selection,
 * one step per press, the state each of the seven items opens, and the shop, scores, help and text
 * pages, using static fields, the save and screen captures.
 */
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main menu and the screens it opens. */
public class MenuTest {

    private static RunnerCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Emulator.startToMenu();
    }

    /**
     * Tests run in no fixed order and share one emulator, so any screen left open is closed before
     * the next test.
     */
    @Before
    public void backToMenu() {
        if (RunnerCanvas.state != 4) {
            Emulator.tap(Emulator.SOFT_RIGHT);
            Emulator.waitState(4);
        }
    }

    /**
     * Reaches any item by stepping down only, which relies on the menu wrapping from the last item
     * to the first.
     */
    private static void open(int item, int state) {
        while (RunnerCanvas.menuIndex != item) {
            Emulator.tap(Emulator.DOWN);
        }
        Emulator.tap(Emulator.FIRE);
        Emulator.waitState(state);
    }

    @Test
    public void arrowsMoveOneStepAPressAndWrap() {
        // From item 0, UP wraps to item 6, the last of seven.
        Emulator.tap(Emulator.UP);
        assertEquals(6, RunnerCanvas.menuIndex);
        Emulator.tap(Emulator.DOWN);
        assertEquals(0, RunnerCanvas.menuIndex);
        // The key is held for 300 ms at 10 ms frames but counts once, because endFrame uses it up
        // until it is pressed again.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.DOWN);
        Emulator.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.DOWN);
        assertEquals("a held key moves once", 1, RunnerCanvas.menuIndex);
        // Digit codes map to key indices 18 and 24 before game actions are tried, so they never
        // match UP 1 or DOWN 6.
        Emulator.tap('2');
        Emulator.tap('8');
        assertEquals("digits are not arrows", 1, RunnerCanvas.menuIndex);
        Emulator.tap(Emulator.UP);
        assertEquals(0, RunnerCanvas.menuIndex);
    }

    @Test
    public void eachItemOpensItsScreen() {
        int[] states = { 6, 15, 23, 9, 12, 11, 13 };
        for (int item = 0; item < states.length; item++) {
            open(item, states[item]);
            Emulator.tap(Emulator.SOFT_RIGHT);
            Emulator.waitState(4);
        }
    }

    @Test
    public void shopSellsBonusesForTokens() {
        RunnerCanvas.tokens = 25;
        RunnerCanvas.bonusStockA = 0;
        RunnerCanvas.bonusStockB = 0;
        RunnerCanvas.bonusStockC = 0;
        open(2, 23);
        // Bonus A costs 20, so 25 tokens leave 5, too few for a second one.
        Emulator.tap(Emulator.FIRE);
        assertEquals(1, RunnerCanvas.bonusStockA);
        assertEquals(5, RunnerCanvas.tokens);
        Emulator.tap(Emulator.FIRE);
        assertEquals("not enough tokens", 1, RunnerCanvas.bonusStockA);
        // Bonus B costs more than the 5 tokens left, so its stock stays 0.
        Emulator.tap(Emulator.RIGHT);
        Emulator.tap(Emulator.FIRE);
        assertEquals(0, RunnerCanvas.bonusStockB);
        // Two LEFTs from item 1 pass 0 and wrap to 2, so the shop has three items, and C costs the
        // last 5 tokens.
        Emulator.tap(Emulator.LEFT);
        Emulator.tap(Emulator.LEFT);
        assertEquals("wraps around", 2, RunnerCanvas.menuIndex);
        Emulator.tap(Emulator.FIRE);
        assertEquals(1, RunnerCanvas.bonusStockC);
        assertEquals(0, RunnerCanvas.tokens);
        // Purchases are saved at once: int 1 of record 0 holds the token count.
        assertEquals(0, Emulator.saved(1));
        assertEquals(1, Emulator.saved(3));
        assertEquals(1, Emulator.saved(4));
    }

    @Test
    public void scoresShowBestTotalAndCoins() {
        open(3, 9);
        // Each capture follows one changed stat and must differ from the one before, which shows
        // each stat is drawn.
        int[] before = Emulator.screen();
        RunnerCanvas.bestDistance = 8888;
        int[] best = Emulator.screen();
        RunnerCanvas.totalDistance = 8888;
        int[] total = Emulator.screen();
        RunnerCanvas.totalCoins = 8888;
        int[] coins = Emulator.screen();
        assertFalse(Arrays.equals(before, best));
        assertFalse(Arrays.equals(best, total));
        assertFalse(Arrays.equals(total, coins));
    }

    @Test
    public void helpMenuOpensBothPages() {
        open(1, 15);
        // FIRE on help item 0 opens page 20; item 1 opens page 21, which loads the shop animations
        // and drops them on leaving.
        Emulator.tap(Emulator.FIRE);
        Emulator.waitState(20);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitState(15);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitState(21);
        assertNotNull("shop animations", canvas.shopAnim);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitState(15);
        assertNull(canvas.shopAnim);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.DOWN);
        assertEquals("wraps around", 0, RunnerCanvas.menuIndex);
    }

    @Test
    public void textPagesScrollWithTheArrows() {
        // Item 4 opens state 12 and item 5 opens state 11. Each needs more lines than fit, or
        // scrolling could not be checked.
        for (int item = 4; item <= 5; item++) {
            open(item, item == 4 ? 12 : 11);
            int[] top = Emulator.screen();
            assertTrue("more lines than fit", RunnerCanvas.totalLineCount > RunnerCanvas.visibleLineCount);
            Emulator.tap(Emulator.DOWN);
            assertEquals(1, RunnerCanvas.scrollLines);
            assertFalse(Arrays.equals(top, Emulator.screen()));
            Emulator.tap(Emulator.UP);
            assertEquals(0, RunnerCanvas.scrollLines);
            // A second UP at the top keeps the scroll at 0.
            Emulator.tap(Emulator.UP);
            assertEquals(0, RunnerCanvas.scrollLines);
            Emulator.tap(Emulator.SOFT_RIGHT);
            Emulator.waitState(4);
        }
    }
}
