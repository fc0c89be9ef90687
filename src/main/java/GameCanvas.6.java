/*
 * Draws and moves units on a 7 by 7 tile board and settles contact damage, all through arrays
 * shared on one canvas object. Each row of units holds a type at [0], column at [1], row at [2],
 * facing at [3], a life value at [4], an animation state at [5] and a step direction at [6].
 * drawUnit paints one unit for its state and moves it to the next state, and canStep checks a move
 * against tileMap and the other units. updateAi, chase and wander move unit 1 only while its state
 * is 1, then set it to 2 so drawUnit plays the step. Any contact calls resolveAttack, which
 * changes unit 0's life value and state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas
  implements Runnable
{
  Thread thread = null;
  boolean gameOver = false;
  boolean paused2 = false;
  boolean paused3 = false;
  int state = 0;
  Graphics graphics = null;
  DirectGraphics directGraphics = null;
  /**
   * Used as a frame-set offset: drawUnit adds blinkPhase * 3 to the sprite row index, so each
   * phase selects the next group of three facing frames.
   */
  int blinkPhase = 0;
  int stage;
  int stage2 = 0;
  int itemCount = 0;
  int cellIndex = 0;
  int actionLatch = 0;
  Random random = null;
  int hitFlag = 0;
  int direction = 0;
  /**
   * Per-axis step of unit 1 in columns and rows, each -1, 0 or 1, kept between calls so the bounce
   * checks can test position plus last step.
   */
  int[] moveDelta = { 0, 0 };
  /**
   * Only index 1 is used here: updateAi stores unit 0's row in it before filling hudData.
   */
  int[] defenseStats = { 0, 0 };
  /**
   * updateAi fills indices 0 to 7 with flat cell numbers row * 7 + column around unit 0's row.
   */
  int[] hudData;
  /**
   * Indexed [row][column], both 0..6. Code 0 is open floor, the codes listed in canStep and every
   * code above 49 block movement, and other codes pass.
   */
  int[][] tileMap;
  int[] flags;
  /**
   * drawUnit and chase use this as a horizontal pixel offset, not a count. drawUnit resets it to 8
   * before each draw.
   */
  int dropCount;
  /**
   * Vertical pixel offset in drawUnit, reset to 10 per draw, despite the name.
   */
  int heroIndex;
  int[][] units;
  /**
   * stats[0] is compared with unit 0's life value in drawUnit, and stats[2] is the base of the
   * damage sum in resolveAttack.
   */
  int[] stats;
  int unitCount;
  int[][] unitStats;
  int[][] eventTable;
  int[] equipSlots;
  /**
   * Frame counter shared by updateAi and chase. chase counts aligned calls up to 5, and updateAi
   * acts at 6 and wraps at 11.
   */
  int animCounter;
  int[] accessoryBonus;
  Image[] images;
  Image tileImage;
  Image boardImage;
  /**
   * Each row holds four values that drawUnit passes to drawSprite after the position. Rows 0 to 2
   * are used by states 1 to 3 and 8 to 12, rows 6 to 8 by states 4 and 5, and rows 10 and 11 are
   * extra pieces.
   */
  int[][] boardSprites;
  int[][] buffTable;
  /**
   * If any of the four armed flags is set, unit 0 draws with blinkPhase as its frame offset in
   * states 1 to 3.
   */
  boolean armedA;
  boolean armedB;
  boolean armedC;
  boolean armedD;

  // Draws a unit for its current animation state (units[n][5]) and advances that state.
  private void drawUnit(int whichUnit)
  {
    // Both offsets are reset on every call, so the 7 or 4 pixel shifts below always start from the
    // same base. Base x is 36 + column * 15 and base y is 54 + row * 15; column 2, row 3 gives
    // (66, 99).
    this.dropCount = 8;
    this.heroIndex = 10;
    int i = 0;
    // The offset i applies only to unit 0 and only when an armed flag is set. Other units use
    // blinkPhase directly.
    if ((whichUnit == 0) && ((this.armedA) || (this.armedB) || (this.armedC) || (this.armedD)))
      i = this.blinkPhase;
    // States step through sequences: 9 and 10 go to 1, 1 to 3 loop, 4 and 5 go to 1, 6, 7 and 8 go
    // to 1, and 11 to 13 end at 0. State 0 and any other value draw nothing.
    switch (this.units[whichUnit][5])
    {
    case 10:
      // Since flags[1] becomes 2 here, this runs once per pass through state 10. The case then
      // falls into state 9 to draw.
      if (this.flags[1] == 1)
      {
        this.flags[0] = 1;
        this.flags[1] = 2;
      }
    case 9:
      switch (whichUnit)
      {
      case 0:
        // The row index facing - facing / 3 * 2 maps facings 0, 1 and 2 to rows 0, 1 and 2, and
        // facing 3 to row 1. The argument facing / 3, which is 1 only for facing 3, tells
        // drawSprite which way that shared row is drawn.
        drawSprite(this.boardImage, 28 + this.dropCount + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, 5);
        break;
      default:
        drawSprite(this.images[(this.units[whichUnit][0] - 1)], 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
      }if (++this.units[whichUnit][5] != 11)
        break;
      this.units[whichUnit][5] = 1;
      this.actionLatch = 0;
      return;
    case 2:
      // State 2 moves the sprite 7 pixels against its facing, using canStep's mapping (0 is row -
      // 1, 1 is column - 1). Facing 0 moves it down and facing 3 moves it left, so it is drawn
      // between tiles. It then falls through to the shared drawing code.
      switch (this.units[whichUnit][3])
      {
      case 0:
        this.heroIndex += 7;
        break;
      case 1:
        this.dropCount += 7;
        break;
      case 2:
        this.heroIndex -= 7;
        break;
      case 3:
        this.dropCount -= 7;
      }
    case 1:
    case 3:
      switch (whichUnit)
      {
      case 0:
        // When unit 0 stands on tile code 7, it is drawn from tileImage with buffTable row 43 + i,
        // not with its normal board frame.
        if (this.tileMap[this.units[0][2]][this.units[0][1]] == 7) {
          drawSprite(this.tileImage, 28 + this.dropCount + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, this.buffTable[(43 + i)][0], this.buffTable[(43 + i)][1], this.buffTable[(43 + i)][2], this.buffTable[(43 + i)][3], 33, 0, 2);
        }
        else
        {
          drawSprite(this.boardImage, 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2 + i * 3)][0], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2 + i * 3)][1], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2 + i * 3)][2], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2 + i * 3)][3], 3, this.units[whichUnit][3] / 3, 5);
        }
        break;
      default:
        drawSprite(this.images[(this.units[whichUnit][0] - 1)], 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
      }
      // states 2 and 3 step on; state 4 wraps back to 1
      switch (this.units[whichUnit][5])
      {
      case 2:
      case 3:
        this.units[whichUnit][5] += 1;
      }
      if (this.units[whichUnit][5] == 4)
        this.units[whichUnit][5] = 1;
      return;
    case 4:
      // State 4 moves the sprite 7 pixels along its facing, the opposite of state 2, then falls
      // into state 5.
      switch (this.units[whichUnit][3])
      {
      case 0:
        this.heroIndex -= 7;
        break;
      case 1:
        this.dropCount -= 7;
        break;
      case 2:
        this.heroIndex += 7;
        break;
      case 3:
        this.dropCount += 7;
      }
    case 5:
      switch (whichUnit)
      {
      case 0:
        // Rows 6 to 8 of boardSprites are used for facings 0 to 2, and facing 3 reuses row 7 drawn
        // the other way.
        drawSprite(this.boardImage, 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, this.boardSprites[(this.units[whichUnit][3] + 6 - this.units[whichUnit][3] / 3 * 2)][0], this.boardSprites[(this.units[whichUnit][3] + 6 - this.units[whichUnit][3] / 3 * 2)][1], this.boardSprites[(this.units[whichUnit][3] + 6 - this.units[whichUnit][3] / 3 * 2)][2], this.boardSprites[(this.units[whichUnit][3] + 6 - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, 5);
        switch (this.units[whichUnit][3])
        {
        case 0:
          break;
        case 1:
          drawSprite(this.boardImage, 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 - 9, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 2, this.boardSprites[10][0], this.boardSprites[10][1], this.boardSprites[10][2], this.boardSprites[10][3], 10, 0, 5);

          break;
        case 2:
          drawSprite(this.boardImage, 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 + 5 + 3, this.boardSprites[11][0], this.boardSprites[11][1], this.boardSprites[11][2], this.boardSprites[11][3], 10, 0, 5);

          break;
        case 3:
          drawSprite(this.boardImage, 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 + 10 + 10 + 3, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7 + 5, this.boardSprites[10][0], this.boardSprites[10][1], this.boardSprites[10][2], this.boardSprites[10][3], 10, 1, 5);
        }

        // Because drawUnit increments the state after drawing, this extra piece is drawn only in
        // state 4, the first frame of the sequence, and hitFlag is cleared there.
        if (this.units[0][5] == 4) {
          switch (this.units[whichUnit][3])
          {
          case 0:
            drawSprite(this.tileImage, 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 + 13 - 3, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 20 - 3 + 5, this.buffTable[39][0], this.buffTable[39][1], this.buffTable[39][2], this.buffTable[39][3], 10, 2, 2);

            break;
          case 1:
            drawSprite(this.tileImage, 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 - 9 + 7, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 2, this.buffTable[38][0], this.buffTable[38][1], this.buffTable[38][2], this.buffTable[38][3], 10, 1, 2);

            break;
          case 2:
            drawSprite(this.tileImage, 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 + 5 - 2, 51 + this.heroIndex + this.units[whichUnit][2] * 15 + 5 + 5 - 5, this.buffTable[39][0], this.buffTable[39][1], this.buffTable[39][2], this.buffTable[39][3], 10, 0, 2);

            break;
          case 3:
            drawSprite(this.tileImage, 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 + 10 + 10 + 10 - 5, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7 + 5, this.buffTable[38][0], this.buffTable[38][1], this.buffTable[38][2], this.buffTable[38][3], 10, 0, 2);
          }

          if (this.hitFlag == 1)
            this.hitFlag = 0;
        }
        break;
      default:
        drawSprite(this.images[(this.units[whichUnit][0] - 1)], 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
      }if (++this.units[whichUnit][5] != 6)
        break;
      this.units[whichUnit][5] = 1;
      return;
    case 7:
      // State 7 moves the sprite 4 pixels along units[n][6], the step direction, not the facing.
      // Then it falls into state 6.
      switch (this.units[whichUnit][6])
      {
      case 0:
        this.heroIndex -= 4;
        break;
      case 1:
        this.dropCount -= 4;
        break;
      case 2:
        this.heroIndex += 4;
        break;
      case 3:
        this.dropCount += 4;
      }
    case 6:
      switch (whichUnit)
      {
      case 0:
        drawSprite(this.boardImage, 28 + this.dropCount + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, 5);
        // This overlay uses the fixed base 35 + column * 15 instead of the pixel offsets, so for
        // unit 0 it does not take the 4 pixel shift of state 7.
        drawSprite(this.tileImage, 35 + this.units[0][1] * 15, 58 + this.units[0][2] * 15 - 9, this.buffTable[34][0], this.buffTable[34][1], this.buffTable[34][2], this.buffTable[34][3], 20, 0, 3);
        break;
      default:
        drawSprite(this.images[(this.units[whichUnit][0] - 1)], 28 + this.dropCount + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getTable(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
        drawSprite(this.tileImage, 28 + this.dropCount + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 9, this.buffTable[34][0], this.buffTable[34][1], this.buffTable[34][2], this.buffTable[34][3], 20, 0, 3);
      }
      // 6 goes to 7 and 7 goes to 8. No reset happens here, because state 8 handles it.
      this.units[whichUnit][5] += 1;
      return;
    case 8:
      // Only units other than 0 change tile in state 8, one step along units[n][6] if canStep
      // allows it. Unit 0 only plays the frames.
      if ((whichUnit != 0) && (canStep(whichUnit, this.units[whichUnit][6]) == 1))
        switch (this.units[whichUnit][6])
        {
        case 0:
          this.units[whichUnit][2] -= 1;
          break;
        case 1:
          this.units[whichUnit][1] -= 1;
          break;
        case 2:
          this.units[whichUnit][2] += 1;
          break;
        case 3:
          this.units[whichUnit][1] += 1;
        }
      switch (whichUnit)
      {
      case 0:
        drawSprite(this.boardImage, 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, 5);

        break;
      default:
        drawSprite(this.images[(this.units[whichUnit][0] - 1)], 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
      }

      // State 8 lasts a single frame and always ends in state 1, whether or not the step happened.
      this.units[whichUnit][5] = 1;
      break;
    case 11:
    case 12:
      switch (whichUnit)
      {
      case 0:
        drawSprite(this.boardImage, 28 + this.dropCount + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], this.boardSprites[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, 5);
        break;
      default:
        drawSprite(this.images[(this.units[whichUnit][0] - 1)], 28 + this.dropCount + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.heroIndex + this.units[whichUnit][2] * 15 - 7, getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getTable(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
      }if (++this.units[whichUnit][5] != 13)
        break;
      this.units[whichUnit][5] = 0;
      this.units[whichUnit][4] = 0;
      // A drop is placed only if unit 0's life value is below stats[0], a roll of
      // Math.abs(nextInt()) % 11 gives 0, and the unit's tile is open floor (code 0). It becomes
      // tile code 42 or 43, chosen at random.
      if ((this.units[0][4] >= this.stats[0]) || (Math.abs(this.random.nextInt()) % 11 != 0) || (this.tileMap[this.units[whichUnit][2]][this.units[whichUnit][1]] != 0))
        break;
      this.tileMap[this.units[whichUnit][2]][this.units[whichUnit][1]] = (Math.abs(this.random.nextInt()) % 2 + 42);

      return;
    }
  }

  // Returns 1 if the unit may move one tile in the given direction, else 0.
  private int canStep(int whichUnit, int unitDirection)
  {
    // target holds column then row. It starts at the unit's own tile, so a direction outside 0..3
    // tests that tile.
    int[] target = new int[2];
    target[0] = this.units[whichUnit][1];
    target[1] = this.units[whichUnit][2];
    switch (unitDirection)
    {
    case 0:
      target[1] -= 1;
      // Moves that leave the 7 by 7 board (columns and rows 0..6) are refused before tileMap is
      // read, so the lookup below stays in range.
      if (target[1] < 0)
        return 0;
      break;
    case 1:
      target[0] -= 1;
      if (target[0] < 0)
        return 0;
      break;
    case 2:
      target[1] += 1;
      if (target[1] > 6)
        return 0;
      break;
    case 3:
      target[0] += 1;
      if (target[0] > 6)
        return 0;
      break;
    }
    switch (this.tileMap[target[1]][target[0]])
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 20:
    case 21:
    case 22:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 35:
    case 36:
    case 37:
    case 39:
    case 40:
    case 41:
    case 44:
    case 45:
    case 46:
    case 47:
    case 48:
    case 200:
    case 201:
    case 202:
    case 203: return 0;
    case 0:
      // blocked by another living unit on the target tile
      for (int i = 0; i <= this.unitCount; i++) {
        if ((i == whichUnit) || (this.units[i][1] != target[0]) || (this.units[i][2] != target[1]) || (!(this.units[i][4] > 0)))
          continue;
        return 0;
      }

      return 1;
    default:
      // Codes not listed above are passable up to 49. For example, 8, 15, 33, 42 and 43 allow the
      // step.
      if (this.tileMap[target[1]][target[0]] > 49) {
        return 0;
      }
      return 1;
    }
  }

  private void updateAi()
  {
    // Only some counter values do anything here. At 6 it fills hudData, at 11 it wraps to 0, below
    // 6 it moves unit 1, and 7 to 10 do nothing. The counter is not increased here.
    switch (this.animCounter)
    {
    case 6:
      this.defenseStats[1] = this.units[0][2];
      for (int i = 0; i < 3; i++)
      {
        // Cell numbers are row * 7 + column. With unit 0 in row 3, entries 0 to 2 land in row 2 at
        // columns r, r + 2 and r + 4 (r from 0 to 2), and entries 5 to 7 do the same in row 4.
        this.hudData[i] = ((this.defenseStats[1] - 1) * 7 + Math.abs(this.random.nextInt()) % 3 + i * 2);

        this.hudData[(i + 5)] = ((this.defenseStats[1] + 1) * 7 + Math.abs(this.random.nextInt()) % 3 + i * 2);
      }
      // Entries 3 and 4 stay in unit 0's row: row 3 gives 22..24 for entry 3 and 24..26 for entry
      // 4.
      this.hudData[3] = (this.defenseStats[1] * 7 + (Math.abs(this.random.nextInt()) % 3 + 1));

      this.hudData[4] = (this.defenseStats[1] * 7 + (Math.abs(this.random.nextInt()) % 3 + 3));

      return;
    case 11:
      this.animCounter = 0;
      return;
    default:
      if (this.animCounter < 6)
      {
        switch (this.units[1][5])
        {
        case 1:
          // If position plus last step would reach column 0, the step becomes +1, and at 6 it
          // becomes -1. Otherwise a new step from -1 to 1 is drawn at random, so unit 1 turns back
          // before the edge. Example: column 5 with step +1 gives 6, so the step becomes -1.
          switch (this.units[1][1] + this.moveDelta[0])
          {
          case 0:
            this.moveDelta[0] = 1;
            break;
          case 6:
            this.moveDelta[0] = -1;
            break;
          default:
            this.moveDelta[0] = (Math.abs(this.random.nextInt()) % 3 - 1);

            break;
          }

          switch (this.units[1][2] + this.moveDelta[1])
          {
          case 0:
            this.moveDelta[1] = 1;
            break;
          case 6:
            this.moveDelta[1] = -1;
            break;
          default:
            this.moveDelta[1] = (Math.abs(this.random.nextInt()) % 3 - 1);

            break;
          }

          // Unit 1 moves directly, without canStep, so tileMap does not limit this movement.
          this.units[1][1] += this.moveDelta[0];
          this.units[1][2] += this.moveDelta[1];
          if ((this.units[0][1] == this.units[1][1]) && (this.units[0][2] == this.units[1][2]))
          {
            // resolveAttack sets units[0][5] again to 6 or 11. What lasts from these two lines is
            // step direction 2 for unit 0's state 7 shift.
            this.units[0][5] = 6;
            this.units[0][6] = 2;
            resolveAttack(1);
          }
          // Setting state 2 makes drawUnit play unit 1's step frames. Until they return to state
          // 1, the movers here do nothing.
          this.units[1][5] = 2;
        }
      }
    }
  }

  private void chase()
  {
    // These values are replaced by drawUnit's own reset before any drawing uses them.
    this.dropCount = 7;
    this.heroIndex = 7;
    switch (this.units[1][5])
    {
    case 1:
      // When unit 1 shares unit 0's column, it waits instead of moving. After 5 such calls in a
      // row it turns toward unit 0 and strikes. Any call where they are not aligned clears the
      // count.
      if (this.units[0][1] == this.units[1][1])
      {
        this.animCounter += 1;
        if (this.animCounter == 5)
        {
          if (this.units[0][2] > this.units[1][2])
          {
            // Direction 2 is row + 1, so this points at unit 0 when unit 0 is lower on the board,
            // and 0 otherwise.
            this.direction = 2;
            this.units[0][6] = 2;
          }
          else {
            this.direction = 0;
            this.units[0][6] = 0;
          }
          this.animCounter = 0;
          // Unit 1 enters state 4 for its strike frames, and unit 0 is marked for the state 6
          // sequence before damage is settled.
          this.units[1][5] = 4;
          this.units[0][5] = 6;
          resolveAttack(1);
          return;
        }
      }
      else if (this.units[0][2] == this.units[1][2])
      {
        this.animCounter += 1;
        if (this.animCounter == 5)
        {
          if (this.units[0][1] > this.units[1][1])
          {
            this.direction = 3;
            this.units[0][6] = 3;
          }
          else {
            this.direction = 1;
            this.units[0][6] = 1;
          }
          this.animCounter = 0;
          this.units[1][5] = 4;
          this.units[0][5] = 6;
          resolveAttack(1);
          return;
        }
      }
      else
      {
        this.animCounter = 0;
        // Unit 1 moves horizontally while it can. When column plus step would hit 0 or 6, the
        // horizontal step is reversed and unit 1 moves one row instead. Example: column 1 with
        // step -1 gives 0, so the step becomes +1 and the row changes by moveDelta[1].
        switch (this.units[1][1] + this.moveDelta[0])
        {
        case 0:
          this.moveDelta[0] = 1;
          // Away from the row edges, the last vertical step is kept unchanged, and it may be 0, in
          // which case unit 1 stays in place this call.
          switch (this.units[1][2] + this.moveDelta[1])
          {
          case 0:
            this.moveDelta[1] = 1;
            break;
          case 6:
            this.moveDelta[1] = -1;
          }

          this.units[1][2] += this.moveDelta[1];
          break;
        case 6:
          this.moveDelta[0] = -1;
          switch (this.units[1][2] + this.moveDelta[1])
          {
          case 0:
            this.moveDelta[1] = 1;
            break;
          case 6:
            this.moveDelta[1] = -1;
          }

          this.units[1][2] += this.moveDelta[1];
          break;
        default:
          this.units[1][1] += this.moveDelta[0];
        }

        if ((this.units[0][1] == this.units[1][1]) && (this.units[0][2] == this.units[1][2]))
        {
          this.units[0][5] = 6;
          this.units[0][6] = 2;
          resolveAttack(1);
        }
        this.units[1][5] = 2;
      }
    }
  }

  private void wander()
  {
    // Random walk for unit 1 with the same edge rule as updateAi, but run on every call with no
    // counter gating.
    switch (this.units[1][5])
    {
    case 1:
      switch (this.units[1][1] + this.moveDelta[0])
      {
      case 0:
        this.moveDelta[0] = 1;
        break;
      case 6:
        this.moveDelta[0] = -1;
        break;
      default:
        this.moveDelta[0] = (Math.abs(this.random.nextInt()) % 3 - 1);

        break;
      }

      switch (this.units[1][2] + this.moveDelta[1])
      {
      case 0:
        this.moveDelta[1] = 1;
        break;
      case 6:
        this.moveDelta[1] = -1;
        break;
      default:
        this.moveDelta[1] = (Math.abs(this.random.nextInt()) % 3 - 1);

        break;
      }

      this.units[1][1] += this.moveDelta[0];
      this.units[1][2] += this.moveDelta[1];
      if ((this.units[0][1] == this.units[1][1]) && (this.units[0][2] == this.units[1][2]))
      {
        this.units[0][5] = 6;
        this.units[0][6] = 2;
        resolveAttack(1);
      }
      this.units[1][5] = 2;
    }
  }

  private void resolveAttack(int who)
  {
    int i;
    switch (this.stage)
    {
    case 7:
      // Damage base is stats[2] minus the opponent's value. In stage 7 that value comes from
      // eventTable[stage2 / 2], otherwise from unitStats for the attacker's type (units[who][0] -
      // 1).
      i = this.stats[2] - this.eventTable[(this.stage2 / 2)][1];

      break;
    default:
      i = this.stats[2] - this.unitStats[(this.units[who][0] - 1)][1];
    }

    if (this.equipSlots[2] != 0)
      i += this.accessoryBonus[(this.equipSlots[2] - 11)];
    if (i < 0)
    {
      // With equipSlots[3] equal to 43, the loss is split: unit 0 takes 3/4 and the attacker 1/4,
      // and the attacker is never left below 1. Integer division truncates toward zero: i = -8
      // gives losses of 6 and 2, while i = -5 gives 3 and 1, a total of 4.
      if (this.equipSlots[3] == 43)
      {
        this.units[0][4] += i * 3 / 4;
        this.units[who][4] += i / 4;
        if (this.units[who][4] <= 0)
          this.units[who][4] = 1;
      }
      else {
        this.units[0][4] += i;
      }
    }
    else this.units[0][4] -= 1;

    playSound(2);
    // Only a value below zero is clamped to 0 and starts the state 11 to 13 sequence. Reaching
    // exactly 0 keeps state 6, the 6, 7, 8 sequence.
    if (this.units[0][4] < 0)
    {
      this.units[0][4] = 0;
      this.units[0][5] = 11;
    }
    else
    {
      this.units[0][5] = 6;
    }
  }
}
