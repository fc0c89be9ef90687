/*
 * Drives the panels through the real key path with press and hold on a running new game, then
 * checks stage numbers, fields and counts of coloured screen pixels. Before each test, walking
 * waits until stage 0, no latched action and player state 1, so each test starts only once the
 * earlier test's panel and actions have settled.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.IntPredicate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The status, item and map panels, the bow, the special moves and the event people. */
class PanelsTest extends GameHarness {

    /**
     * Strong red over weak green and blue: 0xC03020 passes, while 0xC06020 fails on green.
     */
    static final IntPredicate RED = c -> (c >> 16 & 255) > 0x80 && (c >> 8 & 255) < 0x50 && (c & 255) < 0x50;

    @BeforeAll
    static void startGame() {
        startNewGame();
    }

    @BeforeEach
    void walking() {
        waitFor("walking", () -> game().stage == 0 && game().actionLatch == 0 && game().units[0][5] == 1);
    }

    @Test
    void starShowsTheStatusPanelWhoseArrowsChooseAmongTheOwnedMoves() {
        // Flags 50 and 52 own moves 1 and 3, so RIGHT skips move 2 and stops at 3.
        onEvent(() -> {
            game().flagValues[50] = 1;
            game().flagValues[52] = 1;
            game().equipSlots[4] = 1;
        });
        press('*');
        assertEquals(101, game().stage);
        nextFrame();
        // nextFrame lets the panel draw before its move name is counted in red.
        assertTrue(count(screen(), 30, 132, 50, 14, RED) > 10, "the move's name");
        press(RIGHT);
        assertEquals(3, game().equipSlots[4], "move 2 is not owned");
        press(RIGHT);
        assertEquals(3, game().equipSlots[4]);
        press(LEFT);
        assertEquals(1, game().equipSlots[4]);
        press(SOFT2);
        assertStage(0);
    }

    @Test
    void zeroShowsTheItemGridWhereFireShowsAnItemAndEquipsIt() {
        // Item n is owned when flagValues[n] is 1. On this grid the item is cursorPos[0] * 5 +
        // cursorPos[1], so RIGHT steps by five and DOWN by one: RIGHT gives item 5, then RIGHT,
        // RIGHT, DOWN give 16, and DOWN gives 17.
        onEvent(() -> {
            game().flagValues[5] = 1;
            game().flagValues[16] = 1;
            game().cursorPos[0] = 0;
            game().cursorPos[1] = 0;
        });
        press('0');
        assertEquals(102, game().stage);
        press(RIGHT);
        press(FIRE);
        assertEquals(104, game().stage, "item 5's detail");
        press(FIRE);
        // Item 5 equips as 6 in slot 1, the same cell + 1 rule the rules test checks.
        assertEquals(6, game().equipSlots[1], "the bow");
        waitFor("装配完成, then the grid", () -> game().stage == 102);
        press(RIGHT);
        press(RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals(104, game().stage, "item 16's detail");
        press(FIRE);
        assertEquals(104, game().stage, "a quest item is not equipped");
        assertEquals(0, game().equipSlots[3]);
        press(SOFT2);
        press(DOWN);
        press(FIRE);
        assertEquals(102, game().stage, "item 17 is not owned");
        press('0');
        assertStage(0);
    }

    @Test
    void sevenFiresAnArrowThatHurtsTheEnemyItMeets() {
        // The enemy in slot 1 is moved to (5, 3); bow item 6 adds 3 to a quarter of stats[1],
        // against 10 for item 8.
        place(2, 3, 2, 3, 3);
        onEvent(() -> {
            game().equipSlots[1] = 6;
            game().units[1][1] = 5;
            game().units[1][2] = 3;
            game().units[1][5] = 0;
        });
        int hp = game().units[1][4];
        press('7');
        assertEquals(1, game().movers[0][1], "an arrow flies");
        waitFor("the arrow stops", () -> game().movers[0][1] == 0);
        assertEquals(hp - game().stats[1] / 4 - 3, game().units[1][4]);
    }

    @Test
    void nineWithEnoughGoldPaysAndPlaysTheSpecialMove() {
        place(2, 3, 2, 2, 2);
        // Move 1 costs 2, taking 5 gold to 3, and hits the enemy at (2, 3) for twice the attack
        // stat.
        onEvent(() -> {
            game().flagValues[50] = 1;
            game().equipSlots[4] = 1;
            game().gold = 5;
            game().units[1][1] = 2;
            game().units[1][2] = 3;
            game().units[1][5] = 1;
            game().units[1][4] = 100;
        });
        press('9');
        assertEquals(14, game().stage);
        assertEquals(3, game().gold, "move 1 costs 2");
        waitFor("the move ends", () -> game().stage == 0);
        assertEquals(100 - 2 * game().stats[1], game().units[1][4]);
    }

    @Test
    void hashShowsTheMapOfTheRoomsSeenOnceTheMapIsOwned() {
        press('#');
        assertEquals(103, game().stage);
        press(RIGHT);
        assertEquals(0, game().cursorPos[2], "no map, no browsing");
        press('#');
        // Walking into the statue opens stage 4 and sets flag 15, the map. After that, with
        // itemCount 1 and exploredBits[2] set, the map draws a seen room and RIGHT reaches level
        // 1.
        place(3, 1, 4, 5, 3);
        hold(RIGHT, "the map statue", () -> game().stage == 4);
        assertEquals(1, game().flagValues[15]);
        onEvent(() -> {
            game().stage = 0;
            game().itemCount = 1;
            game().exploredBits[2] = 1;
        });
        // walking is called directly to wait for free walking again before the next key.
        walking();
        press('#');
        nextFrame();
        assertTrue(count(screen(), 28, 70, 78, 78, is(0xa9861b)) > 20, "the room seen, drawn in floor colour");
        press(RIGHT);
        assertEquals(1, game().cursorPos[2], "browse to the level reached");
        press(LEFT);
        assertEquals(0, game().cursorPos[2]);
        press(FIRE);
        assertEquals(105, game().stage, "the legend");
        press(FIRE);
        assertEquals(103, game().stage);
        press(SOFT2);
        assertStage(0);
    }

    @Test
    void walkingIntoAPersonOpensItsPanelAndConfirmingCollectsOnceItsGateIsMet() {
        // As with event 42 in the rules test, reward flag 5 waits on gate flag 16, so the first
        // confirm pays nothing and the one after the gate is set pays.
        place(4, 2, 4, 1, 3);
        onEvent(() -> game().flagValues[5] = 0);
        hold(RIGHT, "the panel", () -> game().stage == 12);
        press(SOFT1);
        assertEquals(0, game().flagValues[5], "the bell is not found yet");
        onEvent(() -> game().flagValues[16] = 1);
        walking();
        hold(RIGHT, "the panel", () -> game().stage == 12);
        press(SOFT1);
        assertEquals(1, game().flagValues[5], "the bell brings the bow");
    }
}
