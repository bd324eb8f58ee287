import javax.microedition.lcdui.Graphics;

/**
 * Axis-aligned collision box of a sprite.
 */
public class Box {

    public int x;
    public int y;
    public int width;
    public int height;
    /** Tile number of the box: what a hit on it does. */
    public int boxId;
    /** 3 for an active box, 4 for a disabled one. */
    public int boxType;

    /**
     * Moves the box.
     *
     * @param dx horizontal shift
     * @param dy vertical shift
     */
    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * Tells whether two boxes share some area.
     *
     * @param other the other box
     * @return true when they overlap
     */
    public boolean overlaps(Box other) {
        return overlaps(other.x, other.y, other.width, other.height);
    }

    /**
     * Tells whether the box shares some area with a rectangle.
     *
     * @return true when they overlap
     */
    public boolean overlaps(int rectX, int rectY, int rectWidth, int rectHeight) {
        return x < rectX + rectWidth && rectX < x + width
            && y < rectY + rectHeight && rectY < y + height;
    }

    /**
     * Draws the outline of the box, offset by (dx, dy).
     */
    public void draw(Graphics g, int dx, int dy, int mode) {
        BaseCanvas.drawBox(g, x + dx, y + dy, width, height);
    }

    /**
     * Returns an array of at least {@code n} boxes, each created, keeping the given ones.
     *
     * @param boxes current array, or null
     * @param n boxes needed
     * @return the array to use
     */
    public static Box[] ensureCapacity(Box[] boxes, int n) {
        if (boxes != null && boxes.length >= n) return boxes;
        Box[] grown = new Box[n];
        int i = 0;
        if (boxes != null) {
            System.arraycopy(boxes, 0, grown, 0, boxes.length);
            i = boxes.length;
        }
        for (; i < n; i++) grown[i] = new Box();
        return grown;
    }
}
