/*
 * Runs the tile logic of a grid game on a full-screen FullCanvas. The unit in units[0] stands on a
 * 7 by 7 tileMap. canEnterTile decides whether a target cell may be entered, returning 1 to block
 * and 0 to allow, and may change the board while it does so. resolveTile then acts on the tile the
 * unit stands on. Both methods report through shared fields such as stage, actionLatch,
 * flagValues, equipSlots and units, so callers read those after each call. Event boxes pair
 * drawEventPanel, which picks text from flags, with markItemCollected, which sets those flags
 * while canCollect is armed.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas
    implements Runnable
{

    Thread thread;
    boolean running = true;
    boolean paused;
    boolean gameOver;
    boolean paused2;
    Graphics graphics;
    int animFrame;
    int screenState;
    int stage;
    /**
     * Read once when the canvas is built; it is the vertical step between wrapped lines and
     * between the two lines of the pickup message.
     */
    int fontHeight = font.getHeight();
    /**
     * Width of one sample glyph, which drawWrappedText takes as the width of every character when
     * it works out how many characters fit on a line.
     */
    int charWidth = font.stringWidth("\u9177");
    int stage2;
    int itemCount;
    /**
     * Scratch holder for the code of the cell ahead, read during the tile-6 slide.
     */
    int cellIndex;
    /**
     * The tile handlers set this to 1 or 0 next to their stage changes, and resolveTile clears it
     * at its end whenever the unit's mode is 1.
     */
    int actionLatch;
    int dialogChoice = 1;
    int returnState;
    int battleRound;
    int levelUpPending;
    int moveDelta[] = {0, 0};
    int defenseStats[] = {0, 0};
    /**
     * Only chestState[0] is used here: it is 0 until the tile-3 cell is opened with item 19, then
     * 1, so the opening happens once.
     */
    int chestState[];
    /**
     * Indexed [y][x] over a 7 by 7 board (0 to 6 on each axis, as outOfBounds enforces); the cell
     * codes drive every switch in this class.
     */
    int tileMap[][];
    int flags[];
    int encounterType;
    /**
     * units[0] is the unit being moved: [1] column, [2] row, [3] facing (0 row+1, 1 column+1, 2
     * row-1, 3 column-1, as in the tile-6 slide), [4] current hit points, and [5] a mode that the
     * handlers test for 1 or 3 and set to 4 or 9.
     */
    int units[][];
    int level;
    /**
     * stats[0] is the hit-point ceiling used by healing and damage; resolveTile rebuilds all three
     * entries on a level-up.
     */
    int stats[];
    /**
     * Once it reaches 999, resolveTile turns it into a level and resets it to 0.
     */
    int gold2;
    /**
     * equipSlots[3] holds one item code, which canEnterTile compares with each tile's required
     * code; markItemCollected sets equipSlots[4] to a value from 1 to 5 for five reward events.
     */
    int equipSlots[];
    /**
     * Progress flags, set to 1 in the shown code, indexed by event, by tile code minus 50 for
     * tiles 50 to 99, and by 19 plus five times the offset for tiles 24 to 29.
     */
    int flagValues[];
    /**
     * drawEventPanel reads entries 45 to 95 as event text.
     */
    String helpLabels[];
    int delay;
    Image tileImage;
    /**
     * Rows 36 and 37 each hold the four source values passed to drawSprite for the event box's
     * icon.
     */
    int buffTable[][];
    /**
     * Must be true for markItemCollected to set any flag; each successful collection sets it back
     * to false, so one arming gives at most one reward.
     */
    boolean canCollect;
    /**
     * Line buffer shared by drawWrappedText; it must be empty on entry, and that method leaves it
     * empty on exit.
     */
    StringBuffer textBuffer;

    /**
     * Handles the tile under units[0], then applies two global checks, death and level-up,
     * whatever the tile was.
     */
    private void resolveTile()
    {
        switch(tileMap[units[0][2]][units[0][1]])
        {
        // Tiles 4 and 5 react only in mode 3; the encounter type is the tile code minus 4, so tile
        // 4 starts encounter 0 and tile 5 starts encounter 1.
        case 4: // '\004'
        case 5: // '\005'
            if(units[0][5] == 3)
            {
                encounterType = tileMap[units[0][2]][units[0][1]] - 4;
                animFrame = 0;
                stage = 2;
                clearDirtyFlags();
            } else
            {
                actionLatch = 0;
            }
            break;

        // Tile 6 slides the unit one more cell along its facing, but only in mode 1 and only
        // without item 22, the same item that lets canEnterTile treat tile 6 as floor.
        case 6: // '\006'
            if(equipSlots[3] == 22 || units[0][5] != 1)
                break;
            // Stops at the board edge before any index is read: facing 1 at column 6 would need
            // column 7, so the latch is cleared instead.
            if(units[0][3] == 3 && units[0][1] - 1 < 0 || units[0][3] == 1 && units[0][1] + 1 > 6 || units[0][3] == 2 && units[0][2] - 1 < 0 || units[0][3] == 0 && units[0][2] + 1 > 6)
            {
                actionLatch = 0;
                break;
            }
            // Reads the cell ahead: facing 0 reads row+1, 1 reads column+1, 2 reads row-1 and 3
            // reads column-1.
            switch(units[0][3])
            {
            case 0: // '\000'
                cellIndex = tileMap[units[0][2] + 1][units[0][1]];
                break;

            case 1: // '\001'
                cellIndex = tileMap[units[0][2]][units[0][1] + 1];
                break;

            case 2: // '\002'
                cellIndex = tileMap[units[0][2] - 1][units[0][1]];
                break;

            case 3: // '\003'
                cellIndex = tileMap[units[0][2]][units[0][1] - 1];
                break;
            }
            // Codes 1 and 2 end the slide; any other code lets the unit step onto that cell, and
            // the latch is set to 1.
            switch(cellIndex)
            {
            case 1: // '\001'
            case 2: // '\002'
                actionLatch = 0;
                break;

            default:
                switch(units[0][3])
                {
                case 0: // '\000'
                    units[0][2]++;
                    break;

                case 1: // '\001'
                    units[0][1]++;
                    break;

                case 2: // '\002'
                    units[0][2]--;
                    break;

                case 3: // '\003'
                    units[0][1]--;
                    break;
                }
                actionLatch = 1;
                break;
            }
            break;

        // Tile 19 plays sound 7 and opens stage 3 only when acted on in mode 3.
        case 19: // '\023'
            if(units[0][5] == 3)
            {
                playSound(7);
                actionLatch = 1;
                stage = 3;
                clearDirtyFlags();
                dialogChoice = 0;
            } else
            {
                actionLatch = 0;
            }
            break;

        // Tile 34 hurts once, guarded by flags[1], and sets the mode to 9. It takes a sixth of max
        // HP, then a quarter of what is left: with max 100 and 50 HP, 50-16=34, then 34-8=26.
        case 34: // '"'
            if(units[0][5] == 1 && flags[1] == 0)
            {
                flags[1] = 1;
                units[0][5] = 9;
                units[0][4] -= stats[0] / 6;
                // On death HP is clamped to 0 and screen state 5 takes over, with the current
                // stage kept in returnState; the delay is 400 on death and 150 on survival.
                if(units[0][4] <= 0)
                {
                    drawUnit(0);
                    actionLatch = 1;
                    returnState = stage;
                    screenState = 5;
                    dialogChoice = 0;
                    animFrame = 0;
                    drawBoard();
                    delay = 400;
                    units[0][4] = 0;
                } else
                {
                    units[0][4] -= units[0][4] / 4;
                    delay = 150;
                    actionLatch = 1;
                }
            } else
            {
                actionLatch = 0;
            }
            break;

        case 38: // '&'
            if(units[0][5] == 3)
            {
                // The flag index comes from stage2: with stage2 at 5 it reads flagValues[47]. A
                // flag of 0 opens stage 6; a flag of 1 starts encounter 1, but only while stage2
                // is below 9.
                switch(flagValues[45 + stage2 / 2])
                {
                case 0: // '\000'
                    stage = 6;
                    clearDirtyFlags();
                    animFrame = 0;
                    break;

                case 1: // '\001'
                    if(stage2 < 9)
                    {
                        encounterType = 1;
                        animFrame = 0;
                        stage = 2;
                        clearDirtyFlags();
                    }
                    break;
                }
            }
            break;

        // Tiles 42 and 43 are one-use pickups. 42 restores a third of max HP, capped at the max
        // (max 90 and HP 70 gives 100, clamped to 90); 43 restores full HP.
        case 42: // '*'
        case 43: // '+'
            if(units[0][5] == 3)
            {
                if(tileMap[units[0][2]][units[0][1]] == 42)
                {
                    units[0][4] += stats[0] / 3;
                    if(units[0][4] > stats[0])
                        units[0][4] = stats[0];
                } else
                {
                    units[0][4] = stats[0];
                }
                playSound(7);
                actionLatch = 1;
                stage = 13;
                clearDirtyFlags();
                // The message box is drawn straight into graphics. x 82 is the centre of the
                // panel's inner area (33 + 98/2), and anchor 33 is HCENTER|BOTTOM.
                drawPanelBorder();
                graphics.setColor(0xffffff);
                switch(tileMap[units[0][2]][units[0][1]])
                {
                case 42: // '*'
                    graphics.drawString("\u8089\u5305\u5B50", 82, 101, 33);
                    graphics.drawString("-\u52A030%\u751F\u547D-", 82, 101 + fontHeight, 33);
                    break;

                case 43: // '+'
                    graphics.drawString("\u706B\u817F\u8089", 82, 101, 33);
                    graphics.drawString("-100%\u751F\u547D-", 82, 101 + fontHeight, 33);
                    break;
                }
                // Setting the cell to 0 makes the pickup happen once; canEnterTile already lets
                // the unit step onto 42 and 43.
                tileMap[units[0][2]][units[0][1]] = 0;
                setNextScene(5);
            }
            break;
        }
        // Runs after every tile, so HP at or below 0 from any source leads to screen state 5 and
        // returns before the level-up check.
        if(units[0][4] <= 0)
        {
            actionLatch = 1;
            returnState = stage;
            screenState = 5;
            drawBoard();
            dialogChoice = 0;
            animFrame = 0;
            delay = 400;
            return;
        }
        // A gold2 of 999 or more gives a level and sets the counter back to 0. Max HP becomes
        // level*9+10, for example 55 at level 5, and the other two stats come from getLevelStatA
        // and getLevelStatB.
        if(gold2 >= 999)
        {
            levelUpPending = 1;
            playSound(7);
            gold2 = 0;
            if(level++ > 99)
                level = 99;
            stats[0] = level * 9 + 10;
            stats[1] = getLevelStatA();
            stats[2] = getLevelStatB();
            return;
        }
        // In mode 1 the latch ends at 0 here, whatever the case above set, unless one of the early
        // returns was taken.
        if(units[0][5] == 1)
            actionLatch = 0;
    }

    /**
     * Returns 1 when (x, y) lies outside the 7 by 7 board, for example (7, 3) or (0, -1), and 0
     * otherwise.
     */
    private static int outOfBounds(int x, int y)
    {
        if(x < 0 || x > 6 || y < 0 || y > 6)
            return 1;
        return 0;
    }

    /**
     * Returns 1 when the unit may not enter (x, y) and 0 when it may. Several codes change the
     * board, stage or mode even while they block, so a single probe can change state.
     */
    private int canEnterTile(int x, int y)
    {
        // Off-board cells block before tileMap is indexed, which keeps the array reads in range.
        if(outOfBounds(x, y) == 1)
            return 1;
        switch(tileMap[y][x])
        {
        case 39: // '\''
        case 44: // ','
        case 45: // '-'
        case 46: // '.'
        case 47: // '/'
        case 200: // '\310'
        case 201: // '\311'
        case 202: // '\312'
        case 203: // '\313'
        case 16: // '\020'
        case 17: // '\021'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 1: // '\001'
        case 2: // '\002'
        case 31: // '\037'
            return 1;

        // Tiles 40 and 48 always block; outside stage 14 they also switch to stage 12 and call
        // clearDirtyFlags.
        case 40: // '('
        case 48: // '0'
            if(stage == 14)
                return 1;
            else
                stage = 12;
            clearDirtyFlags();
            return 1;

        // Tile 3 always blocks. With item 19 and chestState[0] still 0, it becomes tile 49 and the
        // state is recorded, so the sound plays once; tile 49 is then walkable through the default
        // branch.
        case 3: // '\003'
            if(equipSlots[3] == 19)
            {
                switch(chestState[0])
                {
                case 0: // '\000'
                    playSound(4);
                    tileMap[y][x] = 49;
                    chestState[0] = 1;
                    break;

                case 1: // '\001'
                    break;
                }
                return 1;
            } else
            {
                return 1;
            }

        case 6: // '\006'
            if(equipSlots[3] == 22)
                return 0;
            else
                return 1;

        case 7: // '\007'
            if(equipSlots[3] == 18)
                return 0;
            else
                return 1;

        case 9: // '\t'
        case 10: // '\n'
            if(equipSlots[3] == 33)
                return 0;
            else
                return 1;

        // Tiles 11 to 14 are one-way: each admits only a facing equal to its code minus 11 (tile
        // 13 admits facing 2), unless item 42 is held.
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
            if(units[0][3] == tileMap[y][x] - 11)
            {
                return 0;
            } else
            {
                if(equipSlots[3] == 42)
                    return 0;
                else
                    return 1;
            }

        case 41: // ')'
        case 35: // '#'
            if(equipSlots[3] == 27)
                return 0;
            else
                return 1;

        // With item 28 the cell is cleared to 0, but this probe still blocks; the next probe finds
        // floor.
        case 32: // ' '
            if(equipSlots[3] == 28)
                tileMap[y][x] = 0;
            return 1;

        // With item 41, tile 30 is walkable only if moveEnemy manages to shift it; if the shift
        // fails, the cell blocks.
        case 30: // '\036'
            if(equipSlots[3] == 41)
                return moveEnemy(x, y) == 0 ? 1 : 0;
            else
                return 1;

        // With item 21, each probe moves the tile one step, 36 to 37 and 37 to 0 (38 becomes 0 at
        // once), and sets the mode to 4; the probe blocks either way.
        case 36: // '$'
        case 37: // '%'
            if(equipSlots[3] == 21)
            {
                playSound(2);
                units[0][5] = 4;
                tileMap[y][x]++;
                if(tileMap[y][x] == 38)
                    tileMap[y][x] = 0;
            }
            return 1;

        // Each of tiles 24 to 29 reads its own flag, five slots apart: tile 24 reads
        // flagValues[19] and tile 26 reads flagValues[29]. A set flag removes the tile, but this
        // probe still blocks.
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
        case 29: // '\035'
            if(flagValues[19 + (tileMap[y][x] - 24) * 5] == 1)
            {
                playSound(6);
                tileMap[y][x] = 0;
            }
            return 1;

        // Pickups 42 and 43 are walkable so that resolveTile can use them up.
        case 42: // '*'
        case 43: // '+'
            return 0;

        // Codes 50 to 99 block and, while flagValues[code-50] is 0, open stage 4 (code 57 checks
        // flagValues[7]); codes 100 and above are walkable.
        default:
            if(tileMap[y][x] > 49 && tileMap[y][x] < 100)
            {
                if(flagValues[tileMap[y][x] - 50] == 0)
                {
                    actionLatch = 1;
                    stage = 4;
                    clearDirtyFlags();
                }
                return 1;
            } else
            if(tileMap[y][x] >= 100)
                return 0;
            break;
        }
        // Codes not listed above, such as 0, 4, 5, 19, 34, 38 and 49, are walkable.
        return 0;
    }

    // Tries to shift the block at (x, y) into an empty neighbouring cell; returns 1 if it moved.
    private int moveEnemy(int x, int y)
    {
        // The target comes from the facing. For facings 0 and 2 the row is y+facing-1 (y-1 or
        // y+1); for 1 and 3 the column is x+facing-2 (x-1 or x+1). The block is written there as
        // 30 and its old cell is cleared.
        switch(units[0][3])
        {
        default:
            break;

        case 0: // '\000'
            if(y - 1 < 0)
                break;
        // fall through

        case 2: // '\002'
            if(y + 1 > 6)
                break;
            if(tileMap[(y + units[0][3]) - 1][x] == 0)
            {
                tileMap[(y + units[0][3]) - 1][x] = 30;
                tileMap[y][x] = 0;
                return 1;
            }
        // fall through

        case 1: // '\001'
            if(x - 1 < 0)
                break;
        // fall through

        case 3: // '\003'
            if(x + 1 <= 6 && tileMap[y][(x + units[0][3]) - 2] == 0)
            {
                tileMap[y][(x + units[0][3]) - 2] = 30;
                tileMap[y][x] = 0;
                return 1;
            }
            break;
        }
        return 0;
    }

    /**
     * Draws a framed box with an icon and the text for eventId. For most events a gating flag of 0
     * gives an opening line; once it is 1, a second flag, the one markItemCollected sets, chooses
     * between the before and after lines.
     */
    private void drawEventPanel(int eventId)
    {
        graphics.setColor(0);
        graphics.fillRect(28, 57, 105, 99);
        graphics.setColor(0xffffff);
        graphics.drawRect(29, 58, 102, 96);
        // The five events that also set equipSlots[4] in markItemCollected use icon row 37; all
        // other events use row 36.
        if(eventId == 142 || eventId == 341 || eventId == 512 || eventId == 600 || eventId == 900)
            drawSprite(tileImage, 31, 43, buffTable[37][0], buffTable[37][1], buffTable[37][2], buffTable[37][3], 20, 0, 2);
        else
            drawSprite(tileImage, 31, 43, buffTable[36][0], buffTable[36][1], buffTable[36][2], buffTable[36][3], 20, 0, 2);
        // Offsets (5, 19) place the text at (33, 70), wrapped to 100 pixels. An eventId with no
        // case still draws the box and icon.
        switch(eventId)
        {
        case 11: // '\013'
            drawWrappedText(helpLabels[45], 5, 19, 100);
            break;

        case 20: // '\024'
            drawWrappedText(helpLabels[46], 5, 19, 100);
            break;

        case 42: // '*'
            // Example: flagValues[16] at 0 shows helpLabels[47]; once it is 1, flagValues[5] at 0
            // shows entry 48 and at 1 shows entry 49.
            switch(flagValues[16])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[47], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[5] == 0)
                    drawWrappedText(helpLabels[48], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[49], 5, 19, 100);
                break;
            }
            break;

        case 134: 
            switch(flagValues[46])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[53], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[17] == 0)
                    drawWrappedText(helpLabels[54], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[55], 5, 19, 100);
                break;
            }
            break;

        case 142: 
            switch(flagValues[0])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[50], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[50] == 0)
                    drawWrappedText(helpLabels[51], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[52], 5, 19, 100);
                break;
            }
            break;

        case 222: 
            switch(flagValues[23])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[56], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[1] == 0)
                    drawWrappedText(helpLabels[57], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[58], 5, 19, 100);
                break;
            }
            break;

        case 230: 
            drawWrappedText(helpLabels[59], 5, 19, 100);
            break;

        case 324: 
            // Event 324 has no gating flag; flagValues[20] alone picks between two lines.
            if(flagValues[20] == 0)
                drawWrappedText(helpLabels[63], 5, 19, 100);
            else
                drawWrappedText(helpLabels[64], 5, 19, 100);
            break;

        case 332: 
            switch(flagValues[25])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[60], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[21] == 0)
                    drawWrappedText(helpLabels[61], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[62], 5, 19, 100);
                break;
            }
            break;

        case 341: 
            switch(flagValues[1])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[65], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[51] == 0)
                    drawWrappedText(helpLabels[66], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[67], 5, 19, 100);
                break;
            }
            break;

        case 412: 
            switch(flagValues[30])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[68], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[28] == 0)
                    drawWrappedText(helpLabels[69], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[70], 5, 19, 100);
                break;
            }
            break;

        case 511: 
            drawWrappedText(helpLabels[71], 5, 19, 100);
            break;

        case 512: 
            switch(flagValues[2])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[72], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[52] == 0)
                    drawWrappedText(helpLabels[73], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[74], 5, 19, 100);
                break;
            }
            break;

        case 600: 
            switch(flagValues[3])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[75], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[53] == 0)
                    drawWrappedText(helpLabels[76], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[77], 5, 19, 100);
                break;
            }
            break;

        case 630: 
            // Event 630's second flag is flagValues[3], which gates event 600, so collecting at
            // 630 opens 600. 813 and 900 are linked the same way through flagValues[4], 704 and
            // 810 through flagValues[37], and 222 and 341 through flagValues[1].
            switch(flagValues[31])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[78], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[3] == 0)
                    drawWrappedText(helpLabels[79], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[80], 5, 19, 100);
                break;
            }
            break;

        case 704: 
            switch(flagValues[38])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[82], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[37] == 0)
                    drawWrappedText(helpLabels[83], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[84], 5, 19, 100);
                break;
            }
            break;

        case 741: 
            drawWrappedText(helpLabels[81], 5, 19, 100);
            break;

        case 810: 
            switch(flagValues[37])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[85], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[42] == 0)
                    drawWrappedText(helpLabels[86], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[87], 5, 19, 100);
                break;
            }
            break;

        case 813: 
            switch(flagValues[43])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[88], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[4] == 0)
                    drawWrappedText(helpLabels[89], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[90], 5, 19, 100);
                break;
            }
            break;

        case 900: 
            switch(flagValues[4])
            {
            case 0: // '\000'
                drawWrappedText(helpLabels[91], 5, 19, 100);
                break;

            case 1: // '\001'
                if(flagValues[54] == 0)
                    drawWrappedText(helpLabels[92], 5, 19, 100);
                else
                    drawWrappedText(helpLabels[93], 5, 19, 100);
                break;
            }
            break;

        case 940: 
            // Like 324, event 940 reads a single flag with no gate.
            if(flagValues[14] == 0)
                drawWrappedText(helpLabels[94], 5, 19, 100);
            else
                drawWrappedText(helpLabels[95], 5, 19, 100);
            break;
        }
    }

    /**
     * Sets the second flag that drawEventPanel reads for the same eventId, but only when the
     * gating flag is 1, the target flag is still 0 and canCollect is true. Text-only events such
     * as 11, 20, 230, 511 and 741 change nothing.
     */
    private void markItemCollected(int eventId)
    {
        switch(eventId)
        {
        case 42: 
            switch(flagValues[16])
            {
            case 1: // '\001'
                if(flagValues[5] == 0 && canCollect)
                {
                    flagValues[5] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 134: 
            switch(flagValues[46])
            {
            case 1: // '\001'
                if(flagValues[17] == 0 && canCollect)
                {
                    flagValues[17] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 142: 
            switch(flagValues[0])
            {
            case 1: // '\001'
                if(flagValues[50] == 0 && canCollect)
                {
                    flagValues[50] = 1;
                    // The five icon-37 events also store in equipSlots[4] which of them was
                    // collected last: 142 sets 1, 341 sets 2, 512 sets 3, 600 sets 4 and 900 sets
                    // 5.
                    equipSlots[4] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 222: 
            switch(flagValues[23])
            {
            case 1: // '\001'
                if(flagValues[1] == 0 && canCollect)
                {
                    flagValues[1] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 324: 
            // Event 324 has no gating flag, so only canCollect and flagValues[20] decide.
            if(flagValues[20] == 0 && canCollect)
            {
                flagValues[20] = 1;
                canCollect = false;
            }
            break;

        case 332: 
            switch(flagValues[25])
            {
            case 1: // '\001'
                if(flagValues[21] == 0 && canCollect)
                {
                    flagValues[21] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 341: 
            switch(flagValues[1])
            {
            case 1: // '\001'
                if(flagValues[51] == 0 && canCollect)
                {
                    flagValues[51] = 1;
                    equipSlots[4] = 2;
                    canCollect = false;
                }
                break;
            }
            break;

        case 412: 
            switch(flagValues[30])
            {
            case 1: // '\001'
                if(flagValues[28] == 0 && canCollect)
                {
                    flagValues[28] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 512: 
            switch(flagValues[2])
            {
            case 1: // '\001'
                if(flagValues[52] == 0 && canCollect)
                {
                    flagValues[52] = 1;
                    equipSlots[4] = 3;
                    canCollect = false;
                }
                break;
            }
            break;

        case 600: 
            switch(flagValues[3])
            {
            case 1: // '\001'
                if(flagValues[53] == 0 && canCollect)
                {
                    flagValues[53] = 1;
                    equipSlots[4] = 4;
                    canCollect = false;
                }
                break;
            }
            break;

        case 630: 
            switch(flagValues[31])
            {
            case 1: // '\001'
                if(flagValues[3] == 0 && canCollect)
                {
                    // Sets the flag that gates event 600.
                    flagValues[3] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 704: 
            switch(flagValues[38])
            {
            case 1: // '\001'
                if(flagValues[37] == 0 && canCollect)
                {
                    flagValues[37] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 810: 
            switch(flagValues[37])
            {
            case 1: // '\001'
                if(flagValues[42] == 0 && canCollect)
                {
                    flagValues[42] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 813: 
            switch(flagValues[43])
            {
            case 1: // '\001'
                if(flagValues[4] == 0 && canCollect)
                {
                    flagValues[4] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 900: 
            switch(flagValues[4])
            {
            case 1: // '\001'
                if(flagValues[54] == 0 && canCollect)
                {
                    flagValues[54] = 1;
                    equipSlots[4] = 5;
                    canCollect = false;
                }
                break;
            }
            break;

        case 940: 
            if(flagValues[14] == 0 && canCollect)
            {
                flagValues[14] = 1;
                canCollect = false;
            }
            break;
        }
    }

    // Draws the message in lines of (width / charWidth) characters each.
    private void drawWrappedText(String message, int xOff, int yOff, int width)
    {
        int cycles = 0;
        int clear = 0;
        // Characters per line: width 100 with charWidth 12 gives 8. width must be at least
        // charWidth, or the count is 0 and any non-empty message reaches the division by it below.
        int i = (width / charWidth) * 1;
        // Text is black only for screen state 3 at stage 104 and white otherwise.
        if(screenState == 3 && stage == 104)
            graphics.setColor(0);
        else
            graphics.setColor(0xffffff);
        // A message that fits is drawn in one call at (28+xOff, 51+yOff), where anchor 20 is
        // TOP|LEFT. This branch appends without clearing, so it needs textBuffer to be empty on
        // entry.
        if(message.length() <= i)
        {
            textBuffer.append(message.substring(0, message.length()));
            graphics.drawString(textBuffer.toString(), 28 + xOff, 51 + yOff, 20);
        } else
        {
            textBuffer.delete(0, i);
            int j = 0;
            // Line j takes characters j*i up to j*i+i, and the last line takes what remains, each
            // line fontHeight lower. With 8 per line, a 20-character message draws 0-7, 8-15 and
            // 16-19 on three lines.
            do
            {
                if(j > message.length() / i)
                    break;
                // Deleting the first i characters empties the buffer, because no line holds more
                // than i.
                textBuffer.delete(0, i);
                if(message.length() - j * i > i)
                    textBuffer.append(message.substring(j * i, j * i + i));
                else
                    textBuffer.append(message.substring(j * i));
                graphics.drawString(textBuffer.toString(), 28 + xOff, 51 + yOff + j * fontHeight, 20);
                j++;
            } while(true);
        }
        // Counts the characters left in the buffer and deletes them all, so the next call starts
        // with an empty buffer.
        while(cycles < textBuffer.toString().length()) 
        {
            cycles++;
            clear += 1;
        }
        textBuffer.delete(0, clear);
    }

    /**
     * Draws a filled rounded box with three nested outlines, each inset one pixel with a smaller
     * corner radius. The fill spans x 33 to 131 and y 67 to 145, and callers draw their text over
     * it afterwards.
     */
    private void drawPanelBorder()
    {
        graphics.setColor(128);
        graphics.fillRoundRect(33, 67, 98, 78, 4, 4);
        graphics.setColor(299771);
        graphics.drawRoundRect(32, 66, 100, 80, 5, 5);
        graphics.setColor(65535);
        graphics.drawRoundRect(33, 67, 98, 78, 4, 4);
        graphics.drawRoundRect(34, 68, 96, 76, 3, 3);
        graphics.setColor(299771);
        graphics.drawRoundRect(35, 69, 94, 74, 2, 2);
    }
}
