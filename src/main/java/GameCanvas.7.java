/*
 * Draws and resolves the hero's special moves on a 7-by-7 board of 15-pixel cells whose top-left
 * corner is at (28, 51), and applies the resulting hits to the shared units table. drawScene is
 * called once per frame. The move it plays is chosen by equipSlots[4], and animFrame counts that
 * move's frames. Each frame draws sprites and probes cells through findObjectAt, which either
 * damages units via activateCell and updateObject or reports what occupies a cell. updateObject
 * turns hits into hit-point loss, kills and changes to gold, gold2, level and stats. When a move
 * ends, stage is set back to returnState; when returnState is 7, the unit in units[1] is animated
 * by animateEffect and its hit points are drawn by drawHealthBar.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs on the Nokia full-screen canvas and a Runnable thread. All game state lives in plain fields
 * that the methods below read and change directly, so the order of calls within a frame matters.
 */
final class GameCanvas extends FullCanvas implements Runnable {
    Thread thread = null;
    boolean running = true;
    boolean paused2 = false;
    boolean paused3 = false;
    int state = 0;
    Graphics graphics = null;
    DirectGraphics directGraphics = null;
    int animFrame = 0;
    int blinkPhase = 0;
    int screenState = 0;
    int stage;
    int stage2 = 0;
    int itemCount = 0;
    int cellIndex2 = 0;
    int frameCount = 0;
    int actionLatch = 0;
    int cursor;
    int delay;
    int returnState = 0;
    Random random = null;
    int hitFlag = 0;
    int direction = 0;
    int[] moveDelta = new int[]{0, 0};
    int[] defenseStats = new int[]{0, 0};
    int gold;
    int[][] tileMap;
    int dropCount;
    int heroIndex;
    /**
     * Row 0 is the hero and rows 1..unitCount are the other units. Column 0 is a 1-based type,
     * used as images[type-1]. Columns 1 and 2 are the board column and row, column 3 is facing (0
     * = row-1, 1 = column-1, 2 = row+1, 3 = column+1), column 4 is hit points, column 5 is a state
     * code and column 6 is a push direction.
     */
    int[][] units;
    int level;
    int[] stats;
    int gold2;
    int unitCount;
    int[][] unitStats;
    int[][] blockers;
    int[] equipSlots;
    int[] flagValues;
    int[] damageTable;
    Image[] images;
    Image spriteSheet;
    Image tileImage;
    Image boardImage;
    int[][] boardSprites;
    int[][] buffTable;
    int[][] altFrames;
    int[][] downFrames;
    int[][] attackFrames;
    int[][] animFrames;
    int[][] colorTable;
    int[][] scriptTable;

    /**
     * Draws one frame of the move in equipSlots[4] and advances animFrame. Each move ends by
     * copying returnState into stage, which stops these frames. Cell centres are at 35 + column*15
     * and 58 + row*15, which is the board origin plus half a cell.
     */
    private void drawScene() {
        int scratch = 0;
        switch (this.equipSlots[4]) {
            case 1:
                switch (this.animFrame) {
                    case 0:
                    case 1:
                        this.renderFrame();
                        // Frames 0 and 1 of move 1 draw a cross of rows 6, 7 and 8 on the hero's
                        // four sides. Right is row 7 drawn with 1 in its ninth argument.
                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15, this.boardSprites[6][0], this.boardSprites[6][1], this.boardSprites[6][2], this.boardSprites[6][3], 3, 0, 5);
                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15, 51 + this.units[0][2] * 15 + 7, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 0, 5);
                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 15, 51 + this.units[0][2] * 15 + 7, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 1, 5);
                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 15, this.boardSprites[8][0], this.boardSprites[8][1], this.boardSprites[8][2], this.boardSprites[8][3], 3, 0, 5);
                        if (this.animFrame == 1) {
                            this.playSound(3);
                            this.drawSprite(this.tileImage, 28 + this.units[0][1] * 15 + 10, 51 + this.units[0][2] * 15 - 15, this.buffTable[39][0], this.buffTable[39][1], this.buffTable[39][2], this.buffTable[39][3], 3, 2, 2);
                            this.drawSprite(this.tileImage, 28 + this.units[0][1] * 15 - 20, 51 + this.units[0][2] * 15 + 7, this.buffTable[38][0], this.buffTable[38][1], this.buffTable[38][2], this.buffTable[38][3], 6, 1, 2);
                            this.drawSprite(this.tileImage, 28 + this.units[0][1] * 15 + 20, 51 + this.units[0][2] * 15 + 3, this.buffTable[38][0], this.buffTable[38][1], this.buffTable[38][2], this.buffTable[38][3], 6, 0, 2);
                            this.drawSprite(this.tileImage, 28 + this.units[0][1] * 15 + 10, 51 + this.units[0][2] * 15 + 25, this.buffTable[39][0], this.buffTable[39][1], this.buffTable[39][2], this.buffTable[39][3], 3, 0, 2);
                        }
                        this.drawUnit(0);
                        ++this.animFrame;
                        break;
                    case 2:
                        // Frame 2 probes the four orthogonal neighbours with exclude 0, so units
                        // standing there are hit through findObjectAt, never the hero himself.
                        // animFrame is not advanced here, because stage leaves this move on the
                        // same frame.
                        this.findObjectAt(this.units[0][1] - 1, this.units[0][2], 0);
                        this.findObjectAt(this.units[0][1] + 1, this.units[0][2], 0);
                        this.findObjectAt(this.units[0][1], this.units[0][2] - 1, 0);
                        this.findObjectAt(this.units[0][1], this.units[0][2] + 1, 0);
                        this.stage = this.returnState;
                        if (this.returnState == 2) {
                            // Returning to state 2 also loads delay with 30.
                            this.delay = 30;
                        }
                }
                break;
            case 2:
                switch (this.animFrame) {
                    case 0:
                        this.renderFrame();
                        // Move 2 is a dash of up to two cells in the facing direction, all done in
                        // frame 0. A canEnterTile result of 0 lets the hero pass. The first free
                        // cell is probed before moving, and the second cell is probed again after
                        // the double step, so units on both cells are hit.
                        switch (this.units[0][3]) {
                            case 0:
                                if (this.canEnterTile(this.units[0][1], this.units[0][2] - 1) == 0) {
                                    this.findObjectAt(this.units[0][1], this.units[0][2] - 1, 0);
                                    // For example, a hero at row 4 facing 0 whose rows 3 and 2 are
                                    // both enterable ends at row 2. The trail is drawn 15 and 10
                                    // pixels below the new centre, back toward the start.
                                    if (this.canEnterTile(this.units[0][1], this.units[0][2] - 2) == 0) {
                                        --this.units[0][2];
                                        --this.units[0][2];
                                        this.findObjectAt(this.units[0][1], this.units[0][2], 0);
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 + 15, this.boardSprites[6][0], this.boardSprites[6][1], this.boardSprites[6][2], this.boardSprites[6][3], 3, 0, 5);
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 + 10, this.boardSprites[6][0], this.boardSprites[6][1], this.boardSprites[6][2], this.boardSprites[6][3], 3, 0, 5);
                                    } else {
                                        --this.units[0][2];
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 + 10, this.boardSprites[6][0], this.boardSprites[6][1], this.boardSprites[6][2], this.boardSprites[6][3], 3, 0, 5);
                                    }

                                    this.drawUnit(0);
                                } else {
                                    // When the first cell is blocked, the hero stays put and only
                                    // the facing sprite is drawn. No cell is probed and drawUnit
                                    // is not called.
                                    this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7, this.boardSprites[6][0], this.boardSprites[6][1], this.boardSprites[6][2], this.boardSprites[6][3], 3, 0, 5);
                                }
                                break;
                            case 1:
                                if (this.canEnterTile(this.units[0][1] - 1, this.units[0][2]) == 0) {
                                    this.findObjectAt(this.units[0][1] - 1, this.units[0][2], 0);
                                    if (this.canEnterTile(this.units[0][1] - 2, this.units[0][2]) == 0) {
                                        --this.units[0][1];
                                        --this.units[0][1];
                                        this.findObjectAt(this.units[0][1], this.units[0][2], 0);
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7 + 15, 51 + this.units[0][2] * 15 + 7, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 0, 5);
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7 + 10, 51 + this.units[0][2] * 15 + 7, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 0, 5);
                                    } else {
                                        --this.units[0][1];
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7 + 10, 51 + this.units[0][2] * 15 + 7, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 0, 5);
                                    }

                                    this.drawUnit(0);
                                } else {
                                    this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 0, 5);
                                }
                                break;
                            case 2:
                                if (this.canEnterTile(this.units[0][1], this.units[0][2] + 1) == 0) {
                                    this.findObjectAt(this.units[0][1], this.units[0][2] + 1, 0);
                                    if (this.canEnterTile(this.units[0][1], this.units[0][2] + 2) == 0) {
                                        ++this.units[0][2];
                                        ++this.units[0][2];
                                        this.findObjectAt(this.units[0][1], this.units[0][2], 0);
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 - 15, this.boardSprites[8][0], this.boardSprites[8][1], this.boardSprites[8][2], this.boardSprites[8][3], 3, 0, 5);
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 - 10, this.boardSprites[8][0], this.boardSprites[8][1], this.boardSprites[8][2], this.boardSprites[8][3], 3, 0, 5);
                                    } else {
                                        ++this.units[0][2];
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 - 10, this.boardSprites[8][0], this.boardSprites[8][1], this.boardSprites[8][2], this.boardSprites[8][3], 3, 0, 5);
                                    }

                                    this.drawUnit(0);
                                } else {
                                    this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7, this.boardSprites[8][0], this.boardSprites[8][1], this.boardSprites[8][2], this.boardSprites[8][3], 3, 0, 5);
                                }
                                break;
                            case 3:
                                if (this.canEnterTile(this.units[0][1] + 1, this.units[0][2]) == 0) {
                                    this.findObjectAt(this.units[0][1] + 1, this.units[0][2], 0);
                                    if (this.canEnterTile(this.units[0][1] + 2, this.units[0][2]) == 0) {
                                        ++this.units[0][1];
                                        ++this.units[0][1];
                                        this.findObjectAt(this.units[0][1], this.units[0][2], 0);
                                        // Facing 3 reuses the row-7 sprite with 1 in the ninth
                                        // argument, the same value used for the right arm of move
                                        // 1's cross.
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7 - 15, 51 + this.units[0][2] * 15 + 7, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 1, 5);
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7 - 10, 51 + this.units[0][2] * 15 + 7, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 1, 5);
                                    } else {
                                        ++this.units[0][1];
                                        this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7 - 10, 51 + this.units[0][2] * 15 + 7, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 1, 5);
                                    }

                                    this.drawUnit(0);
                                } else {
                                    this.drawSprite(this.boardImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 1, 5);
                                }
                        }

                        ++this.animFrame;
                        break;
                    case 1:
                        // Frame 1 only restores stage, so the dash takes two frames in total.
                        this.stage = this.returnState;
                        if (this.returnState == 2) {
                            this.delay = 30;
                        }
                }
                break;
            case 3:
                this.playSound(3);
                // Move 3 extends a beam one cell per frame from the hero's own cell in the facing
                // direction, probing each cell, until it reaches board edge 0 or 6. A hero at
                // column 2 facing 3 probes columns 2, 3, 4, 5 and 6 over five frames, then
                // restores stage when 6 - 2 - 4 == 0.
                switch (this.units[0][3]) {
                    case 0:
                        this.drawSprite(this.tileImage, 35 + this.units[0][1] * 15, 58 + (this.units[0][2] - this.animFrame) * 15, this.buffTable[41][0], this.buffTable[41][1], this.buffTable[41][2], this.buffTable[41][3], 3, 0, 2);
                        this.findObjectAt(this.units[0][1], this.units[0][2] - this.animFrame, 0);
                        if (this.units[0][2] - this.animFrame == 0) {
                            this.stage = this.returnState;
                        } else {
                            ++this.animFrame;
                        }
                        break;
                    case 1:
                        this.drawSprite(this.tileImage, 35 + (this.units[0][1] - this.animFrame) * 15, 58 + this.units[0][2] * 15, this.buffTable[41][0], this.buffTable[41][1], this.buffTable[41][2], this.buffTable[41][3], 3, 0, 2);
                        this.findObjectAt(this.units[0][1] - this.animFrame, this.units[0][2], 0);
                        if (this.units[0][1] - this.animFrame == 0) {
                            this.stage = this.returnState;
                        } else {
                            ++this.animFrame;
                        }
                        break;
                    case 2:
                        this.drawSprite(this.tileImage, 35 + this.units[0][1] * 15, 58 + (this.units[0][2] + this.animFrame) * 15, this.buffTable[41][0], this.buffTable[41][1], this.buffTable[41][2], this.buffTable[41][3], 3, 0, 2);
                        this.findObjectAt(this.units[0][1], this.units[0][2] + this.animFrame, 0);
                        if (6 - this.units[0][2] - this.animFrame == 0) {
                            this.stage = this.returnState;
                        } else {
                            ++this.animFrame;
                        }
                        break;
                    case 3:
                        this.drawSprite(this.tileImage, 35 + (this.units[0][1] + this.animFrame) * 15, 58 + this.units[0][2] * 15, this.buffTable[41][0], this.buffTable[41][1], this.buffTable[41][2], this.buffTable[41][3], 3, 0, 2);
                        this.findObjectAt(this.units[0][1] + this.animFrame, this.units[0][2], 0);
                        if (6 - this.units[0][1] - this.animFrame == 0) {
                            this.stage = this.returnState;
                        } else {
                            ++this.animFrame;
                        }
                }

                // The sprite row is facing + 6 - (facing/3)*2. That gives 6, 7, 8 for facings 0,
                // 1, 2, and 7 again for facing 3, with facing/3 = 1 passed in the ninth argument.
                this.drawSprite(this.boardImage, 35 + this.units[0][1] * 15, 58 + this.units[0][2] * 15 - 7, this.boardSprites[this.units[0][3] + 6 - (this.units[0][3] / 3) * 2][0], this.boardSprites[this.units[0][3] + 6 - (this.units[0][3] / 3) * 2][1], this.boardSprites[this.units[0][3] + 6 - (this.units[0][3] / 3) * 2][2], this.boardSprites[this.units[0][3] + 6 - (this.units[0][3] / 3) * 2][3], 3, this.units[0][3] / 3, 5);
                break;
            case 4:
                // Move 4 sends four beams at once, one in each direction, each animFrame cells
                // from the hero. It always runs frames 0 through 5, so cells past the board edge
                // are probed too. findObjectAt only hits units whose column and row match exactly.
                this.drawSprite(this.tileImage, 35 + this.units[0][1] * 15, 58 + (this.units[0][2] - this.animFrame) * 15, this.buffTable[41][0], this.buffTable[41][1], this.buffTable[41][2], this.buffTable[41][3], 3, 0, 2);
                this.findObjectAt(this.units[0][1], this.units[0][2] - this.animFrame, 0);
                this.drawSprite(this.tileImage, 35 + (this.units[0][1] - this.animFrame) * 15, 58 + this.units[0][2] * 15, this.buffTable[41][0], this.buffTable[41][1], this.buffTable[41][2], this.buffTable[41][3], 3, 0, 2);
                this.findObjectAt(this.units[0][1] - this.animFrame, this.units[0][2], 0);
                this.drawSprite(this.tileImage, 35 + this.units[0][1] * 15, 58 + (this.units[0][2] + this.animFrame) * 15, this.buffTable[41][0], this.buffTable[41][1], this.buffTable[41][2], this.buffTable[41][3], 3, 0, 2);
                this.findObjectAt(this.units[0][1], this.units[0][2] + this.animFrame, 0);
                this.drawSprite(this.tileImage, 35 + (this.units[0][1] + this.animFrame) * 15, 58 + this.units[0][2] * 15, this.buffTable[41][0], this.buffTable[41][1], this.buffTable[41][2], this.buffTable[41][3], 3, 0, 2);
                this.findObjectAt(this.units[0][1] + this.animFrame, this.units[0][2], 0);
                this.playSound(3);
                // Frame 5 restores stage; before that, animFrame goes up by one per call.
                if (this.animFrame == 5) {
                    this.stage = this.returnState;
                } else {
                    ++this.animFrame;
                }

                this.drawSprite(this.boardImage, 35 + this.units[0][1] * 15, 58 + this.units[0][2] * 15 - 7, this.boardSprites[9][0], this.boardSprites[9][1], this.boardSprites[9][2], this.boardSprites[9][3], 3, 0, 5);
                break;
            case 5:
                // Move 5 uses frames 0-5 to flash the whole 105-pixel board, filled white or black
                // according to blinkPhase, and redraws the units on top. Frame 6 draws a marker
                // one cell to the right of each unit. Frame 7 hits every unit through
                // updateObject. Frame 8 restores stage.
                switch (this.animFrame) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (this.blinkPhase == 0) {
                            this.graphics.setColor(16777215);
                        } else {
                            this.graphics.setColor(0);
                        }

                        this.graphics.fillRect(28, 51, 105, 105);
                        // With returnState 7, only the unit in units[1] is drawn, through
                        // animateEffect. Otherwise every unit 1..unitCount is drawn from its
                        // type's frame table.
                        switch (this.returnState) {
                            case 7:
                                this.animateEffect();
                                break;
                            default:
                                for(int unitIndex = 1; unitIndex <= this.unitCount; ++unitIndex) {
                                    // The frame row is facing - (facing/3)*2, so facing 3 maps to
                                    // row 1 with facing/3 = 1 in the ninth argument. Facing 3 also
                                    // shifts x one pixel right. Type t uses images[t-1],
                                    // getTable(t-1) and getSpriteId(t-1).
                                    this.drawSprite(this.images[this.units[unitIndex][0] - 1], 35 + this.units[unitIndex][3] / 3 + this.units[unitIndex][1] * 15, 58 + this.units[unitIndex][2] * 15, this.getTable(this.units[unitIndex][0] - 1)[this.units[unitIndex][3] - (this.units[unitIndex][3] / 3) * 2][0], this.getTable(this.units[unitIndex][0] - 1)[this.units[unitIndex][3] - (this.units[unitIndex][3] / 3) * 2][1], this.getTable(this.units[unitIndex][0] - 1)[this.units[unitIndex][3] - (this.units[unitIndex][3] / 3) * 2][2], this.getTable(this.units[unitIndex][0] - 1)[this.units[unitIndex][3] - (this.units[unitIndex][3] / 3) * 2][3], 3, this.units[unitIndex][3] / 3, getSpriteId(this.units[unitIndex][0] - 1));
                                }
                        }

                        this.drawSprite(this.boardImage, 35 + this.units[0][1] * 15, 58 + this.units[0][2] * 15 - 8, this.boardSprites[9][0], this.boardSprites[9][1], this.boardSprites[9][2], this.boardSprites[9][3], 3, 0, 5);
                        if (this.animFrame == 5) {
                        }
                        break;
                    case 6:
                        for(scratch = 1; scratch <= this.unitCount; ++scratch) {
                            this.drawSprite(this.boardImage, 35 + (this.units[scratch][1] + 1) * 15, 58 + this.units[scratch][2] * 15, this.boardSprites[4][0], this.boardSprites[4][1], this.boardSprites[4][2], this.boardSprites[4][3], 3, 0, 5);
                        }
                        break;
                    case 7:
                        for(scratch = 1; scratch <= this.unitCount; ++scratch) {
                            this.playSound(2);
                            this.drawSprite(this.boardImage, 35 + (this.units[scratch][1] + 1) * 15, 58 + this.units[scratch][2] * 15, this.boardSprites[7][0], this.boardSprites[7][1], this.boardSprites[7][2], this.boardSprites[7][3], 3, 0, 5);
                            this.drawSprite(this.tileImage, 35 + (this.units[scratch][1] + 1) * 15, 58 + this.units[scratch][2] * 15, this.buffTable[41][0], this.buffTable[41][1], this.buffTable[41][2], this.buffTable[41][3], 10, 0, 2);
                            // Every unit is hit whatever its hit points or state, unlike
                            // findObjectAt, which skips units with hit points of 0 or less.
                            this.updateObject(scratch);
                        }
                        break;
                    case 8:
                        this.stage = this.returnState;
                        if (this.returnState == 2) {
                            this.delay = 30;
                        }
                }

                // Move 5 increments animFrame after every case, including frame 8.
                ++this.animFrame;
        }

        // After any move, the health bar of units[1] is redrawn whenever the move will return to
        // state 7.
        if (this.returnState == 7) {
            this.drawHealthBar();
        }

    }

    /**
     * Maps a zero-based unit type to its frame table. Types 0-3 each have their own table, and
     * every other value, including negatives, falls through to scriptTable.
     */
    private int[][] getTable(int tableId) {
        if (tableId == 0) {
            return this.downFrames;
        } else if (tableId == 1) {
            return this.attackFrames;
        } else if (tableId == 2) {
            return this.animFrames;
        } else {
            return tableId == 3 ? this.colorTable : this.scriptTable;
        }
    }

    /**
     * Maps a zero-based unit type to the last drawSprite argument. Types 0, 2, 3 and 4 get 13, 15,
     * 10 and 11, and everything else gets 14.
     */
    private static int getSpriteId(int type) {
        if (type == 0) {
            return 13;
        } else if (type == 3) {
            return 10;
        } else if (type == 4) {
            return 11;
        } else {
            return type == 2 ? 15 : 14;
        }
    }

    /**
     * Applies one hit to the unit in the given row. In stage 14 the amount depends on the move in
     * equipSlots[4]. In other stages it is a normal attack that can double. A unit brought to 0 or
     * below is left at 1 hit point with state 11, so loops that need hit points above 0 still see
     * it, and its reward is then granted.
     */
    private void updateObject(int unitIndex) {
        if (this.stage == 14) {
            switch (this.equipSlots[4]) {
                case 1:
                    // Damage is stats[1] times 2 for move 1, times 3 for moves 3 and 4, and times
                    // 4 for move 5. Any other move value deals nothing here but still runs the
                    // kill check.
                    this.units[unitIndex][4] -= this.stats[1] * 2;
                    break;
                case 2:
                    if (this.returnState == 7) {
                        this.units[unitIndex][4] -= this.stats[1] * 4;
                    } else {
                        // Move 2 sets hit points straight to 0 unless the move returns to state 7,
                        // where it deals stats[1]*4 instead. Either way hitFlag is set to 1.
                        this.units[unitIndex][4] = 0;
                    }
                    this.hitFlag = 1;
                    break;
                case 3:
                case 4:
                    this.units[unitIndex][4] -= this.stats[1] * 3;
                    break;
                default:
                    break;
                case 5:
                    this.units[unitIndex][4] -= this.stats[1] * 4;
            }
        } else {
            // cellIndex2 is reused as scratch. It first holds the bonus chance, 15 when
            // equipSlots[3] is 31.
            this.cellIndex2 = 0;
            if (this.equipSlots[3] == 31) {
                this.cellIndex2 = 15;
            }

            // rollChance(12) succeeds about 1 time in 8 (100/12 = 8). rollChance(27) succeeds
            // about 1 time in 3 (100/27 = 3). A success doubles stats[1] on the next line.
            this.hitFlag = this.rollChance(12 + this.cellIndex2);
            this.units[unitIndex][4] -= this.stats[1] * (1 + this.hitFlag);
            if (this.equipSlots[0] != 0) {
                // A nonzero equipSlots[0] adds flat damage from damageTable[equipSlots[0]-1].
                this.units[unitIndex][4] -= this.damageTable[this.equipSlots[0] - 1];
            }
        }

        if (this.units[unitIndex][4] <= 0) {
            this.units[unitIndex][4] = 1;
            this.units[unitIndex][5] = 11;
            this.playSound(2);
            // Each kill adds one to gold, up to a maximum of 10.
            ++this.gold;
            if (this.gold > 10) {
                this.gold = 10;
            }

            switch (this.stage) {
                case 14:
                    if (this.returnState != 7) {
                        break;
                    }
                    // falls through to the level-up when returnState is 7
                case 7:
                    // A level-up below 99 raises level and recomputes the stats. stats[0] =
                    // level*9 + 10, so reaching level 5 gives 55. The hero is healed to stats[0]
                    // even when level is already 99.
                    if (this.level < 99) {
                        ++this.level;
                        this.stats[0] = this.level * 9 + 10;
                        this.stats[1] = this.getLevelStatA();
                        this.stats[2] = this.getLevelStatB();
                    }

                    this.units[0][4] = this.stats[0];
                    break;
                default:
                    // The reward is the unit type's base value in unitStats[type-1][2] minus 5 per
                    // level above 1. A base of 20 gives 10 at level 3 and 0 at level 5.
                    this.cellIndex2 = this.unitStats[this.units[unitIndex][0] - 1][2] - (this.level - 1) * 5;
            }

            // A positive cellIndex2 below level 99 is added to gold2. Otherwise gold2 rises by
            // just 1, and not at all from level 99.
            if (this.cellIndex2 <= 0 || this.level >= 99) {
                if (this.level < 99) {
                    ++this.gold2;
                }
            } else {
                this.gold2 += this.cellIndex2;
            }
        } else {
            switch (this.hitFlag) {
                case 0:
                    this.playSound(3);
                    break;
                case 1:
                    this.playSound(3);
            }
        }

    }

    /**
     * Returns 1 when a random int's absolute value is a multiple of 100/divisor (integer
     * division), and 0 otherwise.
     */
    private int rollChance(int divisor) {
        if (Math.abs(this.random.nextInt()) % (100 / divisor) == 0) {
            return 1;
        }
        return 0;
    }

    private void activateCell(int cellX, int cellY) {
        this.playSound(3);
        if (cellX >= 0 || cellY >= 0 || cellX <= 6 || cellY <= 6) {
            // Rows 1 through unitCount that stand on the cell with hit points above 0 are given
            // state 6, take the hero's facing as their push direction, and are damaged.
            for(int unitIndex = 1; unitIndex < this.unitCount + 1; ++unitIndex) {
                if (this.units[unitIndex][1] == cellX && this.units[unitIndex][2] == cellY && this.units[unitIndex][4] > 0) {
                    this.units[unitIndex][5] = 6;
                    this.units[unitIndex][6] = this.units[0][3];
                    this.updateObject(unitIndex);
                }
            }
        }

        // The hero's state is set to 4 whether or not any unit was hit.
        this.units[0][5] = 4;
    }

    /**
     * Returns the first row other than exclude holding a live unit on (x, y), or a row whose
     * blockers entry is active on that cell. If nothing matches, it returns exclude, so a caller
     * passing 0 gets 0 both for a miss and for the cell behind the hero on tile 5. Probing with
     * exclude 0 also damages what it finds.
     */
    private int findObjectAt(int x, int y, int exclude) {
        int result = exclude;

        for(int idx = 0; idx < this.unitCount + 1; ++idx) {
            if (exclude != idx) {
                if (this.units[idx][1] == x && this.units[idx][2] == y && this.units[idx][4] > 0) {
                    // A found unit is only hit during a hero probe (exclude 0) while it is in
                    // state 1 or 3. Units in any other state are still reported but left
                    // untouched.
                    if (exclude == 0 && (this.units[idx][5] == 1 || this.units[idx][5] == 3)) {
                        if (this.stage == 14) {
                            switch (this.equipSlots[4]) {
                                case 1:
                                    // For move 1, the push direction points away from the hero. A
                                    // unit left of the hero gets 1, right gets 3, above gets 0 and
                                    // below gets 2. A unit on the hero's own cell keeps its old
                                    // value.
                                    if (this.units[0][1] > this.units[idx][1]) {
                                        this.units[idx][6] = 1;
                                    } else if (this.units[0][1] < this.units[idx][1]) {
                                        this.units[idx][6] = 3;
                                    } else if (
                                            this.units[0][2] > this.units[idx][2]) {
                                        this.units[idx][6] = 0;
                                    } else if (this.units[0][2] < this.units[idx][2]) {
                                        this.units[idx][6] = 2;
                                    }

                                    this.units[idx][5] = 6;
                            }

                            this.updateObject(idx);
                        } else {
                            // Outside stage 14, every live unit on the cell is hit through
                            // activateCell, not just the one found here.
                            this.activateCell(x, y);
                        }
                    }

                    result = idx;
                    break;
                }

                // blockers is indexed by the same row as units, so it needs at least unitCount+1
                // rows. A row whose column 1 is 1 blocks the cell held in its columns 2 and 3.
                if (this.blockers[idx][1] == 1) {
                    if (this.blockers[idx][2] == x && this.blockers[idx][3] == y) {
                        result = idx;
                        break;
                    }
                } else {
                    // dropCount and heroIndex are scratch values here. They hold the cell opposite
                    // the hero's facing, for example column 3, row 5 for a hero at column 3, row 4
                    // facing 0.
                    this.dropCount = this.units[0][1];
                    this.heroIndex = this.units[0][2];
                    switch (this.units[0][3]) {
                        case 0:
                            ++this.heroIndex;
                            break;
                        case 1:
                            ++this.dropCount;
                            break;
                        case 2:
                            --this.heroIndex;
                            break;
                        case 3:
                            --this.dropCount;
                    }

                    // When the hero stands on tile value 5, the cell behind him reports row 0.
                    if (this.tileMap[this.units[0][2]][this.units[0][1]] == 5 && x == this.dropCount && y == this.heroIndex) {
                        result = 0;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Draws the hit points of units[1] as a red bar starting at x = 48, one pixel per 50 +
     * (stage2/2)*20 hit points. With stage2 = 4 the divisor is 90, so 900 hit points draw 10
     * one-pixel columns.
     */
    private void drawHealthBar() {
        this.graphics.setColor(0);
        this.graphics.setColor(16711680);

        for(int pixel = 0; pixel < this.units[1][4] / (50 + this.stage2 / 2 * 20); ++pixel) {
            this.graphics.fillRect(48 + pixel, 57, 1, 3);
        }

    }

    /**
     * Draws units[1] for the current frame and steps its state code, held in units[1][5].
     * dropCount and heroIndex start at 7 and are passed to drawPieceAt, shifted only in state 2.
     */
    private void animateEffect() {
        this.dropCount = 7;
        this.heroIndex = 7;
        stateSwitch:
        switch (this.units[1][5]) {
            case 1:
            case 3:
                break;
            case 2:
                // In state 2, the offset moves by moveDelta[0]*7 when stage2/2 is 1. When stage2/2
                // is 4 it also moves by moveDelta[1]*7. Any other value leaves both offsets at 7.
                switch (this.stage2 / 2) {
                    case 1:
                        break;
                    case 4:
                        this.heroIndex -= this.moveDelta[1] * 7;
                        break;
                    default:
                        break stateSwitch;
                }

                this.dropCount -= this.moveDelta[0] * 7;
                break;
            case 4:
            case 5:
                // States 4 and 5 draw the unit plus a line of sprites across the cells between
                // units[1] and the hero, in the axis given by direction, then go 4 to 5 and 5 back
                // to 1.
                this.drawPieceAt(this.dropCount, this.heroIndex);
                int step;
                switch (this.direction) {
                    case 0:
                    case 2:
                        // For direction 0, steps run from 2 while step < units[1] row - hero row,
                        // at row units[1] row - step. A unit at row 5 with the hero at row 1 draws
                        // rows 3 and 2. For direction 2, steps run from 0 up to hero row - unit
                        // row, going downward.
                        for(step = 2 - this.direction; step < this.units[1 - this.direction / 2][2] - this.units[this.direction / 2][2]; ++step) {
                            this.drawSprite(this.spriteSheet, 35 + this.units[1][1] * 15 - 1, 58 + (this.units[1][2] + step * (this.direction - 1)) * 15 - 7, this.altFrames[2][0], this.altFrames[2][1], this.altFrames[2][2], this.altFrames[2][3], 20, 0, 3);
                        }
                        break;
                    case 1:
                    case 3:
                        // For direction 1, steps run from 1 to unit column - hero column
                        // inclusive, going left. A unit at column 5 with the hero at column 2
                        // draws columns 4, 3 and 2. For direction 3, steps run from 0 to hero
                        // column - unit column - 1 inclusive, going right.
                        for(step = this.direction % 3; step <= this.units[this.direction % 3][1] - this.units[this.direction / 3][1] - 1 * this.direction / 3; ++step) {
                            this.drawSprite(this.spriteSheet, 35 + (this.units[1][1] + step * (this.direction - 2)) * 15, 58 + this.units[1][2] * 15, this.altFrames[3][0], this.altFrames[3][1], this.altFrames[3][2], this.altFrames[3][3], 20, 0, 3);
                        }
                }

                ++this.units[1][5];
                if (this.units[1][5] == 6) {
                    this.units[1][5] = 1;
                }
                return;
            case 6:
                // State 6 draws the target and returns straight to state 1.
                this.drawTarget();
                this.units[1][5] = 1;
                return;
            case 11:
                // State 11, the code updateObject gives a defeated unit, draws the target for one
                // more frame. At 12 it switches stage to 8, clears the dirty flags, restarts
                // animFrame and marks flagValues[45 + stage2/2].
                this.drawTarget();
                ++this.units[1][5];
                if (this.units[1][5] == 12) {
                    this.stage = 8;
                    this.clearDirtyFlags();
                    this.animFrame = 0;
                    this.flagValues[45 + this.stage2 / 2] = 1;
                }
                return;
            default:
                return;
        }

        // States 1, 2 and 3 end here. State 1 stays at 1, while 2 advances to 3 and 3 wraps back
        // to 1.
        this.drawPieceAt(this.dropCount, this.heroIndex);
        if (this.units[1][5] != 1) {
            ++this.units[1][5];
            if (this.units[1][5] == 4) {
                this.units[1][5] = 1;
            }
        }

    }
}
