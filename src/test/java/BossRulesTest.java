/*
 * Drives single game methods by reflection on the event thread, with play frozen under the pause
 * menu, to check level changes, each boss's setup, movement and strikes, and how a fight and the
 * game end. The class setup starts a new game and presses F1 once. Before each test the screen is
 * forced back to 100, the unit list is emptied and the player row is rebuilt, so a test can set
 * fields and call one step at a time while the game thread leaves play alone. Expected values are
 * recomputed from the game's own tables and map resources.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules under level changes, the bosses and the ending, run while the pause menu holds the play. */
class BossRulesTest extends GameHarness {

    @BeforeAll
    static void startGame() {
        startNewGame();
        // F1 in the first room opens the pause menu (screen 100), which keeps the game thread from
        // advancing play while methods are called directly.
        press(SOFT1);
    }

    @BeforeEach
    void paused() {
        onEvent(() -> {
            // Screen 100 holds play and unitCount 0 leaves only the player, whose row is rebuilt
            // at cell (3, 5) with 500 HP and mode 1; the HP checks below subtract from this 500.
            game().screenState = 100;
            game().unitCount = 0;
            game().units[0] = new int[] {0, 3, 5, 0, 500, 1, 0};
        });
    }

    /**
     * Reads the first 961 bytes of the map resource as a 31 by 31 grid of cell codes, one byte a
     * cell, row by row; level 4 reads /map5.png because of the + 1.
     */
    static int[] map(int level) throws Exception {
        int[] cells = new int[961];
        InputStream in = GameCanvas.class.getResourceAsStream("/map" + (level + 1) + ".png");
        for (int i = 0; i < cells.length; i++) {
            cells[i] = in.read();
        }
        in.close();
        return cells;
    }

    @Test
    void changeLevelLoadsTheNextOrTheLastLevelInTheSameRoom() throws Exception {
        level(3);
        onEvent(() -> {
            GameCanvas g = game();
            g.coords[0] = 1;
            g.coords[1] = 2;
            g.itemCount = 3;
            // hintSeen[7] is cleared so that the new level's hint 7 is still pending when the
            // level loads.
            g.hintSeen[7] = 0;
            // Direction 1 goes on a level; itemCount 3 is below the level about to be reached, so
            // the test can see it raised.
            g.levelDirection = 1;
            g.stage = 2;
        });
        // changeLevel reads levelDirection, stage2 and coords, so every field it needs is set on
        // the event thread before the call.
        call("changeLevel");
        GameCanvas g = game();
        assertEquals(4, g.stage2);
        assertEquals(4, g.itemCount, "the highest level reached");
        assertEquals(0, g.stage);
        // Going on from 3 lands on level 4, raises itemCount to 4, returns stage to 0 and selects
        // hint 7 with the level's name banner.
        assertEquals(7, g.hintIndex, "the new level's hint");
        assertTrue(g.showCityBanner, "its name's banner");
        int[] cells = map(4);
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // Rooms are 7 by 7 windows of the 31-wide grid that start every 6 cells, so room
                // (1, 2) starts at column 1 * 6 = 6 and row 2 * 6 = 12; codes of 100 and above
                // appear as 0 in tileMap.
                int code = cells[(12 + row) * 31 + 6 + col];
                assertEquals(code >= 100 ? 0 : code, g.tileMap[row][col], "room (1, 2) of level 4");
            }
        }
        // Direction 0 goes back, from 4 to 3, still in room (1, 2), whose row 0 column 3 is grid
        // cell 12 * 31 + 6 + 3.
        onEvent(() -> g.levelDirection = 0);
        call("changeLevel");
        assertEquals(3, g.stage2);
        assertEquals(map(3)[12 * 31 + 6 + 3], g.tileMap[0][3]);
    }

    /** Runs the fight's first frame on level n and returns the boss's row. */
    static int[] bossOf(int level) {
        // Stage 6 with animFrame 0 makes one updateState build row 1 from stage2; moveDelta[0] is
        // zeroed first so the result shows whether the setup writes it.
        onEvent(() -> {
            game().stage2 = level;
            game().stage = 6;
            game().animFrame = 0;
            game().moveDelta[0] = 0;
        });
        call("updateState");
        return game().units[1].clone();
    }

    @Test
    void eachFightSetsUpItsBoss() {
        // Boss b sits on level 2b (levels 0, 2, 4, 6, 8) and starts as type 10 + b at cell (3, 2)
        // with mode 2 and HP equal to 100 times its first stat.
        for (int boss = 0; boss < 5; boss++) {
            int[] unit = bossOf(boss * 2);
            assertEquals(10 + boss, unit[0]);
            assertEquals(3, unit[1]);
            assertEquals(2, unit[2]);
            assertEquals(game().bossStats[boss][0] * 100, unit[4]);
            assertEquals(1, game().unitCount);
            assertEquals(2, game().enemyCount);
            // Every boss but boss 2 sets moveDelta[0] to -1; boss 2's setup leaves the 0 written
            // by bossOf.
            assertEquals(boss == 2 ? 0 : -1, game().moveDelta[0], "boss 2 keeps its step");
        }
    }

    @Test
    void theSecondBossWandersAndTurnsBackBeforeTheWall() {
        onEvent(() -> {
            GameCanvas g = game();
            // Boss 1 (type 11) at column 1 with moveDelta -1: its next step left would reach
            // column 0, so it turns and ends at column 2, its row changing by at most one and its
            // mode moving to 2.
            g.units[1] = new int[] {11, 1, 3, 2, 400, 1, 0};
            g.moveDelta[0] = -1;
        });
        call("wander");
        assertEquals(2, game().units[1][1], "bounced off column 0");
        assertTrue(Math.abs(game().units[1][2] - 3) <= 1);
        assertEquals(2, game().units[1][5], "steps");
        // The boss is set one cell left of the player at (3, 5), with moveDelta pointing right,
        // toward the player.
        onEvent(() -> {
            GameCanvas g = game();
            g.stage = 7;
            g.stage2 = 2;
            g.units[1] = new int[] {11, 2, 5, 2, 400, 1, 0};
            g.moveDelta[0] = 1;
            g.moveDelta[1] = 0;
            g.units[0][1] = 3;
            g.units[0][2] = 5;
        });
        // wander picks its move at random, so each try resets the boss, its mode and the player's
        // HP until one step lands on the player's cell; only the damage from that last step is
        // left for the check.
        while (game().units[1][1] != 3 || game().units[1][2] != 5) {
            onEvent(() -> {
                GameCanvas g = game();
                g.units[1][1] = 2;
                g.units[1][2] = 5;
                g.units[1][5] = 1;
                g.units[0][4] = 500;
            });
            call("wander");
        }
        // Contact damage is the boss's second stat less the player's stats[2], taken from the 500
        // set in the loop.
        assertEquals(500 - (game().bossStats[1][1] - game().stats[2]), game().units[0][4], "contact hurts");
    }

    @Test
    void theFourthBossStrikesAfterFiveTurnsInLine() {
        onEvent(() -> {
            GameCanvas g = game();
            g.stage = 7;
            g.stage2 = 6;
            g.animCounter = 0;
            // Boss 3 (type 13) on level 6 stands at (3, 1), in the player's column above the
            // player at (3, 5); animCounter 0 starts its turn count.
            g.units[1] = new int[] {13, 3, 1, 2, 800, 1, 0};
        });
        // Each chase call is one turn; the first four leave the player's HP at 500.
        for (int turn = 1; turn < 5; turn++) {
            call("chase");
            assertEquals(500, game().units[0][4], "waits, turn " + turn);
        }
        // The fifth turn strikes: the boss goes to mode 4, direction 2 runs down the column, and
        // the player loses bossStats[3][1] less stats[2].
        call("chase");
        assertEquals(4, game().units[1][5], "strikes");
        assertEquals(2, game().direction, "down the column");
        assertEquals(500 - (game().bossStats[3][1] - game().stats[2]), game().units[0][4]);
    }

    @Test
    void theLastBossRingsTheRowsAroundThePlayerAndStrikesThere() {
        onEvent(() -> {
            GameCanvas g = game();
            g.stage = 7;
            g.stage2 = 8;
            // animCounter 6 on the last boss (type 14, level 8) makes updateAi choose its eight
            // strike cells.
            g.animCounter = 6;
            g.units[1] = new int[] {14, 3, 1, 2, 1200, 1, 0};
        });
        call("updateAi");
        // strikeCells hold row * 7 + column, so dividing by 7 gives the row; each must fall in
        // rows 4 to 6 around the player's row 5.
        for (int slot = 0; slot < 8; slot++) {
            int row = game().strikeCells[slot] / 7;
            assertTrue(row >= 4 && row <= 6, "rings around row 5");
        }
        onEvent(() -> {
            // One strike cell on the player's own cell, 5 * 7 + 3 = 38, and animCounter 10 let
            // renderFrame land the strike, setting the player's mode to 9.
            java.util.Arrays.fill(game().strikeCells, 0);
            game().strikeCells[4] = 5 * 7 + 3;
            game().animCounter = 10;
        });
        call("renderFrame");
        assertEquals(9, game().units[0][5], "struck");
        assertEquals(500 - (game().bossStats[4][1] - game().stats[2]), game().units[0][4]);
    }

    @Test
    void aBeatenBossEndsTheFightWithItsRewardAndTheLastOneTheGame() {
        onEvent(() -> {
            GameCanvas g = game();
            g.stage = 7;
            g.stage2 = 6;
            g.flagValues[48] = 0;
            // Boss 3 with 1 HP already in mode 11, the dead mode that damageUnit gives.
            g.units[1] = new int[] {13, 3, 1, 2, 1, 11, 0};
        });
        // animateBoss ends the fight: stage 8, reward flag 48 set and animFrame back to 0.
        call("animateBoss");
        assertEquals(8, game().stage);
        assertEquals(1, game().flagValues[48], "boss 3's reward");
        assertEquals(0, game().animFrame);
        onEvent(() -> {
            // stage2 9 is past the last boss level, so updateState in stage 8 goes to screen 7,
            // the ending, with the scroll restarted and logo3Image loaded.
            game().stage2 = 9;
            game().animFrame = 2;
        });
        call("updateState");
        assertEquals(7, game().screenState, "the ending");
        assertEquals(0, game().animFrame, "its scroll from the start");
        assertNotNull(game().logo3Image, "the logo, loaded again");
        // animFrame 20009 lies past the ending's logo, so drawEnding goes to the title screen 1
        // and drops logo3Image.
        onEvent(() -> game().animFrame = 20009);
        call("drawEnding");
        assertEquals(1, game().screenState, "then the title");
        assertNull(game().logo3Image);
    }
}
