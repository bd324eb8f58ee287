/*
 * Places a grid of collectibles, or a boost pad for kind 5, whose shape comes from one LevelTables
 * pattern chosen by kind. loadPattern flattens the pattern row-major into cells and records the
 * indices of set cells in activeCells. collide scrolls the grid left, clears any cells that a mask
 * box overlaps and applies their effect, and removes the layout from RunnerCanvas.layouts once it
 * has scrolled off. paint draws each remaining cell with the shared sprite, placing cells 40 apart
 * across and 25 apart down from originX/originY.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Layout implements LevelTables {
	public Animation sprite;
	public byte rows;
	public byte cols;
	public boolean[] cells;
	public Vector activeCells;
	public int originX = 0;
	public int originY = 0;
	public int kind = -1;
	public Enemy owner;

	/**
	 * An enemy-bound layout starts at the enemy's x, at height 220, and uses pattern 0 of its
	 * kind's table.
	 */
	public Layout(int type, Enemy source) {
		owner = source;
		kind = type;
		activeCells = new Vector(0, 0);
		sprite = RunnerCanvas.coinSprite;
		originX = owner.x;
		originY = 220;
		loadPattern(0);
	}

	public Layout(int type) {
		kind = type;
		activeCells = new Vector(0, 0);
		int choice = 0;
		// Only kind 0 picks a random pattern; the other kinds use pattern 0. Kinds 0-3 and 5 start
		// at x 240, each at its own height.
		if (type == 0) {
			originX = 240;
			originY = 180;
			choice = RunnerCanvas.randomRange(0, LevelTables.airCoins.length - 1);
			sprite = RunnerCanvas.coinSprite;
		} else if (type == 1) {
			originX = 240;
			originY = 100;
			sprite = RunnerCanvas.coinSprite;
		} else if (type == 2) {
			originX = 240;
			originY = 180;
			sprite = RunnerCanvas.coinSprite;
		} else if (type == 3) {
			originX = 240;
			originY = 240;
			sprite = RunnerCanvas.coinSprite;
		} else if (type == 5) {
			originX = 240;
			originY = 200;
			sprite = RunnerCanvas.padSprite;
		}
		loadPattern(choice);
	}

	public void loadPattern(int pattern) {
		switch (kind) {
		case 0:
			rows = (byte) LevelTables.airCoins[pattern].length;
			cols = (byte) LevelTables.airCoins[pattern][0].length;
			break;
		case 1:
			rows = (byte) LevelTables.swingCoins[pattern].length;
			cols = (byte) LevelTables.swingCoins[pattern][0].length;
			break;
		case 2:
			rows = (byte) LevelTables.flightCoins[pattern].length;
			cols = (byte) LevelTables.flightCoins[pattern][0].length;
			break;
		case 3:
			rows = (byte) LevelTables.fastRunCoins[pattern].length;
			cols = (byte) LevelTables.fastRunCoins[pattern][0].length;
			break;
		case 4:
			rows = (byte) LevelTables.enemyCoins[pattern].length;
			cols = (byte) LevelTables.enemyCoins[pattern][0].length;
			break;
		case 5:
			rows = (byte) LevelTables.boostPad[pattern].length;
			cols = (byte) LevelTables.boostPad[pattern][0].length;
			break;
		default:
			break;
		}
		// Cells are row-major: with cols 3, index 7 maps to row 2, column 1.
		int total = rows * cols;
		cells = new boolean[total];
		for (int i = 0; i < total; i++) {
			switch (kind) {
			case 0:
				cells[i] = LevelTables.airCoins[pattern][i / cols][i % cols];
				break;
			case 1:
				cells[i] = LevelTables.swingCoins[pattern][i / cols][i % cols];
				break;
			case 2:
				cells[i] = LevelTables.flightCoins[pattern][i / cols][i % cols];
				break;
			case 3:
				cells[i] = LevelTables.fastRunCoins[pattern][i / cols][i % cols];
				break;
			case 4:
				cells[i] = LevelTables.enemyCoins[pattern][i / cols][i % cols];
				break;
			case 5:
				cells[i] = LevelTables.boostPad[pattern][i / cols][i % cols];
				break;
			default:
				break;
			}
			if (cells[i]) {
				// Indices are stored as decimal strings and parsed back in collide. Collected
				// cells stay listed but are skipped, because cells[i] turns false.
				activeCells.addElement(i + "");
			}
		}
	}

	public void collide(int dt, Box[] mask) {
		sprite.advance(dt);
		// The grid scrolls twice as fast while the player is in state 11.
		originX -= RunnerCanvas.gameSpeed * (RunnerCanvas.player.state == 11 ? 2 : 1);
		for (int k = 0; k < activeCells.size(); k++) {
			int i = Integer.parseInt(activeCells.elementAt(k).toString());
			int cellX = originX + i % cols * 40;
			int cellY = originY + i / cols * 25;
			for (int a = 0; a < mask.length; a++) {
				// Each active cell is tested as a 40x40 area against every mask box; checking
				// cells[i] again stops a second box from counting the same cell.
				if (cells[i] && mask[a].overlaps(cellX, cellY, 40, 40)) {
					if (cells[i] && kind != 5) {
						RunnerCanvas.tokensEarned++;
					}
					cells[i] = false;
					// Touching a boost pad resets the phase timer, sets the speed to 16 and puts
					// the player into state 10 on clip 15 from segment 5; pads award no token.
					if (kind == 5) {
						RunnerCanvas.phaseTimer = 0;
						RunnerCanvas.gameSpeed = 0x10;
						RunnerCanvas.player.state = 10;
						RunnerCanvas.player.animator.setFrame(15);
						RunnerCanvas.player.animator.setSegment(5);
					}
				}
			}
		}
		// The layout is removed once one cell width past its right edge is off-screen: with cols
		// 3, that happens when originX drops below -160.
		if (originX + cols * 40 + 40 < 0) {
			RunnerCanvas.layouts.removeElement(this);
		}
	}

	public void paint(Graphics g) {
		for (int i = 0; i < rows * cols; i++) {
			if (cells[i]) {
				int row = i / cols;
				int col = i % cols;
				// All cells share one Animation, so its position is rewritten before each draw.
				sprite.setX(originX + col * 40);
				sprite.setY(originY + row * 25);
				sprite.paint(g);
			}
		}
	}
}
