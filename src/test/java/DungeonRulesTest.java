/*
 * Checks the rules behind tiles, combat, levelling and saving by calling single game methods
 * through reflection on the event thread, while the pause menu opened by the class setup holds
 * play. Before each test the tile map is cleared, units emptied, stage set to 0, screen to 100 and
 * equipment slot 3 to 0. The player is put at (3, 3) facing 3, so enter probes the cell to the
 * right, (4, 3), and stepOn writes the tile under the player and lets resolveTile act on it.
 * tileMap is indexed [row][column] while the game methods take column then row.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules under the dungeon jobs, run on the game itself while its pause menu holds the play. */
class DungeonRulesTest extends GameHarness {

    @BeforeAll
    static void startGame() {
        startNewGame();
        press(SOFT1);
    }

    @BeforeEach
    void clearRoom() {
        onEvent(() -> {
            GameCanvas g = game();
            for (int[] row : g.tileMap) {
                java.util.Arrays.fill(row, 0);
            }
            g.unitCount = 0;
            g.stage = 0;
            g.screenState = 100;
            g.equipSlots[3] = 0;
            g.units[0][1] = 3;
            g.units[0][2] = 3;
            g.units[0][3] = 3;
        });
    }

    /**
     * Puts the code at tileMap[3][4], right of the player, and slot3 in equipment slot 3, then
     * asks tileBlocked(4, 3): 1 blocks and 0 lets the player pass; the call may also change the
     * tile or the stage.
     */
    static int enter(int code, int slot3) {
        onEvent(() -> {
            game().tileMap[3][4] = code;
            game().equipSlots[3] = slot3;
        });
        return (Integer) call("tileBlocked", 4, 3);
    }

    @Test
    void gatedTilesOpenOnlyWithTheirItemInSlot3() {
        // Each pair is a tile code and the slot 3 value that opens it, which is the item number
        // plus 1; {7, 18} needs item 17, and tiles 9 and 10 share item 32.
        int[][] gates = {{7, 18}, {6, 22}, {9, 33}, {10, 33}, {35, 27}, {41, 27}};
        for (int[] gate : gates) {
            assertEquals(1, enter(gate[0], 0), "tile " + gate[0] + " without its item");
            assertEquals(0, enter(gate[0], gate[1]), "tile " + gate[0] + " with item " + (gate[1] - 1));
        }
        // Facing 3, tile 14 lets the player pass and tile 12 does not, unless slot 3 holds 42.
        assertEquals(0, enter(14, 0), "one-way tile 14 admits facing 3");
        assertEquals(1, enter(12, 0), "one-way tile 12 refuses facing 3");
        assertEquals(0, enter(12, 42), "unless item 41 is in slot 3");
        assertEquals(1, enter(1, 42), "walls stay walls");
        // Column 7 lies outside the 7-wide room, whose columns run 0 to 6, so it blocks.
        assertEquals(1, (Integer) call("tileBlocked", 7, 3), "off the board");
        assertEquals(0, enter(42, 0));
        assertEquals(0, enter(101, 0), "enemy codes are no walls");
    }

    @Test
    void tilesThatChangeWhenProbedWithTheirItem() {
        // The right item changes these tiles but still blocks the probing step: chest 3 with 19
        // becomes 49, which then lets the player pass, and flag 32 with 28 becomes 0.
        assertEquals(1, enter(3, 19), "the chest blocks while it opens");
        assertEquals(49, game().tileMap[3][4]);
        assertEquals(0, (Integer) call("tileBlocked", 4, 3));
        assertEquals(1, enter(32, 28), "the flag blocks while it is pulled");
        assertEquals(0, game().tileMap[3][4]);
        // Rock 36 with 21 becomes 37 and puts the player in mode 4; with slot 3 empty it stays 36.
        assertEquals(1, enter(36, 21));
        assertEquals(37, game().tileMap[3][4], "rocks break a step a probe");
        assertEquals(4, game().units[0][5]);
        assertEquals(1, enter(36, 0));
        assertEquals(36, game().tileMap[3][4], "not without the hammer");
        assertEquals(1, enter(26, 0));
        assertEquals(26, game().tileMap[3][4], "a knight stands without its item");
        // Knight 26 stays until flag 29 is set; the next probe then empties its cell, though that
        // step is still blocked.
        onEvent(() -> game().flagValues[29] = 1);
        assertEquals(1, enter(26, 0));
        assertEquals(0, game().tileMap[3][4], "and leaves once item 29 is owned");
        // With 41 in slot 3 block 30 moves one cell along the facing, from (4, 3) to (5, 3), and
        // the player may step in; facing 0 aims at (4, 2), which holds a wall, so the block stays
        // and the step is refused.
        assertEquals(1, enter(30, 0));
        assertEquals(0, enter(30, 41), "the block is pushed on with item 40");
        assertEquals(30, game().tileMap[3][5]);
        onEvent(() -> {
            game().units[0][3] = 0;
            game().tileMap[2][4] = 1;
        });
        assertEquals(1, enter(30, 41), "a block pushed up against a wall stays");
        assertEquals(30, game().tileMap[3][4]);
        assertEquals(0, game().tileMap[3][2]);
    }

    @Test
    void statuesAndPeopleBlockAndOpenTheirPanels() {
        // Statue 55 reads flag 5: unset, it opens the item dialog (stage 4); set, it only blocks.
        onEvent(() -> game().flagValues[5] = 0);
        assertEquals(1, enter(55, 0));
        assertEquals(4, game().stage, "an unopened statue opens the item dialog");
        onEvent(() -> {
            game().stage = 0;
            game().flagValues[5] = 1;
        });
        assertEquals(1, enter(55, 0));
        assertEquals(0, game().stage, "an opened statue only blocks");
        assertEquals(1, enter(48, 0));
        // Person 48 blocks and opens the event panel, stage 12.
        assertEquals(12, game().stage, "a person opens the event panel");
    }

    /**
     * Writes the code under the player at (3, 3), sets the player's mode and calls resolveTile;
     * the well acts only in mode 3, the step's middle, while the trap acts in mode 1.
     */
    static void stepOn(int code, int mode) {
        onEvent(() -> {
            game().tileMap[3][3] = code;
            game().units[0][5] = mode;
        });
        call("resolveTile");
    }

    @Test
    void resolveTileActsOnTheTileStoodOn() {
        // Tiles 4 and 5 set stage 2, the level change, with levelDirection 0 to go back and 1 to
        // go on.
        stepOn(4, 3);
        assertEquals(2, game().stage);
        assertEquals(0, game().levelDirection, "tile 4 goes back a level");
        stepOn(5, 3);
        assertEquals(1, game().levelDirection, "tile 5 goes on");
        onEvent(() -> game().stage = 0);
        stepOn(19, 1);
        assertEquals(0, game().stage, "the well waits for the step's middle");
        stepOn(19, 3);
        assertEquals(3, game().stage, "the well asks");
        // Flag 45 decides whether tile 38 starts a fight (stage 6) or leads on like tile 5.
        onEvent(() -> game().flagValues[45] = 0);
        stepOn(38, 3);
        assertEquals(6, game().stage, "an unbeaten boss starts the fight");
        onEvent(() -> game().flagValues[45] = 1);
        stepOn(38, 3);
        assertEquals(2, game().stage);
        assertEquals(1, game().levelDirection, "a beaten boss's tile leads on");
    }

    @Test
    void pickupsTrapsAndTheSlide() {
        // From HP 1, pickup 42 heals a third of full HP, 1 + stats[0] / 3, and empties its tile;
        // 43 then fills HP to stats[0].
        onEvent(() -> game().units[0][4] = 1);
        stepOn(42, 3);
        assertEquals(1 + game().stats[0] / 3, game().units[0][4]);
        assertEquals(0, game().tileMap[3][3], "eaten");
        stepOn(43, 3);
        assertEquals(game().stats[0], game().units[0][4]);
        // With trapState[1] at 0 the trap takes a sixth of full HP and then a quarter of what is
        // left; with stats[0] 28 that is 28 - 4 = 24, then 24 - 6 = 18.
        onEvent(() -> game().trapState[1] = 0);
        stepOn(34, 1);
        int left = game().stats[0] - game().stats[0] / 6;
        assertEquals(left - left / 4, game().units[0][4], "the trap");
        stepOn(6, 1);
        assertEquals(2, game().units[0][1], "the ice slides the player on along its facing");
    }

    @Test
    void deathAndLevelUp() {
        // HP 0 at resolveTile fails the mission (screen 5) whatever the tile.
        onEvent(() -> game().units[0][4] = 0);
        stepOn(0, 1);
        assertEquals(5, game().screenState, "HP 0 fails the mission");
        // Experience 1000 at level 3 raises the level to 4, clears experience, sets full HP to 4 *
        // 9 + 10 = 46 and flags the level-up label as pending.
        onEvent(() -> {
            game().screenState = 100;
            game().units[0][4] = 5;
            game().experience = 1000;
            game().level = 3;
        });
        stepOn(0, 1);
        assertEquals(4, game().level);
        assertEquals(0, game().experience);
        assertEquals(4 * 9 + 10, game().stats[0]);
        assertEquals(1, game().levelUpPending);
    }

    @Test
    void aStrikeHurtsAndAKillPaysGoldAndExperience() {
        // A type 2 enemy at (4, 3) with 100 HP; its kill reward is unitStats[1][2], and gold
        // starts at 10 to show the cap.
        onEvent(() -> {
            GameCanvas g = game();
            g.unitCount = 1;
            g.units[1] = new int[] {2, 4, 3, 1, 100, 1, 0};
            g.equipSlots[0] = 0;
            g.gold = 10;
            g.experience = 0;
            g.level = 3;
        });
        call("attackCell", 4, 3);
        // attackCell deals stats[1], or twice that on a lucky hit, and puts the enemy in mode 6.
        int hurt = 100 - game().units[1][4];
        assertTrue(hurt == game().stats[1] || hurt == 2 * game().stats[1], "attack, or twice on a lucky hit");
        assertEquals(6, game().units[1][5], "the enemy reels");
        onEvent(() -> game().units[1][4] = 1);
        // A kill sets mode 11, leaves gold capped at 10 and pays the reward less 5 for each level
        // above 1: at level 3 that is unitStats[1][2] - 10.
        call("damageUnit", 1);
        assertEquals(11, game().units[1][5], "dies");
        assertEquals(10, game().gold, "gold counts kills up to 10");
        assertEquals(game().unitStats[1][2] - 2 * 5, game().experience, "the type's reward less 5 a level above 1");
        // At level 60 the reward less 5 * 59 falls below 1, so 1 is paid on top of the earlier R -
        // 10, giving R - 9.
        onEvent(() -> {
            game().level = 60;
            game().units[1][4] = 1;
        });
        call("damageUnit", 1);
        assertEquals(game().unitStats[1][2] - 9, game().experience, "a spent reward still gives 1");
        // Stage 14 with equipSlots[4] at 1 is a special move; from 0 its kill pays the same R -
        // 10.
        onEvent(() -> {
            game().stage = 14;
            game().equipSlots[4] = 1;
            game().level = 3;
            game().experience = 0;
            game().units[1][4] = 1;
        });
        call("damageUnit", 1);
        assertEquals(game().unitStats[1][2] - 2 * 5, game().experience, "a special move's kill pays the same reward");
        // returnState 7 marks a boss fight: from 0 experience the kill raises level 3 to 4 and
        // leaves experience at 1.
        onEvent(() -> {
            game().returnState = 7;
            game().experience = 0;
            game().units[1][4] = 1;
        });
        call("damageUnit", 1);
        assertEquals(4, game().level, "in a boss fight it levels up");
        assertEquals(1, game().experience, "and pays 1, not the reward before it");
    }

    @Test
    void theSaveRecordIsWrittenAndReadBackIntoTheGame() throws Exception {
        // Each field gets a distinct value, so every one can be found in its own slot of the
        // record.
        onEvent(() -> {
            GameCanvas g = game();
            g.stage2 = 1;
            g.level = 7;
            g.experience = 321;
            g.gold = 4;
            g.equipSlots[0] = 2;
            g.flagValues[16] = 1;
            g.coords[0] = 2;
            g.coords[1] = 4;
            g.exploredBits[3] = 5;
            g.hintIndex = 6;
            g.itemCount = 1;
            g.hintSeen[2] = 1;
        });
        call("saveGame");
        RecordStore rs = RecordStore.openRecordStore("trms", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(rs.getNumRecords())));
        rs.closeRecordStore();
        // The record holds 97 ints: 88 save values, itemCount at 88 and eight hint flags at 89 to
        // 96, so hintSeen[2] is 91; read returning -1 shows nothing follows.
        int[] record = new int[88 + 1 + 8];
        for (int i = 0; i < record.length; i++) {
            record[i] = in.readInt();
        }
        assertEquals(-1, in.read(), "88 save ints, the level reached and 8 hint flags");
        // Slot 2 holds the level, 3 experience, 4 gold, 5 equipment slot 0, 10 + f flag f, 65 and
        // 66 the room, 67 + i the explored bits and 87 the hint index.
        assertEquals(1, record[0]);
        assertEquals(1, record[1]);
        assertEquals(7, record[2]);
        assertEquals(321, record[3]);
        assertEquals(4, record[4]);
        assertEquals(2, record[5]);
        assertEquals(1, record[10 + 16]);
        // Slots 55 and 57 hold flags 45 and 47, which this save writes as 1.
        assertEquals(1, record[55], "boss 0 counts as beaten");
        assertEquals(1, record[57], "boss 2 counts as beaten");
        assertEquals(2, record[65]);
        assertEquals(4, record[66]);
        assertEquals(5, record[67 + 3]);
        assertEquals(6, record[87]);
        assertEquals(1, record[88]);
        assertEquals(1, record[91]);
        // Fields are changed after the save so that applySaveData has to restore each one;
        // cellIndex 1 is set before the load as well.
        onEvent(() -> {
            GameCanvas g = game();
            g.level = 1;
            g.flagValues[16] = 0;
            g.hintSeen[2] = 0;
            g.cellIndex = 1;
        });
        call("applySaveData");
        GameCanvas g = game();
        // Loading continues play on screen 3, recomputes full HP from the level as 7 * 9 + 10 = 73
        // and puts the player at column 3.
        assertEquals(3, g.screenState, "continued");
        assertEquals(1, g.stage2);
        assertEquals(7, g.level);
        assertEquals(7 * 9 + 10, g.stats[0]);
        assertEquals(321, g.experience);
        assertEquals(2, g.equipSlots[0]);
        assertEquals(1, g.flagValues[16]);
        assertEquals(1, g.flagValues[45]);
        assertEquals(2, g.coords[0]);
        assertEquals(4, g.coords[1]);
        assertEquals(3, g.units[0][1]);
        assertEquals(6, g.hintIndex);
        assertEquals(1, g.hintSeen[2]);
    }
}
