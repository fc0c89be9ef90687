/*
 * Walks the opening screens in one run, in the order fixed by the Order annotations, with each
 * test starting where the previous one left the screen: splash to sound dialog, title, the menu's
 * six rows, help, settings, about and exit. Screen states are checked as fields, and drawings as
 * counts of colours in screen regions.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The start: splash, sound dialog, title, the main menu and its pages, exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest extends GameHarness {

    /**
     * Help page background; more than 1000 such pixels show that the page is drawn.
     */
    static final int PANEL = 0xF0A078;

    @BeforeAll
    static void startGame() {
        start();
    }

    @Test
    @Order(1)
    void splashEndsInTheSoundDialogWhoseChoiceMovesAndConfirms() {
        waitFor("sound dialog", () -> game().screenState == 17);
        nextFrame();
        BufferedImage img = screen();
        assertTrue(count(img, 0, 60, 176, 20, CYAN) > 20, "cyan question on black");
        // dialogChoice 1 is the default. UP selects 0, DOWN then UP return there, and SOFT1
        // confirms 0 as sound on and moves to screenState 1.
        assertEquals(1, game().dialogChoice);
        press(UP);
        assertEquals(0, game().dialogChoice);
        press(DOWN);
        press(UP);
        press(SOFT1);
        assertEquals(1, game().screenState);
        assertTrue(game().soundEnabled, "sound on");
    }

    @Test
    @Order(2)
    void titleBlinksItsPromptAndAnyKeyOpensTheMenu() {
        Set<Integer> seen = new HashSet<>();
        long end = System.currentTimeMillis() + 3000;
        // Samples the prompt area every 30 ms for up to 3 s and records whether any cyan shows;
        // both answers are needed.
        while (seen.size() < 2 && System.currentTimeMillis() < end) {
            seen.add(count(screen(), 40, 180, 96, 20, CYAN) > 0 ? 1 : 0);
            pause(30);
        }
        assertEquals(2, seen.size(), "prompt shown and hidden");
        press('5');
        assertEquals(2, game().screenState);
        assertEquals(0, game().cursor, "no save: the menu opens on new game");
    }

    @Test
    @Order(3)
    void leftAndRightWalkTheSixRowsEachWithItsLabel() {
        Set<Integer> labels = new HashSet<>();
        // RIGHT moves the cursor one row down, and the sixth press, at row 5, stays there. Six
        // distinct label hashes show that each row draws its own text.
        for (int row = 0; row < 6; row++) {
            assertEquals(row, game().cursor);
            nextFrame();
            labels.add(label(screen()));
            press(RIGHT);
        }
        assertEquals(5, game().cursor, "stops at the last row");
        assertEquals(6, labels.size());
        // Five LEFT presses reach row 0, and one more must stay there.
        for (int row = 5; row > 0; row--) {
            press(LEFT);
        }
        press(LEFT);
        assertEquals(0, game().cursor, "stops at the first row");
    }

    /** A hash of the cyan pixels of the menu row's text. */
    static int label(BufferedImage img) {
        // h = h * 31 + bit over the 56 by 20 area; int overflow just wraps, which is harmless
        // because only equality of hashes is used.
        int h = 1;
        for (int x = 60; x < 116; x++) {
            for (int y = 180; y < 200; y++) {
                h = h * 31 + (CYAN.test(img.getRGB(x, y) & 0xffffff) ? 1 : 0);
            }
        }
        return h;
    }

    @Test
    @Order(4)
    void helpTurnsItsReadablePagesAndGoesBack() {
        // Two RIGHTs from row 0 select help, row 2, so SOFT2 must return with the cursor still on
        // 2.
        press(RIGHT);
        press(RIGHT);
        press(SOFT1);
        assertEquals(10, game().screenState);
        nextFrame();
        BufferedImage img = screen();
        assertTrue(count(img, 40, 70, 96, 60, is(PANEL)) > 1000, "page drawn on the panel");
        assertTrue(count(img, 40, 70, 96, 60, DARK) > 50, "black text on it");
        press(DOWN);
        assertEquals(1, game().cursorPos[2]);
        // The pages are 0 to 2: UP goes from 1 to 0, then wraps to 2.
        press(UP);
        press(UP);
        assertEquals(2, game().cursorPos[2], "UP from the first page wraps to the last");
        press(SOFT2);
        assertEquals(2, game().screenState);
        assertEquals(2, game().cursor);
    }

    @Test
    @Order(5)
    void settingsToggleTheSound() {
        press(RIGHT);
        press(SOFT1);
        assertEquals(12, game().screenState);
        boolean before = game().soundEnabled;
        press(SOFT1);
        assertNotEquals(before, game().soundEnabled);
        // FIRE toggles the sound as SOFT1 does, restoring the first value.
        press(FIRE);
        assertEquals(before, game().soundEnabled);
        press(SOFT2);
        assertEquals(2, game().screenState);
    }

    @Test
    @Order(6)
    void aboutScrollsTheCreditsAndGoesBack() {
        press(RIGHT);
        press(SOFT1);
        assertEquals(13, game().screenState);
        waitFor("credits scroll", () -> game().scrollLineCount > 2);
        assertTrue(count(screen(), 30, 60, 116, 95, DARK) > 50, "credits text on the panel");
        press(SOFT2);
        assertEquals(2, game().screenState);
        assertEquals(0, game().scrollLineCount);
    }

    @Test
    @Order(7)
    void exitAsksAndNoStaysWhileYesClosesTheMidlet() {
        // Row 5 opens the exit dialog with 1, no, chosen; after no, SOFT1 reopens it and UP
        // selects yes.
        press(RIGHT);
        press(SOFT1);
        assertEquals(18, game().screenState);
        assertEquals(1, game().dialogChoice);
        press(SOFT1);
        assertEquals(2, game().screenState, "no stays");
        press(SOFT1);
        press(UP);
        // The canvas is held in a local and the key is sent straight to keys, so the wait reads
        // midlet on that very canvas.
        GameCanvas canvas = game();
        keys.keyPressed(SOFT1);
        waitFor("yes destroys the midlet", () -> canvas.midlet == null);
    }
}
