/*
 * Plays a keyframed sprite clip from a SpriteSheet and moves its position by the per-segment
 * offsets stored in the sheet. setFrame unpacks a clip's segment count, table offset and loop
 * count. advance then spends elapsed time across segments, optionally interpolates the offsets,
 * and applies the movement delta through the flip bits. paint and getFrame draw or report the
 * image of the segment that advance last chose for display. The segment state (segment, progress,
 * lastX/lastY, minTurn) is shared by these calls, and setFrame resets it, so setFrame normally
 * comes first.
 */
import javax.microedition.lcdui.Graphics;

public class Animation extends Node {
  private SpriteSheet sheet;
  /**
   * Stays -1 until setFrame is called; getDuration passes it to the sheet.
   */
  private short index = -1;
  private char count;
  private char offset;
  private char progress;
  private short segment;
  private short prevSegment;
  /**
   * Offset of the current segment, possibly interpolated, used to turn absolute segment offsets
   * into a movement delta.
   */
  private short lastX;
  private short lastY;
  /**
   * Remaining plays: a positive value counts down, zero means finished, and a negative value never
   * reaches zero, so the clip repeats forever.
   */
  private byte loops;
  /**
   * Priority floor taken from indexData bits 6-7; segments below it are passed over for display
   * until paint resets it to 0.
   */
  private byte minTurn;
  public byte flip;
  public byte maxCount = -1;
  public short posX;
  public short posY;
  public short prevX;
  public short prevY;
  
  public Animation() {
	  
  }
  public Animation(SpriteSheet sheet) {
    this.sheet = sheet;
  }
  public int countHits(int flipMode, Box[] out, int limit) {
    int i = 0;
    if (this.count > 0)
      i = this.sheet.fillBoxes(getFrame(), flipMode, out, limit);
    return i;
  }
  public void drawAll(Graphics g) {
    int i = countBoxes();
    // Grows the inherited box buffer to five times the part count, so 3 parts give 15 slots.
    boxes = Box.ensureCapacity(boxes, (i << 2) + i);
    int j = countHits(this.flip, boxes, this.maxCount);
    for (int k = 0; k < j; k++)
      boxes[k].draw(g, this.posX, this.posY, 0);
  }
  public int countBoxes() {
    int i = 0;
    if (this.count > 0)
      i = this.sheet.getPartCount(getFrame());
    return i;
  }
  public int collideAll(Box[] out) {
    return countHits(this.flip, out, -1);
  }
  public int getDuration() {
    int i = 0;
    if (this.sheet != null)
      i = this.sheet.getDuration(this.index);
    return i;
  }
  public void setFrame(int frame) {
    this.index = (short)frame;
    int i = this.sheet.frameRefs[frame];
    // frameRefs packs a clip: bits 0-9 hold the segment count, bits 10-15 a signed loop count, and
    // bits 16-31 the first segment's index into frameInfo/indexData. For example, 0x00050C03 gives
    // count 3, loops 3 and offset 5.
    this.count = (char)(i & 0x3FF);
    this.offset = (char)(i >>> 16);
    this.loops = (byte)(i << 16 >> 26);
    // setSegment(0) loads segment 0's offset into lastX/lastY, but they are zeroed right after, so
    // the first advance moves the position by segment 0's own offset.
    setSegment(0);
    this.lastY = (this.lastX = 0);
  }
  public int getIndex() {
    return this.index;
  }
  public int getProgress() {
    // Returns the time since the loop start: the current progress plus the durations of all
    // earlier segments, each found through the low 6 bits of indexData.
    int i = this.progress;
    if (this.count > 0) {
      int j = this.segment;
      while (--j >= 0)
        i += this.sheet.durations[(this.sheet.indexData[(this.offset + j)] & 0x3F)];
      return i;
    }
    return i;
  }
  public void setSegment(int seg) {
    // frameInfo packs a segment: bits 22-31 hold the image index, bits 12-21 a signed X offset,
    // bits 2-11 a signed Y offset, and bits 0-1 the interpolation flag; each shift pair
    // sign-extends a 10-bit field.
    int i = this.sheet.frameInfo[(this.offset + seg)];
    int j = i << 10 >> 22;
    int k = i << 20 >> 22;
    this.progress = 0;
    this.lastX = (short)j;
    this.lastY = (short)k;
    this.segment = (this.prevSegment = (short)seg);
    this.minTurn = (byte)(this.sheet.indexData[(this.offset + this.prevSegment)] >> 6 & 0x3);
  }
  public int getSegment() {
    return this.segment;
  }
  public boolean advance(int elapsed) {
    // A finished clip no longer moves, but prevX/prevY still catch up, so callers see zero motion.
    if (this.loops == 0) {
      this.prevX = this.posX;
      this.prevY = this.posY;
      return false;
    }
    if (this.count == 0)
      return false;
    int time = elapsed + this.progress;
    int shown = this.segment;
    int duration;
    // Consumes whole segment durations; the leftover time, below the current segment's duration,
    // becomes the new progress.
    while (time >= (duration = this.sheet.durations[(this.sheet.indexData[(this.offset + this.segment)] & 0x3F)]))
    {
      time -= duration;
      if (++this.segment == this.count)
      {
        // When the last loop is used up, the clip stays on its final segment with that segment's
        // full duration as progress and stops.
        if ((this.loops > 0) && (--this.loops == 0))
        {
          this.segment -= 1;
          time = duration;
          break;
        }
        this.segment = 0;
        // On wrapping back to segment 0, lastX/lastY are rebased by the final segment's offset, so
        // the next loop continues from where this one ended instead of jumping back.
        int last = this.sheet.frameInfo[(this.offset + (this.count - 1))];
        this.lastX = (short)(this.lastX - (last << 10 >> 22));
        this.lastY = (short)(this.lastY - (last << 20 >> 22));
      }
      // A segment becomes the displayed one only if its priority is at least minTurn; priority 3
      // ends the step at once, even if time remains.
      int turn = this.sheet.indexData[(this.offset + this.segment)] >> 6 & 0x3;
      if ((this.minTurn > turn))
    	  continue;
      this.minTurn = (byte)turn;
      shown = this.segment;
      if (turn == 3) break;
    }
    
    int info = this.sheet.frameInfo[(this.offset + this.segment)];
    int x = info << 10 >> 22;
    int y = info << 20 >> 22;
    // interpolate towards the next segment's offset
    if (((info & 0x3) > 0) && (this.loops != 0) && ((this.segment + 1 != this.count) || (this.loops != 1)))
    {
      int baseX;
      int baseY;
      int next;
      // On the last segment the target is its own offset plus segment 0's offset, which matches
      // the rebase applied on wrap; the condition above skips this on the last segment of the
      // final loop.
      if (this.segment + 1 == this.count)
      {
        baseX = x;
        baseY = y;
        next = 0;
      }
      else
      {
        baseX = baseY = 0;
        next = this.segment + 1;
      }
      int nextInfo = this.sheet.frameInfo[(this.offset + next)];
      baseX += (nextInfo << 10 >> 22);
      baseY += (nextInfo << 20 >> 22);
      // ratio is time/duration in 1/4096 units: time 50 of duration 100 gives 2048, which moves x
      // halfway toward the target.
      int ratio = (time << 12) / duration;
      x += ((baseX - x) * ratio >> 12);
      y += ((baseY - y) * ratio >> 12);
    }
    int dx = x - this.lastX;
    int dy = y - this.lastY;
    this.progress = (char)time;
    this.lastX = (short)x;
    this.lastY = (short)y;
    this.prevSegment = (short)shown;
    this.prevX = this.posX;
    this.prevY = this.posY;
    // Flip bit 0x2 negates dx and 0x1 negates dy; 0x4 also swaps them, so that dy moves X and dx
    // moves Y.
    if (this.flip == 0)
    {
      this.posX = (short)(this.posX + dx);
      this.posY = (short)(this.posY + dy);
    }
    else if ((this.flip & 0x4) == 0)
    {
      this.posX = (short)(this.posX + ((this.flip & 0x2) == 0 ? dx : -dx));
      this.posY = (short)(this.posY + ((this.flip & 0x1) == 0 ? dy : -dy));
    }
    else
    {
      this.posX = (short)(this.posX + ((this.flip & 0x1) == 0 ? dy : -dy));
      this.posY = (short)(this.posY + ((this.flip & 0x2) == 0 ? dx : -dx));
    }
    // True while loops remain, which includes clips that repeat forever.
    return this.loops != 0;
  }
  public void paint(Graphics g) {
    if ((this.sheet != null) && (this.count != 0)) {
      // Draws the segment advance chose for display, then clears minTurn so the next advance may
      // pick a segment of any priority.
      int i = this.sheet.frameInfo[(this.offset + this.prevSegment)] >>> 22;
      this.sheet.paintFrame(g, i, this.posX, this.posY, this.flip);
      this.minTurn = 0;
    }
  }
  public void drawAt(Graphics g, int x, int y, int m) {
      // Shifts the position and XORs the flip bits for one paint, then undoes both, so the stored
      // state is left unchanged.
      posX = (short)(posX + x);
      posY = (short)(posY + y);
      flip = (byte)(flip ^ m);
      paint(g);
      posX = (short)(posX - x);
      posY = (short)(posY - y);
      flip = (byte)(flip ^ m);
  }
  public int getFrame() {
    // Image index of the displayed segment, also used for the part and hit-box lookups.
    return this.sheet.frameInfo[(this.offset + this.prevSegment)] >>> 22;
  }
  public void setX(int x)
  {
    this.posX = ((short)x);
  }
  public void setY(int y)
  {
    this.posY = ((short)y);
  }
}
