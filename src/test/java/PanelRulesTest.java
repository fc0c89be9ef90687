/*
 * Checks the rules behind the panels by writing GameCanvas fields directly and then either sending
 * one key through playKey or calling a game method by name, while the frame loop stays held in the
 * pause state. emptyRoom resets the map, movers and units before each test, and enemy adds foes to
 * that room. Flags, gold and equip slots are not reset there, so each test sets the ones it reads.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules under the panels: equipping, the move choice and price, event rewards, arrows, moves. */
class PanelRulesTest extends GameHarness {

    @BeforeAll
    static void startGame() {
        startNewGame();
        press(SOFT1);
    }

    /** Holds the play in the pause menu with an empty room and the player at (3, 3) facing down. */
    @BeforeEach
    void emptyRoom() {
        // Player row: index 1 and 2 are x and y, index 3 is facing (2, down), index 4 is health
        // and index 5 is state; the tests read 1 there as alive, 9 as hit and 11 as killed.
        onEvent(() -> {
            GameCanvas g = game();
            for (int[] row : g.tileMap) {
                Arrays.fill(row, 0);
            }
            for (int[] b : g.movers) {
                Arrays.fill(b, 0);
            }
            g.screenState = 100;
            g.stage = 0;
            g.unitCount = 0;
            g.enemyCount = 1;
            g.units[0] = new int[] {0, 3, 3, 2, 50, 1, 0};
        });
    }

    /**
     * After emptyRoom, enemy(3, ...) gives unitCount 3 and enemyCount 4, while a later enemy(1,
     * ...) keeps both counts.
     */
    static void enemy(int i, int x, int y) {
        onEvent(() -> {
            game().units[i] = new int[] {1, x, y, 2, 1000, 1, 0};
            game().unitCount = Math.max(game().unitCount, i);
            game().enemyCount = game().unitCount + 1;
        });
    }

    /** Sends a key to the play as if the pause menu were not there. */
    static void playKey(int stage, int key) {
        // screenState 3 and the given stage hold only for the one keyPressed call; going back to
        // 100 afterwards keeps the frame loop paused between keys.
        onEvent(() -> {
            game().screenState = 3;
            game().stage = stage;
            game().actionLatch = 0;
            game().keyPressed(key);
            game().screenState = 100;
        });
    }

    @Test
    void itemCellsEquipIntoTheirSlotAndQuestItemsAreRefused() {
        // Kept sorted, as binarySearch requires.
        int[] refused = {15, 16, 19, 23, 24, 25, 29, 31, 34, 35, 37, 38, 39, 43, 44};
        // Cell c sets the cursor to (c / 5, c % 5): cell 7 expects 8 in slot 1, and refused cell
        // 16 leaves slot 3 at 0.
        for (int cell = 0; cell < 45; cell++) {
            int c = cell;
            onEvent(() -> {
                Arrays.fill(game().equipSlots, 0);
                game().cursorPos[0] = c / 5;
                game().cursorPos[1] = c % 5;
            });
            playKey(104, SOFT1);
            int slot = cell < 15 ? cell / 5 : 3;
            int expected = Arrays.binarySearch(refused, cell) >= 0 ? 0 : cell + 1;
            assertEquals(expected, game().equipSlots[slot], "cell " + cell);
        }
    }

    @Test
    void theArrowsOfTheStatusPanelSkipTheMovesNotOwned() {
        // Move n is owned when flagValues[49 + n] is 1, so only moves 1 and 4 are owned here.
        onEvent(() -> {
            Arrays.fill(game().flagValues, 50, 55, 0);
            game().flagValues[50] = 1;
            game().flagValues[53] = 1;
            game().equipSlots[4] = 1;
        });
        playKey(101, RIGHT);
        assertEquals(4, game().equipSlots[4]);
        playKey(101, RIGHT);
        assertEquals(4, game().equipSlots[4], "no owned move beyond");
        playKey(101, LEFT);
        assertEquals(1, game().equipSlots[4]);
    }

    @Test
    void aMoveNeedsItsPriceInGoldAndTheLastOneALiveEnemy() {
        // A move costs its number plus one: move 3 needs 4 gold, and move 5 takes 6 of 10, leaving
        // 4.
        onEvent(() -> {
            game().equipSlots[4] = 3;
            game().gold = 3;
        });
        playKey(0, '9');
        assertEquals(0, game().stage, "move 3 costs 4");
        assertEquals(3, game().gold);
        onEvent(() -> {
            game().equipSlots[4] = 5;
            game().gold = 10;
        });
        // enemyCount is still 1 from emptyRoom here; enemy(1, ...) raises it to 2 for the retry.
        playKey(0, '9');
        assertEquals(0, game().stage, "move 5 with no enemy alive");
        enemy(1, 1, 1);
        playKey(0, '9');
        assertEquals(14, game().stage);
        assertEquals(4, game().gold);
        onEvent(() -> game().equipSlots[4] = 0);
        playKey(0, '9');
        assertEquals(4, game().gold, "no move, no payment");
    }

    @Test
    void eventsPayTheirRewardOnceTheirGateIsMetAndOnlyOnce() {
        // event id, gate flag (-1: none), reward flag, move slot value (0: none)
        int[][] events = {{42, 16, 5, 0}, {134, 46, 17, 0}, {142, 0, 50, 1}, {222, 23, 1, 0}, {324, -1, 20, 0},
                {332, 25, 21, 0}, {341, 1, 51, 2}, {412, 30, 28, 0}, {512, 2, 52, 3}, {600, 3, 53, 4},
                {630, 31, 3, 0}, {704, 38, 37, 0}, {810, 37, 42, 0}, {813, 43, 4, 0}, {900, 4, 54, 5}, {940, -1, 14, 0}};
        // A gated row calls twice. The call before the gate pays nothing and must leave canCollect
        // armed, because only then can the second call pay. Row {142, 0, 50, 1} waits on flag 0,
        // then sets flag 50 and teaches move 1.
        for (int[] e : events) {
            onEvent(() -> {
                Arrays.fill(game().flagValues, 0);
                game().equipSlots[4] = 0;
                game().canCollect = true;
            });
            call("markItemCollected", e[0]);
            if (e[1] >= 0) {
                assertEquals(0, game().flagValues[e[2]], "event " + e[0] + " before its gate");
                onEvent(() -> game().flagValues[e[1]] = 1);
                call("markItemCollected", e[0]);
            }
            assertEquals(1, game().flagValues[e[2]], "event " + e[0] + " pays");
            assertEquals(e[3], game().equipSlots[4], "event " + e[0] + " teaches its move");
            assertEquals(false, game().canCollect, "one arming, one reward");
        }
        // Unarmed, even ungated event 324 pays nothing.
        onEvent(() -> {
            game().flagValues[20] = 0;
            game().canCollect = false;
        });
        call("markItemCollected", 324);
        assertEquals(0, game().flagValues[20], "nothing without confirming");
    }

    @Test
    void arrowsHurtTheEnemyTheyMeetAndEnemyMissilesThePlayer() {
        enemy(1, 5, 3);
        // Mover row: kind (0 arrow, 1 missile), in flight, x, y. This arrow lies on the enemy at
        // (5, 3), and bow item 8 adds 10 to a quarter of stats[1].
        onEvent(() -> {
            game().equipSlots[1] = 8;
            game().movers[0] = new int[] {0, 1, 5, 3, 3};
        });
        assertEquals(1, call("resolveMoverHit", 0));
        assertEquals(1000 - game().stats[1] / 4 - 10, game().units[1][4], "attack / 4 and the bow's bonus");
        assertEquals(9, game().units[1][5]);
        onEvent(() -> game().movers[0][2] = 4);
        assertEquals(0, call("resolveMoverHit", 0), "a miss");
        // Health 1 makes the next hit a kill, worth 1 gold.
        onEvent(() -> {
            game().units[1][4] = 1;
            game().movers[0][2] = 5;
            game().gold = 0;
        });
        call("resolveMoverHit", 0);
        assertEquals(11, game().units[1][5], "killed");
        assertEquals(1, game().gold);
        // A missile on the player's cell (3, 3) takes unitStats[0][1] minus stats[2] from the
        // player's 50 health.
        onEvent(() -> {
            game().units[1][4] = 10;
            game().movers[1] = new int[] {1, 1, 3, 3, 1};
        });
        assertEquals(1, call("resolveMoverHit", 1));
        assertEquals(50 - (game().unitStats[0][1] - game().stats[2]), game().units[0][4], "a missile hurts");
        assertEquals(0, game().movers[1][1], "and is spent");
    }

    /** Plays the move in equipSlots[4] frame by frame until it gives the play back. */
    static void playMove(int move) {
        // Setting stage 14 directly skips the price and enemy checks of the '9' key.
        onEvent(() -> {
            game().equipSlots[4] = move;
            game().stage = 14;
            game().returnState = 0;
            game().animFrame = 0;
        });
        // One call per frame; the 20-frame bound turns a move that never ends into a failed
        // assertion.
        for (int frame = 0; frame < 20 && game().stage == 14; frame++) {
            call("playSpecialMove");
        }
        assertEquals(0, game().stage, "move " + move + " ends");
    }

    @Test
    void eachSpecialMoveHitsWhereItsDrawingGoes() {
        // enemy resets health to 1000 before each block, so each check is a multiple of the attack
        // stat read here.
        int attack = game().stats[1];
        // Of these, only (3, 2) and (4, 3) neighbour the player at (3, 3).
        enemy(1, 3, 2);
        enemy(2, 4, 3);
        enemy(3, 5, 5);
        playMove(1);
        assertEquals(1000 - 2 * attack, game().units[1][4], "move 1: the four neighbours");
        assertEquals(1000 - 2 * attack, game().units[2][4]);
        assertEquals(1000, game().units[3][4]);
        assertEquals(3, game().units[2][6], "pushed away from the player");

        // Facing down from (3, 3), the dash crosses (3, 4) and (3, 5).
        enemy(1, 3, 4);
        enemy(2, 3, 5);
        playMove(2);
        assertEquals(11, game().units[1][5], "move 2: a dash through two cells kills on both");
        assertEquals(11, game().units[2][5]);
        assertEquals(5, game().units[0][2], "the player dashed two cells down");

        // From (3, 0), the beam runs down column 3 to (3, 6) and misses (4, 6).
        onEvent(() -> game().units[0][2] = 0);
        enemy(1, 3, 4);
        enemy(2, 3, 6);
        enemy(3, 4, 6);
        playMove(3);
        assertEquals(1000 - 3 * attack, game().units[1][4], "move 3: the beam down to the edge");
        assertEquals(1000 - 3 * attack, game().units[2][4]);
        assertEquals(1000, game().units[3][4]);

        // From (3, 3), the beams follow row 3 and column 3; (1, 1) lies off them.
        onEvent(() -> game().units[0][2] = 3);
        enemy(1, 0, 3);
        enemy(2, 3, 6);
        enemy(3, 1, 1);
        playMove(4);
        assertEquals(1000 - 3 * attack, game().units[1][4], "move 4: four beams");
        assertEquals(1000 - 3 * attack, game().units[2][4]);
        assertEquals(1000, game().units[3][4]);

        enemy(1, 0, 0);
        enemy(2, 6, 6);
        enemy(3, 1, 5);
        playMove(5);
        for (int i = 1; i <= 3; i++) {
            assertEquals(1000 - 4 * attack, game().units[i][4], "move 5: every enemy");
        }
    }
}
