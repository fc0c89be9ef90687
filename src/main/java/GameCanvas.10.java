/*
 * Draws the game's screens on a 176x208 Nokia FullCanvas and holds the game state in plain int
 * arrays. The title prompt, scrolling text lists, menus, failure banner and play-screen frame are
 * each drawn by their own routine, chosen by screenState. applySaveData clears saveData, fills it
 * from a save or new-game defaults, and copies it into level, stats, gold, equipment, flags and
 * explored-room bits. It then either plays an intro scroll or calls startStage. startStage unpacks
 * the stage's explored-room grid and calls loadLevel, which copies a 7x7 room from colliderTable
 * into tileMap and turns cells coded 100-109 into enemy entries in units. animFrame is a frame
 * counter shared by several routines, and each one resets or clamps it in its own way.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every drawing routine draws through the graphics field, so it must be set before any of them
 * runs. The fixed coordinates assume a 176x208 screen with x 88 as the horizontal centre.
 */
final class GameCanvas extends FullCanvas implements Runnable {

    Thread thread = null;
    boolean paused = false;
    boolean paused2 = false;
    boolean paused3 = false;
    int state = 0;
    Graphics graphics = null;
    DirectGraphics directGraphics = null;
    /**
     * Shared frame counter. drawHud wraps it from 101 back to 6, drawScrollList resets it each row
     * step, and drawFailMessage clamps it at 5.
     */
    int animFrame = 0;
    int blinkPhase = 0;
    int animPhase3 = 0;
    /**
     * Selects the active screen. Values seen here: 1 blinking title prompt, 2 title list, 3 play
     * screen, 4 intro scroll that ends in startStage, and 7, 10 and 13 for other scroll lists.
     */
    int screenState = 0;
    int stage;
    /**
     * Face 0, style 0 and size 8 are the MIDP system, plain and small constants.
     */
    static final Font font = Font.getFont(0, 0, 8);
    int fontHeight = font.getHeight();
    /**
     * Width of one CJK glyph, used to size the highlight around the four-character options of the
     * continue menu.
     */
    int charWidth = font.stringWidth("酷");
    int stage2 = 0;
    int cellIndex = 0;
    int cellIndex2 = 0;
    int frameCount = 0;
    int actionLatch = 0;
    int cursor;
    /**
     * Highlighted row in the continue, settings and pause menus. In the continue menu, 0 is the
     * upper row and 1 the lower.
     */
    int dialogChoice = 1;
    int returnState = 0;
    Random random = null;
    int fadeStep = 0;
    int hitFlag = 0;
    int direction = 0;
    /**
     * Layout used by applySaveData: [0] save present, [1] stage, [2] level, [3] gold2, [4] gold,
     * [5..9] equipment, [10..64] flags, [65..66] room column and row, [67..86] explored-room bits,
     * [87] bonusCount.
     */
    int[] saveData;
    int[] moveDelta = {0, 0};
    int[] defenseStats = {0, 0};
    int[] hudData;
    int[] shuffleOrder = {
        0, 5, 15, 19, 10, 16, 17, 1, 11, 18, 24, 6, 20, 21, 22, 23, 25,
        12, 27, 28, 29, 2, 7, 26, 30, 31, 13, 32, 36, 38, 3, 8, 33, 34,
        35, 37, 4, 42, 43, 44, 9, 14, 39, 40, 41
    };
    int[] coords;
    int[] cursorPos;
    int gold;
    int[] eventFlags;
    /**
     * Used as the explored-room bitmask, two ints per stage with 15 bits each. That gives room for
     * 10 stages in 20 ints.
     */
    int[] delayTimers;
    /**
     * 5x5 explored flags for the rooms of the current stage, indexed [row][column].
     */
    int[][] mapTiles;
    /**
     * The 7x7 cell codes of the current room. Enemy codes are replaced by 0 once they have been
     * moved into units.
     */
    int[][] tileMap;
    int[] flags;
    /**
     * Reused by drawMap as scratch: [0] marker code, [1] column and [2] row of the last marker
     * cell found.
     */
    int[] cardCosts;
    int cardCount;
    /**
     * The player's column and row just before loadLevel(1) moves them to the edge of a new room.
     */
    int[] cameraPos;
    /**
     * Row 0 is the player and rows 1 onward are the room's enemies. Columns: [0] type, [1] column,
     * [2] row, [3] direction 0-3, [4] first stat value, [5] set to 1 on creation.
     */
    int[][] units;
    int level;
    /**
     * [0] is level*9+10, [1] is from getLevelStatA and [2] is from getLevelStatB.
     */
    int[] stats;
    int gold2;
    int unitCount;
    int enemyCount;
    int[][] unitStats;
    int[] cooldowns;
    int[][] blockers;
    int[] equipSlots;
    int[] flagValues;
    int delay;
    Image backImage;
    Image boardImage;
    Image footerImage;
    /**
     * Each row is a source rectangle x, y, width, height within boardImage.
     */
    int[][] boardSprites;
    String[] cityNames;
    int cityIndex;
    int rightArrowFlag;
    String[] dialogLines;
    Image choiceImage;
    Image imgBar;
    /**
     * In drawScrollList, animTick is the number of lines shown and animOffset the index of the
     * first shown line.
     */
    int animTick;
    int animOffset;
    String[] helpLines;
    String[] creditLines;
    String[] errorLines;
    /**
     * Large cell grids that are read through 7x7 windows starting at multiples of 6. Neighbouring
     * rooms therefore share their edge row or column: column 6 of one window is column 0 of the
     * window to its right.
     */
    int[][] colliderTable;
    int[][] mapCells;
    int bonusCount;

    /**
     * Fills the whole screen with black, so each screen is drawn over a blank background.
     */
    private void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws a triangle as stacked lines, each shifted by one pixel and 2 pixels shorter than the
     * one before. For size 9 the lines are 9, 7, 5, 3 and 1 wide, giving 5 lines from i = 0 to 4.
     * For dir 0 the lines climb upward from y+size/2, so the tip points up.
     */
    private void drawArrow(int x, int y, int dir, int color, int size, boolean filled) {
        // dir: 0=up, 1=down, 2=left, 3=right
        int i;
        int startW, isz;
        startW = isz = size;
        graphics.setColor(color);
        // size/2+1 lines are drawn. For even sizes the last two lines are both 1 pixel, e.g. size
        // 8 gives 8, 6, 4, 1, 1.
        for (i = 0; i < isz / 2 + 1; ++i) {
            switch (dir) {
                case 0:
                    graphics.drawLine(x + i, y + isz / 2 - i, x + i + startW - 1, y + isz / 2 - i);
                    break;
                case 1:
                    graphics.drawLine(x + i, y + i, x + i + startW - 1, y + i);
                    break;
                case 2:
                    graphics.drawLine(x + isz / 2 - i, y + i, x + isz / 2 - i, y + i + startW - 1);
                    break;
                case 3:
                    graphics.drawLine(x + i, y + i, x + i, y + i + startW - 1);
                    break;
            }
            startW -= 2;
            // Keeps the width at one pixel instead of letting it drop to zero or below on the
            // final steps.
            if (startW <= 2) {
                startW = 1;
            }
        }

        // Adds a size/3 square stem on the side away from the tip, turning the triangle into an
        // arrow. Size 9 gives a 3x3 stem.
        if (filled) {
            switch (dir) {
                case 0:
                    graphics.fillRect(x + size / 3, y + size / 2 + 1, size / 3, size / 3);
                    break;
                case 1:
                    graphics.fillRect(x + size / 3, y - size / 3, size / 3, size / 3);
                    break;
                case 2:
                    graphics.fillRect(x + size / 2 + 1, y + size / 3, size / 3, size / 3);
                    break;
                case 3:
                    graphics.fillRect(x - size / 3, y + size / 3, size / 3, size / 3);
                    break;
            }
        }
    }

    /**
     * Draws the title screen. The background bars and images are drawn first, then the text for
     * the current state, then the footer image, which lands on top of both.
     */
    private void drawHud() {
        clearScreen();
        graphics.drawImage(imgBar, 0, 199 - fontHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(choiceImage, 98, 10, Graphics.TOP | Graphics.HCENTER);
        
        if (screenState == 1) {
            // The prompt appears only after 5 frames and blinks with blinkPhase. Because animFrame
            // wraps back to 6, that delay happens only once.
            if (animFrame > 5 && blinkPhase == 0) {
                graphics.setColor(0xffff);
                graphics.drawString("按任意键", 88, 199 - fontHeight, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (screenState == 2) {
            // The arrows are hidden at the ends of the range 0 to 5, so dialogLines needs at least
            // 6 entries. animPhase3 pushes the arrows outward to make them bob.
            if (cursor != 0) {
                drawArrow(48 - animPhase3, 199 - fontHeight, 2, 0xff0000, 9, false);
            }
            if (cursor != 5) {
                drawArrow(128 + animPhase3, 199 - fontHeight, 3, 0xff0000, 9, false);
            }
            graphics.setColor(0xffff);
            graphics.drawString(dialogLines[cursor], 88, 199 - fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        
        graphics.drawImage(footerImage, 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
        
        // Wrapping to 6 rather than 0 keeps the animFrame > 5 test true after the first wrap.
        animFrame++;
        if (animFrame > 100) {
            animFrame = 6;
        }
    }

    /**
     * Scrolls lines upward one pixel per frame between y top and y bottom, showing up to rows
     * lines at once. Every fontHeight frames, one line enters at the bottom or leaves at the top.
     * When no lines remain, the routine switches screenState according to the current state.
     */
    private void drawScrollList(String[] lines, int top, int bottom, int rows) {
        graphics.setColor(0);
        
        // A row step happens only when a full line height has scrolled, since animFrame is reset
        // to 0 after each step. The test is also true on the very first frame.
        if (animFrame % fontHeight == 0) {
            // Trace for 8 lines and 6 rows. animTick grows to 6 over six steps. animOffset then
            // rises by one per step. From offset 3 on, fewer than 6 lines remain, so animTick
            // falls: offset 3 gives tick 5, and so on, until offset 8 gives tick 0.
            if ((animTick == rows) || (lines.length - animOffset < rows && lines.length >= rows)) {
                animOffset++;
            }
            
            // Lists of at least rows lines follow the grow, scroll, shrink pattern. Shorter lists
            // add lines while the stack still fits above bottom, hold once it is full, and then
            // drop lines from the top.
            if (lines.length >= rows) {
                if (lines.length - animOffset < rows) {
                    animTick--;
                    if (animTick < 0) {
                        animTick = 0;
                    }
                } else {
                    animTick++;
                    if (animTick > rows) {
                        animTick = rows;
                    }
                }
                animFrame = 0;
            } else if (animTick < lines.length
                    && top - animTick * fontHeight - animFrame - 2 * fontHeight >= bottom) {
                animTick++;
                animFrame = 0;
            } else if (top - animTick * fontHeight - animFrame - fontHeight >= bottom) {
                animTick = lines.length;
            } else {
                // Removes the top line. animOffset is capped at the last index so lines[animOffset
                // + i] stays in range.
                animTick--;
                if (animTick < 0) {
                    animTick = 0;
                }
                animOffset++;
                if (animOffset > lines.length - 1) {
                    animOffset = lines.length - 1;
                }
            }
        }
        
        for (int i = 0; i < animTick; i++) {
            // Line i of the shown block is lines[animOffset + i]. It is drawn animTick line
            // heights plus animFrame pixels above top, so the block moves up one pixel per frame.
            if (lines.length >= rows) {
                if (lines.length - animOffset < rows) {
                    // Here y works out to top - rows*fontHeight - animFrame + i*fontHeight. It no
                    // longer depends on animTick, so a line keeps its screen position when
                    // animOffset rises and animFrame resets in the same step.
                    graphics.drawString(lines[animOffset + i], 88, 
                            top - animTick * fontHeight - animFrame + i * fontHeight - (rows - animTick) * fontHeight,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(lines[animOffset + i], 88,
                            top - animTick * fontHeight - animFrame + i * fontHeight,
                            Graphics.TOP | Graphics.HCENTER);
                }
            } else if (animTick <= lines.length
                    && top - animTick * fontHeight - animFrame - 2 * fontHeight >= bottom) {
                graphics.drawString(lines[animOffset + i], 88,
                        top - animTick * fontHeight - animFrame + i * fontHeight,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(lines[animOffset + i], 88,
                        top - (animTick * fontHeight + animFrame) + i * fontHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        
        animFrame++;
        
        // An empty display ends the list. State 4 starts the stage, states 10 and 13 go back to
        // returnState after a 150 delay, and state 7 sets its own delay and frame value. The
        // counters are then cleared for the next list.
        if (animTick == 0) {
            animFrame = 0;
            if (screenState == 4) {
                startStage();
            } else if (screenState == 7) {
                delay = 300;
                animFrame = 20000;
            } else if (screenState == 13 || screenState == 10) {
                delay = 150;
                screenState = returnState;
            }
            animTick = 0;
            animOffset = 0;
        }
    }

    /**
     * Frames 0 to 4 draw the failure banner with a colour that alternates with blinkPhase, and
     * frame 5 draws it in colour 128. After that, animFrame stays at 5, so the final banner is
     * redrawn and actionLatch is cleared on every later call.
     */
    private void drawFailMessage() {
        if (animFrame < 6) {
            if (animFrame >= 0 && animFrame < 5) {
                if (blinkPhase == 0) {
                    drawOutlinedText("任 务 失 败", 83, 101, 33, 0, 0xffff);
                } else {
                    drawOutlinedText("任 务 失 败", 83, 101, 33, 0xffffff, 0xffff);
                }
            }
            switch (animFrame) {
                case 5:
                    drawOutlinedText("任 务 失 败", 83, 101, 33, 128, 0xffff);
                    break;
                default:
                    break;
            }
            // Stepping from 5 to 6 is undone at once, which holds the banner on its last frame.
            animFrame++;
            if (animFrame > 5) {
                animFrame = 5;
                actionLatch = 0;
            }
        }
    }

    /**
     * Both options are first drawn grey. The selected one is then boxed and drawn again in cyan
     * over the grey copy.
     */
    private void drawContinueMenu() {
        graphics.setColor(0x808080);
        graphics.drawString("继续游戏", 88, 111, 17);
        graphics.drawString("回主菜单", 88, 111 + fontHeight, 17);
        // The boardSprites row is 2 when blinkPhase is 0 and 5 when it is 1, which animates the
        // image above the options.
        drawSprite(boardImage, 88, 68, boardSprites[2 + blinkPhase * 3][0],
                boardSprites[2 + blinkPhase * 3][1], boardSprites[2 + blinkPhase * 3][2],
                boardSprites[2 + blinkPhase * 3][3], 17, 0, 5);
        
        graphics.setColor(0x492fb);
        // The box starts at 88 - 2*charWidth - 10 and is 4*charWidth + 20 wide, so it is centred
        // on x 88. It moves down by fontHeight per dialogChoice.
        graphics.drawRoundRect(88 - 2 * charWidth - 10, 110 + fontHeight * dialogChoice, 
                2 * charWidth * 2 + 10 + 10, fontHeight, 7, 7);
        graphics.setColor(0xffff);
        if (dialogChoice == 0) {
            graphics.drawString("继续游戏", 88, 111, 17);
        } else {
            graphics.drawString("回主菜单", 88, 111 + fontHeight, 17);
        }
    }

    /**
     * cellIndex selects the start mode: 0 is a new game and 1 loads a save. If saveData[0] is
     * still 0 after loading, the new-game values are used for level.
     */
    private void applySaveData() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        
        // These defaults are written before the optional load. Through the flag copy below they
        // become flagValues[45] and [47] unless the load overwrites them.
        saveData[55] = 1;
        saveData[57] = 1;
        
        if (cellIndex == 1) {
            loadSavedGame();
        }
        
        // Keeps the requested mode before cellIndex may be reset. For example, mode 1 with no save
        // gives level 1 but still goes straight to startStage instead of the intro.
        frameCount = cellIndex;
        
        // Falls back to new-game setup when no save data was loaded.
        if (saveData[0] == 0) {
            cellIndex = 0;
        }
        
        stage2 = saveData[1];
        loadMap(stage2);
        
        switch (cellIndex) {
            case 0:
                units[0][1] = 3;
                units[0][2] = 3;
                level = 1;
                break;
            case 1:
                units[0][1] = 3;
                units[0][2] = 3;
                level = saveData[2];
                break;
        }
        
        coords[0] = saveData[65];
        coords[1] = saveData[66];
        // Level 1 gives stats 19, 8 and 1. Level 20 gives 190, 28 and 11.
        stats[0] = level * 9 + 10;
        stats[1] = getLevelStatA();
        stats[2] = getLevelStatB();
        gold2 = saveData[3];
        gold = saveData[4];
        units[0][4] = stats[0];
        units[0][3] = 2;
        units[0][5] = 1;
        actionLatch = 0;
        
        for (int i = 0; i < 3; i++) {
            cursorPos[i] = 0;
        }
        
        equipSlots[0] = saveData[5];
        equipSlots[1] = saveData[6];
        equipSlots[2] = saveData[7];
        equipSlots[3] = saveData[8];
        equipSlots[4] = saveData[9];
        
        // Copies flags from saveData[10..64]. Any value other than 1 becomes 0.
        for (int i = 0; i < 55; i++) {
            if (saveData[10 + i] == 1) {
                flagValues[i] = 1;
            } else {
                flagValues[i] = 0;
            }
        }
        
        // Restores the explored-room bitmask for all stages, which loadStageGrid and markTile read
        // and update.
        for (int i = 0; i < 20; i++) {
            delayTimers[i] = saveData[67 + i];
        }
        
        bonusCount = saveData[87];
        
        // Mode 0 sets screenState 4, the intro scroll, whose end calls startStage. Mode 1 starts
        // the stage at once.
        switch (frameCount) {
            case 0:
                screenState = 4;
                releaseTitleImages();
                delay = 30;
                animFrame = 0;
                frameCount = 1;
                break;
            case 1:
                releaseTitleImages();
                startStage();
                break;
        }
    }

    /**
     * Piecewise linear with steps of 1, 2, 3, 5 and 8 per level. It has no jumps at the
     * breakpoints: 19→26, 20→28; 39→66, 40→69; 59→126, 60→131; 89→276, 90→284.
     */
    private int getLevelStatA() {
        if (level < 20) {
            return 7 + level;
        } else if (level < 40) {
            return 26 + (level - 19) * 2;
        } else if (level < 60) {
            return 66 + (level - 39) * 3;
        } else if (level < 90) {
            return 126 + (level - 59) * 5;
        } else {
            return 276 + (level - 89) * 8;
        }
    }

    /**
     * Under level 20 it uses integer division, so levels 0 and 1 both give 1. Sample values:
     * 19→10, 20→11, 39→30, 40→32, 59→70, 60→73, 89→160, 90→168.
     */
    private int getLevelStatB() {
        if (level < 20) {
            return 1 + level / 2;
        } else if (level < 40) {
            return 10 + (level - 19);
        } else if (level < 60) {
            return 30 + (level - 39) * 2;
        } else if (level < 90) {
            return 70 + (level - 59) * 3;
        } else {
            return 163 + (level - 89) * 5;
        }
    }

    /**
     * Shows the play screen (state 3) in the room at coords, with no room transition because
     * loadLevel gets mode 0.
     */
    private void startStage() {
        // The grid is loaded before loadLevel because markTile checks mapTiles before adding a bit
        // to delayTimers. A stale grid could make that addition carry into a neighbouring bit.
        loadStageGrid(stage2);
        screenState = 3;
        stage = 0;
        loadLevel(0);
        animFrame = 0;
        state = 0;
        paused3 = true;
        delay = 150;
    }

    // Unpacks the stage's 5x5 room grid, stored as 15 bits per int.
    private void loadStageGrid(int index) {
        // Room i sits at row i/5 and column i%5, and its flag is bit i%15 of delayTimers[index*2 +
        // i/15]. For example, room 17 (row 3, column 2) is bit 2 of the second int. Only 25 of the
        // 30 bits are used.
        for (int i = 0; i < 25; i++) {
            if ((delayTimers[index * 2 + i / 15] & (1 << i % 15)) != 0) {
                mapTiles[i / 5][i % 5] = 1;
            } else {
                mapTiles[i / 5][i % 5] = 0;
            }
        }
    }

    /**
     * Draws room (cx, cy) of the minimap as 7x7 blocks of 2x2 pixels taken from mapCells. Each
     * room takes 14 pixels plus a 1-pixel gap, so room columns start at x 29, 44, 59 and so on.
     */
    private void drawMap(int cx, int cy) {
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 7; row++) {
                cardCount = mapCells[cy * 6 + row][cx * 6 + col];
                
                switch (cardCount) {
                    case 1:
                    case 2:
                    case 16:
                    case 17:
                    case 20:
                    case 21:
                    case 22:
                    case 31:
                    case 39:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 200:
                    case 201:
                    case 202:
                    case 203:
                        // The palette depends on cursorPos[2]/2. Values above 4 leave the colour
                        // from the previous cell or call unchanged.
                        switch (cursorPos[2] / 2) {
                            case 0:
                            case 1:
                                graphics.setColor(0xdb00);
                                break;
                            case 2:
                                graphics.setColor(0x4748f);
                                break;
                            case 3:
                                graphics.setColor(0x2e93b6);
                                break;
                            case 4:
                                graphics.setColor(0xbf4113);
                                break;
                        }
                        graphics.fillRect(29 + cx * 15 + col * 2, 73 + cy * 15 + row * 2, 2, 2);
                        break;
                    case 4:
                    case 5:
                    case 19:
                    case 38:
                    case 40:
                    case 48:
                        // Only the last marker cell found in the scan is kept. It is drawn in the
                        // floor colour here and overlaid after the loop.
                        cardCosts[0] = cardCount;
                        cardCosts[1] = col;
                        cardCosts[2] = row;
                        // falls through to draw the cell as floor
                    default:
                        switch (cursorPos[2] / 2) {
                            case 0:
                            case 1:
                                graphics.setColor(0xa9861b);
                                break;
                            case 2:
                                graphics.setColor(0x808080);
                                break;
                            case 3:
                            case 4:
                                graphics.setColor(0x544229);
                                break;
                        }
                        graphics.fillRect(29 + cx * 15 + col * 2, 73 + cy * 15 + row * 2, 2, 2);
                        break;
                }
            }
        }
        
        // The marker is a 3x3 square in a colour chosen by its code, placed one pixel up and left
        // of its cell's 2x2 block.
        switch (cardCosts[0]) {
            case 4:
            case 5:
            case 38:
                graphics.setColor(0xff0000);
                break;
            case 19:
                graphics.setColor(0xffff00);
                break;
            case 40:
                graphics.setColor(0xc00080);
                break;
            case 48:
                graphics.setColor(0xff);
                break;
        }
        
        graphics.fillRect(29 + cx * 15 + cardCosts[1] * 2 - 2, 73 + cy * 15 + cardCosts[2] * 2 - 2, 3, 3);
        // Clears the code before the next room's scan.
        cardCosts[0] = 0;
    }

    /**
     * Marks the current room as explored in both mapTiles and the bitmask. The bit is added only
     * while the tile is 0, so the addition acts as a bit set and cannot carry. Column 2, row 3
     * gives cell 17, which is bit 2 of delayTimers[stage2*2 + 1].
     */
    private void markTile() {
        if (mapTiles[coords[1]][coords[0]] == 0) {
            mapTiles[coords[1]][coords[0]] = 1;
            cellIndex2 = coords[1] * 5 + coords[0];
            delayTimers[stage2 * 2 + cellIndex2 / 15] += 1 << cellIndex2 % 15;
        }
    }

    /**
     * Loads room coords into tileMap and rebuilds the enemy list. Mode 1 also places the player on
     * the room edge given by their direction.
     */
    private void loadLevel(int mode) {
        cellIndex = 0;
        enemyCount = 1;
        eventFlags[0] = 0;
        eventFlags[1] = 0;
        unitCount = 0;
        flags[0] = 0;
        flags[1] = 0;
        
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // The window starts at row coords[1]*6 and column coords[0]*6, so the outer rows
                // and columns are shared with neighbouring rooms.
                cardCount = colliderTable[row + coords[1] * 6][col + coords[0] * 6];
                tileMap[row][col] = cardCount;
                
                switch (tileMap[row][col]) {
                    case 33:
                        eventFlags[1] = 1;
                        break;
                    default:
                        // Codes 100 to 109 create enemies of type 1 to 10. For example, code 103
                        // gives type 4 with its stat from unitStats[3][0]. Enemy slots start at 1
                        // because row 0 is the player, and cooldowns uses the slot minus one.
                        if (tileMap[row][col] > 99 && tileMap[row][col] < 110) {
                            unitCount++;
                            enemyCount++;
                            units[unitCount][0] = tileMap[row][col] - 99;
                            units[unitCount][1] = col;
                            units[unitCount][2] = row;
                            units[unitCount][3] = 2;
                            units[unitCount][5] = 1;
                            units[unitCount][4] = unitStats[units[unitCount][0] - 1][0];
                            cooldowns[unitCount - 1] = 0;
                            tileMap[row][col] = 0;
                        }
                        break;
                }
            }
        }
        
        // enemyCount includes the player, so blocker rows 0 to enemyCount-1 are cleared.
        for (int row = 0; row < enemyCount; row++) {
            blockers[row][1] = 0;
        }
        
        // With flagValues[15] set, simply entering a room marks it explored.
        if (flagValues[15] == 1) {
            markTile();
        }
        
        // cameraPos keeps the player's previous cell before the edge placement below.
        if (mode == 1) {
            clearDirtyFlags();
            cameraPos[0] = units[0][1];
            cameraPos[1] = units[0][2];
            
            // Direction 0 places the player on row 6, 1 on column 6, 2 on row 0 and 3 on column 0.
            // The other coordinate is kept.
            switch (units[0][3]) {
                case 0:
                    units[0][2] = 6;
                    break;
                case 1:
                    units[0][1] = 6;
                    break;
                case 2:
                    units[0][2] = 0;
                    break;
                case 3:
                    units[0][1] = 0;
                    break;
            }
            
            if (bonusCount < 10) {
                updateEvents();
            }
        }
    }

    /**
     * Draws the play-screen frame. In state 3 it adds a boxed header with the stage name and a
     * boxed footer with two lines of key help. The border sprites from backImage are drawn in
     * every state.
     */
    public final void paintScreen() {
        clearScreen();
        
        if (screenState == 3) {
            graphics.setColor(128);
            graphics.fillRect(14, 29 - fontHeight - 1, 150, fontHeight + 1);
            graphics.setColor(0x492fb);
            graphics.drawRoundRect(11, 29 - fontHeight - 4, 154, fontHeight + 4 + 1, 5, 5);
            graphics.setColor(0xffff);
            graphics.drawRoundRect(12, 29 - fontHeight - 3, 152, fontHeight + 2 + 1, 4, 4);
            graphics.setColor(0x492fb);
            graphics.drawRoundRect(13, 29 - fontHeight - 2, 150, fontHeight + 1, 3, 3);
            graphics.setColor(0xffff);
            // cityNames is indexed by stage2, so it needs one entry per stage.
            graphics.drawString(cityNames[stage2], 88, 29 - fontHeight, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(128);
            graphics.fillRect(14, 177, 150, 2 * fontHeight + 1);
            graphics.setColor(0x492fb);
            graphics.drawRoundRect(11, 174, 154, 2 * fontHeight + 4 + 1, 5, 5);
            graphics.setColor(0xffff);
            graphics.drawRoundRect(12, 175, 152, 2 * fontHeight + 2 + 1, 4, 4);
            graphics.setColor(0x492fb);
            graphics.drawRoundRect(13, 176, 150, 2 * fontHeight + 1, 3, 3);
            graphics.setColor(0xffff);
            graphics.drawString("9:绝招 7:弓箭 5:攻击", 88, 178, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("*:状态 0:道具 #:地图", 88, 178 + fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        
        // The side pieces, corners and horizontal bands are drawn after the boxes, so they overlap
        // the boxes' edges.
        drawSprite(backImage, 28, 51, 0, 0, 17, 40, 24, 0, 0);
        drawSprite(backImage, 28, 99, 17, 0, 17, 40, 10, 0, 0);
        drawSprite(backImage, 28, 157, 0, 0, 17, 40, 40, 0, 0);
        drawSprite(backImage, 146, 51, 17, 0, 17, 40, 20, 1, 0);
        drawSprite(backImage, 146, 109, 0, 0, 17, 40, 6, 1, 0);
        drawSprite(backImage, 146, 157, 17, 0, 17, 40, 36, 1, 0);
        
        for (int i = 0; i < 14; i++) {
            drawSprite(backImage, 18 + i * 10, 51, 34, 13, 10, 14, 36, 0, 0);
            drawSprite(backImage, 18 + i * 10, 157, 44, 13, 10, 14, 20, 0, 0);
        }
        
        drawSprite(backImage, 18, 51, 34, 0, 20, 13, 40, 0, 0);
        drawSprite(backImage, 158, 51, 34, 0, 20, 13, 36, 1, 0);
        drawSprite(backImage, 18, 157, 34, 27, 20, 13, 24, 0, 0);
        drawSprite(backImage, 158, 157, 34, 27, 20, 13, 20, 1, 0);
        
        for (int i = 0; i < 12; i++) {
            drawSprite(backImage, 28 + i * 10, 51, 54, 0, 10, 40, 20, 0, 0);
        }
        for (int i = 0; i < 12; i++) {
            drawSprite(backImage, 28 + i * 10, 104, 54, 0, 10, 40, 6, 0, 0);
        }
        for (int i = 0; i < 12; i++) {
            drawSprite(backImage, 28 + i * 10, 157, 54, 0, 10, 40, 36, 0, 0);
        }
    }

    /**
     * Draws the menu chosen by menu over the current frame. An anchor of 17 is TOP|HCENTER.
     */
    private void drawMenu(int menu) {
        graphics.setColor(0xffffff);
        
        switch (menu) {
            case 0:
                break;
            case 1:
                drawDialog();
                break;
            case 2:
                graphics.setColor(0);
                graphics.drawString("设　置", 88, 53, Graphics.TOP | Graphics.HCENTER);
                graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
                
                switch (dialogChoice) {
                    case 0:
                        graphics.setColor(0x492fb);
                        graphics.drawRoundRect(43, 78, 90, fontHeight + 2, 7, 7);
                        break;
                }
                
                graphics.setColor(0xffff);
                graphics.drawString("声音", 83, 81, Graphics.TOP | Graphics.RIGHT);
                
                // paused2 being true shows the sound as on, drawn in cyan. False shows it as off,
                // drawn in grey.
                if (paused2) {
                    graphics.drawString("开", 105, 81, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0x808080);
                    graphics.drawString("关", 105, 81, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 3:
                // The credits scroll through drawScrollList, six rows at a time, between y 157 and
                // 51.
                drawScrollList(creditLines, 157, 51, 6);
                break;
            case 4: {
                graphics.setColor(0);
                graphics.drawString("帮　助", 88, 53, 17);
                graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
                
                int color1 = 0xff0000;
                int color2 = 0xff0000;
                String[] lines = helpLines;
                int y = 1 + fontHeight + 3;
                
                graphics.setColor(0);
                int count = lines.length - cursorPos[2] * 5;
                
                if (count >= 5) {
                    for (int i = 0; i < 5; i++) {
                        graphics.drawString(lines[cursorPos[2] * 5 + i], 88, 51 + y + i * fontHeight, 17);
                    }
                } else {
                    for (int i = 0; i < lines.length - cursorPos[2] * 5; i++) {
                        graphics.drawString(lines[cursorPos[2] * 5 + i], 88, 51 + y + i * fontHeight, 17);
                    }
                }
                
                // The flags grey out an arrow for one paint only, because each flag is cleared as
                // soon as it has been read.
                if (cityIndex == 1) {
                    color1 = 0xc0c0c0;
                    cityIndex = 0;
                }
                if (rightArrowFlag == 1) {
                    color2 = 0xc0c0c0;
                    rightArrowFlag = 0;
                }
                
                drawArrow(78, 151, 0, color1, 9, false);
                drawArrow(89, 151, 1, color2, 9, false);
                break;
            }
            case 5:
                graphics.setColor(0);
                graphics.drawString("暂　停", 88, 53, 17);
                graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
                
                // Unselected lines are drawn once in grey. The selected line is boxed and drawn in
                // cyan at x 89 and again at x 88, which thickens the glyphs.
                for (int i = 0; i < errorLines.length; i++) {
                    if (dialogChoice == i) {
                        graphics.setColor(0x492fb);
                        graphics.drawRoundRect(88 - fontHeight - 10 - 10, 
                                71 + (fontHeight * i + 3) - 1, 
                                2 * (fontHeight + 10 + 10), fontHeight - 1, 7, 7);
                        graphics.setColor(0xffff);
                        graphics.drawString(errorLines[i], 89, 71 + (fontHeight * i + 3), 17);
                    } else {
                        graphics.setColor(0x808080);
                    }
                    graphics.drawString(errorLines[i], 88, 71 + (fontHeight * i + 3), 17);
                }
                break;
        }
    }
}
