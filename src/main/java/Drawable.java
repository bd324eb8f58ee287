/*
 * Contract for drawing a numbered frame at a point, with flip and anchor.
 */
import javax.microedition.lcdui.Graphics;

public abstract interface Drawable {
  public abstract void drawFrame(Graphics g, int frame, int x, int y, int flip, int anchor);
}
