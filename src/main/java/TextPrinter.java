import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Breaks a text into lines no wider than a given width and draws them as a block.
 */
public class TextPrinter {

    private final Vector lines = new Vector();
    private BitmapFont font;
    /** Width of the widest line. */
    private int width;

    /**
     * @param canvas the canvas the text is drawn on
     */
    public TextPrinter(BaseCanvas canvas) {
    }

    /**
     * Sets the text, broken at spaces into lines no wider than {@code maxWidth}.
     * A word wider than that stands on a line of its own.
     */
    public void setText(BitmapFont font, String text, int maxWidth) {
        this.font = font;
        lines.removeAllElements();
        width = 0;
        String line = null;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) end = text.length();
            String word = text.substring(start, end);
            if (line == null) {
                line = word;
            } else if (font.measure(line + " " + word) > maxWidth) {
                addLine(line);
                line = word;
            } else {
                line = line + " " + word;
            }
            start = end + 1;
        }
        addLine(line);
    }

    private void addLine(String line) {
        lines.addElement(line);
        width = Math.max(width, font.measure(line));
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getLineHeight() {
        return font.getHeight() + 2;
    }

    /** Returns the width of the widest line. */
    public int getWidth() {
        return width;
    }

    /**
     * Draws the lines one under another from (x, y), x being the block's left edge.
     *
     * @param anchor with HCENTER each line is centred in the block, with RIGHT set to its right edge
     */
    public void drawText(Graphics g, int x, int y, int anchor) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) lineX += (width - font.measure(line)) / 2;
            else if ((anchor & Graphics.RIGHT) != 0) lineX += width - font.measure(line);
            font.drawString(g, line, lineX, y + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
