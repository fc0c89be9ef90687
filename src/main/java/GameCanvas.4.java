/*
 * A tile-based game screen whose updateState method branches on the stage field once per frame,
 * then draws onto the shared graphics object and moves units. Each stage shows one view: the map,
 * a battle, a dialog or a menu panel. The units array holds every actor: row 0 is the player and
 * rows 1 to unitCount are the others. Handlers move the game on by assigning stage directly or by
 * calling setNextScene, and most of them reset actionLatch. Owned items are kept in flagValues by
 * item id; the map, item and dialog screens all read it, and showItemDialog writes it.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable
{
	Thread thread = null;
	boolean running = true;
	boolean suspended = false;
	boolean paused3 = false;
	int frameTicks = 0;
	Graphics graphics = null;
	int animFrame = 0;
	int blinkPhase = 0;
	int cursor = 0;
	int mode = 0;
	int state = 0;
	/**
	 * Selects the branch of updateState: 0 is the map, 6 to 8 form the battle sequence, and 101 to
	 * 105 are the menu panels.
	 */
	int stage;
	/**
	 * Face 0, style 0 and size 8 are the system face, plain style and small size of the MIDP Font
	 * constants.
	 */
	static final Font FONT = Font.getFont(0, 0, 8);
	int fontHeight = FONT.getHeight();
	/**
	 * Width of one CJK glyph, used to size the frames around the two-character button labels.
	 */
	int charWidth = FONT.stringWidth("酷");
	/**
	 * Current level index, from 0 to 9; stage2 / 2 picks one of five bosses, so each boss covers
	 * two levels.
	 */
	int stage2 = 0;
	/**
	 * Highest stage2 reached so far; the map panel hides its right arrow once the selection equals
	 * it.
	 */
	int itemCount = 0;
	int cellIndex = 0;
	int frameInterval = 0;
	int tick = 0;
	int actionLatch = 0;
	int offsetY;
	/**
	 * Selected button of the save dialog: 0 is the left label, 1 is the right label.
	 */
	int dialogChoice = 1;
	int stepCount = 0;
	int moveCount = 0;
	/**
	 * Drives a four-frame sequence 1, 2, 3, 0 in the map stage; step 3 refills the player's hit
	 * points.
	 */
	int levelUpPending = 0;
	Random random = null;
	int[] moveDelta = {0, 0};
	// item ids of every level, in level order
	int[] levelItems = {0, 5, 15, 19, 10, 16, 17, 1, 11, 18, 24, 6, 20, 21, 22, 23, 25, 12, 27, 28, 29, 2, 7, 26, 30, 31, 13, 32,
			36, 38, 3, 8, 33, 34, 35, 37, 4, 42, 43, 44, 9, 14, 39, 40, 41};
	// per level: start index into levelItems, and the number of items
	int[][] levelItemRanges = {{0, 4, 7, 11, 17, 21, 26, 30, 36, 40}, {4, 3, 4, 6, 4, 5, 4, 6, 4, 5}};
	int[] positionBuffer = {0, 0};
	/**
	 * Map cell of the player for the current level, compared with the map panel's grid column and
	 * row.
	 */
	int[] coords;
	/**
	 * Entries 0 and 1 are the item-grid cursor column and row; entry 2 is the level selected on
	 * the map panel.
	 */
	int[] cursorPos;
	int gold;
	int[] statusEffects;
	int[][] mapTiles;
	int[][] tileMap;
	int encounterType;
	/**
	 * Per unit: column 0 indexes the stat tables with a base of one, columns 1 and 2 are tile x
	 * and y, column 3 is the facing (0 to 3), column 4 is hit points and column 5 is a status (1
	 * and 8 allow movement).
	 */
	int[][] units;
	int level;
	int[] stats;
	int gold2;
	int unitCount;
	int enemyCount;
	int[][] unitStats;
	int[][] bossStats;
	int[][] blockers;
	/**
	 * Slots 0 to 3 hold an item id plus one, with 0 meaning empty; slot 4 holds a special-move
	 * index with the same base of one.
	 */
	int[] equipSlots;
	/**
	 * Indexed by item id (0 to 49); a nonzero value means the item is owned.
	 */
	int[] flagValues;
	int animCounter;
	String[] itemNames;
	int[] damageTable;
	int[] armorBonus;
	int[] accessoryBonus;
	int[] itemLevels;
	int delay;
	Image labelImage;
	Image markerImage;
	Image buttonImage;
	Image boardImage;
	Image logoImage;
	int[][] boardSprites;
	int[][] markerSprites;
	boolean dirtyBoard;
	boolean dirtyPanel;
	boolean dirtyStatus;
	boolean dirtyMap;
	Image iconImage;
	String[] skillNames;
	String[] cityNames;
	int endingStep;
	int endingTimer;
	int bonusCount;
	boolean eventPending;
	int[] unlockFlags;
	String[] hintTexts;

	/**
	 * Called once per frame; it draws the current stage and advances it, so every branch must
	 * redraw what it needs.
	 */
	private void updateState() {
		int index = 0;
		int count = 0;
		// When flagValues[37] is 1, the player regains one hit point per frame while cursor is 2,
		// up to the maximum stats[0].
		switch (flagValues[37]) {
		case 0:
			break;
		case 1:
			if (units[0][4] < stats[0] && cursor == 2) {
				units[0][4]++;
			}
			break;
		}
		switch (stage) {
		case 0: // normal map state
			paintScreen();
			switch (levelUpPending) {
			case 0:
				// A status effect costs 2 hit points per frame unless the item stored as 34 in
				// slot 3 is equipped.
				if (statusEffects[1] == 1 && equipSlots[3] != 34) {
					units[0][4] -= 2;
				}
				// roughly half the time, update each active unit
				if (unitCount > 0) {
					for (int unit = 1; unit <= unitCount; ++unit) {
						// The random test passes on about half the frames, so units move at about
						// half the player's rate.
						if (units[unit][4] > 0 && (units[unit][5] == 1 || units[unit][5] == 8) && Math.abs(random.nextInt()) % 2 == 1) {
							updateUnit(unit);
						}
					}
				}
				advanceMovers();
				drawSidePanel();
				// health bars of the active units
				graphics.setColor(16711680);
				for (int unit = 1; unit <= unitCount; ++unit) {
					if (units[unit][4] > 0) {
						// Health bar length is hit points in tenths of the unit's maximum; 50 of
						// 100 gives 5, so the loop adds dots for bars 1 to 4 after the first dot.
						graphics.drawRect(33 + units[unit][1] * 15, 35 + units[unit][2] * 15, 1, 1);
						for (int bar = 1; bar < units[unit][4] * 10
								/ unitStats[units[unit][0] - 1][0]; ++bar) {
							graphics.drawRect(33 + bar + units[unit][1] * 15 - 2, 35 + units[unit][2] * 15, 1, 1);
						}
					}
				}
				resolveTile();
				// bonusCount indexes hintTexts, so hints stop at 10; a pending event moves to
				// stage 10, which shows that hint.
				if (bonusCount < 10) {
					if (eventPending) {
						stage = 10;
						eventPending = false;
					}
					drawEventHints();
				}
				break;
			case 1:
				drawSidePanel();
				actionLatch = 1;
				++levelUpPending;
				break;
			case 2:
				drawSidePanel();
				++levelUpPending;
				// Step 2 shows the level-up label above the player and queues scene 8 through
				// setNextScene.
				drawSprite(boardImage, 33 + units[0][1] * 15, 56 + units[0][2] * 15, boardSprites[9][0], boardSprites[9][1],
						boardSprites[9][2], boardSprites[9][3], 3, 0, 5);
				drawOutlinedText("升级", 33 + units[0][1] * 15 + 10, 56 + units[0][2] * 15, 20, 16777215, 16711680);
				actionLatch = 1;
				setNextScene(8);
				break;
			case 3:
				drawSidePanel();
				actionLatch = 0;
				drawSprite(boardImage, 33 + units[0][1] * 15, 56 + units[0][2] * 15, boardSprites[9][0], boardSprites[9][1],
						boardSprites[9][2], boardSprites[9][3], 3, 0, 5);
				drawOutlinedText("升级", 33 + units[0][1] * 15 + 10, 56 + units[0][2] * 15, 20, 16777215, 16711680);
				units[0][4] = stats[0];
				levelUpPending = 0;
				break;
			}
			break;
		case 2:
			paintScreen();
			moveSelection();
			break;
		case 3: // save dialog state
			drawSaveDialog(0);
			break;
		case 4: // item dialog state
			showItemDialog();
			break;
		case 6: // battle entry state, plays the animation then sets up the encounter
			// Frames 0 to 5 flash the board black and white, frames 6 to 9 only wait, and frame 10
			// redraws the board and enters the encounter stage 7.
			switch (animFrame) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if (animFrame % 2 == 0) {
					graphics.setColor(0);
				}
				else {
					graphics.setColor(16777215);
				}
				graphics.fillRect(28, 51, 105, 106);
				// Facing 3 reuses sprite row 1 (3 - 3/3*2), shifts x by one and passes 1 instead
				// of 0 as the second-to-last argument; facings 0 to 2 use their own rows.
				drawSprite(boardImage, 35 + units[0][3] / 3 + units[0][1] * 15,
						58 + units[0][2] * 15,
						boardSprites[units[0][3] - units[0][3] / 3 * 2][0],
						boardSprites[units[0][3] - units[0][3] / 3 * 2][1],
						boardSprites[units[0][3] - units[0][3] / 3 * 2][2],
						boardSprites[units[0][3] - units[0][3] / 3 * 2][3], 3,
						units[0][3] / 3, 5);
				++animFrame;
				// The boss setup runs on every flash frame but writes the same values each time,
				// so repeating it is harmless; hit points are bossStats[boss][0] times 100.
				units[1][0] = 10 + stage2 / 2;
				units[1][1] = 3;
				units[1][2] = 2;
				units[1][3] = 2;
				units[1][4] = bossStats[stage2 / 2][0] * 100;
				units[1][5] = 1;
				// Boss 2 leaves moveDelta as it was; the others start moving with the step (-1,
				// 1).
				switch (stage2 / 2) {
				case 0:
				case 1:
				case 3:
				case 4:
					moveDelta[0] = -1;
					moveDelta[1] = 1;
					break;
				}
				unitCount = 1;
				blockers[0][1] = 0;
				enemyCount = 2;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
				++animFrame;
				break;
			case 10:
				drawMenuGrid();
				drawTerrain();
				updateEvents();
				drawSprite(boardImage, 35 + units[0][3] / 3 + units[0][1] * 15,
						58 + units[0][2] * 15,
						boardSprites[units[0][3] - units[0][3] / 3 * 2][0],
						boardSprites[units[0][3] - units[0][3] / 3 * 2][1],
						boardSprites[units[0][3] - units[0][3] / 3 * 2][2],
						boardSprites[units[0][3] - units[0][3] / 3 * 2][3], 3,
						units[0][3] / 3, 5);
				stage = 7;
				animCounter = 0;
				units[0][5] = 1;
				actionLatch = 0;
				break;
			}
			break;
		case 7: // encounter state, the enemy's behaviour depends on the level
			paintScreen();
			drawMenuGrid();
			drawTerrain();
			// Boss 1 wanders on about half the frames, boss 3 chases, boss 4 runs updateAi, and
			// bosses 0 and 2 rely on advanceMovers alone.
			switch (stage2 / 2) {
			case 1:
				if (units[1][5] == 1) {
					if (Math.abs(random.nextInt()) % 2 == 0) {
						wander();
					}
				}
				break;
			case 3:
				if (units[1][5] == 1) {
					chase();
				}
				break;
			case 4:
				updateAi();
				break;
			}
			advanceMovers();
			drawSidePanel();
			drawHealthBar();
			resolveTile();
			actionLatch = 0;
			break;
		case 8:
			// animFrame is incremented after the switch, so frame 0 shows the defeat message,
			// frame 1 draws nothing here and frame 2 ends the battle.
			switch (animFrame) {
			case 0:
				drawPanelBorder();
				graphics.setColor(16777215);
				// Boss rewards are item ids 45 to 49; the icon x is 9 times the id because icons
				// are 9 px apart in the strip.
				graphics.drawString("杀死" + itemNames[45 + stage2 / 2], 82, 81, 17);
				drawSprite(buttonImage, 82, 101, 9 * (45 + stage2 / 2), 0, 9, 9, 17, 0, 2);
				setNextScene(7);
				break;
			case 2:
				// stage2 of 8 or 9 gives boss 4, the last one, so the ending starts instead of a
				// return to the map.
				if (stage2 / 2 == 4) {
					// last level beaten: show the ending
					state = 7;
					try {
						// If the logo image fails to load, the exception is ignored and logoImage
						// keeps its earlier value.
						logoImage = Image.createImage("/logo3.png");
					}
					catch (Exception e) {
					}
					endingStep = 1;
					endingTimer = 0;
					animFrame = 0;
					delay = 30;
					break;
				}
				// Otherwise tile (3, 3) is set to 5, the map stage resumes with no other units,
				// and the game is saved.
				tileMap[3][3] = 5;
				stage = 0;
				unitCount = 0;
				drawBoard();
				delay = 150;
				saveGame();
				break;
			}
			++animFrame;
			break;
		case 10: // hint message state
			drawPanelBorder();
			drawWrappedText(hintTexts[bonusCount], 10, 21, 95);
			break;
		case 12:
			// Event key is level*100 + x*10 + y; level 3 at (2, 4) gives 324, which stays unique
			// while both coordinates are below 10.
			drawEventPanel(stage2 * 100 + coords[0] * 10 + coords[1]);
			break;
		case 13:
			stage = 0;
			actionLatch = 0;
			units[0][5] = 1;
			setNextScene(5);
			break;
		case 14:
			drawScene();
			break;
		case 22:
			drawEquipCompleted();
			break;
		case 101: // status, item and map panels
		case 102:
		case 103:
			paintScreen();
			drawPanel();
			break;
		case 104:
			paintScreen();
			drawItemDetail();
			break;
		case 105:
			paintScreen();
			drawMapLegend();
			break;
		}
	}

	private void showItemDialog() {
		// the tile the player is facing
		switch (units[0][3]) {
		case 0:
			cellIndex = tileMap[units[0][2] - 1][units[0][1]];
			break;
		case 1:
			cellIndex = tileMap[units[0][2]][units[0][1] - 1];
			break;
		case 2:
			cellIndex = tileMap[units[0][2] + 1][units[0][1]];
			break;
		case 3:
			cellIndex = tileMap[units[0][2]][units[0][1] + 1];
			break;

		}
		// mark the item on that tile as obtained
		flagValues[cellIndex - 50] = 1;
		// Tile 65 additionally calls markTile.
		if (cellIndex == 65) {
			markTile();
		}
		drawPanelBorder();
		graphics.setColor(13038073);
		graphics.fillRoundRect(74, 81, 11, 11, 4, 4);
		drawSprite(buttonImage, 75, 82, 9 * (cellIndex - 50), 0, 9, 9, 20, 0, 2);
		graphics.setColor(16777215);
		
		graphics.drawString("" + itemNames[cellIndex - 50], 82, 98, 17);
		graphics.setColor(299771);
		graphics.drawRoundRect(82 - fontHeight - 5, 122, 2 * charWidth + 10 + 4,
				fontHeight + 1, 7, 7);
		graphics.setColor(16777215);
		graphics.drawString("确定", 82, 124, 17);
		actionLatch = 0;
	}

	/**
	 * Page 0 draws both labels in grey and then redraws the selected one in cyan inside a frame;
	 * page 1 confirms and queues scene 7.
	 */
	private void drawSaveDialog(int page) {
		drawPanelBorder();
		graphics.setColor(16777215);
		switch (page) {
		case 0:
			graphics.drawString("-生命恢复了-", 82, 104, 33);
			switch (dialogChoice) {
			case 0:
				graphics.setColor(299771);
				graphics.drawRoundRect(73 - 2 * charWidth - 2, 123,
						2 * charWidth + 4, fontHeight, 7, 7);
				break;
			case 1:
				graphics.setColor(299771);
				graphics.drawRoundRect(90, 123, 4 + 2 * charWidth, fontHeight, 7, 7);
				break;
			}
			graphics.setColor(12632256);
			graphics.drawString("保存", 73, 124, 24);
			graphics.drawString("返回", 93, 124, 20);
			if (dialogChoice == 0) {
				graphics.setColor(65535);
				graphics.drawString("保存", 73, 124, 24);
			} else if (dialogChoice == 1) {
				graphics.setColor(65535);
				graphics.drawString("返回", 93, 124, 20);
			}
			break;
		case 1:
			graphics.setColor(16777215);
			graphics.drawString("-保存成功-", 82, 101, 17);
			setNextScene(7);
			break;
		}
		actionLatch = 0;
	}

	private void moveSelection() {
		drawTerrain();
		drawSprite(boardImage, 35 + units[0][1] * 15, 58 + units[0][2] * 15,
				boardSprites[units[0][3] - units[0][3] / 3 * 2][0],
				boardSprites[units[0][3] - units[0][3] / 3 * 2][1],
				boardSprites[units[0][3] - units[0][3] / 3 * 2][2],
				boardSprites[units[0][3] - units[0][3] / 3 * 2][3], 3,
				units[0][3] / 3, 5);
		// encounterType 0 goes back one level and 1 goes forward one level; both reload the level
		// before the grid, map and board are rebuilt.
		switch (encounterType) {
		case 0:
			--stage2;
			loadLevel(stage2);
			break;
		case 1:
			++stage2;
			// When unlockFlags[7] is clear, entering a new level sets the hint to 7, so hint 7 can
			// appear.
			if (unlockFlags[7] == 0) {
				bonusCount = 7;
			}
			if (stage2 >= itemCount) {
				itemCount = stage2;
			}
			loadLevel(stage2);
			break;
		}
		loadStageGrid(stage2);
		loadMap(0);
		drawBoard();
		clearDirtyFlags();
		stage = 0;
		actionLatch = 0;
		// The dirty flags are cleared and frameTicks restarts at 0 with paused3 set, so the new
		// level starts from a fresh state.
		paused3 = true;
		frameTicks = 0;
	}

	private void clearDirtyFlags() {
		dirtyBoard = false;
		dirtyPanel = false;
		dirtyStatus = false;
		dirtyMap = false;
	}

	private void drawPanel() {
		int n = 0;
		int n2 = 0;
		int offsetX = 0;
		int offsetTop = 0;
		switch (stage) {
		case 101: // status panel
			graphics.setColor(0);
			graphics.drawString("状　态", 88, 53, 17);
			graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
			drawSprite(boardImage, 53, 52 + fontHeight + 10 + 15,
					boardSprites[0 + 2 + blinkPhase * 3][0],
					boardSprites[0 + 2 + blinkPhase * 3][1],
					boardSprites[0 + 2 + blinkPhase * 3][2],
					boardSprites[0 + 2 + blinkPhase * 3][3], 3, 0, 5);
			graphics.setColor(8454143);
			graphics.fillRoundRect(47, 52 + fontHeight + 2, 11, 11, 5, 5);
			graphics.fillRoundRect(47, 52 + fontHeight + 2 + 27 + 10, 11, 11, 5, 5);
			graphics.fillRoundRect(33, 52 + fontHeight + 2 + 15, 11, 11, 5, 5);
			graphics.fillRoundRect(62, 52 + fontHeight + 2 + 15, 11, 11, 5, 5);
			graphics.setColor(255);
			graphics.drawRoundRect(47, 52 + fontHeight + 2, 11, 11, 5, 5);
			graphics.drawRoundRect(47, 52 + fontHeight + 2 + 27 + 10, 11, 11, 5, 5);
			graphics.drawRoundRect(33, 52 + fontHeight + 2 + 15, 11, 11, 5, 5);
			graphics.drawRoundRect(62, 52 + fontHeight + 2 + 15, 11, 11, 5, 5);
			// icons of the equipped items around the player
			for (int slot = 0; slot < 4; ++slot) {
				if (equipSlots[slot] != 0) {
					switch (slot) {
					case 0:
						offsetX = 6;
						offsetTop = 34;
						break;
					case 1:
						offsetX = 35;
						offsetTop = 34;
						break;
					case 2:
						offsetX = 20;
						offsetTop = 19;
						break;
					case 3:
						offsetX = 20;
						offsetTop = 56;
						break;
					}
					drawSprite(buttonImage, 28 + offsetX, 51 + offsetTop, 9 * (equipSlots[slot] - 1), 0, 9, 9, 20, 0, 2);
				}
			}
			graphics.setColor(0);
			graphics.fillRoundRect(30, 130, 49, 27, 7, 7);
			graphics.setColor(8454143);
			graphics.drawRoundRect(30, 130, 49, 27, 7, 7);
			for (int row = 0; row < 7; ++row) {
				drawSprite(labelImage, 82, 69 + row * 13, 22 * row, 0, 22, 10, 20, 0, 1);
			}
			drawNumber(level, 79, 20);
			// From level 99 the second value is shown as the fixed number 999.
			if (level < 99) {
				drawNumber(gold2, 79, 33);
			}
			else {
				drawNumber(999, 79, 33);
			}
			drawSprite(iconImage, 122, 84, 50, 0, 7, 7, 20, 0, 2);
			drawNumber(999, 103, 33);
			drawNumber(units[0][4], 79, 46);
			drawNumber(stats[0], 103, 46);
			drawSprite(iconImage, 122, 97, 50, 0, 7, 7, 20, 0, 2);
			drawNumber(gold, 79, 59);
			drawSprite(iconImage, 122, 110, 50, 0, 7, 7, 20, 0, 2);
			drawNumber(10, 103, 59);
			cellIndex = 0;
			// The shown attack adds the weapon bonus (slot 0 ids 1 to 5 index damageTable from 0)
			// and the armor bonus (slot 1 from id 6); defence adds the accessory bonus (slot 2
			// from id 11).
			if (equipSlots[0] != 0) {
				cellIndex += damageTable[equipSlots[0] - 1];
			}
			if (equipSlots[1] != 0) {
				cellIndex += armorBonus[equipSlots[1] - 6];
			}
			drawNumber(stats[1] + cellIndex, 79, 72);
			cellIndex = 0;
			if (equipSlots[2] != 0) {
				cellIndex = accessoryBonus[equipSlots[2] - 11];
			}
			drawNumber(stats[2] + cellIndex, 79, 85);
			drawSprite(labelImage, 30, 118, 154, 0, 22, 10, 20, 0, 1);
			// the equipped special move and its level, if any
			if (equipSlots[4] > 0) {
				graphics.setColor(16711680);
				graphics.drawString(skillNames[equipSlots[4] - 1], 55, 138, 17);
				drawNumber(itemLevels[equipSlots[4] - 1], 79, 98);
				drawArrow(31, 142, 2, 16776960, 5, false);
				drawArrow(73, 142, 3, 16776960, 5, false);
			}
			else {
				graphics.setColor(16711680);
				graphics.drawString("无绝招", 55, 138, 17);
				drawNumber(0, 79, 98);
			}
			break;
		case 102: // item panel
			graphics.setColor(0);
			graphics.drawString("物　品", 88, 53, 17);
			graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
			graphics.setColor(16728002);
			graphics.drawRect(69, 71, 36, 10);
			graphics.setColor(16613639);
			graphics.drawRect(34, 83, 34, 58);
			graphics.setColor(433919);
			graphics.drawRect(70, 83, 70, 46);
			graphics.setColor(56580);
			graphics.drawRect(70, 131, 70, 10);
			cellIndex = 0;
			for (int row = 0; row < 5; ++row) {
				// Item id is col * 5 + row, so each grid column holds five consecutive ids; column
				// 2, row 3 is id 13, with its icon at x = 117.
				for (int col = 0; col < 9; ++col) {
					if (flagValues[col * 5 + row] != 0) {
						++cellIndex;
						drawSprite(buttonImage, 35 + col * 12, 84 + row * 12, 9 * (col * 5 + row), 0, 9, 9, 20, 0, 1);
						// circle the equipped items
						if (equipSlots[0] == col * 5 + row + 1 || equipSlots[1] == col * 5 + row + 1
								|| equipSlots[2] == col * 5 + row + 1 || equipSlots[3] == col * 5 + row + 1) {
							graphics.setColor(16711680);
							graphics.drawArc(35 + col * 12 - 2, 84 + row * 12 - 2, 6, 6, 0, 360);
							graphics.setColor(16776960);
							graphics.drawArc(35 + col * 12 - 2 + 1, 84 + row * 12 - 2 + 1, 4, 4, 0, 360);
						}
					}
				}
				// Ids 45 to 49 are outside the 9 by 5 grid; they are counted here, and 46, 48 and
				// 49 are drawn in the top strip at 9 times their id.
				if (flagValues[45 + row] != 0) {
					++cellIndex;
				}
			}
			if (flagValues[46] != 0) {
				drawSprite(buttonImage, 70, 72, 414, 0, 9, 9, 20, 0, 2);
			}
			if (flagValues[48] != 0) {
				drawSprite(buttonImage, 83, 72, 432, 0, 9, 9, 20, 0, 2);
			}
			if (flagValues[49] != 0) {
				drawSprite(buttonImage, 95, 72, 441, 0, 9, 9, 20, 0, 2);
			}
			// selection frame
			graphics.setColor(255, 0, 0);
			graphics.drawRect(34 + 12 * cursorPos[0], 83 + 12 * cursorPos[1], 11, 11);
			break;
		case 103: // map panel
			graphics.setColor(0);
			graphics.drawString("地　图", 88, 53, 17);
			graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
			graphics.setColor(0);
			graphics.fillRect(28, 52 + fontHeight + 5, 77, 77);
			graphics.setColor(16776705);
			graphics.drawRect(28, 52 + fontHeight + 5, 77, 77);
			graphics.drawRect(107, 52 + fontHeight + 5, 41, 26);
			graphics.drawRect(107, 100, 41, 49);
			if (flagValues[15] != 0) {
				drawNumber(cursorPos[2] + 1, 88, 1 + fontHeight + 5 + 3);
				graphics.setColor(255);
				graphics.drawString(cityNames[cursorPos[2]], 128, 52 + fontHeight + 5 + 3 + 10, 17);
				if (cursorPos[2] == 0) {
					// The left arrow appears for every level after 0, and the right arrow appears
					// until the highest reached level.
					drawArrow(110 + 32 + blinkPhase, 52 + fontHeight + 5 + 3 + 10 + fontHeight / 2 - 3, 3,
							16711680, 7, false);
				}
				else {
					drawArrow(110 - blinkPhase, 52 + fontHeight + 5 + 3 + 10 + fontHeight / 2 - 3, 2,
							16711680, 7, false);
					if (cursorPos[2] != itemCount) {
						drawArrow(110 + 32 + blinkPhase, 52 + fontHeight + 5 + 3 + 10 + fontHeight / 2
								- 3, 3,
								16711680, 7, false);
					}
				}
			}
			else {
				graphics.setColor(0);
				graphics.drawString("地名", 128, 52 + fontHeight + 5 + 3 + 10 - 5, 17);
			}
			graphics.setColor(0);
			graphics.drawString("剩 余", 128, 102, 17);
			graphics.drawString("道 具", 128, 102 + fontHeight, 17);
			// draw map
			if (flagValues[15] != 0) {
				for (int col = 0; col < 5; ++col) {
					for (int row = 0; row < 5; ++row) {
						if (mapTiles[row][col] == 1) {
							drawMapCell(col, row);
							// The player marker blinks because it is drawn only in phase 0, and
							// only when the selected level is the current one; it moves 2 px
							// inside a 15-px cell for each tile step.
							if (coords[1] == row && coords[0] == col && stage2 == cursorPos[2] && blinkPhase == 0) {
								drawSprite(markerImage, 29 + col * 15 + units[0][1] * 2, 73 + row * 15 + units[0][2] * 2, markerSprites[42][0],
										markerSprites[42][1], markerSprites[42][2], markerSprites[42][3], 3, 0, 2);
							}
						}
					}
				}
			}
			else {
				graphics.setColor(16777215);
				graphics.drawString("-无地图-", 66, 106, 17);
			}
			// count the items of the selected level not yet obtained
			cellIndex = 0;
			// Level 2 starts at levelItems index 7 with 4 entries, so ids 1, 11, 18 and 24 are
			// checked; the ten ranges cover all 45 entries.
			for (int item = 0; item < levelItemRanges[1][cursorPos[2]]; ++item) {
				if (flagValues[levelItems[levelItemRanges[0][cursorPos[2]] + item]] == 0) {
					++cellIndex;
				}
			}
			if (flagValues[15] != 0) {
				drawNumber(cellIndex, 91, 51 + fontHeight + fontHeight + 4);
			}
			break;
		}
	}

	/**
	 * Each legend row is fontHeight below the previous one; the colored squares and marker sit at
	 * x 64, 5 px below each row's top so they line up with the text.
	 */
	private void drawMapLegend() {
		graphics.setColor(0);
		graphics.drawString("地图说明", 88, 53, 17);
		graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
		graphics.drawString("　：驿站", 88, 52 + fontHeight + 2, 17);
		graphics.drawString("　：水井", 88, 52 + fontHeight + 2 + fontHeight, 17);
		graphics.drawString("　：高僧", 88, 52 + fontHeight + 2 + fontHeight + fontHeight, 17);
		graphics.drawString("　：路人", 88, 52 + fontHeight + 2 + fontHeight + fontHeight + fontHeight, 17);
		graphics.drawString("　：玩家", 88, 52 + fontHeight + 2 + fontHeight
				+ fontHeight + fontHeight + fontHeight, 17);
		graphics.setColor(16711680);
		graphics.fillRect(64, 52 + fontHeight + 2 + 5, 4, 4);
		graphics.setColor(16776960);
		graphics.fillRect(64, 52 + fontHeight + 2 + fontHeight + 5, 4, 4);
		graphics.setColor(255);
		graphics.fillRect(64, 52 + fontHeight + 2 + fontHeight + fontHeight + 5, 4, 4);
		graphics.setColor(12583040);
		graphics.fillRect(64, 52 + fontHeight + 2 + fontHeight
				+ fontHeight + fontHeight + 5, 4, 4);
		drawSprite(markerImage, 64, 52 + fontHeight + 2 + fontHeight + fontHeight
				+ fontHeight + fontHeight + 5, markerSprites[42][0], markerSprites[42][1],
				markerSprites[42][2], markerSprites[42][3], 20, 0, 2);
	}
}
