/*
 * Runs enemy movement and the drawing of a 7 by 7 tile board on a Nokia full-screen canvas.
 * Enemies chase or wander toward unit 0, fire flying objects and strike when next to it, while
 * renderFrame layers the board, units, flying objects and effects. All state lives in shared int
 * arrays. A units row holds type, x, y, facing, a draw value, an action state and a hit direction,
 * and a blockers row (one per unit) holds a mover's kind, active flag, x, y and direction. Facing
 * is always 0 up, 1 left, 2 down, 3 right, and tile (x, y) has its corner at 28 + 15x, 51 + 15y
 * and its centre at 35 + 15x, 58 + 15y.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {

	Thread thread 		= null; // Thread of game

	/**
	 * Set together with state for the city-name banner drawn near the end of renderFrame.
	 */
	boolean paused2 	= false;
	boolean paused3 	= false;
	/**
	 * Counts banner draws; renderFrame resets it to 0 when it clears paused3.
	 */
	int state 			= 0;
	Graphics 			graphics 	  = null;
	DirectGraphics 		directGraphics= null;
	int animFrame = 0;
	/**
	 * Used as a row index into the frame tables, so it must stay a valid row for each of them.
	 */
	int blinkPhase = 0;
	int animPhase3 = 0;
	int animPhase6 = 0;
	int screenState = 0;

	/**
	 * Selects what renderFrame draws; stage 7 skips the board and shows only the effect, and stage
	 * 14 copies that layout when returnState is 7.
	 */
	int stage;
	/**
	 * Halved, it picks the effect kind in drawTarget, drawPieceAt and the ring effect; unhalved,
	 * it indexes cityNames.
	 */
	int stage2 	= 0;
	int itemCount = 0;
	int actionLatch = 0;
	int cursor;

	int dialogChoice 	= 1;
	int returnState = 0;

	int battleRound 	  = 0;
	/**
	 * At 2 or more, renderFrame draws neither unit 0 nor the effect drawn after it.
	 */
	int levelUpPending 	  = 0;

	Random random 		  = null;
	/**
	 * Reused by updateUnit as the sight range in tiles.
	 */
	int fadeStep 	= 0;
	/**
	 * Holds code 1 or 2 for x and 3 or 4 for y, so that their product in updateUnit names one of
	 * four diagonal quadrants.
	 */
	int[] moveDelta 		=  // Direction vector
		{0, 0};
	/**
	 * Holds board cells encoded as y * 7 + x; the ring effect reads the first eight.
	 */
	int[] hudData;
	int[][] layoutTable = {
		{0, 4, 7, 11, 17, 21, 26, 30, 36, 40},
		{4, 3, 4, 6, 4, 5, 4, 6, 4, 5}
	};
	/**
	 * Indexed [y][x], with both coordinates in 0..6.
	 */
	int[][] tileMap; // 7*7 TILE map
	int[] flags;
	int[][] units; // Units

	/**
	 * Units 1 through unitCount are drawn, so units needs unitCount + 1 rows.
	 */
	int unitCount; // Number of units
	/**
	 * Bounds every loop over blockers, so blockers needs at least enemyCount rows.
	 */
	int enemyCount;
	int[][] blockers; // Mover object
	int[] equipSlots;

	int animCounter; // Animation counters

	Image spriteSheet = null;
	Image tileImage = null;
	Image buttonImage = null;

	/**
	 * Each row of this and the other frame tables holds four values passed to drawSprite right
	 * after the image and position.
	 */
	int[][] buffTable = null;
	int[][] debuffTable; // Frames table
	int[][] altFrames; // Frames table
	int[][] selectFrames; // Frames table
	String[] 	cityNames;

	// Draws the effect sprite at unit 1
	private void drawTarget(){
			// Draws at unit 1's tile centre; kind 1 is moved up 18 and left 7. For example, unit 1
			// at (2, 3) puts it at 35 + 30 - 7 = 58, 58 + 45 - 18 = 85. Other kinds draw nothing.
			switch (stage2 / 2) {
				case 1:
					drawSprite(this.spriteSheet, 35 + (this.units[1][1] * 15) - 7, 58 + (this.units[1][2] * 15) - 18, this.selectFrames[2][0], this.selectFrames[2][1], this.selectFrames[2][2], this.selectFrames[2][3], 20, 0, 3);
					break;
				case 3:
					drawSprite(this.spriteSheet, 35 + (this.units[1][1] * 15), 58 + (this.units[1][2] * 15), this.altFrames[1][0], this.altFrames[1][1], this.altFrames[1][2], this.altFrames[1][3], 10, 0, 3);
					break;
				case 4:
					drawSprite(this.spriteSheet, 35 + (this.units[1][1] * 15), 58 + (this.units[1][2] * 15), this.debuffTable[1][0], this.debuffTable[1][1], this.debuffTable[1][2], this.debuffTable[1][3], 33, 0, 3);
					break;
			}
	}

	// Draws the effect sprite at unit 1, shifted by the given offset
	private void drawPieceAt(int x, int y) {
		// Works from the tile corner (28, 51) plus the caller's offset, instead of the centre used
		// by drawTarget.
		switch (stage2 / 2) {
			case 1:
				// When unit 0 and unit 1 share a tile, fixed rows 2 and 3 are stacked 15 pixels
				// apart in place of the blinking frame.
				if (this.units[0][1] == this.units[1][1] && this.units[0][2] == this.units[1][2]) {
					drawSprite(this.spriteSheet, 28 + x + (this.units[1][1] * 15) - 7, 51 + y + (this.units[1][2] * 15) - 18, this.selectFrames[2][0], this.selectFrames[2][1], this.selectFrames[2][2], this.selectFrames[2][3], 20, 0, 3);
					drawSprite(this.spriteSheet, 28 + x + (this.units[1][1] * 15) - 7, 51 + y + (this.units[1][2] * 15) - 18 + 15, this.selectFrames[3][0], this.selectFrames[3][1], this.selectFrames[3][2], this.selectFrames[3][3], 20, 0, 3);
				} else {
					drawSprite(this.spriteSheet, 28 + x + (this.units[1][1] * 15) - 7, 51 + y + (this.units[1][2] * 15) - 18, this.selectFrames[this.blinkPhase][0], this.selectFrames[this.blinkPhase][1], this.selectFrames[this.blinkPhase][2], this.selectFrames[this.blinkPhase][3], 20, 0, 3);
				}
				break;
			case 3:
				drawSprite(this.spriteSheet, 28 + x + (this.units[1][1] * 15) + 7, 51 + y + (this.units[1][2] * 15), this.altFrames[this.blinkPhase][0], this.altFrames[this.blinkPhase][1], this.altFrames[this.blinkPhase][2], this.altFrames[this.blinkPhase][3], 10, 0, 3);
				break;
			case 4:
				// Once animCounter passes 4 the frame stops blinking and stays on row 2.
				if (this.animCounter > 4) {
					drawSprite(this.spriteSheet, 28 + x + (this.units[1][1] * 15), 51 + y + (this.units[1][2] * 15), this.debuffTable[2][0], this.debuffTable[2][1], this.debuffTable[2][2], this.debuffTable[2][3], 33, 0, 3);
				} else {
					drawSprite(this.spriteSheet, 28 + x + (this.units[1][1] * 15), 51 + y + (this.units[1][2] * 15), this.debuffTable[this.blinkPhase][0], this.debuffTable[this.blinkPhase][1], this.debuffTable[this.blinkPhase][2], this.debuffTable[this.blinkPhase][3], 33, 0, 3);
				}
				break;
		}
	}

	// Compute units move actions
	private void updateUnit(int unit) {
		// Keeps 0 when the diagonal branch finds no matching facing, which makes the unit turn up.
		int dir = 0; // Direction

		// The range is tested per axis, so sight is a square: range 4 covers a 9 by 9 area around
		// unit 0.
		if (this.equipSlots[3] == 37) { // Select monster sight field
			this.fadeStep = 3;
		} else {
			this.fadeStep = 4;
		}

		// Check if unit is in sight range
		if (Math.abs(this.units[unit][1] - this.units[0][1]) <= this.fadeStep && Math.abs(this.units[unit][2] - this.units[0][2]) <= this.fadeStep) {
			// Same column: the switch value is unit 0's y minus this unit's y, so a negative value
			// means unit 0 is above.
			if (this.units[0][1] == this.units[unit][1]) { // X position is equal
				switch (this.units[0][2] - this.units[unit][2]) {
					case -6:
					case -5:
					case -4:
					case -3:
					case -2:
						// A unit not yet facing the target spends this call turning and moves only
						// on a later call.
						switch (checkTileFree(unit, 0)) { // Check tile
							case 0:
								if (this.units[unit][3] != 0) {                   // Change direction
									this.units[unit][3] = 0;
									break;
								}                                                // Move unit
								// Types 7 and 10 fire instead of stepping one time in three;
								// launchMover ignores the request while their slot is busy, so
								// they then stand still.
								switch (this.units[unit][0]) {
									case 7:
									case 10:
										if (Math.abs(this.random.nextInt()) % 3 == 1) {
											launchMover(unit);
										} else {
											moveUnit(unit);
											this.units[unit][5] = 2;
										}
										break;
									default:
										moveUnit(unit);
										this.units[unit][5] = 2;
								}
								break;
							case 1:
								// When blocked, a unit already facing the blocked way picks a
								// random facing; otherwise it tries to step along its current
								// facing.
								if (this.units[unit][3] == 0) { // Select new move direction
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								} else if (checkTileFree(unit, this.units[unit][3]) == 0) {
									moveUnit(unit);
									this.units[unit][5] = 2;
								} else {
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								}
						}
						break;
					// Adjacent: it turns first, then attacks when rollChance(50) returns 1 and
					// unit 0 is not in state 4. The attack puts unit 0 in state 6, records the
					// attacker's facing in units[0][6] and puts the attacker in state 4.
					case -1:
						if (this.units[unit][3] != 0) { // Attack
							this.units[unit][3] = 0;
						} else if (rollChance(50) == 1 && this.units[0][5] != 4) {
							this.units[0][5] = 6;
							this.units[0][6] = this.units[unit][3];
							this.units[unit][5] = 4;
							resolveAttack(unit);
						}
						break;
					case 1:
						if (this.units[unit][3] != 2) {   // Attack
							this.units[unit][3] = 2;
						} else if (rollChance(50) == 1 && this.units[0][5] != 4) {
							this.units[0][5] = 6;
							this.units[0][6] = this.units[unit][3];
							this.units[unit][5] = 4;
							resolveAttack(unit);
						}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						switch (checkTileFree(unit, 2)) { // Check tile
							case 0:
								if (this.units[unit][3] != 2) {                   // Change direction
									this.units[unit][3] = 2;
									break;
								}                                                // Move
								switch (this.units[unit][0]) {
									case 7:
									case 10:
										if (Math.abs(this.random.nextInt()) % 3 == 1) {
											launchMover(unit);
										} else {
											moveUnit(unit);
											this.units[unit][5] = 2;
										}
										break;
									default:
										moveUnit(unit);
										this.units[unit][5] = 2;
								}
								break;
							case 1:
								if (this.units[unit][3] == 2) { // Select new direction
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								} else if (checkTileFree(unit, this.units[unit][3]) == 0) {
									moveUnit(unit);
									this.units[unit][5] = 2;
								} else {
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								}
						}
				}
			} else if (this.units[0][2] == this.units[unit][2]) { // Y position is equal
				// Same row: the value is unit 0's x minus this unit's x, so a negative value means
				// unit 0 is to the left (facing 1).
				switch (this.units[0][1] - this.units[unit][1]) {
					case -6:
					case -5:
					case -4:
					case -3:
					case -2:
						switch (checkTileFree(unit, 1)) {
							case 0:
								if (this.units[unit][3] != 1) { // Change direction
									this.units[unit][3] = 1;
									break;
								}                                                // Move unit
								switch (this.units[unit][0]) {
									case 7:
									case 10:
										if (Math.abs(this.random.nextInt()) % 3 == 1) {
											launchMover(unit);
										} else {
											moveUnit(unit);
											this.units[unit][5] = 2;
										}
										break;
									default:
										moveUnit(unit);
										this.units[unit][5] = 2;
								}
								break;
							case 1:
								if (this.units[unit][3] == 1) { // Select new move direction
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								} else if (checkTileFree(unit, this.units[unit][3]) == 0) {
									moveUnit(unit);
									this.units[unit][5] = 2;
								} else {
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								}
						}
						break;
					case -1:
						if (this.units[unit][3] != 1) { // Attack
							this.units[unit][3] = 1;
						} else if (rollChance(50) == 1 && this.units[0][5] != 4) {
							this.units[0][5] = 6;
							this.units[0][6] = this.units[unit][3];
							this.units[unit][5] = 4;
							resolveAttack(unit);
						}
						break;
					case 1:
						if (this.units[unit][3] != 3) {   // Attack
							this.units[unit][3] = 3;
						} else if (rollChance(50) == 1 && this.units[0][5] != 4) {
							this.units[0][5] = 6;
							this.units[0][6] = this.units[unit][3];
							this.units[unit][5] = 4;
							resolveAttack(unit);
						}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						switch (checkTileFree(unit, 3)) { // Check tile
							case 0:
								if (this.units[unit][3] != 3) { // Change direction
									this.units[unit][3] = 3;
									break;
								}                                                // Choose type of move
								switch (this.units[unit][0]) {
									case 7:
									case 10:
										if (Math.abs(this.random.nextInt()) % 3 == 1) {
											launchMover(unit);
										} else {
											moveUnit(unit);
											this.units[unit][5] = 2;
										}
										break;
									default:
										moveUnit(unit);
										this.units[unit][5] = 2;
								}
								break;
							case 1:
								if (this.units[unit][3] == 3) { // Select new direction
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								} else if (checkTileFree(unit, this.units[unit][3]) == 0) { // Move
									moveUnit(unit);
									this.units[unit][5] = 2;
								} else {
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								}
						}
				}
			} else {
				// Both axes differ here, so both codes are always overwritten and no stale value
				// from an earlier call is read.
				if (this.units[0][1] - this.units[unit][1] > 0) {   // X vector
					this.moveDelta[0] = 1;
				} else if (this.units[0][1] - this.units[unit][1] < 0) {
					this.moveDelta[0] = 2;
				}

				if (this.units[0][2] - this.units[unit][2] > 0) { // Y vector
					this.moveDelta[1] = 3;
				} else if (this.units[0][2] - this.units[unit][2] < 0) {
					this.moveDelta[1] = 4;
				}

				// Products: 3 is right and below, 4 is right and above, 6 is left and below, 8 is
				// left and above. For example, unit 0 at (4, 1) and the unit at (2, 3) give codes
				// 1 and 4, product 4.
				switch (this.moveDelta[0] * this.moveDelta[1]) { // Select new direction
					// While facing up or left, it turns right with chance 1 in 5, else picks any
					// facing; any other facing leaves dir at 0.
					case 3:
						switch (this.units[unit][3]) {
							case 0:
							case 1:
								switch (Math.abs(this.random.nextInt()) % 5) {
									case 0:
										dir = 3;
										break;
									case 1:
									case 2:
									case 3:
									case 4:
										dir = Math.abs(this.random.nextInt()) % 4;
								}
						}
						break;
					// The remaining quadrants work the same way: a unit facing one of the two
					// listed ways gets the favoured turn (0 or 1) with chance 1 in 5.
					case 4:
						switch (this.units[unit][3]) {
							case 1:
							case 2:
								switch (Math.abs(this.random.nextInt()) % 5) {
									case 0:
										dir = 0;
										break;
									case 1:
									case 2:
									case 3:
									case 4:
										dir = Math.abs(this.random.nextInt()) % 4;
								}
						}
						break;
					case 6:
						switch (this.units[unit][3]) {
							case 0:
							case 3:
								switch (Math.abs(this.random.nextInt()) % 5) {
									case 0:
										dir = 1;
										break;
									case 1:
									case 2:
									case 3:
									case 4:
										dir = Math.abs(this.random.nextInt()) % 4;
								}
						}
						break;
					case 8:
						switch (this.units[unit][3]) {
							case 2:
							case 3:
								switch (Math.abs(this.random.nextInt()) % 5) {
									case 0:
										dir = 0;
										break;
									case 1:
									case 2:
									case 3:
									case 4:
										dir = Math.abs(this.random.nextInt()) % 4;
								}
						}
				}

				// A change of facing uses the whole call; the unit steps only when the chosen dir
				// matches its current facing.
				if (dir != this.units[unit][3]) { // Save new direction
					this.units[unit][3] = dir;
				} else if (checkTileFree(unit, this.units[unit][3]) == 0) { // Move
					moveUnit(unit);
					this.units[unit][5] = 2;
				} else {
					this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
				}
			}
		} else if (checkTileFree(unit, this.units[unit][3]) == 0) { // Move
			switch (this.units[unit][0]) {
				case 7:
				case 10:
					if (Math.abs(this.random.nextInt()) % 3 == 1) {
						launchMover(unit);
					} else {
						moveUnit(unit);
						this.units[unit][5] = 2;
					}
					break;
				default:
					moveUnit(unit);
					this.units[unit][5] = 2;
			}
		} else {
			this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
		}
	}

	// Launch mover subroutine
	private void launchMover(int unit) {
		// Each unit owns one mover slot at its own index; a new launch is ignored until
		// advanceMovers or renderFrame clears the active flag.
		if (this.blockers[unit][1] == 0) {
			this.blockers[unit][1] = 1;
			this.blockers[unit][2] = this.units[unit][1];
			this.blockers[unit][3] = this.units[unit][2];
			this.blockers[unit][4] = this.units[unit][3];

			// Kind is 0 for unit 0 and type / 5 for others, so type 7 gives kind 1 and type 10
			// gives kind 2.
			switch (unit) {
				case 0:
					this.blockers[unit][0] = 0;
					break;
				default:
					this.blockers[unit][0] = this.units[unit][0] / 5;
			}
		}
	}

	// Move unit subroutine
	private void moveUnit(int unit) {
		// Steps without bounds or occupancy checks, so callers test checkTileFree first; any other
		// facing value leaves the position unchanged.
		switch (this.units[unit][3]) {
			case 0:
				this.units[unit][2]--;
				break;
			case 1:
				this.units[unit][1]--;
				break;
			case 2:
				this.units[unit][2]++;
				break;
			case 3:
				this.units[unit][1]++;
		}
	}

	// Check if tile free subroutine
	private int checkTileFree(int unit, int direction) {
		// A direction outside 0..3 leaves pos at {0, 0}, so tile (0, 0) is tested.
		int[] pos = {0, 0}; // New position

		switch (direction) { // Compute new position
			case 0:
				pos[0] = this.units[unit][1];
				pos[1] = this.units[unit][2] - 1;
				break;
			case 1:
				pos[0] = this.units[unit][1] - 1;
				pos[1] = this.units[unit][2];
				break;
			case 2:
				pos[0] = this.units[unit][1];
				pos[1] = this.units[unit][2] + 1;
				break;
			case 3:
				pos[0] = this.units[unit][1] + 1;
				pos[1] = this.units[unit][2];
		}

		// Check if position is not out of range
		if (pos[0] >= 0 && pos[0] <= 6 && pos[1] >= 0 && pos[1] <= 6) {
			// Only tile values 0, 8, 15, 18, 33 and 49 can be entered; every other value blocks.
			switch (this.tileMap[pos[1]][pos[0]]) { // Check for objects
				case 0:
				case 8:
				case 15:
				case 18:
				case 33:
				case 49:
					// A passable tile still blocks if unit 0's active mover sits on it, or if
					// findObjectAt returns an index other than the asking unit.
					if (!(this.blockers[0][2] == pos[0] && this.blockers[0][3] == pos[1] && this.blockers[0][1] == 1) && findObjectAt(pos[0], pos[1], unit) == unit) {
						return 0; // TILE free
					}
					return 1; // TILE occupied
				default:
					return 1;
			}
		}
		return 1;
	}

	// Move flying objects one tile, dropping those that leave the board
	private void advanceMovers() {
		// Movers step every call they are active; leaving the board clears the active flag.
		for (int unit = 0; unit < this.enemyCount; ++unit) {
			if (this.blockers[unit][1] == 1) {
				switch (this.blockers[unit][4]) {
					case 0:
						// The coordinate is changed before the test. For example, x = 6 moving
						// right becomes 7, which exceeds 6 and clears the flag, while x stays 7.
						if (--this.blockers[unit][3] < 0) {
							this.blockers[unit][1] = 0;
						}
						break;
					case 1:
						if (--this.blockers[unit][2] < 0) {
							this.blockers[unit][1] = 0;
						}
						break;
					case 2:
						if (++this.blockers[unit][3] > 6) {
							this.blockers[unit][1] = 0;
						}
						break;
					case 3:
						if (++this.blockers[unit][2] > 6) {
							this.blockers[unit][1] = 0;
						}
				}
			}
		}
	}

	// Draw text with a one-pixel outline
	private void drawOutlinedText(String line, int x, int y, int anchor, int outlineColor, int fillColor) {
		// The four outline copies are drawn first so the fill copy, drawn last, covers their
		// centre.
		this.graphics.setColor(outlineColor);
		this.graphics.drawString(line, x - 1, y, anchor);
		this.graphics.drawString(line, x + 1, y, anchor);
		this.graphics.drawString(line, x, y - 1, anchor);
		this.graphics.drawString(line, x, y + 1, anchor);
		this.graphics.setColor(fillColor);
		this.graphics.drawString(line, x, y, anchor);
	}

	private void renderFrame() { // Render all
		int unused = 0;

		// Case 6 and the default both draw the board except in stage 7.
		switch (this.stage) {
			case 6:
				drawBoard();
				break;
			default:
				if (this.stage != 7) {
					drawBoard();
				}
		}

		drawSidePanel();

		// Effect depth follows rows: when unit 1 is on or above unit 0's row the effect is drawn
		// now, under unit 0; otherwise it is drawn after unit 0.
		switch (this.stage) { // Draw units
			case 7:
				if (this.units[1][2] <= this.units[0][2]) {
					animateEffect();
				}
				break;
			case 14:
				if (this.returnState == 7) {
					if (this.units[1][2] <= this.units[0][2]) {
						animateEffect();
					}
				} else {
					// A unit is drawn while its units[idx][4] is positive or its action state is
					// above 10.
					for (int idx = 1; idx <= this.unitCount; ++idx) {
						if (this.units[idx][4] > 0 || this.units[idx][5] > 10) {
							drawUnit(idx);
						}
					}
				}
				break;
			default:
				for (int idx = 1; idx <= this.unitCount; ++idx) {
					if (this.units[idx][4] > 0 || this.units[idx][5] > 10) {
						drawUnit(idx);
					}
				}
		}

		// The labelled block lets stages without the effect skip the later animateEffect call.
		drawPlayer: {
			if (this.levelUpPending < 2) {
				if (this.stage != 14) {
					drawUnit(0);
				}

				switch (this.stage) {
					case 7:
						break;
					case 14:
						if (this.returnState != 7) {
							break drawPlayer;
						}
						break;
					default:
						break drawPlayer;
				}

				if (this.units[1][2] > this.units[0][2]) {
					animateEffect();
				}
			}
		}

		// State only advances on frames where blinkPhase is 0, and paused3 clears only once state
		// exceeds 10.
		if (this.paused3) { // Show the outlined text for ten frames
			if (this.state < 10 && this.blinkPhase == 0) {
				// Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the name is centred on x = 82.
				drawOutlinedText(this.cityNames[this.stage2], 82, 61, 17, 4351997, 16777215);
				++this.state;
			}
			if (this.state > 10) {
				this.paused3 = false;
				this.state = 0;
			}
		}

		// The tile under unit 0 chooses an overlay drawn above the units.
		switch (this.tileMap[this.units[0][2]][this.units[0][1]]) {
			case 7:
				if (this.tileMap[this.units[0][2]][this.units[0][1]] == 6) {
					drawSprite(this.tileImage, 28 + this.units[0][1] * 15, 51 + (this.units[0][2] + 1) * 15, this.buffTable[43 + this.blinkPhase][0], this.buffTable[43 + this.blinkPhase][1], this.buffTable[43 + this.blinkPhase][2], this.buffTable[43 + this.blinkPhase][3], 20, 0, 5);
				}
				break;
			case 9:
			case 10:
				// Draws a fixed 9 by 9 region at 288, 0 of buttonImage, 3 pixels right of the tile
				// corner.
				drawSprite(this.buttonImage, 31 + this.units[0][1] * 15, 51 + this.units[0][2] * 15, 288, 0, 9, 9, 20, 0, 2);
				break;
			case 34:
				if (this.flags[1] == 1) {
					drawSprite(this.tileImage, 28 + this.units[0][1] * 15 + 3, 51 + this.units[0][2] * 15, this.buffTable[34][0], this.buffTable[34][1], this.buffTable[34][2], this.buffTable[34][3], 20, 0, 2);
				}
				break;
			case 35:
			case 41:
				drawSprite(this.tileImage, 28 + this.units[0][1] * 15, 51 + this.units[0][2] * 15, this.buffTable[27][0], this.buffTable[27][1], this.buffTable[27][2], this.buffTable[27][3], 20, 0, 2);
		}

		// Only active movers are read, and advanceMovers clears the flag for any mover that leaves
		// the board, so the tileMap index below stays within 0..6.
		for (int idx = 0; idx < this.enemyCount; ++idx) { // Draw flying object
			if (this.blockers[idx][1] == 1) {
				// A mover keeps flying unless it is on tile 1 or 2 or handleUnitAction returns 1.
				if (this.tileMap[this.blockers[idx][3]][this.blockers[idx][2]] != 1 && this.tileMap[this.blockers[idx][3]][this.blockers[idx][2]] != 2 && handleUnitAction(idx) != 1) {
					switch (this.blockers[idx][0]) {
						case 0:
							// Unit 0's mover uses row 24 for vertical travel and row 23, raised 5
							// pixels, for horizontal travel; the value after the anchor differs
							// between opposite directions.
							switch (this.blockers[0][4]) {
								case 0:
									drawSprite(this.tileImage, 35 + (this.blockers[0][2] * 15), 58 + (this.blockers[0][3] * 15), this.buffTable[24][0], this.buffTable[24][1], this.buffTable[24][2], this.buffTable[24][3], 3, 0, 2);
									break;
								case 1:
									drawSprite(this.tileImage, 35 + (this.blockers[0][2] * 15), 58 + (this.blockers[0][3] * 15) - 5, this.buffTable[23][0], this.buffTable[23][1], this.buffTable[23][2], this.buffTable[23][3], 3, 0, 2);
									break;
								case 2:
									drawSprite(this.tileImage, 35 + (this.blockers[0][2] * 15), 58 + (this.blockers[0][3] * 15), this.buffTable[24][0], this.buffTable[24][1], this.buffTable[24][2], this.buffTable[24][3], 3, 2, 2);
									break;
								case 3:
									drawSprite(this.tileImage, 35 + (this.blockers[0][2] * 15), 58 + (this.blockers[0][3] * 15) - 5, this.buffTable[23][0], this.buffTable[23][1], this.buffTable[23][2], this.buffTable[23][3], 3, 1, 2);
							}
							break;
						default:
							drawSprite(this.tileImage, 35 + (this.blockers[idx][2] * 15), 58 + (this.blockers[idx][3] * 15), this.buffTable[34][0], this.buffTable[34][1], this.buffTable[34][2], this.buffTable[34][3], 3, 0, 2);
 					}
				} else {
					// A stopped mover is cleared, plays sound 2 and draws the row 34 impact frame
					// where it stopped.
					this.blockers[idx][1] = 0;
					playSound(2);
					drawSprite(this.tileImage, 35 + (this.blockers[idx][2] * 15), 58 + (this.blockers[idx][3] * 15), this.buffTable[34][0], this.buffTable[34][1], this.buffTable[34][2], this.buffTable[34][3], 3, 0, 2);
				}
			}
		}

		switch (this.stage) { // Draw ring effect
			case 7:
				switch (this.stage2 / 2) {
					case 4:
						// The post-increment means counter values 6 to 10 enter with animCounter
						// already at 7 to 11, so the ring shows for five frames and the strike
						// happens on the last one.
						switch (this.animCounter++) {
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
								int hit = 0;
								for (int slot = 0; slot < 8; ++slot) {
									int phase;
									// Phase is 0 for animCounter 7 to 10, which draws rings, and 1
									// at 11, which draws the strike sprite.
									if ((phase = this.animCounter / 11) == 0) {
										this.graphics.setColor(65535);
										for (int lineX = 0; lineX < 7; ++lineX) {
											if (lineX > 3) {
												this.graphics.setColor(255);
											}
											// Seven ellipses, each one pixel smaller and shifted
											// one pixel; the first four use colour 65535 and the
											// last three use 255.
											this.graphics.drawArc(35 + (this.hudData[slot] % 7 * 15) - 7 + lineX, 66 + (this.hudData[slot] / 7 * 15) - 7 + lineX, 13 - lineX, 7 - lineX, 0, 360);
										}
									} else {
										drawSprite(this.spriteSheet, 35 + this.hudData[slot] % 7 * 15, 66 + this.hudData[slot] / 7 * 15, this.debuffTable[3][0], this.debuffTable[3][1], this.debuffTable[3][2], this.debuffTable[3][3], 33, 0, 3);
									}
									// The strike hits only at animCounter 11 and only if unit 0
									// stands on the slot's cell. For example, cell 23 is column 23
									// % 7 = 2 and row 23 / 7 = 3.
									if (this.animCounter == 11 && this.units[0][1] == this.hudData[slot] % 7 && this.units[0][2] == this.hudData[slot] / 7) {
										resolveAttack(1);
										this.units[0][5] = 9;
									}
								}
								// The sound plays once, after all eight slots are drawn.
								if (this.animCounter == 11) {
									playSound(6);
									break;
								}
						}
						break;
				}
			default:
		}
	}
}
