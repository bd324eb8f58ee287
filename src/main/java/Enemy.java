/*
 * Drives one obstacle in the runner. The constructor maps the type id to a clip on the shared
 * sheet and a start position, and may queue a coin layout tied to it. Each update advances the
 * clip and scrolls x left by the game speed. Some types move at their own rate, or chain to a
 * follow-up clip once the current one ends.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy implements LevelTables {
	public Animation sprite;
	public int x;
	public int y;
	public byte type;
	public boolean dead = false;
	
	/**
	 * Types 5 and 7 start at x 280 and type 6 at 0, overriding startX; type 8 starts 60 above the
	 * ground line of 300. The extra setSegment(0) restores the segment 0 offset that setFrame
	 * zeroed, so the first advance moves relative to it.
	 */
	public Enemy(int startX, byte typeId, SpriteSheet sheet) {
		sprite = new Animation(sheet);
		x = startX;
		y = 300;
		type = typeId;
		switch(typeId) {
			case 0: sprite.setFrame(0); sprite.setSegment(0); break;
			case 1: sprite.setFrame(1); sprite.setSegment(0); break;
			case 2: sprite.setFrame(2); sprite.setSegment(0); break;
			case 3: sprite.setFrame(3); sprite.setSegment(0); break;
			case 4: sprite.setFrame(4); sprite.setSegment(0); break;	
			case 5: sprite.setFrame(5); sprite.setSegment(0); x = 280; break;
			case 6: sprite.setFrame(6); sprite.setSegment(0); x = 0; break;
			case 7: sprite.setFrame(7); sprite.setSegment(0); x = 280; break;
			case 8: sprite.setFrame(10); sprite.setSegment(0); y -= 60; break;
			case 9: sprite.setFrame(12); sprite.setSegment(0); break;
		}
		// A coin layout is queued only when randomRange(0, 2) returns 1.
		int rnd = RunnerCanvas.randomRange(0, 2);
		if(rnd == 1) {
			spawnBlock();
		}
	}
	public void spawnBlock() {
		
		// Outside player state 13, the coins are anchored over this enemy as kind 4 with their
		// origin taken from x; in state 13 a free kind-1 layout is queued instead.
		if(RunnerCanvas.player.state != 13) {
			RunnerCanvas.layouts.addElement(new Layout(4, this));
		} else {
			RunnerCanvas.layouts.addElement(new Layout(1));
		}
	}
	public void update(int dt) {
		boolean finished = sprite.advance(dt);
		switch(type) {
			case 0: case 1: case 2: case 3: case 4: case 7:
				x -= RunnerCanvas.gameSpeed; break;
			// Type 8 drops 5 per update while on clip 10, then switches to clip 11 when that clip
			// ends and snaps to y 300; a clip-8 sprite chains to 9 the same way.
			case 8: 
				x -= RunnerCanvas.gameSpeed + 1; 
					if(sprite.getIndex() == 8 && !finished) {
						sprite.setFrame(9);
					}
					if(sprite.getIndex() == 10) {
						y += 5;
						if(!finished) {
							sprite.setFrame(11);
							y = 300;
						}
					}
				break;
			case 9: 
				// Type 9 moves a fixed 11 per update regardless of game speed, and chains clip 12
				// to 13 when it ends.
				x -= 11 ; 
				if(sprite.getIndex() == 12 && !finished) {
					sprite.setFrame(13);
				}
				break;
			case 5: x -= RunnerCanvas.gameSpeed + 1; break;
			case 6: x += 2; break;
		}
	}
	public void paint(Graphics g) {
		sprite.drawAt(g,  x, y, 0);
		if(RunnerCanvas.showBoxes && sprite.countBoxes() > 0) {
			g.setColor(0xFFFFFF);
			if(RunnerCanvas.showBoxes && sprite.countBoxes() > 0) {
				Box[] barfiCollisionBox = new Box[sprite.countBoxes()];
				for(int k = 0; k < barfiCollisionBox.length; k++) {
					barfiCollisionBox[k] = new Box();
				}
				sprite.collideAll(barfiCollisionBox);
				for(int k = 0; k < barfiCollisionBox.length; k++) {
					// The debug boxes are placed at the fixed ground line, or 315 for type 8, not
					// at the current y.
					barfiCollisionBox[k].translate(x, type == 8 ? 315 : 300);
				}
				g.setColor(0xFFFFFF);
				for(int k = 0; k < barfiCollisionBox.length; k++) {
					BaseCanvas.drawBox(g, barfiCollisionBox[k].x, barfiCollisionBox[k].y, barfiCollisionBox[k].width, barfiCollisionBox[k].height);
					System.out.println("barfiCollisionBox[k].y="+barfiCollisionBox[k].x + " " + barfiCollisionBox[k].y);
				}
			}
		}
	}
}
