import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One part of a sprite: a region of an atlas image, drawn at an offset.
 */
public class SpriteFrame {

    // Graphics.drawRegion transforms by flip flags: bit 2 mirrors left-right, bit 1 top-bottom.
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180
    };

    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    private int atlasX;
    private int atlasY;
    private Image atlas;

    /**
     * Takes one decoded part record.
     *
     * @param values [0], [1] the offset; [2]..[5] x, y, width, height in the atlas
     */
    public void setValues(short[] values) {
        offsetX = values[0];
        offsetY = values[1];
        atlasX = values[2];
        atlasY = values[3];
        width = values[4];
        height = values[5];
    }

    /**
     * Loads the atlas image once and shares it among the parts.
     *
     * @param frames parts cut from the atlas
     * @param seed resource id of the atlas image
     * @param maskBytes optional palette swap, see {@link SpriteLoader#swapData}
     * @param aux unused
     */
    public static void loadImages(SpriteFrame[] frames, int seed, byte[] maskBytes, DataInputStream aux) {
        Image image = SpriteLoader.loadImage(seed, maskBytes);
        for (int i = 0; i < frames.length; i++) frames[i].atlas = image;
    }

    /**
     * Draws the part at (x, y) plus its offset.
     *
     * @param flip bit 2 mirrors left-right, bit 1 top-bottom
     */
    public void draw(Graphics g, int x, int y, int flip) {
        int drawX = (flip & 2) == 0 ? offsetX : -(offsetX + width);
        int drawY = (flip & 1) == 0 ? offsetY : -(offsetY + height);
        g.drawRegion(atlas, atlasX, atlasY, width, height, TRANSFORMS[flip & 3],
                x + drawX, y + drawY, Graphics.TOP | Graphics.LEFT);
    }
}
