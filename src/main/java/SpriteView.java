/*
 * Holds one sprite id of a SpriteSheet, with a fixed rectangle taken from the first four entries
 * of data. Drawing goes through the sheet, using the caller's position and flip bits.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteView extends Node
{
  private final SpriteSheet sheet;
  private final short spriteId;
  public final short x;
  public final short y;
  public final short width;
  public final short height;

  public SpriteView(SpriteSheet sheet, int spriteId, int[] data)
  {
    this.sheet = sheet;
    this.spriteId = (short)spriteId;
    this.x = (short)data[0];
    this.y = (short)data[1];
    this.width = (short)data[2];
    this.height = (short)data[3];
  }

  public int getX(int mirrorFlag) {
    // With flip bit 0x2 the rectangle is mirrored about x 0: x 10 with width 20 gives -30, its
    // mirrored left edge.
    return (mirrorFlag & 0x2) == 0 ? this.x : -(this.x + this.width);
  }

  public int getWidth(int unused) {
    return this.width;
  }

  public int getHeight(int unused) {
    return this.height;
  }

  public void paint(Graphics g) {
    // Draws at the origin with no flip.
    draw(g, 0, 0, 0);
  }

  public void draw(Graphics g, int posX, int posY, int mirrorFlag) {
    this.sheet.paintFrame(g, this.spriteId, posX, posY, mirrorFlag);
  }
}
