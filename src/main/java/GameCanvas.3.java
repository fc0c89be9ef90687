/*
 * Runs a Nokia full-screen game canvas whose key handler is a two-level state machine. screenState
 * picks the top-level screen: a six-row menu, help pages, a settings toggle, confirm dialogs, an
 * in-game menu, or the game itself. While screenState is 3, stage picks the in-game mode: walking,
 * a save prompt, bonus pages, an equipment grid or a map view. Key handling only changes shared
 * fields such as cursor, dialogChoice, stage, delay and animFrame, and calls helpers. The drawing
 * methods read those same fields later. returnState and battleRound remember where to go back when
 * a sub-screen closes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * keyPressed only writes these fields and the drawing helpers only read them. Most int fields are
 * mode selectors whose legal values are the case labels in keyPressed.
 */
final class GameCanvas extends FullCanvas implements Runnable {
    Thread thread = null;
    boolean running = true;
    boolean gameOver = false;
    boolean paused2 = false;
    boolean paused3 = false;
    int state = 0;
    Graphics graphics = null;
    DirectGraphics directGraphics = null;
    int animFrame = 0;
    int animPhase3 = 0;
    /**
     * Top-level screen selector. 2 is the six-row menu, 3 is the game (its sub-mode lives in
     * stage), 100 is the four-entry in-game menu and 18 is the quit confirmation.
     */
    int screenState = 0;
    /**
     * In-game sub-mode, read only while screenState is 3. 0 and 7 accept movement and shortcut
     * keys, 3 is the save prompt, and 101 to 105 are screens opened by the '*', '0' and '#'
     * shortcuts. Stages 14 and 22 are entered from here but handled elsewhere.
     */
    int stage;
    /**
     * Measured once when the canvas is built; drawEquipCompleted makes its banner box fontHeight +
     * 2 pixels tall.
     */
    int fontHeight = FONT.getHeight();
    /**
     * Width of a single wide glyph in the same font, measured once.
     */
    int charWidth = FONT.stringWidth("\u9177");
    /**
     * Current map index. The '#' shortcut opens the map view on it, and it supplies the hundreds
     * part of the collected-item key in stage 12.
     */
    int stage2 = 0;
    /**
     * Upper bound that cursorPos[2] must stay below for RIGHT to move forward in map view 103.
     */
    int itemCount = 0;
    /**
     * Shared scratch value: the save slot (0 or 1) passed to applySaveData, a counter in the '9'
     * and 101 handlers, and the selected grid cell in stage 104.
     */
    int cellIndex = 0;
    /**
     * Set to 1 when a walking-stage key is accepted; further walking keys are ignored until it
     * returns to 0.
     */
    int actionLatch = 0;
    /**
     * Menu row on screen 2, kept between 0 and 5. Screens that lead back to the menu set it to the
     * row they came from.
     */
    int cursor;
    /**
     * Selected option in the current dialog. Its range depends on the screen: 0 to 1 for most
     * dialogs, 0 to 3 on screen 100.
     */
    int dialogChoice = 1;
    /**
     * Screen or stage to return to after a sub-screen. drawEquipCompleted also reads it, picking
     * its message for 104 or 3.
     */
    int returnState = 0;
    /**
     * Holds the stage that was active before a shortcut opened 101, 102 or 103; leaving those
     * screens restores it.
     */
    int battleRound = 0;
    int[] saveData;
    int[] hudData;
    /**
     * coords[0] and coords[1] supply the tens and units digits of the collected-item key built in
     * stage 12.
     */
    int[] coords;
    /**
     * cursorPos[0] wraps between 0 and 8 and cursorPos[1] between 0 and 4 on grid 102, giving cell
     * cursorPos[0] * 5 + cursorPos[1], in the range 0 to 44. cursorPos[2] is the help page or the
     * map index.
     */
    int[] cursorPos;
    int gold;
    int[] rewardFlags;
    /**
     * resetGame clears 20 entries. Map view 103 reads the pair at cursorPos[2] * 2 + 2 and
     * cursorPos[2] * 2 + 3.
     */
    int[] delayTimers;
    int[] flags;
    int[][] units;
    int level;
    int[] stats;
    int gold2;
    int unitCount;
    /**
     * Five slots. Entries 0 to 2 receive grid cells below 15 and entry 3 receives later cells.
     * Entry 4 selects a price in itemLevels and a flag in flagValues at 49 + value.
     */
    int[] equipSlots;
    /**
     * Holds 55 entries. Entries 0 to 44 gate the grid cells, entry 15 also gates map scrolling,
     * and entries 50 to 54 gate the values equipSlots[4] can take.
     */
    int[] flagValues;
    String[] itemNames;
    String[] helpLabels;
    /**
     * Price list indexed by equipSlots[4] - 1 and paid out of gold by the '9' shortcut.
     */
    int[] itemLevels;
    /**
     * Reset to a per-screen value on each change of screen: 70 on the menu, 30 on help, 150 in the
     * game, 300 for the screen 6 and screen 1 transitions.
     */
    int delay;
    Image backImage;
    Image logoImage;
    Image[] images;
    Image spriteSheet;
    Image tileImage;
    Image buttonImage;
    Image boardImage;
    Image cursorImage;
    Image cancelKeyImage;
    Image bridgeImage;
    Image effectImage;
    Image frameImage;
    Image armorImage;
    Image footerImage;
    Sanguo midlet;
    /**
     * Last direction game action pressed in a walking stage (1, 2, 5 or 6), recorded alongside the
     * matching armed flag.
     */
    int autoActionCode;
    /**
     * Compared against raw key codes. In most screens this key is treated as FIRE (8), and on
     * walking stages it opens the in-game menu.
     */
    int noSelection;
    /**
     * Together with key code -11, this key acts as back or cancel on most screens.
     */
    int backKey;
    /**
     * One flag per direction (UP sets A, DOWN sets B, LEFT sets C, RIGHT sets D); keyPressed only
     * ever sets them to true.
     */
    boolean armedA;
    boolean armedB;
    boolean armedC;
    boolean armedD;
    Image imgIcon;
    /**
     * Set to true immediately before markItemCollected is called in stage 12.
     */
    boolean canCollect;
    int cityIndex;
    int rightArrowFlag;
    Image choiceImage;
    Image imgBar;
    String[] descLabels;
    int animTick;
    int animOffset;
    String[] helpLines;
    /**
     * Index into unlockFlags that bonus page 10 marks when it closes. It is set to 10 when the
     * count check in that handler equals the array length.
     */
    int bonusCount;
    /**
     * Eight flags, all cleared by resetGame; unlockFlags[4] decides whether stage 4 detours
     * through bonus page 10.
     */
    int[] unlockFlags;

    /**
     * getGameAction maps the key to MIDP actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. Raw key
     * codes are checked first so that noSelection can become FIRE, and backKey or -11 a back
     * action, before each action switch runs. Nothing is drawn here; handlers change state and
     * return.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = super.getGameAction(keyCode);
        switch (screenState) {
            case 1:
                // Keys are ignored until animFrame passes 5. After that the menu opens with the
                // cursor on row 1 when saveData[0] is nonzero, otherwise on row 0.
                if (this.animFrame > 5) {
                    if (this.saveData[0] == 0) {
                        this.cursor = 0;
                    } else {
                        this.cursor = 1;
                    }
                    this.actionLatch = 0;
                    screenState = 2;
                    this.delay = 70;
                    return;
                }
                return;
            case 2:
                // noSelection confirms the current row. backKey or -11 switches to quit dialog 18
                // with choice 1 selected, and the action switch below still runs with the original
                // action.
                if (keyCode == this.noSelection) {
                    gameAction = 8;
                    stopSounds();
                } else if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 18;
                    this.dialogChoice = 1;
                    stopSounds();
                }
                switch (gameAction) {
                    // LEFT and RIGHT move between rows 0 and 5 and stop at either end instead of
                    // wrapping.
                    case 2:
                        if (this.cursor > 0) {
                            this.cursor--;
                            return;
                        }
                        return;
                    case 5:
                        if (this.cursor < 5) {
                            this.cursor++;
                            return;
                        }
                        return;
                    case 8:
                        // returnState 2 tells help and settings to come back to this menu with
                        // delay 70. loadTitleImages runs because other screens may have released
                        // those images.
                        this.returnState = 2;
                        loadTitleImages();
                        this.actionLatch = 0;
                        playSound(4);
                        switch (this.cursor) {
                            case 0:
                                // Row 0: when saveData[0] is 0, slot 0 is applied at once.
                                // Otherwise dialog 16 asks first, with choice 1 (apply slot 1)
                                // preselected.
                                if (this.saveData[0] == 0) {
                                    cellIndex = 0;
                                    applySaveData();
                                    return;
                                }
                                screenState = 16;
                                this.dialogChoice = 1;
                                return;
                            case 1:
                                // Row 1 applies slot 1 only when saveData[0] is exactly 1; any
                                // other value falls back to slot 0.
                                if (this.saveData[0] == 1) {
                                    this.cellIndex = 1;
                                } else {
                                    this.cellIndex = 0;
                                }
                                applySaveData();
                                return;
                            case 2:
                                // Row 2 opens help screen 10 on page 0; row 3 opens settings
                                // screen 12; row 4 opens screen 13 with its animation reset; row 5
                                // opens the quit dialog.
                                this.cursor = 2;
                                this.animFrame = 0;
                                this.delay = 30;
                                this.cursorPos[2] = 0;
                                screenState = 10;
                                return;
                            case 3:
                                screenState = 12;
                                this.dialogChoice = 0;
                                this.cursor = 3;
                                return;
                            case 4:
                                this.cursor = 4;
                                this.animFrame = 0;
                                screenState = 13;
                                this.delay = 30;
                                return;
                            case 5:
                                screenState = 18;
                                this.dialogChoice = 1;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 3:
                // In walking stages 0 and 7, noSelection opens in-game menu 100 on entry 0. The
                // same key press still falls into the stage handler below.
                if (keyCode == this.noSelection && (this.stage == 0 || this.stage == 7)) {
                    screenState = 100;
                    this.dialogChoice = 0;
                }
                switch (this.stage) {
                    case 0:
                    case 7:
                        clearDirtyFlags();
                        if (this.flags[1] == 2) {
                            this.flags[1] = 0;
                        }
                        // Keys act only while units[0][5] is 1 or 6 and no earlier key is still
                        // latched. The latch is set here; the shortcut handlers clear it, except
                        // '5' and '9'.
                        if ((this.units[0][5] != 1 && this.units[0][5] != 6) || this.actionLatch != 0) {
                            return;
                        }
                        this.actionLatch = 1;
                        // Shortcut keys: '#', '*', '0', '5', '7', '9'
                        shortcutKeys:
                        switch (keyCode) {
                            // '#' saves the stage in battleRound and opens map view 103 on the
                            // current stage2. loadMap and loadStageGrid must run so the view has
                            // data for cursorPos[2].
                            case 35:
                                this.actionLatch = 0;
                                this.battleRound = this.stage;
                                this.cursorPos[2] = this.stage2;
                                this.stage = 103;
                                loadMap(this.cursorPos[2]);
                                loadStageGrid(this.cursorPos[2]);
                                break;
                            case 42:
                                this.actionLatch = 0;
                                this.battleRound = this.stage;
                                this.stage = 101;
                                break;
                            // '0' opens grid 102 and '*' (above) opens 101; both save the current
                            // stage in battleRound so back can restore it.
                            case 48:
                                this.actionLatch = 0;
                                this.battleRound = this.stage;
                                this.stage = 102;
                                break;
                            // '5' behaves like FIRE in the action switch below.
                            case 53:
                                gameAction = 8;
                                break;
                            // '7' calls launchMover(0) only when equipSlots[1] is nonzero, and
                            // always sets units[0][5] back to 1.
                            case 55:
                                if (this.equipSlots[1] != 0) {
                                    launchMover(0);
                                }
                                this.units[0][5] = 1;
                                this.actionLatch = 0;
                                break;
                            case 57:
                                // equipSlots[4] values 1 to 4 go straight to payment. Value 5 pays
                                // only when some unit from 1 to unitCount has units[i][4] > 0. Any
                                // other value, 0 included, does nothing.
                                switch (this.equipSlots[4]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        break;
                                    case 5:
                                        this.cellIndex = 0;
                                        for (int i = 1; i <= this.unitCount; i++) {
                                            if (this.units[i][4] > 0) {
                                                this.cellIndex++;
                                            }
                                        }
                                        if (this.cellIndex == 0) {
                                            break shortcutKeys;
                                        }
                                        break;
                                    default:
                                        break shortcutKeys;
                                }
                                // The price is itemLevels[equipSlots[4] - 1]. For example, gold 30
                                // with price 20 leaves gold 10 and starts stage 14, with the
                                // current stage stored in returnState. With gold below the price
                                // nothing changes.
                                if (this.gold >= this.itemLevels[this.equipSlots[4] - 1]) {
                                    this.gold -= this.itemLevels[this.equipSlots[4] - 1];
                                    if (this.gold < 0) {
                                        this.gold = 0;
                                    }
                                    this.returnState = this.stage;
                                    this.stage = 14;
                                    this.animFrame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        // Direction actions only arm a flag and record the action code; no
                        // movement happens in this method.
                        switch (gameAction) {
                            case 1:
                                this.armedA = true;
                                this.autoActionCode = 1;
                                return;
                            case 2:
                                this.armedC = true;
                                this.autoActionCode = 2;
                                return;
                            case 5:
                                this.armedD = true;
                                this.autoActionCode = 5;
                                return;
                            case 6:
                                this.armedB = true;
                                this.autoActionCode = 6;
                                return;
                            case 8:
                                // FIRE activates the cell next to units[0] in the direction
                                // units[0][3]. 0 decreases units[0][2], 1 decreases units[0][1], 2
                                // increases units[0][2] and 3 increases units[0][1]. For example,
                                // from (4,7) with direction 2 it activates (4,8).
                                switch (this.units[0][3]) {
                                    case 0:
                                        activateCell(this.units[0][1], this.units[0][2] - 1);
                                        return;
                                    case 1:
                                        activateCell(this.units[0][1] - 1, this.units[0][2]);
                                        return;
                                    case 2:
                                        activateCell(this.units[0][1], this.units[0][2] + 1);
                                        return;
                                    case 3:
                                        activateCell(this.units[0][1] + 1, this.units[0][2]);
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    case 3:
                        // noSelection confirms the current choice with a sound. backKey or -11
                        // confirm with choice 1 forced.
                        if (keyCode == this.noSelection) {
                            playSound(4);
                            gameAction = 8;
                        }
                        if (keyCode == this.backKey || keyCode == -11) {
                            gameAction = 8;
                            this.dialogChoice = 1;
                        }
                        switch (gameAction) {
                            case 2:
                                this.dialogChoice = 0;
                                return;
                            case 5:
                                this.dialogChoice = 1;
                                return;
                            case 8:
                                // Confirming always restores units[0][4] from stats[0] first.
                                // Choice 0 saves and enters stage 22, whose drawing (returnState
                                // 3) then drops back to stage 0. Choice 1 returns to stage 0
                                // without saving.
                                this.units[0][4] = this.stats[0];
                                if (this.dialogChoice == 0) {
                                    saveGame();
                                    this.returnState = 3;
                                    this.stage = 22;
                                    clearDirtyFlags();
                                    return;
                                } else if (this.dialogChoice == 1) {
                                    this.stage = 0;
                                    return;
                                } else {
                                    return;
                                }
                            default:
                                return;
                        }
                    case 4:
                        // On the first exit, while unlockFlags[4] is still 0, the game goes to
                        // bonus page 10 with bonusCount 4 so that page marks flag 4. Later exits
                        // return straight to stage 0.
                        if (gameAction == 8 || keyCode == this.noSelection) {
                            playSound(4);
                            if (this.unlockFlags[4] == 0) {
                                this.stage = 10;
                                this.bonusCount = 4;
                                return;
                            }
                            this.stage = 0;
                            return;
                        }
                        return;
                    case 10: {
                        // Only confirm or back keys close the page. unlockFlags[bonusCount] is
                        // then set, and the loop counts set flags from the start until it reaches
                        // an unset one.
                        if (keyCode != this.noSelection && gameAction != 8 && keyCode != this.backKey && keyCode != -11) {
                            return;
                        }
                        this.stage = 0;
                        this.unlockFlags[this.bonusCount] = 1;
                        int i = 0;
                        int count = 0;
                        while (i < this.unlockFlags.length && this.unlockFlags[i] != 0) {
                            count++;
                            if (count == this.unlockFlags.length) {
                                this.bonusCount = 10;
                            }
                            i++;
                            count++;
                        }
                        return;
                    }
                    case 12:
                        // Confirm or back records a collected item under stage2 * 100 + coords[0]
                        // * 10 + coords[1]; for example, map 2 at (3,4) gives key 234.
                        if (keyCode != this.noSelection && gameAction != 8 && keyCode != this.backKey && keyCode != -11) {
                            return;
                        }
                        this.canCollect = true;
                        markItemCollected((this.stage2 * 100) + (this.coords[0] * 10) + this.coords[1]);
                        this.stage = 0;
                        return;
                    case 101:
                        // backKey, '*' and -11 act as FIRE, which returns to the stage saved in
                        // battleRound.
                        if (keyCode == this.backKey || keyCode == 42 || keyCode == -11) {
                            gameAction = 8;
                        }
                        switch (gameAction) {
                            // LEFT lowers equipSlots[4] to the nearest smaller value v >= 1 with
                            // flagValues[49 + v] set; cellIndex counts the values skipped. For
                            // example, from 4 with flagValues[52] = 0 and flagValues[51] = 1, the
                            // value drops by 2 to 2. It stays unchanged if no such value exists.
                            case 2:
                                playSound(4);
                                if (this.equipSlots[4] > 1) {
                                    this.cellIndex = 0;
                                    for (int i = this.equipSlots[4]; i > 1; i--) {
                                        if (this.flagValues[49 + i - 1] == 1) {
                                            this.equipSlots[4] -= this.cellIndex + 1;
                                            break;
                                        }
                                        this.cellIndex++;
                                    }
                                }
                                return;
                            case 5:
                                // RIGHT works the same way upward, checking flagValues[49 + v] for
                                // values up to 5. It only runs when the current value is between 1
                                // and 4.
                                if (this.equipSlots[4] > 0 && this.equipSlots[4] < 5) {
                                    playSound(4);
                                    this.cellIndex = 0;
                                    for (int i = this.equipSlots[4]; i < 5; i++) {
                                        if (this.flagValues[49 + i + 1] == 1) {
                                            this.equipSlots[4] += this.cellIndex + 1;
                                            break;
                                        }
                                        this.cellIndex++;
                                    }
                                    return;
                                }
                                return;
                            case 8:
                                this.stage = this.battleRound;
                                return;
                            default:
                                return;
                        }
                    case 102:
                        // backKey, '0' and -11 restore the saved stage, but the action switch
                        // below still runs with the original action.
                        if (keyCode == this.noSelection) {
                            gameAction = 8;
                        } else if (keyCode == this.backKey || keyCode == 48 || keyCode == -11) {
                            this.stage = this.battleRound;
                        }
                        switch (gameAction) {
                            // UP and DOWN wrap cursorPos[1] through 0 to 4; LEFT and RIGHT wrap
                            // cursorPos[0] through 0 to 8.
                            case 1:
                                if (--this.cursorPos[1] < 0) {
                                    this.cursorPos[1] = 4;
                                    return;
                                }
                                return;
                            case 2:
                                if (--this.cursorPos[0] < 0) {
                                    this.cursorPos[0] = 8;
                                    return;
                                }
                                return;
                            case 5:
                                if (++this.cursorPos[0] > 8) {
                                    this.cursorPos[0] = 0;
                                    return;
                                }
                                return;
                            case 6:
                                if (++this.cursorPos[1] > 4) {
                                    this.cursorPos[1] = 0;
                                    return;
                                }
                                return;
                            case 8:
                                // FIRE opens detail stage 104 only for cells whose flagValues
                                // entry is nonzero. Cell 25 also plays sound 1.
                                if (this.flagValues[(this.cursorPos[0] * 5) + this.cursorPos[1]] != 0) {
                                    this.stage = 104;
                                    if ((this.cursorPos[0] * 5) + this.cursorPos[1] == 25) {
                                        playSound(1);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 103:
                        // backKey, '#' and -11 restore the saved stage; noSelection acts as FIRE.
                        if (keyCode == this.backKey || keyCode == 35 || keyCode == -11) {
                            this.stage = this.battleRound;
                        } else if (keyCode == this.noSelection) {
                            gameAction = 8;
                        }
                        switch (gameAction) {
                            case 2:
                                // Scrolling works only once flagValues[15] is nonzero. LEFT steps
                                // cursorPos[2] down, stops at 0, and reloads the map and grid.
                                if (this.flagValues[15] != 0) {
                                    int[] iArr = this.cursorPos;
                                    iArr[2] = iArr[2] - 1;
                                    if (this.cursorPos[2] < 0) {
                                        this.cursorPos[2] = 0;
                                    }
                                    loadMap(this.cursorPos[2]);
                                    loadStageGrid(this.cursorPos[2]);
                                    return;
                                }
                                return;
                            case 5:
                                if (this.flagValues[15] != 0 && this.cursorPos[2] < this.itemCount) {
                                    // RIGHT moves on only if the current map's pair in delayTimers
                                    // sums to nonzero, and caps the index at 9. For example, with
                                    // cursorPos[2] = 1 it checks entries 4 and 5. The map reloads
                                    // even when the index doesn't move.
                                    if (this.delayTimers[(this.cursorPos[2] * 2) + 2] + this.delayTimers[(this.cursorPos[2] * 2) + 3] != 0) {
                                        int[] iArr = this.cursorPos;
                                        iArr[2] = iArr[2] + 1;
                                        if (this.cursorPos[2] > 9) {
                                            this.cursorPos[2] = 9;
                                        }
                                    }
                                    loadMap(this.cursorPos[2]);
                                    loadStageGrid(this.cursorPos[2]);
                                    return;
                                }
                                return;
                            case 8:
                                // FIRE opens stage 105, which returns to 103 on FIRE, backKey or
                                // -11.
                                this.stage = 105;
                                return;
                            default:
                                return;
                        }
                    case 104:
                        if (keyCode == this.backKey || keyCode == -11) {
                            playSound(4);
                            this.stage = 102;
                        } else if (keyCode == this.noSelection) {
                            gameAction = 8;
                        }
                        switch (gameAction) {
                            case 8:
                                // The cells listed below can't be equipped. Cells 0 to 14 store
                                // cell + 1 into equipSlots[cell / 5], so cell 7 sets equipSlots[1]
                                // to 8; cells from 15 up store into equipSlots[3].
                                this.cellIndex = (this.cursorPos[0] * 5) + this.cursorPos[1];
                                switch (this.cellIndex) {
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
                                        return;
                                    default:
                                        if (this.cellIndex < 15) {
                                            this.equipSlots[this.cellIndex / 5] = this.cellIndex + 1;
                                        } else {
                                            this.equipSlots[3] = this.cellIndex + 1;
                                            if (this.equipSlots[3] == 19 && this.rewardFlags[0] == 0) {
                                                this.rewardFlags[0] = 0;
                                            }
                                        }
                                        // Stage 22 with returnState 104 makes drawEquipCompleted
                                        // show its banner and then reopen grid 102.
                                        this.returnState = 104;
                                        this.stage = 22;
                                        return;
                                }
                            default:
                                return;
                        }
                    case 105:
                        if (keyCode == this.backKey || keyCode == -11) {
                            gameAction = 8;
                        }
                        if (gameAction == 8) {
                            this.stage = 103;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 4:
                // Only noSelection closes this screen; the scroll animation counters are reset so
                // the next scroll starts from the top.
                if (keyCode == this.noSelection) {
                    closeScrollScreen();
                    this.animTick = 0;
                    this.animOffset = 0;
                    return;
                }
                return;
            case 5:
                // The key is ignored while latched or while animFrame is below 5, unless it is
                // noSelection. It then opens dialog 6 with choice 0 and delay 300.
                if ((this.actionLatch != 0 || this.animFrame < 5) && keyCode != this.noSelection) {
                    return;
                }
                this.actionLatch = 1;
                screenState = 6;
                this.animFrame = 0;
                this.dialogChoice = 0;
                this.delay = 300;
                clearDirtyFlags();
                return;
            case 6:
                if (keyCode == this.noSelection) {
                    playSound(4);
                    gameAction = 8;
                }
                switch (gameAction) {
                    case 1:
                        this.dialogChoice = 0;
                        return;
                    case 6:
                        this.dialogChoice = 1;
                        return;
                    case 8:
                        // Choice 0 applies slot 1. Choice 1 returns to the menu with the cursor on
                        // row 1 and the title images reloaded.
                        if (this.dialogChoice == 0) {
                            this.cellIndex = 1;
                            applySaveData();
                            return;
                        } else if (this.dialogChoice == 1) {
                            this.delay = 70;
                            screenState = 2;
                            loadTitleImages();
                            this.cursor = 1;
                            this.actionLatch = 0;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 10:
                // Back returns to returnState (2 from the menu, 100 from the in-game menu),
                // putting the cursor back on row 2. Delay 70 is set only when returning to the
                // menu.
                if (keyCode == this.backKey || keyCode == -11) {
                    screenState = this.returnState;
                    if (this.returnState == 2) {
                        this.delay = 70;
                    }
                    this.animFrame = 0;
                    this.actionLatch = 0;
                    this.dialogChoice = 1;
                    this.cursor = 2;
                }
                switch (gameAction) {
                    case 1:
                        // There are helpLines.length / 5 + 1 pages, and adding pageCount - 1
                        // modulo pageCount steps back one page. With 12 lines there are 3 pages,
                        // so from page 0 UP gives (0 + 2) % 3 = 2 and DOWN gives 1.
                        this.cursorPos[2] = (this.cursorPos[2] + (this.helpLines.length / 5)) % ((this.helpLines.length / 5) + 1);
                        this.cityIndex = 1;
                        return;
                    case 6:
                        this.cursorPos[2] = (this.cursorPos[2] + 1) % ((this.helpLines.length / 5) + 1);
                        this.rightArrowFlag = 1;
                        return;
                    default:
                        return;
                }
            case 12:
                // Back returns to returnState with the cursor on row 3. FIRE or noSelection
                // toggles paused2 with a sound.
                if (keyCode == this.backKey || keyCode == -11) {
                    screenState = this.returnState;
                    if (this.returnState == 2) {
                        this.delay = 70;
                    }
                    this.actionLatch = 0;
                    this.dialogChoice = 2;
                    this.cursor = 3;
                } else if (keyCode == this.noSelection) {
                    gameAction = 8;
                }
                switch (gameAction) {
                    case 8:
                        playSound(4);
                        this.paused2 = !this.paused2;
                        return;
                    default:
                        return;
                }
            case 13:
                // Only backKey or -11 leave this screen. They reset its animation counters and
                // return to the menu.
                if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 2;
                    this.delay = 70;
                    this.animOffset = 0;
                    this.animTick = 0;
                    this.animFrame = 0;
                    this.actionLatch = 0;
                    return;
                }
                return;
            case 16:
                if (keyCode == this.noSelection) {
                    playSound(4);
                    gameAction = 8;
                } else if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 2;
                    loadTitleImages();
                    this.dialogChoice = 1;
                }
                switch (gameAction) {
                    case 1:
                        this.dialogChoice = 0;
                        return;
                    case 6:
                        this.dialogChoice = 1;
                        return;
                    case 8:
                        // Choice 0 runs resetGame, which saves the cleared progress, then applies
                        // slot 0. Choice 1 applies slot 1 and leaves the existing data untouched.
                        if (this.dialogChoice == 0) {
                            resetGame();
                            this.cellIndex = 0;
                        } else {
                            this.cellIndex = 1;
                        }
                        applySaveData();
                        return;
                    default:
                        return;
                }
            case 17:
                if (keyCode == this.noSelection) {
                    gameAction = 8;
                }
                switch (gameAction) {
                    case 1:
                        this.dialogChoice = 0;
                        return;
                    case 6:
                        this.dialogChoice = 1;
                        return;
                    case 8:
                        // Choice 0 sets paused2 and choice 1 clears it. Both then go to screen 1
                        // with sound 0 and delay 300.
                        if (this.dialogChoice == 0) {
                            this.paused2 = true;
                        } else if (this.dialogChoice == 1) {
                            this.paused2 = false;
                        }
                        screenState = 1;
                        loadTitleImages();
                        playSound(0);
                        this.delay = 300;
                        this.animFrame = 0;
                        return;
                    default:
                        return;
                }
            case 18:
                if (keyCode == this.noSelection) {
                    gameAction = 8;
                } else if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 2;
                    loadTitleImages();
                    this.dialogChoice = 0;
                }
                switch (gameAction) {
                    case 1:
                        this.dialogChoice = 0;
                        return;
                    case 6:
                        this.dialogChoice = 1;
                        return;
                    case 8:
                        // Choice 0 calls destroyApp(true) and drops the midlet reference. A
                        // MIDletStateChangeException is ignored and the screen stays as it is.
                        // Choice 1 returns to the menu.
                        if (this.dialogChoice == 0) {
                            try {
                                this.midlet.destroyApp(true);
                                this.midlet = null;
                                return;
                            } catch (MIDletStateChangeException e) {
                                return;
                            }
                        } else if (this.dialogChoice == 1) {
                            screenState = 2;
                            this.dialogChoice = 0;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 19:
                // Back returns to in-game menu 100 on entry 3. Choice 0 goes to the top menu with
                // the cursor on row 1; any other choice returns to 100.
                if (keyCode == this.noSelection) {
                    gameAction = 8;
                } else if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 100;
                    this.dialogChoice = 3;
                }
                switch (gameAction) {
                    case 1:
                        this.dialogChoice = 0;
                        return;
                    case 6:
                        this.dialogChoice = 1;
                        return;
                    case 8:
                        if (this.dialogChoice == 0) {
                            screenState = 2;
                            loadTitleImages();
                            this.delay = 70;
                            this.cursor = 1;
                            return;
                        }
                        screenState = 100;
                        this.dialogChoice = 3;
                        return;
                    default:
                        return;
                }
            case 100:
                // Back resumes the game (screen 3, delay 150). UP and DOWN move through entries 0
                // to 3 and stop at either end.
                if (keyCode == this.noSelection) {
                    gameAction = 8;
                } else if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 3;
                    this.delay = 150;
                    this.dialogChoice = 0;
                }
                switch (gameAction) {
                    case 1:
                        if (this.dialogChoice > 0) {
                            this.dialogChoice--;
                            return;
                        } else {
                            this.dialogChoice = 0;
                            return;
                        }
                    case 6:
                        if (this.dialogChoice < 3) {
                            this.dialogChoice++;
                            return;
                        } else {
                            this.dialogChoice = 3;
                            return;
                        }
                    case 8:
                        playSound(4);
                        // returnState 100 makes help and settings come back to this menu. Entry 0
                        // resumes the game, 1 opens help page 0, 2 opens settings and 3 opens
                        // dialog 19.
                        this.returnState = 100;
                        switch (this.dialogChoice) {
                            case 0:
                                this.delay = 150;
                                screenState = 3;
                                return;
                            case 1:
                                this.animFrame = 0;
                                this.delay = 30;
                                this.cursor = 2;
                                this.cursorPos[2] = 0;
                                screenState = 10;
                                return;
                            case 2:
                                screenState = 12;
                                this.cursorPos[2] = 0;
                                this.cursor = 3;
                                this.dialogChoice = 0;
                                return;
                            case 3:
                                screenState = 19;
                                this.delay = 30;
                                this.dialogChoice = 1;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Loads each of the three images only while its field is null, so repeated calls on screen
     * changes cost nothing once loaded. An exception is swallowed, leaving the failed field and
     * any later null ones still null.
     */
    private void loadTitleImages() {
        try {
            if (this.choiceImage == null) {
                this.choiceImage = Image.createImage("/title0.png");
            }
            if (this.imgBar == null) {
                this.imgBar = Image.createImage("/title1.png");
            }
            if (this.footerImage == null) {
                this.footerImage = Image.createImage("/rm.png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Nulls the three images so loadTitleImages will load them again on next use.
     */
    private void releaseTitleImages() {
        if (this.choiceImage != null) {
            this.choiceImage = null;
        }
        if (this.imgBar != null) {
            this.imgBar = null;
        }
        if (this.footerImage != null) {
            this.footerImage = null;
        }
    }

    /**
     * Sets starting values: stage2 0, level 1, both gold counters 0, five equipSlots, 55
     * flagValues, 20 delayTimers and 8 unlockFlags. It then sets flagValues 45 and 47 to 1 and
     * saves at once, so the cleared state persists. The arrays must already exist with at least
     * those lengths.
     */
    private void resetGame() {
        int z;
        this.stage2 = 0;
        this.level = 1;
        this.gold2 = 0;
        this.gold = 0;
        for (z = 0; z < 5; z++) {
            this.equipSlots[z] = 0;
        }
        for (z = 0; z < 55; z++) {
            this.flagValues[z] = 0;
        }
        this.flagValues[49 - 4] = 1;
        this.flagValues[49 - 2] = 1;
        this.coords[0] = 0;
        this.coords[1] = 0;
        for (z = 0; z < 20; z++) {
            this.delayTimers[z] = 0;
        }
        for (z = 0; z < 8; z++) {
            this.unlockFlags[z] = 0;
        }
        this.itemCount = 0;
        saveGame();
    }

    /**
     * Draws the selected cell's 9x9 icon from buttonImage at x offset cell * 9 (cell 7 starts at
     * 63). It then draws the cell's name in blue (255) at (53,61), anchored top-left (20), and its
     * help label wrapped from (12,31) at width 100. It also clears actionLatch.
     */
    private void drawItemDetail() {
        int z = (this.cursorPos[0] * 5) + this.cursorPos[1];
        drawSprite(this.buttonImage, 40, 62, z * 9, 0, 9, 9, 20, 0, 1);
        this.graphics.setColor(255);
        this.graphics.drawString(new StringBuffer().append("").append(this.itemNames[z]).toString(), 53, 61, 20);
        drawWrappedText(this.helpLabels[z], 12, 31, 100);
        this.actionLatch = 0;
    }

    /**
     * Loads every fixed image, including /m0.png to /m4.png into images. The first failure stops
     * loading and is ignored, leaving that field and all later ones unset.
     */
    private void loadImages() {
        int i;
        try {
            this.boardImage = Image.createImage("/xion.png");
            this.imgIcon = Image.createImage("/num.png");
            this.buttonImage = Image.createImage("/itemImg.png");
            this.spriteSheet = Image.createImage("/boss.png");
            this.images = new Image[5];
            for (i = 0; i < this.images.length; i++) {
                this.images[i] = Image.createImage(new StringBuffer().append("/m").append(i).append(".png").toString());
            }
            this.logoImage = Image.createImage("/ststr.png");
            this.cursorImage = Image.createImage("/okkey.png");
            this.cancelKeyImage = Image.createImage("/bkkey.png");
            this.tileImage = Image.createImage("/game.png");
            this.bridgeImage = Image.createImage("/logo1.png");
            this.effectImage = Image.createImage("/logo2.png");
            this.frameImage = Image.createImage("/sina.png");
            this.armorImage = Image.createImage("/logo3.png");
            this.backImage = Image.createImage("/back.png");
        } catch (Exception e) {
        }
    }

    /**
     * Below frame 20000 the descLabels list scrolls. Frames 20000 to 20008 draw armorImage centred
     * (anchor 3) on a white box and advance one frame per call. After that the screen switches to
     * 1, armorImage is dropped and the title images are loaded.
     */
    private void drawIntro() {
        paintScreen();
        if (this.animFrame < 20000) {
            drawScrollList(this.descLabels, 157, 51, 6);
        } else if (this.animFrame < 20000 || this.animFrame > 20008) {
            screenState = 1;
            this.armorImage = null;
            loadTitleImages();
            this.animFrame = 0;
        } else {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(28, 51, 119, 105);
            this.graphics.drawImage(this.armorImage, 88, 104, 3);
            this.animFrame++;
        }
    }

    /**
     * returnState 104 draws a centred banner in a white box, plays sound 4, calls setNextScene(8)
     * and reopens grid 102. returnState 3 draws save dialog 1 and returns to walking stage 0. Any
     * other value leaves stage unchanged.
     */
    private void drawEquipCompleted() {
        if (this.returnState == 104) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(58, 96, 60, this.fontHeight + 2);
            this.graphics.setColor(0);
            playSound(4);
            this.graphics.drawString("-\u88c5\u914d\u5b8c\u6210-", 88, 98, 17);
            setNextScene(8);
            this.stage = 102;
        } else if (this.returnState == 3) {
            drawSaveDialog(1);
            this.stage = 0;
        }
    }
}
