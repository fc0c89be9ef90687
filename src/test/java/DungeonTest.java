/*
 * Plays level 0 of a new game through key presses, in the order fixed by @Order, each test going
 * on from the state the previous one left. The run covers the skipped intro and first room,
 * walking between rooms, the pause menu and hiding the canvas, a statue's item, enemies, a kill, a
 * level up, the well's save, death and continue from that save, pickups, and a new game over the
 * save. place jumps the player to a room and cell between tests, and onEvent sets fields on the
 * event thread where reaching a state by play would be slow.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** New game, the walk through level 0's rooms, the pause menu, statues, enemies, the well, death, continue. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DungeonTest extends GameHarness {

    @BeforeAll
    static void startGame() {
        start();
        toMenu();
    }

    @Test
    @Order(1)
    void newGameScrollsTheIntroThenF1SkipsItIntoTheFirstRoom() {
        // F1 on the menu starts the intro (screen 4); F1 again skips it into play, where hint 0
        // shows as stage 10 until a third F1 closes it.
        press(SOFT1);
        assertEquals(4, game().screenState);
        waitFor("intro lines", () -> game().scrollLineCount > 1);
        press(SOFT1);
        assertEquals(3, game().screenState);
        waitFor("the first hint page", () -> game().stage == 10);
        assertEquals(0, game().hintIndex);
        press(SOFT1);
        assertStage(0);
        assertEquals(0, game().coords[0]);
        assertEquals(3, game().units[0][1]);
        nextFrame();
        // Counts the hero's yellow 0xF0E040 pixels inside the board rectangle that starts at (28,
        // 51).
        assertTrue(count(screen(), 28, 51, 105, 105, is(0xF0E040)) > 100, "the hero is drawn on the board");
    }

    @Test
    @Order(2)
    void aHeldDirectionWalksThroughTheDoorwayAndStopsWhenReleased() {
        // Holding RIGHT walks into room (1, 0), which opens hint 1 and shows the level name in
        // cyan in the header.
        hold(RIGHT, "next room", () -> game().coords[0] == 1);
        waitFor("hint of room (1, 0)", () -> game().stage == 10);
        assertEquals(1, game().hintIndex);
        assertTrue(count(screen(), 14, 16, 150, 13, CYAN) > 20, "level name in the header");
        press(SOFT1);
        // Two frames after the key is released, the column must be unchanged.
        int x = game().units[0][1];
        nextFrame();
        nextFrame();
        assertEquals(x, game().units[0][1], "stopped after the key was released");
    }

    @Test
    @Order(3)
    void f1WhileWalkingAndHidingTheCanvasOpenThePauseMenu() {
        // F1 while walking opens the pause menu (screen 100); its fourth entry asks before leaving
        // for the main menu (screen 19), SOFT2 cancels back to 100, and SOFT2 again resumes play.
        press(SOFT1);
        assertEquals(100, game().screenState);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(SOFT1);
        assertEquals(19, game().screenState, "main menu asks first");
        press(SOFT2);
        assertEquals(100, game().screenState);
        press(SOFT2);
        assertStage(0);
        // The canvas is kept because game() reads the MIDlet's field; showing a Form must pause
        // the game, and the pause menu must still be up after the canvas returns, until F1.
        GameCanvas canvas = game();
        // setCurrent's event queues the old screen's hideNotify behind it: a second sync waits for that
        display.setCurrent(new Form("elsewhere"));
        sync();
        sync();
        assertEquals(100, canvas.screenState);
        display.setCurrent(canvas);
        sync();
        sync();
        assertEquals(100, game().screenState);
        press(SOFT1);
        assertStage(0);
    }

    @Test
    @Order(4)
    void aStatueGivesItsItemWithItsDialogAndTheFirstItemHint() {
        // Room (1, 1), cell (4, 1), facing 3 puts the statue to the player's right; walking into
        // it opens the item dialog and sets flag 0, FIRE shows hint 4, and FIRE again closes it.
        place(1, 1, 4, 1, 3);
        hold(RIGHT, "item dialog", () -> game().stage == 4);
        assertEquals(1, game().flagValues[0], "statue 50 gives item 0");
        press(FIRE);
        assertEquals(10, game().stage);
        assertEquals(4, game().hintIndex);
        press(FIRE);
        assertStage(0);
    }

    @Test
    @Order(5)
    void enemiesWalkAndStrikeWhenNextToThePlayer() {
        // Room (2, 1) holds two enemies; once either has moved, enemy 2 is put at (5, 5), below
        // the player at (5, 4), in mode 1, so one of its turns strikes.
        place(2, 1, 5, 3, 2);
        int[] enemy = {game().units[1][1], game().units[1][2], game().units[2][1], game().units[2][2]};
        waitFor("an enemy moves", () -> game().units[1][1] != enemy[0] || game().units[1][2] != enemy[1]
                || game().units[2][1] != enemy[2] || game().units[2][2] != enemy[3]);
        onEvent(() -> {
            game().units[0][1] = 5;
            game().units[0][2] = 4;
            game().units[2][1] = 5;
            game().units[2][2] = 5;
            game().units[2][5] = 1;
        });
        waitFor("a strike", () -> game().units[0][4] < game().stats[0]);
    }

    @Test
    @Order(6)
    void fireStrikesTheCellAheadAndAKillPaysGoldAndExperience() {
        // Enemy 1 is given 0 HP and enemy 2 put below the player; each round waits until the
        // player is ready, faces 2 (down) and presses key 5, for at most 40 rounds.
        place(2, 1, 5, 4, 2);
        int gold = game().gold;
        int exp = game().experience;
        onEvent(() -> {
            game().units[1][4] = 0;
            game().units[2][1] = 5;
            game().units[2][2] = 5;
        });
        for (int i = 0; i < 40 && game().units[2][5] < 11 && game().units[2][4] > 0; i++) {
            waitFor("ready", () -> game().units[0][5] == 1 && game().actionLatch == 0);
            game().units[0][3] = 2;
            press('5');
        }
        waitFor("kill", () -> game().units[2][4] == 0);
        // The kill pays 1 gold and unitStats[0][2] experience, since at level 1 no level penalty
        // applies.
        assertEquals(gold + 1, game().gold);
        assertEquals(exp + game().unitStats[0][2], game().experience);
    }

    @Test
    @Order(7)
    void experienceOf999RaisesTheLevelWithItsLabel() {
        // 999 experience lifts level 1 to 2 with full HP 2 * 9 + 10 = 28; once the label has
        // played, HP is healed to 28.
        onEvent(() -> game().experience = 999);
        waitFor("level up", () -> game().level == 2);
        assertEquals(28, game().stats[0]);
        waitFor("label and heal", () -> game().levelUpPending == 0);
        assertEquals(28, game().units[0][4]);
    }

    @Test
    @Order(8)
    void theWellAsksThenHealsAndSaves() throws Exception {
        // Walking left from (2, 1) in room (2, 2) reaches the well; LEFT picks choice 0 and F1
        // confirms it, which heals fully, sets saveData[0] and writes one record to trms.
        place(2, 2, 2, 1, 1);
        onEvent(() -> game().units[0][4] = 3);
        hold(LEFT, "save dialog", () -> game().stage == 3);
        press(LEFT);
        assertEquals(0, game().dialogChoice, "保存");
        press(SOFT1);
        assertEquals(game().stats[0], game().units[0][4]);
        assertEquals(1, game().saveData[0]);
        RecordStore rs = RecordStore.openRecordStore("trms", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        waitFor("back to walking", () -> game().stage == 0);
    }

    @Test
    @Order(9)
    void hpZeroFailsTheMissionThenContinueGoesBackToTheSave() {
        // After death in room (3, 2), screen 5 holds its banner until animFrame 5, FIRE moves to
        // screen 6, and F1 continues from the well's save in room (2, 2) with full HP and item 0
        // still owned.
        place(3, 2, 3, 3, 2);
        onEvent(() -> game().units[0][4] = 0);
        waitFor("任务失败", () -> game().screenState == 5);
        waitFor("banner held", () -> game().animFrame == 5 && game().actionLatch == 0);
        press(FIRE);
        assertEquals(6, game().screenState);
        press(SOFT1);
        assertStage(0);
        assertEquals(2, game().coords[0], "the well's room");
        assertEquals(2, game().coords[1]);
        assertEquals(game().stats[0], game().units[0][4]);
        assertEquals(1, game().flagValues[0], "the saved item");
    }

    @Test
    @Order(10)
    void pickupsHeal() {
        // The pickup at tileMap[5][1] lies left of the player; it heals stats[0] / 3 and empties
        // its cell, and stage 13 may show while it acts.
        place(0, 0, 2, 5, 1);
        onEvent(() -> game().units[0][4] = 2);
        hold(LEFT, "pickup", () -> game().stage == 13 || game().units[0][4] > 2);
        waitFor("walking again", () -> game().stage == 0);
        assertEquals(2 + game().stats[0] / 3, game().units[0][4]);
        assertEquals(0, game().tileMap[5][1], "used once");
    }

    @Test
    @Order(11)
    void mainMenuThenNewGameOverTheSaveAsksToDeleteIt() {
        // Through the pause menu's fourth entry and its confirm the game returns to the main menu
        // (screen 2) with the cursor on continue; LEFT then F1 asks to delete the save (screen
        // 16), and UP with F1 accepts, starting a new intro with flags and room cleared.
        press(SOFT1);
        press(UP);
        press(UP);
        press(UP);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(SOFT1);
        press(UP);
        press(SOFT1);
        assertEquals(2, game().screenState);
        assertEquals(1, game().cursor, "on continue");
        press(LEFT);
        press(SOFT1);
        assertEquals(16, game().screenState, "是否删除进度");
        press(UP);
        press(SOFT1);
        assertEquals(4, game().screenState, "a new game's intro");
        assertEquals(0, game().flagValues[0]);
        assertEquals(0, game().coords[0]);
    }
}
