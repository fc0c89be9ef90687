/*
 * Runs a full-screen game canvas: a worker thread ticks every delay milliseconds, advances the
 * animation phase counters, repeats a held movement direction and asks for a repaint. paint picks
 * what to draw from screenState and always finishes with drawFooter, which overlays soft-key icons
 * chosen by screenState and, during play, by stage. The player is units[0], and stepInDirection
 * moves it on a 0..6 by 0..6 grid or, past an edge, shifts coords and calls loadLevel(1).
 * showNotify and hideNotify move free play into screenState 100 and back out of it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {

	Thread thread = null;
	/**
	 * running gates the tick loop in run; when it is false and gameOver is true, run waits 200 *
	 * nextScene milliseconds and then resumes ticking.
	 */
	boolean running = true, paused = false, gameOver = false;
	Graphics graphics = null;
	DirectGraphics directGraphics = null; 

	/**
	 * Toggles every tick, so logic gated on blinkPhase == 0 fires on every other tick.
	 */
	int blinkPhase = 0; // >= 0 && <= 1
	int animPhase3 = 0; // >= 0 && <= 2
	int animPhase6 = 0; // >= 0 && <= 5

	/**
	 * Selects the screen that paint draws and the soft-key icons drawFooter shows; 3 is active
	 * play, whose sub-mode is held in stage.
	 */
	int screenState = 0;
	int stage;

	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	int fontHeight = font.getHeight(); //字体高度

	/**
	 * Scratch value rebuilt by drawFooter from cursorPos as row * 5 + column.
	 */
	int cellIndex = 0;
	int actionLatch = 0;
	
	int dialogChoice = 1; // For yes/no dialog
	int levelUpPending = 0;

	Random random = null;

	int fadeStep = 0;
	int hitFlag = 0;
	int direction = 0;
	int[][] layoutTable = { { 0, 4, 7, 11, 17, 21, 26, 30, 36, 40 },
			{ 4, 3, 4, 6, 4, 5, 4, 6, 4, 5 } };

	/**
	 * Before an edge transition, stepInDirection stores the coords that were current in here.
	 */
	int[] counters = { 0, 0 };
	int[] coords;
	int[] cursorPos;
	int[][] units;

	int delay, nextScene;

	
	Image cursorImage, cancelKeyImage;

	/**
	 * The button code stepInDirection repeats while any of the armed flags is set.
	 */
	int autoActionCode;
	boolean armedA, armedB, armedC, armedD;

	String[] introLines;

	public final void showNotify() {
		// Resets the highlight to the first option when the pause page is shown again.
		if (screenState == 100) {
			clearScreen();
			screenState = 100;
			dialogChoice = 0;
		}
	}

	public final void hideNotify() {
		// Pause the game when the canvas is hidden during free movement
		if (screenState == 3 && (stage == 0 || stage == 7)) {
			screenState = 100;
		}
	}

	public final void run() {
		while (true) {
			if (running) {
				try {
					// A failed sleep is ignored, so an interrupt only shortens one tick.
					System.gc();
					Thread.sleep(delay);
				} catch (Exception e) {
				}
				// Repeat the held direction on every other tick
				if (blinkPhase == 0 && screenState == 3
						&& (stage == 0 || stage == 7)
						&& (armedA || armedB || armedC || armedD)) {
					stepInDirection(autoActionCode);
				}
				blinkPhase = (blinkPhase + 1) % 2;
				animPhase3 = (animPhase3 + 1) % 3;
				animPhase6 = (animPhase6 + 1) % 6;
				repaint();
				continue;
			}
			// When gameOver is false this loop is skipped and the thread only yields until running
			// is set again.
			while (gameOver) {
				try {
					Thread.sleep(200 * nextScene);
				} catch (Exception e) {
				}
				running = true;
				gameOver = false;
			}
			Thread.yield();
		}
	}

	/* 渲染游戏 */
	public final void paint(final Graphics g) {
		// The Graphics is kept in a field because the helper draw methods take no parameters and
		// read graphics and directGraphics.
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		graphics.setFont(font);

		switch (screenState) {
		case 0:
			playIntro();
			break;

		case 1:
			drawMainMenu();
			break;

		case 2:
			drawMainMenu();
			break;

		case 3:
			updateState();
			break;

		case 4:
			clearScreen();
			drawScrollList(introLines, 157, 51, 6);
			break;

		case 5:
			drawSidePanel();
			drawFailMessage();
			break;

		case 6:
			clearScreen();
			drawContinueMenu();
			break;

		case 7:
			drawStageScreen();
			break;

		case 10:
			clearScreen();
			drawTextPage(4);
			break;

		case 12:
			clearScreen();
			drawTextPage(0);
			drawTextPage(2);
			break;

		case 13:
			clearScreen();
			drawTextPage(3);
			break;

		case 16:
			clearScreen();
			drawTextPage(1);
			break;

		case 17:
			drawDialog();
			break;

		case 18:
			drawDialog();
			break;

		case 19:
			drawDialog();
			break;

		case 100:
			clearScreen();
			drawTextPage(5);
			break;

		default:
			break;
		}

		// Draw soft key hints
		drawFooter();
	}

	private final void drawFooter() {
		switch (screenState) {
		case 2:
		case 12:
		case 16:
		case 100:
			// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the two icons in the bottom
			// corners of the 176 by 208 area.
			graphics.drawImage(cursorImage, 0, 208, 36);
			graphics.drawImage(cancelKeyImage, 176, 208, 40);
			return;

		case 3:
			switch (stage) {
			case 0:
			case 7:
				drawArrow(0, 202, 1, 0xffea00, 9, false);
				return;
			case 3:
			case 10:
			case 11:
			case 12:
			case 102:
			case 103:
				graphics.drawImage(cursorImage, 0, 208, 36);
				graphics.drawImage(cancelKeyImage, 176, 208, 40);
				return;
			case 4:
				graphics.drawImage(cursorImage, 0, 208, 36);
				return;
			case 101:
			case 105:
				graphics.drawImage(cancelKeyImage, 176, 208, 40);
				return;
			case 104:
				// Example: cursorPos {3, 1} gives cell 16, which is in the list below, so only the
				// right-hand icon is drawn.
				cellIndex = cursorPos[0] * 5 + cursorPos[1];
				switch (cellIndex) {
				case 15:
				case 16:
				case 19:
				case 23:
				case 24:
				case 25:
				case 29:
				case 31:
				case 34:
				case 35:
				case 37:
				case 38:
				case 39:
				case 43:
				case 44:
					break;
				default:
					if (stage == 104) {
						graphics.drawImage(cursorImage, 0, 208, 36);
					}
					break;
				}
				graphics.drawImage(cancelKeyImage, 176, 208, 40);
				return;
			default:
				return;
			}

		case 4:
			drawArrow(0, 200, 2, 0xffea00, 9, false);
			drawArrow(4, 200, 2, 0xffea00, 9, false);
			return;

		case 5:
		case 6:
		case 17:
			graphics.drawImage(cursorImage, 0, 208, 36);
			return;

		case 10:
			graphics.drawImage(cancelKeyImage, 176, 208, 40);
			return;

		case 13:
			graphics.drawImage(cancelKeyImage, 176, 208, 40);
			return;

		default:
			break;
		}
	}

	private final void drawDialog() {
		int i = 0;

		if (screenState != 17 && screenState != 16) {
			if (screenState == 18 || screenState == 19) {
				graphics.setColor(0x000000);
				// Vertical black lines every 3 pixels dim the frame beneath the dialog; they are
				// drawn over it, not cleared.
				for (; i < 176; i += 3)
					graphics.drawLine(i, 0, i, 208);

				// The band is 2 * fontHeight + 43 tall, so it ends exactly on the red line drawn
				// at 66 + fontHeight + 3 + fontHeight + 25.
				graphics.fillRect(0, 51, 176, 15 + fontHeight + 5 - 2 + fontHeight
						+ 25);

				graphics.setColor(0xff0000);
				graphics.drawLine(0, 51, 176, 51);
				graphics.drawLine(0, 66 + fontHeight + 5 - 2 + fontHeight + 25, 176,
						66 + fontHeight + 5 - 2 + fontHeight + 25);
			}
		} else {
			drawDialogBackground();
		}

		graphics.setColor(0x00ffff);

		if (screenState == 17) {
			graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 88,
					66, Graphics.HCENTER | Graphics.TOP);
		} else if (screenState == 18) {
			graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", 88,
					66, Graphics.HCENTER | Graphics.TOP);
		} else if (screenState == 19) {
			graphics.drawString("\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355\uff1f",
					88, 66, Graphics.HCENTER | Graphics.TOP);
		} else if (screenState == 16) {
			graphics.drawString("\u662f\u5426\u5220\u9664\u8fdb\u5ea6", 88, 51,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u5f00\u59cb\u65b0\u6e38\u620f?", 88,
					51 + fontHeight, Graphics.HCENTER | Graphics.TOP);
		}

		if (screenState == 16) {
			// Option rows sit at 66 + fontHeight + 5 and 66 + 2 * fontHeight + 5; with fontHeight
			// 12 that is y 83 and 95.
			graphics.drawString("\u91cd\u65b0\u5f00\u59cb", 88, 66 + fontHeight
					+ 5, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 66 + 2
					* fontHeight + 5, Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawString("\u662f", 88, 66 + fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u5426", 88, 66 + 2 * fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
		}

		// Only the selected row gets two blue rules, a dark fill and orange text; any other
		// dialogChoice leaves both rows unhighlighted.
		switch (dialogChoice) {
		case 0: // Yes
			graphics.setColor(0x0492fb);

			graphics.drawLine(0, 66 + fontHeight + 5 - 2, 176, 66 + fontHeight
					+ 5 - 2);
			graphics.drawLine(0, 66 + fontHeight + 5 - 2 + fontHeight, 176,
					66 + fontHeight + 5 - 2 + fontHeight);

			graphics.setColor(0x000080);

			graphics.fillRect(0, 66 + fontHeight + 5 - 2 + 1, 176,
					fontHeight - 1);

			graphics.setColor(0xff8040);

			if (screenState == 16) {
				// Drawing the same text again one pixel to the right makes the highlighted option
				// look bold.
				graphics.drawString("\u91cd\u65b0\u5f00\u59cb", 88,
						66 + fontHeight + 5, Graphics.HCENTER
								| Graphics.TOP);
				graphics.drawString("\u91cd\u65b0\u5f00\u59cb", 89,
						66 + fontHeight + 5, Graphics.HCENTER
								| Graphics.TOP);
				return;
			}
			graphics.drawString("\u662f", 88, 66 + fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u662f", 89, 66 + fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
			return;

		case 1: // No
			graphics.setColor(0x0492fb);

			graphics.drawLine(0, 66 + 2 * fontHeight + 5 - 1, 176, 66 + 2
					* fontHeight + 5 - 1);
			// dialogChoice is 1 in this case, so this rule lies at 66 + 3 * fontHeight + 3, the
			// bottom of the highlighted row.
			graphics.drawLine(0, 66 + 2 * dialogChoice
					* fontHeight + 5 - 2 + fontHeight, 176, 66 + 2
					* dialogChoice * fontHeight + 5 - 2 + fontHeight);

			graphics.setColor(0x000080);

			// The fill starts one pixel below the top rule and is fontHeight - 2 tall, so it stays
			// between the two rules.
			graphics.fillRect(0, 66 + 2 * fontHeight + 5 - 1 + 1, 176,
					fontHeight - 2);

			graphics.setColor(0xff8040);

			if (screenState == 16) {
				graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 66 + 2
						* fontHeight + 5, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 89, 66 + 2
						* fontHeight + 5, Graphics.HCENTER | Graphics.TOP);
				return;
			}
			graphics.drawString("\u5426", 88, 66 + 2 * fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u5426", 89, 66 + 2 * fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
			break;

		default:
			break;
		}
	}

	/* Process movement input, collisions, and trigger level transitions. */
	private final void stepInDirection(int buttonMask) {
		// units[0] holds the player: index 1 is x, 2 is y and 3 is facing (0 up, 1 left, 2 down, 3
		// right), and facing changes even when the move is blocked.
		switch (buttonMask) {
		case 6: // Down
			units[0][3] = 2;
			// Stepping past row 6 starts a transition: counters gets the old coords, coords[1] is
			// incremented afterwards by the postfix ++, and y is clamped to 6 before loadLevel(1).
			if (units[0][2] + 1 > 6) {
				counters[0] = coords[0];
				counters[1] = coords[1]++;
				units[0][2] = 6;
				loadLevel(1);
			} else if (canEnterTile(units[0][1],
					units[0][2] + 1) == 0) {
				if (findObjectAt(units[0][1],
						units[0][2] + 1, 0) == 0) {
					units[0][5] = 2;
					moveUnit(0);
				}
			} else if (stage == 0) {
				// A blocked move during stage 0 clears actionLatch.
				actionLatch = 0;
			}
			break;

		case 2: // Left
			units[0][3] = 1;
			if (units[0][1] - 1 < 0) {
				// The postfix decrement stores the old coords[0] in counters before coords moves
				// one step left.
				counters[0] = coords[0]--;
				counters[1] = coords[1];
				units[0][1] = 0;
				loadLevel(1);
			} else if (canEnterTile(units[0][1] - 1,
					units[0][2]) == 0) {
				if (findObjectAt(units[0][1] - 1, units[0][2],
						0) == 0) {
					units[0][5] = 2;
					moveUnit(0);
				}
			} else if (stage == 0) {
				actionLatch = 0;
			}
			break;

		case 5: // Right
			units[0][3] = 3;
			if (units[0][1] + 1 > 6) {
				// Same as the left edge but with coords[0] increased; x is clamped back to 6.
				counters[0] = coords[0]++;
				counters[1] = coords[1];
				units[0][1] = 6;
				loadLevel(1);
			} else if (canEnterTile(units[0][1] + 1,
					units[0][2]) == 0) {
				if (findObjectAt(units[0][1] + 1, units[0][2],
						0) == 0) {
					units[0][5] = 2;
					moveUnit(0);
				}
			} else if (stage == 0) {
				actionLatch = 0;
			}
			break;

		case 1: // Up
			units[0][3] = 0;
			if (units[0][2] - 1 < 0) {
				counters[0] = coords[0];
				// The old coords[1] goes into counters, then coords[1] decreases for the area
				// above.
				counters[1] = coords[1]--;
				units[0][2] = 0;
				loadLevel(1);
			} else if (canEnterTile(units[0][1],
					units[0][2] - 1) == 0) {
				if (findObjectAt(units[0][1],
						units[0][2] - 1, 0) == 0) {
					units[0][5] = 2;
					moveUnit(0);
				}
			} else if (stage == 0) {
				actionLatch = 0;
			}
			break;

		default:
			break;
		}
	}

}
