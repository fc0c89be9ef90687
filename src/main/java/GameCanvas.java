/*
 * Holds the state of a full-screen Nokia canvas that is also a Runnable: flags, counters, lookup
 * tables, images, text and sound fields. Only a few fields get values here. Every other int starts
 * at 0, every boolean at false, and every array, image or string reference at null, so each array
 * must be assigned before it is indexed.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Being a Runnable, an instance can be handed to a Thread, and its run method then executes on
 * that thread rather than on the UI event thread.
 */
final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Stays null until a thread is created and stored here.
     */
    Thread thread = null;
    boolean running = true;
    boolean paused = false;
    boolean gameOver = false;
    boolean paused2 = false;
    boolean paused3 = false;
    int state = 0;
    Graphics graphics = null;
    DirectGraphics directGraphics = null;
    int animFrame = 0;
    int blinkPhase = 0;
    int animPhase3 = 0;
    int animPhase6 = 0;
    int screenState = 0;
    int stage;
    /**
     * Static, so one small plain system font (face 0, style 0, size 8) is shared by all instances.
     */
    static final Font font = Font.getFont(0, 0, 8);
    /**
     * Static initialisation finishes before any instance exists, so the font is already set when
     * its height and the pixel width of one character are measured here.
     */
    int fontHeight = font.getHeight();
    int charWidth = font.stringWidth("\u9177");
    int stage2 = 0;
    int itemCount = 0;
    int cellIndex = 0;
    int cellIndex2 = 0;
    int frameCount = 0;
    int actionLatch = 0;
    int cursor;
    int dialogChoice = 1;
    int returnState = 0;
    int battleRound = 0;
    int levelUpPending = 0;
    Random random = null;
    int fadeStep = 0;
    int hitFlag = 0;
    int direction = 0;
    int[] saveData;
    int[] delayTimers = {0, 0};
    int[] moveDelta = {0, 0};
    int[] defenseStats;
    /**
     * This is a permutation of 0 to 44: each of those values appears exactly once across the 45
     * entries.
     */
    int[] shuffleOrder = {0, 5, 15, 19, 10, 16, 17, 1, 11, 18, 24, 6, 20, 21, 22, 23, 25, 12, 27, 28, 29, 2, 7, 26, 30, 31, 13, 32,
            36, 38, 3, 8, 33, 34, 35, 37, 4, 42, 43, 44, 9, 14, 39, 40, 41};
    /**
     * Row 0 holds start offsets and row 1 holds run lengths, and each start plus its length gives
     * the next start (0+4=4, 4+3=7, up to 40+5=45). The ten runs therefore cover indices 0 to 44
     * with no gaps or overlaps.
     */
    int[][] layoutTable = {{0, 4, 7, 11, 17, 21, 26, 30, 36, 40}, {4, 3, 4, 6, 4, 5, 4, 6, 4, 5}};
    int[] counters = {0, 0};
    int[] coords;
    int[] cursorPos;
    int gold;
    int[] valueTable;
    int[] hudData;
    int[][] primaryGrid;
    int[][] secondaryGrid;
    int[] flags;
    int[] cardCosts;
    int cardCount;
    int[] cameraPos;
    int dropCount;
    int heroIndex;
    int encounterType;
    int[][] units;
    int level;
    int[] stats;
    int gold2;
    int unitCount;
    int enemyCount;
    int[][] unitStats;
    int[] cooldowns;
    int[][] eventTable;
    int[][] blockers;
    int[] equipSlots;
    int[] flagValues;
    int animCounter;
    String[] itemNames;
    String[] helpLabels;
    int[] damageTable;
    int[] armorBonus;
    int[] accessoryBonus;
    int[] itemLevels;
    int delay;
    int nextScene;
    Image backImage;
    Image logoImage;
    Image[] images;
    Image spriteSheet;
    Image tileImage;
    Image buttonImage;
    Image boardImage;
    Image cursorImage;
    Image cancelKeyImage;
    Image bridgeImage;
    Image effectImage;
    Image frameImage;
    Image armorImage;
    Image footerImage;
    int[][] baseFrames;
    int[][] borderSprites;
    int[][] arrowFrames;
    int[][] effectFrames;
    int[][] boardSprites;
    int[][] buffTable;
    int[][] debuffTable;
    int[][] altFrames;
    int[][] selectFrames;
    int[][] downFrames;
    int[][] attackFrames;
    int[][] animFrames;
    int[][] colorTable;
    int[][] scriptTable;
    Sanguo midlet;
    int autoActionCode;
    int noSelection;
    int backKey;
    boolean armedA;
    boolean armedB;
    boolean armedC;
    boolean armedD;
    Image imgIcon;
    String[] skillNames;
    boolean canCollect;
    StringBuffer textBuffer;
    String[] cityNames;
    int cityIndex;
    int rightArrowFlag;
    String[] dialogLines;
    Image choiceImage;
    Image imgBar;
    String[] introLines;
    String[] descLabels;
    int animTick;
    int animOffset;
    String[] helpLines;
    String[] creditLines;
    String[] errorLines;
    int[][] colliderTable;
    int[][] mapCells;
    int bonusCount;
    boolean eventPending;
    int[] unlockFlags;
    String[] hintTexts;
    byte[] mapData;
    byte[] configData;
    Sound[] sounds;
    byte[] sfxData;
}
