import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the glyphs of a font resource, or with one of the phone's own fonts.
 * Glyph i of a font resource draws the character {@code ' ' + i}.
 */
public class BitmapFont {

    private SpriteFrame[] glyphs;
    private Font systemFont;
    private int colour;

    /**
     * Makes a font from the parts of a font resource.
     *
     * @param glyphs one part per character, from ' ' on
     * @return the font
     */
    public static BitmapFont load(SpriteFrame[] glyphs) {
        BitmapFont font = new BitmapFont();
        font.glyphs = glyphs;
        return font;
    }

    /**
     * Makes a font that draws with the phone's system font.
     *
     * @param style {@link Font} style bits
     * @param colour RGB colour
     * @return the font
     */
    public static BitmapFont fromSystemFont(int style, int colour) {
        BitmapFont font = new BitmapFont();
        font.systemFont = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
        font.colour = colour;
        return font;
    }

    /** Returns the height of a line of text. */
    public int getHeight() {
        return systemFont != null ? systemFont.getHeight() : glyphs[0].height;
    }

    /**
     * Returns the width of a string in pixels.
     *
     * @param str text
     * @return width
     */
    public int measure(String str) {
        if (systemFont != null) return systemFont.stringWidth(str);
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            SpriteFrame glyph = glyph(str.charAt(i));
            if (glyph != null) width += glyph.width;
        }
        return width;
    }

    /**
     * Draws a string.
     *
     * @param anchor TOP with LEFT, HCENTER or RIGHT
     */
    public void drawString(Graphics g, String str, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) x -= measure(str) / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= measure(str);
        if (systemFont != null) {
            g.setFont(systemFont);
            g.setColor(colour);
            g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < str.length(); i++) {
            SpriteFrame glyph = glyph(str.charAt(i));
            if (glyph != null) {
                glyph.draw(g, x, y, 0);
                x += glyph.width;
            }
        }
    }

    private SpriteFrame glyph(char c) {
        int index = c - ' ';
        return index >= 0 && index < glyphs.length ? glyphs[index] : null;
    }
}
