/*
 * Holds the state of a full-screen Nokia canvas that is also a Runnable: flags, counters, lookup
 * tables, images, text and sound fields. Only a few fields get values here. Every other int starts
 * at 0, every boolean at false, and every array, image or string reference at null, so each array
 * must be assigned before it is indexed.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Being a Runnable, an instance can be handed to a Thread, and its run method then executes on
 * that thread rather than on the UI event thread.
 */
final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Stays null until a thread is created and stored here.
     */
    Thread thread = null; // Thread of game
    /**
     * running gates the tick loop in run; when it is false and pausePending is true, run waits
     * 200 * pauseLength milliseconds and then resumes ticking.
     */
    boolean running = true;
    boolean pausePending = false;
    boolean soundEnabled = false;
    /**
     * Set together with bannerFrames for the city-name banner drawn near the end of renderFrame.
     */
    boolean showCityBanner = false;
    /**
     * Counts banner draws; renderFrame resets it to 0 when it clears showCityBanner.
     */
    int bannerFrames = 0;
    Graphics graphics = null;
    DirectGraphics directGraphics = null;
    /**
     * animFrame counts intro calls from 0. blinkPhase is read as 0 or 1: it picks the crosshair
     * colour and a two-frame sprite row.
     *
     * Shared frame counter. drawTitleScreen wraps it from 101 back to 6, drawScrollList resets it
     * each row step, and drawFailMessage clamps it at 5.
     */
    int animFrame = 0;
    /**
     * Toggles every tick, so logic gated on blinkPhase == 0 fires on every other tick.
     *
     * Used as a frame-set offset: drawUnit adds blinkPhase * 3 to the sprite row index, so each
     * phase selects the next group of three facing frames.
     *
     * Used as a row index into the frame tables, so it must stay a valid row for each of them.
     */
    int blinkPhase = 0; // >= 0 && <= 1
    int animPhase3 = 0; // >= 0 && <= 2
    int animPhase6 = 0; // >= 0 && <= 5
    /**
     * Selects the screen that paint draws and the soft-key icons drawFooter shows; 3 is active
     * play, whose sub-mode is held in stage.
     *
     * Top-level screen selector. 2 is the six-row menu, 3 is the game (its sub-mode lives in
     * stage), 100 is the four-entry in-game menu and 18 is the quit confirmation.
     *
     * Selects the active screen. Values seen here: 1 blinking title prompt, 2 title list, 3 play
     * screen, 4 intro scroll that ends in startStage, and 7, 10 and 13 for other scroll lists.
     */
    int screenState = 0;
    /**
     * In-game sub-mode, read only while screenState is 3. 0 and 7 accept movement and shortcut
     * keys, 3 is the save prompt, and 101 to 105 are screens opened by the '*', '0' and '#'
     * shortcuts. Stages 14 and 22 are entered from here but handled elsewhere.
     *
     * Selects the branch of updateState: 0 is the map, 6 to 8 form the battle sequence, and 101 to
     * 105 are the menu panels.
     *
     * Selects what renderFrame draws; stage 7 skips the board and shows only the effect, and stage
     * 14 copies that layout when returnState is 7.
     */
    int stage;
    /**
     * Static, so one small plain system font (face 0, style 0, size 8) is shared by all instances.
     *
     * Face 0, style 0 and size 8 are the system face, plain style and small size of the MIDP Font
     * constants.
     */
    static final Font font = Font.getFont(0, 0, 8);
    /**
     * Static initialisation finishes before any instance exists, so the font is already set when
     * its height and the pixel width of one character are measured here.
     *
     * Measured once when the canvas is built; drawEquipCompleted makes its banner box fontHeight +
     * 2 pixels tall.
     *
     * Read once when the canvas is built; it is the vertical step between wrapped lines and
     * between the two lines of the pickup message.
     */
    int fontHeight = font.getHeight(); //字体高度
    /**
     * Width of a single wide glyph in the same font, measured once.
     *
     * Width of one CJK glyph, used to size the frames around the two-character button labels.
     *
     * Width of one sample glyph, which drawWrappedText takes as the width of every character when
     * it works out how many characters fit on a line.
     *
     * Width of one CJK glyph, used to size the highlight around the four-character options of the
     * continue menu.
     */
    int charWidth = font.stringWidth("\u9177");
    /**
     * Current map index. The '#' shortcut opens the map view on it, and it supplies the hundreds
     * part of the collected-item key in stage 12.
     *
     * Current level index, from 0 to 9; stage2 / 2 picks one of five bosses, so each boss covers
     * two levels.
     *
     * Halved, it picks the boss drawn by drawBossStill, drawBossAt and the ring effect; unhalved,
     * it indexes cityNames.
     *
     * stage2 / 2 is the row index into floorFrames, wallFrames, horizontalEdgeFrames and
     * verticalEdgeFrames. digitValue and killReward are also used as scratch values inside
     * drawNumber and resolveMoverHit.
     */
    int stage2 = 0;
    /**
     * Upper bound that cursorPos[2] must stay below for RIGHT to move forward in map view 103.
     *
     * Highest stage2 reached so far; the map panel hides its right arrow once the selection equals
     * it.
     */
    int itemCount = 0;
    /**
     * Scratch value rebuilt by drawFooter from cursorPos as row * 5 + column.
     *
     * Shared scratch value: the save slot (0 or 1) passed to applySaveData, a counter in the '9'
     * and 101 handlers, and the selected grid cell in stage 104.
     *
     * Scratch holder for the code of the cell ahead, read during the tile-6 slide.
     */
    int cellIndex = 0;
    int cellIndex2 = 0;
    int startMode = 0;
    /**
     * Set to 1 when a walking-stage key is accepted; further walking keys are ignored until it
     * returns to 0.
     *
     * The tile handlers set this to 1 or 0 next to their stage changes, and resolveTile clears it
     * at its end whenever the unit's mode is 1.
     */
    int actionLatch = 0;
    /**
     * Menu row on screen 2, kept between 0 and 5. Screens that lead back to the menu set it to the
     * row they came from.
     */
    int cursor;
    /**
     * Selected option in the current dialog. Its range depends on the screen: 0 to 1 for most
     * dialogs, 0 to 3 on screen 100.
     *
     * Selected button of the save dialog: 0 is the left label, 1 is the right label.
     *
     * Highlighted row in the continue, settings and pause menus. In the continue menu, 0 is the
     * upper row and 1 the lower.
     */
    int dialogChoice = 1; // For yes/no dialog
    /**
     * Screen or stage to return to after a sub-screen. drawEquipCompleted also reads it, picking
     * its message for 104 or 3.
     */
    int returnState = 0;
    /**
     * Holds the stage that was active before a shortcut opened 101, 102 or 103; leaving those
     * screens restores it.
     */
    int savedStage = 0;
    /**
     * Drives a four-frame sequence 1, 2, 3, 0 in the map stage; step 3 refills the player's hit
     * points.
     *
     * At 2 or more, renderFrame draws neither unit 0 nor the effect drawn after it.
     */
    int levelUpPending = 0;
    Random random = null;
    /**
     * Reused by updateUnit as the sight range in tiles.
     */
    int sightRange = 0;
    int criticalHit = 0;
    int direction = 0;
    /**
     * Layout used by applySaveData: [0] save present, [1] stage, [2] level, [3] experience, [4]
     * gold, [5..9] equipment, [10..64] flags, [65..66] room column and row, [67..86] explored-room
     * bits, [87] hintIndex.
     *
     * Save block: saveData is written in full by saveGame and read back in full by loadGame, so its
     * length fixes the record layout; it must hold at least 88 slots, because saveGame writes up
     * to index 87.
     */
    int[] saveData;
    /**
     * resetGame clears 20 entries. Map view 103 reads the pair at cursorPos[2] * 2 + 2 and
     * cursorPos[2] * 2 + 3.
     *
     * Used as the explored-room bitmask, two ints per stage with 15 bits each. That gives room for
     * 10 stages in 20 ints.
     */
    int[] exploredBits = {0, 0};
    /**
     * Per-axis step of unit 1 in columns and rows, each -1, 0 or 1, kept between calls so the bounce
     * checks can test position plus last step.
     *
     * Holds code 1 or 2 for x and 3 or 4 for y, so that their product in updateUnit names one of
     * four diagonal quadrants.
     */
    int[] moveDelta = {0, 0}; // Direction vector
    /**
     * Only index 1 is used here: updateAi stores unit 0's row in it before filling strikeCells.
     */
    int[] targetPos;
    // item ids of every level, in level order
    /**
     * This is a permutation of 0 to 44: each of those values appears exactly once across the 45
     * entries.
     */
    int[] levelItems = {0, 5, 15, 19, 10, 16, 17, 1, 11, 18, 24, 6, 20, 21, 22, 23, 25, 12, 27, 28, 29, 2, 7, 26, 30, 31, 13, 32,
            36, 38, 3, 8, 33, 34, 35, 37, 4, 42, 43, 44, 9, 14, 39, 40, 41};
    // per level: start index into levelItems, and the number of items
    /**
     * Row 0 holds start offsets and row 1 holds run lengths, and each start plus its length gives
     * the next start (0+4=4, 4+3=7, up to 40+5=45). The ten runs therefore cover indices 0 to 44
     * with no gaps or overlaps.
     *
     * Two parallel rows of ten: the first row ascends (0, 4, 7 … 40) and the second holds one
     * count per column.
     */
    int[][] levelItemRanges = {{0, 4, 7, 11, 17, 21, 26, 30, 36, 40}, {4, 3, 4, 6, 4, 5, 4, 6, 4, 5}};
    /**
     * Before an edge transition, stepInDirection stores the coords that were current in here.
     */
    int[] previousRoom = {0, 0};
    /**
     * coords[0] and coords[1] supply the tens and units digits of the collected-item key built in
     * stage 12.
     *
     * Map cell of the player for the current level, compared with the map panel's grid column and
     * row.
     */
    int[] coords;
    /**
     * cursorPos[0] wraps between 0 and 8 and cursorPos[1] between 0 and 4 on grid 102, giving cell
     * cursorPos[0] * 5 + cursorPos[1], in the range 0 to 44. cursorPos[2] is the help page or the
     * map index.
     *
     * Entries 0 and 1 are the item-grid cursor column and row; entry 2 is the level selected on
     * the map panel.
     */
    int[] cursorPos;
    int gold;
    /**
     * updateAi fills indices 0 to 7 with flat cell numbers row * 7 + column around unit 0's row.
     *
     * Holds board cells encoded as y * 7 + x; the ring effect reads the first eight.
     */
    int[] strikeCells;
    int[] trapState;
    /**
     * Reused by drawMap as scratch: [0] marker code, [1] column and [2] row of the last marker
     * cell found.
     */
    int[] mapMarker;
    int tileCode;
    /**
     * The player's column and row just before loadRoom(1) moves them to the edge of a new room.
     */
    int[] previousCell;
    /**
     * drawUnit and chase use this as a horizontal pixel offset, not a count. drawUnit resets it to 8
     * before each draw.
     */
    int drawOffsetX;
    /**
     * Vertical pixel offset in drawUnit, reset to 10 per draw, despite the name.
     */
    int drawOffsetY;
    int levelDirection;
    /**
     * Per unit: column 0 indexes the stat tables with a base of one, columns 1 and 2 are tile x
     * and y, column 3 is the facing (0 to 3), column 4 is hit points and column 5 is a status (1
     * and 8 allow movement).
     *
     * units[0] is the unit being moved: [1] column, [2] row, [3] facing (0 row+1, 1 column+1, 2
     * row-1, 3 column-1, as in the tile-6 slide), [4] current hit points, and [5] a mode that the
     * handlers test for 1 or 3 and set to 4 or 9.
     *
     * Row 0 is the hero and rows 1..unitCount are the other units. Column 0 is a 1-based type,
     * used as enemyImages[type-1]. Columns 1 and 2 are the board column and row, column 3 is facing
     * (0 = row-1, 1 = column-1, 2 = row+1, 3 = column+1), column 4 is hit points, column 5 is a
     * state code and column 6 is a push direction.
     *
     * Row 0 is the player and rows 1 onward are the room's enemies. Columns: [0] type, [1] column,
     * [2] row, [3] direction 0-3, [4] first stat value, [5] set to 1 on creation.
     */
    int[][] units; // Units
    int level;
    /**
     * stats[0] is the hit-point ceiling used by healing and damage; resolveTile rebuilds all three
     * entries on a level-up.
     *
     * stats[0] is compared with unit 0's life value in drawUnit, and stats[2] is the base of the
     * damage sum in resolveAttack.
     *
     * [0] is level*9+10, [1] is from getLevelAttack and [2] is from getLevelDefense.
     */
    int[] stats;
    /**
     * Once it reaches 999, resolveTile turns it into a level and resets it to 0.
     */
    int experience;
    /**
     * Units 1 through unitCount are drawn, so units needs unitCount + 1 rows.
     */
    int unitCount; // Number of units
    /**
     * Bounds every loop over movers, so movers needs at least enemyCount rows.
     */
    int enemyCount;
    int[][] unitStats;
    int[] cooldowns;
    int[][] bossStats;
    int[][] movers; // Mover object
    /**
     * Five slots. Entries 0 to 2 receive grid cells below 15 and entry 3 receives later cells.
     * Entry 4 selects a price in skillCosts and a flag in flagValues at 49 + value.
     *
     * Slots 0 to 3 hold an item id plus one, with 0 meaning empty; slot 4 holds a special-move
     * index with the same base of one.
     *
     * equipSlots[3] holds one item code, which tileBlocked compares with each tile's required
     * code; markItemCollected sets equipSlots[4] to a value from 1 to 5 for five reward events.
     */
    int[] equipSlots;
    /**
     * Holds 55 entries. Entries 0 to 44 gate the grid cells, entry 15 also gates map scrolling,
     * and entries 50 to 54 gate the values equipSlots[4] can take.
     *
     * Indexed by item id (0 to 49); a nonzero value means the item is owned.
     *
     * Progress flags, set to 1 in the shown code, indexed by event, by tile code minus 50 for
     * tiles 50 to 99, and by 19 plus five times the offset for tiles 24 to 29.
     */
    int[] flagValues;
    /**
     * Frame counter shared by updateAi and chase. chase counts aligned calls up to 5, and updateAi
     * acts at 6 and wraps at 11.
     */
    int animCounter; // Animation counters
    String[] itemNames;
    /**
     * drawEventPanel reads entries 45 to 95 as event text.
     */
    String[] infoTexts;
    int[] weaponBonus;
    int[] bowBonus;
    int[] armorBonus;
    /**
     * Price list indexed by equipSlots[4] - 1 and paid out of gold by the '9' shortcut.
     */
    int[] skillCosts;
    /**
     * Reset to a per-screen value on each change of screen: 70 on the menu, 30 on help, 150 in the
     * game, 300 for the screen 6 and screen 1 transitions.
     */
    int delay;
    int pauseLength;
    Image backImage;
    Image statusLabelImage;
    Image[] enemyImages;
    Image bossImage;
    Image tileImage;
    Image itemIconImage;
    Image heroImage;
    Image okKeyImage;
    Image cancelKeyImage;
    Image logo1Image;
    Image logo2Image;
    Image splash2Image;
    Image logo3Image;
    Image footerImage;
    /**
     * Each table row holds four values passed to drawSprite right after the position, chosen per
     * board look by stage2 / 2.
     */
    int[][] floorFrames;
    int[][] wallFrames;
    int[][] horizontalEdgeFrames;
    int[][] verticalEdgeFrames;
    /**
     * Each row holds four values that drawUnit passes to drawSprite after the position. Rows 0 to 2
     * are used by states 1 to 3 and 8 to 12, rows 6 to 8 by states 4 and 5, and rows 10 and 11 are
     * extra pieces.
     *
     * Each row is a source rectangle x, y, width, height within heroImage.
     */
    int[][] heroFrames;
    /**
     * Rows 36 and 37 each hold the four source values passed to drawSprite for the event box's
     * icon.
     *
     * Each row of this and the other frame tables holds four values passed to drawSprite right
     * after the image and position.
     */
    int[][] objectFrames;
    int[][] boss4Frames; // Frames table
    int[][] boss3Frames; // Frames table
    int[][] boss1Frames; // Frames table
    int[][] enemyFrames0;
    int[][] enemyFrames1;
    int[][] enemyFrames2;
    int[][] enemyFrames3;
    int[][] enemyFrames4;
    Sanguo midlet;
    /**
     * The button code stepInDirection repeats while any of the held flags is set.
     *
     * Last direction game action pressed in a walking stage (1, 2, 5 or 6), recorded alongside the
     * matching held flag.
     */
    int autoActionCode;
    /**
     * Compared against raw key codes. In most screens this key is treated as FIRE (8), and on
     * walking stages it opens the in-game menu.
     */
    int okKey;
    /**
     * Together with key code -11, this key acts as back or cancel on most screens.
     */
    int backKey;
    /**
     * One flag per direction (UP sets upHeld, DOWN downHeld, LEFT leftHeld, RIGHT rightHeld);
     * keyPressed sets them to true and keyReleased clears them.
     *
     * If any of the four held flags is set, unit 0 draws with blinkPhase as its frame offset in
     * states 1 to 3.
     */
    boolean upHeld;
    boolean downHeld;
    boolean leftHeld;
    boolean rightHeld;
    Image numberImage;
    String[] skillNames;
    /**
     * Set to true immediately before markItemCollected is called in stage 12.
     *
     * Must be true for markItemCollected to set any flag; each successful collection sets it back
     * to false, so one arming gives at most one reward.
     */
    boolean canCollect;
    /**
     * Line buffer shared by drawWrappedText; it must be empty on entry, and that method leaves it
     * empty on exit.
     */
    StringBuffer textBuffer;
    String[] cityNames;
    int upArrowPressed;
    int downArrowPressed;
    String[] mainMenuLines;
    Image title0Image;
    Image title1Image;
    String[] introLines;
    String[] endingLines;
    /**
     * In drawScrollList, scrollLineCount is the number of lines shown and scrollFirstLine the index
     * of the first shown line.
     */
    int scrollLineCount;
    int scrollFirstLine;
    String[] helpLines;
    String[] creditLines;
    String[] pauseMenuLines;
    /**
     * Large cell grids that are read through 7x7 windows starting at multiples of 6. Neighbouring
     * rooms therefore share their edge row or column: column 6 of one window is column 0 of the
     * window to its right.
     */
    int[][] levelCells;
    int[][] mapCells;
    /**
     * Index into hintSeen that bonus page 10 marks when it closes. It is set to 10 when the
     * count check in that handler equals the array length.
     */
    int hintIndex;
    boolean hintPending;
    /**
     * Eight flags, all cleared by resetGame; hintSeen[4] decides whether stage 4 detours
     * through bonus page 10.
     */
    int[] hintSeen;
    String[] hintTexts;
    byte[] titleTune;
    byte[] itemTune;
    Sound[] sounds;
    byte[] sfxData;
    /**
     * Only chestState[0] is used here: it is 0 until the tile-3 cell is opened with item 19, then
     * 1, so the opening happens once.
     */
    int[] chestState;
    int[] eventFlags;
    /**
     * 5x5 explored flags for the rooms of the current stage, indexed [row][column].
     */
    int[][] exploredRooms;
    /**
     * Indexed [y][x] over a 7 by 7 board (0 to 6 on each axis, as outOfBounds enforces); the cell
     * codes drive every switch in this class.
     *
     * Indexed [row][column], both 0..6. Code 0 is open floor, the codes listed in canStep and every
     * code above 49 block movement, and other codes pass.
     *
     * Indexed [y][x], with both coordinates in 0..6.
     *
     * tileMap is read as [row][column] over 7x7 cells. In units, a row's [1] and [2] hold its
     * position, [4] its hit points (alive while above 0) and [5] a state code.
     *
     * The 7x7 cell codes of the current room. Enemy codes are replaced by 0 once they have been
     * moved into units.
     *
     * Per-cell codes for the 7x7 room that drawBossRoom writes: 0 for open floor, 1 for side and
     * bottom walls, 2 for the top row.
     */
    int[][] tileMap; // 7*7 TILE map
    boolean dirtyBoard;
    boolean dirtyPanel;
    boolean dirtyStatus;
    boolean dirtyMap;
    int endingStep;
    int endingTimer;
    int digitValue = 0;
    int killReward = 0;
    // Colors
    private final static int COLOR_BG = 0x000000; // panel background
    private final static int COLOR_BORDER = 0xc6c3ff;
    private final static int STAGE2_LEVEL1 = 0;
    private final static int STAGE2_LEVEL2 = 1;
    int hpBarLength = 0;

    /**
     * Keeps the midlet, fills the fixed tables and texts, loads the images, the sounds and the save
     * record, and starts the worker thread. screenState stays 0, so the first paint plays the
     * splash.
     */
    GameCanvas(Sanguo midlet)
    {
        this.midlet = midlet;
        // left soft key confirms (the OK icon bottom left), right soft key goes back
        okKey = -6;
        backKey = -7;
        random = new Random();
        textBuffer = new StringBuffer();
        saveData = new int[88];
        exploredBits = new int[20];
        flagValues = new int[55];
        equipSlots = new int[5];
        hintSeen = new int[8];
        stats = new int[3];
        coords = new int[2];
        cursorPos = new int[3];
        trapState = new int[2];
        eventFlags = new int[2];
        chestState = new int[1];
        strikeCells = new int[8];
        mapMarker = new int[3];
        previousCell = new int[2];
        targetPos = new int[2];
        // the player and at most four enemies of one room
        units = new int[5][7];
        movers = new int[5][5];
        cooldowns = new int[5];
        tileMap = new int[7][7];
        exploredRooms = new int[5][5];
        levelCells = new int[31][31];
        mapCells = new int[31][31];
        mainMenuLines = new String[] {"新游戏", "继续游戏", "游戏帮助", "声音设置", "关于游戏", "退出游戏"};
        pauseMenuLines = new String[] {"返回游戏", "游戏帮助", "声音设置", "回主菜单"};
        helpLines = new String[] {"方向键：行走", "5键：攻击前方", "7键：射箭", "9键：使用绝招", "*键：查看状态",
                "0键：查看道具", "#键：查看地图", "左软键：暂停", "右软键：返回", "打倒敌人得经验",
                "经验满999升级", "水井可以存档", "推石像得道具", "装备道具开机关"};
        creditLines = new String[] {"关于游戏", "", "十关妖窟", "五位首领", "四十五件宝物", "五种绝招",
                "", "", "感谢您的游玩"};
        // enemy types 1-5: max HP, attack, reward base
        unitStats = new int[][] {{16, 2, 200}, {28, 4, 260}, {45, 7, 320}, {70, 12, 400}, {110, 18, 500}};
        introLines = new String[] {"东汉末年天下大乱", "妖人作祟民不聊生", "少年赵义辞别师父", "只身踏上除妖之路", "",
                "传说妖王藏身十关", "关关皆有首领把守", "集齐神兵方可破敌", "", "勇士，出发吧！"};
        cityNames = new String[] {"黄土坡", "落石谷", "青松林", "古井村", "寒铁关", "赤焰洞", "白骨岭", "幽冥泉", "天雷峰",
                "妖王殿"};
        hintTexts = new String[] {"按方向键行走，向右边的房间前进吧！", "往下走，下面的房间里有一位路人。",
                "走向石像就能得到里面的道具。", "路人知道很多事情，走到他面前谈谈吧。",
                "得到了道具！按0键打开道具栏，选中后按5键装备。", "按#键查看地图，得到地图后才能看到走过的房间。",
                "前方有首领的气息，站上红圈就会开始战斗或前往下一关。", "每一关都有水井，走上去可以恢复生命并存档。",
                "打倒敌人得到经验，经验满999升一级。", "按9键使用绝招，要花掉金钱。"};
        itemNames = new String[] {"铁剑", "钢刀", "青锋剑", "偃月刀", "方天戟", "短弓", "长弓", "铁胎弓", "神臂弓",
                "落日弓", "皮甲", "锁子甲", "鱼鳞甲", "明光铠", "龙鳞铠", "地图", "铜铃", "木筏", "金钥匙", "石符", "铁锤",
                "钉鞋", "火把", "书信", "玉佩", "药草", "照妖镜", "令旗", "夜明珠", "铜印", "虎符", "竹简", "破门斧",
                "避毒珠", "兵符", "锦囊", "隐身衣", "仙丹", "宝瓶", "金印", "神力环", "风火轮", "护心镜", "战鼓", "龙珠",
                "山贼王", "黄巾将", "白骨精", "铁甲将", "妖王"};
        // 0-44: what each item does (drawItemDetail)
        infoTexts = new String[] {"普通的铁剑，攻击加2。", "锋利的钢刀，攻击加5。", "名匠打造的宝剑，攻击加9。",
                "大将用的长刀，攻击加14。", "天下第一的神兵，攻击加20。", "猎人用的短弓，按7键射箭。",
                "射得更远的长弓，箭伤更重。", "铁胎做的硬弓，箭伤很重。", "军中的神臂弓，箭伤极重。",
                "传说中的神弓，一箭穿心。", "牛皮做的护甲，防御加1。", "铁环编成的锁子甲，防御加2。",
                "鱼鳞一样的铁甲，防御加4。", "闪闪发光的铠甲，防御加6。", "龙鳞做成的宝铠，防御加9。",
                "画着各关房间的地图，按#键查看。", "一只铜铃，东方的路人在找它。", "装备后可以渡过河水。",
                "装备后可以打开宝箱。", "刻着符文的石头，能让石像让路。", "装备后可以敲碎大石。",
                "装备后在冰上不会滑倒。", "照亮黑暗的火把。", "一封旧书信，要交给青松林的人。",
                "温润的玉佩，能让石像让路。", "治病的药草，有人需要它。", "装备后能看穿暗墙。",
                "装备后可以拔掉军旗。", "装备后能看见地上的陷阱。", "古老的铜印，能让石像让路。",
                "装备后更容易打出重击。", "写满兵法的竹简，有人在找它。", "装备后可以劈开木栅。",
                "装备后不怕毒气。", "调兵的兵符，能让石像让路。", "装着妙计的锦囊。",
                "装备后敌人更难发现你。", "吃下的仙丹，会慢慢恢复生命。", "装着清水的宝瓶，有人需要它。",
                "金光闪闪的大印，能让石像让路。", "装备后可以推动石块。", "装备后可以逆着箭头行走。",
                "装备后敌人也会受到反伤。", "震天的战鼓，有人在找它。", "龙王的宝珠，能让石像让路。",
                // 45-95: what the event people say (drawEventPanel, in its order)
                "路人：石像里藏着宝物，走过去推开就能拿到。", "路人：每一关的尽头都有红圈，首领就在那里等你。",
                "路人：我的铜铃丢了，听说掉在了落石谷。", "路人：这是我的铜铃！送你一把短弓作为谢礼。",
                "路人：弓箭要装备后按7键才能射出。", "高僧：你连一把剑都没有，怎能除妖？先去找一把铁剑吧。",
                "高僧：好剑！我传你绝招旋风斩，按9键使用。", "高僧：绝招要花掉金钱，打倒敌人可以得到金钱。",
                "渔夫：青松林的黄巾将不除，我不敢出船。", "渔夫：多谢你除掉了黄巾将！这只木筏送给你。",
                "渔夫：装备木筏就能渡过河水。", "老人：我在等一封书信，不知道送到了没有。",
                "老人：正是这封信！这把钢刀你拿去吧。", "老人：钢刀比铁剑锋利多了。",
                "路人：首领藏在红圈里，打不过就先去升级吧。", "病人：我病得很重，需要一株药草。",
                "病人：有了药草我好多了！送你一双钉鞋。", "病人：钉鞋在冰上不会滑倒。",
                "樵夫：我这把铁锤送给你，能敲碎挡路的大石。", "樵夫：铁锤要装备后才能用。",
                "高僧：你的兵器太弱了，拿到钢刀再来找我。", "高僧：好刀！我传你绝招突刺，能一口气冲过两格。",
                "高僧：在状态栏里用左右键选择绝招。", "将军：我的虎符丢在了赤焰洞。",
                "将军：找回虎符，大功一件！这颗夜明珠送你。", "将军：夜明珠能照出地上的陷阱。",
                "路人：赤焰洞里有看不见的陷阱，小心脚下。", "高僧：拿到青锋剑再来，我教你更强的绝招。",
                "高僧：我传你绝招烈光剑，光芒直射到墙边。", "高僧：烈光剑的伤害是攻击的三倍。",
                "高僧：没有偃月刀，学不会下一招。", "高僧：我传你绝招十字光，四方的敌人都逃不掉。",
                "高僧：十字光向四个方向一齐射出。", "书生：我的竹简丢了，上面写满了兵法。",
                "书生：多谢！这把偃月刀送给你。", "书生：东边的高僧会教你新的绝招。",
                "路人：前面的泉水有毒，带上避毒珠再走。", "仙人：我需要一只宝瓶装泉水。",
                "仙人：好宝瓶！这颗仙丹送你，能慢慢恢复生命。", "仙人：仙丹的力量会一直保护你。",
                "老将：我受了重伤，要是有仙丹就好了。", "老将：仙丹救了我的命！这面护心镜送你。",
                "老将：护心镜能把伤害反给敌人。", "鼓手：我的战鼓不见了，没有鼓声军心不稳。",
                "鼓手：鼓声又响了！这把方天戟送给你。", "鼓手：方天戟是天下第一的兵器。",
                "高僧：只有方天戟才能使出最后的绝招。", "高僧：我传你绝招天雷阵，全场的敌人都会被雷劈中。",
                "高僧：天雷阵要花掉很多金钱。", "龙王：勇士，这件龙鳞铠送给你。", "龙王：去打倒妖王吧！"};
        // special moves 1-5 and their price in gold
        skillNames = new String[] {"旋风斩", "突刺", "烈光剑", "十字光", "天雷阵"};
        skillCosts = new int[] {2, 3, 4, 5, 6};
        // bonuses of the weapons (items 0-4), the bows (5-9) and the armour (10-14)
        weaponBonus = new int[] {2, 5, 9, 14, 20};
        bowBonus = new int[] {3, 6, 10, 15, 22};
        armorBonus = new int[] {1, 2, 4, 6, 9};
        // frame rows {x, y, w, h}: the hero in xion.png, the board looks and objects in game.png,
        // each enemy type in its own sheet
        floorFrames = new int[][] {{40, 48, 13, 13}, {53, 48, 13, 13}, {15, 51, 13, 13}, {0, 53, 13, 13}, {101, 60, 13, 13}};
        wallFrames = new int[][] {{86, 16, 15, 15}, {101, 16, 15, 15}, {47, 18, 15, 15}, {62, 18, 15, 15}, {26, 21, 15, 15}};
        horizontalEdgeFrames = new int[][] {{86, 16, 15, 4}, {101, 16, 15, 4}, {47, 18, 15, 4}, {62, 18, 15, 4}, {26, 21, 15, 4}};
        verticalEdgeFrames = new int[][] {{86, 16, 4, 15}, {101, 16, 4, 15}, {47, 18, 4, 15}, {62, 18, 4, 15}, {26, 21, 4, 15}};
        objectFrames = new int[][] {{0, 23, 15, 15}, {48, 81, 15, 4}, {69, 80, 15, 6}, {98, 81, 15, 4}, {77, 31, 15, 15},
                        {33, 81, 15, 5}, {92, 31, 15, 15}, {107, 31, 15, 15}, {41, 33, 15, 15}, {56, 33, 15, 15},
                        {13, 64, 15, 10}, {15, 23, 10, 15}, {52, 72, 17, 9}, {114, 46, 8, 8}, {114, 46, 8, 8},
                        {114, 46, 8, 8}, {114, 46, 8, 8}, {114, 46, 8, 8}, {114, 46, 8, 8}, {86, 0, 13, 16},
                        {47, 0, 13, 18}, {52, 61, 13, 11}, {65, 61, 13, 11}, {0, 82, 12, 4}, {77, 18, 4, 12},
                        {78, 61, 12, 11}, {41, 61, 11, 12}, {25, 36, 15, 15}, {0, 38, 15, 15}, {71, 46, 15, 15},
                        {99, 0, 21, 16}, {26, 0, 21, 21}, {15, 38, 9, 11}, {90, 61, 9, 11}, {28, 51, 9, 9},
                        {114, 46, 8, 8}, {0, 0, 13, 23}, {13, 0, 13, 23}, {84, 80, 14, 6}, {116, 16, 6, 14},
                        {86, 46, 15, 15}, {28, 61, 13, 13}, {81, 18, 4, 4}, {60, 0, 13, 18}, {73, 0, 13, 18},
                        {101, 46, 13, 14}, {0, 66, 9, 9}, {114, 54, 8, 8}, {114, 62, 8, 8}, {114, 70, 8, 8},
                        {69, 72, 8, 8}, {77, 72, 8, 8}, {85, 72, 8, 8}, {93, 72, 8, 8}, {41, 73, 8, 8},
                        {101, 73, 8, 8}, {9, 74, 8, 8}, {17, 74, 8, 8}, {25, 74, 8, 8}};
        heroFrames = new int[][] {{0, 0, 13, 18}, {13, 0, 13, 18}, {26, 0, 13, 18}, {39, 0, 13, 18}, {52, 0, 13, 18}, {65, 0, 13, 18},
                        {78, 0, 13, 18}, {91, 0, 13, 18}, {104, 0, 13, 18}, {117, 0, 30, 30}, {147, 0, 18, 8}, {165, 0, 8, 18}};
        enemyFrames0 = new int[][] {{0, 0, 14, 18}, {15, 0, 14, 18}, {30, 0, 14, 18}, {45, 0, 14, 18}, {60, 0, 14, 18}, {75, 0, 14, 18}};
        enemyFrames1 = new int[][] {{0, 0, 14, 18}, {15, 0, 14, 18}, {30, 0, 14, 18}, {45, 0, 14, 18}, {60, 0, 14, 18}, {75, 0, 14, 18}};
        enemyFrames2 = new int[][] {{0, 0, 14, 18}, {15, 0, 14, 18}, {30, 0, 14, 18}, {45, 0, 14, 18}, {60, 0, 14, 18}, {75, 0, 14, 18}};
        enemyFrames3 = new int[][] {{0, 0, 14, 18}, {15, 0, 14, 18}, {30, 0, 14, 18}, {45, 0, 14, 18}, {60, 0, 14, 18}, {75, 0, 14, 18}};
        enemyFrames4 = new int[][] {{0, 0, 14, 18}, {15, 0, 14, 18}, {30, 0, 14, 18}, {45, 0, 14, 18}, {60, 0, 14, 18}, {75, 0, 14, 18}};
        // bosses 0-4: HP / 100, attack; their frames in boss.png
        bossStats = new int[][] {{2, 5}, {2, 5}, {4, 9}, {6, 12}, {8, 16}};
        boss1Frames = new int[][] {{0, 0, 29, 30}, {29, 0, 29, 30}, {0, 30, 29, 15}, {29, 30, 29, 15}};
        boss3Frames = new int[][] {{58, 0, 25, 25}, {83, 0, 25, 25}, {108, 0, 13, 15}, {108, 15, 15, 13}};
        boss4Frames = new int[][] {{58, 30, 25, 30}, {83, 30, 25, 30}, {108, 30, 25, 30}, {123, 0, 13, 13}};
        endingLines = new String[] {"妖王倒下了", "十关的妖气散尽", "百姓重见天日", "", "赵义收起兵器", "回到师父身边",
                "师父笑道：", "除妖之路虽远", "勇者之心不灭", "", "全剧终"};
        // two tone tunes in the Smart Messaging ringing-tone format
        titleTune = new byte[] {0x02, 0x4a, 0x3a, 0x40, 0x04, 0x00, 0x1e, (byte) 0x98, (byte) 0xfb, (byte) 0x85,
                0x58, 0x61, (byte) 0x86, (byte) 0x90, 0x61, (byte) 0x85, 0x58, 0x4d, 0x04, 0x50, 0x41, (byte) 0x84,
                0x58, 0x4d, (byte) 0x85, 0x50, 0x60, (byte) 0x80, 0x00};
        itemTune = new byte[] {0x02, 0x4a, 0x3a, 0x40, 0x04, 0x00, 0x26, (byte) 0x98, (byte) 0xdb,
                (byte) 0x86, (byte) 0x90, 0x45, (byte) 0x84, (byte) 0xd8, 0x55, 0x04, (byte) 0xd8, 0x45, (byte) 0x86,
                (byte) 0x90, 0x61, (byte) 0x86, (byte) 0x98, 0x44, (byte) 0x84, 0x10, 0x55, (byte) 0x84,
                (byte) 0xd8, 0x45, (byte) 0x86, (byte) 0x98, 0x60, (byte) 0x80, 0x00};
        loadImages();
        loadSounds();
        loadGame();
        delay = 100;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * keyPressed arms the flag of a pressed direction, and run repeats that step while it is held;
     * releasing the key disarms it again.
     */
    public final void keyReleased(int keyCode)
    {
        switch (super.getGameAction(keyCode))
        {
        case 1:
            upHeld = false;
            break;
        case 6:
            downHeld = false;
            break;
        case 2:
            leftHeld = false;
            break;
        case 5:
            rightHeld = false;
            break;
        default:
            break;
        }
    }

    /*
     * Runs a full-screen game canvas: a worker thread ticks every delay milliseconds, advances the
     * animation phase counters, repeats a held movement direction and asks for a repaint. paint picks
     * what to draw from screenState and always finishes with drawFooter, which overlays soft-key icons
     * chosen by screenState and, during play, by stage. The player is units[0], and stepInDirection
     * moves it on a 0..6 by 0..6 grid or, past an edge, shifts coords and calls loadRoom(1).
     * showNotify and hideNotify move free play into screenState 100 and back out of it.
     */

	public final void showNotify() {
		// Resets the highlight to the first option when the pause page is shown again.
		if (screenState == 100) {
			paintScreen();
			screenState = 100;
			dialogChoice = 0;
		}
	}

	public final void hideNotify() {
		// Pause the game when the canvas is hidden during free movement
		if (screenState == 3 && (stage == 0 || stage == 7)) {
			screenState = 100;
		}
	}

	public final void run() {
		while (true) {
			if (running) {
				try {
					// A failed sleep is ignored, so an interrupt only shortens one tick.
					System.gc();
					Thread.sleep(delay);
				} catch (Exception e) {
				}
				// Repeat the held direction on every other tick
				if (blinkPhase == 0 && screenState == 3
						&& (stage == 0 || stage == 7)
						&& (upHeld || downHeld || leftHeld || rightHeld)) {
					stepInDirection(autoActionCode);
				}
				blinkPhase = (blinkPhase + 1) % 2;
				animPhase3 = (animPhase3 + 1) % 3;
				animPhase6 = (animPhase6 + 1) % 6;
				repaint();
				continue;
			}
			// When pausePending is false this loop is skipped and the thread only yields until running
			// is set again.
			while (pausePending) {
				try {
					Thread.sleep(200 * pauseLength);
				} catch (Exception e) {
				}
				running = true;
				pausePending = false;
			}
			Thread.yield();
		}
	}

	/* 渲染游戏 */
	public final void paint(final Graphics g) {
		// The Graphics is kept in a field because the helper draw methods take no parameters and
		// read graphics and directGraphics.
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		graphics.setFont(font);

		switch (screenState) {
		case 0:
			drawSplash();
			break;

		case 1:
			drawTitleScreen();
			break;

		case 2:
			drawTitleScreen();
			break;

		case 3:
			updateState();
			break;

		case 4:
			paintScreen();
			drawScrollList(introLines, 157, 51, 6);
			break;

		case 5:
			drawSidePanel();
			drawFailMessage();
			break;

		case 6:
			paintScreen();
			drawContinueMenu();
			break;

		case 7:
			drawEnding();
			break;

		case 10:
			paintScreen();
			drawMenu(4);
			break;

		case 12:
			paintScreen();
			drawMenu(0);
			drawMenu(2);
			break;

		case 13:
			paintScreen();
			drawMenu(3);
			break;

		case 16:
			paintScreen();
			drawMenu(1);
			break;

		case 17:
			drawDialog();
			break;

		case 18:
			drawDialog();
			break;

		case 19:
			drawDialog();
			break;

		case 100:
			paintScreen();
			drawMenu(5);
			break;

		default:
			break;
		}

		// Draw soft key hints
		drawFooter();
	}

	private final void drawFooter() {
		switch (screenState) {
		case 2:
		case 12:
		case 16:
		case 100:
			// Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the two icons in the bottom
			// corners of the 176 by 208 area.
			graphics.drawImage(okKeyImage, 0, 208, 36);
			graphics.drawImage(cancelKeyImage, 176, 208, 40);
			return;

		case 3:
			switch (stage) {
			case 0:
			case 7:
				drawArrow(0, 202, 1, 0xffea00, 9, false);
				return;
			case 3:
			case 10:
			case 11:
			case 12:
			case 102:
			case 103:
				graphics.drawImage(okKeyImage, 0, 208, 36);
				graphics.drawImage(cancelKeyImage, 176, 208, 40);
				return;
			case 4:
				graphics.drawImage(okKeyImage, 0, 208, 36);
				return;
			case 101:
			case 105:
				graphics.drawImage(cancelKeyImage, 176, 208, 40);
				return;
			case 104:
				// Example: cursorPos {3, 1} gives cell 16, which is in the list below, so only the
				// right-hand icon is drawn.
				cellIndex = cursorPos[0] * 5 + cursorPos[1];
				switch (cellIndex) {
				case 15:
				case 16:
				case 19:
				case 23:
				case 24:
				case 25:
				case 29:
				case 31:
				case 34:
				case 35:
				case 37:
				case 38:
				case 39:
				case 43:
				case 44:
					break;
				default:
					if (stage == 104) {
						graphics.drawImage(okKeyImage, 0, 208, 36);
					}
					break;
				}
				graphics.drawImage(cancelKeyImage, 176, 208, 40);
				return;
			default:
				return;
			}

		case 4:
			drawArrow(0, 200, 2, 0xffea00, 9, false);
			drawArrow(4, 200, 2, 0xffea00, 9, false);
			return;

		case 5:
		case 6:
		case 17:
			graphics.drawImage(okKeyImage, 0, 208, 36);
			return;

		case 10:
			graphics.drawImage(cancelKeyImage, 176, 208, 40);
			return;

		case 13:
			graphics.drawImage(cancelKeyImage, 176, 208, 40);
			return;

		default:
			break;
		}
	}

	private final void drawDialog() {
		int i = 0;

		if (screenState != 17 && screenState != 16) {
			if (screenState == 18 || screenState == 19) {
				graphics.setColor(0x000000);
				// Vertical black lines every 3 pixels dim the frame beneath the dialog; they are
				// drawn over it, not cleared.
				for (; i < 176; i += 3)
					graphics.drawLine(i, 0, i, 208);

				// The band is 2 * fontHeight + 43 tall, so it ends exactly on the red line drawn
				// at 66 + fontHeight + 3 + fontHeight + 25.
				graphics.fillRect(0, 51, 176, 15 + fontHeight + 5 - 2 + fontHeight
						+ 25);

				graphics.setColor(0xff0000);
				graphics.drawLine(0, 51, 176, 51);
				graphics.drawLine(0, 66 + fontHeight + 5 - 2 + fontHeight + 25, 176,
						66 + fontHeight + 5 - 2 + fontHeight + 25);
			}
		} else {
			clearScreen();
		}

		graphics.setColor(0x00ffff);

		if (screenState == 17) {
			graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 88,
					66, Graphics.HCENTER | Graphics.TOP);
		} else if (screenState == 18) {
			graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", 88,
					66, Graphics.HCENTER | Graphics.TOP);
		} else if (screenState == 19) {
			graphics.drawString("\u662f\u5426\u56de\u5230\u4e3b\u83dc\u5355\uff1f",
					88, 66, Graphics.HCENTER | Graphics.TOP);
		} else if (screenState == 16) {
			graphics.drawString("\u662f\u5426\u5220\u9664\u8fdb\u5ea6", 88, 51,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u5f00\u59cb\u65b0\u6e38\u620f?", 88,
					51 + fontHeight, Graphics.HCENTER | Graphics.TOP);
		}

		if (screenState == 16) {
			// Option rows sit at 66 + fontHeight + 5 and 66 + 2 * fontHeight + 5; with fontHeight
			// 12 that is y 83 and 95.
			graphics.drawString("\u91cd\u65b0\u5f00\u59cb", 88, 66 + fontHeight
					+ 5, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 66 + 2
					* fontHeight + 5, Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawString("\u662f", 88, 66 + fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u5426", 88, 66 + 2 * fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
		}

		// Only the selected row gets two blue rules, a dark fill and orange text; any other
		// dialogChoice leaves both rows unhighlighted.
		switch (dialogChoice) {
		case 0: // Yes
			graphics.setColor(0x0492fb);

			graphics.drawLine(0, 66 + fontHeight + 5 - 2, 176, 66 + fontHeight
					+ 5 - 2);
			graphics.drawLine(0, 66 + fontHeight + 5 - 2 + fontHeight, 176,
					66 + fontHeight + 5 - 2 + fontHeight);

			graphics.setColor(0x000080);

			graphics.fillRect(0, 66 + fontHeight + 5 - 2 + 1, 176,
					fontHeight - 1);

			graphics.setColor(0xff8040);

			if (screenState == 16) {
				// Drawing the same text again one pixel to the right makes the highlighted option
				// look bold.
				graphics.drawString("\u91cd\u65b0\u5f00\u59cb", 88,
						66 + fontHeight + 5, Graphics.HCENTER
								| Graphics.TOP);
				graphics.drawString("\u91cd\u65b0\u5f00\u59cb", 89,
						66 + fontHeight + 5, Graphics.HCENTER
								| Graphics.TOP);
				return;
			}
			graphics.drawString("\u662f", 88, 66 + fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u662f", 89, 66 + fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
			return;

		case 1: // No
			graphics.setColor(0x0492fb);

			graphics.drawLine(0, 66 + 2 * fontHeight + 5 - 1, 176, 66 + 2
					* fontHeight + 5 - 1);
			// dialogChoice is 1 in this case, so this rule lies at 66 + 3 * fontHeight + 3, the
			// bottom of the highlighted row.
			graphics.drawLine(0, 66 + 2 * dialogChoice
					* fontHeight + 5 - 2 + fontHeight, 176, 66 + 2
					* dialogChoice * fontHeight + 5 - 2 + fontHeight);

			graphics.setColor(0x000080);

			// The fill starts one pixel below the top rule and is fontHeight - 2 tall, so it stays
			// between the two rules.
			graphics.fillRect(0, 66 + 2 * fontHeight + 5 - 1 + 1, 176,
					fontHeight - 2);

			graphics.setColor(0xff8040);

			if (screenState == 16) {
				graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 66 + 2
						* fontHeight + 5, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 89, 66 + 2
						* fontHeight + 5, Graphics.HCENTER | Graphics.TOP);
				return;
			}
			graphics.drawString("\u5426", 88, 66 + 2 * fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("\u5426", 89, 66 + 2 * fontHeight + 5,
					Graphics.HCENTER | Graphics.TOP);
			break;

		default:
			break;
		}
	}

	/* Process movement input, collisions, and trigger level transitions. */
	private final void stepInDirection(int buttonMask) {
		// units[0] holds the player: index 1 is x, 2 is y and 3 is facing (0 up, 1 left, 2 down, 3
		// right), and facing changes even when the move is blocked.
		switch (buttonMask) {
		case 6: // Down
			units[0][3] = 2;
			// Stepping past row 6 starts a transition: previousRoom gets the old coords, coords[1] is
			// incremented afterwards by the postfix ++, and y is clamped to 6 before loadRoom(1).
			if (units[0][2] + 1 > 6) {
				previousRoom[0] = coords[0];
				previousRoom[1] = coords[1]++;
				units[0][2] = 6;
				loadRoom(1);
			} else if (tileBlocked(units[0][1],
					units[0][2] + 1) == 0) {
				if (findObjectAt(units[0][1],
						units[0][2] + 1, 0) == 0) {
					units[0][5] = 2;
					moveUnit(0);
				}
			} else if (stage == 0) {
				// A blocked move during stage 0 clears actionLatch.
				actionLatch = 0;
			}
			break;

		case 2: // Left
			units[0][3] = 1;
			if (units[0][1] - 1 < 0) {
				// The postfix decrement stores the old coords[0] in previousRoom before coords moves
				// one step left.
				previousRoom[0] = coords[0]--;
				previousRoom[1] = coords[1];
				units[0][1] = 0;
				loadRoom(1);
			} else if (tileBlocked(units[0][1] - 1,
					units[0][2]) == 0) {
				if (findObjectAt(units[0][1] - 1, units[0][2],
						0) == 0) {
					units[0][5] = 2;
					moveUnit(0);
				}
			} else if (stage == 0) {
				actionLatch = 0;
			}
			break;

		case 5: // Right
			units[0][3] = 3;
			if (units[0][1] + 1 > 6) {
				// Same as the left edge but with coords[0] increased; x is clamped back to 6.
				previousRoom[0] = coords[0]++;
				previousRoom[1] = coords[1];
				units[0][1] = 6;
				loadRoom(1);
			} else if (tileBlocked(units[0][1] + 1,
					units[0][2]) == 0) {
				if (findObjectAt(units[0][1] + 1, units[0][2],
						0) == 0) {
					units[0][5] = 2;
					moveUnit(0);
				}
			} else if (stage == 0) {
				actionLatch = 0;
			}
			break;

		case 1: // Up
			units[0][3] = 0;
			if (units[0][2] - 1 < 0) {
				previousRoom[0] = coords[0];
				// The old coords[1] goes into previousRoom, then coords[1] decreases for the area
				// above.
				previousRoom[1] = coords[1]--;
				units[0][2] = 0;
				loadRoom(1);
			} else if (tileBlocked(units[0][1],
					units[0][2] - 1) == 0) {
				if (findObjectAt(units[0][1],
						units[0][2] - 1, 0) == 0) {
					units[0][5] = 2;
					moveUnit(0);
				}
			} else if (stage == 0) {
				actionLatch = 0;
			}
			break;

		default:
			break;
		}
	}

    /*
     * Runs a Nokia full-screen game canvas whose key handler is a two-level state machine. screenState
     * picks the top-level screen: a six-row menu, help pages, a settings toggle, confirm dialogs, an
     * in-game menu, or the game itself. While screenState is 3, stage picks the in-game mode: walking,
     * a save prompt, bonus pages, an equipment grid or a map view. Key handling only changes shared
     * fields such as cursor, dialogChoice, stage, delay and animFrame, and calls helpers. The drawing
     * methods read those same fields later. returnState and savedStage remember where to go back when
     * a sub-screen closes.
     */
    /**
     * keyPressed only writes these fields and the drawing helpers only read them. Most int fields are
     * mode selectors whose legal values are the case labels in keyPressed.
     */

    /**
     * getGameAction maps the key to MIDP actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. Raw key
     * codes are checked first so that okKey can become FIRE, and backKey or -11 a back
     * action, before each action switch runs. Nothing is drawn here; handlers change state and
     * return.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = super.getGameAction(keyCode);
        switch (screenState) {
            case 1:
                // Keys are ignored until animFrame passes 5. After that the menu opens with the
                // cursor on row 1 when saveData[0] is nonzero, otherwise on row 0.
                if (this.animFrame > 5) {
                    if (this.saveData[0] == 0) {
                        this.cursor = 0;
                    } else {
                        this.cursor = 1;
                    }
                    this.actionLatch = 0;
                    screenState = 2;
                    this.delay = 70;
                    return;
                }
                return;
            case 2:
                // okKey confirms the current row. backKey or -11 switches to quit dialog 18
                // with choice 1 selected, and the action switch below still runs with the original
                // action.
                if (keyCode == this.okKey) {
                    gameAction = 8;
                    stopSounds();
                } else if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 18;
                    this.dialogChoice = 1;
                    stopSounds();
                }
                switch (gameAction) {
                    // LEFT and RIGHT move between rows 0 and 5 and stop at either end instead of
                    // wrapping.
                    case 2:
                        if (this.cursor > 0) {
                            this.cursor--;
                            return;
                        }
                        return;
                    case 5:
                        if (this.cursor < 5) {
                            this.cursor++;
                            return;
                        }
                        return;
                    case 8:
                        // returnState 2 tells help and settings to come back to this menu with
                        // delay 70. loadTitleImages runs because other screens may have released
                        // those images.
                        this.returnState = 2;
                        loadTitleImages();
                        this.actionLatch = 0;
                        playSound(4);
                        switch (this.cursor) {
                            case 0:
                                // Row 0: when saveData[0] is 0, slot 0 is applied at once.
                                // Otherwise dialog 16 asks first, with choice 1 (apply slot 1)
                                // preselected.
                                if (this.saveData[0] == 0) {
                                    cellIndex = 0;
                                    applySaveData();
                                    return;
                                }
                                screenState = 16;
                                this.dialogChoice = 1;
                                return;
                            case 1:
                                // Row 1 applies slot 1 only when saveData[0] is exactly 1; any
                                // other value falls back to slot 0.
                                if (this.saveData[0] == 1) {
                                    this.cellIndex = 1;
                                } else {
                                    this.cellIndex = 0;
                                }
                                applySaveData();
                                return;
                            case 2:
                                // Row 2 opens help screen 10 on page 0; row 3 opens settings
                                // screen 12; row 4 opens screen 13 with its animation reset; row 5
                                // opens the quit dialog.
                                this.cursor = 2;
                                this.animFrame = 0;
                                this.delay = 30;
                                this.cursorPos[2] = 0;
                                screenState = 10;
                                return;
                            case 3:
                                screenState = 12;
                                this.dialogChoice = 0;
                                this.cursor = 3;
                                return;
                            case 4:
                                this.cursor = 4;
                                this.animFrame = 0;
                                screenState = 13;
                                this.delay = 30;
                                return;
                            case 5:
                                screenState = 18;
                                this.dialogChoice = 1;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 3:
                // In walking stages 0 and 7, okKey opens in-game menu 100 on entry 0. The
                // same key press still falls into the stage handler below.
                if (keyCode == this.okKey && (this.stage == 0 || this.stage == 7)) {
                    screenState = 100;
                    this.dialogChoice = 0;
                }
                switch (this.stage) {
                    case 0:
                    case 7:
                        clearDirtyFlags();
                        if (this.trapState[1] == 2) {
                            this.trapState[1] = 0;
                        }
                        // Keys act only while units[0][5] is 1 or 6 and no earlier key is still
                        // latched. The latch is set here; the shortcut handlers clear it, except
                        // '5' and '9'.
                        if ((this.units[0][5] != 1 && this.units[0][5] != 6) || this.actionLatch != 0) {
                            return;
                        }
                        this.actionLatch = 1;
                        // Shortcut keys: '#', '*', '0', '5', '7', '9'
                        shortcutKeys:
                        switch (keyCode) {
                            // '#' saves the stage in savedStage and opens map view 103 on the
                            // current stage2. loadMap and loadStageGrid must run so the view has
                            // data for cursorPos[2].
                            case 35:
                                this.actionLatch = 0;
                                this.savedStage = this.stage;
                                this.cursorPos[2] = this.stage2;
                                this.stage = 103;
                                loadMap(this.cursorPos[2]);
                                loadStageGrid(this.cursorPos[2]);
                                break;
                            case 42:
                                this.actionLatch = 0;
                                this.savedStage = this.stage;
                                this.stage = 101;
                                break;
                            // '0' opens grid 102 and '*' (above) opens 101; both save the current
                            // stage in savedStage so back can restore it.
                            case 48:
                                this.actionLatch = 0;
                                this.savedStage = this.stage;
                                this.stage = 102;
                                break;
                            // '5' behaves like FIRE in the action switch below.
                            case 53:
                                gameAction = 8;
                                break;
                            // '7' calls launchMover(0) only when equipSlots[1] is nonzero, and
                            // always sets units[0][5] back to 1.
                            case 55:
                                if (this.equipSlots[1] != 0) {
                                    launchMover(0);
                                }
                                this.units[0][5] = 1;
                                this.actionLatch = 0;
                                break;
                            case 57:
                                // equipSlots[4] values 1 to 4 go straight to payment. Value 5 pays
                                // only when some unit from 1 to unitCount has units[i][4] > 0. Any
                                // other value, 0 included, does nothing.
                                switch (this.equipSlots[4]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        break;
                                    case 5:
                                        this.cellIndex = 0;
                                        for (int i = 1; i <= this.unitCount; i++) {
                                            if (this.units[i][4] > 0) {
                                                this.cellIndex++;
                                            }
                                        }
                                        if (this.cellIndex == 0) {
                                            break shortcutKeys;
                                        }
                                        break;
                                    default:
                                        break shortcutKeys;
                                }
                                // The price is skillCosts[equipSlots[4] - 1]. For example, gold 30
                                // with price 20 leaves gold 10 and starts stage 14, with the
                                // current stage stored in returnState. With gold below the price
                                // nothing changes.
                                if (this.gold >= this.skillCosts[this.equipSlots[4] - 1]) {
                                    this.gold -= this.skillCosts[this.equipSlots[4] - 1];
                                    if (this.gold < 0) {
                                        this.gold = 0;
                                    }
                                    this.returnState = this.stage;
                                    this.stage = 14;
                                    this.animFrame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        // Direction actions only arm a flag and record the action code; no
                        // movement happens in this method.
                        switch (gameAction) {
                            case 1:
                                this.upHeld = true;
                                this.autoActionCode = 1;
                                return;
                            case 2:
                                this.leftHeld = true;
                                this.autoActionCode = 2;
                                return;
                            case 5:
                                this.rightHeld = true;
                                this.autoActionCode = 5;
                                return;
                            case 6:
                                this.downHeld = true;
                                this.autoActionCode = 6;
                                return;
                            case 8:
                                // FIRE activates the cell next to units[0] in the direction
                                // units[0][3]. 0 decreases units[0][2], 1 decreases units[0][1], 2
                                // increases units[0][2] and 3 increases units[0][1]. For example,
                                // from (4,7) with direction 2 it activates (4,8).
                                switch (this.units[0][3]) {
                                    case 0:
                                        attackCell(this.units[0][1], this.units[0][2] - 1);
                                        return;
                                    case 1:
                                        attackCell(this.units[0][1] - 1, this.units[0][2]);
                                        return;
                                    case 2:
                                        attackCell(this.units[0][1], this.units[0][2] + 1);
                                        return;
                                    case 3:
                                        attackCell(this.units[0][1] + 1, this.units[0][2]);
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                return;
                        }
                    case 3:
                        // okKey confirms the current choice with a sound. backKey or -11
                        // confirm with choice 1 forced.
                        if (keyCode == this.okKey) {
                            playSound(4);
                            gameAction = 8;
                        }
                        if (keyCode == this.backKey || keyCode == -11) {
                            gameAction = 8;
                            this.dialogChoice = 1;
                        }
                        switch (gameAction) {
                            case 2:
                                this.dialogChoice = 0;
                                return;
                            case 5:
                                this.dialogChoice = 1;
                                return;
                            case 8:
                                // Confirming always restores units[0][4] from stats[0] first.
                                // Choice 0 saves and enters stage 22, whose drawing (returnState
                                // 3) then drops back to stage 0. Choice 1 returns to stage 0
                                // without saving.
                                this.units[0][4] = this.stats[0];
                                if (this.dialogChoice == 0) {
                                    saveGame();
                                    this.returnState = 3;
                                    this.stage = 22;
                                    clearDirtyFlags();
                                    return;
                                } else if (this.dialogChoice == 1) {
                                    this.stage = 0;
                                    return;
                                } else {
                                    return;
                                }
                            default:
                                return;
                        }
                    case 4:
                        // On the first exit, while hintSeen[4] is still 0, the game goes to
                        // bonus page 10 with hintIndex 4 so that page marks flag 4. Later exits
                        // return straight to stage 0.
                        if (gameAction == 8 || keyCode == this.okKey) {
                            playSound(4);
                            if (this.hintSeen[4] == 0) {
                                this.stage = 10;
                                this.hintIndex = 4;
                                return;
                            }
                            this.stage = 0;
                            return;
                        }
                        return;
                    case 10: {
                        // Only confirm or back keys close the page. hintSeen[hintIndex] is
                        // then set, and the loop counts set flags from the start until it reaches
                        // an unset one.
                        if (keyCode != this.okKey && gameAction != 8 && keyCode != this.backKey && keyCode != -11) {
                            return;
                        }
                        this.stage = 0;
                        this.hintSeen[this.hintIndex] = 1;
                        int i = 0;
                        int count = 0;
                        while (i < this.hintSeen.length && this.hintSeen[i] != 0) {
                            count++;
                            if (count == this.hintSeen.length) {
                                this.hintIndex = 10;
                            }
                            i++;
                        }
                        return;
                    }
                    case 12:
                        // Confirm or back records a collected item under stage2 * 100 + coords[0]
                        // * 10 + coords[1]; for example, map 2 at (3,4) gives key 234.
                        if (keyCode != this.okKey && gameAction != 8 && keyCode != this.backKey && keyCode != -11) {
                            return;
                        }
                        this.canCollect = true;
                        markItemCollected((this.stage2 * 100) + (this.coords[0] * 10) + this.coords[1]);
                        this.stage = 0;
                        return;
                    case 101:
                        // backKey, '*' and -11 act as FIRE, which returns to the stage saved in
                        // savedStage.
                        if (keyCode == this.backKey || keyCode == 42 || keyCode == -11) {
                            gameAction = 8;
                        }
                        switch (gameAction) {
                            // LEFT lowers equipSlots[4] to the nearest smaller value v >= 1 with
                            // flagValues[49 + v] set; cellIndex counts the values skipped. For
                            // example, from 4 with flagValues[52] = 0 and flagValues[51] = 1, the
                            // value drops by 2 to 2. It stays unchanged if no such value exists.
                            case 2:
                                playSound(4);
                                if (this.equipSlots[4] > 1) {
                                    this.cellIndex = 0;
                                    for (int i = this.equipSlots[4]; i > 1; i--) {
                                        if (this.flagValues[49 + i - 1] == 1) {
                                            this.equipSlots[4] -= this.cellIndex + 1;
                                            break;
                                        }
                                        this.cellIndex++;
                                    }
                                }
                                return;
                            case 5:
                                // RIGHT works the same way upward, checking flagValues[49 + v] for
                                // values up to 5. It only runs when the current value is between 1
                                // and 4.
                                if (this.equipSlots[4] > 0 && this.equipSlots[4] < 5) {
                                    playSound(4);
                                    this.cellIndex = 0;
                                    for (int i = this.equipSlots[4]; i < 5; i++) {
                                        if (this.flagValues[49 + i + 1] == 1) {
                                            this.equipSlots[4] += this.cellIndex + 1;
                                            break;
                                        }
                                        this.cellIndex++;
                                    }
                                    return;
                                }
                                return;
                            case 8:
                                this.stage = this.savedStage;
                                return;
                            default:
                                return;
                        }
                    case 102:
                        // backKey, '0' and -11 restore the saved stage, but the action switch
                        // below still runs with the original action.
                        if (keyCode == this.okKey) {
                            gameAction = 8;
                        } else if (keyCode == this.backKey || keyCode == 48 || keyCode == -11) {
                            this.stage = this.savedStage;
                        }
                        switch (gameAction) {
                            // UP and DOWN wrap cursorPos[1] through 0 to 4; LEFT and RIGHT wrap
                            // cursorPos[0] through 0 to 8.
                            case 1:
                                if (--this.cursorPos[1] < 0) {
                                    this.cursorPos[1] = 4;
                                    return;
                                }
                                return;
                            case 2:
                                if (--this.cursorPos[0] < 0) {
                                    this.cursorPos[0] = 8;
                                    return;
                                }
                                return;
                            case 5:
                                if (++this.cursorPos[0] > 8) {
                                    this.cursorPos[0] = 0;
                                    return;
                                }
                                return;
                            case 6:
                                if (++this.cursorPos[1] > 4) {
                                    this.cursorPos[1] = 0;
                                    return;
                                }
                                return;
                            case 8:
                                // FIRE opens detail stage 104 only for cells whose flagValues
                                // entry is nonzero. Cell 25 also plays sound 1.
                                if (this.flagValues[(this.cursorPos[0] * 5) + this.cursorPos[1]] != 0) {
                                    this.stage = 104;
                                    if ((this.cursorPos[0] * 5) + this.cursorPos[1] == 25) {
                                        playSound(1);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 103:
                        // backKey, '#' and -11 restore the saved stage; okKey acts as FIRE.
                        if (keyCode == this.backKey || keyCode == 35 || keyCode == -11) {
                            this.stage = this.savedStage;
                        } else if (keyCode == this.okKey) {
                            gameAction = 8;
                        }
                        switch (gameAction) {
                            case 2:
                                // Scrolling works only once flagValues[15] is nonzero. LEFT steps
                                // cursorPos[2] down, stops at 0, and reloads the map and grid.
                                if (this.flagValues[15] != 0) {
                                    this.cursorPos[2]--;
                                    if (this.cursorPos[2] < 0) {
                                        this.cursorPos[2] = 0;
                                    }
                                    loadMap(this.cursorPos[2]);
                                    loadStageGrid(this.cursorPos[2]);
                                    return;
                                }
                                return;
                            case 5:
                                if (this.flagValues[15] != 0 && this.cursorPos[2] < this.itemCount) {
                                    // RIGHT moves on only if the current map's pair in exploredBits
                                    // sums to nonzero, and caps the index at 9. For example, with
                                    // cursorPos[2] = 1 it checks entries 4 and 5. The map reloads
                                    // even when the index doesn't move.
                                    if (this.exploredBits[(this.cursorPos[2] * 2) + 2] + this.exploredBits[(this.cursorPos[2] * 2) + 3] != 0) {
                                        this.cursorPos[2]++;
                                        if (this.cursorPos[2] > 9) {
                                            this.cursorPos[2] = 9;
                                        }
                                    }
                                    loadMap(this.cursorPos[2]);
                                    loadStageGrid(this.cursorPos[2]);
                                    return;
                                }
                                return;
                            case 8:
                                // FIRE opens stage 105, which returns to 103 on FIRE, backKey or
                                // -11.
                                this.stage = 105;
                                return;
                            default:
                                return;
                        }
                    case 104:
                        if (keyCode == this.backKey || keyCode == -11) {
                            playSound(4);
                            this.stage = 102;
                        } else if (keyCode == this.okKey) {
                            gameAction = 8;
                        }
                        switch (gameAction) {
                            case 8:
                                // The cells listed below can't be equipped. Cells 0 to 14 store
                                // cell + 1 into equipSlots[cell / 5], so cell 7 sets equipSlots[1]
                                // to 8; cells from 15 up store into equipSlots[3].
                                this.cellIndex = (this.cursorPos[0] * 5) + this.cursorPos[1];
                                switch (this.cellIndex) {
                                    case 15:
                                    case 16:
                                    case 19:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 29:
                                    case 31:
                                    case 34:
                                    case 35:
                                    case 37:
                                    case 38:
                                    case 39:
                                    case 43:
                                    case 44:
                                        return;
                                    default:
                                        if (this.cellIndex < 15) {
                                            this.equipSlots[this.cellIndex / 5] = this.cellIndex + 1;
                                        } else {
                                            this.equipSlots[3] = this.cellIndex + 1;
                                            if (this.equipSlots[3] == 19 && this.chestState[0] == 0) {
                                                this.chestState[0] = 0;
                                            }
                                        }
                                        // Stage 22 with returnState 104 makes drawEquipCompleted
                                        // show its banner and then reopen grid 102.
                                        this.returnState = 104;
                                        this.stage = 22;
                                        return;
                                }
                            default:
                                return;
                        }
                    case 105:
                        if (keyCode == this.backKey || keyCode == -11) {
                            gameAction = 8;
                        }
                        if (gameAction == 8) {
                            this.stage = 103;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 4:
                // Only okKey closes this screen; the scroll animation counters are reset so
                // the next scroll starts from the top.
                if (keyCode == this.okKey) {
                    startStage();
                    this.scrollLineCount = 0;
                    this.scrollFirstLine = 0;
                    return;
                }
                return;
            case 5:
                // The key is ignored while latched or while animFrame is below 5, unless it is
                // okKey. It then opens dialog 6 with choice 0 and delay 300.
                if ((this.actionLatch != 0 || this.animFrame < 5) && keyCode != this.okKey) {
                    return;
                }
                this.actionLatch = 1;
                screenState = 6;
                this.animFrame = 0;
                this.dialogChoice = 0;
                this.delay = 300;
                clearDirtyFlags();
                return;
            case 6:
                if (keyCode == this.okKey) {
                    playSound(4);
                    gameAction = 8;
                }
                switch (gameAction) {
                    case 1:
                        this.dialogChoice = 0;
                        return;
                    case 6:
                        this.dialogChoice = 1;
                        return;
                    case 8:
                        // Choice 0 applies slot 1. Choice 1 returns to the menu with the cursor on
                        // row 1 and the title images reloaded.
                        if (this.dialogChoice == 0) {
                            this.cellIndex = 1;
                            applySaveData();
                            return;
                        } else if (this.dialogChoice == 1) {
                            this.delay = 70;
                            screenState = 2;
                            loadTitleImages();
                            this.cursor = 1;
                            this.actionLatch = 0;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 10:
                // Back returns to returnState (2 from the menu, 100 from the in-game menu),
                // putting the cursor back on row 2. Delay 70 is set only when returning to the
                // menu.
                if (keyCode == this.backKey || keyCode == -11) {
                    screenState = this.returnState;
                    if (this.returnState == 2) {
                        this.delay = 70;
                    }
                    this.animFrame = 0;
                    this.actionLatch = 0;
                    this.dialogChoice = 1;
                    this.cursor = 2;
                }
                switch (gameAction) {
                    case 1:
                        // There are helpLines.length / 5 + 1 pages, and adding pageCount - 1
                        // modulo pageCount steps back one page. With 12 lines there are 3 pages,
                        // so from page 0 UP gives (0 + 2) % 3 = 2 and DOWN gives 1.
                        this.cursorPos[2] = (this.cursorPos[2] + (this.helpLines.length / 5)) % ((this.helpLines.length / 5) + 1);
                        this.upArrowPressed = 1;
                        return;
                    case 6:
                        this.cursorPos[2] = (this.cursorPos[2] + 1) % ((this.helpLines.length / 5) + 1);
                        this.downArrowPressed = 1;
                        return;
                    default:
                        return;
                }
            case 12:
                // Back returns to returnState with the cursor on row 3. FIRE or okKey
                // toggles soundEnabled with a sound.
                if (keyCode == this.backKey || keyCode == -11) {
                    screenState = this.returnState;
                    if (this.returnState == 2) {
                        this.delay = 70;
                    }
                    this.actionLatch = 0;
                    this.dialogChoice = 2;
                    this.cursor = 3;
                } else if (keyCode == this.okKey) {
                    gameAction = 8;
                }
                switch (gameAction) {
                    case 8:
                        playSound(4);
                        this.soundEnabled = !this.soundEnabled;
                        return;
                    default:
                        return;
                }
            case 13:
                // Only backKey or -11 leave this screen. They reset its animation counters and
                // return to the menu.
                if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 2;
                    this.delay = 70;
                    this.scrollFirstLine = 0;
                    this.scrollLineCount = 0;
                    this.animFrame = 0;
                    this.actionLatch = 0;
                    return;
                }
                return;
            case 16:
                if (keyCode == this.okKey) {
                    playSound(4);
                    gameAction = 8;
                } else if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 2;
                    loadTitleImages();
                    this.dialogChoice = 1;
                }
                switch (gameAction) {
                    case 1:
                        this.dialogChoice = 0;
                        return;
                    case 6:
                        this.dialogChoice = 1;
                        return;
                    case 8:
                        // Choice 0 runs resetGame, which saves the cleared progress, then applies
                        // slot 0. Choice 1 applies slot 1 and leaves the existing data untouched.
                        if (this.dialogChoice == 0) {
                            resetGame();
                            this.cellIndex = 0;
                        } else {
                            this.cellIndex = 1;
                        }
                        applySaveData();
                        return;
                    default:
                        return;
                }
            case 17:
                if (keyCode == this.okKey) {
                    gameAction = 8;
                }
                switch (gameAction) {
                    case 1:
                        this.dialogChoice = 0;
                        return;
                    case 6:
                        this.dialogChoice = 1;
                        return;
                    case 8:
                        // Choice 0 sets soundEnabled and choice 1 clears it. Both then go to
                        // screen 1 with sound 0 and delay 300.
                        if (this.dialogChoice == 0) {
                            this.soundEnabled = true;
                        } else if (this.dialogChoice == 1) {
                            this.soundEnabled = false;
                        }
                        screenState = 1;
                        loadTitleImages();
                        playSound(0);
                        this.delay = 300;
                        this.animFrame = 0;
                        return;
                    default:
                        return;
                }
            case 18:
                if (keyCode == this.okKey) {
                    gameAction = 8;
                } else if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 2;
                    loadTitleImages();
                    this.dialogChoice = 0;
                }
                switch (gameAction) {
                    case 1:
                        this.dialogChoice = 0;
                        return;
                    case 6:
                        this.dialogChoice = 1;
                        return;
                    case 8:
                        // Choice 0 calls destroyApp(true) and drops the midlet reference. A
                        // MIDletStateChangeException is ignored and the screen stays as it is.
                        // Choice 1 returns to the menu.
                        if (this.dialogChoice == 0) {
                            try {
                                this.midlet.destroyApp(true);
                                this.midlet = null;
                                return;
                            } catch (MIDletStateChangeException e) {
                                return;
                            }
                        } else if (this.dialogChoice == 1) {
                            screenState = 2;
                            this.dialogChoice = 0;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            case 19:
                // Back returns to in-game menu 100 on entry 3. Choice 0 goes to the top menu with
                // the cursor on row 1; any other choice returns to 100.
                if (keyCode == this.okKey) {
                    gameAction = 8;
                } else if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 100;
                    this.dialogChoice = 3;
                }
                switch (gameAction) {
                    case 1:
                        this.dialogChoice = 0;
                        return;
                    case 6:
                        this.dialogChoice = 1;
                        return;
                    case 8:
                        if (this.dialogChoice == 0) {
                            screenState = 2;
                            loadTitleImages();
                            this.delay = 70;
                            this.cursor = 1;
                            return;
                        }
                        screenState = 100;
                        this.dialogChoice = 3;
                        return;
                    default:
                        return;
                }
            case 100:
                // Back resumes the game (screen 3, delay 150). UP and DOWN move through entries 0
                // to 3 and stop at either end.
                if (keyCode == this.okKey) {
                    gameAction = 8;
                } else if (keyCode == this.backKey || keyCode == -11) {
                    screenState = 3;
                    this.delay = 150;
                    this.dialogChoice = 0;
                }
                switch (gameAction) {
                    case 1:
                        if (this.dialogChoice > 0) {
                            this.dialogChoice--;
                            return;
                        } else {
                            this.dialogChoice = 0;
                            return;
                        }
                    case 6:
                        if (this.dialogChoice < 3) {
                            this.dialogChoice++;
                            return;
                        } else {
                            this.dialogChoice = 3;
                            return;
                        }
                    case 8:
                        playSound(4);
                        // returnState 100 makes help and settings come back to this menu. Entry 0
                        // resumes the game, 1 opens help page 0, 2 opens settings and 3 opens
                        // dialog 19.
                        this.returnState = 100;
                        switch (this.dialogChoice) {
                            case 0:
                                this.delay = 150;
                                screenState = 3;
                                return;
                            case 1:
                                this.animFrame = 0;
                                this.delay = 30;
                                this.cursor = 2;
                                this.cursorPos[2] = 0;
                                screenState = 10;
                                return;
                            case 2:
                                screenState = 12;
                                this.cursorPos[2] = 0;
                                this.cursor = 3;
                                this.dialogChoice = 0;
                                return;
                            case 3:
                                screenState = 19;
                                this.delay = 30;
                                this.dialogChoice = 1;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Loads each of the three images only while its field is null, so repeated calls on screen
     * changes cost nothing once loaded. An exception is swallowed, leaving the failed field and
     * any later null ones still null.
     */
    private void loadTitleImages() {
        try {
            if (this.title0Image == null) {
                this.title0Image = Image.createImage("/title0.png");
            }
            if (this.title1Image == null) {
                this.title1Image = Image.createImage("/title1.png");
            }
            if (this.footerImage == null) {
                this.footerImage = Image.createImage("/rm.png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Nulls the three images so loadTitleImages will load them again on next use.
     */
    private void releaseTitleImages() {
        if (this.title0Image != null) {
            this.title0Image = null;
        }
        if (this.title1Image != null) {
            this.title1Image = null;
        }
        if (this.footerImage != null) {
            this.footerImage = null;
        }
    }

    /**
     * Sets starting values: stage2 0, level 1, gold and experience 0, five equipSlots, 55
     * flagValues, 20 exploredBits and 8 hintSeen flags. It then sets flagValues 45 and 47 to 1 and
     * saves at once, so the cleared state persists. The arrays must already exist with at least
     * those lengths.
     */
    private void resetGame() {
        int z;
        this.stage2 = STAGE2_LEVEL1;
        this.level = 1;
        this.experience = 0;
        this.gold = 0;
        for (z = 0; z < 5; z++) {
            this.equipSlots[z] = 0;
        }
        for (z = 0; z < 55; z++) {
            this.flagValues[z] = 0;
        }
        this.flagValues[45] = 1;
        this.flagValues[47] = 1;
        this.coords[0] = 0;
        this.coords[1] = 0;
        for (z = 0; z < 20; z++) {
            this.exploredBits[z] = 0;
        }
        for (z = 0; z < 8; z++) {
            this.hintSeen[z] = 0;
        }
        this.itemCount = 0;
        saveGame();
    }

    /**
     * Draws the selected cell's 9x9 icon from itemIconImage at x offset cell * 9 (cell 7 starts at
     * 63). It then draws the cell's name in blue (255) at (53,61), anchored top-left (20), and its
     * help label wrapped from (12,31) at width 100. It also clears actionLatch.
     */
    private void drawItemDetail() {
        int z = (this.cursorPos[0] * 5) + this.cursorPos[1];
        drawSprite(this.itemIconImage, 40, 62, z * 9, 0, 9, 9, 20, 0, 1);
        this.graphics.setColor(255);
        this.graphics.drawString(this.itemNames[z], 53, 61, 20);
        drawWrappedText(this.infoTexts[z], 12, 31, 100);
        this.actionLatch = 0;
    }

    /**
     * Loads every fixed image, including /m0.png to /m4.png into enemyImages. The first failure
     * stops loading and is ignored, leaving that field and all later ones unset.
     */
    private void loadImages() {
        int i;
        try {
            this.heroImage = Image.createImage("/xion.png");
            this.numberImage = Image.createImage("/num.png");
            this.itemIconImage = Image.createImage("/itemImg.png");
            this.bossImage = Image.createImage("/boss.png");
            this.enemyImages = new Image[5];
            for (i = 0; i < this.enemyImages.length; i++) {
                this.enemyImages[i] = Image.createImage(new StringBuffer().append("/m").append(i).append(".png").toString());
            }
            this.statusLabelImage = Image.createImage("/ststr.png");
            this.okKeyImage = Image.createImage("/okkey.png");
            this.cancelKeyImage = Image.createImage("/bkkey.png");
            this.tileImage = Image.createImage("/game.png");
            this.logo1Image = Image.createImage("/logo1.png");
            this.logo2Image = Image.createImage("/logo2.png");
            this.splash2Image = Image.createImage("/sina.png");
            this.logo3Image = Image.createImage("/logo3.png");
            this.backImage = Image.createImage("/back.png");
        } catch (Exception e) {
        }
    }

    /**
     * Below frame 20000 the endingLines list scrolls. Frames 20000 to 20008 draw logo3Image centred
     * (anchor 3) on a white box and advance one frame per call. After that the screen switches to
     * 1, logo3Image is dropped and the title images are loaded.
     */
    private void drawEnding() {
        paintScreen();
        if (this.animFrame < 20000) {
            drawScrollList(this.endingLines, 157, 51, 6);
        } else if (this.animFrame < 20000 || this.animFrame > 20008) {
            screenState = 1;
            this.logo3Image = null;
            loadTitleImages();
            this.animFrame = 0;
        } else {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(28, 51, 119, 105);
            this.graphics.drawImage(this.logo3Image, 88, 104, 3);
            this.animFrame++;
        }
    }

    /**
     * returnState 104 draws a centred banner in a white box, plays sound 4, calls pauseFor(8)
     * and reopens grid 102. returnState 3 draws save dialog 1 and returns to walking stage 0. Any
     * other value leaves stage unchanged.
     */
    private void drawEquipCompleted() {
        if (this.returnState == 104) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(58, 96, 60, this.fontHeight + 2);
            this.graphics.setColor(0);
            playSound(4);
            this.graphics.drawString("-\u88c5\u914d\u5b8c\u6210-", 88, 98, 17);
            pauseFor(8);
            this.stage = 102;
        } else if (this.returnState == 3) {
            drawSaveDialog(1);
            this.stage = 0;
        }
    }

    /*
     * A tile-based game screen whose updateState method branches on the stage field once per frame,
     * then draws onto the shared graphics object and moves units. Each stage shows one view: the map,
     * a battle, a dialog or a menu panel. The units array holds every actor: row 0 is the player and
     * rows 1 to unitCount are the others. Handlers move the game on by assigning stage directly or by
     * calling pauseFor, and most of them reset actionLatch. Owned items are kept in flagValues by
     * item id; the map, item and dialog screens all read it, and showItemDialog writes it.
     */

	/**
	 * Called once per frame; it draws the current stage and advances it, so every branch must
	 * redraw what it needs.
	 */
	private void updateState() {
		// When flagValues[37] is 1, the player regains one hit point per frame while cursor is 2,
		// up to the maximum stats[0].
		switch (flagValues[37]) {
		case 0:
			break;
		case 1:
			if (units[0][4] < stats[0] && cursor == 2) {
				units[0][4]++;
			}
			break;
		}
		switch (stage) {
		case 0: // normal map state
			paintScreen();
			renderFrame();
			switch (levelUpPending) {
			case 0:
				// A status effect costs 2 hit points per frame unless the item stored as 34 in
				// slot 3 is equipped.
				if (eventFlags[1] == 1 && equipSlots[3] != 34) {
					units[0][4] -= 2;
				}
				// roughly half the time, update each active unit
				if (unitCount > 0) {
					for (int unit = 1; unit <= unitCount; ++unit) {
						// The random test passes on about half the frames, so units move at about
						// half the player's rate.
						if (units[unit][4] > 0 && (units[unit][5] == 1 || units[unit][5] == 8) && Math.abs(random.nextInt()) % 2 == 1) {
							updateUnit(unit);
						}
					}
				}
				advanceMovers();
				drawSidePanel();
				// health bars of the active units
				graphics.setColor(16711680);
				for (int unit = 1; unit <= unitCount; ++unit) {
					if (units[unit][4] > 0) {
						// Health bar length is hit points in tenths of the unit's maximum; 50 of
						// 100 gives 5, so the loop adds dots for bars 1 to 4 after the first dot.
						graphics.drawRect(33 + units[unit][1] * 15, 35 + units[unit][2] * 15, 1, 1);
						for (int bar = 1; bar < units[unit][4] * 10
								/ unitStats[units[unit][0] - 1][0]; ++bar) {
							graphics.drawRect(33 + bar + units[unit][1] * 15 - 2, 35 + units[unit][2] * 15, 1, 1);
						}
					}
				}
				resolveTile();
				// hintIndex indexes hintTexts, so hints stop at 10; a pending event moves to
				// stage 10, which shows that hint.
				if (hintIndex < 10) {
					if (hintPending) {
						stage = 10;
						hintPending = false;
					}
					drawEventHints();
				}
				break;
			case 1:
				drawSidePanel();
				actionLatch = 1;
				++levelUpPending;
				break;
			case 2:
				drawSidePanel();
				++levelUpPending;
				// Step 2 shows the level-up label above the player and queues scene 8 through
				// pauseFor.
				drawSprite(heroImage, 33 + units[0][1] * 15, 56 + units[0][2] * 15, heroFrames[9][0], heroFrames[9][1],
						heroFrames[9][2], heroFrames[9][3], 3, 0, 5);
				drawOutlinedText("升级", 33 + units[0][1] * 15 + 10, 56 + units[0][2] * 15, 20, 16777215, 16711680);
				actionLatch = 1;
				pauseFor(8);
				break;
			case 3:
				drawSidePanel();
				actionLatch = 0;
				drawSprite(heroImage, 33 + units[0][1] * 15, 56 + units[0][2] * 15, heroFrames[9][0], heroFrames[9][1],
						heroFrames[9][2], heroFrames[9][3], 3, 0, 5);
				drawOutlinedText("升级", 33 + units[0][1] * 15 + 10, 56 + units[0][2] * 15, 20, 16777215, 16711680);
				units[0][4] = stats[0];
				levelUpPending = 0;
				break;
			}
			break;
		case 2:
			paintScreen();
			changeLevel();
			break;
		case 3: // save dialog state
			drawSaveDialog(0);
			break;
		case 4: // item dialog state
			showItemDialog();
			break;
		case 6: // battle entry state, plays the animation then sets up the encounter
			// Frames 0 to 5 flash the board black and white, frames 6 to 9 only wait, and frame 10
			// redraws the board and enters the encounter stage 7.
			switch (animFrame) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if (animFrame % 2 == 0) {
					graphics.setColor(0);
				}
				else {
					graphics.setColor(16777215);
				}
				graphics.fillRect(28, 51, 105, 106);
				// Facing 3 reuses sprite row 1 (3 - 3/3*2), shifts x by one and passes 1 instead
				// of 0 as the second-to-last argument; facings 0 to 2 use their own rows.
				drawSprite(heroImage, 35 + units[0][3] / 3 + units[0][1] * 15,
						58 + units[0][2] * 15,
						heroFrames[units[0][3] - units[0][3] / 3 * 2][0],
						heroFrames[units[0][3] - units[0][3] / 3 * 2][1],
						heroFrames[units[0][3] - units[0][3] / 3 * 2][2],
						heroFrames[units[0][3] - units[0][3] / 3 * 2][3], 3,
						units[0][3] / 3, 5);
				++animFrame;
				// The boss setup runs on every flash frame but writes the same values each time,
				// so repeating it is harmless; hit points are bossStats[boss][0] times 100.
				units[1][0] = 10 + stage2 / 2;
				units[1][1] = 3;
				units[1][2] = 2;
				units[1][3] = 2;
				units[1][4] = bossStats[stage2 / 2][0] * 100;
				units[1][5] = 1;
				// Boss 2 leaves moveDelta as it was; the others start moving with the step (-1,
				// 1).
				switch (stage2 / 2) {
				case 0:
				case 1:
				case 3:
				case 4:
					moveDelta[0] = -1;
					moveDelta[1] = 1;
					break;
				}
				unitCount = 1;
				movers[0][1] = 0;
				enemyCount = 2;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
				++animFrame;
				break;
			case 10:
				// Stage 7 before the drawing, so renderFrame draws the boss through animateBoss
				// as on every later frame of the fight.
				stage = 7;
				drawBossRoom();
				renderFrame();
				checkEvents();
				drawSprite(heroImage, 35 + units[0][3] / 3 + units[0][1] * 15,
						58 + units[0][2] * 15,
						heroFrames[units[0][3] - units[0][3] / 3 * 2][0],
						heroFrames[units[0][3] - units[0][3] / 3 * 2][1],
						heroFrames[units[0][3] - units[0][3] / 3 * 2][2],
						heroFrames[units[0][3] - units[0][3] / 3 * 2][3], 3,
						units[0][3] / 3, 5);
				animCounter = 0;
				units[0][5] = 1;
				actionLatch = 0;
				break;
			}
			break;
		case 7: // encounter state, the enemy's behaviour depends on the level
			paintScreen();
			drawBossRoom();
			renderFrame();
			// Boss 1 wanders on about half the frames, boss 3 chases, boss 4 runs updateAi, and
			// bosses 0 and 2 rely on advanceMovers alone.
			switch (stage2 / 2) {
			case 1:
				if (units[1][5] == 1) {
					if (Math.abs(random.nextInt()) % 2 == 0) {
						wander();
					}
				}
				break;
			case 3:
				if (units[1][5] == 1) {
					chase();
				}
				break;
			case 4:
				updateAi();
				break;
			}
			advanceMovers();
			drawSidePanel();
			drawHealthBar();
			resolveTile();
			actionLatch = 0;
			break;
		case 8:
			// animFrame is incremented after the switch, so frame 0 shows the defeat message,
			// frame 1 draws nothing here and frame 2 ends the battle.
			switch (animFrame) {
			case 0:
				drawPanelBorder();
				graphics.setColor(16777215);
				// Boss rewards are item ids 45 to 49; the icon x is 9 times the id because icons
				// are 9 px apart in the strip.
				graphics.drawString("杀死" + itemNames[45 + stage2 / 2], 82, 81, 17);
				drawSprite(itemIconImage, 82, 101, 9 * (45 + stage2 / 2), 0, 9, 9, 17, 0, 2);
				pauseFor(7);
				break;
			case 2:
				// stage2 of 8 or 9 gives boss 4, the last one, so the ending starts instead of a
				// return to the map.
				if (stage2 / 2 == 4) {
					// last level beaten: show the ending
					screenState = 7;
					try {
						// If the logo image fails to load, the exception is ignored and logo3Image
						// keeps its earlier value.
						logo3Image = Image.createImage("/logo3.png");
					}
					catch (Exception e) {
					}
					endingStep = 1;
					endingTimer = 0;
					animFrame = 0;
					delay = 30;
					// Returns past the ++animFrame below, so the ending's scroll starts on its frame 0.
					return;
				}
				// Otherwise tile (3, 3) is set to 5, the map stage resumes with no other units,
				// and the game is saved.
				tileMap[3][3] = 5;
				stage = 0;
				unitCount = 0;
				drawBoard();
				delay = 150;
				saveGame();
				break;
			}
			++animFrame;
			break;
		case 10: // hint message state
			drawPanelBorder();
			drawWrappedText(hintTexts[hintIndex], 10, 21, 95);
			break;
		case 12:
			// Event key is level*100 + x*10 + y; level 3 at (2, 4) gives 324, which stays unique
			// while both coordinates are below 10.
			drawEventPanel(stage2 * 100 + coords[0] * 10 + coords[1]);
			break;
		case 13:
			stage = 0;
			actionLatch = 0;
			units[0][5] = 1;
			pauseFor(5);
			break;
		case 14:
			playSpecialMove();
			break;
		case 22:
			drawEquipCompleted();
			break;
		case 101: // status, item and map panels
		case 102:
		case 103:
			paintScreen();
			drawPanel();
			break;
		case 104:
			paintScreen();
			drawItemDetail();
			break;
		case 105:
			paintScreen();
			drawMapLegend();
			break;
		}
	}

	private void showItemDialog() {
		// the tile the player is facing
		switch (units[0][3]) {
		case 0:
			cellIndex = tileMap[units[0][2] - 1][units[0][1]];
			break;
		case 1:
			cellIndex = tileMap[units[0][2]][units[0][1] - 1];
			break;
		case 2:
			cellIndex = tileMap[units[0][2] + 1][units[0][1]];
			break;
		case 3:
			cellIndex = tileMap[units[0][2]][units[0][1] + 1];
			break;

		}
		// mark the item on that tile as obtained
		flagValues[cellIndex - 50] = 1;
		// Tile 65 additionally calls markRoomExplored.
		if (cellIndex == 65) {
			markRoomExplored();
		}
		drawPanelBorder();
		graphics.setColor(13038073);
		graphics.fillRoundRect(74, 81, 11, 11, 4, 4);
		drawSprite(itemIconImage, 75, 82, 9 * (cellIndex - 50), 0, 9, 9, 20, 0, 2);
		graphics.setColor(16777215);
		
		graphics.drawString(itemNames[cellIndex - 50], 82, 98, 17);
		graphics.setColor(299771);
		graphics.drawRoundRect(82 - fontHeight - 5, 122, 2 * charWidth + 10 + 4,
				fontHeight + 1, 7, 7);
		graphics.setColor(16777215);
		graphics.drawString("确定", 82, 124, 17);
		actionLatch = 0;
	}

	/**
	 * Page 0 draws both labels in grey and then redraws the selected one in cyan inside a frame;
	 * page 1 confirms and queues scene 7.
	 */
	private void drawSaveDialog(int page) {
		drawPanelBorder();
		graphics.setColor(16777215);
		switch (page) {
		case 0:
			graphics.drawString("-生命恢复了-", 82, 104, 33);
			switch (dialogChoice) {
			case 0:
				graphics.setColor(299771);
				graphics.drawRoundRect(73 - 2 * charWidth - 2, 123,
						2 * charWidth + 4, fontHeight, 7, 7);
				break;
			case 1:
				graphics.setColor(299771);
				graphics.drawRoundRect(90, 123, 4 + 2 * charWidth, fontHeight, 7, 7);
				break;
			}
			graphics.setColor(12632256);
			graphics.drawString("保存", 73, 124, 24);
			graphics.drawString("返回", 93, 124, 20);
			if (dialogChoice == 0) {
				graphics.setColor(65535);
				graphics.drawString("保存", 73, 124, 24);
			} else if (dialogChoice == 1) {
				graphics.setColor(65535);
				graphics.drawString("返回", 93, 124, 20);
			}
			break;
		case 1:
			graphics.setColor(16777215);
			graphics.drawString("-保存成功-", 82, 101, 17);
			pauseFor(7);
			break;
		}
		actionLatch = 0;
	}

	private void changeLevel() {
		renderFrame();
		drawSprite(heroImage, 35 + units[0][1] * 15, 58 + units[0][2] * 15,
				heroFrames[units[0][3] - units[0][3] / 3 * 2][0],
				heroFrames[units[0][3] - units[0][3] / 3 * 2][1],
				heroFrames[units[0][3] - units[0][3] / 3 * 2][2],
				heroFrames[units[0][3] - units[0][3] / 3 * 2][3], 3,
				units[0][3] / 3, 5);
		// levelDirection 0 goes back one level and 1 goes forward one level; both reload the level
		// before the grid, map and board are rebuilt.
		switch (levelDirection) {
		case 0:
			--stage2;
			loadMap(stage2);
			break;
		case 1:
			++stage2;
			// When hintSeen[7] is clear, entering a new level sets the hint to 7, so hint 7 can
			// appear.
			if (hintSeen[7] == 0) {
				hintIndex = 7;
			}
			if (stage2 >= itemCount) {
				itemCount = stage2;
			}
			loadMap(stage2);
			break;
		}
		loadStageGrid(stage2);
		loadRoom(0);
		drawBoard();
		clearDirtyFlags();
		stage = 0;
		actionLatch = 0;
		// The dirty flags are cleared and bannerFrames restarts at 0 with showCityBanner set, so the new
		// level starts from a fresh state.
		showCityBanner = true;
		bannerFrames = 0;
	}

	private void clearDirtyFlags() {
		dirtyBoard = false;
		dirtyPanel = false;
		dirtyStatus = false;
		dirtyMap = false;
	}

	private void drawPanel() {
		int offsetX = 0;
		int offsetTop = 0;
		switch (stage) {
		case 101: // status panel
			graphics.setColor(0);
			graphics.drawString("状　态", 88, 53, 17);
			graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
			drawSprite(heroImage, 53, 52 + fontHeight + 10 + 15,
					heroFrames[2 + blinkPhase * 3][0],
					heroFrames[2 + blinkPhase * 3][1],
					heroFrames[2 + blinkPhase * 3][2],
					heroFrames[2 + blinkPhase * 3][3], 3, 0, 5);
			graphics.setColor(8454143);
			graphics.fillRoundRect(47, 52 + fontHeight + 2, 11, 11, 5, 5);
			graphics.fillRoundRect(47, 52 + fontHeight + 2 + 27 + 10, 11, 11, 5, 5);
			graphics.fillRoundRect(33, 52 + fontHeight + 2 + 15, 11, 11, 5, 5);
			graphics.fillRoundRect(62, 52 + fontHeight + 2 + 15, 11, 11, 5, 5);
			graphics.setColor(255);
			graphics.drawRoundRect(47, 52 + fontHeight + 2, 11, 11, 5, 5);
			graphics.drawRoundRect(47, 52 + fontHeight + 2 + 27 + 10, 11, 11, 5, 5);
			graphics.drawRoundRect(33, 52 + fontHeight + 2 + 15, 11, 11, 5, 5);
			graphics.drawRoundRect(62, 52 + fontHeight + 2 + 15, 11, 11, 5, 5);
			// icons of the equipped items around the player
			for (int slot = 0; slot < 4; ++slot) {
				if (equipSlots[slot] != 0) {
					switch (slot) {
					case 0:
						offsetX = 6;
						offsetTop = 34;
						break;
					case 1:
						offsetX = 35;
						offsetTop = 34;
						break;
					case 2:
						offsetX = 20;
						offsetTop = 19;
						break;
					case 3:
						offsetX = 20;
						offsetTop = 56;
						break;
					}
					drawSprite(itemIconImage, 28 + offsetX, 51 + offsetTop, 9 * (equipSlots[slot] - 1), 0, 9, 9, 20, 0, 2);
				}
			}
			graphics.setColor(0);
			graphics.fillRoundRect(30, 130, 49, 27, 7, 7);
			graphics.setColor(8454143);
			graphics.drawRoundRect(30, 130, 49, 27, 7, 7);
			for (int row = 0; row < 7; ++row) {
				drawSprite(statusLabelImage, 82, 69 + row * 13, 22 * row, 0, 22, 10, 20, 0, 1);
			}
			drawNumber(level, 79, 20);
			// From level 99 the second value is shown as the fixed number 999.
			if (level < 99) {
				drawNumber(experience, 79, 33);
			}
			else {
				drawNumber(999, 79, 33);
			}
			drawSprite(numberImage, 122, 84, 50, 0, 7, 7, 20, 0, 2);
			drawNumber(999, 103, 33);
			drawNumber(units[0][4], 79, 46);
			drawNumber(stats[0], 103, 46);
			drawSprite(numberImage, 122, 97, 50, 0, 7, 7, 20, 0, 2);
			drawNumber(gold, 79, 59);
			drawSprite(numberImage, 122, 110, 50, 0, 7, 7, 20, 0, 2);
			drawNumber(10, 103, 59);
			cellIndex = 0;
			// The shown attack adds the weapon bonus (slot 0 ids 1 to 5 index weaponBonus from 0)
			// and the bow bonus (slot 1 from id 6); defence adds the armour bonus (slot 2 from
			// id 11).
			if (equipSlots[0] != 0) {
				cellIndex += weaponBonus[equipSlots[0] - 1];
			}
			if (equipSlots[1] != 0) {
				cellIndex += bowBonus[equipSlots[1] - 6];
			}
			drawNumber(stats[1] + cellIndex, 79, 72);
			cellIndex = 0;
			if (equipSlots[2] != 0) {
				cellIndex = armorBonus[equipSlots[2] - 11];
			}
			drawNumber(stats[2] + cellIndex, 79, 85);
			drawSprite(statusLabelImage, 30, 118, 154, 0, 22, 10, 20, 0, 1);
			// the equipped special move and its level, if any
			if (equipSlots[4] > 0) {
				graphics.setColor(16711680);
				graphics.drawString(skillNames[equipSlots[4] - 1], 55, 138, 17);
				drawNumber(skillCosts[equipSlots[4] - 1], 79, 98);
				drawArrow(31, 142, 2, 16776960, 5, false);
				drawArrow(73, 142, 3, 16776960, 5, false);
			}
			else {
				graphics.setColor(16711680);
				graphics.drawString("无绝招", 55, 138, 17);
				drawNumber(0, 79, 98);
			}
			break;
		case 102: // item panel
			graphics.setColor(0);
			graphics.drawString("物　品", 88, 53, 17);
			graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
			graphics.setColor(16728002);
			graphics.drawRect(69, 71, 36, 10);
			graphics.setColor(16613639);
			graphics.drawRect(34, 83, 34, 58);
			graphics.setColor(433919);
			graphics.drawRect(70, 83, 70, 46);
			graphics.setColor(56580);
			graphics.drawRect(70, 131, 70, 10);
			cellIndex = 0;
			for (int row = 0; row < 5; ++row) {
				// Item id is col * 5 + row, so each grid column holds five consecutive ids; column
				// 2, row 3 is id 13, with its icon at x = 117.
				for (int col = 0; col < 9; ++col) {
					if (flagValues[col * 5 + row] != 0) {
						++cellIndex;
						drawSprite(itemIconImage, 35 + col * 12, 84 + row * 12, 9 * (col * 5 + row), 0, 9, 9, 20, 0, 1);
						// circle the equipped items
						if (equipSlots[0] == col * 5 + row + 1 || equipSlots[1] == col * 5 + row + 1
								|| equipSlots[2] == col * 5 + row + 1 || equipSlots[3] == col * 5 + row + 1) {
							graphics.setColor(16711680);
							graphics.drawArc(35 + col * 12 - 2, 84 + row * 12 - 2, 6, 6, 0, 360);
							graphics.setColor(16776960);
							graphics.drawArc(35 + col * 12 - 2 + 1, 84 + row * 12 - 2 + 1, 4, 4, 0, 360);
						}
					}
				}
				// Ids 45 to 49 are outside the 9 by 5 grid; they are counted here, and 46, 48 and
				// 49 are drawn in the top strip at 9 times their id.
				if (flagValues[45 + row] != 0) {
					++cellIndex;
				}
			}
			if (flagValues[46] != 0) {
				drawSprite(itemIconImage, 70, 72, 414, 0, 9, 9, 20, 0, 2);
			}
			if (flagValues[48] != 0) {
				drawSprite(itemIconImage, 83, 72, 432, 0, 9, 9, 20, 0, 2);
			}
			if (flagValues[49] != 0) {
				drawSprite(itemIconImage, 95, 72, 441, 0, 9, 9, 20, 0, 2);
			}
			// selection frame
			graphics.setColor(255, 0, 0);
			graphics.drawRect(34 + 12 * cursorPos[0], 83 + 12 * cursorPos[1], 11, 11);
			break;
		case 103: // map panel
			graphics.setColor(0);
			graphics.drawString("地　图", 88, 53, 17);
			graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
			graphics.setColor(0);
			graphics.fillRect(28, 52 + fontHeight + 5, 77, 77);
			graphics.setColor(16776705);
			graphics.drawRect(28, 52 + fontHeight + 5, 77, 77);
			graphics.drawRect(107, 52 + fontHeight + 5, 41, 26);
			graphics.drawRect(107, 100, 41, 49);
			if (flagValues[15] != 0) {
				drawNumber(cursorPos[2] + 1, 88, 1 + fontHeight + 5 + 3);
				graphics.setColor(255);
				graphics.drawString(cityNames[cursorPos[2]], 128, 52 + fontHeight + 5 + 3 + 10, 17);
				if (cursorPos[2] == 0) {
					// The left arrow appears for every level after 0, and the right arrow appears
					// until the highest reached level.
					if (cursorPos[2] != itemCount) {
						drawArrow(110 + 32 + blinkPhase, 52 + fontHeight + 5 + 3 + 10 + fontHeight / 2 - 3, 3,
								16711680, 7, false);
					}
				}
				else {
					drawArrow(110 - blinkPhase, 52 + fontHeight + 5 + 3 + 10 + fontHeight / 2 - 3, 2,
							16711680, 7, false);
					if (cursorPos[2] != itemCount) {
						drawArrow(110 + 32 + blinkPhase, 52 + fontHeight + 5 + 3 + 10 + fontHeight / 2
								- 3, 3,
								16711680, 7, false);
					}
				}
			}
			else {
				graphics.setColor(0);
				graphics.drawString("地名", 128, 52 + fontHeight + 5 + 3 + 10 - 5, 17);
			}
			graphics.setColor(0);
			graphics.drawString("剩 余", 128, 102, 17);
			graphics.drawString("道 具", 128, 102 + fontHeight, 17);
			// draw map
			if (flagValues[15] != 0) {
				for (int col = 0; col < 5; ++col) {
					for (int row = 0; row < 5; ++row) {
						if (exploredRooms[row][col] == 1) {
							drawMap(col, row);
							// The player marker blinks because it is drawn only in phase 0, and
							// only when the selected level is the current one; it moves 2 px
							// inside a 15-px cell for each tile step.
							if (coords[1] == row && coords[0] == col && stage2 == cursorPos[2] && blinkPhase == 0) {
								drawSprite(tileImage, 29 + col * 15 + units[0][1] * 2, 73 + row * 15 + units[0][2] * 2, objectFrames[42][0],
										objectFrames[42][1], objectFrames[42][2], objectFrames[42][3], 3, 0, 2);
							}
						}
					}
				}
			}
			else {
				graphics.setColor(16777215);
				graphics.drawString("-无地图-", 66, 106, 17);
			}
			// count the items of the selected level not yet obtained
			cellIndex = 0;
			// Level 2 starts at levelItems index 7 with 4 entries, so ids 1, 11, 18 and 24 are
			// checked; the ten ranges cover all 45 entries.
			for (int item = 0; item < levelItemRanges[1][cursorPos[2]]; ++item) {
				if (flagValues[levelItems[levelItemRanges[0][cursorPos[2]] + item]] == 0) {
					++cellIndex;
				}
			}
			if (flagValues[15] != 0) {
				drawNumber(cellIndex, 91, 51 + fontHeight + fontHeight + 4);
			}
			break;
		}
	}

	/**
	 * Each legend row is fontHeight below the previous one; the colored squares and marker sit at
	 * x 64, 5 px below each row's top so they line up with the text.
	 */
	private void drawMapLegend() {
		graphics.setColor(0);
		graphics.drawString("地图说明", 88, 53, 17);
		graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
		graphics.drawString("　：驿站", 88, 52 + fontHeight + 2, 17);
		graphics.drawString("　：水井", 88, 52 + fontHeight + 2 + fontHeight, 17);
		graphics.drawString("　：高僧", 88, 52 + fontHeight + 2 + fontHeight + fontHeight, 17);
		graphics.drawString("　：路人", 88, 52 + fontHeight + 2 + fontHeight + fontHeight + fontHeight, 17);
		graphics.drawString("　：玩家", 88, 52 + fontHeight + 2 + fontHeight
				+ fontHeight + fontHeight + fontHeight, 17);
		graphics.setColor(16711680);
		graphics.fillRect(64, 52 + fontHeight + 2 + 5, 4, 4);
		graphics.setColor(16776960);
		graphics.fillRect(64, 52 + fontHeight + 2 + fontHeight + 5, 4, 4);
		graphics.setColor(255);
		graphics.fillRect(64, 52 + fontHeight + 2 + fontHeight + fontHeight + 5, 4, 4);
		graphics.setColor(12583040);
		graphics.fillRect(64, 52 + fontHeight + 2 + fontHeight
				+ fontHeight + fontHeight + 5, 4, 4);
		drawSprite(tileImage, 64, 52 + fontHeight + 2 + fontHeight + fontHeight
				+ fontHeight + fontHeight + 5, objectFrames[42][0], objectFrames[42][1],
				objectFrames[42][2], objectFrames[42][3], 20, 0, 2);
	}

    /*
     * Runs the tile logic of a grid game on a full-screen FullCanvas. The unit in units[0] stands on a
     * 7 by 7 tileMap. tileBlocked decides whether a target cell may be entered, returning 1 to block
     * and 0 to allow, and may change the board while it does so. resolveTile then acts on the tile the
     * unit stands on. Both methods report through shared fields such as stage, actionLatch,
     * flagValues, equipSlots and units, so callers read those after each call. Event boxes pair
     * drawEventPanel, which picks text from flags, with markItemCollected, which sets those flags
     * while canCollect is armed.
     */

    /**
     * Handles the tile under units[0], then applies two global checks, death and level-up,
     * whatever the tile was.
     */
    private void resolveTile()
    {
        switch(tileMap[units[0][2]][units[0][1]])
        {
        // Tiles 4 and 5 react only in mode 3; levelDirection is the tile code minus 4, so tile 4
        // leads back one level and tile 5 forward one level.
        case 4:
        case 5:
            if(units[0][5] == 3)
            {
                levelDirection = tileMap[units[0][2]][units[0][1]] - 4;
                animFrame = 0;
                stage = 2;
                clearDirtyFlags();
            } else
            {
                actionLatch = 0;
            }
            break;

        // Tile 6 slides the unit one more cell along its facing, but only in mode 1 and only
        // without item 22, the same item that lets tileBlocked treat tile 6 as floor.
        case 6:
            if(equipSlots[3] == 22 || units[0][5] != 1)
                break;
            // Stops at the board edge before any index is read: facing 1 at column 6 would need
            // column 7, so the latch is cleared instead.
            if(units[0][3] == 3 && units[0][1] - 1 < 0 || units[0][3] == 1 && units[0][1] + 1 > 6 || units[0][3] == 2 && units[0][2] - 1 < 0 || units[0][3] == 0 && units[0][2] + 1 > 6)
            {
                actionLatch = 0;
                break;
            }
            // Reads the cell ahead: facing 0 reads row+1, 1 reads column+1, 2 reads row-1 and 3
            // reads column-1.
            switch(units[0][3])
            {
            case 0:
                cellIndex = tileMap[units[0][2] + 1][units[0][1]];
                break;

            case 1:
                cellIndex = tileMap[units[0][2]][units[0][1] + 1];
                break;

            case 2:
                cellIndex = tileMap[units[0][2] - 1][units[0][1]];
                break;

            case 3:
                cellIndex = tileMap[units[0][2]][units[0][1] - 1];
                break;
            }
            // Codes 1 and 2 end the slide; any other code lets the unit step onto that cell, and
            // the latch is set to 1.
            switch(cellIndex)
            {
            case 1:
            case 2:
                actionLatch = 0;
                break;

            default:
                switch(units[0][3])
                {
                case 0:
                    units[0][2]++;
                    break;

                case 1:
                    units[0][1]++;
                    break;

                case 2:
                    units[0][2]--;
                    break;

                case 3:
                    units[0][1]--;
                    break;
                }
                actionLatch = 1;
                break;
            }
            break;

        // Tile 19 plays sound 7 and opens stage 3 only when acted on in mode 3.
        case 19:
            if(units[0][5] == 3)
            {
                playSound(7);
                actionLatch = 1;
                stage = 3;
                clearDirtyFlags();
                dialogChoice = 0;
            } else
            {
                actionLatch = 0;
            }
            break;

        // Tile 34 hurts once, guarded by trapState[1], and sets the mode to 9. It takes a sixth of
        // max HP, then a quarter of what is left: with max 100 and 50 HP, 50-16=34, then 34-8=26.
        case 34:
            if(units[0][5] == 1 && trapState[1] == 0)
            {
                trapState[1] = 1;
                units[0][5] = 9;
                units[0][4] -= stats[0] / 6;
                // On death HP is clamped to 0 and screen state 5 takes over, with the current
                // stage kept in returnState; the delay is 400 on death and 150 on survival.
                if(units[0][4] <= 0)
                {
                    drawUnit(0);
                    actionLatch = 1;
                    returnState = stage;
                    screenState = 5;
                    dialogChoice = 0;
                    animFrame = 0;
                    drawBoard();
                    delay = 400;
                    units[0][4] = 0;
                } else
                {
                    units[0][4] -= units[0][4] / 4;
                    delay = 150;
                    actionLatch = 1;
                }
            } else
            {
                actionLatch = 0;
            }
            break;

        case 38:
            if(units[0][5] == 3)
            {
                // The flag index comes from stage2: with stage2 at 5 it reads flagValues[47]. A
                // flag of 0 opens stage 6; a flag of 1 leads forward one level, but only while
                // stage2 is below 9.
                switch(flagValues[45 + stage2 / 2])
                {
                case 0:
                    stage = 6;
                    clearDirtyFlags();
                    animFrame = 0;
                    break;

                case 1:
                    if(stage2 < 9)
                    {
                        levelDirection = 1;
                        animFrame = 0;
                        stage = 2;
                        clearDirtyFlags();
                    }
                    break;
                }
            }
            break;

        // Tiles 42 and 43 are one-use pickups. 42 restores a third of max HP, capped at the max
        // (max 90 and HP 70 gives 100, clamped to 90); 43 restores full HP.
        case 42:
        case 43:
            if(units[0][5] == 3)
            {
                if(tileMap[units[0][2]][units[0][1]] == 42)
                {
                    units[0][4] += stats[0] / 3;
                    if(units[0][4] > stats[0])
                        units[0][4] = stats[0];
                } else
                {
                    units[0][4] = stats[0];
                }
                playSound(7);
                actionLatch = 1;
                stage = 13;
                clearDirtyFlags();
                // The message box is drawn straight into graphics. x 82 is the centre of the
                // panel's inner area (33 + 98/2), and anchor 33 is HCENTER|BOTTOM.
                drawPanelBorder();
                graphics.setColor(0xffffff);
                switch(tileMap[units[0][2]][units[0][1]])
                {
                case 42:
                    graphics.drawString("\u8089\u5305\u5B50", 82, 101, 33);
                    graphics.drawString("-\u52A030%\u751F\u547D-", 82, 101 + fontHeight, 33);
                    break;

                case 43:
                    graphics.drawString("\u706B\u817F\u8089", 82, 101, 33);
                    graphics.drawString("-100%\u751F\u547D-", 82, 101 + fontHeight, 33);
                    break;
                }
                // Setting the cell to 0 makes the pickup happen once; tileBlocked already lets
                // the unit step onto 42 and 43.
                tileMap[units[0][2]][units[0][1]] = 0;
                pauseFor(5);
            }
            break;
        }
        // Runs after every tile, so HP at or below 0 from any source leads to screen state 5 and
        // returns before the level-up check.
        if(units[0][4] <= 0)
        {
            actionLatch = 1;
            returnState = stage;
            screenState = 5;
            drawBoard();
            dialogChoice = 0;
            animFrame = 0;
            delay = 400;
            return;
        }
        // Experience of 999 or more gives a level and sets the counter back to 0. Max HP becomes
        // level*9+10, for example 55 at level 5, and the other two stats come from getLevelAttack
        // and getLevelDefense.
        if(experience >= 999)
        {
            levelUpPending = 1;
            playSound(7);
            experience = 0;
            if(++level > 99)
                level = 99;
            stats[0] = level * 9 + 10;
            stats[1] = getLevelAttack();
            stats[2] = getLevelDefense();
            return;
        }
        // In mode 1 the latch ends at 0 here, whatever the case above set, unless one of the early
        // returns was taken.
        if(units[0][5] == 1)
            actionLatch = 0;
    }

    /**
     * Returns 1 when (x, y) lies outside the 7 by 7 board, for example (7, 3) or (0, -1), and 0
     * otherwise.
     */
    private static int outOfBounds(int x, int y)
    {
        if(x < 0 || x > 6 || y < 0 || y > 6)
            return 1;
        return 0;
    }

    /**
     * Returns 1 when the unit may not enter (x, y) and 0 when it may. Several codes change the
     * board, stage or mode even while they block, so a single probe can change state.
     */
    private int tileBlocked(int x, int y)
    {
        // Off-board cells block before tileMap is indexed, which keeps the array reads in range.
        if(outOfBounds(x, y) == 1)
            return 1;
        switch(tileMap[y][x])
        {
        case 39:
        case 44:
        case 45:
        case 46:
        case 47:
        case 200:
        case 201:
        case 202:
        case 203:
        case 16:
        case 17:
        case 20:
        case 21:
        case 22:
        case 1:
        case 2:
        case 31:
            return 1;

        // Tiles 40 and 48 always block; outside stage 14 they also switch to stage 12 and call
        // clearDirtyFlags.
        case 40:
        case 48:
            if(stage == 14)
                return 1;
            else
                stage = 12;
            clearDirtyFlags();
            return 1;

        // Tile 3 always blocks. With item 19 and chestState[0] still 0, it becomes tile 49 and the
        // state is recorded, so the sound plays once; tile 49 is then walkable through the default
        // branch.
        case 3:
            if(equipSlots[3] == 19)
            {
                switch(chestState[0])
                {
                case 0:
                    playSound(4);
                    tileMap[y][x] = 49;
                    chestState[0] = 1;
                    break;

                case 1:
                    break;
                }
                return 1;
            } else
            {
                return 1;
            }

        case 6:
            if(equipSlots[3] == 22)
                return 0;
            else
                return 1;

        case 7:
            if(equipSlots[3] == 18)
                return 0;
            else
                return 1;

        case 9:
        case 10:
            if(equipSlots[3] == 33)
                return 0;
            else
                return 1;

        // Tiles 11 to 14 are one-way: each admits only a facing equal to its code minus 11 (tile
        // 13 admits facing 2), unless item 42 is held.
        case 11:
        case 12:
        case 13:
        case 14:
            if(units[0][3] == tileMap[y][x] - 11)
            {
                return 0;
            } else
            {
                if(equipSlots[3] == 42)
                    return 0;
                else
                    return 1;
            }

        case 41:
        case 35:
            if(equipSlots[3] == 27)
                return 0;
            else
                return 1;

        // With item 28 the cell is cleared to 0, but this probe still blocks; the next probe finds
        // floor.
        case 32:
            if(equipSlots[3] == 28)
                tileMap[y][x] = 0;
            return 1;

        // With item 41, tile 30 is walkable only if pushBlock manages to shift it; if the shift
        // fails, the cell blocks.
        case 30:
            if(equipSlots[3] == 41)
                return pushBlock(x, y) == 0 ? 1 : 0;
            else
                return 1;

        // With item 21, each probe moves the tile one step, 36 to 37 and 37 to 0 (38 becomes 0 at
        // once), and sets the mode to 4; the probe blocks either way.
        case 36:
        case 37:
            if(equipSlots[3] == 21)
            {
                playSound(2);
                units[0][5] = 4;
                tileMap[y][x]++;
                if(tileMap[y][x] == 38)
                    tileMap[y][x] = 0;
            }
            return 1;

        // Each of tiles 24 to 29 reads its own flag, five slots apart: tile 24 reads
        // flagValues[19] and tile 26 reads flagValues[29]. A set flag removes the tile, but this
        // probe still blocks.
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
            if(flagValues[19 + (tileMap[y][x] - 24) * 5] == 1)
            {
                playSound(6);
                tileMap[y][x] = 0;
            }
            return 1;

        // Pickups 42 and 43 are walkable so that resolveTile can use them up.
        case 42:
        case 43:
            return 0;

        // Codes 50 to 99 block and, while flagValues[code-50] is 0, open stage 4 (code 57 checks
        // flagValues[7]); codes 100 and above are walkable.
        default:
            if(tileMap[y][x] > 49 && tileMap[y][x] < 100)
            {
                if(flagValues[tileMap[y][x] - 50] == 0)
                {
                    actionLatch = 1;
                    stage = 4;
                    clearDirtyFlags();
                }
                return 1;
            } else
            if(tileMap[y][x] >= 100)
                return 0;
            break;
        }
        // Codes not listed above, such as 0, 4, 5, 19, 34, 38 and 49, are walkable.
        return 0;
    }

    // Tries to shift the block at (x, y) into an empty neighbouring cell; returns 1 if it moved.
    private int pushBlock(int x, int y)
    {
        // The target comes from the facing. For facings 0 and 2 the row is y+facing-1 (y-1 or
        // y+1); for 1 and 3 the column is x+facing-2 (x-1 or x+1). The block is written there as
        // 30 and its old cell is cleared.
        switch(units[0][3])
        {
        default:
            break;

        case 0:
            if(y - 1 < 0)
                break;
        // fall through

        case 2:
            if(y + 1 > 6)
                break;
            if(tileMap[(y + units[0][3]) - 1][x] == 0)
            {
                tileMap[(y + units[0][3]) - 1][x] = 30;
                tileMap[y][x] = 0;
                return 1;
            }
            break;

        case 1:
            if(x - 1 < 0)
                break;
        // fall through

        case 3:
            if(x + 1 <= 6 && tileMap[y][(x + units[0][3]) - 2] == 0)
            {
                tileMap[y][(x + units[0][3]) - 2] = 30;
                tileMap[y][x] = 0;
                return 1;
            }
            break;
        }
        return 0;
    }

    /**
     * Draws a framed box with an icon and the text for eventId. For most events a gating flag of 0
     * gives an opening line; once it is 1, a second flag, the one markItemCollected sets, chooses
     * between the before and after lines.
     */
    private void drawEventPanel(int eventId)
    {
        graphics.setColor(0);
        graphics.fillRect(28, 57, 105, 99);
        graphics.setColor(0xffffff);
        graphics.drawRect(29, 58, 102, 96);
        // The five events that also set equipSlots[4] in markItemCollected use icon row 37; all
        // other events use row 36.
        if(eventId == 142 || eventId == 341 || eventId == 512 || eventId == 600 || eventId == 900)
            drawSprite(tileImage, 31, 43, objectFrames[37][0], objectFrames[37][1], objectFrames[37][2], objectFrames[37][3], 20, 0, 2);
        else
            drawSprite(tileImage, 31, 43, objectFrames[36][0], objectFrames[36][1], objectFrames[36][2], objectFrames[36][3], 20, 0, 2);
        // Offsets (5, 19) place the text at (33, 70), wrapped to 100 pixels. An eventId with no
        // case still draws the box and icon.
        switch(eventId)
        {
        case 11:
            drawWrappedText(infoTexts[45], 5, 19, 100);
            break;

        case 20:
            drawWrappedText(infoTexts[46], 5, 19, 100);
            break;

        case 42:
            // Example: flagValues[16] at 0 shows infoTexts[47]; once it is 1, flagValues[5] at 0
            // shows entry 48 and at 1 shows entry 49.
            switch(flagValues[16])
            {
            case 0:
                drawWrappedText(infoTexts[47], 5, 19, 100);
                break;

            case 1:
                if(flagValues[5] == 0)
                    drawWrappedText(infoTexts[48], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[49], 5, 19, 100);
                break;
            }
            break;

        case 134: 
            switch(flagValues[46])
            {
            case 0:
                drawWrappedText(infoTexts[53], 5, 19, 100);
                break;

            case 1:
                if(flagValues[17] == 0)
                    drawWrappedText(infoTexts[54], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[55], 5, 19, 100);
                break;
            }
            break;

        case 142: 
            switch(flagValues[0])
            {
            case 0:
                drawWrappedText(infoTexts[50], 5, 19, 100);
                break;

            case 1:
                if(flagValues[50] == 0)
                    drawWrappedText(infoTexts[51], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[52], 5, 19, 100);
                break;
            }
            break;

        case 222: 
            switch(flagValues[23])
            {
            case 0:
                drawWrappedText(infoTexts[56], 5, 19, 100);
                break;

            case 1:
                if(flagValues[1] == 0)
                    drawWrappedText(infoTexts[57], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[58], 5, 19, 100);
                break;
            }
            break;

        case 230: 
            drawWrappedText(infoTexts[59], 5, 19, 100);
            break;

        case 324: 
            // Event 324 has no gating flag; flagValues[20] alone picks between two lines.
            if(flagValues[20] == 0)
                drawWrappedText(infoTexts[63], 5, 19, 100);
            else
                drawWrappedText(infoTexts[64], 5, 19, 100);
            break;

        case 332: 
            switch(flagValues[25])
            {
            case 0:
                drawWrappedText(infoTexts[60], 5, 19, 100);
                break;

            case 1:
                if(flagValues[21] == 0)
                    drawWrappedText(infoTexts[61], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[62], 5, 19, 100);
                break;
            }
            break;

        case 341: 
            switch(flagValues[1])
            {
            case 0:
                drawWrappedText(infoTexts[65], 5, 19, 100);
                break;

            case 1:
                if(flagValues[51] == 0)
                    drawWrappedText(infoTexts[66], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[67], 5, 19, 100);
                break;
            }
            break;

        case 412: 
            switch(flagValues[30])
            {
            case 0:
                drawWrappedText(infoTexts[68], 5, 19, 100);
                break;

            case 1:
                if(flagValues[28] == 0)
                    drawWrappedText(infoTexts[69], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[70], 5, 19, 100);
                break;
            }
            break;

        case 511: 
            drawWrappedText(infoTexts[71], 5, 19, 100);
            break;

        case 512: 
            switch(flagValues[2])
            {
            case 0:
                drawWrappedText(infoTexts[72], 5, 19, 100);
                break;

            case 1:
                if(flagValues[52] == 0)
                    drawWrappedText(infoTexts[73], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[74], 5, 19, 100);
                break;
            }
            break;

        case 600: 
            switch(flagValues[3])
            {
            case 0:
                drawWrappedText(infoTexts[75], 5, 19, 100);
                break;

            case 1:
                if(flagValues[53] == 0)
                    drawWrappedText(infoTexts[76], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[77], 5, 19, 100);
                break;
            }
            break;

        case 630: 
            // Event 630's second flag is flagValues[3], which gates event 600, so collecting at
            // 630 opens 600. 813 and 900 are linked the same way through flagValues[4], 704 and
            // 810 through flagValues[37], and 222 and 341 through flagValues[1].
            switch(flagValues[31])
            {
            case 0:
                drawWrappedText(infoTexts[78], 5, 19, 100);
                break;

            case 1:
                if(flagValues[3] == 0)
                    drawWrappedText(infoTexts[79], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[80], 5, 19, 100);
                break;
            }
            break;

        case 704: 
            switch(flagValues[38])
            {
            case 0:
                drawWrappedText(infoTexts[82], 5, 19, 100);
                break;

            case 1:
                if(flagValues[37] == 0)
                    drawWrappedText(infoTexts[83], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[84], 5, 19, 100);
                break;
            }
            break;

        case 741: 
            drawWrappedText(infoTexts[81], 5, 19, 100);
            break;

        case 810: 
            switch(flagValues[37])
            {
            case 0:
                drawWrappedText(infoTexts[85], 5, 19, 100);
                break;

            case 1:
                if(flagValues[42] == 0)
                    drawWrappedText(infoTexts[86], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[87], 5, 19, 100);
                break;
            }
            break;

        case 813: 
            switch(flagValues[43])
            {
            case 0:
                drawWrappedText(infoTexts[88], 5, 19, 100);
                break;

            case 1:
                if(flagValues[4] == 0)
                    drawWrappedText(infoTexts[89], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[90], 5, 19, 100);
                break;
            }
            break;

        case 900: 
            switch(flagValues[4])
            {
            case 0:
                drawWrappedText(infoTexts[91], 5, 19, 100);
                break;

            case 1:
                if(flagValues[54] == 0)
                    drawWrappedText(infoTexts[92], 5, 19, 100);
                else
                    drawWrappedText(infoTexts[93], 5, 19, 100);
                break;
            }
            break;

        case 940: 
            // Like 324, event 940 reads a single flag with no gate.
            if(flagValues[14] == 0)
                drawWrappedText(infoTexts[94], 5, 19, 100);
            else
                drawWrappedText(infoTexts[95], 5, 19, 100);
            break;
        }
    }

    /**
     * Sets the second flag that drawEventPanel reads for the same eventId, but only when the
     * gating flag is 1, the target flag is still 0 and canCollect is true. Text-only events such
     * as 11, 20, 230, 511 and 741 change nothing.
     */
    private void markItemCollected(int eventId)
    {
        switch(eventId)
        {
        case 42: 
            switch(flagValues[16])
            {
            case 1:
                if(flagValues[5] == 0 && canCollect)
                {
                    flagValues[5] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 134: 
            switch(flagValues[46])
            {
            case 1:
                if(flagValues[17] == 0 && canCollect)
                {
                    flagValues[17] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 142: 
            switch(flagValues[0])
            {
            case 1:
                if(flagValues[50] == 0 && canCollect)
                {
                    flagValues[50] = 1;
                    // The five icon-37 events also store in equipSlots[4] which of them was
                    // collected last: 142 sets 1, 341 sets 2, 512 sets 3, 600 sets 4 and 900 sets
                    // 5.
                    equipSlots[4] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 222: 
            switch(flagValues[23])
            {
            case 1:
                if(flagValues[1] == 0 && canCollect)
                {
                    flagValues[1] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 324: 
            // Event 324 has no gating flag, so only canCollect and flagValues[20] decide.
            if(flagValues[20] == 0 && canCollect)
            {
                flagValues[20] = 1;
                canCollect = false;
            }
            break;

        case 332: 
            switch(flagValues[25])
            {
            case 1:
                if(flagValues[21] == 0 && canCollect)
                {
                    flagValues[21] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 341: 
            switch(flagValues[1])
            {
            case 1:
                if(flagValues[51] == 0 && canCollect)
                {
                    flagValues[51] = 1;
                    equipSlots[4] = 2;
                    canCollect = false;
                }
                break;
            }
            break;

        case 412: 
            switch(flagValues[30])
            {
            case 1:
                if(flagValues[28] == 0 && canCollect)
                {
                    flagValues[28] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 512: 
            switch(flagValues[2])
            {
            case 1:
                if(flagValues[52] == 0 && canCollect)
                {
                    flagValues[52] = 1;
                    equipSlots[4] = 3;
                    canCollect = false;
                }
                break;
            }
            break;

        case 600: 
            switch(flagValues[3])
            {
            case 1:
                if(flagValues[53] == 0 && canCollect)
                {
                    flagValues[53] = 1;
                    equipSlots[4] = 4;
                    canCollect = false;
                }
                break;
            }
            break;

        case 630: 
            switch(flagValues[31])
            {
            case 1:
                if(flagValues[3] == 0 && canCollect)
                {
                    // Sets the flag that gates event 600.
                    flagValues[3] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 704: 
            switch(flagValues[38])
            {
            case 1:
                if(flagValues[37] == 0 && canCollect)
                {
                    flagValues[37] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 810: 
            switch(flagValues[37])
            {
            case 1:
                if(flagValues[42] == 0 && canCollect)
                {
                    flagValues[42] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 813: 
            switch(flagValues[43])
            {
            case 1:
                if(flagValues[4] == 0 && canCollect)
                {
                    flagValues[4] = 1;
                    canCollect = false;
                }
                break;
            }
            break;

        case 900: 
            switch(flagValues[4])
            {
            case 1:
                if(flagValues[54] == 0 && canCollect)
                {
                    flagValues[54] = 1;
                    equipSlots[4] = 5;
                    canCollect = false;
                }
                break;
            }
            break;

        case 940: 
            if(flagValues[14] == 0 && canCollect)
            {
                flagValues[14] = 1;
                canCollect = false;
            }
            break;
        }
    }

    // Draws the message in lines of (width / charWidth) characters each.
    private void drawWrappedText(String message, int xOff, int yOff, int width)
    {
        // Characters per line: width 100 with charWidth 12 gives 8. width must be at least
        // charWidth, or the count is 0 and any non-empty message reaches the division by it below.
        int i = width / charWidth;
        // Text is black only for screen state 3 at stage 104 and white otherwise.
        if(screenState == 3 && stage == 104)
            graphics.setColor(0);
        else
            graphics.setColor(0xffffff);
        // A message that fits is drawn in one call at (28+xOff, 51+yOff), where anchor 20 is
        // TOP|LEFT. This branch appends without clearing, so it needs textBuffer to be empty on
        // entry.
        if(message.length() <= i)
        {
            textBuffer.append(message);
            graphics.drawString(textBuffer.toString(), 28 + xOff, 51 + yOff, 20);
        } else
        {
            textBuffer.delete(0, i);
            int j = 0;
            // Line j takes characters j*i up to j*i+i, and the last line takes what remains, each
            // line fontHeight lower. With 8 per line, a 20-character message draws 0-7, 8-15 and
            // 16-19 on three lines.
            do
            {
                if(j > message.length() / i)
                    break;
                // Deleting the first i characters empties the buffer, because no line holds more
                // than i.
                textBuffer.delete(0, i);
                if(message.length() - j * i > i)
                    textBuffer.append(message.substring(j * i, j * i + i));
                else
                    textBuffer.append(message.substring(j * i));
                graphics.drawString(textBuffer.toString(), 28 + xOff, 51 + yOff + j * fontHeight, 20);
                j++;
            } while(true);
        }
        // Deletes the characters left in the buffer, so the next call starts with an empty buffer.
        textBuffer.delete(0, textBuffer.length());
    }

    /**
     * Draws a filled rounded box with three nested outlines, each inset one pixel with a smaller
     * corner radius. The fill spans x 33 to 131 and y 67 to 145, and callers draw their text over
     * it afterwards.
     */
    private void drawPanelBorder()
    {
        graphics.setColor(128);
        graphics.fillRoundRect(33, 67, 98, 78, 4, 4);
        graphics.setColor(299771);
        graphics.drawRoundRect(32, 66, 100, 80, 5, 5);
        graphics.setColor(65535);
        graphics.drawRoundRect(33, 67, 98, 78, 4, 4);
        graphics.drawRoundRect(34, 68, 96, 76, 3, 3);
        graphics.setColor(299771);
        graphics.drawRoundRect(35, 69, 94, 74, 2, 2);
    }

    /*
     * Draws and moves units on a 7 by 7 tile board and settles contact damage, all through arrays
     * shared on one canvas object. Each row of units holds a type at [0], column at [1], row at [2],
     * facing at [3], a life value at [4], an animation state at [5] and a step direction at [6].
     * drawUnit paints one unit for its state and moves it to the next state, and canStep checks a move
     * against tileMap and the other units. updateAi, chase and wander move unit 1 only while its state
     * is 1, then set it to 2 so drawUnit plays the step. Any contact calls resolveAttack, which
     * changes unit 0's life value and state.
     */

  // Draws a unit for its current animation state (units[n][5]) and advances that state.
  private void drawUnit(int whichUnit)
  {
    // Both offsets are reset on every call, so the 7 or 4 pixel shifts below always start from the
    // same base. Base x is 36 + column * 15 and base y is 54 + row * 15; column 2, row 3 gives
    // (66, 99).
    this.drawOffsetX = 8;
    this.drawOffsetY = 10;
    int i = 0;
    // The offset i applies only to unit 0 and only when a held flag is set. Other units use
    // blinkPhase directly.
    if ((whichUnit == 0) && ((this.upHeld) || (this.downHeld) || (this.leftHeld) || (this.rightHeld)))
      i = this.blinkPhase;
    // States step through sequences: 9 and 10 go to 1, 1 to 3 loop, 4 and 5 go to 1, 6, 7 and 8 go
    // to 1, and 11 to 13 end at 0. State 0 and any other value draw nothing.
    switch (this.units[whichUnit][5])
    {
    case 10:
      // Since trapState[1] becomes 2 here, this runs once per pass through state 10. The case then
      // falls into state 9 to draw.
      if (this.trapState[1] == 1)
      {
        this.trapState[0] = 1;
        this.trapState[1] = 2;
      }
    case 9:
      switch (whichUnit)
      {
      case 0:
        // The row index facing - facing / 3 * 2 maps facings 0, 1 and 2 to rows 0, 1 and 2, and
        // facing 3 to row 1. The argument facing / 3, which is 1 only for facing 3, tells
        // drawSprite which way that shared row is drawn.
        drawSprite(this.heroImage, 28 + this.drawOffsetX + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, 5);
        break;
      default:
        drawSprite(this.enemyImages[(this.units[whichUnit][0] - 1)], 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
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
        this.drawOffsetY += 7;
        break;
      case 1:
        this.drawOffsetX += 7;
        break;
      case 2:
        this.drawOffsetY -= 7;
        break;
      case 3:
        this.drawOffsetX -= 7;
      }
    case 1:
    case 3:
      switch (whichUnit)
      {
      case 0:
        // When unit 0 stands on tile code 7, it is drawn from tileImage with objectFrames row 43 +
        // i, not with its normal board frame.
        if (this.tileMap[this.units[0][2]][this.units[0][1]] == 7) {
          drawSprite(this.tileImage, 28 + this.drawOffsetX + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, this.objectFrames[(43 + i)][0], this.objectFrames[(43 + i)][1], this.objectFrames[(43 + i)][2], this.objectFrames[(43 + i)][3], 33, 0, 2);
        }
        else
        {
          drawSprite(this.heroImage, 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2 + i * 3)][0], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2 + i * 3)][1], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2 + i * 3)][2], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2 + i * 3)][3], 3, this.units[whichUnit][3] / 3, 5);
        }
        break;
      default:
        drawSprite(this.enemyImages[(this.units[whichUnit][0] - 1)], 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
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
        this.drawOffsetY -= 7;
        break;
      case 1:
        this.drawOffsetX -= 7;
        break;
      case 2:
        this.drawOffsetY += 7;
        break;
      case 3:
        this.drawOffsetX += 7;
      }
    case 5:
      switch (whichUnit)
      {
      case 0:
        // Rows 6 to 8 of heroFrames are used for facings 0 to 2, and facing 3 reuses row 7 drawn
        // the other way.
        drawSprite(this.heroImage, 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, this.heroFrames[(this.units[whichUnit][3] + 6 - this.units[whichUnit][3] / 3 * 2)][0], this.heroFrames[(this.units[whichUnit][3] + 6 - this.units[whichUnit][3] / 3 * 2)][1], this.heroFrames[(this.units[whichUnit][3] + 6 - this.units[whichUnit][3] / 3 * 2)][2], this.heroFrames[(this.units[whichUnit][3] + 6 - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, 5);
        switch (this.units[whichUnit][3])
        {
        case 0:
          break;
        case 1:
          drawSprite(this.heroImage, 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 - 9, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 2, this.heroFrames[10][0], this.heroFrames[10][1], this.heroFrames[10][2], this.heroFrames[10][3], 10, 0, 5);

          break;
        case 2:
          drawSprite(this.heroImage, 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 + 5 + 3, this.heroFrames[11][0], this.heroFrames[11][1], this.heroFrames[11][2], this.heroFrames[11][3], 10, 0, 5);

          break;
        case 3:
          drawSprite(this.heroImage, 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 + 10 + 10 + 3, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7 + 5, this.heroFrames[10][0], this.heroFrames[10][1], this.heroFrames[10][2], this.heroFrames[10][3], 10, 1, 5);
        }

        // Because drawUnit increments the state after drawing, this extra piece is drawn only in
        // state 4, the first frame of the sequence, and criticalHit is cleared there.
        if (this.units[0][5] == 4) {
          switch (this.units[whichUnit][3])
          {
          case 0:
            drawSprite(this.tileImage, 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 + 13 - 3, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 20 - 3 + 5, this.objectFrames[39][0], this.objectFrames[39][1], this.objectFrames[39][2], this.objectFrames[39][3], 10, 2, 2);

            break;
          case 1:
            drawSprite(this.tileImage, 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 - 9 + 7, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 2, this.objectFrames[38][0], this.objectFrames[38][1], this.objectFrames[38][2], this.objectFrames[38][3], 10, 1, 2);

            break;
          case 2:
            drawSprite(this.tileImage, 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 + 5 - 2, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 + 5 + 5 - 5, this.objectFrames[39][0], this.objectFrames[39][1], this.objectFrames[39][2], this.objectFrames[39][3], 10, 0, 2);

            break;
          case 3:
            drawSprite(this.tileImage, 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15 + 10 + 10 + 10 - 5, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7 + 5, this.objectFrames[38][0], this.objectFrames[38][1], this.objectFrames[38][2], this.objectFrames[38][3], 10, 0, 2);
          }

          if (this.criticalHit == 1)
            this.criticalHit = 0;
        }
        break;
      default:
        drawSprite(this.enemyImages[(this.units[whichUnit][0] - 1)], 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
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
        this.drawOffsetY -= 4;
        break;
      case 1:
        this.drawOffsetX -= 4;
        break;
      case 2:
        this.drawOffsetY += 4;
        break;
      case 3:
        this.drawOffsetX += 4;
      }
    case 6:
      switch (whichUnit)
      {
      case 0:
        drawSprite(this.heroImage, 28 + this.drawOffsetX + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, 5);
        // This overlay uses the fixed base 35 + column * 15 instead of the pixel offsets, so for
        // unit 0 it does not take the 4 pixel shift of state 7.
        drawSprite(this.tileImage, 35 + this.units[0][1] * 15, 58 + this.units[0][2] * 15 - 9, this.objectFrames[34][0], this.objectFrames[34][1], this.objectFrames[34][2], this.objectFrames[34][3], 20, 0, 3);
        break;
      default:
        drawSprite(this.enemyImages[(this.units[whichUnit][0] - 1)], 28 + this.drawOffsetX + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.blinkPhase * 3 + this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
        drawSprite(this.tileImage, 28 + this.drawOffsetX + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 9, this.objectFrames[34][0], this.objectFrames[34][1], this.objectFrames[34][2], this.objectFrames[34][3], 20, 0, 3);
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
        drawSprite(this.heroImage, 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, 5);

        break;
      default:
        drawSprite(this.enemyImages[(this.units[whichUnit][0] - 1)], 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
      }

      // State 8 lasts a single frame and always ends in state 1, whether or not the step happened.
      this.units[whichUnit][5] = 1;
      break;
    case 11:
    case 12:
      switch (whichUnit)
      {
      case 0:
        drawSprite(this.heroImage, 28 + this.drawOffsetX + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], this.heroFrames[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, 5);
        break;
      default:
        drawSprite(this.enemyImages[(this.units[whichUnit][0] - 1)], 28 + this.drawOffsetX + this.units[whichUnit][3] / 3 + this.units[whichUnit][1] * 15, 51 + this.drawOffsetY + this.units[whichUnit][2] * 15 - 7, getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][0], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][1], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][2], getEnemyFrames(this.units[whichUnit][0] - 1)[(this.units[whichUnit][3] - this.units[whichUnit][3] / 3 * 2)][3], 3, this.units[whichUnit][3] / 3, getSpriteId(this.units[whichUnit][0] - 1));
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
    // Only some counter values do anything here. At 6 it fills strikeCells, at 11 it wraps to 0,
    // below 6 it moves unit 1, and 7 to 10 do nothing. The counter is not increased here.
    switch (this.animCounter)
    {
    case 6:
      this.targetPos[1] = this.units[0][2];
      for (int i = 0; i < 3; i++)
      {
        // Cell numbers are row * 7 + column. With unit 0 in row 3, entries 0 to 2 land in row 2 at
        // columns r, r + 2 and r + 4 (r from 0 to 2), and entries 5 to 7 do the same in row 4.
        this.strikeCells[i] = ((this.targetPos[1] - 1) * 7 + Math.abs(this.random.nextInt()) % 3 + i * 2);

        this.strikeCells[(i + 5)] = ((this.targetPos[1] + 1) * 7 + Math.abs(this.random.nextInt()) % 3 + i * 2);
      }
      // Entries 3 and 4 stay in unit 0's row: row 3 gives 22..24 for entry 3 and 24..26 for entry
      // 4.
      this.strikeCells[3] = (this.targetPos[1] * 7 + (Math.abs(this.random.nextInt()) % 3 + 1));

      this.strikeCells[4] = (this.targetPos[1] * 7 + (Math.abs(this.random.nextInt()) % 3 + 3));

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
    this.drawOffsetX = 7;
    this.drawOffsetY = 7;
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
      // bossStats[stage2 / 2], otherwise from unitStats for the attacker's type (units[who][0] -
      // 1).
      i = this.stats[2] - this.bossStats[(this.stage2 / 2)][1];

      break;
    default:
      i = this.stats[2] - this.unitStats[(this.units[who][0] - 1)][1];
    }

    if (this.equipSlots[2] != 0)
      i += this.armorBonus[(this.equipSlots[2] - 11)];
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

    /*
     * Draws and resolves the hero's special moves on a 7-by-7 board of 15-pixel cells whose top-left
     * corner is at (28, 51), and applies the resulting hits to the shared units table.
     * playSpecialMove is called once per frame. The move it plays is chosen by equipSlots[4], and
     * animFrame counts that move's frames. Each frame draws sprites and probes cells through
     * findObjectAt, which either damages units via attackCell and damageUnit or reports what
     * occupies a cell. damageUnit turns hits into hit-point loss, kills and changes to gold,
     * experience, level and stats. When a move ends, stage is set back to returnState; when
     * returnState is 7, the unit in units[1] is animated by animateBoss and its hit points are
     * drawn by drawHealthBar.
     */
    /**
     * Runs on the Nokia full-screen canvas and a Runnable thread. All game state lives in plain fields
     * that the methods below read and change directly, so the order of calls within a frame matters.
     */

    /**
     * Draws one frame of the move in equipSlots[4] and advances animFrame. Each move ends by
     * copying returnState into stage, which stops these frames. Cell centres are at 35 + column*15
     * and 58 + row*15, which is the board origin plus half a cell.
     */
    private void playSpecialMove() {
        int scratch = 0;
        switch (this.equipSlots[4]) {
            case 1:
                switch (this.animFrame) {
                    case 0:
                    case 1:
                        this.renderFrame();
                        // Frames 0 and 1 of move 1 draw a cross of rows 6, 7 and 8 on the hero's
                        // four sides. Right is row 7 drawn with 1 in its ninth argument.
                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15, this.heroFrames[6][0], this.heroFrames[6][1], this.heroFrames[6][2], this.heroFrames[6][3], 3, 0, 5);
                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15, 51 + this.units[0][2] * 15 + 7, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 0, 5);
                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 15, 51 + this.units[0][2] * 15 + 7, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 1, 5);
                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 15, this.heroFrames[8][0], this.heroFrames[8][1], this.heroFrames[8][2], this.heroFrames[8][3], 3, 0, 5);
                        if (this.animFrame == 1) {
                            this.playSound(3);
                            this.drawSprite(this.tileImage, 28 + this.units[0][1] * 15 + 10, 51 + this.units[0][2] * 15 - 15, this.objectFrames[39][0], this.objectFrames[39][1], this.objectFrames[39][2], this.objectFrames[39][3], 3, 2, 2);
                            this.drawSprite(this.tileImage, 28 + this.units[0][1] * 15 - 20, 51 + this.units[0][2] * 15 + 7, this.objectFrames[38][0], this.objectFrames[38][1], this.objectFrames[38][2], this.objectFrames[38][3], 6, 1, 2);
                            this.drawSprite(this.tileImage, 28 + this.units[0][1] * 15 + 20, 51 + this.units[0][2] * 15 + 3, this.objectFrames[38][0], this.objectFrames[38][1], this.objectFrames[38][2], this.objectFrames[38][3], 6, 0, 2);
                            this.drawSprite(this.tileImage, 28 + this.units[0][1] * 15 + 10, 51 + this.units[0][2] * 15 + 25, this.objectFrames[39][0], this.objectFrames[39][1], this.objectFrames[39][2], this.objectFrames[39][3], 3, 0, 2);
                        }
                        this.drawUnit(0);
                        ++this.animFrame;
                        break;
                    case 2:
                        // Frame 2 probes the four orthogonal neighbours with exclude 0, so units
                        // standing there are hit through findObjectAt, never the hero himself.
                        // animFrame is not advanced here, because stage leaves this move on the
                        // same frame.
                        this.findObjectAt(this.units[0][1] - 1, this.units[0][2], 0);
                        this.findObjectAt(this.units[0][1] + 1, this.units[0][2], 0);
                        this.findObjectAt(this.units[0][1], this.units[0][2] - 1, 0);
                        this.findObjectAt(this.units[0][1], this.units[0][2] + 1, 0);
                        this.stage = this.returnState;
                        if (this.returnState == 2) {
                            // Returning to state 2 also loads delay with 30.
                            this.delay = 30;
                        }
                }
                break;
            case 2:
                switch (this.animFrame) {
                    case 0:
                        this.renderFrame();
                        // Move 2 is a dash of up to two cells in the facing direction, all done in
                        // frame 0. A tileBlocked result of 0 lets the hero pass. The first free
                        // cell is probed before moving, and the second cell is probed again after
                        // the double step, so units on both cells are hit.
                        switch (this.units[0][3]) {
                            case 0:
                                if (this.tileBlocked(this.units[0][1], this.units[0][2] - 1) == 0) {
                                    this.findObjectAt(this.units[0][1], this.units[0][2] - 1, 0);
                                    // For example, a hero at row 4 facing 0 whose rows 3 and 2 are
                                    // both enterable ends at row 2. The trail is drawn 15 and 10
                                    // pixels below the new centre, back toward the start.
                                    if (this.tileBlocked(this.units[0][1], this.units[0][2] - 2) == 0) {
                                        --this.units[0][2];
                                        --this.units[0][2];
                                        this.findObjectAt(this.units[0][1], this.units[0][2], 0);
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 + 15, this.heroFrames[6][0], this.heroFrames[6][1], this.heroFrames[6][2], this.heroFrames[6][3], 3, 0, 5);
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 + 10, this.heroFrames[6][0], this.heroFrames[6][1], this.heroFrames[6][2], this.heroFrames[6][3], 3, 0, 5);
                                    } else {
                                        --this.units[0][2];
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 + 10, this.heroFrames[6][0], this.heroFrames[6][1], this.heroFrames[6][2], this.heroFrames[6][3], 3, 0, 5);
                                    }

                                    this.drawUnit(0);
                                } else {
                                    // When the first cell is blocked, the hero stays put and only
                                    // the facing sprite is drawn. No cell is probed and drawUnit
                                    // is not called.
                                    this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7, this.heroFrames[6][0], this.heroFrames[6][1], this.heroFrames[6][2], this.heroFrames[6][3], 3, 0, 5);
                                }
                                break;
                            case 1:
                                if (this.tileBlocked(this.units[0][1] - 1, this.units[0][2]) == 0) {
                                    this.findObjectAt(this.units[0][1] - 1, this.units[0][2], 0);
                                    if (this.tileBlocked(this.units[0][1] - 2, this.units[0][2]) == 0) {
                                        --this.units[0][1];
                                        --this.units[0][1];
                                        this.findObjectAt(this.units[0][1], this.units[0][2], 0);
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7 + 15, 51 + this.units[0][2] * 15 + 7, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 0, 5);
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7 + 10, 51 + this.units[0][2] * 15 + 7, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 0, 5);
                                    } else {
                                        --this.units[0][1];
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7 + 10, 51 + this.units[0][2] * 15 + 7, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 0, 5);
                                    }

                                    this.drawUnit(0);
                                } else {
                                    this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 0, 5);
                                }
                                break;
                            case 2:
                                if (this.tileBlocked(this.units[0][1], this.units[0][2] + 1) == 0) {
                                    this.findObjectAt(this.units[0][1], this.units[0][2] + 1, 0);
                                    if (this.tileBlocked(this.units[0][1], this.units[0][2] + 2) == 0) {
                                        ++this.units[0][2];
                                        ++this.units[0][2];
                                        this.findObjectAt(this.units[0][1], this.units[0][2], 0);
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 - 15, this.heroFrames[8][0], this.heroFrames[8][1], this.heroFrames[8][2], this.heroFrames[8][3], 3, 0, 5);
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 - 10, this.heroFrames[8][0], this.heroFrames[8][1], this.heroFrames[8][2], this.heroFrames[8][3], 3, 0, 5);
                                    } else {
                                        ++this.units[0][2];
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7 - 10, this.heroFrames[8][0], this.heroFrames[8][1], this.heroFrames[8][2], this.heroFrames[8][3], 3, 0, 5);
                                    }

                                    this.drawUnit(0);
                                } else {
                                    this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7, this.heroFrames[8][0], this.heroFrames[8][1], this.heroFrames[8][2], this.heroFrames[8][3], 3, 0, 5);
                                }
                                break;
                            case 3:
                                if (this.tileBlocked(this.units[0][1] + 1, this.units[0][2]) == 0) {
                                    this.findObjectAt(this.units[0][1] + 1, this.units[0][2], 0);
                                    if (this.tileBlocked(this.units[0][1] + 2, this.units[0][2]) == 0) {
                                        ++this.units[0][1];
                                        ++this.units[0][1];
                                        this.findObjectAt(this.units[0][1], this.units[0][2], 0);
                                        // Facing 3 reuses the row-7 sprite with 1 in the ninth
                                        // argument, the same value used for the right arm of move
                                        // 1's cross.
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7 - 15, 51 + this.units[0][2] * 15 + 7, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 1, 5);
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7 - 10, 51 + this.units[0][2] * 15 + 7, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 1, 5);
                                    } else {
                                        ++this.units[0][1];
                                        this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7 - 10, 51 + this.units[0][2] * 15 + 7, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 1, 5);
                                    }

                                    this.drawUnit(0);
                                } else {
                                    this.drawSprite(this.heroImage, 28 + this.units[0][1] * 15 + 7, 51 + this.units[0][2] * 15 + 7, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 1, 5);
                                }
                        }

                        ++this.animFrame;
                        break;
                    case 1:
                        // Frame 1 only restores stage, so the dash takes two frames in total.
                        this.stage = this.returnState;
                        if (this.returnState == 2) {
                            this.delay = 30;
                        }
                }
                break;
            case 3:
                this.playSound(3);
                // Move 3 extends a beam one cell per frame from the hero's own cell in the facing
                // direction, probing each cell, until it reaches board edge 0 or 6. A hero at
                // column 2 facing 3 probes columns 2, 3, 4, 5 and 6 over five frames, then
                // restores stage when 6 - 2 - 4 == 0.
                switch (this.units[0][3]) {
                    case 0:
                        this.drawSprite(this.tileImage, 35 + this.units[0][1] * 15, 58 + (this.units[0][2] - this.animFrame) * 15, this.objectFrames[41][0], this.objectFrames[41][1], this.objectFrames[41][2], this.objectFrames[41][3], 3, 0, 2);
                        this.findObjectAt(this.units[0][1], this.units[0][2] - this.animFrame, 0);
                        if (this.units[0][2] - this.animFrame == 0) {
                            this.stage = this.returnState;
                        } else {
                            ++this.animFrame;
                        }
                        break;
                    case 1:
                        this.drawSprite(this.tileImage, 35 + (this.units[0][1] - this.animFrame) * 15, 58 + this.units[0][2] * 15, this.objectFrames[41][0], this.objectFrames[41][1], this.objectFrames[41][2], this.objectFrames[41][3], 3, 0, 2);
                        this.findObjectAt(this.units[0][1] - this.animFrame, this.units[0][2], 0);
                        if (this.units[0][1] - this.animFrame == 0) {
                            this.stage = this.returnState;
                        } else {
                            ++this.animFrame;
                        }
                        break;
                    case 2:
                        this.drawSprite(this.tileImage, 35 + this.units[0][1] * 15, 58 + (this.units[0][2] + this.animFrame) * 15, this.objectFrames[41][0], this.objectFrames[41][1], this.objectFrames[41][2], this.objectFrames[41][3], 3, 0, 2);
                        this.findObjectAt(this.units[0][1], this.units[0][2] + this.animFrame, 0);
                        if (6 - this.units[0][2] - this.animFrame == 0) {
                            this.stage = this.returnState;
                        } else {
                            ++this.animFrame;
                        }
                        break;
                    case 3:
                        this.drawSprite(this.tileImage, 35 + (this.units[0][1] + this.animFrame) * 15, 58 + this.units[0][2] * 15, this.objectFrames[41][0], this.objectFrames[41][1], this.objectFrames[41][2], this.objectFrames[41][3], 3, 0, 2);
                        this.findObjectAt(this.units[0][1] + this.animFrame, this.units[0][2], 0);
                        if (6 - this.units[0][1] - this.animFrame == 0) {
                            this.stage = this.returnState;
                        } else {
                            ++this.animFrame;
                        }
                }

                // The sprite row is facing + 6 - (facing/3)*2. That gives 6, 7, 8 for facings 0,
                // 1, 2, and 7 again for facing 3, with facing/3 = 1 passed in the ninth argument.
                this.drawSprite(this.heroImage, 35 + this.units[0][1] * 15, 58 + this.units[0][2] * 15 - 7, this.heroFrames[this.units[0][3] + 6 - (this.units[0][3] / 3) * 2][0], this.heroFrames[this.units[0][3] + 6 - (this.units[0][3] / 3) * 2][1], this.heroFrames[this.units[0][3] + 6 - (this.units[0][3] / 3) * 2][2], this.heroFrames[this.units[0][3] + 6 - (this.units[0][3] / 3) * 2][3], 3, this.units[0][3] / 3, 5);
                break;
            case 4:
                // Move 4 sends four beams at once, one in each direction, each animFrame cells
                // from the hero. It always runs frames 0 through 5, so cells past the board edge
                // are probed too. findObjectAt only hits units whose column and row match exactly.
                this.drawSprite(this.tileImage, 35 + this.units[0][1] * 15, 58 + (this.units[0][2] - this.animFrame) * 15, this.objectFrames[41][0], this.objectFrames[41][1], this.objectFrames[41][2], this.objectFrames[41][3], 3, 0, 2);
                this.findObjectAt(this.units[0][1], this.units[0][2] - this.animFrame, 0);
                this.drawSprite(this.tileImage, 35 + (this.units[0][1] - this.animFrame) * 15, 58 + this.units[0][2] * 15, this.objectFrames[41][0], this.objectFrames[41][1], this.objectFrames[41][2], this.objectFrames[41][3], 3, 0, 2);
                this.findObjectAt(this.units[0][1] - this.animFrame, this.units[0][2], 0);
                this.drawSprite(this.tileImage, 35 + this.units[0][1] * 15, 58 + (this.units[0][2] + this.animFrame) * 15, this.objectFrames[41][0], this.objectFrames[41][1], this.objectFrames[41][2], this.objectFrames[41][3], 3, 0, 2);
                this.findObjectAt(this.units[0][1], this.units[0][2] + this.animFrame, 0);
                this.drawSprite(this.tileImage, 35 + (this.units[0][1] + this.animFrame) * 15, 58 + this.units[0][2] * 15, this.objectFrames[41][0], this.objectFrames[41][1], this.objectFrames[41][2], this.objectFrames[41][3], 3, 0, 2);
                this.findObjectAt(this.units[0][1] + this.animFrame, this.units[0][2], 0);
                this.playSound(3);
                // Frame 5 restores stage; before that, animFrame goes up by one per call.
                if (this.animFrame == 5) {
                    this.stage = this.returnState;
                } else {
                    ++this.animFrame;
                }

                this.drawSprite(this.heroImage, 35 + this.units[0][1] * 15, 58 + this.units[0][2] * 15 - 7, this.heroFrames[9][0], this.heroFrames[9][1], this.heroFrames[9][2], this.heroFrames[9][3], 3, 0, 5);
                break;
            case 5:
                // Move 5 uses frames 0-5 to flash the whole 105-pixel board, filled white or black
                // according to blinkPhase, and redraws the units on top. Frame 6 draws a marker
                // one cell to the right of each unit. Frame 7 hits every unit through
                // damageUnit. Frame 8 restores stage.
                switch (this.animFrame) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (this.blinkPhase == 0) {
                            this.graphics.setColor(16777215);
                        } else {
                            this.graphics.setColor(0);
                        }

                        this.graphics.fillRect(28, 51, 105, 105);
                        // With returnState 7, only the unit in units[1] is drawn, through
                        // animateBoss. Otherwise every unit 1..unitCount is drawn from its
                        // type's frame table.
                        switch (this.returnState) {
                            case 7:
                                this.animateBoss();
                                break;
                            default:
                                for(int unitIndex = 1; unitIndex <= this.unitCount; ++unitIndex) {
                                    // The frame row is facing - (facing/3)*2, so facing 3 maps to
                                    // row 1 with facing/3 = 1 in the ninth argument. Facing 3 also
                                    // shifts x one pixel right. Type t uses enemyImages[t-1],
                                    // getEnemyFrames(t-1) and getSpriteId(t-1).
                                    this.drawSprite(this.enemyImages[this.units[unitIndex][0] - 1], 35 + this.units[unitIndex][3] / 3 + this.units[unitIndex][1] * 15, 58 + this.units[unitIndex][2] * 15, this.getEnemyFrames(this.units[unitIndex][0] - 1)[this.units[unitIndex][3] - (this.units[unitIndex][3] / 3) * 2][0], this.getEnemyFrames(this.units[unitIndex][0] - 1)[this.units[unitIndex][3] - (this.units[unitIndex][3] / 3) * 2][1], this.getEnemyFrames(this.units[unitIndex][0] - 1)[this.units[unitIndex][3] - (this.units[unitIndex][3] / 3) * 2][2], this.getEnemyFrames(this.units[unitIndex][0] - 1)[this.units[unitIndex][3] - (this.units[unitIndex][3] / 3) * 2][3], 3, this.units[unitIndex][3] / 3, getSpriteId(this.units[unitIndex][0] - 1));
                                }
                        }

                        this.drawSprite(this.heroImage, 35 + this.units[0][1] * 15, 58 + this.units[0][2] * 15 - 8, this.heroFrames[9][0], this.heroFrames[9][1], this.heroFrames[9][2], this.heroFrames[9][3], 3, 0, 5);
                        if (this.animFrame == 5) {
                        }
                        break;
                    case 6:
                        for(scratch = 1; scratch <= this.unitCount; ++scratch) {
                            this.drawSprite(this.heroImage, 35 + (this.units[scratch][1] + 1) * 15, 58 + this.units[scratch][2] * 15, this.heroFrames[4][0], this.heroFrames[4][1], this.heroFrames[4][2], this.heroFrames[4][3], 3, 0, 5);
                        }
                        break;
                    case 7:
                        for(scratch = 1; scratch <= this.unitCount; ++scratch) {
                            this.playSound(2);
                            this.drawSprite(this.heroImage, 35 + (this.units[scratch][1] + 1) * 15, 58 + this.units[scratch][2] * 15, this.heroFrames[7][0], this.heroFrames[7][1], this.heroFrames[7][2], this.heroFrames[7][3], 3, 0, 5);
                            this.drawSprite(this.tileImage, 35 + (this.units[scratch][1] + 1) * 15, 58 + this.units[scratch][2] * 15, this.objectFrames[41][0], this.objectFrames[41][1], this.objectFrames[41][2], this.objectFrames[41][3], 10, 0, 2);
                            // Every unit is hit whatever its hit points or state, unlike
                            // findObjectAt, which skips units with hit points of 0 or less.
                            this.damageUnit(scratch);
                        }
                        break;
                    case 8:
                        this.stage = this.returnState;
                        if (this.returnState == 2) {
                            this.delay = 30;
                        }
                }

                // Move 5 increments animFrame after every case, including frame 8.
                ++this.animFrame;
        }

        // After any move, the health bar of units[1] is redrawn whenever the move will return to
        // state 7.
        if (this.returnState == 7) {
            this.drawHealthBar();
        }

    }

    /**
     * Maps a zero-based unit type to its frame table. Types 0-3 each have their own table, and
     * every other value, including negatives, falls through to enemyFrames4.
     */
    private int[][] getEnemyFrames(int tableId) {
        if (tableId == 0) {
            return this.enemyFrames0;
        } else if (tableId == 1) {
            return this.enemyFrames1;
        } else if (tableId == 2) {
            return this.enemyFrames2;
        } else {
            return tableId == 3 ? this.enemyFrames3 : this.enemyFrames4;
        }
    }

    /**
     * Maps a zero-based unit type to the last drawSprite argument. Types 0, 2, 3 and 4 get 13, 15,
     * 10 and 11, and everything else gets 14.
     */
    private static int getSpriteId(int type) {
        if (type == 0) {
            return 13;
        } else if (type == 3) {
            return 10;
        } else if (type == 4) {
            return 11;
        } else {
            return type == 2 ? 15 : 14;
        }
    }

    /**
     * Applies one hit to the unit in the given row. In stage 14 the amount depends on the move in
     * equipSlots[4]. In other stages it is a normal attack that can double. A unit brought to 0 or
     * below is left at 1 hit point with state 11, so loops that need hit points above 0 still see
     * it, and its reward is then granted.
     */
    private void damageUnit(int unitIndex) {
        if (this.stage == 14) {
            // No bonus chance, so a kill in a boss fight pays no reward left from an earlier kill.
            this.cellIndex2 = 0;
            switch (this.equipSlots[4]) {
                case 1:
                    // Damage is stats[1] times 2 for move 1, times 3 for moves 3 and 4, and times
                    // 4 for move 5. Any other move value deals nothing here but still runs the
                    // kill check.
                    this.units[unitIndex][4] -= this.stats[1] * 2;
                    break;
                case 2:
                    if (this.returnState == 7) {
                        this.units[unitIndex][4] -= this.stats[1] * 4;
                    } else {
                        // Move 2 sets hit points straight to 0 unless the move returns to state 7,
                        // where it deals stats[1]*4 instead. Either way criticalHit is set to 1.
                        this.units[unitIndex][4] = 0;
                    }
                    this.criticalHit = 1;
                    break;
                case 3:
                case 4:
                    this.units[unitIndex][4] -= this.stats[1] * 3;
                    break;
                default:
                    break;
                case 5:
                    this.units[unitIndex][4] -= this.stats[1] * 4;
            }
        } else {
            // cellIndex2 is reused as scratch. It first holds the bonus chance, 15 when
            // equipSlots[3] is 31.
            this.cellIndex2 = 0;
            if (this.equipSlots[3] == 31) {
                this.cellIndex2 = 15;
            }

            // rollChance(12) succeeds about 1 time in 8 (100/12 = 8). rollChance(27) succeeds
            // about 1 time in 3 (100/27 = 3). A success doubles stats[1] on the next line.
            this.criticalHit = this.rollChance(12 + this.cellIndex2);
            this.units[unitIndex][4] -= this.stats[1] * (1 + this.criticalHit);
            if (this.equipSlots[0] != 0) {
                // A nonzero equipSlots[0] adds flat damage from weaponBonus[equipSlots[0]-1].
                this.units[unitIndex][4] -= this.weaponBonus[this.equipSlots[0] - 1];
            }
        }

        if (this.units[unitIndex][4] <= 0) {
            this.units[unitIndex][4] = 1;
            this.units[unitIndex][5] = 11;
            this.playSound(2);
            // Each kill adds one to gold, up to a maximum of 10.
            ++this.gold;
            if (this.gold > 10) {
                this.gold = 10;
            }

            // A special move (stage 14) pays as the stage it returns to: the level-up in a boss
            // fight, the reward while walking.
            switch (this.stage == 14 ? this.returnState : this.stage) {
                case 7:
                    // A level-up below 99 raises level and recomputes the stats. stats[0] =
                    // level*9 + 10, so reaching level 5 gives 55. The hero is healed to stats[0]
                    // even when level is already 99.
                    if (this.level < 99) {
                        ++this.level;
                        this.stats[0] = this.level * 9 + 10;
                        this.stats[1] = this.getLevelAttack();
                        this.stats[2] = this.getLevelDefense();
                    }

                    this.units[0][4] = this.stats[0];
                    break;
                default:
                    // The reward is the unit type's base value in unitStats[type-1][2] minus 5 per
                    // level above 1. A base of 20 gives 10 at level 3 and 0 at level 5.
                    this.cellIndex2 = this.unitStats[this.units[unitIndex][0] - 1][2] - (this.level - 1) * 5;
            }

            // A positive cellIndex2 below level 99 is added to experience. Otherwise experience
            // rises by just 1, and not at all from level 99.
            if (this.cellIndex2 <= 0 || this.level >= 99) {
                if (this.level < 99) {
                    ++this.experience;
                }
            } else {
                this.experience += this.cellIndex2;
            }
        } else {
            switch (this.criticalHit) {
                case 0:
                    this.playSound(3);
                    break;
                case 1:
                    this.playSound(3);
            }
        }

    }

    /**
     * Returns 1 when a random int's absolute value is a multiple of 100/divisor (integer
     * division), and 0 otherwise.
     */
    private int rollChance(int divisor) {
        if (Math.abs(this.random.nextInt()) % (100 / divisor) == 0) {
            return 1;
        }
        return 0;
    }

    private void attackCell(int cellX, int cellY) {
        this.playSound(3);
        if (cellX >= 0 || cellY >= 0 || cellX <= 6 || cellY <= 6) {
            // Rows 1 through unitCount that stand on the cell with hit points above 0 are given
            // state 6, take the hero's facing as their push direction, and are damaged.
            for(int unitIndex = 1; unitIndex < this.unitCount + 1; ++unitIndex) {
                if (this.units[unitIndex][1] == cellX && this.units[unitIndex][2] == cellY && this.units[unitIndex][4] > 0) {
                    this.units[unitIndex][5] = 6;
                    this.units[unitIndex][6] = this.units[0][3];
                    this.damageUnit(unitIndex);
                }
            }
        }

        // The hero's state is set to 4 whether or not any unit was hit.
        this.units[0][5] = 4;
    }

    /**
     * Returns the first row other than exclude holding a live unit on (x, y), or a row whose
     * movers entry is active on that cell. If nothing matches, it returns exclude, so a caller
     * passing 0 gets 0 both for a miss and for the cell behind the hero on tile 5. Probing with
     * exclude 0 also damages what it finds.
     */
    private int findObjectAt(int x, int y, int exclude) {
        int result = exclude;

        for(int idx = 0; idx < this.unitCount + 1; ++idx) {
            if (exclude != idx) {
                if (this.units[idx][1] == x && this.units[idx][2] == y && this.units[idx][4] > 0) {
                    // A found unit is only hit during a hero probe (exclude 0) while it is in
                    // state 1 or 3. Units in any other state are still reported but left
                    // untouched.
                    if (exclude == 0 && (this.units[idx][5] == 1 || this.units[idx][5] == 3)) {
                        if (this.stage == 14) {
                            switch (this.equipSlots[4]) {
                                case 1:
                                    // For move 1, the push direction points away from the hero. A
                                    // unit left of the hero gets 1, right gets 3, above gets 0 and
                                    // below gets 2. A unit on the hero's own cell keeps its old
                                    // value.
                                    if (this.units[0][1] > this.units[idx][1]) {
                                        this.units[idx][6] = 1;
                                    } else if (this.units[0][1] < this.units[idx][1]) {
                                        this.units[idx][6] = 3;
                                    } else if (
                                            this.units[0][2] > this.units[idx][2]) {
                                        this.units[idx][6] = 0;
                                    } else if (this.units[0][2] < this.units[idx][2]) {
                                        this.units[idx][6] = 2;
                                    }

                                    this.units[idx][5] = 6;
                            }

                            this.damageUnit(idx);
                        } else {
                            // Outside stage 14, every live unit on the cell is hit through
                            // attackCell, not just the one found here.
                            this.attackCell(x, y);
                        }
                    }

                    result = idx;
                    break;
                }

                // movers is indexed by the same row as units, so it needs at least unitCount+1
                // rows. A row whose column 1 is 1 blocks the cell held in its columns 2 and 3.
                if (this.movers[idx][1] == 1) {
                    if (this.movers[idx][2] == x && this.movers[idx][3] == y) {
                        result = idx;
                        break;
                    }
                } else {
                    // drawOffsetX and drawOffsetY are scratch values here. They hold the cell
                    // opposite the hero's facing, for example column 3, row 5 for a hero at column
                    // 3, row 4 facing 0.
                    this.drawOffsetX = this.units[0][1];
                    this.drawOffsetY = this.units[0][2];
                    switch (this.units[0][3]) {
                        case 0:
                            ++this.drawOffsetY;
                            break;
                        case 1:
                            ++this.drawOffsetX;
                            break;
                        case 2:
                            --this.drawOffsetY;
                            break;
                        case 3:
                            --this.drawOffsetX;
                    }

                    // When the hero stands on tile value 5, the cell behind him reports row 0.
                    if (this.tileMap[this.units[0][2]][this.units[0][1]] == 5 && x == this.drawOffsetX && y == this.drawOffsetY) {
                        result = 0;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Draws the hit points of units[1] as a red bar starting at x = 48, one pixel per 50 +
     * (stage2/2)*20 hit points. With stage2 = 4 the divisor is 90, so 900 hit points draw 10
     * one-pixel columns.
     */
    private void drawHealthBar() {
        this.graphics.setColor(0);
        this.graphics.setColor(16711680);

        for(int pixel = 0; pixel < this.units[1][4] / (50 + this.stage2 / 2 * 20); ++pixel) {
            this.graphics.fillRect(48 + pixel, 57, 1, 3);
        }

    }

    /**
     * Draws units[1] for the current frame and steps its state code, held in units[1][5].
     * drawOffsetX and drawOffsetY start at 7 and are passed to drawBossAt, shifted only in state 2.
     */
    private void animateBoss() {
        this.drawOffsetX = 7;
        this.drawOffsetY = 7;
        stateSwitch:
        switch (this.units[1][5]) {
            case 1:
            case 3:
                break;
            case 2:
                // In state 2, the offset moves by moveDelta[0]*7 when stage2/2 is 1. When stage2/2
                // is 4 it also moves by moveDelta[1]*7. Any other value leaves both offsets at 7.
                switch (this.stage2 / 2) {
                    case 1:
                        break;
                    case 4:
                        this.drawOffsetY -= this.moveDelta[1] * 7;
                        break;
                    default:
                        break stateSwitch;
                }

                this.drawOffsetX -= this.moveDelta[0] * 7;
                break;
            case 4:
            case 5:
                // States 4 and 5 draw the unit plus a line of sprites across the cells between
                // units[1] and the hero, in the axis given by direction, then go 4 to 5 and 5 back
                // to 1.
                this.drawBossAt(this.drawOffsetX, this.drawOffsetY);
                int step;
                switch (this.direction) {
                    case 0:
                    case 2:
                        // For direction 0, steps run from 2 while step < units[1] row - hero row,
                        // at row units[1] row - step. A unit at row 5 with the hero at row 1 draws
                        // rows 3 and 2. For direction 2, steps run from 0 up to hero row - unit
                        // row, going downward.
                        for(step = 2 - this.direction; step < this.units[1 - this.direction / 2][2] - this.units[this.direction / 2][2]; ++step) {
                            this.drawSprite(this.bossImage, 35 + this.units[1][1] * 15 - 1, 58 + (this.units[1][2] + step * (this.direction - 1)) * 15 - 7, this.boss3Frames[2][0], this.boss3Frames[2][1], this.boss3Frames[2][2], this.boss3Frames[2][3], 20, 0, 3);
                        }
                        break;
                    case 1:
                    case 3:
                        // For direction 1, steps run from 1 to unit column - hero column
                        // inclusive, going left. A unit at column 5 with the hero at column 2
                        // draws columns 4, 3 and 2. For direction 3, steps run from 0 to hero
                        // column - unit column - 1 inclusive, going right.
                        for(step = this.direction % 3; step <= this.units[this.direction % 3][1] - this.units[this.direction / 3][1] - this.direction / 3; ++step) {
                            this.drawSprite(this.bossImage, 35 + (this.units[1][1] + step * (this.direction - 2)) * 15, 58 + this.units[1][2] * 15, this.boss3Frames[3][0], this.boss3Frames[3][1], this.boss3Frames[3][2], this.boss3Frames[3][3], 20, 0, 3);
                        }
                }

                ++this.units[1][5];
                if (this.units[1][5] == 6) {
                    this.units[1][5] = 1;
                }
                return;
            case 6:
                // State 6 draws the target and returns straight to state 1.
                this.drawBossStill();
                this.units[1][5] = 1;
                return;
            case 11:
                // State 11, the code damageUnit gives a defeated unit, draws the target for one
                // more frame. At 12 it switches stage to 8, clears the dirty flags, restarts
                // animFrame and marks flagValues[45 + stage2/2].
                this.drawBossStill();
                ++this.units[1][5];
                if (this.units[1][5] == 12) {
                    this.stage = 8;
                    this.clearDirtyFlags();
                    this.animFrame = 0;
                    this.flagValues[45 + this.stage2 / 2] = 1;
                }
                return;
            default:
                return;
        }

        // States 1, 2 and 3 end here. State 1 stays at 1, while 2 advances to 3 and 3 wraps back
        // to 1.
        this.drawBossAt(this.drawOffsetX, this.drawOffsetY);
        if (this.units[1][5] != 1) {
            ++this.units[1][5];
            if (this.units[1][5] == 4) {
                this.units[1][5] = 1;
            }
        }

    }

    /*
     * Runs enemy movement and the drawing of a 7 by 7 tile board on a Nokia full-screen canvas.
     * Enemies chase or wander toward unit 0, fire flying objects and strike when next to it, while
     * renderFrame layers the board, units, flying objects and effects. All state lives in shared int
     * arrays. A units row holds type, x, y, facing, a draw value, an action state and a hit direction,
     * and a movers row (one per unit) holds a mover's kind, active flag, x, y and direction. Facing
     * is always 0 up, 1 left, 2 down, 3 right, and tile (x, y) has its corner at 28 + 15x, 51 + 15y
     * and its centre at 35 + 15x, 58 + 15y.
     */

	// Draws the boss sprite at unit 1
	private void drawBossStill(){
			// Draws at unit 1's tile centre; kind 1 is moved up 18 and left 7. For example, unit 1
			// at (2, 3) puts it at 35 + 30 - 7 = 58, 58 + 45 - 18 = 85. Other kinds draw nothing.
			switch (stage2 / 2) {
				case 1:
					drawSprite(this.bossImage, 35 + (this.units[1][1] * 15) - 7, 58 + (this.units[1][2] * 15) - 18, this.boss1Frames[2][0], this.boss1Frames[2][1], this.boss1Frames[2][2], this.boss1Frames[2][3], 20, 0, 3);
					break;
				case 3:
					drawSprite(this.bossImage, 35 + (this.units[1][1] * 15), 58 + (this.units[1][2] * 15), this.boss3Frames[1][0], this.boss3Frames[1][1], this.boss3Frames[1][2], this.boss3Frames[1][3], 10, 0, 3);
					break;
				case 4:
					drawSprite(this.bossImage, 35 + (this.units[1][1] * 15), 58 + (this.units[1][2] * 15), this.boss4Frames[1][0], this.boss4Frames[1][1], this.boss4Frames[1][2], this.boss4Frames[1][3], 33, 0, 3);
					break;
			}
	}

	// Draws the boss sprite at unit 1, shifted by the given offset
	private void drawBossAt(int x, int y) {
		// Works from the tile corner (28, 51) plus the caller's offset, instead of the centre used
		// by drawBossStill.
		switch (stage2 / 2) {
			case 1:
				// When unit 0 and unit 1 share a tile, fixed rows 2 and 3 are stacked 15 pixels
				// apart in place of the blinking frame.
				if (this.units[0][1] == this.units[1][1] && this.units[0][2] == this.units[1][2]) {
					drawSprite(this.bossImage, 28 + x + (this.units[1][1] * 15) - 7, 51 + y + (this.units[1][2] * 15) - 18, this.boss1Frames[2][0], this.boss1Frames[2][1], this.boss1Frames[2][2], this.boss1Frames[2][3], 20, 0, 3);
					drawSprite(this.bossImage, 28 + x + (this.units[1][1] * 15) - 7, 51 + y + (this.units[1][2] * 15) - 18 + 15, this.boss1Frames[3][0], this.boss1Frames[3][1], this.boss1Frames[3][2], this.boss1Frames[3][3], 20, 0, 3);
				} else {
					drawSprite(this.bossImage, 28 + x + (this.units[1][1] * 15) - 7, 51 + y + (this.units[1][2] * 15) - 18, this.boss1Frames[this.blinkPhase][0], this.boss1Frames[this.blinkPhase][1], this.boss1Frames[this.blinkPhase][2], this.boss1Frames[this.blinkPhase][3], 20, 0, 3);
				}
				break;
			case 3:
				drawSprite(this.bossImage, 28 + x + (this.units[1][1] * 15) + 7, 51 + y + (this.units[1][2] * 15), this.boss3Frames[this.blinkPhase][0], this.boss3Frames[this.blinkPhase][1], this.boss3Frames[this.blinkPhase][2], this.boss3Frames[this.blinkPhase][3], 10, 0, 3);
				break;
			case 4:
				// Once animCounter passes 4 the frame stops blinking and stays on row 2.
				if (this.animCounter > 4) {
					drawSprite(this.bossImage, 28 + x + (this.units[1][1] * 15), 51 + y + (this.units[1][2] * 15), this.boss4Frames[2][0], this.boss4Frames[2][1], this.boss4Frames[2][2], this.boss4Frames[2][3], 33, 0, 3);
				} else {
					drawSprite(this.bossImage, 28 + x + (this.units[1][1] * 15), 51 + y + (this.units[1][2] * 15), this.boss4Frames[this.blinkPhase][0], this.boss4Frames[this.blinkPhase][1], this.boss4Frames[this.blinkPhase][2], this.boss4Frames[this.blinkPhase][3], 33, 0, 3);
				}
				break;
		}
	}

	// Compute units move actions
	private void updateUnit(int unit) {
		// Keeps 0 when the diagonal branch finds no matching facing, which makes the unit turn up.
		int dir = 0; // Direction

		// The range is tested per axis, so sight is a square: range 4 covers a 9 by 9 area around
		// unit 0.
		if (this.equipSlots[3] == 37) { // Select monster sight field
			this.sightRange = 3;
		} else {
			this.sightRange = 4;
		}

		// Check if unit is in sight range
		if (Math.abs(this.units[unit][1] - this.units[0][1]) <= this.sightRange && Math.abs(this.units[unit][2] - this.units[0][2]) <= this.sightRange) {
			// Same column: the switch value is unit 0's y minus this unit's y, so a negative value
			// means unit 0 is above.
			if (this.units[0][1] == this.units[unit][1]) { // X position is equal
				switch (this.units[0][2] - this.units[unit][2]) {
					case -6:
					case -5:
					case -4:
					case -3:
					case -2:
						// A unit not yet facing the target spends this call turning and moves only
						// on a later call.
						switch (checkTileFree(unit, 0)) { // Check tile
							case 0:
								if (this.units[unit][3] != 0) {                   // Change direction
									this.units[unit][3] = 0;
									break;
								}                                                // Move unit
								// Types 7 and 10 fire instead of stepping one time in three;
								// launchMover ignores the request while their slot is busy, so
								// they then stand still.
								switch (this.units[unit][0]) {
									case 7:
									case 10:
										if (Math.abs(this.random.nextInt()) % 3 == 1) {
											launchMover(unit);
										} else {
											moveUnit(unit);
											this.units[unit][5] = 2;
										}
										break;
									default:
										moveUnit(unit);
										this.units[unit][5] = 2;
								}
								break;
							case 1:
								// When blocked, a unit already facing the blocked way picks a
								// random facing; otherwise it tries to step along its current
								// facing.
								if (this.units[unit][3] == 0) { // Select new move direction
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								} else if (checkTileFree(unit, this.units[unit][3]) == 0) {
									moveUnit(unit);
									this.units[unit][5] = 2;
								} else {
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								}
						}
						break;
					// Adjacent: it turns first, then attacks when rollChance(50) returns 1 and
					// unit 0 is not in state 4. The attack puts unit 0 in state 6, records the
					// attacker's facing in units[0][6] and puts the attacker in state 4.
					case -1:
						if (this.units[unit][3] != 0) { // Attack
							this.units[unit][3] = 0;
						} else if (rollChance(50) == 1 && this.units[0][5] != 4) {
							this.units[0][5] = 6;
							this.units[0][6] = this.units[unit][3];
							this.units[unit][5] = 4;
							resolveAttack(unit);
						}
						break;
					case 1:
						if (this.units[unit][3] != 2) {   // Attack
							this.units[unit][3] = 2;
						} else if (rollChance(50) == 1 && this.units[0][5] != 4) {
							this.units[0][5] = 6;
							this.units[0][6] = this.units[unit][3];
							this.units[unit][5] = 4;
							resolveAttack(unit);
						}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						switch (checkTileFree(unit, 2)) { // Check tile
							case 0:
								if (this.units[unit][3] != 2) {                   // Change direction
									this.units[unit][3] = 2;
									break;
								}                                                // Move
								switch (this.units[unit][0]) {
									case 7:
									case 10:
										if (Math.abs(this.random.nextInt()) % 3 == 1) {
											launchMover(unit);
										} else {
											moveUnit(unit);
											this.units[unit][5] = 2;
										}
										break;
									default:
										moveUnit(unit);
										this.units[unit][5] = 2;
								}
								break;
							case 1:
								if (this.units[unit][3] == 2) { // Select new direction
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								} else if (checkTileFree(unit, this.units[unit][3]) == 0) {
									moveUnit(unit);
									this.units[unit][5] = 2;
								} else {
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								}
						}
				}
			} else if (this.units[0][2] == this.units[unit][2]) { // Y position is equal
				// Same row: the value is unit 0's x minus this unit's x, so a negative value means
				// unit 0 is to the left (facing 1).
				switch (this.units[0][1] - this.units[unit][1]) {
					case -6:
					case -5:
					case -4:
					case -3:
					case -2:
						switch (checkTileFree(unit, 1)) {
							case 0:
								if (this.units[unit][3] != 1) { // Change direction
									this.units[unit][3] = 1;
									break;
								}                                                // Move unit
								switch (this.units[unit][0]) {
									case 7:
									case 10:
										if (Math.abs(this.random.nextInt()) % 3 == 1) {
											launchMover(unit);
										} else {
											moveUnit(unit);
											this.units[unit][5] = 2;
										}
										break;
									default:
										moveUnit(unit);
										this.units[unit][5] = 2;
								}
								break;
							case 1:
								if (this.units[unit][3] == 1) { // Select new move direction
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								} else if (checkTileFree(unit, this.units[unit][3]) == 0) {
									moveUnit(unit);
									this.units[unit][5] = 2;
								} else {
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								}
						}
						break;
					case -1:
						if (this.units[unit][3] != 1) { // Attack
							this.units[unit][3] = 1;
						} else if (rollChance(50) == 1 && this.units[0][5] != 4) {
							this.units[0][5] = 6;
							this.units[0][6] = this.units[unit][3];
							this.units[unit][5] = 4;
							resolveAttack(unit);
						}
						break;
					case 1:
						if (this.units[unit][3] != 3) {   // Attack
							this.units[unit][3] = 3;
						} else if (rollChance(50) == 1 && this.units[0][5] != 4) {
							this.units[0][5] = 6;
							this.units[0][6] = this.units[unit][3];
							this.units[unit][5] = 4;
							resolveAttack(unit);
						}
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						switch (checkTileFree(unit, 3)) { // Check tile
							case 0:
								if (this.units[unit][3] != 3) { // Change direction
									this.units[unit][3] = 3;
									break;
								}                                                // Choose type of move
								switch (this.units[unit][0]) {
									case 7:
									case 10:
										if (Math.abs(this.random.nextInt()) % 3 == 1) {
											launchMover(unit);
										} else {
											moveUnit(unit);
											this.units[unit][5] = 2;
										}
										break;
									default:
										moveUnit(unit);
										this.units[unit][5] = 2;
								}
								break;
							case 1:
								if (this.units[unit][3] == 3) { // Select new direction
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								} else if (checkTileFree(unit, this.units[unit][3]) == 0) { // Move
									moveUnit(unit);
									this.units[unit][5] = 2;
								} else {
									this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
								}
						}
				}
			} else {
				// Both axes differ here, so both codes are always overwritten and no stale value
				// from an earlier call is read.
				if (this.units[0][1] - this.units[unit][1] > 0) {   // X vector
					this.moveDelta[0] = 1;
				} else if (this.units[0][1] - this.units[unit][1] < 0) {
					this.moveDelta[0] = 2;
				}

				if (this.units[0][2] - this.units[unit][2] > 0) { // Y vector
					this.moveDelta[1] = 3;
				} else if (this.units[0][2] - this.units[unit][2] < 0) {
					this.moveDelta[1] = 4;
				}

				// Products: 3 is right and below, 4 is right and above, 6 is left and below, 8 is
				// left and above. For example, unit 0 at (4, 1) and the unit at (2, 3) give codes
				// 1 and 4, product 4.
				switch (this.moveDelta[0] * this.moveDelta[1]) { // Select new direction
					// While facing up or left, it turns right with chance 1 in 5, else picks any
					// facing; any other facing leaves dir at 0.
					case 3:
						switch (this.units[unit][3]) {
							case 0:
							case 1:
								switch (Math.abs(this.random.nextInt()) % 5) {
									case 0:
										dir = 3;
										break;
									case 1:
									case 2:
									case 3:
									case 4:
										dir = Math.abs(this.random.nextInt()) % 4;
								}
						}
						break;
					// The remaining quadrants work the same way: a unit facing one of the two
					// listed ways gets the favoured turn (0 or 1) with chance 1 in 5.
					case 4:
						switch (this.units[unit][3]) {
							case 1:
							case 2:
								switch (Math.abs(this.random.nextInt()) % 5) {
									case 0:
										dir = 0;
										break;
									case 1:
									case 2:
									case 3:
									case 4:
										dir = Math.abs(this.random.nextInt()) % 4;
								}
						}
						break;
					case 6:
						switch (this.units[unit][3]) {
							case 0:
							case 3:
								switch (Math.abs(this.random.nextInt()) % 5) {
									case 0:
										dir = 1;
										break;
									case 1:
									case 2:
									case 3:
									case 4:
										dir = Math.abs(this.random.nextInt()) % 4;
								}
						}
						break;
					case 8:
						switch (this.units[unit][3]) {
							case 2:
							case 3:
								switch (Math.abs(this.random.nextInt()) % 5) {
									case 0:
										dir = 0;
										break;
									case 1:
									case 2:
									case 3:
									case 4:
										dir = Math.abs(this.random.nextInt()) % 4;
								}
						}
				}

				// A change of facing uses the whole call; the unit steps only when the chosen dir
				// matches its current facing.
				if (dir != this.units[unit][3]) { // Save new direction
					this.units[unit][3] = dir;
				} else if (checkTileFree(unit, this.units[unit][3]) == 0) { // Move
					moveUnit(unit);
					this.units[unit][5] = 2;
				} else {
					this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
				}
			}
		} else if (checkTileFree(unit, this.units[unit][3]) == 0) { // Move
			switch (this.units[unit][0]) {
				case 7:
				case 10:
					if (Math.abs(this.random.nextInt()) % 3 == 1) {
						launchMover(unit);
					} else {
						moveUnit(unit);
						this.units[unit][5] = 2;
					}
					break;
				default:
					moveUnit(unit);
					this.units[unit][5] = 2;
			}
		} else {
			this.units[unit][3] = Math.abs(this.random.nextInt()) % 4;
		}
	}

	// Launch mover subroutine
	private void launchMover(int unit) {
		// Each unit owns one mover slot at its own index; a new launch is ignored until
		// advanceMovers or renderFrame clears the active flag.
		if (this.movers[unit][1] == 0) {
			this.movers[unit][1] = 1;
			this.movers[unit][2] = this.units[unit][1];
			this.movers[unit][3] = this.units[unit][2];
			this.movers[unit][4] = this.units[unit][3];

			// Kind is 0 for unit 0 and type / 5 for others, so type 7 gives kind 1 and type 10
			// gives kind 2.
			switch (unit) {
				case 0:
					this.movers[unit][0] = 0;
					break;
				default:
					this.movers[unit][0] = this.units[unit][0] / 5;
			}
		}
	}

	// Move unit subroutine
	private void moveUnit(int unit) {
		// Steps without bounds or occupancy checks, so callers test checkTileFree first; any other
		// facing value leaves the position unchanged.
		switch (this.units[unit][3]) {
			case 0:
				this.units[unit][2]--;
				break;
			case 1:
				this.units[unit][1]--;
				break;
			case 2:
				this.units[unit][2]++;
				break;
			case 3:
				this.units[unit][1]++;
		}
	}

	// Check if tile free subroutine
	private int checkTileFree(int unit, int direction) {
		// A direction outside 0..3 leaves pos at {0, 0}, so tile (0, 0) is tested.
		int[] pos = {0, 0}; // New position

		switch (direction) { // Compute new position
			case 0:
				pos[0] = this.units[unit][1];
				pos[1] = this.units[unit][2] - 1;
				break;
			case 1:
				pos[0] = this.units[unit][1] - 1;
				pos[1] = this.units[unit][2];
				break;
			case 2:
				pos[0] = this.units[unit][1];
				pos[1] = this.units[unit][2] + 1;
				break;
			case 3:
				pos[0] = this.units[unit][1] + 1;
				pos[1] = this.units[unit][2];
		}

		// Check if position is not out of range
		if (pos[0] >= 0 && pos[0] <= 6 && pos[1] >= 0 && pos[1] <= 6) {
			// Only tile values 0, 8, 15, 18, 33 and 49 can be entered; every other value blocks.
			switch (this.tileMap[pos[1]][pos[0]]) { // Check for objects
				case 0:
				case 8:
				case 15:
				case 18:
				case 33:
				case 49:
					// A passable tile still blocks if unit 0's active mover sits on it, or if
					// findObjectAt returns an index other than the asking unit.
					if (!(this.movers[0][2] == pos[0] && this.movers[0][3] == pos[1] && this.movers[0][1] == 1) && findObjectAt(pos[0], pos[1], unit) == unit) {
						return 0; // TILE free
					}
					return 1; // TILE occupied
				default:
					return 1;
			}
		}
		return 1;
	}

	// Move flying objects one tile, dropping those that leave the board
	private void advanceMovers() {
		// Movers step every call they are active; leaving the board clears the active flag.
		for (int unit = 0; unit < this.enemyCount; ++unit) {
			if (this.movers[unit][1] == 1) {
				switch (this.movers[unit][4]) {
					case 0:
						// The coordinate is changed before the test. For example, x = 6 moving
						// right becomes 7, which exceeds 6 and clears the flag, while x stays 7.
						if (--this.movers[unit][3] < 0) {
							this.movers[unit][1] = 0;
						}
						break;
					case 1:
						if (--this.movers[unit][2] < 0) {
							this.movers[unit][1] = 0;
						}
						break;
					case 2:
						if (++this.movers[unit][3] > 6) {
							this.movers[unit][1] = 0;
						}
						break;
					case 3:
						if (++this.movers[unit][2] > 6) {
							this.movers[unit][1] = 0;
						}
				}
			}
		}
	}

	// Draw text with a one-pixel outline
	private void drawOutlinedText(String line, int x, int y, int anchor, int outlineColor, int fillColor) {
		// The four outline copies are drawn first so the fill copy, drawn last, covers their
		// centre.
		this.graphics.setColor(outlineColor);
		this.graphics.drawString(line, x - 1, y, anchor);
		this.graphics.drawString(line, x + 1, y, anchor);
		this.graphics.drawString(line, x, y - 1, anchor);
		this.graphics.drawString(line, x, y + 1, anchor);
		this.graphics.setColor(fillColor);
		this.graphics.drawString(line, x, y, anchor);
	}

	private void renderFrame() { // Render all
		// Case 6 and the default both draw the board except in stage 7.
		switch (this.stage) {
			case 6:
				drawBoard();
				break;
			default:
				if (this.stage != 7) {
					drawBoard();
				}
		}

		drawSidePanel();

		// Effect depth follows rows: when unit 1 is on or above unit 0's row the effect is drawn
		// now, under unit 0; otherwise it is drawn after unit 0.
		switch (this.stage) { // Draw units
			case 7:
				if (this.units[1][2] <= this.units[0][2]) {
					animateBoss();
				}
				break;
			case 14:
				if (this.returnState == 7) {
					if (this.units[1][2] <= this.units[0][2]) {
						animateBoss();
					}
				} else {
					// A unit is drawn while its units[idx][4] is positive or its action state is
					// above 10.
					for (int idx = 1; idx <= this.unitCount; ++idx) {
						if (this.units[idx][4] > 0 || this.units[idx][5] > 10) {
							drawUnit(idx);
						}
					}
				}
				break;
			default:
				for (int idx = 1; idx <= this.unitCount; ++idx) {
					if (this.units[idx][4] > 0 || this.units[idx][5] > 10) {
						drawUnit(idx);
					}
				}
		}

		// The labelled block lets stages without the effect skip the later animateBoss call.
		drawPlayer: {
			if (this.levelUpPending < 2) {
				if (this.stage != 14) {
					drawUnit(0);
				}

				switch (this.stage) {
					case 7:
						break;
					case 14:
						if (this.returnState != 7) {
							break drawPlayer;
						}
						break;
					default:
						break drawPlayer;
				}

				if (this.units[1][2] > this.units[0][2]) {
					animateBoss();
				}
			}
		}

		// bannerFrames only advances on frames where blinkPhase is 0, and showCityBanner clears only once
		// bannerFrames exceeds 10.
		if (this.showCityBanner) { // Show the outlined text for ten frames
			if (this.bannerFrames < 10 && this.blinkPhase == 0) {
				// Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the name is centred on x = 82.
				drawOutlinedText(this.cityNames[this.stage2], 82, 61, 17, 4351997, 16777215);
				++this.bannerFrames;
			}
			if (this.bannerFrames > 10) {
				this.showCityBanner = false;
				this.bannerFrames = 0;
			}
		}

		// The tile under unit 0 chooses an overlay drawn above the units.
		switch (this.tileMap[this.units[0][2]][this.units[0][1]]) {
			case 7:
				if (this.tileMap[this.units[0][2]][this.units[0][1]] == 6) {
					drawSprite(this.tileImage, 28 + this.units[0][1] * 15, 51 + (this.units[0][2] + 1) * 15, this.objectFrames[43 + this.blinkPhase][0], this.objectFrames[43 + this.blinkPhase][1], this.objectFrames[43 + this.blinkPhase][2], this.objectFrames[43 + this.blinkPhase][3], 20, 0, 5);
				}
				break;
			case 9:
			case 10:
				// Draws a fixed 9 by 9 region at 288, 0 of itemIconImage, 3 pixels right of the tile
				// corner.
				drawSprite(this.itemIconImage, 31 + this.units[0][1] * 15, 51 + this.units[0][2] * 15, 288, 0, 9, 9, 20, 0, 2);
				break;
			case 34:
				if (this.trapState[1] == 1) {
					drawSprite(this.tileImage, 28 + this.units[0][1] * 15 + 3, 51 + this.units[0][2] * 15, this.objectFrames[34][0], this.objectFrames[34][1], this.objectFrames[34][2], this.objectFrames[34][3], 20, 0, 2);
				}
				break;
			case 35:
			case 41:
				drawSprite(this.tileImage, 28 + this.units[0][1] * 15, 51 + this.units[0][2] * 15, this.objectFrames[27][0], this.objectFrames[27][1], this.objectFrames[27][2], this.objectFrames[27][3], 20, 0, 2);
		}

		// Only active movers are read, and advanceMovers clears the flag for any mover that leaves
		// the board, so the tileMap index below stays within 0..6.
		for (int idx = 0; idx < this.enemyCount; ++idx) { // Draw flying object
			if (this.movers[idx][1] == 1) {
				// A mover keeps flying unless it is on tile 1 or 2 or resolveMoverHit returns 1.
				if (this.tileMap[this.movers[idx][3]][this.movers[idx][2]] != 1 && this.tileMap[this.movers[idx][3]][this.movers[idx][2]] != 2 && resolveMoverHit(idx) != 1) {
					switch (this.movers[idx][0]) {
						case 0:
							// Unit 0's mover uses row 24 for vertical travel and row 23, raised 5
							// pixels, for horizontal travel; the value after the anchor differs
							// between opposite directions.
							switch (this.movers[0][4]) {
								case 0:
									drawSprite(this.tileImage, 35 + (this.movers[0][2] * 15), 58 + (this.movers[0][3] * 15), this.objectFrames[24][0], this.objectFrames[24][1], this.objectFrames[24][2], this.objectFrames[24][3], 3, 0, 2);
									break;
								case 1:
									drawSprite(this.tileImage, 35 + (this.movers[0][2] * 15), 58 + (this.movers[0][3] * 15) - 5, this.objectFrames[23][0], this.objectFrames[23][1], this.objectFrames[23][2], this.objectFrames[23][3], 3, 0, 2);
									break;
								case 2:
									drawSprite(this.tileImage, 35 + (this.movers[0][2] * 15), 58 + (this.movers[0][3] * 15), this.objectFrames[24][0], this.objectFrames[24][1], this.objectFrames[24][2], this.objectFrames[24][3], 3, 2, 2);
									break;
								case 3:
									drawSprite(this.tileImage, 35 + (this.movers[0][2] * 15), 58 + (this.movers[0][3] * 15) - 5, this.objectFrames[23][0], this.objectFrames[23][1], this.objectFrames[23][2], this.objectFrames[23][3], 3, 1, 2);
							}
							break;
						default:
							drawSprite(this.tileImage, 35 + (this.movers[idx][2] * 15), 58 + (this.movers[idx][3] * 15), this.objectFrames[34][0], this.objectFrames[34][1], this.objectFrames[34][2], this.objectFrames[34][3], 3, 0, 2);
 					}
				} else {
					// A stopped mover is cleared, plays sound 2 and draws the row 34 impact frame
					// where it stopped.
					this.movers[idx][1] = 0;
					playSound(2);
					drawSprite(this.tileImage, 35 + (this.movers[idx][2] * 15), 58 + (this.movers[idx][3] * 15), this.objectFrames[34][0], this.objectFrames[34][1], this.objectFrames[34][2], this.objectFrames[34][3], 3, 0, 2);
				}
			}
		}

		switch (this.stage) { // Draw ring effect
			case 7:
				switch (this.stage2 / 2) {
					case 4:
						// The post-increment means counter values 6 to 10 enter with animCounter
						// already at 7 to 11, so the ring shows for five frames and the strike
						// happens on the last one.
						switch (this.animCounter++) {
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
								int hit = 0;
								for (int slot = 0; slot < 8; ++slot) {
									// Phase is 0 for animCounter 7 to 10, which draws rings, and 1
									// at 11, which draws the strike sprite.
									if (this.animCounter / 11 == 0) {
										this.graphics.setColor(65535);
										for (int lineX = 0; lineX < 7; ++lineX) {
											if (lineX > 3) {
												this.graphics.setColor(255);
											}
											// Seven ellipses, each one pixel smaller and shifted
											// one pixel; the first four use colour 65535 and the
											// last three use 255.
											this.graphics.drawArc(35 + (this.strikeCells[slot] % 7 * 15) - 7 + lineX, 66 + (this.strikeCells[slot] / 7 * 15) - 7 + lineX, 13 - lineX, 7 - lineX, 0, 360);
										}
									} else {
										drawSprite(this.bossImage, 35 + this.strikeCells[slot] % 7 * 15, 66 + this.strikeCells[slot] / 7 * 15, this.boss4Frames[3][0], this.boss4Frames[3][1], this.boss4Frames[3][2], this.boss4Frames[3][3], 33, 0, 3);
									}
									// The strike hits only at animCounter 11 and only if unit 0
									// stands on the slot's cell. For example, cell 23 is column 23
									// % 7 = 2 and row 23 / 7 = 3.
									if (this.animCounter == 11 && this.units[0][1] == this.strikeCells[slot] % 7 && this.units[0][2] == this.strikeCells[slot] / 7) {
										resolveAttack(1);
										this.units[0][5] = 9;
									}
								}
								// The sound plays once, after all eight slots are drawn.
								if (this.animCounter == 11) {
									playSound(6);
									break;
								}
						}
						break;
				}
			default:
		}
	}

    /*
     * Renders a 7x7 tile board, a small right-aligned digit readout, a timed splash intro, and settles
     * contact hits between the player unit (row 0 of units) and the other units. Every method works on
     * shared fields rather than parameters: tileMap holds tile codes, units and movers hold
     * positions and hit points, and stage2 / 2 picks the row of each sprite table used for the current
     * board's look. blinkPhase and animPhase3 are read as animation frames while drawing.
     * drawSplash must finish before board drawing starts, because its last call switches
     * screenState to 0x11 and releases the intro images.
     */

    /**
     * Returns 1 when a hit was settled and 0 otherwise. Action 0 is the player striking the unit
     * at the cell stored in movers[0]. Any other action is a unit index, and the same index is
     * used for both units and movers.
     */
    private int resolveMoverHit(int action)
    {
	switch (action)
	{
	    case 0:
		// Starts at 1 to skip the player's own row. Only the first living unit on the target cell
		// is hit, because the loop returns right after it.
		for (int a = 1; a < enemyCount; a++)
		    if (movers[0][2] == units[a][1] &&
			movers[0][3] == units[a][2] &&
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
			// For example, stats[1] = 20 and a bowBonus entry of 3 give 20 / 4 + 3 = 8 damage.
			// equipSlots[1] must be at least 6 for the index to be valid.
			units[a][4] -= stats[1] / 4 + bowBonus[equipSlots[1] - 6];
			if (units[a][4] <= 0)
			{
			    // Integer division makes this v - (v / 3) * 2. With v = 9 it gives 9 - 6 = 3, and
			    // with v = 10 it gives 10 - 6 = 4.
			    killReward = unitStats[stage2 / 2][2] - unitStats[stage2 / 2][2] / 3 * 2;
			    // gold goes up by one per kill and is capped at 10.
			    if (++gold > 10) gold = 10;
			    // experience grows by the reward, or by 1 when the reward is 0 or less, and only while
			    // level is below 99.
			    if (killReward > 0 && level < 99) experience += killReward;
			    else if (level < 99) ++experience;
			    units[a][5] = 11;
			}
			return 1;
		    }
		break;
	    default:
		// On stage 7 with stage2 / 2 equal to 2, enemy contact is ignored entirely. Otherwise a
		// living unit whose movers cell matches the player's position triggers resolveAttack.
		if ((stage != 7 || stage2 / 2 != 2) && movers[action][2] == units[0][1] && movers[action][3] == units[0][2] && units[action][4] > 0)
		{
		    resolveAttack(action);
		    if (units[0][4] > 0) units[0][5] = 9;
		    // Clearing [1] of this unit's movers row happens after every settled hit.
		    movers[action][1] = 0;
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
	for (int b = 0; b < 7; b++)
	{
	    for (int a = 0; a < 7; a++)
	    {
		switch (tileMap[b][a])
		{
		    case 0:
			//draw tile (genel)
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			break;
		    case 1:
			//draw tile (açık & ışıklı)
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, wallFrames[stage2 / 2][0], wallFrames[stage2 / 2][1], wallFrames[stage2 / 2][2], wallFrames[stage2 / 2][3], 0x14, 0, 0x2);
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
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, wallFrames[stage2 / 2][0], wallFrames[stage2 / 2][1], wallFrames[stage2 / 2][2], wallFrames[stage2 / 2][3], 0x14, 0, 0x2);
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
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, horizontalEdgeFrames[stage2 / 2][0], horizontalEdgeFrames[stage2 / 2][1], horizontalEdgeFrames[stage2 / 2][2], horizontalEdgeFrames[stage2 / 2][3], 0x14, 0, 0x2);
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
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15 + 11, horizontalEdgeFrames[stage2 / 2][0], horizontalEdgeFrames[stage2 / 2][1], horizontalEdgeFrames[stage2 / 2][2], horizontalEdgeFrames[stage2 / 2][3], 0x14, 0, 0x2);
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
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, verticalEdgeFrames[stage2 / 2][0], verticalEdgeFrames[stage2 / 2][1], verticalEdgeFrames[stage2 / 2][2], verticalEdgeFrames[stage2 / 2][3], 0x14, 0, 0x2);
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
				drawSprite(tileImage, 28 + a * 15 + 11, 51 + b * 15, verticalEdgeFrames[stage2 / 2][0], verticalEdgeFrames[stage2 / 2][1], verticalEdgeFrames[stage2 / 2][2], verticalEdgeFrames[stage2 / 2][3], 0x14, 0, 0x2);
			}
			// After the per-code decorations, one more overlay is chosen by board look. Looks 3
			// and 4 are drawn 4 pixels higher, and other looks get none.
			switch (stage2 / 2)
			{
			    case 2:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[3][0], objectFrames[3][1], objectFrames[3][2], objectFrames[3][3], 0x14, 0, 0x2);
				break;
			    case 4:
			    case 3:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15 - 4, objectFrames[2][0], objectFrames[2][1], objectFrames[2][2], objectFrames[2][3], 0x14, 0, 0x2);
				break;
			    case 0:
			    case 1:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[1][0], objectFrames[1][1], objectFrames[1][2], objectFrames[1][3], 0x14, 0, 0x2);
				break;
			}
			break;
		    case 3:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[8][0], objectFrames[8][1], objectFrames[8][2], objectFrames[8][3], 0x14, 0, 0x2);
			break;
		    case 4:
		    case 5:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15 - 5, 51 + b * 15 - 5, objectFrames[31][0], objectFrames[31][1], objectFrames[31][2], objectFrames[31][3], 0x14, 0, 0x2);
			break;
		    case 6:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[7][0], objectFrames[7][1], objectFrames[7][2], objectFrames[7][3], 0x14, 0, 0x2);
			break;
		    case 7:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[6][0], objectFrames[6][1], objectFrames[6][2], objectFrames[6][3], 0x14, 0, 0x2);
			break;
		    case 8:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[9][0], objectFrames[9][1], objectFrames[9][2], objectFrames[9][3], 0x14, 0x1, 0x2);
			break;
		    case 9:
		    case 10:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[8][0], objectFrames[8][1], objectFrames[8][2], objectFrames[8][3], 0x14, 0, 0x2);
			// Code 9 shifts its overlay 5 pixels right and code 10 shifts it 5 pixels down.
			if (tileMap[b][a] == 9)
			    drawSprite(tileImage, 33 + a * 15, 51 + b * 15, objectFrames[11][0], objectFrames[11][1], objectFrames[11][2], objectFrames[11][3], 0x14, 0, 0x2);
			else if (tileMap[b][a] == 10)
			    drawSprite(tileImage, 28 + a * 15, 56 + b * 15, objectFrames[10][0], objectFrames[10][1], objectFrames[10][2], objectFrames[10][3], 0x14, 0, 0x2);
			break;
		    case 11:
		    case 12:
		    case 13:
		    case 14:
			//floor d
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			switch (tileMap[b][a])
			{
			    case 11:
				drawSprite(tileImage, 28 + a * 15 + 2, 51 + b * 15 + 1, objectFrames[26][0], objectFrames[26][1], objectFrames[26][2], objectFrames[26][3], 0x14, 0, 0x2);
				break;
			    case 13:
				drawSprite(tileImage, 28 + a * 15 + 2, 51 + b * 15 + 2, objectFrames[26][0], objectFrames[26][1], objectFrames[26][2], objectFrames[26][3], 0x14, 0x2, 0x2);
				break;
			    case 12:
				drawSprite(tileImage, 28 + a * 15 + 1, 51 + b * 15 + 2, objectFrames[25][0], objectFrames[25][1], objectFrames[25][2], objectFrames[25][3], 0x14, 0, 0x2);
				break;
			    case 14:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[25][0], objectFrames[25][1], objectFrames[25][2], objectFrames[25][3], 0x14, 0x1, 0x2);
				break;
			}
			break;
		    case 15:
			//stairs
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[0][0], objectFrames[0][1], objectFrames[0][2], objectFrames[0][3], 0x14, 0, 0x2);
			break;
		    case 16:
			//floor
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[4][0], objectFrames[4][1], objectFrames[4][2], objectFrames[4][3], 0x14, 0, 0x2);
			break;
		    case 18:
			//spikes bottom
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[5][0], objectFrames[5][1], objectFrames[5][2], objectFrames[5][3], 0x14, 0, 0x2);
			break;
		    case 19:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15 - 5, 51 + b * 15 - 3, objectFrames[30][0], objectFrames[30][1], objectFrames[30][2], objectFrames[30][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15 + 5, 51 + b * 15 - 5, objectFrames[46][0], objectFrames[46][1], objectFrames[46][2], objectFrames[46][3], 0x3, animPhase3, 0x2);
			break;
		    case 32:
			//blue flag
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[40][0], objectFrames[40][1], objectFrames[40][2], objectFrames[40][3], 0x14, blinkPhase, 0x2);
			break;
		    case 33:
			//drum
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			// With blinkPhase at 0 or 1 this alternates between rows 21 and 22.
			drawSprite(tileImage, 28 + a * 15 + 1, 51 + b * 15 + 4, objectFrames[21 + blinkPhase][0], objectFrames[21 + blinkPhase][1], objectFrames[21 + blinkPhase][2], objectFrames[21 + blinkPhase][3], 0x14, 0, 0x2);
			break;
		    case 34:
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			// Either condition, or trapState[1] equal to 1 below, paints the objectFrames[8] overlay over
			// the floor, so the overlay can be drawn twice.
			if (equipSlots[3] == 29 || trapState[0] == 1)
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[8][0], objectFrames[8][1], objectFrames[8][2], objectFrames[8][3], 0x14, 0, 0x2);
			switch (trapState[1])
			{
			    case 1:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[8][0], objectFrames[8][1], objectFrames[8][2], objectFrames[8][3], 0x14, 0, 0x2);
				break;
			}
			break;
		    case 35:
		    case 41:
			// When equipSlots[3] is 0x1b, codes 35 and 41 draw as floor plus objectFrames[27]. The
			// break inside the if leaves the whole tile switch, so the border drawing below is
			// skipped.
			if (equipSlots[3] == 0x1b)
			{
			    //floor
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[27][0], objectFrames[27][1], objectFrames[27][2], objectFrames[27][3], 0x14, 0, 0x2);
			    break;
			}
			switch (tileMap[b][a])
			{
			    case 35:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, wallFrames[stage2 / 2][0], wallFrames[stage2 / 2][1], wallFrames[stage2 / 2][2], wallFrames[stage2 / 2][3], 0x14, 0, 0x2);
				break;
			    case 41:
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15, wallFrames[stage2 / 2][0], wallFrames[stage2 / 2][1], wallFrames[stage2 / 2][2], wallFrames[stage2 / 2][3], 0x14, 0, 0x2);
				drawSprite(tileImage, 28 + a * 15, 51 + b * 15 + 11, horizontalEdgeFrames[stage2 / 2][0], horizontalEdgeFrames[stage2 / 2][1], horizontalEdgeFrames[stage2 / 2][2], horizontalEdgeFrames[stage2 / 2][3], 0x14, 0, 0x2);
				break;
			}
			break;
		    case 36:
		    case 37:
			//floor
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[2][0], objectFrames[2][1], objectFrames[2][2], objectFrames[2][3], 0x14, 0, 0x2);
			break;
		    case 38:
			//dart shooter
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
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
				if (stage2 != 9) drawSprite(tileImage, 28 + a * 15 - 5, 51 + b * 15 - 5, objectFrames[31][0], objectFrames[31][1], objectFrames[31][2], objectFrames[31][3], 0x14, 0, 0x2);
				break;
			}
			break;
		    case 40:
			//carpet
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15 - 10, objectFrames[36][0], objectFrames[36][1], objectFrames[36][2], objectFrames[36][3], 0x14, 0, 0x2);
			break;
		    case 42:
			//pot A
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15 + 3, 51 + b * 15 + 2, objectFrames[32][0], objectFrames[32][1], objectFrames[32][2], objectFrames[32][3], 0x14, 0, 0x2);
			break;
		    case 43:
			//pot B
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15 + 3, 51 + b * 15 + 2, objectFrames[33][0], objectFrames[33][1], objectFrames[33][2], objectFrames[33][3], 0x14, 0, 0x2);
			break;
		    case 48:
			//carpet A
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15 - 10, objectFrames[37][0], objectFrames[37][1], objectFrames[37][2], objectFrames[37][3], 0x14, 0, 0x2);
			break;
		    case 49:
			//power stone
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[29][0], objectFrames[29][1], objectFrames[29][2], objectFrames[29][3], 0x14, 0, 0x2);
			break;
		    default:
			if (tileMap[b][a] >= 24 && tileMap[b][a] <= 29)
			{
			    // knight (on stage (köşeler))
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			    drawSprite(tileImage, 28 + a * 15 - 1, 51 + b * 15 + 6, objectFrames[12][0], objectFrames[12][1], objectFrames[12][2], objectFrames[12][3], 0x14, 0, 0x2);
			    drawSprite(tileImage, 28 + a * 15 + 1, 51 + b * 15, objectFrames[45][0], objectFrames[45][1], objectFrames[45][2], objectFrames[45][3], 0x14, 0, 0x2);
			    // The row index is 47 + (code - 24) * 2 + blinkPhase, so each code from 24 to 29
			    // owns two consecutive rows. For example, code 26 with blinkPhase 1 uses row 47 +
			    // 4 + 1 = 52.
			    drawSprite(tileImage, 28 + a * 15 + 7, 51 + b * 15 - 6, objectFrames[47 + (tileMap[b][a] - 24) * 2 + blinkPhase][0], objectFrames[47 + (tileMap[b][a] - 24) * 2 + blinkPhase][1], objectFrames[47 + (tileMap[b][a] - 24) * 2 + blinkPhase][2], objectFrames[47 + (tileMap[b][a] - 24) * 2 + blinkPhase][3], 0x14, 0, 0x2);
			}
			else if (tileMap[b][a] == 30)
			    //spikes (t(high))
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[28][0], objectFrames[28][1], objectFrames[28][2], objectFrames[28][3], 0x14, 0, 0x2);
			else if (tileMap[b][a] == 31)
			    //power stone
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, objectFrames[29][0], objectFrames[29][1], objectFrames[29][2], objectFrames[29][3], 0x14, 0, 0x2);
			else if (tileMap[b][a] > 49 && tileMap[b][a] < 100)
			{
			    //floor statue
			    drawSprite(tileImage, 28 + a * 15, 51 + b * 15, floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2], floorFrames[stage2 / 2][3], 0x14, 0, 0x2);
			    // Codes 50 to 99 map to flagValues[code - 50], so code 57 reads flagValues[7]. A
			    // value of 0 or 1 picks the statue sprite, and anything else leaves plain floor.
			    switch (flagValues[tileMap[b][a] - 50])
			    {
				case 0:
				    drawSprite(tileImage, 28 + a * 15, 51 + b * 15 - 3, objectFrames[19][0], objectFrames[19][1], objectFrames[19][2], objectFrames[19][3], 0x14, 0, 0x2);
				    break;
				case 1:
				    drawSprite(tileImage, 28 + a * 15, 51 + b * 15 - 5, objectFrames[20][0], objectFrames[20][1], objectFrames[20][2], objectFrames[20][3], 0x14, 0, 0x2);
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
	// Expects pos from 0 to 999. digitValue first records how many leading digits to skip, and is
	// then reused as the digit value.
	if (pos >= 100) digitValue = 0;
	else if (pos >= 10) digitValue = 1;
	else digitValue = 2;
	// Digits are right-aligned, with the last one always at cX + 8. For example, pos = 47 enters
	// at case 1: it draws 4 at offset +4, pos becomes 7, and it falls through to draw 7 at +8.
	// Each glyph is 5x7 and taken from x = 5 * digit in numberImage.
	switch (digitValue)
	{
	    case 0:
		digitValue = pos / 100;
		pos -= digitValue * 100;
		drawSprite(numberImage, 28 + cX, 51 + cY, 0x5 * digitValue, 0, 0x5, 0x7, 0x14, 0, 0x2);
	    case 1:
		digitValue = pos / 10;
		pos -= digitValue * 10;
		drawSprite(numberImage, 28 + cX + 0x4, 51 + cY, 0x5 * digitValue, 0x0, 0x5, 0x7, 0x14, 0x0, 0x2);
	    case 2:
		drawSprite(numberImage, 28 + cX + 0x8, 51 + cY, 0x5 * pos, 0, 0x5, 0x7, 0x14, 0, 0x2);
	}
    }

    /**
     * Each call paints one frame and advances animFrame, so it takes 21 calls to finish. Frame 20
     * shows only the white screen. The intro images must still be loaded, because the first line
     * reads logo3Image.
     */
    private void drawSplash()
    {
	int w = logo3Image.getWidth(), h = logo3Image.getHeight();

	graphics.setColor(0xffffff);
	graphics.fillRect(0, 0, 176, 208);
	graphics.setColor(0x0);

	if (animFrame >= 0 && animFrame < 5)
	{
	    // The clip is a square centred on (88, 104) that grows 20 pixels per side each frame.
	    // Frame 3 gives a clip at (28, 44) sized 120x120.
	    graphics.setClip(88 - animFrame * 0x14, 104 - animFrame * 0x14, animFrame * 0x14 << 1, animFrame * 0x14 << 1);
	    // 0x3 is HCENTER | VCENTER in Graphics, so the image is centred on the screen middle.
	    graphics.drawImage(logo1Image, 88, 104, 0x3);
	    // clipRect intersects with the current clip, so the growing square stays in force for the
	    // rest of this paint.
	    graphics.clipRect(0, 0, 176, 208);
	}
	else if (animFrame >= 5 && animFrame < 10)
	{
	    // 0x14 is TOP | LEFT, so this image's corner sits at (5, 5).
	    graphics.drawImage(logo2Image, 5, 5, 0x14);
	    graphics.drawImage(splash2Image, 88, 104, 0x3);
	}
	else if (animFrame >= 10 && animFrame < 20)
	{
	    graphics.drawImage(logo3Image, 88, 104, 0x3);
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
	// Nulling the images means a later call would fail on logo3Image.
	if (++animFrame > 20)
	{
	    screenState = 0x11;
	    logo1Image = null;
	    logo2Image = null;
	    logo3Image = null;
	    splash2Image = null;
	    dialogChoice = 1;
	}
    }

    /*
     * Draws the game's screens on a 176x208 Nokia FullCanvas and holds the game state in plain int
     * arrays. The title prompt, scrolling text lists, menus, failure banner and play-screen frame are
     * each drawn by their own routine, chosen by screenState. applySaveData clears saveData, fills it
     * from a save or new-game defaults, and copies it into level, stats, gold, equipment, flags and
     * explored-room bits. It then either plays an intro scroll or calls startStage. startStage unpacks
     * the stage's explored-room grid and calls loadRoom, which copies a 7x7 room from levelCells
     * into tileMap and turns cells coded 100-109 into enemy entries in units. animFrame is a frame
     * counter shared by several routines, and each one resets or clamps it in its own way.
     */
    /**
     * Every drawing routine draws through the graphics field, so it must be set before any of them
     * runs. The fixed coordinates assume a 176x208 screen with x 88 as the horizontal centre.
     */

    /**
     * Fills the whole screen with black, so each screen is drawn over a blank background.
     */
    private void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws a triangle as stacked lines, each shifted by one pixel and 2 pixels shorter than the
     * one before. For size 9 the lines are 9, 7, 5, 3 and 1 wide, giving 5 lines from i = 0 to 4.
     * For dir 0 the lines climb upward from y+size/2, so the tip points up.
     */
    private void drawArrow(int x, int y, int dir, int color, int size, boolean filled) {
        // dir: 0=up, 1=down, 2=left, 3=right
        int i;
        int startW = size;
        graphics.setColor(color);
        // size/2+1 lines are drawn. For even sizes the last two lines are both 1 pixel, e.g. size
        // 8 gives 8, 6, 4, 1, 1.
        for (i = 0; i < size / 2 + 1; ++i) {
            switch (dir) {
                case 0:
                    graphics.drawLine(x + i, y + size / 2 - i, x + i + startW - 1, y + size / 2 - i);
                    break;
                case 1:
                    graphics.drawLine(x + i, y + i, x + i + startW - 1, y + i);
                    break;
                case 2:
                    graphics.drawLine(x + size / 2 - i, y + i, x + size / 2 - i, y + i + startW - 1);
                    break;
                case 3:
                    graphics.drawLine(x + i, y + i, x + i, y + i + startW - 1);
                    break;
            }
            startW -= 2;
            // Keeps the width at one pixel instead of letting it drop to zero or below on the
            // final steps.
            if (startW <= 2) {
                startW = 1;
            }
        }

        // Adds a size/3 square stem on the side away from the tip, turning the triangle into an
        // arrow. Size 9 gives a 3x3 stem.
        if (filled) {
            switch (dir) {
                case 0:
                    graphics.fillRect(x + size / 3, y + size / 2 + 1, size / 3, size / 3);
                    break;
                case 1:
                    graphics.fillRect(x + size / 3, y - size / 3, size / 3, size / 3);
                    break;
                case 2:
                    graphics.fillRect(x + size / 2 + 1, y + size / 3, size / 3, size / 3);
                    break;
                case 3:
                    graphics.fillRect(x - size / 3, y + size / 3, size / 3, size / 3);
                    break;
            }
        }
    }

    /**
     * Draws the title screen. The background bars and images are drawn first, then the text for
     * the current state, then the footer image, which lands on top of both.
     */
    private void drawTitleScreen() {
        clearScreen();
        graphics.drawImage(title1Image, 0, 199 - fontHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(title0Image, 98, 10, Graphics.TOP | Graphics.HCENTER);
        
        if (screenState == 1) {
            // The prompt appears only after 5 frames and blinks with blinkPhase. Because animFrame
            // wraps back to 6, that delay happens only once.
            if (animFrame > 5 && blinkPhase == 0) {
                graphics.setColor(0xffff);
                graphics.drawString("按任意键", 88, 199 - fontHeight, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (screenState == 2) {
            // The arrows are hidden at the ends of the range 0 to 5, so mainMenuLines needs at
            // least 6 entries. animPhase3 pushes the arrows outward to make them bob.
            if (cursor != 0) {
                drawArrow(48 - animPhase3, 199 - fontHeight, 2, 0xff0000, 9, false);
            }
            if (cursor != 5) {
                drawArrow(128 + animPhase3, 199 - fontHeight, 3, 0xff0000, 9, false);
            }
            graphics.setColor(0xffff);
            graphics.drawString(mainMenuLines[cursor], 88, 199 - fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        
        graphics.drawImage(footerImage, 88, 208, Graphics.BOTTOM | Graphics.HCENTER);
        
        // Wrapping to 6 rather than 0 keeps the animFrame > 5 test true after the first wrap.
        animFrame++;
        if (animFrame > 100) {
            animFrame = 6;
        }
    }

    /**
     * Scrolls lines upward one pixel per frame between y top and y bottom, showing up to rows
     * lines at once. Every fontHeight frames, one line enters at the bottom or leaves at the top.
     * When no lines remain, the routine switches screenState according to the current state.
     */
    private void drawScrollList(String[] lines, int top, int bottom, int rows) {
        graphics.setColor(0);
        
        // A row step happens only when a full line height has scrolled, since animFrame is reset
        // to 0 after each step. The test is also true on the very first frame.
        if (animFrame % fontHeight == 0) {
            // Trace for 8 lines and 6 rows. scrollLineCount grows to 6 over six steps.
            // scrollFirstLine then rises by one per step. From offset 3 on, fewer than 6 lines
            // remain, so scrollLineCount falls: offset 3 gives tick 5, and so on, until offset 8
            // gives tick 0.
            if ((scrollLineCount == rows) || (lines.length - scrollFirstLine < rows && lines.length >= rows)) {
                scrollFirstLine++;
            }
            
            // Lists of at least rows lines follow the grow, scroll, shrink pattern. Shorter lists
            // add lines while the stack still fits above bottom, hold once it is full, and then
            // drop lines from the top.
            if (lines.length >= rows) {
                if (lines.length - scrollFirstLine < rows) {
                    scrollLineCount--;
                    if (scrollLineCount < 0) {
                        scrollLineCount = 0;
                    }
                } else {
                    scrollLineCount++;
                    if (scrollLineCount > rows) {
                        scrollLineCount = rows;
                    }
                }
                animFrame = 0;
            } else if (scrollLineCount < lines.length
                    && top - scrollLineCount * fontHeight - animFrame - 2 * fontHeight >= bottom) {
                scrollLineCount++;
                animFrame = 0;
            } else if (top - scrollLineCount * fontHeight - animFrame - fontHeight >= bottom) {
                scrollLineCount = lines.length;
            } else {
                // Removes the top line. scrollFirstLine is capped at the last index so
                // lines[scrollFirstLine + i] stays in range.
                scrollLineCount--;
                if (scrollLineCount < 0) {
                    scrollLineCount = 0;
                }
                scrollFirstLine++;
                if (scrollFirstLine > lines.length - 1) {
                    scrollFirstLine = lines.length - 1;
                }
            }
        }
        
        for (int i = 0; i < scrollLineCount; i++) {
            // Line i of the shown block is lines[scrollFirstLine + i]. It is drawn scrollLineCount
            // line heights plus animFrame pixels above top, so the block moves up one pixel per
            // frame.
            if (lines.length >= rows) {
                if (lines.length - scrollFirstLine < rows) {
                    // Here y works out to top - rows*fontHeight - animFrame + i*fontHeight. It no
                    // longer depends on scrollLineCount, so a line keeps its screen position when
                    // scrollFirstLine rises and animFrame resets in the same step.
                    graphics.drawString(lines[scrollFirstLine + i], 88, 
                            top - scrollLineCount * fontHeight - animFrame + i * fontHeight - (rows - scrollLineCount) * fontHeight,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawString(lines[scrollFirstLine + i], 88,
                            top - scrollLineCount * fontHeight - animFrame + i * fontHeight,
                            Graphics.TOP | Graphics.HCENTER);
                }
            } else if (scrollLineCount <= lines.length
                    && top - scrollLineCount * fontHeight - animFrame - 2 * fontHeight >= bottom) {
                graphics.drawString(lines[scrollFirstLine + i], 88,
                        top - scrollLineCount * fontHeight - animFrame + i * fontHeight,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(lines[scrollFirstLine + i], 88,
                        top - (scrollLineCount * fontHeight + animFrame) + i * fontHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        
        animFrame++;
        
        // An empty display ends the list. State 4 starts the stage, states 10 and 13 go back to
        // returnState after a 150 delay, and state 7 sets its own delay and frame value. The
        // counters are then cleared for the next list.
        if (scrollLineCount == 0) {
            animFrame = 0;
            if (screenState == 4) {
                startStage();
            } else if (screenState == 7) {
                delay = 300;
                animFrame = 20000;
            } else if (screenState == 13 || screenState == 10) {
                delay = 150;
                screenState = returnState;
            }
            scrollLineCount = 0;
            scrollFirstLine = 0;
        }
    }

    /**
     * Frames 0 to 4 draw the failure banner with a colour that alternates with blinkPhase, and
     * frame 5 draws it in colour 128. After that, animFrame stays at 5, so the final banner is
     * redrawn and actionLatch is cleared on every later call.
     */
    private void drawFailMessage() {
        if (animFrame < 6) {
            if (animFrame >= 0 && animFrame < 5) {
                if (blinkPhase == 0) {
                    drawOutlinedText("任 务 失 败", 83, 101, 33, 0, 0xffff);
                } else {
                    drawOutlinedText("任 务 失 败", 83, 101, 33, 0xffffff, 0xffff);
                }
            }
            switch (animFrame) {
                case 5:
                    drawOutlinedText("任 务 失 败", 83, 101, 33, 128, 0xffff);
                    break;
                default:
                    break;
            }
            // Stepping from 5 to 6 is undone at once, which holds the banner on its last frame.
            animFrame++;
            if (animFrame > 5) {
                animFrame = 5;
                actionLatch = 0;
            }
        }
    }

    /**
     * Both options are first drawn grey. The selected one is then boxed and drawn again in cyan
     * over the grey copy.
     */
    private void drawContinueMenu() {
        graphics.setColor(0x808080);
        graphics.drawString("继续游戏", 88, 111, 17);
        graphics.drawString("回主菜单", 88, 111 + fontHeight, 17);
        // The heroFrames row is 2 when blinkPhase is 0 and 5 when it is 1, which animates the
        // image above the options.
        drawSprite(heroImage, 88, 68, heroFrames[2 + blinkPhase * 3][0],
                heroFrames[2 + blinkPhase * 3][1], heroFrames[2 + blinkPhase * 3][2],
                heroFrames[2 + blinkPhase * 3][3], 17, 0, 5);
        
        graphics.setColor(0x492fb);
        // The box starts at 88 - 2*charWidth - 10 and is 4*charWidth + 20 wide, so it is centred
        // on x 88. It moves down by fontHeight per dialogChoice.
        graphics.drawRoundRect(88 - 2 * charWidth - 10, 110 + fontHeight * dialogChoice, 
                2 * charWidth * 2 + 10 + 10, fontHeight, 7, 7);
        graphics.setColor(0xffff);
        if (dialogChoice == 0) {
            graphics.drawString("继续游戏", 88, 111, 17);
        } else {
            graphics.drawString("回主菜单", 88, 111 + fontHeight, 17);
        }
    }

    /**
     * cellIndex selects the start mode: 0 is a new game and 1 loads a save. If saveData[0] is
     * still 0 after loading, the new-game values are used for level.
     */
    private void applySaveData() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        
        // These defaults are written before the optional load. Through the flag copy below they
        // become flagValues[45] and [47] unless the load overwrites them.
        saveData[55] = 1;
        saveData[57] = 1;
        
        if (cellIndex == 1) {
            loadGame();
        }
        
        // Keeps the requested mode before cellIndex may be reset. For example, mode 1 with no save
        // gives level 1 but still goes straight to startStage instead of the intro.
        startMode = cellIndex;
        
        // Falls back to new-game setup when no save data was loaded.
        if (saveData[0] == 0) {
            cellIndex = 0;
        }
        
        stage2 = saveData[1];
        loadMap(stage2);
        
        switch (cellIndex) {
            case 0:
                units[0][1] = 3;
                units[0][2] = 3;
                level = 1;
                break;
            case 1:
                units[0][1] = 3;
                units[0][2] = 3;
                level = saveData[2];
                break;
        }
        
        coords[0] = saveData[65];
        coords[1] = saveData[66];
        // Level 1 gives stats 19, 8 and 1. Level 20 gives 190, 28 and 11.
        stats[0] = level * 9 + 10;
        stats[1] = getLevelAttack();
        stats[2] = getLevelDefense();
        experience = saveData[3];
        gold = saveData[4];
        units[0][4] = stats[0];
        units[0][3] = 2;
        units[0][5] = 1;
        actionLatch = 0;
        
        for (int i = 0; i < 3; i++) {
            cursorPos[i] = 0;
        }
        
        equipSlots[0] = saveData[5];
        equipSlots[1] = saveData[6];
        equipSlots[2] = saveData[7];
        equipSlots[3] = saveData[8];
        equipSlots[4] = saveData[9];
        
        // Copies flags from saveData[10..64]. Any value other than 1 becomes 0.
        for (int i = 0; i < 55; i++) {
            if (saveData[10 + i] == 1) {
                flagValues[i] = 1;
            } else {
                flagValues[i] = 0;
            }
        }
        
        // Restores the explored-room bitmask for all stages, which loadStageGrid and
        // markRoomExplored read and update.
        for (int i = 0; i < 20; i++) {
            exploredBits[i] = saveData[67 + i];
        }
        
        hintIndex = saveData[87];
        
        // Mode 0 sets screenState 4, the intro scroll, whose end calls startStage. Mode 1 starts
        // the stage at once.
        switch (startMode) {
            case 0:
                screenState = 4;
                releaseTitleImages();
                delay = 30;
                animFrame = 0;
                startMode = 1;
                break;
            case 1:
                releaseTitleImages();
                startStage();
                break;
        }
    }

    /**
     * Piecewise linear with steps of 1, 2, 3, 5 and 8 per level. It has no jumps at the
     * breakpoints: 19→26, 20→28; 39→66, 40→69; 59→126, 60→131; 89→276, 90→284.
     */
    private int getLevelAttack() {
        if (level < 20) {
            return 7 + level;
        } else if (level < 40) {
            return 26 + (level - 19) * 2;
        } else if (level < 60) {
            return 66 + (level - 39) * 3;
        } else if (level < 90) {
            return 126 + (level - 59) * 5;
        } else {
            return 276 + (level - 89) * 8;
        }
    }

    /**
     * Under level 20 it uses integer division, so levels 0 and 1 both give 1. Sample values:
     * 19→10, 20→11, 39→30, 40→32, 59→70, 60→73, 89→160, 90→168.
     */
    private int getLevelDefense() {
        if (level < 20) {
            return 1 + level / 2;
        } else if (level < 40) {
            return 10 + (level - 19);
        } else if (level < 60) {
            return 30 + (level - 39) * 2;
        } else if (level < 90) {
            return 70 + (level - 59) * 3;
        } else {
            return 163 + (level - 89) * 5;
        }
    }

    /**
     * Shows the play screen (state 3) in the room at coords, with no room transition because
     * loadRoom gets mode 0.
     */
    private void startStage() {
        // The grid is loaded before loadRoom because markRoomExplored checks exploredRooms before
        // adding a bit to exploredBits. A stale grid could make that addition carry into a
        // neighbouring bit.
        loadStageGrid(stage2);
        screenState = 3;
        stage = 0;
        loadRoom(0);
        animFrame = 0;
        bannerFrames = 0;
        showCityBanner = true;
        delay = 150;
    }

    // Unpacks the stage's 5x5 room grid, stored as 15 bits per int.
    private void loadStageGrid(int index) {
        // Room i sits at row i/5 and column i%5, and its flag is bit i%15 of exploredBits[index*2 +
        // i/15]. For example, room 17 (row 3, column 2) is bit 2 of the second int. Only 25 of the
        // 30 bits are used.
        for (int i = 0; i < 25; i++) {
            if ((exploredBits[index * 2 + i / 15] & (1 << i % 15)) != 0) {
                exploredRooms[i / 5][i % 5] = 1;
            } else {
                exploredRooms[i / 5][i % 5] = 0;
            }
        }
    }

    /**
     * Draws room (cx, cy) of the minimap as 7x7 blocks of 2x2 pixels taken from mapCells. Each
     * room takes 14 pixels plus a 1-pixel gap, so room columns start at x 29, 44, 59 and so on.
     */
    private void drawMap(int cx, int cy) {
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 7; row++) {
                tileCode = mapCells[cy * 6 + row][cx * 6 + col];
                
                switch (tileCode) {
                    case 1:
                    case 2:
                    case 16:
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
                    case 203:
                        // The palette depends on cursorPos[2]/2. Values above 4 leave the colour
                        // from the previous cell or call unchanged.
                        switch (cursorPos[2] / 2) {
                            case 0:
                            case 1:
                                graphics.setColor(0xdb00);
                                break;
                            case 2:
                                graphics.setColor(0x4748f);
                                break;
                            case 3:
                                graphics.setColor(0x2e93b6);
                                break;
                            case 4:
                                graphics.setColor(0xbf4113);
                                break;
                        }
                        graphics.fillRect(29 + cx * 15 + col * 2, 73 + cy * 15 + row * 2, 2, 2);
                        break;
                    case 4:
                    case 5:
                    case 19:
                    case 38:
                    case 40:
                    case 48:
                        // Only the last marker cell found in the scan is kept. It is drawn in the
                        // floor colour here and overlaid after the loop.
                        mapMarker[0] = tileCode;
                        mapMarker[1] = col;
                        mapMarker[2] = row;
                        // falls through to draw the cell as floor
                    default:
                        switch (cursorPos[2] / 2) {
                            case 0:
                            case 1:
                                graphics.setColor(0xa9861b);
                                break;
                            case 2:
                                graphics.setColor(0x808080);
                                break;
                            case 3:
                            case 4:
                                graphics.setColor(0x544229);
                                break;
                        }
                        graphics.fillRect(29 + cx * 15 + col * 2, 73 + cy * 15 + row * 2, 2, 2);
                        break;
                }
            }
        }
        
        // The marker is a 3x3 square in a colour chosen by its code, placed one pixel up and left
        // of its cell's 2x2 block.
        switch (mapMarker[0]) {
            case 4:
            case 5:
            case 38:
                graphics.setColor(0xff0000);
                break;
            case 19:
                graphics.setColor(0xffff00);
                break;
            case 40:
                graphics.setColor(0xc00080);
                break;
            case 48:
                graphics.setColor(0xff);
                break;
        }
        
        graphics.fillRect(29 + cx * 15 + mapMarker[1] * 2 - 1, 73 + cy * 15 + mapMarker[2] * 2 - 1, 3, 3);
        // Clears the code before the next room's scan.
        mapMarker[0] = 0;
    }

    /**
     * Marks the current room as explored in both exploredRooms and the bitmask. The bit is added
     * only while the tile is 0, so the addition acts as a bit set and cannot carry. Column 2, row 3
     * gives cell 17, which is bit 2 of exploredBits[stage2*2 + 1].
     */
    private void markRoomExplored() {
        if (exploredRooms[coords[1]][coords[0]] == 0) {
            exploredRooms[coords[1]][coords[0]] = 1;
            cellIndex2 = coords[1] * 5 + coords[0];
            exploredBits[stage2 * 2 + cellIndex2 / 15] += 1 << cellIndex2 % 15;
        }
    }

    /**
     * Loads room coords into tileMap and rebuilds the enemy list. Mode 1 also places the player on
     * the room edge given by their direction.
     */
    private void loadRoom(int mode) {
        cellIndex = 0;
        enemyCount = 1;
        eventFlags[0] = 0;
        eventFlags[1] = 0;
        unitCount = 0;
        trapState[0] = 0;
        trapState[1] = 0;
        
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                // The window starts at row coords[1]*6 and column coords[0]*6, so the outer rows
                // and columns are shared with neighbouring rooms.
                tileCode = levelCells[row + coords[1] * 6][col + coords[0] * 6];
                tileMap[row][col] = tileCode;
                
                switch (tileMap[row][col]) {
                    case 33:
                        eventFlags[1] = 1;
                        break;
                    default:
                        // Codes 100 to 109 create enemies of type 1 to 10. For example, code 103
                        // gives type 4 with its stat from unitStats[3][0]. Enemy slots start at 1
                        // because row 0 is the player, and cooldowns uses the slot minus one.
                        if (tileMap[row][col] > 99 && tileMap[row][col] < 110) {
                            unitCount++;
                            enemyCount++;
                            units[unitCount][0] = tileMap[row][col] - 99;
                            units[unitCount][1] = col;
                            units[unitCount][2] = row;
                            units[unitCount][3] = 2;
                            units[unitCount][5] = 1;
                            units[unitCount][4] = unitStats[units[unitCount][0] - 1][0];
                            cooldowns[unitCount - 1] = 0;
                            tileMap[row][col] = 0;
                        }
                        break;
                }
            }
        }
        
        // enemyCount includes the player, so blocker rows 0 to enemyCount-1 are cleared.
        for (int row = 0; row < enemyCount; row++) {
            movers[row][1] = 0;
        }
        
        // With flagValues[15] set, simply entering a room marks it explored.
        if (flagValues[15] == 1) {
            markRoomExplored();
        }
        
        // previousCell keeps the player's previous cell before the edge placement below.
        if (mode == 1) {
            clearDirtyFlags();
            previousCell[0] = units[0][1];
            previousCell[1] = units[0][2];
            
            // Direction 0 places the player on row 6, 1 on column 6, 2 on row 0 and 3 on column 0.
            // The other coordinate is kept.
            switch (units[0][3]) {
                case 0:
                    units[0][2] = 6;
                    break;
                case 1:
                    units[0][1] = 6;
                    break;
                case 2:
                    units[0][2] = 0;
                    break;
                case 3:
                    units[0][1] = 0;
                    break;
            }
            
            if (hintIndex < 10) {
                checkEvents();
            }
        }
    }

    /**
     * Draws the play-screen frame. In state 3 it adds a boxed header with the stage name and a
     * boxed footer with two lines of key help. The border sprites from backImage are drawn in
     * every state.
     */
    public final void paintScreen() {
        clearScreen();
        
        if (screenState == 3) {
            graphics.setColor(128);
            graphics.fillRect(14, 29 - fontHeight - 1, 150, fontHeight + 1);
            graphics.setColor(0x492fb);
            graphics.drawRoundRect(11, 29 - fontHeight - 4, 154, fontHeight + 4 + 1, 5, 5);
            graphics.setColor(0xffff);
            graphics.drawRoundRect(12, 29 - fontHeight - 3, 152, fontHeight + 2 + 1, 4, 4);
            graphics.setColor(0x492fb);
            graphics.drawRoundRect(13, 29 - fontHeight - 2, 150, fontHeight + 1, 3, 3);
            graphics.setColor(0xffff);
            // cityNames is indexed by stage2, so it needs one entry per stage.
            graphics.drawString(cityNames[stage2], 88, 29 - fontHeight, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(128);
            graphics.fillRect(14, 177, 150, 2 * fontHeight + 1);
            graphics.setColor(0x492fb);
            graphics.drawRoundRect(11, 174, 154, 2 * fontHeight + 4 + 1, 5, 5);
            graphics.setColor(0xffff);
            graphics.drawRoundRect(12, 175, 152, 2 * fontHeight + 2 + 1, 4, 4);
            graphics.setColor(0x492fb);
            graphics.drawRoundRect(13, 176, 150, 2 * fontHeight + 1, 3, 3);
            graphics.setColor(0xffff);
            graphics.drawString("9:绝招 7:弓箭 5:攻击", 88, 178, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("*:状态 0:道具 #:地图", 88, 178 + fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        
        // The side pieces, corners and horizontal bands are drawn after the boxes, so they overlap
        // the boxes' edges.
        drawSprite(backImage, 28, 51, 0, 0, 17, 40, 24, 0, 0);
        drawSprite(backImage, 28, 99, 17, 0, 17, 40, 10, 0, 0);
        drawSprite(backImage, 28, 157, 0, 0, 17, 40, 40, 0, 0);
        drawSprite(backImage, 146, 51, 17, 0, 17, 40, 20, 1, 0);
        drawSprite(backImage, 146, 109, 0, 0, 17, 40, 6, 1, 0);
        drawSprite(backImage, 146, 157, 17, 0, 17, 40, 36, 1, 0);
        
        for (int i = 0; i < 14; i++) {
            drawSprite(backImage, 18 + i * 10, 51, 34, 13, 10, 14, 36, 0, 0);
            drawSprite(backImage, 18 + i * 10, 157, 44, 13, 10, 14, 20, 0, 0);
        }
        
        drawSprite(backImage, 18, 51, 34, 0, 20, 13, 40, 0, 0);
        drawSprite(backImage, 158, 51, 34, 0, 20, 13, 36, 1, 0);
        drawSprite(backImage, 18, 157, 34, 27, 20, 13, 24, 0, 0);
        drawSprite(backImage, 158, 157, 34, 27, 20, 13, 20, 1, 0);
        
        for (int i = 0; i < 12; i++) {
            drawSprite(backImage, 28 + i * 10, 51, 54, 0, 10, 40, 20, 0, 0);
        }
        for (int i = 0; i < 12; i++) {
            drawSprite(backImage, 28 + i * 10, 104, 54, 0, 10, 40, 6, 0, 0);
        }
        for (int i = 0; i < 12; i++) {
            drawSprite(backImage, 28 + i * 10, 157, 54, 0, 10, 40, 36, 0, 0);
        }
    }

    /**
     * Draws the menu chosen by menu over the current frame. An anchor of 17 is TOP|HCENTER.
     */
    private void drawMenu(int menu) {
        graphics.setColor(0xffffff);
        
        switch (menu) {
            case 0:
                break;
            case 1:
                drawDialog();
                break;
            case 2:
                graphics.setColor(0);
                graphics.drawString("设　置", 88, 53, Graphics.TOP | Graphics.HCENTER);
                graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
                
                switch (dialogChoice) {
                    case 0:
                        graphics.setColor(0x492fb);
                        graphics.drawRoundRect(43, 78, 90, fontHeight + 2, 7, 7);
                        break;
                }
                
                graphics.setColor(0xffff);
                graphics.drawString("声音", 83, 81, Graphics.TOP | Graphics.RIGHT);
                
                // soundEnabled being true shows the sound as on, drawn in cyan. False shows it as
                // off, drawn in grey.
                if (soundEnabled) {
                    graphics.drawString("开", 105, 81, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(0x808080);
                    graphics.drawString("关", 105, 81, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 3:
                // The credits scroll through drawScrollList, six rows at a time, between y 157 and
                // 51.
                drawScrollList(creditLines, 157, 51, 6);
                break;
            case 4: {
                graphics.setColor(0);
                graphics.drawString("帮　助", 88, 53, 17);
                graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
                
                int color1 = 0xff0000;
                int color2 = 0xff0000;
                String[] lines = helpLines;
                int y = 1 + fontHeight + 3;
                
                graphics.setColor(0);
                int count = lines.length - cursorPos[2] * 5;
                
                if (count >= 5) {
                    for (int i = 0; i < 5; i++) {
                        graphics.drawString(lines[cursorPos[2] * 5 + i], 88, 51 + y + i * fontHeight, 17);
                    }
                } else {
                    for (int i = 0; i < lines.length - cursorPos[2] * 5; i++) {
                        graphics.drawString(lines[cursorPos[2] * 5 + i], 88, 51 + y + i * fontHeight, 17);
                    }
                }
                
                // The flags grey out an arrow for one paint only, because each flag is cleared as
                // soon as it has been read.
                if (upArrowPressed == 1) {
                    color1 = 0xc0c0c0;
                    upArrowPressed = 0;
                }
                if (downArrowPressed == 1) {
                    color2 = 0xc0c0c0;
                    downArrowPressed = 0;
                }
                
                drawArrow(78, 151, 0, color1, 9, false);
                drawArrow(89, 151, 1, color2, 9, false);
                break;
            }
            case 5:
                graphics.setColor(0);
                graphics.drawString("暂　停", 88, 53, 17);
                graphics.drawLine(28, 52 + fontHeight, 148, 52 + fontHeight);
                
                // Unselected lines are drawn once in grey. The selected line is boxed and drawn in
                // cyan at x 89 and again at x 88, which thickens the glyphs.
                for (int i = 0; i < pauseMenuLines.length; i++) {
                    if (dialogChoice == i) {
                        graphics.setColor(0x492fb);
                        graphics.drawRoundRect(88 - fontHeight - 10 - 10, 
                                71 + (fontHeight * i + 3) - 1, 
                                2 * (fontHeight + 10 + 10), fontHeight - 1, 7, 7);
                        graphics.setColor(0xffff);
                        graphics.drawString(pauseMenuLines[i], 89, 71 + (fontHeight * i + 3), 17);
                    } else {
                        graphics.setColor(0x808080);
                    }
                    graphics.drawString(pauseMenuLines[i], 88, 71 + (fontHeight * i + 3), 17);
                }
                break;
        }
    }

    /*
     * Draws one game screen on a Nokia full-screen canvas. It draws a side panel of stat bars and menu
     * buttons, and a 7x7 room whose drawing also fills tileMap with wall and floor codes. It
     * watches coords to raise room events and draws blinking hint arrows for them. It saves
     * and loads progress as one record in the RMS store "trms", and loads tone and WAV sounds for
     * playback. Every draw goes through drawSprite, which needs graphics and directGraphics set first
     * and restores a full 176x208 clip after each frame.
     */

	private void drawSidePanel() {
		int lineX = 133;
		int lineY = 51;
		graphics.setColor(COLOR_BG); // background
		graphics.fillRect(lineX, lineY, 14, 104);
		graphics.setColor(COLOR_BORDER); // border
		graphics.drawRect(lineX, lineY, 14, 104);
		graphics.drawRect(lineX, lineY + 13, 14, 41);
		for (int i = 0; i < 4; i++) {
			graphics.setColor(0xf7b684);
			graphics.fillRect(lineX + 2, lineY + 56 + i * 12, 10, 10);
			graphics.setColor(COLOR_BORDER); // border
			graphics.drawRect(lineX + 2, lineY + 56 + i * 12, 10, 10);
		}
		// Draw side icons on the side panel
		drawSprite(numberImage, lineX + 2, lineY + 14, 57, 0, 7, 7, Graphics.TOP | Graphics.LEFT, 0, 1);
		drawSprite(numberImage, lineX + 2, lineY + 28, 64, 0, 8, 7, Graphics.TOP | Graphics.LEFT, 0, 1);
		drawSprite(numberImage, lineX + 2, lineY + 43, 72, 0, 7, 7, Graphics.TOP | Graphics.LEFT, 0, 1);
		for (int i = 0; i < 4; i++) {
			if (equipSlots[i] != 0) {
				// Button frames are 9 px wide in one strip, and value 0 means an empty slot, so
				// equipSlots 3 takes source x 18. Only slots 0 to 3 are drawn, though saveGame
				// stores five.
				drawSprite(itemIconImage, lineX + 3, lineY + 57 + i * 12, 9 * (equipSlots[i] - 1), 0, 9, 9,
						Graphics.TOP | Graphics.LEFT, 0, 2);
			} // if
		} // for
		// Draw current player level
		drawNumber(level, 106, 3);
		// Red bars, scaled to 11 pixels
		hpBarLength = units[0][4] * 11 / stats[0];
		// The red bar scales units[0][4] against stats[0] to at most 11 px; for
		// example 30 of 60 gives 30*11/60 = 5 pixels.
		for (int i = 0; i <= hpBarLength - 1; i++) {
			graphics.setColor(255, 0, 0);
			graphics.fillRect(lineX + 2 + i, lineY + 21, 1, 2);
		} // for
		// Blue bars
		for (int i = 0; i <= gold - 1; i++) {
			// One blue pixel is drawn per item, with no cap, so a large gold runs past the
			// 14 px panel.
			graphics.setColor(0x0000FF);
			graphics.fillRect(lineX + 3 + i, lineY + 36, 1, 2);
		} // for
		// Green bars, one per hundred
		for (int i = 0; i < experience / 100; i++) {
			// Integer division draws one green pixel per full hundred, so experience 350 gives 3 pixels
			// and experience 99 gives none.
			graphics.setColor(0x00FF00);
			graphics.fillRect(lineX + 2 + i, lineY + 51, 1, 2);
		} // for
	}

	/// Draw map frame and floor ///
	private void drawBossRoom() {
		// Draw left and right paths
		for (int i = 0; i < 7; i++) {
			// Frame sets are indexed by stage2 / 2, so stage2 values 0 and 1 share set 0.
			drawSprite(tileImage, 28, 51 + i * 15,
					wallFrames[stage2 / 2][0], wallFrames[stage2 / 2][1], wallFrames[stage2 / 2][2],
					wallFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			drawSprite(tileImage, 39, 51 + i * 15,
					verticalEdgeFrames[stage2 / 2][0], verticalEdgeFrames[stage2 / 2][1], verticalEdgeFrames[stage2 / 2][2],
					verticalEdgeFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			// Draw right path
			drawSprite(tileImage, 118, 51 + i * 15,
					wallFrames[stage2 / 2][0], wallFrames[stage2 / 2][1], wallFrames[stage2 / 2][2],
					wallFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			drawSprite(tileImage, 118, 51 + i * 15,
					verticalEdgeFrames[stage2 / 2][0], verticalEdgeFrames[stage2 / 2][1], verticalEdgeFrames[stage2 / 2][2],
					verticalEdgeFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			// Left and right columns are walls
			tileMap[i][0] = 1;
			// Drawing and collision setup happen in the same pass, so tileMap is only valid
			// after this method has run for the current stage2.
			tileMap[i][6] = 1;
		} // for

		// Draw top and bottom paths
		for (int i = 0; i < 5; i++) {
			drawSprite(tileImage, 43 + i * 15, 51,
					wallFrames[stage2 / 2][0], wallFrames[stage2 / 2][1], wallFrames[stage2 / 2][2],
					wallFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			drawSprite(tileImage, 43 + i * 15, 58,
					horizontalEdgeFrames[stage2 / 2][0], horizontalEdgeFrames[stage2 / 2][1], horizontalEdgeFrames[stage2 / 2][2],
					horizontalEdgeFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			drawSprite(tileImage, 43 + i * 15, 141,
					wallFrames[stage2 / 2][0], wallFrames[stage2 / 2][1], wallFrames[stage2 / 2][2],
					wallFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
			// Row 0 gets code 2 while row 6 gets 1, so the top and bottom edges can be told apart.
			tileMap[0][i + 1] = 2;
			tileMap[6][i + 1] = 1;

			// Fill middle area with open floor
			for (int j = 0; j < 5; j++) {
				// The inner 5x5 floor sits on a 15 px grid from (43, 66), and cell (j+1, i+1) is
				// cleared to 0 so it can be walked on.
				drawSprite(tileImage, 43 + i * 15, 66 + j * 15,
						floorFrames[stage2 / 2][0], floorFrames[stage2 / 2][1], floorFrames[stage2 / 2][2],
						floorFrames[stage2 / 2][3], Graphics.TOP | Graphics.LEFT, 0, 2);
				tileMap[j + 1][i + 1] = 0;
			} // for
		} // for
	}

	// Reads a 31x31 map from the resource, stopping at end of data
	private void loadMap(int mapIndex) {
		// The map goes into mapCells only when stage is 103, and into levelCells otherwise.
		// Any exception, such as a missing resource, is swallowed, which leaves the rest of the
		// array as it was.
		InputStream stream = null;
		try {
			stream = getClass().getResourceAsStream("/map" + (mapIndex + 1) + ".png");
			read:
			for (int row = 0; row < 31; row++) {
				for (int col = 0; col < 31; col++) {
					// One byte per tile in row-major order, so a 961-byte stream fills the whole
					// 31x31 grid.
					int value = stream.read();
					if (stage == 103) {
						mapCells[row][col] = value;
						System.out.print(mapCells[row][col] + ",");
					} else {
						levelCells[row][col] = value;
						System.out.print(levelCells[row][col] + ",");
					}
					// The -1 end marker is stored in the cell before the loop stops, so a short
					// stream leaves one -1 cell followed by old values.
					if (value == -1) {
						break read;
					}
				} // for
			} // for
		} catch (Exception e) {
			;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				;
			}
		}
	}

	// Marks an event as pending when the player reaches its room
	private void checkEvents() {
		// Each room maps to one event slot, and an event fires only while its hintSeen entry is
		// 0. This method only sets hintPending and never clears it.
		if (stage2 == STAGE2_LEVEL1 && coords[0] == 1 && coords[1] == 0 && hintSeen[1] == 0) {
			hintPending = true;
			hintIndex = 1;
		}
		if (stage2 == STAGE2_LEVEL1 && coords[0] == 1 && coords[1] == 1 && hintSeen[2] == 0) {
			hintPending = true;
			hintIndex = 2;
		}
		if (stage2 == STAGE2_LEVEL1 && coords[0] == 2 && coords[1] == 0 && hintSeen[3] == 0) {
			hintPending = true;
			hintIndex = 3;
		}
		if (stage2 == STAGE2_LEVEL1 && coords[0] == 3 && coords[1] == 1 && hintSeen[5] == 0) {
			hintPending = true;
			hintIndex = 5;
		}
		if (stage2 == STAGE2_LEVEL1 && coords[0] == 4 && coords[1] == 3 && hintSeen[6] == 0) {
			hintPending = true;
			hintIndex = 6;
		}
		if (stage2 == STAGE2_LEVEL2 && coords[0] == 4 && coords[1] == 2 && hintSeen[7] == 0) {
			hintPending = true;
			hintIndex = 7;
		}
	}

	private void drawEventHints() {
		// Draw direction indicator arrow
		if (blinkPhase == 0) {
			// Arrows are drawn only when blinkPhase is 0, which makes them blink as blinkPhase
			// changes.
			switch (hintIndex) {
				case 0:
					drawArrow(118, 93, 3, 0xFF0000, 15, true);
					// This case changes stage to 10 from inside drawing whenever hintSeen[0] is
					// still 0.
					if (hintSeen[0] == 0) {
						stage = 10;
					} // if
					break;
				case 1:
					if (stage2 == STAGE2_LEVEL1 && coords[0] == 1 && coords[1] == 0) {
						drawArrow(80, 141, 1, 0xFF0000, 15, true);
					} // if
					break;
				case 2:
					if (stage2 == STAGE2_LEVEL1 && coords[0] == 1 && coords[1] == 1
							&& hintSeen[2] == 1) {
						drawArrow(118, 93, 3, 0xFF0000, 15, true);
					} // if
					if (stage2 == STAGE2_LEVEL1 && coords[0] == 2 && coords[1] == 1) {
						drawArrow(80, 66, 0, 0xFF0000, 15, true);
					} // if
					break;
				case 3:
					break;
				case 4:
					if (stage2 == STAGE2_LEVEL1 && coords[0] == 2 && coords[1] == 1
							&& hintSeen[5] == 0) {
						drawArrow(118, 93, 3, 0xFF0000, 15, true);
					} // if
					break;
				case 7:
					if (stage2 == STAGE2_LEVEL2 && coords[0] == 4 && coords[1] == 3
							&& hintSeen[7] == 0) {
						drawArrow(73, 66, 0, 0xFF0000, 15, true);
					} // if
					break;
			} // switch
		} // if
	}

	private void saveGame() {
		RecordStore rs = null;
		byte[] bDat = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		int i;
		try {
			// The store is created if it is absent, and one record holds the whole save.
			rs = RecordStore.openRecordStore("trms", true);
			int num = rs.getNumRecords();
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// saveData[0] = 1 marks that a save exists.
			saveData[0] = 1;
			saveData[1] = stage2;
			saveData[2] = level;
			saveData[3] = experience;
			saveData[4] = gold;

			for (i = 0; i < 5; i++)
				saveData[5 + i] = equipSlots[i];
			for (i = 0; i < 55; i++)
				saveData[10 + i] = flagValues[i];

			// These two slots are written after the flagValues copy, so they always hold 1,
			// whatever flagValues[45] and flagValues[47] were.
			saveData[55] = 1;
			saveData[57] = 1;
			saveData[65] = coords[0];
			saveData[66] = coords[1];

			for (i = 0; i < 20; i++)
				saveData[i + 67] = exploredBits[i];

			saveData[87] = hintIndex;
			// Record layout: every int of saveData, then itemCount, then hintSeen[0..7]. loadGame reads
			// in exactly this order.
			for (i = 0; i < saveData.length; i++) {
				dos.writeInt(saveData[i]);
			}// for
			dos.writeInt(itemCount);
			for (i = 0; i < 8; i++) {
				dos.writeInt(hintSeen[i]);
			} // for
			dos.flush();
			// Save to record store
			bDat = baos.toByteArray();
			// Record ids start at 1, so the first save adds record 1 and later saves overwrite the
			// record whose id equals the record count.
			if (num == 0) rs.addRecord(bDat, 0, bDat.length);
			else rs.setRecord(num, bDat, 0, bDat.length);
			// Clear
			baos.close();
			dos.close();
			baos = null;
			dos = null;
			rs.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			;
		} // catch
	}

	/** Loading saved game **/
	private void loadGame() {
		RecordStore rs = null;
		byte[] bDat = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		int i;
		try {
			rs = RecordStore.openRecordStore("trms", true);
			int num = rs.getNumRecords();
			// The last record is read. When the store is empty, num is 0 and getRecord fails,
			// which leads to the default reset below.
			bDat = rs.getRecord(num);
			bais = new ByteArrayInputStream(bDat);
			dis = new DataInputStream(bais);
			for (i = 0; i < saveData.length; i++) {
				saveData[i] = dis.readInt();
			}
			itemCount = dis.readInt();
			for (i = 0; i < 8; i++) {
				hintSeen[i] = dis.readInt();
			}
			// clear
			bais.close();
			dis.close();
			bais = null;
			dis = null;
			rs.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			// Any failure resets saveData to a fresh game with the same two slots set to 1 that
			// saveGame always writes. itemCount and hintSeen may already be partly overwritten by
			// then. Only saveData, itemCount and hintSeen are restored here; stage2, level and
			// the other fields keep their values.
			for (i = 0; i < saveData.length; i++) {
				saveData[i] = 0;
			}
			saveData[55] = 1;
			saveData[57] = 1;
		}
	}

	private void drawSprite(Image img, int x, int y,
							int fx, int fy, int fw, int fh,
							int refPixelPosition, int dirX, int anchor) {
		// 1st position align variables
		int shiftX = 0, shiftY = 0;

		// The anchor flags shift (x, y) to the frame's top-left corner; for example
		// VCENTER|HCENTER with a 15x15 frame at (50, 50) gives (43, 43). An unlisted combination
		// leaves the shift at (0, 0).
		switch (refPixelPosition) {
			case Graphics.VCENTER | Graphics.HCENTER:
				shiftX = x - (fw >> 1);
				shiftY = y - (fh >> 1);
				break;
			case Graphics.VCENTER | Graphics.LEFT:
				shiftX = x;
				shiftY = y - (fh >> 1);
				break;
			case Graphics.VCENTER | Graphics.RIGHT:
				shiftX = x - fw;
				shiftY = y - (fh >> 1);
				break;
			case Graphics.TOP | Graphics.HCENTER:
				shiftX = x - (fw >> 1);
				shiftY = y;
				break;
			case Graphics.TOP | Graphics.LEFT:
				shiftX = x;
				shiftY = y;
				break;
			case Graphics.TOP | Graphics.RIGHT:
				shiftX = x - fw;
				shiftY = y;
				break;
			case Graphics.BOTTOM | Graphics.HCENTER:
				shiftX = x - (fw >> 1);
				shiftY = y - fh;
				break;
			case Graphics.BOTTOM | Graphics.LEFT:
				shiftX = x;
				shiftY = y - fh;
				break;
			case Graphics.BOTTOM | Graphics.RIGHT:
				shiftX = x - fw;
				shiftY = y - fh;
				break;
		} // switch

		// size of the source image, needed to mirror a frame
		int bw = 0, bh = 0;
		// This argument is not a position anchor. It picks the full sheet size used to mirror a
		// frame. Cases not listed leave 0x0, which only matters when dirX flips.
		switch (anchor) {
			case 0:
				bw = 64;
				bh = 40;
				break;
			case 2:
				bw = 122;
				bh = 90;
				break;
			case 3:
				bw = 143;
				bh = 72;
				break;
			case 5:
				bw = 198;
				bh = 30;
				break;
			case 10:
				bw = 92;
				bh = 27;
				break;
			case 11:
				bw = 97;
				bh = 27;
				break;
			case 13:
				bw = 93;
				bh = 26;
				break;
			case 14:
				bw = 94;
				bh = 26;
				break;
			case 15:
				bw = 97;
				bh = 25;
				break;
		} // end switch

		// set clip to the frame
		graphics.clipRect(shiftX, shiftY, fw, fh);

		// clipRect narrows the current clip to the frame, so only the fx, fy, fw, fh region of the
		// sheet shows. Then the whole sheet is drawn offset by (fx, fy).
		if (dirX == 0) { // normal draw
			graphics.drawImage(img, shiftX - fx, shiftY - fy, Graphics.TOP | Graphics.LEFT);
		} else if (dirX == 1) // scale -1, 1
		{
			// A horizontal flip moves sheet column c to bw-1-c, so the frame starts at bw-fx-fw.
			// For example, bw 122, fx 10, fw 15 gives 97, and shifting by 97 puts the flipped
			// frame at shiftX.
			directGraphics.drawImage(img, shiftX - (bw - fx - fw), shiftY - fy, Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_HORIZONTAL);
		} // else if
		else if (dirX == 2) // scale 1, -1
		{
			// This is the vertical version of the same offset, using the sheet height bh.
			directGraphics.drawImage(img, shiftX - fx, shiftY - (bh - fy - fh), Graphics.TOP | Graphics.LEFT,
					DirectGraphics.FLIP_VERTICAL);
		} // else if

		// reset clip
		graphics.setClip(0, 0, 176, 208);

	}

	/**
	 * Clears running and sets pausePending, so run waits 200 * length milliseconds once.
	 */
	private void pauseFor(int length) {
		pauseLength = length;
		running = false;
		pausePending = true;
	}

	private void stopSounds() {
		for (int i = 0; i < 8; i++) {
			// Null slots are skipped, because a failed load leaves later entries unset.
			if ((sounds[i] != null) && (sounds[i].getState() != Sound.SOUND_STOPPED)) {
				sounds[i].stop();
			}
		}
	}

	private void loadSounds() {
		sounds = new Sound[8];
		try {
			sounds[0] = new Sound(titleTune, Sound.FORMAT_TONE);
			sounds[1] = new Sound(itemTune, Sound.FORMAT_TONE);
			// Each WAV is read into the shared sfxData buffer and must be wrapped in a Sound
			// before the next loadWav replaces it. One exception stops all remaining loads.
			loadWav("arrowdie");
			sounds[2] = new Sound(sfxData, Sound.FORMAT_WAV);
			loadWav("hit");
			sounds[3] = new Sound(sfxData, Sound.FORMAT_WAV);
			loadWav("loaditem");
			sounds[4] = new Sound(sfxData, Sound.FORMAT_WAV);
			loadWav("menumove");
			sounds[5] = new Sound(sfxData, Sound.FORMAT_WAV);
			loadWav("ogate");
			sounds[6] = new Sound(sfxData, Sound.FORMAT_WAV);
			loadWav("save");
			sounds[7] = new Sound(sfxData, Sound.FORMAT_WAV);
		} catch (Exception e) {
			;
		} // catch
	}

	private void playSound(int soundNo) {
		// Sound plays only while soundEnabled is true. Every other sound is stopped first, so only one
		// plays at a time, and soundNo 5 plays nothing.
		if (soundEnabled) {
			stopSounds(); // stop all first
			switch (soundNo) {
				case 0:
					sounds[0].setGain(150);
					sounds[0].play(1);
					break;
				case 1:
					sounds[1].setGain(150);
					sounds[1].play(1);
					break;
				case 2:
					sounds[2].setGain(150);
					sounds[2].play(1);
					break;
				case 3:
					sounds[3].setGain(150);
					sounds[3].play(1);
					break;
				case 4:
					sounds[4].setGain(150);
					sounds[4].play(1);
					break;
				case 5:
					break;
				case 6:
					sounds[6].setGain(150);
					sounds[6].play(1);
					break;
				case 7:
					// The save sound alone uses a lower gain of 50, while the others use 150.
					sounds[7].setGain(50);
					sounds[7].play(1);
					break;
			} // end switch
		} //if
	}

	private void loadWav(String filename) throws Exception {
		try {
			// The first pass only counts bytes, so the buffer can be allocated at the exact
			// resource length.
			InputStream stream = getClass().getResourceAsStream("/" + filename + ".wav");
			int length = 0;
			while (stream.read() != -1) {
				length++;
			} // while

			stream.close();
			// The resource is reopened because the first stream was read to its end.
			stream = getClass().getResourceAsStream("/" + filename + ".wav");
			sfxData = new byte[length];
			stream.read(sfxData);
		} catch (Exception e) {
			;
		} // catch
	}
}
