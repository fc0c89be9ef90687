/*
 * Renders a 7x7 tile board, a small right-aligned digit readout, a timed splash intro, and settles
 * contact hits between the player unit (row 0 of units) and the other units. Every method works on
 * shared fields rather than parameters: tileMap holds tile codes, units and blockers hold
 * positions and hit points, and stage2 / 2 picks the row of each sprite table used for the current
 * board's look. blinkPhase and animPhase3 are read as animation frames while drawing. playIntro
 * must finish before board drawing starts, because its last call switches screenState to 0x11 and
 * releases the intro images.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable
{
    Thread thread = null;
    boolean running = true, paused3 = false;
    Graphics graphics = null;
    /**
     * animFrame counts intro calls from 0. blinkPhase is read as 0 or 1: it picks the crosshair
     * colour and a two-frame sprite row.
     */
    int animFrame = 0, blinkPhase = 0, animPhase3 = 0, screenState = 0;
    /**
     * stage2 / 2 is the row index into baseFrames, borderSprites, arrowFrames and effectFrames.
     * stateToken and responseStatus are also used as scratch values inside drawNumber and
     * handleUnitAction.
     */
    int stage, stage2 = 0, stateToken = 0, responseStatus = 0;
    int dialogChoice = 1, battleRound = 0, levelUpPending = 0;
    int gold;
    /**
     * tileMap is read as [row][column] over 7x7 cells. In units, a row's [1] and [2] hold its
     * position, [4] its hit points (alive while above 0) and [5] a state code.
     */
    int tileMap[][], flags[], units[][], level, stats[], gold2, enemyCount;
    int unitStats[][], blockers[][], equipSlots[], flagValues[], armorBonus[];
    Image tileImage, bridgeImage, effectImage, frameImage;
    Image armorImage;
    /**
     * Each table row holds four values passed to drawSprite right after the position, chosen per
     * board look by stage2 / 2.
     */
    int baseFrames[][], borderSprites[][], arrowFrames[][], effectFrames[][];
    int buffTable[][];
    Image imgIcon;

    /**
     * Returns 1 when a hit was settled and 0 otherwise. Action 0 is the player striking the unit
     * at the cell stored in blockers[0]. Any other action is a unit index, and the same index is
     * used for both units and blockers.
     */
    private int handleUnitAction(int action)
    {
	switch (action)
	{
	    case 0:
		// Starts at 1 to skip the player's own row. Only the first living unit on the target cell
		// is hit, because the loop returns right after it.
		for (int a = 1; a < enemyCount; a++)
		    if (blockers[0][2] == units[a][1] &&
			blockers[0][3] == units[a][2] &&
			units[a][4] > 0)
		    {
			switch (stage)
			{
			    case 7:
				units[a][5] = 6;
				break;
			    default:
				units[a][5] = 9;
				break;
			}
			// For example, stats[1] = 20 and an armorBonus entry of 3 give 20 / 4 + 3 = 8 damage.
			// equipSlots[1] must be at least 6 for the index to be valid.
			units[a][4] -= stats[1] / 4 + armorBonus[equipSlots[1] - 6];
			if (units[a][4] <= 0)
			{
			    // Integer division makes this v - (v / 3) * 2. With v = 9 it gives 9 - 6 = 3, and
			    // with v = 10 it gives 10 - 6 = 4.
			    responseStatus = unitStats[stage2 / 2][2] - unitStats[stage2 / 2][2] / 3 * 2;
			    // gold goes up by one per kill and is capped at 10.
			    if (++gold > 10) gold = 10;
			    // gold2 grows by the reward, or by 1 when the reward is 0 or less, and only while
			    // level is below 99.
			    if (responseStatus > 0 && level < 99) gold2 += responseStatus;
			    else if (level < 99) ++gold2;
			    units[a][5] = 11;
			}
			return 1;
		    }
		break;
	    default:
		// On stage 7 with stage2 / 2 equal to 2, enemy contact is ignored entirely. Otherwise a
		// living unit whose blockers cell matches the player's position triggers resolveAttack.
		if ((stage != 7 || stage2 / 2 != 2) && blockers[action][2] == units[0][1] && blockers[action][3] == units[0][2] && units[action][4] > 0)
		{
		    resolveAttack(action);
		    if (units[0][4] > 0) units[0][5] = 9;
		    // Clearing [1] of this unit's blockers row happens after every settled hit.
		    blockers[action][1] = 0;
		    return 1;
		}
		break;
	}
	return 0;
    }

    /**
     * Draws rows top to bottom and columns left to right, so a sprite drawn with a negative y
     * offset lands over the row above, which has already been painted. Tile codes not matched by
     * any case leave the black background showing.
     */
    private void drawBoard()
    {
	graphics.setColor(0x0);
	// The black fill covers the whole board area first, so cells that draw nothing, or only a
	// partial sprite, show black.
	graphics.fillRect(28, 51, 120, 106);
	int cx = 0, cy = 0;
	for (int b = 0; b < 7; b++)
	{
	    for (int a = 0; a < 7; a++)
	    {
		switch (tileMap[b][a])
		{
		    case 0:
			//draw tile (genel)
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			break;
		    case 1:
			//draw tile (açık & ışıklı)
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, borderSprites[stage2 / 2][0], borderSprites[stage2 / 2][1], borderSprites[stage2 / 2][2], borderSprites[stage2 / 2][3], 0x14, 0, 0x2);
			break;
		    case 2:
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
		    // These codes all draw the border tile first. The single-branch switches below then
		    // act as set tests that add decorations. For example, 201 gets the upper arrow, the
		    // lower arrow and the effect frame at the cell origin, while 202 gets the lower arrow,
		    // the effect frame and the second effect frame shifted 11 pixels right.
		    case 203:
			//draw tile (açık & gölgeli)
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, borderSprites[stage2 / 2][0], borderSprites[stage2 / 2][1], borderSprites[stage2 / 2][2], borderSprites[stage2 / 2][3], 0x14, 0, 0x2);
			switch (tileMap[b][a])
			{
			    case 2:
			    case 20:
			    case 31:
			    case 44:
			    case 200:
			    case 201:
			    case 203:
				//(arrow up)
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, arrowFrames[stage2 / 2][0], arrowFrames[stage2 / 2][1], arrowFrames[stage2 / 2][2], arrowFrames[stage2 / 2][3], 0x14, 0, 0x2);
			}
			switch (tileMap[b][a])
			{
			    case 2:
			    case 21:
			    case 39:
			    case 46:
			    case 201:
			    case 202:
			    case 203:
				//(arrow down)
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15 + 11, arrowFrames[stage2 / 2][0], arrowFrames[stage2 / 2][1], arrowFrames[stage2 / 2][2], arrowFrames[stage2 / 2][3], 0x14, 0, 0x2);
			}
			switch (tileMap[b][a])
			{
			    case 20:
			    case 21:
			    case 22:
			    case 47:
			    case 200:
			    case 201:
			    case 202:
				//(arrow v)
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, effectFrames[stage2 / 2][0], effectFrames[stage2 / 2][1], effectFrames[stage2 / 2][2], effectFrames[stage2 / 2][3], 0x14, 0, 0x2);
			}
			switch (tileMap[b][a])
			{
			    case 22:
			    case 31:
			    case 39:
			    case 45:
			    case 200:
			    case 202:
			    case 203:
				drawSprite(tileImage, 28 + a * 15 + 11, 51 + b * 15, effectFrames[stage2 / 2][0], effectFrames[stage2 / 2][1], effectFrames[stage2 / 2][2], effectFrames[stage2 / 2][3], 0x14, 0, 0x2);
			}
			// After the per-code decorations, one more overlay is chosen by board look. Looks 3
			// and 4 are drawn 4 pixels higher, and other looks get none.
			switch (stage2 / 2)
			{
			    case 2:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[3][0], buffTable[3][1], buffTable[3][2], buffTable[3][3], 0x14, 0, 0x2);
				break;
			    case 4:
			    case 3:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15 - 4, buffTable[2][0], buffTable[2][1], buffTable[2][2], buffTable[2][3], 0x14, 0, 0x2);
				break;
			    case 0:
			    case 1:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[1][0], buffTable[1][1], buffTable[1][2], buffTable[1][3], 0x14, 0, 0x2);
				break;
			}
			break;
		    case 3:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[8][0], buffTable[8][1], buffTable[8][2], buffTable[8][3], 0x14, 0, 0x2);
			break;
		    case 4:
		    case 5:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15 - 5, 51 + b * 15 - 5, buffTable[31][0], buffTable[31][1], buffTable[31][2], buffTable[31][3], 0x14, 0, 0x2);
			break;
		    case 6:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[7][0], buffTable[7][1], buffTable[7][2], buffTable[7][3], 0x14, 0, 0x2);
			break;
		    case 7:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[6][0], buffTable[6][1], buffTable[6][2], buffTable[6][3], 0x14, 0, 0x2);
			break;
		    case 8:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[9][0], buffTable[9][1], buffTable[9][2], buffTable[9][3], 0x14, 0x1, 0x2);
			break;
		    case 9:
		    case 10:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[8][0], buffTable[8][1], buffTable[8][2], buffTable[8][3], 0x14, 0, 0x2);
			// Code 9 shifts its overlay 5 pixels right and code 10 shifts it 5 pixels down.
			if (tileMap[b][a] == 9)
			    drawSprite(tileImage, 33 + a * 15, 51 + b * 15, buffTable[11][0], buffTable[11][1], buffTable[11][2], buffTable[11][3], 0x14, 0, 0x2);
			else if (tileMap[b][a] == 10)
			    drawSprite(tileImage, 28 + a * 15, 56 + b * 15, buffTable[10][0], buffTable[10][1], buffTable[10][2], buffTable[10][3], 0x14, 0, 0x2);
			break;
		    case 11:
		    case 12:
		    case 13:
		    case 14:
			//floor d
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			switch (tileMap[b][a])
			{
			    case 11:
				drawSprite(tileImage, 28 + a * 15 + 2, 51 + b * 15 + 1, buffTable[26][0], buffTable[26][1], buffTable[26][2], buffTable[26][3], 0x14, 0, 0x2);
				break;
			    case 13:
				drawSprite(tileImage, 28 + a * 15 + 2, 51 + b * 15 + 2, buffTable[26][0], buffTable[26][1], buffTable[26][2], buffTable[26][3], 0x14, 0x2, 0x2);
				break;
			    case 12:
				drawSprite(tileImage, 28 + a * 15 + 1, 51 + b * 15 + 2, buffTable[25][0], buffTable[25][1], buffTable[25][2], buffTable[25][3], 0x14, 0, 0x2);
				break;
			    case 14:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[25][0], buffTable[25][1], buffTable[25][2], buffTable[25][3], 0x14, 0x1, 0x2);
				break;
			}
			break;
		    case 15:
			//stairs
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[0][0], buffTable[0][1], buffTable[0][2], buffTable[0][3], 0x14, 0, 0x2);
			break;
		    case 16:
			//floor
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[4][0], buffTable[4][1], buffTable[4][2], buffTable[4][3], 0x14, 0, 0x2);
			break;
		    case 18:
			//spikes bottom
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[5][0], buffTable[5][1], buffTable[5][2], buffTable[5][3], 0x14, 0, 0x2);
			break;
		    case 19:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15 - 5, 51 + b * 15 - 3, buffTable[30][0], buffTable[30][1], buffTable[30][2], buffTable[30][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15 + 5, 51 + b * 15 - 5, buffTable[46][0], buffTable[46][1], buffTable[46][2], buffTable[46][3], 0x3, animPhase3, 0x2);
			break;
		    case 32:
			//blue flag
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[40][0], buffTable[40][1], buffTable[40][2], buffTable[40][3], 0x14, blinkPhase, 0x2);
			break;
		    case 33:
			//drum
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			// With blinkPhase at 0 or 1 this alternates between rows 21 and 22.
			drawSprite(tileImage, 28 + a * 15 + 1, 51 + b * 15 + 4, buffTable[21 + blinkPhase][0], buffTable[21 + blinkPhase][1], buffTable[21 + blinkPhase][2], buffTable[21 + blinkPhase][3], 0x14, 0, 0x2);
			break;
		    case 34:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			// Either condition, or flags[1] equal to 1 below, paints the buffTable[8] overlay over
			// the floor, so the overlay can be drawn twice.
			if (equipSlots[3] == 29 || flags[0] == 1)
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[8][0], buffTable[8][1], buffTable[8][2], buffTable[8][3], 0x14, 0, 0x2);
			switch (flags[1])
			{
			    case 1:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[8][0], buffTable[8][1], buffTable[8][2], buffTable[8][3], 0x14, 0, 0x2);
				break;
			}
			break;
		    case 35:
		    case 41:
			// When equipSlots[3] is 0x1b, codes 35 and 41 draw as floor plus buffTable[27]. The
			// break inside the if leaves the whole tile switch, so the border drawing below is
			// skipped.
			if (equipSlots[3] == 0x1b)
			{
			    //floor
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[27][0], buffTable[27][1], buffTable[27][2], buffTable[27][3], 0x14, 0, 0x2);
			    break;
			}
			switch (tileMap[b][a])
			{
			    case 35:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, borderSprites[stage2 / 2][0], borderSprites[stage2 / 2][1], borderSprites[stage2 / 2][2], borderSprites[stage2 / 2][3], 0x14, 0, 0x2);
				break;
			    case 41:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, borderSprites[stage2 / 2][0], borderSprites[stage2 / 2][1], borderSprites[stage2 / 2][2], borderSprites[stage2 / 2][3], 0x14, 0, 0x2);
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15 + 11, arrowFrames[stage2 / 2][0], arrowFrames[stage2 / 2][1], arrowFrames[stage2 / 2][2], arrowFrames[stage2 / 2][3], 0x14, 0, 0x2);
				break;
			}
			break;
		    case 36:
		    case 37:
			//floor
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[2][0], buffTable[2][1], buffTable[2][2], buffTable[2][3], 0x14, 0, 0x2);
			break;
		    case 38:
			//dart shooter
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			// The state for this tile is stored per board look at flagValues[45 + stage2 / 2].
			// Values other than 0 and 1 leave only the floor.
			switch (flagValues[45 + stage2 / 2])
			{
			    case 0:
				// blinking crosshair
				switch (blinkPhase)
				{
				    case 0:
					graphics.setColor(0xff0000);
					break;
				    case 1:
					graphics.setColor(0xffffff);
					break;
				}
				// The circle is 13 pixels wide at the cell origin. The two lines cross at offset
				// 7, each 15 pixels long, matching the cell pitch.
				graphics.drawArc(28 + a * 15, 51 + b * 15, 13, 13, 0, 360);
				graphics.drawLine(28 + a * 15 + 7, 51 + b * 15, 28 + a * 15 + 7, 51 + b * 15 + 15);
				graphics.drawLine(28 + a * 15, 51 + b * 15 + 7, 28 + a * 15 + 15, 51 + b * 15 + 7);
				break;
			    case 1:
				if (stage2 != 9) drawSprite(tileImage, 28 + a * 15 - 5, 51 + b * 15 - 5, buffTable[31][0], buffTable[31][1], buffTable[31][2], buffTable[31][3], 0x14, 0, 0x2);
				break;
			}
			break;
		    case 40:
			//carpet
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15 - 10, buffTable[36][0], buffTable[36][1], buffTable[36][2], buffTable[36][3], 0x14, 0, 0x2);
			break;
		    case 42:
			//pot A
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15 + 3, 51 + b * 15 + 2, buffTable[32][0], buffTable[32][1], buffTable[32][2], buffTable[32][3], 0x14, 0, 0x2);
			break;
		    case 43:
			//pot B
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15 + 3, 51 + b * 15 + 2, buffTable[33][0], buffTable[33][1], buffTable[33][2], buffTable[33][3], 0x14, 0, 0x2);
			break;
		    case 48:
			//carpet A
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15 - 10, buffTable[37][0], buffTable[37][1], buffTable[37][2], buffTable[37][3], 0x14, 0, 0x2);
			break;
		    case 49:
			//power stone
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[29][0], buffTable[29][1], buffTable[29][2], buffTable[29][3], 0x14, 0, 0x2);
			break;
		    default:
			if (tileMap[b][a] >= 24 && tileMap[b][a] <= 29)
			{
			    // knight (on stage (köşeler))
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			    drawSprite(tileImage, 28 + a * 15 - 1, 51 + b * 15 + 6, buffTable[12][0], buffTable[12][1], buffTable[12][2], buffTable[12][3], 0x14, 0, 0x2);
			    drawSprite(tileImage, 28 + a * 15 + 1, 51 + b * 15, buffTable[45][0], buffTable[45][1], buffTable[45][2], buffTable[45][3], 0x14, 0, 0x2);
			    // The row index is 47 + (code - 24) * 2 + blinkPhase, so each code from 24 to 29
			    // owns two consecutive rows. For example, code 26 with blinkPhase 1 uses row 47 +
			    // 4 + 1 = 52.
			    drawSprite(tileImage, 28 + a * 15 + 7, 51 + b * 15 - 6, buffTable[47 + (tileMap[b][a] - 24) * 2 + blinkPhase][0], buffTable[47 + (tileMap[b][a] - 24) * 2 + blinkPhase][1], buffTable[47 + (tileMap[b][a] - 24) * 2 + blinkPhase][2], buffTable[47 + (tileMap[b][a] - 24) * 2 + blinkPhase][3], 0x14, 0, 0x2);
			}
			else if (tileMap[b][a] == 30)
			    //spikes (t(high))
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[28][0], buffTable[28][1], buffTable[28][2], buffTable[28][3], 0x14, 0, 0x2);
			else if (tileMap[b][a] == 31)
			    //power stone
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, buffTable[29][0], buffTable[29][1], buffTable[29][2], buffTable[29][3], 0x14, 0, 0x2);
			else if (tileMap[b][a] > 49 && tileMap[b][a] < 100)
			{
			    //floor statue
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, baseFrames[stage2 / 2][0], baseFrames[stage2 / 2][1], baseFrames[stage2 / 2][2], baseFrames[stage2 / 2][3], 0x14, 0, 0x2);
			    // Codes 50 to 99 map to flagValues[code - 50], so code 57 reads flagValues[7]. A
			    // value of 0 or 1 picks the statue sprite, and anything else leaves plain floor.
			    switch (flagValues[tileMap[b][a] - 50])
			    {
				case 0:
				    drawSprite(tileImage, 28 + a * 15, 51 + b * 15 - 3, buffTable[19][0], buffTable[19][1], buffTable[19][2], buffTable[19][3], 0x14, 0, 0x2);
				    break;
				case 1:
				    drawSprite(tileImage, 28 + a * 15, 51 + b * 15 - 5, buffTable[20][0], buffTable[20][1], buffTable[20][2], buffTable[20][3], 0x14, 0, 0x2);
				    break;
			    }
			}
			break;
		}
	    }
	}
    }

    // draws up to three digits; the cases fall through on purpose
    private void drawNumber(int pos, int cX, int cY)
    {
	// Expects pos from 0 to 999. stateToken first records how many leading digits to skip, and is
	// then reused as the digit value.
	if (pos >= 100) stateToken = 0;
	else if (pos >= 10) stateToken = 1;
	else stateToken = 2;
	// Digits are right-aligned, with the last one always at cX + 8. For example, pos = 47 enters
	// at case 1: it draws 4 at offset +4, pos becomes 7, and it falls through to draw 7 at +8.
	// Each glyph is 5x7 and taken from x = 5 * digit in imgIcon.
	switch (stateToken)
	{
	    case 0:
		stateToken = pos / 100;
		pos -= stateToken * 100;
		drawSprite(imgIcon, 28 + cX, 51 + cY, 0x5 * stateToken, 0, 0x5, 0x7, 0x14, 0, 0x2);
	    case 1:
		stateToken = pos / 10;
		pos -= stateToken * 10;
		drawSprite(imgIcon, 28 + cX + 0x4, 51 + cY, 0x5 * stateToken, 0x0, 0x5, 0x7, 0x14, 0x0, 0x2);
	    case 2:
		drawSprite(imgIcon, 28 + cX + 0x8, 51 + cY, 0x5 * pos, 0, 0x5, 0x7, 0x14, 0, 0x2);
	}
    }

    /**
     * Each call paints one frame and advances animFrame, so it takes 21 calls to finish. Frame 20
     * shows only the white screen. The intro images must still be loaded, because the first line
     * reads armorImage.
     */
    private void playIntro()
    {
	int w = armorImage.getWidth(), h = armorImage.getHeight();

	graphics.setColor(0xffffff);
	graphics.fillRect(0, 0, 176, 208);
	graphics.setColor(0x0);

	if (animFrame >= 0 && animFrame < 5)
	{
	    // The clip is a square centred on (88, 104) that grows 20 pixels per side each frame.
	    // Frame 3 gives a clip at (28, 44) sized 120x120.
	    graphics.setClip(88 - animFrame * 0x14, 104 - animFrame * 0x14, animFrame * 0x14 << 1, animFrame * 0x14 << 1);
	    // 0x3 is HCENTER | VCENTER in Graphics, so the image is centred on the screen middle.
	    graphics.drawImage(bridgeImage, 88, 104, 0x3);
	    // clipRect intersects with the current clip, so the growing square stays in force for the
	    // rest of this paint.
	    graphics.clipRect(0, 0, 176, 208);
	}
	else if (animFrame >= 5 && animFrame < 10)
	{
	    // 0x14 is TOP | LEFT, so this image's corner sits at (5, 5).
	    graphics.drawImage(effectImage, 5, 5, 0x14);
	    graphics.drawImage(frameImage, 88, 104, 0x3);
	}
	else if (animFrame >= 10 && animFrame < 20)
	{
	    graphics.drawImage(armorImage, 88, 104, 0x3);
	    graphics.setColor(0x0);
	    // progress bar
	    graphics.drawRect(88 - (w >> 1), 109 + (h >> 1), w, 4);
	    graphics.setColor(0xed1d1f);
	    // The fill grows by (w - 1) / 10 pixels per frame. For example, w = 61 at frame 14 fills 4
	    // * 6 = 24 pixels. From frame 18 onward it fills the full inner width.
	    if (animFrame >= 18) graphics.fillRect(88 - (w >> 1) + 1, 109 + (h >> 1) + 1, w - 1, 3);
	    else graphics.fillRect(88 - (w >> 1) + 1, 109 + (h >> 1) + 1, animFrame % 10 * ((w - 1) / 10), 3);
	}
	// The increment happens after drawing, so the switch occurs right after frame 20 is painted.
	// Nulling the images means a later call would fail on armorImage.
	if (++animFrame > 20)
	{
	    screenState = 0x11;
	    bridgeImage = null;
	    effectImage = null;
	    armorImage = null;
	    frameImage = null;
	    dialogChoice = 1;
	}
    }
}
