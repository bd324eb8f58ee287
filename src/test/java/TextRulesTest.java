/*
 * Tests the bitmap font and the text printer with a font loaded from a game resource: widths add
 * up per glyph, lines wrap at spaces within a width limit, and anchors place lines and strings.
 * Drawing goes onto black images and is checked with edges(), which finds the outermost lit
 * columns in a band of rows. Position checks allow a few pixels of slack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The text rules: measuring, wrapping and anchors, with the game's fonts. */
public class TextRulesTest {

    /**
     * Shared by every test; each setText call replaces the printer's previous text and layout.
     */
    private static BitmapFont font;
    private static TextPrinter printer;

    @BeforeClass
    public static void fonts() {
        Emulator.start(240, 320);
        font = BitmapFont.load(SpriteLoader.loadResource(1028));
        printer = new TextPrinter(null);
    }

    /** Left and right edge of what is drawn in a row band of a black image. */
    private static int[] edges(Image image, int top, int bottom) {
        // One row buffer is reused for each y from top to bottom - 1; if nothing is lit, left
        // stays Integer.MAX_VALUE and right stays -1.
        int[] row = new int[image.getWidth()];
        int left = Integer.MAX_VALUE;
        int right = -1;
        for (int y = top; y < bottom; y++) {
            image.getRGB(row, 0, row.length, 0, y, row.length, 1);
            for (int x = 0; x < row.length; x++) {
                // Alpha is masked off, so any non-black RGB counts as drawn.
                if ((row[x] & 0xFFFFFF) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return new int[] { left, right };
    }

    private static Image black() {
        Image image = Image.createImage(240, 100);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 100);
        return image;
    }

    @Test
    public void measureAddsTheGlyphWidths() {
        assertEquals(font.measure("W") + font.measure("i"), font.measure("Wi"));
        assertTrue(font.measure("W") > font.measure("i"));
        // A character with no glyph, here é, adds no width, so a, é, b measures the same as ab.
        assertEquals("no glyph, no width", font.measure("ab"), font.measure("a\u00e9b"));
    }

    @Test
    public void textBreaksAtSpacesWithinTheWidth() {
        int width = font.measure("one two");
        // The limit is the width of "one two", so those words fill the first line and "three" and
        // "four" take the other two.
        printer.setText(font, "one two three four", width);
        assertEquals(3, printer.getLineCount());
        assertTrue(printer.getWidth() <= width);
        printer.setText(font, "a unbreakablewordhere b", font.measure("a b"));
        // The long word is wider than the limit but is not split, so the block width grows to that
        // word's width.
        assertEquals("a long word keeps a line of its own", 3, printer.getLineCount());
        assertEquals(font.measure("unbreakablewordhere"), printer.getWidth());
        // Line height is the font height plus 2 pixels.
        assertEquals(font.getHeight() + 2, printer.getLineHeight());
    }

    @Test
    public void linesAreCentredOrRightAlignedInTheBlock() {
        // Two lines of different widths: the W row is exactly the limit, and the narrow row is ii.
        printer.setText(font, "WWWWWWWW ii", font.measure("WWWWWWWW"));
        int line = printer.getLineHeight();
        Image image = black();
        printer.drawText(image.getGraphics(), 20, 0, Graphics.TOP | Graphics.HCENTER);
        int[] wide = edges(image, 0, line);
        int[] narrow = edges(image, line, 2 * line);
        // Centred rows share a midpoint, so the left + right sums of the two rows must match
        // within 4, which is a 2 pixel shift of the midpoint.
        assertTrue(Math.abs((wide[0] + wide[1]) - (narrow[0] + narrow[1])) <= 4);
        image = black();
        printer.drawText(image.getGraphics(), 20, 0, Graphics.TOP | Graphics.RIGHT);
        assertTrue(Math.abs(edges(image, 0, line)[1] - edges(image, line, 2 * line)[1]) <= 3);
        image = black();
        printer.drawText(image.getGraphics(), 20, 0, Graphics.TOP | Graphics.LEFT);
        assertTrue(Math.abs(edges(image, 0, line)[0] - edges(image, line, 2 * line)[0]) <= 3);
    }

    @Test
    public void stringAnchorsSetTheEdge() {
        Image image = black();
        // Centred at 120, the lit edges must sum to 240 within 4.
        font.drawString(image.getGraphics(), "WWW", 120, 0, Graphics.TOP | Graphics.HCENTER);
        int[] centred = edges(image, 0, 20);
        assertTrue(Math.abs(centred[0] + centred[1] - 240) <= 4);
        image = black();
        font.drawString(image.getGraphics(), "WWW", 120, 0, Graphics.TOP | Graphics.RIGHT);
        // With the right anchor at 120, the last lit column must fall between 115 and 119, just
        // left of the anchor.
        assertTrue(edges(image, 0, 20)[1] < 120 && edges(image, 0, 20)[1] >= 115);
    }
}
