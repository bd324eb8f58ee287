/*
 * Drives the game through whole runs in MicroEmulator. The canvas is started once and reached at
 * the main menu. Each test gets a fresh run with random spawning held off, then places obstacles,
 * layouts or bonus stock, taps keys and polls the static game fields until the expected player or
 * game state shows. States are compared as plain numbers: 7 while the run goes on, 14 when paused,
 * 24 on the results after a death and 4 for the main menu. The canvas and the RunnerCanvas fields
 * are static and shared, so tests depend on freshRun to reset them, and most waits depend on frame
 * timing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The run and its rules, played in MicroEmulator from the main menu. */
public class RunTest {

    /**
     * Held for the whole class; every test works on this one canvas, so anything one test leaves
     * behind is only cleared by freshRun.
     */
    private static RunnerCanvas canvas;

    @BeforeClass
    public static void startGame() {
        // Starting the emulator and walking to the menu happens once per class, not once per test.
        canvas = Emulator.startToMenu();
    }

    @Before
    public void newRun() {
        Emulator.freshRun();
        // Tests that need a spawn set spawnTimer themselves, as the first test does with 1000.
        canvas.spawnTimer = Short.MIN_VALUE; // no random obstacles during a scenario
    }

    private static Player player() {
        return RunnerCanvas.player;
    }

    @Test
    public void runScrollsCountsDistanceAndSpawns() {
        // A new run opens with a tip heading whose id must fall in 53 to 59 inclusive.
        assertTrue("loading tip", RunnerCanvas.headingId >= 53 && RunnerCanvas.headingId <= 59);
        int distance = RunnerCanvas.distance;
        Emulator.sleep(600);
        assertTrue(RunnerCanvas.distance > distance);
        // After 600 ms of running the ground must have scrolled, which shows as a non-zero offset
        // at index 4.
        assertNotEquals(0, canvas.groundOffsets[4]);
        // Enemies and layouts are counted together, so either kind of spawn satisfies the wait.
        int before = canvas.enemies.size() + RunnerCanvas.layouts.size();
        canvas.spawnTimer = 1000;
        Emulator.waitFor("a spawn", () -> canvas.enemies.size() + RunnerCanvas.layouts.size() > before);
        // Placed just short of the next speed step, so a few frames of running push gameSpeed to
        // 11.
        RunnerCanvas.distanceSinceSpeedUp = 4990;
        Emulator.waitFor("the speed-up", () -> RunnerCanvas.gameSpeed == 11);
    }

    @Test
    public void tutorialPanelStepsWithFireAndSkipsWithBack() {
        // SOFT_RIGHT pauses (14) and a second SOFT_RIGHT leaves for the menu (4), so enterRun then
        // starts a run that opens on the first tutorial tip.
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitState(14);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitState(4);
        Emulator.enterRun();
        assertEquals(0, RunnerCanvas.tutorialIndex);
        int distance = RunnerCanvas.distance;
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor("the next tip", () -> RunnerCanvas.tutorialIndex == 1);
        assertEquals("the run waits for the tutorial", distance, RunnerCanvas.distance);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the skip", () -> RunnerCanvas.tutorialIndex == RunnerCanvas.tutorialCount);
        // A FIRE after the skip must not reopen the panel; the 400 ms wait gives the game several
        // frames to react.
        Emulator.tap(Emulator.FIRE);
        Emulator.sleep(400);
        assertEquals("fire in the run keeps the tutorial closed", RunnerCanvas.tutorialCount, RunnerCanvas.tutorialIndex);
    }

    @Test
    public void jumpClearsLowObstacle() {
        // Key 2 is tapped once bin.x is 120 or less; the jump carries the player over it, so the
        // bin reaches x below 20 while the run stays in state 7 with death type -1.
        Enemy bin = Emulator.spawn(0, 240);
        Emulator.waitFor("the bin", () -> bin.x <= 120);
        Emulator.tap('2');
        Emulator.waitFor("the bin passed", () -> bin.x < 20);
        assertEquals(7, RunnerCanvas.state);
        assertEquals(-1, RunnerCanvas.deathType);
    }

    @Test
    public void rollPassesUnderHighObstacle() {
        // The same pattern with a high sign and key 8, tapped once sign.x is 110 or less; rolling
        // under it leaves the run in state 7.
        Enemy sign = Emulator.spawn(1, 240);
        Emulator.waitFor("the sign", () -> sign.x <= 110);
        Emulator.tap('8');
        Emulator.waitFor("the sign passed", () -> sign.x < 20);
        assertEquals(7, RunnerCanvas.state);
        assertEquals(-1, RunnerCanvas.deathType);
    }

    @Test
    public void stumbleOnLowObstacleLetsTheCopCatchUp() {
        // Meeting the low obstacle without a jump puts the player in state 6; the run ends on the
        // results (24) with death type 0 and copOffset at least 20.
        Emulator.spawn(0, 200);
        Emulator.waitFor("the stumble", () -> player().state == 6);
        Emulator.waitState(24);
        assertEquals(0, RunnerCanvas.deathType);
        assertTrue(RunnerCanvas.copOffset >= 20);
    }

    @Test
    public void stumbleWithTheCopBehindGoesOn() {
        // A negative copOffset with copArrived set turns the same hit into state 3, from which the
        // player returns to running (0) and the run goes on.
        RunnerCanvas.copOffset = -30;
        canvas.copArrived = true;
        Emulator.spawn(0, 200);
        Emulator.waitFor("the stumble", () -> player().state == 3);
        Emulator.waitFor("running again", () -> player().state == 0);
        assertEquals(7, RunnerCanvas.state);
    }

    @Test
    public void wallStopsTheRunner() {
        // A wall stops the player in state 8, sets copCaught, and ends the run with death type 1.
        Emulator.spawn(2, 200);
        Emulator.waitFor("the wall", () -> player().state == 8);
        assertTrue(canvas.copCaught);
        Emulator.waitState(24);
        assertEquals(1, RunnerCanvas.deathType);
    }

    @Test
    public void fatalHitEndsTheRun() {
        // Obstacle kind 7 ends the run at once with death type 2 and fatalHit set.
        Emulator.spawn(7, 0);
        Emulator.waitState(24);
        assertEquals(2, RunnerCanvas.deathType);
        assertTrue(RunnerCanvas.fatalHit);
    }

    @Test
    public void fiveOnARampLaunches() {
        // The ramp trips the player into state 5; tapping 5 in that window launches (15), and the
        // player lands back in state 0 with the run still going.
        Emulator.spawn(3, 200);
        Emulator.waitFor("the trip", () -> player().state == 5);
        Emulator.tap('5');
        Emulator.waitFor("the launch", () -> player().state == 15);
        Emulator.waitFor("the landing", () -> player().state == 0);
        assertEquals(7, RunnerCanvas.state);
    }

    @Test
    public void rampWithoutFiveStumbles() {
        // If 5 is never pressed, the trip turns into a stumble (state 7) and the run ends with
        // death type 0.
        Emulator.spawn(3, 200);
        Emulator.waitFor("the trip", () -> player().state == 5);
        Emulator.waitFor("the stumble", () -> player().state == 7);
        Emulator.waitState(24);
        assertEquals(0, RunnerCanvas.deathType);
    }

    @Test
    public void boostPadFliesThenLands() {
        // Layout 5 starts a flight (state 9); timing begins when the flight is first seen, so 1800
        // ms is a lower bound on its length, and the speed afterwards must be 12.
        RunnerCanvas.layouts.addElement(new Layout(5));
        Emulator.waitFor("the flight", () -> player().state == 9);
        long start = System.currentTimeMillis();
        Emulator.waitFor("the landing", () -> player().state == 0);
        assertTrue(System.currentTimeMillis() - start >= 1800);
        assertEquals(12, RunnerCanvas.gameSpeed);
    }

    @Test
    public void spicySauceRunsFastForAWhile() {
        // One unit of stock A lets # start the fast run: state 11 at speed 16 with the stock
        // spent, then speed 12 again once the player runs normally.
        RunnerCanvas.bonusStockA = 1;
        Emulator.tap('#');
        Emulator.waitFor("the fast run", () -> player().state == 11);
        assertEquals(16, RunnerCanvas.gameSpeed);
        assertEquals(0, RunnerCanvas.bonusStockA);
        Emulator.waitFor("the end of the fast run", () -> player().state == 0);
        assertEquals(12, RunnerCanvas.gameSpeed);
    }

    @Test
    public void magicBalloonsSwingAndTheArmFollowsHeldKeys() {
        // Stock B with key 0 starts the swing (state 13).
        RunnerCanvas.bonusStockB = 1;
        Emulator.tap('0');
        Emulator.waitFor("the swing", () -> player().state == 13);
        int arm = Player.armLength;
        // The key is pressed and released through the display access instead of tapped, so it
        // stays held for 500 ms; a growth of at least 9 in armLength shows the hold acting on each
        // frame, not just once.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM2);
        Emulator.sleep(500);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Canvas.KEY_NUM2);
        assertTrue("a held key acts every frame", Player.armLength >= arm + 9);
        Emulator.waitFor("the end of the swing", () -> player().state == 0);
        assertEquals(7, RunnerCanvas.state);
    }

    @Test
    public void bananaPeelsMakeTheCopSlip() {
        // Stock C with * starts the bonus (state 17) and spends the stock; the cop then arrives
        // and falls behind until copOffset turns negative.
        RunnerCanvas.bonusStockC = 1;
        Emulator.tap('*');
        Emulator.waitFor("the bonus", () -> player().state == 17);
        assertEquals(0, RunnerCanvas.bonusStockC);
        Emulator.waitFor("the slip", () -> canvas.copArrived);
        Emulator.waitFor("the cop behind", () -> RunnerCanvas.copOffset < 0);
    }

    @Test
    public void pauseResumesOrLeavesForTheMenu() {
        // While paused (14), distance must not move for 300 ms; FIRE resumes (7) and distance
        // grows again; two more SOFT_RIGHT taps pause and then leave for the menu (4).
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitState(14);
        int distance = RunnerCanvas.distance;
        Emulator.sleep(300);
        assertEquals(distance, RunnerCanvas.distance);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitState(7);
        Emulator.waitFor("the run going on", () -> RunnerCanvas.distance > distance);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitState(14);
        Emulator.tap(Emulator.SOFT_RIGHT);
        Emulator.waitState(4);
    }

    @Test
    public void pauseAppOrAHiddenCanvasPausesTheRun() throws Exception {
        // pauseApp pauses the run and startApp alone does not resume it: the state is still 14
        // after 300 ms, until FIRE is tapped.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.waitState(14);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.sleep(300);
        assertEquals(14, RunnerCanvas.state);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitState(7);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another Displayable hides the canvas, which must also pause the run; bringing
        // the canvas back leaves it paused.
        display.setCurrent(new Form("elsewhere"));
        Emulator.waitState(14);
        display.setCurrent(canvas);
        Emulator.sleep(300);
        assertEquals(14, RunnerCanvas.state);
    }

    @Test
    public void resultsAddTheRunToTheTotalsAndSaveThem() {
        // Layout 3 yields coins, so tokensEarned is above 0 before the kind 7 obstacle ends the
        // run.
        RunnerCanvas.layouts.addElement(new Layout(3));
        Emulator.waitFor("coins", () -> RunnerCanvas.tokensEarned > 0);
        int tokens = RunnerCanvas.tokens;
        int total = RunnerCanvas.totalDistance;
        Emulator.spawn(7, 0);
        Emulator.waitState(24);
        // enterState() saves last: wait for the save to hold the earned tokens (more than 0)
        Emulator.waitFor("the save", () -> Emulator.saved(1) == tokens + RunnerCanvas.tokensEarned);
        // The run adds distance / 10 to the totals, so a distance of 1234 adds 123 to
        // totalDistance; record slots 1, 6 and 7 must then hold tokens, totalDistance and
        // totalCoins.
        int run = RunnerCanvas.distance / 10;
        assertEquals(tokens + RunnerCanvas.tokensEarned, RunnerCanvas.tokens);
        assertEquals(total + run, RunnerCanvas.totalDistance);
        assertTrue(RunnerCanvas.bestDistance >= run);
        assertEquals(RunnerCanvas.tokens, Emulator.saved(1));
        assertEquals(RunnerCanvas.totalDistance, Emulator.saved(6));
        assertEquals(RunnerCanvas.totalCoins, Emulator.saved(7));
        // FIRE on the results moves on to state 25.
        Emulator.tap(Emulator.FIRE);
        Emulator.waitState(25);
    }
}
