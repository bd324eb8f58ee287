import javax.microedition.lcdui.Graphics;

/**
 * Common base of the drawable sprite views ({@link Animation}, {@link SpriteView}).
 */
public abstract class Node {

    /** Scratch collision boxes, grown as needed by {@link Animation#drawAll}. */
    public Box[] boxes;

    /**
     * Draws this node at its own position.
     *
     * @param g graphics target
     */
    public abstract void paint(Graphics g);
}
