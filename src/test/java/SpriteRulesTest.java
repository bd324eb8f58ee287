/*
 * Checks the sprite code against resources loaded from the game's banks by drawing into mutable
 * images and reading single pixels back. Box overlap, draw flags 0, 1 and 2 on a frame's parts,
 * painting a full-screen frame, the box kinds of each obstacle animation and whether an animation
 * stops or loops are each tested on their own. The emulator is started once for the class before
 * any image or resource call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sprite rules: overlaps, flips, part offsets, box kinds and animation ends, on the game's banks. */
public class SpriteRulesTest {

    /**
     * Colours the player and interface banks are drawn in, compared with alpha masked off.
     */
    private static final int PLAYER = 0x2040E0;
    private static final int UI = 0x4060C0;

    @BeforeClass
    public static void device() {
        Emulator.start(240, 320);
    }

    private static Box box(int x, int y, int w, int h) {
        Box box = new Box();
        box.x = x;
        box.y = y;
        box.width = w;
        box.height = h;
        return box;
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Alpha is dropped so only RGB is compared; an untouched pixel of a new mutable image
        // reads 0xFFFFFF.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void boxesOverlapOnlyWhenTheyShareArea() {
        // The box covers x and y from 10 to 29, with its right and bottom edges at 30 exclusive,
        // so a box starting at 29 shares one pixel and a box starting at 30 only touches.
        Box box = box(10, 10, 20, 20);
        assertTrue(box.overlaps(box(29, 29, 5, 5)));
        assertTrue(box.overlaps(box(12, 12, 2, 2)));
        assertFalse("touching right edge", box.overlaps(box(30, 10, 5, 5)));
        assertFalse("touching bottom edge", box.overlaps(30 - 20, 30, 5, 5));
        assertFalse("above", box.overlaps(10, 0, 20, 10));
    }

    @Test
    public void partsMirrorAroundTheDrawPoint() {
        SpriteFrame roll = SpriteLoader.loadResource(10241)[1]; // 30 x 25
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        // Flag 0 draws the 30 by 25 frame down and right from the draw point, covering x 50 to 79
        // and y 50 to 74.
        roll.draw(g, 50, 50, 0);
        assertEquals(PLAYER, rgb(image, 50, 50));
        assertEquals(PLAYER, rgb(image, 79, 74));
        assertEquals(0xFFFFFF, rgb(image, 49, 50));
        image = Image.createImage(100, 100);
        // Flag 2 mirrors left-right, so the frame ends at the draw point and spans x 20 to 49 (50
        // - 30 = 20).
        roll.draw(image.getGraphics(), 50, 50, 2);
        assertEquals("left-right", PLAYER, rgb(image, 20, 50));
        assertEquals(0xFFFFFF, rgb(image, 50, 50));
        image = Image.createImage(100, 100);
        // Flag 1 mirrors top-bottom, so the frame spans y 25 to 49 (50 - 25 = 25).
        roll.draw(image.getGraphics(), 50, 50, 1);
        assertEquals("top-bottom", PLAYER, rgb(image, 50, 25));
        assertEquals(0xFFFFFF, rgb(image, 50, 50));
    }

    @Test
    public void paintFramePlacesPartsAndRestoresTheirOffsets() {
        SpriteSheet ui = SpriteLoader.loadSheet(1024);
        ui.setData(SpriteLoader.loadResource(1026));
        Image image = Image.createImage(240, 320);
        // Frame 7 fills the whole 240 by 320 image with bars at its bottom and right edges; the
        // check on parts[0] afterwards shows the part offsets set back to 0 once painting is done.
        ui.getFrame(7).paint(image.getGraphics());
        assertEquals("bottom bar at its offset", UI, rgb(image, 120, 317));
        assertEquals("right bar at its offset", UI, rgb(image, 237, 160));
        assertEquals(0xFFFFFF, rgb(image, 120, 160));
        assertEquals(0, ui.parts[0].offsetX);
        assertEquals(0, ui.parts[0].offsetY);
        assertEquals(240, ui.getFrame(7).width);
        assertEquals(320, ui.getFrame(7).height);
    }

    @Test
    public void obstacleBoxesCarryTheirKinds() {
        SpriteSheet sheet = SpriteLoader.loadSheet(11265);
        sheet.setData(SpriteLoader.loadResource(11267));
        // Each of the ten obstacle animations holds exactly one box, and the expected kinds show
        // that animations can share a kind, as 4 and 6 both give kind 4.
        int[] animations = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 12 };
        int[] kinds = new int[animations.length];
        for (int i = 0; i < animations.length; i++) {
            Animation animation = new Animation(sheet);
            animation.setFrame(animations[i]);
            Box[] boxes = Box.ensureCapacity(null, animation.countBoxes());
            assertEquals(1, animation.collideAll(boxes));
            kinds[i] = boxes[0].boxId;
        }
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 4, 6, 5, 0 }, kinds);
        Box[] boxes = Box.ensureCapacity(null, 1);
        // With these arguments frame 0's box comes back at x -30, and with a last argument of 1 no
        // box is filled.
        sheet.fillBoxes(0, 2, boxes, -1);
        assertEquals("mirrored box", -30, boxes[0].x);
        assertEquals("filtered out", 0, sheet.fillBoxes(0, 0, boxes, 1));
    }

    @Test
    public void animationsPlayOnceOrLoop() {
        SpriteSheet sheet = SpriteLoader.loadSheet(10240);
        sheet.setData(SpriteLoader.loadResource(10241));
        Animation jump = new Animation(sheet);
        jump.setFrame(2);
        // The jump animation ends within 1100 ms and reports true; a further 200 ms returns false
        // because it does not restart, and it rests on segment 11.
        assertTrue(jump.advance(1100));
        assertFalse("played once", jump.advance(200));
        assertEquals(11, jump.getSegment());
        Animation run = new Animation(sheet);
        run.setFrame(0);
        // The run animation loops, so every 1000 ms advance still returns true.
        assertTrue(run.advance(1000));
        assertTrue("loops", run.advance(1000));
    }
}
