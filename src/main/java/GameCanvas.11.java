/*
 * Draws one game screen on a Nokia full-screen canvas. It draws a side panel of stat bars and menu
 * buttons, and a 7x7 room whose drawing also fills colliderTable with wall and floor codes. It
 * watches player_position to raise room events and draws blinking hint arrows for them. It saves
 * and loads progress as one record in the RMS store "trms", and loads tone and WAV sounds for
 * playback. Every draw goes through drawSprite, which needs graphics and directGraphics set first
 * and restores a full 176x208 clip after each frame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable {
	// Colors
	private final static int COLOR_BG = 0x000000;			 // panel background

	private final static int COLOR_BORDER = 0xc6c3ff;

	// Game variables
	Thread thread = null;
	boolean running = true;
	boolean gameOver = false;
	boolean paused2 = false;

	Graphics graphics = null;
	DirectGraphics directGraphics = null;
	int blinkPhase = 0;

	int stage;
	int charWidth = font.stringWidth("酷");
	int stage2 = 0;
	private final static int STAGE2_LEVEL1 = 0;
	private final static int STAGE2_LEVEL2 = 1;
	int damage = 0;
	int tmp1 = 0;
	/**
	 * Save block: flag is written in full by saveGame and read back in full by loadGame, so its
	 * length fixes the record layout; it must hold at least 88 slots, because saveGame writes up
	 * to index 87.
	 */
	int[] flag;
	/**
	 * Two parallel rows of ten: the first row ascends (0, 4, 7 … 40) and the second holds one
	 * count per column.
	 */
	int[][] item_select = {{0, 4, 7, 11, 17, 21, 26, 30, 36, 40}, {4, 3, 4, 6, 4, 5, 4, 6, 4, 5}};
	int[] item_cnt = {0, 0};
	int[] player_position;
	int[] auxValues;
	int item_count;
	int[] auxTable;
	int[] stateFlags;
	int[][] auxGrid;
	/**
	 * Per-cell codes for the 7x7 room that drawMenuGrid writes: 0 for open floor, 1 for side and
	 * bottom walls, 2 for the top row.
	 */
	int[][] colliderTable;
	int[][] actorStats;
	int player_level;
	int[] playerStatBase;
	int peli;
	int[] menuItem;
	int[] savedValues;
	int nextStage;
	Image tileImage;

	Image buttonImage;

	int[][] baseFrames;
	int[][] borderSprites;
	int[][] arrowFrames;
	int[][] effectFrames;

	Image imgIcon;
	String[] desc;
	int[][] mapTiles;
	int[][] specialMapTiles;
	int itemNumerator;
	boolean eventPending;
	int[] eventDone;
	byte[] mid_clear1;
	byte[] mid_title;

	private void drawSidePanel() {
		int lineX = 133;
		int lineY = 51;
		graphics.setColor(COLOR_BG); // background
		graphics.fillRect(lineX, lineY, 14, 104);
		graphics.setColor(COLOR_BORDER); // border
		graphics.drawRect(lineX, lineY, 14, 104);
		graphics.drawRect(lineX, lineY + 13, 14, 41);
		for (int i = 0; i < 4; i++) {
			graphics.setColor(0xf7b684);
			graphics.fillRect(lineX + 2, lineY + 56 + i * 12, 10, 10);
			graphics.setColor(COLOR_BORDER); // border
			graphics.drawRect(lineX + 2, lineY + 56 + i * 12, 10, 10);
		}
		// Draw side icons on the side panel
		drawSprite(imgIcon, lineX + 2, lineY + 14, 57, 0, 7, 7, Graphics.TOP | Graphics.LEFT, 0, 1);
		drawSprite(imgIcon, lineX + 2, lineY + 28, 64, 0, 8, 7, Graphics.TOP | Graphics.LEFT, 0, 1);
		drawSprite(imgIcon, lineX + 2, lineY + 43, 72, 0, 7, 7, Graphics.TOP | Graphics.LEFT, 0, 1);
		for (int i = 0; i < 4; i++) {
			if (menuItem[i] != 0) {
				// Button frames are 9 px wide in one strip, and value 0 means an empty slot, so
				// menuItem 3 takes source x 18. Only slots 0 to 3 are drawn, though saveGame
				// stores five.
				drawSprite(buttonImage, lineX + 3, lineY + 57 + i * 12, 9 * (menuItem[i] - 1), 0, 9, 9,
						Graphics.TOP | Graphics.LEFT, 0, 2);
			} // if
		} // for
		// Draw current player level
		drawNumber(player_level, 106, 3);
		// Red bars, scaled to 11 pixels
		tmp1 = actorStats[0][4] * 11 / playerStatBase[0];
		// The red bar scales actorStats[0][4] against playerStatBase[0] to at most 11 px; for
		// example 30 of 60 gives 30*11/60 = 5 pixels.
		for (int i = 0; i <= tmp1 - 1; i++) {
			graphics.setColor(255, 0, 0);
			graphics.fillRect(lineX + 2 + i, lineY + 21, 1, 2);
		} // for
		// Blue bars
		for (int i = 0; i <= item_count - 1; i++) {
			// One blue pixel is drawn per item, with no cap, so a large item_count runs past the
			// 14 px panel.
			graphics.setColor(0x0000FF);
			graphics.fillRect(lineX + 3 + i, lineY + 36, 1, 2);
		} // for
		// Green bars, one per hundred
		for (int i = 0; i < peli / 100; i++) {
			// Integer division draws one green pixel per full hundred, so peli 350 gives 3 pixels
			// and peli 99 gives none.
			graphics.setColor(0x00FF00);
			graphics.fillRect(lineX + 2 + i, lineY + 51, 1, 2);
		} // for
	}

	/// Draw map frame and floor ///
	private void drawMenuGrid() {
		// Draw left and right paths
		for (int i = 0; i < 7; i++) {
			// Frame sets are indexed by stage2 / 2, so stage2 values 0 and 1 share set 0.
			drawSprite(tileImage, 28, 51 + i * 15,
					borderSprites[stage2 / 2][0], borderSprites[stage2 / 2][1], borderSprites[stage2 / 2][2],
					borderSprites[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			drawSprite(tileImage, 39, 51 + i * 15,
					effectFrames[stage2 / 2][0], effectFrames[stage2 / 2][1], effectFrames[stage2 / 2][2],
					effectFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			// Draw right path
			drawSprite(tileImage, 118, 51 + i * 15,
					borderSprites[stage2 / 2][0], borderSprites[stage2 / 2][1], borderSprites[stage2 / 2][2],
					borderSprites[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			drawSprite(tileImage, 118, 51 + i * 15,
					effectFrames[stage2 / 2][0], effectFrames[stage2 / 2][1], effectFrames[stage2 / 2][2],
					effectFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			// Left and right columns are walls
			colliderTable[i][0] = 1;
			// Drawing and collision setup happen in the same pass, so colliderTable is only valid
			// after this method has run for the current stage2.
			colliderTable[i][6] = 1;
		} // for

		// Draw top and bottom paths
		for (int i = 0; i < 5; i++) {
			drawSprite(tileImage, 43 + i * 15, 51,
					borderSprites[stage2 / 2][0], borderSprites[stage2 / 2][1], borderSprites[stage2 / 2][2],
					borderSprites[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			drawSprite(tileImage, 43 + i * 15, 58,
					arrowFrames[stage2 / 2][0], arrowFrames[stage2 / 2][1], arrowFrames[stage2 / 2][2],
					arrowFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			drawSprite(tileImage, 43 + i * 15, 141,
					borderSprites[stage2 / 2][0], borderSprites[stage2 / 2][1], borderSprites[stage2 / 2][2],
					borderSprites[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			// Row 0 gets code 2 while row 6 gets 1, so the top and bottom edges can be told apart.
			colliderTable[0][i + 1] = 2;
			colliderTable[6][i + 1] = 1;

			// Fill middle area with open floor
			for (int j = 0; j < 5; j++) {
				// The inner 5x5 floor sits on a 15 px grid from (43, 66), and cell (j+1, i+1) is
				// cleared to 0 so it can be walked on.
				drawSprite(tileImage, 43 + i * 15, 66 + j * 15,
						baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2],
						baseFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
				colliderTable[j + 1][i + 1] = 0;
			} // for
		} // for
	}

	// Reads a 31x31 map from the resource, stopping at end of data
	private void loadMap(int mapIndex) {
		// The map goes into specialMapTiles only when stage is 103, and into mapTiles otherwise.
		// Any exception, such as a missing resource, is swallowed, which leaves the rest of the
		// array as it was.
		InputStream stream = null;
		try {
			stream = getClass().getResourceAsStream("/map" + (mapIndex + 1) + ".png");
			read:
			for (int row = 0; row < 31; row++) {
				for (int col = 0; col < 31; col++) {
					// One byte per tile in row-major order, so a 961-byte stream fills the whole
					// 31x31 grid.
					int value = stream.read();
					if (stage == 103) {
						specialMapTiles[row][col] = value;
						System.out.print(specialMapTiles[row][col] + ",");
					} else {
						mapTiles[row][col] = value;
						System.out.print(mapTiles[row][col] + ",");
					}
					// The -1 end marker is stored in the cell before the loop stops, so a short
					// stream leaves one -1 cell followed by old values.
					if (value == -1) {
						break read;
					}
				} // for
			} // for
		} catch (Exception e) {
			;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				;
			}
		}
	}

	// Marks an event as pending when the player reaches its room
	private void checkEvents() {
		// Each room maps to one event slot, and an event fires only while its eventDone entry is
		// 0. This method only sets eventPending and never clears it.
		if (stage2 == STAGE2_LEVEL1 && player_position[0] == 1 && player_position[1] == 0 && eventDone[1] == 0) {
			eventPending = true;
			itemNumerator = 1;
		}
		if (stage2 == STAGE2_LEVEL1 && player_position[0] == 1 && player_position[1] == 1 && eventDone[2] == 0) {
			eventPending = true;
			itemNumerator = 2;
		}
		if (stage2 == STAGE2_LEVEL1 && player_position[0] == 2 && player_position[1] == 0 && eventDone[3] == 0) {
			eventPending = true;
			itemNumerator = 3;
		}
		if (stage2 == STAGE2_LEVEL1 && player_position[0] == 3 && player_position[1] == 1 && eventDone[5] == 0) {
			eventPending = true;
			itemNumerator = 5;
		}
		if (stage2 == STAGE2_LEVEL1 && player_position[0] == 4 && player_position[1] == 3 && eventDone[6] == 0) {
			eventPending = true;
			itemNumerator = 6;
		}
		if (stage2 == STAGE2_LEVEL2 && player_position[0] == 4 && player_position[1] == 2 && eventDone[7] == 0) {
			eventPending = true;
			itemNumerator = 7;
		}
	}

	private void drawEventHints() {
		// Draw direction indicator arrow
		if (blinkPhase == 0) {
			// Arrows are drawn only when blinkPhase is 0, which makes them blink as blinkPhase
			// changes.
			switch (itemNumerator) {
				case 0:
					drawArrow(118, 93, 3, 0xFF0000, 15, true);
					// This case changes stage to 10 from inside drawing whenever eventDone[0] is
					// still 0.
					if (eventDone[0] == 0) {
						stage = 10;
					} // if
					break;
				case 1:
					if (stage2 == STAGE2_LEVEL1 && player_position[0] == 1 && player_position[1] == 0) {
						drawArrow(80, 141, 1, 0xFF0000, 15, true);
					} // if
					break;
				case 2:
					if (stage2 == STAGE2_LEVEL1 && player_position[0] == 1 && player_position[1] == 1
							&& eventDone[2] == 1) {
						drawArrow(118, 93, 3, 0xFF0000, 15, true);
					} // if
					if (stage2 == STAGE2_LEVEL1 && player_position[0] == 2 && player_position[1] == 1) {
						drawArrow(80, 66, 0, 0xFF0000, 15, true);
					} // if
					break;
				case 3:
					break;
				case 4:
					if (stage2 == STAGE2_LEVEL1 && player_position[0] == 2 && player_position[1] == 1
							&& eventDone[5] == 0) {
						drawArrow(118, 93, 3, 0xFF0000, 15, true);
					} // if
					break;
				case 7:
					if (stage2 == STAGE2_LEVEL2 && player_position[0] == 4 && player_position[1] == 3
							&& eventDone[7] == 0) {
						drawArrow(73, 66, 0, 0xFF0000, 15, true);
					} // if
					break;
			} // switch
		} // if
	}

	private void saveGame() {
		RecordStore rs = null;
		byte[] bDat = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		int i;
		try {
			// The store is created if it is absent, and one record holds the whole save.
			rs = RecordStore.openRecordStore("trms", true);
			int num = rs.getNumRecords();
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// flag[0] = 1 marks that a save exists.
			flag[0] = 1;
			flag[1] = stage2;
			flag[2] = player_level;
			flag[3] = peli;
			flag[4] = item_count;

			for (i = 0; i < 5; i++)
				flag[5 + i] = menuItem[i];
			for (i = 0; i < 55; i++)
				flag[10 + i] = savedValues[i];

			// These two slots are written after the savedValues copy, so they always hold 1,
			// whatever savedValues[45] and savedValues[47] were.
			flag[55] = 1;
			flag[57] = 1;
			flag[65] = player_position[0];
			flag[66] = player_position[1];

			for (i = 0; i < 20; i++)
				flag[i + 67] = stateFlags[i];

			flag[87] = itemNumerator;
			// Record layout: every int of flag, then damage, then eventDone[0..7]. loadGame reads
			// in exactly this order.
			for (i = 0; i < flag.length; i++) {
				dos.writeInt(flag[i]);
			}// for
			dos.writeInt(damage);
			for (i = 0; i < 8; i++) {
				dos.writeInt(eventDone[i]);
			} // for
			dos.flush();
			// Save to record store
			bDat = baos.toByteArray();
			// Record ids start at 1, so the first save adds record 1 and later saves overwrite the
			// record whose id equals the record count.
			if (num == 0) rs.addRecord(bDat, 0, bDat.length);
			else rs.setRecord(num, bDat, 0, bDat.length);
			// Clear
			baos.close();
			dos.close();
			baos = null;
			dos = null;
			rs.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			;
		} // catch
	}

	/** Loading saved game **/
	private void loadGame() {
		RecordStore rs = null;
		byte[] bDat = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		int i;
		try {
			rs = RecordStore.openRecordStore("trms", true);
			int num = rs.getNumRecords();
			// The last record is read. When the store is empty, num is 0 and getRecord fails,
			// which leads to the default reset below.
			bDat = rs.getRecord(num);
			bais = new ByteArrayInputStream(bDat);
			dis = new DataInputStream(bais);
			for (i = 0; i < flag.length; i++) {
				flag[i] = dis.readInt();
			}
			damage = dis.readInt();
			for (i = 0; i < 8; i++) {
				eventDone[i] = dis.readInt();
			}
			// clear
			bais.close();
			dis.close();
			bais = null;
			dis = null;
			rs.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			// Any failure resets flag to a fresh game with the same two slots set to 1 that
			// saveGame always writes. damage and eventDone may already be partly overwritten by
			// then. Only flag, damage and eventDone are restored here; stage2, player_level and
			// the other fields keep their values.
			for (i = 0; i < flag.length; i++) {
				flag[i] = 0;
			}
			flag[55] = 1;
			flag[57] = 1;
		}
	}

	private void drawSprite(Image img, int x, int y,
							int fx, int fy, int fw, int fh,
							int refPixelPosition, int dirX, int anchor) {
		// 1st position align variables
		int shiftX = 0, shiftY = 0;

		// The anchor flags shift (x, y) to the frame's top-left corner; for example
		// VCENTER|HCENTER with a 15x15 frame at (50, 50) gives (43, 43). An unlisted combination
		// leaves the shift at (0, 0).
		switch (refPixelPosition) {
			case Graphics.VCENTER | Graphics.HCENTER:
				shiftX = x - (fw >> 1);
				shiftY = y - (fh >> 1);
				break;
			case Graphics.VCENTER | Graphics.LEFT:
				shiftX = x;
				shiftY = y - (fh >> 1);
				break;
			case Graphics.VCENTER | Graphics.RIGHT:
				shiftX = x - fw;
				shiftY = y - (fh >> 1);
				break;
			case Graphics.TOP | Graphics.HCENTER:
				shiftX = x - (fw >> 1);
				shiftY = y;
				break;
			case Graphics.TOP | Graphics.LEFT:
				shiftX = x;
				shiftY = y;
				break;
			case Graphics.TOP | Graphics.RIGHT:
				shiftX = x - fw;
				shiftY = y;
				break;
			case Graphics.BOTTOM | Graphics.HCENTER:
				shiftX = x - (fw >> 1);
				shiftY = y - fh;
				break;
			case Graphics.BOTTOM | Graphics.LEFT:
				shiftX = x;
				shiftY = y - fh;
				break;
			case Graphics.BOTTOM | Graphics.RIGHT:
				shiftX = x - fw;
				shiftY = y - fh;
				break;
		} // switch

		// size of the source image, needed to mirror a frame
		int bw = 0, bh = 0;
		// This argument is not a position anchor. It picks the full sheet size used to mirror a
		// frame. Cases not listed leave 0x0, which only matters when dirX flips.
		switch (anchor) {
			case 0:
				bw = 64;
				bh = 40;
				break;
			case 2:
				bw = 122;
				bh = 90;
				break;
			case 3:
				bw = 143;
				bh = 72;
				break;
			case 5:
				bw = 198;
				bh = 30;
				break;
			case 10:
				bw = 92;
				bh = 27;
				break;
			case 11:
				bw = 97;
				bh = 27;
				break;
			case 13:
				bw = 93;
				bh = 26;
				break;
			case 14:
				bw = 94;
				bh = 26;
				break;
			case 15:
				bw = 97;
				bh = 25;
				break;
		} // end switch

		// set clip to the frame
		graphics.clipRect(shiftX, shiftY, fw, fh);

		// clipRect narrows the current clip to the frame, so only the fx, fy, fw, fh region of the
		// sheet shows. Then the whole sheet is drawn offset by (fx, fy).
		if (dirX == 0) { // normal draw
			graphics.drawImage(img, shiftX - fx, shiftY - fy, Graphics.TOP | Graphics.LEFT);
		} else if (dirX == 1) // scale -1, 1
		{
			// A horizontal flip moves sheet column c to bw-1-c, so the frame starts at bw-fx-fw.
			// For example, bw 122, fx 10, fw 15 gives 97, and shifting by 97 puts the flipped
			// frame at shiftX.
			directGraphics.drawImage(img, shiftX - (bw - fx - fw), shiftY - fy, Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_HORIZONTAL);
		} // else if
		else if (dirX == 2) // scale 1, -1
		{
			// This is the vertical version of the same offset, using the sheet height bh.
			directGraphics.drawImage(img, shiftX - fx, shiftY - (bh - fy - fh), Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_VERTICAL);
		} // else if

		// reset clip
		graphics.setClip(0, 0, 176, 208);

	}

	/**
	 * Clears running and sets gameOver, with nextStage holding the stage to switch to.
	 */
	private void setNextScene(int nstage) {
		nextStage = nstage;
		running = false;
		gameOver = true;
	}

	Sound sound[];

	private void stopSounds() {
		for (int i = 0; i < 8; i++) {
			// Null slots are skipped, because a failed load leaves later entries unset.
			if ((sound[i] != null) && (sound[i].getState() != Sound.SOUND_STOPPED)) {
				sound[i].stop();
			}
		}
	}

	private void loadSounds() {
		sound = new Sound[8];
		try {
			sound[0] = new Sound(mid_clear1, Sound.FORMAT_TONE);
			sound[1] = new Sound(mid_title, Sound.FORMAT_TONE);
			// Each WAV is read into the shared se_data buffer and must be wrapped in a Sound
			// before the next loadWav replaces it. One exception stops all remaining loads.
			loadWav("arrowdie");
			sound[2] = new Sound(se_data, Sound.FORMAT_WAV);
			loadWav("hit");
			sound[3] = new Sound(se_data, Sound.FORMAT_WAV);
			loadWav("loaditem");
			sound[4] = new Sound(se_data, Sound.FORMAT_WAV);
			loadWav("menumove");
			sound[5] = new Sound(se_data, Sound.FORMAT_WAV);
			loadWav("ogate");
			sound[6] = new Sound(se_data, Sound.FORMAT_WAV);
			loadWav("save");
			sound[7] = new Sound(se_data, Sound.FORMAT_WAV);
		} catch (Exception e) {
			;
		} // catch
	}

	private void playSound(int soundNo) {
		// Sound plays only while paused2 is true. Every other sound is stopped first, so only one
		// plays at a time, and soundNo 5 plays nothing.
		if (paused2 == true) {
			stopSounds(); // stop all first
			switch (soundNo) {
				case 0:
					sound[0].setGain(150);
					sound[0].play(1);
					break;
				case 1:
					sound[1].setGain(150);
					sound[1].play(1);
					break;
				case 2:
					sound[2].setGain(150);
					sound[2].play(1);
					break;
				case 3:
					sound[3].setGain(150);
					sound[3].play(1);
					break;
				case 4:
					sound[4].setGain(150);
					sound[4].play(1);
					break;
				case 5:
					break;
				case 6:
					sound[6].setGain(150);
					sound[6].play(1);
					break;
				case 7:
					// The save sound alone uses a lower gain of 50, while the others use 150.
					sound[7].setGain(50);
					sound[7].play(1);
					break;
			} // end switch
		} //if
	}

	byte[] se_data;

	private void loadWav(String filename) throws Exception {
		try {
			// The first pass only counts bytes, so the buffer can be allocated at the exact
			// resource length.
			InputStream is1 = getClass().getResourceAsStream("/" + filename + ".wav");
			int length2 = 0;
			while (is1.read() != -1) {
				length2++;
			} // while

			is1.close();
			// The resource is reopened because the first stream was read to its end.
			is1 = getClass().getResourceAsStream("/" + filename + ".wav");
			se_data = new byte[length2];
			is1.read(se_data);
			is1 = null;
		} catch (Exception e) {
			;
		} // catch
	}

}
