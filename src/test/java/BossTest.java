/*
 * Plays level changes, two boss fights, death in a fight and the ending through key presses on one
 * running game, in the order fixed by @Order. Each test first waits for walking: screen 3, stage
 * 0, no latched action and player mode 1. onto38 loads a level and walks the player up onto tile
 * 38, and strikeBoss keeps the boss under the player's blade while pressing FIRE. Tests share one
 * game and its record store, so each must leave the game able to return to walking; the death test
 * resets the fields itself for that reason.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Level changes, the boss fights and the ending. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BossTest extends GameHarness {

    @BeforeAll
    static void startGame() {
        startNewGame();
    }

    @BeforeEach
    void walking() {
        waitFor("walking", () -> game().screenState == 3 && game().stage == 0 && game().actionLatch == 0
                && game().units[0][5] == 1);
    }

    /** Steps onto level n's tile 38 at cell (3, 3) of room (room, room), from the cell below it. */
    static void onto38(int n, int room) {
        // (3, 4) is the cell below (3, 3); HP is refilled so that no damage cuts the walk short,
        // and UP is held until tile 38 changes the stage.
        level(n);
        place(room, room, 3, 4, 0);
        onEvent(() -> game().units[0][4] = game().stats[0]);
        hold(UP, "tile 38", () -> game().stage != 0);
    }

    /** Strikes the boss from below until the condition holds. */
    static void strikeBoss(String what, java.util.function.BooleanSupplier until) {
        // At most 100 tries; the loop also stops once the boss's mode reaches 11, its dead mode,
        // so no strike goes to a dead boss.
        for (int i = 0; i < 100 && !until.getAsBoolean() && game().units[1][5] < 11; i++) {
            onEvent(() -> {
                GameCanvas g = game();
                // Each try moves the boss to the cell above the player, sets its mode to 1, turns
                // the player to facing 0 (up) and refills the player's HP, so FIRE hits it.
                g.units[1][1] = g.units[0][1];
                g.units[1][2] = g.units[0][2] - 1;
                g.units[1][5] = 1;
                g.units[0][3] = 0;
                g.units[0][4] = g.stats[0];
            });
            press(FIRE);
            // 60 ms lets the game thread play the strike out before the next try.
            pause(60);
        }
        waitFor(what, until);
    }

    static int bar() {
        // Counts pure red pixels in the 40 by 3 strip at (48, 57), where the boss's HP bar is
        // drawn.
        return count(screen(), 48, 57, 40, 3, is(0xff0000));
    }

    @Test
    @Order(1)
    void tile38OfABeatenBossLeadsOnAndTile4GoesBack() {
        // Level 0's tile 38 starts no fight here but leads on to level 1.
        onto38(0, 4);
        waitFor("level 1", () -> game().stage2 == 1 && game().stage == 0);
        // The new level keeps the room and cell and puts tile 4 beside the player at (4, 3), which
        // RIGHT then walks onto to go back.
        assertEquals(4, game().coords[0], "same room");
        assertEquals(3, game().units[0][2], "same cell");
        assertEquals(4, game().tileMap[3][4], "the way back beside it");
        assertTrue(game().showCityBanner, "its banner");
        walking();
        hold(RIGHT, "level 0", () -> game().stage2 == 0);
        waitFor("walking", () -> game().stage == 0);
        assertEquals(38, game().tileMap[3][3]);
    }

    @Test
    @Order(2)
    void level2sBossFightsUntilBeatenThenPaysSavesAndOpensThePortal() throws Exception {
        // Level 2's tile 38 first flashes the screen (stage 6), then starts the fight (stage 7)
        // against boss 1, type 11.
        onto38(2, 4);
        assertEquals(6, game().stage, "the screen flashes");
        waitFor("the fight", () -> game().stage == 7);
        assertEquals(11, game().units[1][0]);
        assertEquals(game().bossStats[1][0] * 100, game().units[1][4]);
        int x = game().units[1][1], y = game().units[1][2];
        // Waiting for the boss to leave its start cell shows that the fight loop is running before
        // the bar is read.
        waitFor("the boss wanders", () -> game().units[1][1] != x || game().units[1][2] != y);
        nextFrame();
        int full = bar();
        int hp = game().units[1][4];
        // Requiring a loss of more than 60 HP gives the bar's red pixel count room to drop.
        strikeBoss("a hit", () -> game().units[1][4] < hp - 60);
        nextFrame();
        assertTrue(bar() < full, "the HP bar shrinks");
        // At 1 HP any strike kills; stage 8 ends the fight, flag 46 is its reward, and back at
        // walking the game has saved and put the portal, tile 5, where tile 38 was.
        onEvent(() -> game().units[1][4] = 1);
        strikeBoss("the boss falls", () -> game().stage == 8);
        assertEquals(1, game().flagValues[46], "its reward is owned");
        waitFor("back to walking", () -> game().stage == 0);
        sync();
        assertEquals(5, game().tileMap[3][3], "the portal");
        // The record store trms holds one record after the save; saveData keeps flag f at 10 + f,
        // so flag 46 is entry 56.
        RecordStore rs = RecordStore.openRecordStore("trms", false);
        assertEquals(1, rs.getNumRecords(), "saved");
        rs.closeRecordStore();
        assertEquals(1, game().saveData[10 + 46]);
        // Stepping up from (3, 4) onto the portal goes on to level 3.
        place(4, 4, 3, 4, 0);
        hold(UP, "the portal", () -> game().stage2 == 3);
    }

    @Test
    @Order(3)
    void dyingInAFightFailsTheMission() {
        // Level 6's fight is boss 3, type 13; HP 0 sends the game to screen 5, and the fields are
        // then set back to walking with full HP so the next test's wait passes.
        onto38(6, 4);
        waitFor("the fight", () -> game().stage == 7);
        assertEquals(13, game().units[1][0]);
        onEvent(() -> game().units[0][4] = 0);
        waitFor("任务失败", () -> game().screenState == 5);
        onEvent(() -> {
            game().screenState = 3;
            game().stage = 0;
            game().units[0][4] = game().stats[0];
        });
    }

    @Test
    @Order(4)
    void level8sPortalLeadsToLevel9InTheSameRoomAndCell() {
        level(8);
        place(4, 4, 3, 4, 0);
        nextFrame();
        BufferedImage before = screen();
        // The screen before and after the portal is compared in the header strip, x 14 to 163 and
        // y 16 to 28: more than 20 changed pixels and more than 20 cyan ones show level 9's name
        // replaced the old one.
        hold(UP, "level 9", () -> game().stage2 == 9);
        waitFor("walking", () -> game().stage == 0);
        assertEquals(4, game().coords[0], "same room");
        assertEquals(4, game().coords[1], "same room");
        assertEquals(3, game().units[0][2], "same cell");
        assertEquals(4, game().tileMap[3][4], "the way back beside it");
        nextFrame();
        BufferedImage after = screen();
        int changed = 0;
        for (int x = 14; x < 164; x++) {
            for (int y = 16; y < 29; y++) {
                changed += before.getRGB(x, y) != after.getRGB(x, y) ? 1 : 0;
            }
        }
        assertTrue(changed > 20 && count(after, 14, 16, 150, 13, CYAN) > 20, "level 9's name in the header");
    }

    @Test
    @Order(5)
    void beatingTheLastBossPlaysTheEndingThenTheLogoThenTheTitle() {
        // Level 9's tile 38 is in room (0, 0), unlike the others, which are in room (4, 4).
        onto38(9, 0);
        waitFor("the fight", () -> game().stage == 7);
        onEvent(() -> game().units[1][4] = 1);
        strikeBoss("the boss falls", () -> game().stage == 8);
        // Beating the last boss opens screen 7; its scroll text shows as dark pixels on the panel,
        // animFrame past 20000 is the logo, and then the title, screen 1, follows.
        waitFor("the ending", () -> game().screenState == 7);
        waitFor("the scroll", () -> game().scrollLineCount > 2);
        assertTrue(count(screen(), 30, 60, 116, 95, DARK) > 50, "its text on the panel");
        waitFor("the logo", () -> game().animFrame > 20000);
        waitFor("the title", () -> game().screenState == 1);
    }
}
