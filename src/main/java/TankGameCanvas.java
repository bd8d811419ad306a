/*
 * Runs a complete tank game on one MIDP Canvas: the constructor starts a thread whose loop calls
 * repaint and serviceRepaints about every 80 ms, and paint advances and draws the screen that
 * screenState names (splash, title, briefing, play, mission failed, win). Key callbacks turn
 * presses into bit masks in four static key-state words plus a lastKey code, which the screens
 * read and then reset to 8888. On the play screen, drawMap turns marker cells of the loaded stage
 * grids into fixed enemy and object slots. The update methods move, collide and draw those slots
 * in screen coordinates that scrollMap shifts as the camera moves. Stage and lives persist in a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts both as the Canvas the platform paints and as the Runnable its loop thread runs. All game
 * logic happens inside paint, which the loop waits for through serviceRepaints, so each loop pass
 * performs exactly one full update, while the key callbacks only record state for the next paint.
 */
public class TankGameCanvas extends Canvas implements Runnable {

    // Screen
    public static int screenWidth;
    /**
     * The constructor sets the size once to a fixed 176 by 208, and the layout numbers throughout
     * this class assume that size.
     */
    public static int screenHeight;
    /**
     * Derived in the constructor from the fixed screen size: 176 / 16 = 11 columns and 208 / 16 =
     * 13 rows of 16-pixel cells.
     */
    public static int screenColumns;
    public static int screenRows;
    public static int spareCounterA;
    public static int spareCounterB;

    public static int levelLimit = 7;
    /**
     * Static loop flag. run keeps painting while it is true; the constructor sets it, and the
     * title menu's exit entry (subState 5) clears it, after which run leaves its loop and calls
     * DLG.instance.destroyApp(true).
     */
    public static boolean running;
    /**
     * Loop indexes kept as fields. The menu drawers use itemIndex for their entries, and loadMap
     * uses itemIndex and columnIndex as the grid x and y, each only within one call, so no value
     * is carried from one method to another.
     */
    int itemIndex;
    int columnIndex;
    int pendingCount;
    int unusedCountA;
    int unusedCountB;
    int unusedCountC;

    // Graphics Resources
    Image logoImage, titleImage, backgroundImage;
    /**
     * Twelve frames from /tank/tank1/tank1_1..12.png. Indexes 0 to 7 are four headings with two
     * tread frames each, picked by tankFrameIndex + tankAnimFrame; 8 to 11 are the firing poses
     * the cannon branch of updatePlayer draws: 8 down, 9 right, 10 left, 11 up.
     */
    Image[] playerTankImages = new Image[12];
    /**
     * Frames for enemy type 24, which draws one fixed frame per heading (2, 4, 6 and 0 for
     * headings 0 to 3) with no tread animation.
     */
    Image[] tank6Images = new Image[8];
    /**
     * Five explosion frames from /bomb_enemy_0..4.png, each shown for two paints by
     * updateExplosions for enemies and by updatePlaneAndLife for the player.
     */
    Image[] bombImages = new Image[5];
    Image panelImage, mainImage, tankShadowImage;
    /**
     * Loaded as /GQfire0..4.png when leaving the title. Indexes 0 to 3 are the machine-gun muzzle
     * flashes for up, right, left and down; index 4 is the flash updateBullets draws at the
     * machine-gun round's position.
     */
    Image[] fireImages = new Image[5];
    /**
     * Indexed by screen direction: 0 up, 1 down, 2 left, 3 right. A bullet with heading 0 (+x, +y)
     * is drawn with index 3, heading 1 with 2, heading 2 with 0 and heading 3 with 1.
     */
    Image[] bulletImages = new Image[4];
    /**
     * Frames for enemy types 22 (tank4Images) and 23 (tank5Images). As with tank2Images and
     * tank3Images for types 20 and 21, pairs 0-1, 2-3, 4-5 and 6-7 serve headings 3, 0, 1 and 2,
     * with animToggle choosing the tread frame, and 8 to 11 are firing poses.
     */
    Image[] tank4Images = new Image[12];
    Image[] tank5Images = new Image[12];

    // Map Resources
    short mapWidth = 0;
    /**
     * Grid size, read from the first two bytes of a map file as unsigned values 0 to 255. mapWidth
     * is the first array index (x) and mapHeight the second (y).
     */
    short mapHeight = 0;

    /**
     * Per-cell grids indexed [x][y] and filled by loadMap. A nonzero tileIds entry draws the tile
     * image; a tileFlags entry of 0 makes the cell walkable and is also handed to spawnObject;
     * objectIds holds a spawn marker that drawMap replaces with -1 once it has been used.
     */
    byte[][] tileIds = null;
    byte[][] tileFlags = null;
    byte[][] objectIds = null;

    /**
     * Indexed [object type][frame]. Frame 1 is drawn under the tank while the object stands and
     * frame 2 is its wreck; drawObjects draws the frame named by the object's smoke state [5] over
     * the tank.
     */
    Image[][] buildingImages = new Image[7][3];

    // State
    long splashEndTime = 0L;
    /**
     * screenState picks the screen drawn each frame, and subState picks the step or sub-screen
     * within it. Most transitions set both, with subState back to 0.
     */
    int screenState = 0;
    int subState = 0;
    Image spareImage;
    /**
     * Holds the latest key event for the menus: a raw key code, a direction mask, one of the byte
     * codes below, or 8888 when nothing is waiting. Any key release also sets 8888, so a press is
     * seen only if a frame is painted before the key is let go.
     */
    int lastKey = 0;
    /**
     * Lives and cannon ammo. A new game sets 3 and 50; each death restores ammo to 50 and takes
     * one life.
     */
    int lives = 3;
    int ammo = 50;

    // Random Number Generator
    public Random random;

    // Key Codes
    public static final int KEY_UP = 16;
    /**
     * Bit masks, each a distinct power of two, kept in the four key-state words. updatePlayer
     * switches on whole words, so two masks held in the same word match no case and do nothing; UP
     * and RIGHT together, for example, give 24.
     */
    public static final int KEY_DOWN = 32;
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 8;
    /**
     * Byte codes that lastKey is compared with. mapKey writes them for the ±20, ±21 and ±22 codes,
     * and a raw key code of -5, -6 or -7 reaches lastKey unchanged and matches them as well.
     * KEY_FIRE_ALT is simply the '5' key's own code.
     */
    public static final byte SOFT_KEY_LEFT = -6;
    public static final byte SOFT_KEY_RIGHT = -7;
    public static final byte KEY_FIRE = -5;
    public static final byte NO_KEY = -1;
    public static final byte KEY_FIRE_ALT = KEY_NUM5;
    public static final int KEY_POUND = 128;
    public static final int KEY_3 = 512;
    public static final int KEY_1 = 256;
    public static final int KEY_0 = 1024;
    public static final int KEY_5 = 64;

    // Drawing Constants
    public static final byte ANCHOR_LEFT_TOP = 4;
    public static final byte ANCHOR_CENTER = 4;
    /**
     * Vertical spacing of the lines drawWrappedText draws.
     */
    public static final byte TEXT_LINE_HEIGHT = 20;
    /**
     * 36 is the MIDP anchor BOTTOM (32) | LEFT (4), so a sprite drawn with it rises upward from
     * its base point. The anchor 0 used elsewhere is treated as TOP | LEFT.
     */
    public static final byte SPRITE_ANCHOR = 36;

    // Game States
    static final byte STATE_SPLASH = 0;
    /**
     * Values of screenState, which drawCurrentState switches on. STATE_START is 5 and STATE_WON is
     * 6, so the numbers do not follow the order of declaration.
     */
    static final byte STATE_TITLE = 1;
    static final byte STATE_PLAY = 2;
    static final byte STATE_GAME = 3;
    static final byte STATE_FAILED = 4;
    /**
     * STATE_GAME is never drawn.
     */
    static final byte STATE_WON = 6;
    static final byte STATE_START = 5;

    /**
     * With full screen on, the constructor sets screenYOffset to -4, which moves the menu texts,
     * the soft-key labels and the HUD up by 4 pixels.
     */
    boolean showFullScreen = true;
    int screenYOffset = 0;

    /**
     * When 1, a confirm on the title loads the gameplay images whatever entry is chosen. It starts
     * equal to hasSave, is set by the pause menu and by the exit entry, and any title choice
     * clears it.
     */
    int introDone;
    /**
     * Help text, paged by drawTextScreen eight lines at a time. Its 23 newlines give 24 lines, so
     * pages 0, 1 and 2 exist.
     */
    String introText = "游戏简介:\n" +
            "  游戏为大型坦克游\n" +
            "戏，背景多变，画\n" +
            "面精美，玩家在游戏里\n" +
            "不仅需要打敌方坦克来\n" +
            "获取物品，还需要完\n" +
            "成指定任务才能过关,\n" +
            "这就极大的考验玩家的\n" +
            "操作熟练度。\n" +
            "时代背景为二战时期,\n" +
            "盟军坦克全力向敌坦克\n" +
            "发动进攻。游戏中，铁\n" +
            "甲坦克时守时攻，各种\n" +
            "地形不断变化，每一关\n" +
            "都给予玩家不同的享受。\n" +
            "\n" +
            "操作说明：\n" +
            "1.方向键/数字键2468：\n" +
            "控制菜单选项/控制\n" +
            "坦克行走\n" +
            "2.左软键：系统菜单.\n" +
            "数字键5：发射炮弹.\n" +
            "0键机枪开火\n" +
            "1键空中轰炸 ";
    /**
     * Seven lines, so it fits on one page of drawTextScreen.
     */
    String aboutText = "关于\n" +
            "发行：示例游戏\n" +
            "客服电话：\n" +
            "010-00000000\n" +
            "客服信箱：\n" +
            "service@tank\n" +
            "game.example";
    /**
     * Entry i is chosen by setting subState to i + 1, so the order here must match the cases of
     * drawTitleMenu: 1 start, 2 continue, 3 help, 4 about, 5 exit.
     */
    String[] titleMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
    /**
     * Only entry 0 is drawn, by the briefing, which wraps it at 10 characters and scrolls it
     * upward.
     */
    String[] missionTexts = {"新任务:\n" +
            "迅速消灭\n" +
            "本区敌军\n" +
            "坦克并突\n" +
            "破此地区\n" +
            "......\n" +
            ".....\n",
            " 请务必在大部队\n" +
                    "到达前摧毁敌军的坦克营................................................."};
    /**
     * Drawn by drawWinScreen, broken at its newlines and at 10 characters per line.
     */
    String winText =
            "恭喜你顺利完\n" +
                    "成任务我们\n" +
                    "会再联络你\n" +
                    "到时你将会接\n" +
                    "到新的任务";
    long lastTick = 0L;
    int menuSelection = 0;
    int fpsValue = 0;
    /**
     * End time of the previous loop pass; run sleeps so that each pass lasts at least 80 ms.
     */
    long lastFrameTime;
    long frameDelay = 0L;

    /**
     * Held-key bits written by the key callbacks and read by updatePlayer: directions in
     * keyStateMain, '5' in keyStateExtra, '1' and '3' in keyStateFlags, '#' and '0' in
     * keyStateFire. updatePlayer itself clears keyStateExtra after a shot and keyStateFlags after
     * a strike.
     */
    protected static int keyStateMain = 0;
    protected static int keyStateExtra = 0;
    protected static int keyStateFlags = 0;
    protected static int keyStateFire = 0;
    /**
     * Current help page. drawTextScreen keeps it between calls and it is not reset when a text
     * screen is left, so reopening one starts on the last page shown.
     */
    int textPage = 0;
    /**
     * Highlighted title entry, 0 to 4; up and down wrap around.
     */
    byte titleSelection = 0;
    byte titleFrame = 0;
    /**
     * Counter for the blinking prompt. The prompt is drawn only when the post-increment sees 7,
     * that is on one frame in eight, and the counter is held at 0 once the menu is open.
     */
    int blinkCounter;
    /**
     * menuState becomes 1 on the first confirm that opens the title menu and stays 1 afterward.
     * stageIndex is the current stage, 0 to 3, which is saved and loaded together with lives.
     */
    int menuBaseX, menuState, stageIndex;
    /**
     * Slide-in x of the menu panels, raised by 10 after each panel while below 60, and never
     * reset. From -70 the first frame ends at -20 and the second at 30; during the third it
     * reaches 60, after which all five panels line up.
     */
    int menuX = -70;
    int menuTextX;

    /**
     * Two-frame pickup sprites. drawPickup picks frame frameCounter % 6 / 3, so each frame shows
     * for three paints.
     */
    Image[] speedPickupImages = new Image[2];
    Image[] ammoPickupImages = new Image[2];
    Image[] armorPickupImages = new Image[2];

    Image[] airStrikePickupImages = new Image[2];
    /**
     * Highlighted pause entry, reset to 0 each time the pause menu opens from play.
     */
    byte pauseSelection = 0;
    /**
     * 1 when a save is known to exist. It is set from loadGame's result at start and by the pause
     * menu's save entry, and the title's continue entry reads it.
     */
    int hasSave;
    String[] pauseMenuItems = {"返回游戏", "保存退出", "游戏帮助", "回主菜单"};

    /**
     * Briefing choice 0 to 2, changed by up and down even though no list is drawn; only 0 starts
     * the game.
     */
    int briefingSelection = 0;
    /**
     * Baseline y of the scrolling briefing text. It is lowered by 1 each frame and set back to 90
     * when a new game starts.
     */
    int introScroll = 90;
    int cannonX = 68, cannonY = 92, targetX = 68, targetY = 92;

    /**
     * mapImage is read only for its width when loadMap runs with it unset; mapTileImage is the
     * single tile picture drawMap draws for every nonzero tile cell.
     */
    Image mapImage;
    Image mapTileImage;
    /**
     * The last literal cell loadMap decoded (tile, flag, object). A -2 run copies it, and the
     * buffer keeps its contents from one load to the next.
     */
    byte[] tileBuffer = new byte[3];
    int tileColumns;
    /**
     * Pixel step of the current moveTank call; scrollMap also reads it for the size of the camera
     * shift.
     */
    int moveStep = 2;
    /**
     * Camera position in map pixels. drawMap places cell (x, y) at screen ((x - 2) * 16 - cameraX,
     * y * 16 - cameraY), and resetStage sets the starting values per stage.
     */
    int cameraX = 480;
    int cameraY = 300;
    int cameraTileX;
    int cameraTileY;
    int tileIdCurrent;
    int tileFlagCurrent;
    int playerPose;
    /**
     * Tank position in screen pixels. The sprite is drawn at (playerX - 42, playerY - 10), the
     * same offset used for enemies, objects and many hit boxes.
     */
    int playerX = 125;
    int playerY = 120;
    int playerShootTimer = 0;
    /**
     * 0 or 1, flipped on each frame a direction is held, to alternate the two tread frames.
     */
    byte tankAnimFrame = 0;
    /**
     * First of the two frames for the current heading: 0 down, 2 right, 4 left, 6 up.
     */
    int tankFrameIndex;
    /**
     * Heading used by the guns, matching the bullet headings: 0 right (+x, +y), 1 left, 2 up, 3
     * down.
     */
    int playerDirection;
    /**
     * Width in pixels of the armor bar drawHud draws, 52 when full. A type 0 bullet takes 5 px of
     * bar and 10 armor, and a type 1 bullet 10 px and 20, so ten type 0 hits end a life with the
     * bar at 2 px.
     */
    int armorWidth = 52;
    /**
     * Hit points of the player; updatePlaneAndLife plays the death explosion once this is 0 or
     * less.
     */
    int armorValue = 100;
    /**
     * Set when an enemy bullet touches the tank and cleared once that bullet's damage has been
     * applied.
     */
    boolean hitFlag = false;
    /**
     * This is the per-step movement speed for moveTank. A pickup raises it to
     * 4; death sets it to 0 and later restores 3.
     */
    int tankSpeed = 3;

    /**
     * Per object type 0 to 18, four shapes used while something moves toward the object: [0] for
     * up (isInRange, holding dx, dy, range, slope), [1] for down (a dx, dy, w, h box), [2] for
     * left (isInCone) and [3] for right (a box). The offsets are added to the object's stored
     * position.
     */
    int[][][] unitBoxTable = {
            {{15, 2, 34, 28}, {30, 0, 40, 0}, {42, 28, 25, 10}, {18, 0, 70, 0}},
            {{0, 8, 31, 18}, {3, 0, 60, 0}, {31, 25, 3, 3}, {3, 0, 43, 0}},
            {{0, 4, 8, 5}, {0, 0, 22, 0}, {20, 8, 3, 2}, {0, 0, 22, 0}},
            {{20, 20, 5, 10}, {25, 0, 25, 0}, {24, 18, 5, 2}, {20, 0, 35, 0}},
            {{0, 6, 59, 30}, {30, 0, 83, 0}, {59, 36, 35, 15}, {20, 0, 82, 0}},
            {{23, 0, 25, 22}, {20, 0, 76, 0}, {45, 22, 13, 3}, {0, 0, 86, -20}},
            {{9, 14, 36, 20}, {40, 0, 30, 0}, {37, 39, 15, 15}, {13, 0, 59, 0}},
            {{0, 8, 31, 18}, {3, 0, 60, 0}, {31, 25, 18, 10}, {3, 0, 43, 0}},
            {{5, 11, 21, 11}, {25, 0, 30, 0}, {12, 28, 19, 9}, {0, 0, 55, -15}},
            {{0, 37, 28, 24}, {51, 0, 37, 27}, {28, 61, 61, 32}, {0, 37, 51, 37}},
            {{10, 10, 20, 15}, {30, 0, 20, 0}, {35, 25, 9, 6}, {0, 0, 53, -10}},
            {{20, 14, 35, 33}, {45, 0, 70, 0}, {42, 47, 45, 30}, {11, 0, 104, 0}},
            {{25, 2, 35, 35}, {20, 0, 83, 0}, {53, 55, 35, 32}, {0, 0, 103, -15}},
            {{0, 12, 95, 62}, {30, 0, 166, 0}, {95, 62, 51, 33}, {0, 0, 166, -15}},
            {{15, 0, 14, 10}, {15, 0, 25, 0}, {14, 13, 1, 1}, {0, 0, 25, -20}},
            {{0, 10, 10, 10}, {0, 0, 10, 0}, {10, 0, 10, 10}, {0, 0, 0, 10}},
            {{0, 14, 28, 14}, {0, 14, 28, 14}, {0, 14, 28, 14}, {0, 14, 28, 14}},
            {{0, 14, 28, 14}, {0, 14, 28, 14}, {0, 14, 28, 14}, {0, 14, 28, 14}},
            {{0, 14, 28, 14}, {0, 14, 28, 14}, {0, 14, 28, 14}, {0, 14, 28, 14}}
    };
    /**
     * Enemy width and height indexed by type - 20, so types 20 to 24 map to rows 0 to 4.
     */
    int[][] enemyHitSize = {
            {30, 25}, {34, 26}, {37, 26},
            {33, 25}, {28, 28}
    };

    /**
     * Indexed [direction][frame] with 0 up, 1 down, 2 left, 3 right; both frames are drawn
     * together at the muzzle when the cannon fires.
     */
    Image[][] fireFrames = new Image[4][2];
    int planeTimer = 50;
    /**
     * The point tested against the player box for each enemy bullet, moved toward the bullet
     * image's middle according to heading. A heading outside 0 to 3 leaves the previous bullet's
     * point in place.
     */
    int bulletDrawX;
    int bulletDrawY;
    int unusedBulletA = 0;
    int objectHitW;
    int objectHitH;
    int[][] screenPositions = {
            {91, 82}, {47, 69}, {22, 59}, {55, 44},
            {114, 101}, {95, 72}, {80, 65}, {53, 36}
    };
    /**
     * Smoke frame counter shared by all destroyed objects. Each smoking object advances it once
     * per draw, and the object that brings it to 4 ends its own smoke.
     */
    int objectDrawCounter;

    /**
     * Five enemy slots; a spawn that finds no free slot is dropped.
     */
    int enemyCount = 5;
    int[][] enemies = new int[enemyCount][9];
    Image[] tank2Images = new Image[12];
    Image[] tank3Images = new Image[12];
    int unusedM;
    int unusedAw;
    int unusedM2;
    /**
     * Flips between 0 and 1 on each frame to pick the enemy tread frame.
     */
    int animToggle = 0;
    /**
     * Shared by all enemies and incremented once per update of an on-screen enemy that moved. The
     * update that finds 25 gives that enemy a random heading, so with one enemy on screen it turns
     * every 26 frames.
     */
    int aiTimer = 0;
    /**
     * Shared steering counter; the chase step in updateEnemies reads and resets it.
     */
    int aiTurnCounter = 0;
    /**
     * Heading of the enemy just updated, passed to spawnBullet as the shot's heading.
     */
    int enemyDirection;
    boolean playerInRange = false;
    /**
     * Set by each enemy's move attempt and read right after it, so no value carries from one enemy
     * to the next.
     */
    boolean enemyBlocked;
    /**
     * Shared explosion counter; it runs from 1 to 10 and is then reset.
     */
    int explosionCounter = 0;
    int unusedA;

    /**
     * Kills still needed on this stage. Exits are drawn and usable only once it reaches 0, and
     * drawHud shows it.
     */
    int enemiesLeft;
    int bulletCount = 10;
    /**
     * Enemy bullets only. The player's single round is kept in playerBullet, so enemy fire never
     * takes the player's slot.
     */
    int[][] bullets = new int[bulletCount][6];
    int[] playerBullet = new int[6];
    /**
     * enemyFireDelay is shared by all enemies and rises once per on-screen enemy update. The
     * update that moves it from 0 to 1 fires, and at 20 it drops back to 0, giving 21 updates
     * between shots: with one enemy on screen, a shot every 21 frames, about 1.7 s. bulletTargetX
     * and bulletTargetY hold the muzzle point of the enemy being updated.
     */
    int enemyFireDelay, bulletTargetX, bulletTargetY;
    Image unusedImage;
    /**
     * Frame count of the machine-gun flash; updateBullets uses it to end the round after 4 or 5
     * frames.
     */
    int bulletFrame;
    /**
     * Per object type 0 to 15: width and height of a box above the base point ([0], [1]) and of
     * one below it ([2], [3]). Bullets hit against these boxes, the wreck is drawn with its bottom
     * at y + [3], and smoke is placed at ([2] / 2, [3] / 2).
     */
    int[][] unitSizeTable = {
            {91, 47, 91, 36}, {47, 43, 47, 26}, {22, 30, 22, 9}, {55, 27, 55, 17},
            {114, 64, 114, 37}, {95, 49, 95, 23}, {81, 46, 81, 40}, {0, 0, 0, 0},
            {53, 17, 53, 19}, {57, 51, 57, 29}, {53, 14, 53, 26}, {105, 37, 105, 48},
            {104, 46, 104, 29}, {167, 71, 167, 63}, {26, 48, 26, 9}, {12, 10, 12, 10}
    };

    /**
     * Start of the fps window and frame count for drawDebugInfo. minMemory holds the lowest free
     * memory seen, starting from total memory.
     */
    long fpsWindowStart = 0L;
    int fpsCounter = 0;
    long minMemory = Runtime.getRuntime().totalMemory();

    /**
     * Air strike charges: 2 on a new game and after each death, plus 1 per strike pickup.
     */
    int airStrikes = 2;
    Image armorBarImage, digitImage;

    /**
     * True while the strike plane animation runs; updatePlayer sets it and drawPlaneIntro clears
     * it.
     */
    private boolean planeActive = false;
    private Image planeImage;
    private Image[] planeBoomImages = new Image[5];
    /**
     * Bomb step counter, cycling from 1 to 32 in drawPlaneBombs.
     */
    int planeBombIndex;
    /**
     * Frames since the strike began; the plane is drawn at y = screenHeight - 10 *
     * planeAnimCounter.
     */
    private int planeAnimCounter = 0;
    /**
     * deathCounter paces the player's death explosion; planeDropX and planeDropY are where the
     * bomb bursts are drawn.
     */
    int deathCounter, planeDropX, planeDropY;
    /**
     * Random offsets from 0 to 2 for the burst positions, drawn again on each bomb step; a new
     * strike resets planeDropBob to 170.
     */
    int planeDropOffset = 0;
    int planeDropBob = 170;
    /**
     * Pickup type rolled when a type 21 enemy's explosion ends.
     */
    int randomDirection;
    /**
     * The pickup is drawn only while this is true and pickupState[0] is 1; collecting it clears
     * the flag.
     */
    boolean itemActive;

    /**
     * Only row 0 is loaded and drawn: frame 0 over the tank, frame 1 under it.
     */
    Image[][] treeImages = new Image[3][2];
    /**
     * Exit markers for object types 18, 17, 16 and 7, at indexes 0 to 3.
     */
    Image[] exitImages = new Image[4];
    /**
     * Row 0 holds type 8, and rows 1 to 6 hold types 10, 11, 12, 13, 14 and 15. Column 1 is drawn
     * under the tank, column 0 over it and column 2 as the wreck.
     */
    Image[][] buildingFrameImages = new Image[7][3];

    Image waterImage;
    Image[] hitImages = new Image[2];
    /**
     * Four smoke frames, played once over a fresh wreck.
     */
    Image[] smokeImages = new Image[4];
    int unusedX, unusedV;
    /**
     * A single pickup: [0] active, [1] and [2] screen position kept in step with scrolling, [3]
     * type (0 speed, 1 ammo, 2 armor bar, 3 air strike).
     */
    int[] pickupState = new int[4];
    /**
     * frameCounter counts paint calls and drives every animation parity; objectCapacity is the
     * number of object slots.
     */
    int frameCounter = 0, objectCapacity = 80;
    int[][] objects = new int[objectCapacity][9];
    /**
     * Width of one digit cell in num.png, and the gap between drawn digits.
     */
    int digitWidth = 7, digitSpacing = 0;

    // Constructor
    public TankGameCanvas() {
        // Created before loadGame and before the thread starts, because the first frames and the
        // AI already draw random numbers.
        random = new Random();
        running = true;
        // A save left by an earlier run is found here, and its images are then loaded from the
        // title as after 保存退出.
        hasSave = loadGame();
        // Starting equal to hasSave means that, with a save present, the first title choice loads
        // the gameplay images.
        introDone = hasSave;
        // 8888 is the code for "no pending key" throughout the class.
        lastKey = 8888;
        // The splash shows the first logo until this time and the second logo for three seconds
        // more.
        splashEndTime = System.currentTimeMillis() + 3000L;

        screenWidth = 176;
        screenHeight = 208;
        screenRows = screenHeight / 16;
        screenColumns = screenWidth / 16;

        // The loop thread starts here and runs alongside the rest of the constructor.
        new Thread(this).start();

        if (showFullScreen) {
            // Full screen frees the top strip; the -4 offset moves the bottom labels and the HUD
            // up to match.
            screenYOffset = -4;
            setFullScreenMode(true);
        }
    }

    // Main paint method
    protected void paint(Graphics g) {
        // Counts every paint, menus included; animations use the parity or a modulo of this count.
        frameCounter++;
        drawCurrentState(g);
    }

    // Main game loop
    public void run() {
        // The loop always begins at the splash, whatever the constructor did.
        screenState = STATE_SPLASH;
        subState = 0;

        while (running) {
            try {
                repaintFrame();
                // Sleeps whatever is left of 80 ms after painting: a 30 ms paint sleeps 50 ms, and
                // a 100 ms paint does not sleep at all. lastFrameTime starts at 0, so the first
                // pass never sleeps.
                frameDelay = 80L - (System.currentTimeMillis() - lastFrameTime);

                if (frameDelay > 0L) {
                    Thread.sleep(frameDelay);
                }

                lastFrameTime = System.currentTimeMillis();
            } catch (Exception e) {
                // An exception in a frame is printed and the loop continues with the next frame.
                e.printStackTrace();
            }
        }

        // Reached only once running is false, which the title's exit entry sets.
        if (DLG.instance != null) {
            DLG.instance.destroyApp(true);
        }
    }

    private void repaintFrame() {
        // serviceRepaints returns only after the pending paint has run, so the game state advances
        // once per loop pass.
        repaint();
        serviceRepaints();
    }


    private void drawCurrentState(Graphics g) {
        // STATE_GAME has no case, so a screenState of 3 paints nothing.
        switch (screenState) {
            case STATE_SPLASH:
                drawSplash(g);
                break;

            case STATE_TITLE:
                drawTitleMenu(g);
                break;

            case STATE_PLAY:
                drawGameScreen(g);
                break;

            case STATE_FAILED:
                drawMissionFailed(g);
                break;

            case STATE_START:
                drawStartScreen(g);
                break;

            case STATE_WON:
                drawWinScreen(g);
                break;
        }
    }

    public void hideNotify() {
        // When the canvas is hidden during play, the pause menu is open on return.
        if (screenState == STATE_PLAY) {
            subState = 1;
        }
    }

    public void keyPressed(int keyCode) {
        // Recorded before mapping; mapKey and setKeyState may overwrite it afterward.
        lastKey = keyCode;
        setKeyState(mapKey(keyCode), true);
    }

    public void keyReleased(int keyCode) {
        // A release also passes through mapKey, which sets lastKey, and setKeyState then sets
        // lastKey to 8888.
        setKeyState(mapKey(keyCode), false);
    }

    /**
     * Turns a raw key code into one of the bit masks. Direction game actions win
     * first. Otherwise keypad digits map by character code ('0' = 48 ... '8' = 56), and the
     * ±20/21/22 codes rewrite lastKey to the fire or soft-key byte codes and return 0.
     */
    private int mapKey(int keyCode) {
        lastKey = keyCode;
        // Whenever getGameAction reports a direction, that result wins over the digit cases below.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return KEY_UP;
            case Canvas.DOWN:
                return KEY_DOWN;
            case Canvas.LEFT:
                return KEY_LEFT;
            case Canvas.RIGHT:
                return KEY_RIGHT;
            default:
                switch (keyCode) {
                    // These codes return 0 after the inner switch, so they set no held bit and act
                    // only through lastKey.
                    case -22:
                    case 22:
                        lastKey = SOFT_KEY_RIGHT;
                        break;
                    case -21:
                    case 21:
                        lastKey = SOFT_KEY_LEFT;
                        break;
                    case -20:
                    case 20:
                        lastKey = KEY_FIRE;
                        break;
                    // '#' sets a bit in keyStateFire. updatePlayer's switch there has only a KEY_0
                    // case, so holding '#' together with '0' (1024 + 128 = 1152) stops the machine
                    // gun.
                    case Canvas.KEY_POUND:
                        return KEY_POUND;
                    // '0' maps to KEY_0, which setKeyState files in keyStateFire (the
                    // machine-gun burst in updatePlayer).
                    case KEY_NUM0:
                        return KEY_0;
                    // '1' maps to KEY_1, which setKeyState files in keyStateFlags (the air
                    // strike).
                    case KEY_NUM1:
                        return KEY_1;
                    case KEY_NUM2:
                        return KEY_UP;
                    // '3' is filed in keyStateFlags next to the '1' bit; updatePlayer acts only
                    // when KEY_1 is held alone there.
                    case KEY_NUM3:
                        return KEY_3;
                    case KEY_NUM4:
                        return KEY_LEFT;
                    // '5' maps to the KEY_5 mask, which sets keyStateExtra (the cannon shot in
                    // updatePlayer).
                    case KEY_NUM5:
                        return KEY_5;
                    case KEY_NUM6:
                        return KEY_RIGHT;
                    case KEY_NUM8:
                        return KEY_DOWN;
                }
                // Any other key gives 0, which setKeyState ignores, except that a release still
                // clears lastKey.
                return 0;
        }
    }

    private void setKeyState(int keyMask, boolean pressed) {
        if (pressed) {
            // A direction press also becomes lastKey, which the menus compare with KEY_UP and
            // KEY_DOWN.
            if (keyMask == KEY_UP || keyMask == KEY_DOWN || keyMask == KEY_LEFT || keyMask == KEY_RIGHT) {
                keyStateMain |= keyMask;
                lastKey = keyMask;
            }
            // The '5' bit stays set until release or until updatePlayer spends it on a cannon
            // shot.
            if (keyMask == KEY_5) {
                keyStateExtra |= keyMask;
            }
            if (keyMask == KEY_POUND || keyMask == KEY_0) {
                keyStateFire |= keyMask;
            }
            if (keyMask == KEY_1 || keyMask == KEY_3) {
                keyStateFlags |= keyMask;
            }
        } else {
            if (keyMask == KEY_UP || keyMask == KEY_DOWN || keyMask == KEY_LEFT || keyMask == KEY_RIGHT) {
                keyStateMain &= ~keyMask;
            }
            if (keyMask == KEY_5) {
                keyStateExtra &= ~keyMask;
            }
            if (keyMask == KEY_POUND || keyMask == KEY_0) {
                keyStateFire &= ~keyMask;
            }
            // Releasing KEY_0 also clears its bit in keyStateFlags. That bit is never set
            // there, so the extra clear changes nothing.
            if (keyMask == KEY_1 || keyMask == KEY_0 || keyMask == KEY_3) {
                keyStateFlags &= ~keyMask;
            }
            // Every release, of any key, discards the pending lastKey.
            lastKey = 8888;
        }
    }

    /**
     * Shows one 8-line page of text and handles paging. Return 1 means the right
     * soft key asked to leave; return 0 means stay.
     */
    byte drawTextScreen(Graphics g, String text) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        // drawFrame takes a width and height, so passing screenWidth - 1 and screenHeight - 1
        // keeps the outline's right and bottom edges on screen.
        drawFrame(g, 0, 0, screenWidth - 1, screenHeight - 1);

        // Eight 20-px lines starting at y 2 end at y 162, above the back label.
        int maxLines = 8;
        int textY = 2;
        int textX = 4;

        g.setClip(0, 0, screenWidth, screenHeight);
        setLargeFont(g);

        int lineCount = 0;
        int charsOnLine = 0;
        int pos;

        // Skips 8 * textPage newlines: the loop stops right after the newline that makes lineCount
        // / 8 equal textPage, which leaves pos on the first character of the page. For textPage 2
        // it stops after the 16th newline.
        for (pos = 0; pos < text.length() && lineCount / maxLines < textPage; ++pos) {
            ++charsOnLine;
            if (text.charAt(pos) == '\n') {
                ++lineCount;
                charsOnLine = 0;
            }
        }

        // A page that starts past the end draws nothing this frame and steps textPage back, so the
        // next frame shows the last real page. With introText, paging down from page 2 gives one
        // blank frame and then page 2 again.
        if (pos < text.length()) {
            drawWrappedText(g, text, textX, textY, pos, maxLines, 1000);
        } else {
            --textPage;
        }

        // Each frame handles at most one key and then clears lastKey, so holding a key turns only
        // one page.
        switch (lastKey) {
            case SOFT_KEY_RIGHT:
                lastKey = 8888;
                return 1;

            case KEY_DOWN:
            case SOFT_KEY_LEFT:
            case KEY_FIRE_ALT:
                if (pos < text.length()) {
                    ++textPage;
                }
                break;

            case KEY_UP:
                if (textPage > 0) {
                    --textPage;
                }
                break;
        }

        lastKey = 8888;
        g.setColor(255, 255, 255);
        g.drawString("返回", 145, 178 + screenYOffset, 20);

        return 0;
    }

    void drawFrame(Graphics g, int x, int y, int w, int h) {
        // An outline plus a 3 x 3 square at each corner; drawRect with a size of 2 covers 3 pixels
        // in each direction.
        g.drawRect(x, y, w, h);
        g.drawRect(x, y, 2, 2);
        g.drawRect(x + w - 2, y, 2, 2);
        g.drawRect(x, y + h - 2, 2, 2);
        g.drawRect(x + w - 2, y + h - 2, 2, 2);
    }

    void setLargeFont(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    }

    /**
     * Draws text from startIndex, breaking at '\n', after maxChars characters, or
     * at the end of the text, for at most maxLines lines. A newline counts toward charCount but is
     * not drawn.
     */
    void drawWrappedText(Graphics g, String text, int x, int y, int startIndex, int maxLines, int maxChars) {
        String line = "";
        int lineCount = 0;
        int charCount = 0;

        // Runs until the text ends or maxLines lines have been drawn; startIndex is a copy of the
        // caller's start and is advanced locally.
        for (; startIndex < text.length() && lineCount < maxLines; ++startIndex) {
            if (text.charAt(startIndex) != '\n') {
                line = new StringBuffer().append(line).append(text.charAt(startIndex)).toString();
            }
            ++charCount;

            // A line is flushed when it reaches maxChars counted characters, at a newline, or at
            // the last character. With maxChars 10, a 6-character line plus its newline counts 7
            // and flushes at the newline; 12 characters with no newline flush after 10, leaving 2
            // for the next line.
            if (charCount >= maxChars || text.charAt(startIndex) == '\n' || startIndex >= text.length() - 1) {
                // Line n is drawn at y + 20n + 2 with anchor 0, which MIDP treats as TOP | LEFT.
                g.drawString(line, x, y + lineCount * TEXT_LINE_HEIGHT + 2, 0);
                ++lineCount;
                charCount = 0;
                line = "";
            }
        }
    }

    private void drawSplash(Graphics g) {
        int centerX;
        int centerY;

        switch (subState) {
            case 0:
                // Phase 0 shows /logo1.png centred on white until splashEndTime; the image is
                // created again on every frame while the phase lasts, and a failed load leaves the
                // screen white.
                if (System.currentTimeMillis() < splashEndTime) {
                    try {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        logoImage = Image.createImage("/logo1.png");
                        // The shift applies after the subtraction: (176 - w) >> 1 halves the free
                        // space, so a logo 100 px wide starts at x 38.
                        centerX = screenWidth - logoImage.getWidth() >> 1;
                        centerY = screenHeight - logoImage.getHeight() >> 1;
                        g.drawImage(logoImage, centerX, centerY, 20);
                    } catch (Exception e) {
                    }
                } else {
                    logoImage = null;
                    System.gc();
                    ++subState;
                }
                break;

            case 1:
                // Phase 1 runs from splashEndTime until three seconds after it, six seconds after
                // start in all.
                if (System.currentTimeMillis() < splashEndTime + 3000L) {
                    try {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        logoImage = Image.createImage("/logo2.png");
                        centerX = screenWidth - logoImage.getWidth() >> 1;
                        centerY = screenHeight - logoImage.getHeight() >> 1;
                        g.drawImage(logoImage, centerX, centerY, 20);
                    } catch (Exception e) {
                    }
                } else {
                    logoImage = null;
                    System.gc();
                    ++subState;
                }
                break;

            // Phase 2 drops the logo and moves to the title with entry 0 highlighted, all in one
            // frame.
            case 2:
                try {
                    logoImage = null;
                    System.gc();
                    screenState = STATE_TITLE;
                    subState = 0;
                    titleSelection = 0;
                } catch (Exception e) {
                }
                break;
        }
    }

    private void drawTitleMenu(Graphics g) {
        switch (subState) {
            case 0:
                // The title and panel images load once and stay until the briefing, or loadImages,
                // drops titleImage.
                if (titleImage == null) {
                    try {
                        System.gc();
                        if (titleImage == null) {
                            titleImage = Image.createImage("/title.png");
                        }
                        if (panelImage == null) {
                            panelImage = Image.createImage("/spanel222.png");
                        }
                    } catch (Exception e) {
                    }
                }

                g.drawImage(titleImage, 0, 0, 20);
                g.setClip(0, 0, screenWidth, screenHeight);

                if (blinkCounter++ == 7) {
                    g.setColor(255, 255, 255);
                    g.drawString("游戏开始", 5, 180 + screenYOffset, 0);
                    blinkCounter = 0;
                }

                // The first confirm only opens the menu; resetting lastKey keeps the same press
                // from also choosing an entry in the switch below.
                if ((lastKey == SOFT_KEY_LEFT || lastKey == KEY_FIRE_ALT || lastKey == KEY_FIRE) && menuState != 1) {
                    menuState = 1;
                    lastKey = 8888;
                }

                if (menuState == 1) {
                    blinkCounter = 0;
                    g.setColor(0);

                    // The highlighted entry is drawn in red (16711680 is 0xFF0000), the others in
                    // black.
                    for (itemIndex = 0; itemIndex < 5; ++itemIndex) {
                        g.setColor(0);
                        if (itemIndex == titleSelection) {
                            g.setColor(16711680);
                        }
                        // Entry i sits at y 60 + 30i. menuX moves on after each panel, so the
                        // panels slide in staggered until they line up.
                        g.drawImage(panelImage, menuX, 60 + itemIndex * 30 + screenYOffset, 20);
                        if (menuX < 60) {
                            menuX += 10;
                        }
                        g.drawString(titleMenuItems[itemIndex], menuX + 4, 62 + itemIndex * 30 + screenYOffset, 20);
                    }
                }

                switch (lastKey) {
                    case SOFT_KEY_LEFT:
                    case KEY_FIRE:
                    case KEY_FIRE_ALT:
                        // Confirm sets subState to the highlighted entry + 1, and the next frame
                        // runs that case.
                        subState = titleSelection + 1;
                        // Gameplay images load up front for "开始游戏", or for any choice when
                        // introDone is 1 (set after saving, after 回主菜单 or when exiting). Each
                        // image loads only if still null, so repeated entries reuse what is loaded.
                        if (subState == 1 || introDone == 1) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(255, 255, 255);
                            // Drawn on the same frame as the loads below, so the loading message
                            // stays up until the next paint.
                            g.drawString("载入中....", screenWidth / 3, screenHeight / 3, 0);

                            try {
                                System.gc();
                                if (backgroundImage == null) {
                                    backgroundImage = Image.createImage("/background.png");
                                }
                                if (mainImage == null) {
                                    mainImage = Image.createImage("/tk_main_1.png");
                                }
                                if (tankShadowImage == null) {
                                    tankShadowImage = Image.createImage("/tank_di.png");
                                }
                                if (speedPickupImages[0] == null) {
                                    speedPickupImages[0] = Image.createImage("/item_3_0.png");
                                }
                                if (speedPickupImages[1] == null) {
                                    speedPickupImages[1] = Image.createImage("/item_3_1.png");
                                }
                                if (ammoPickupImages[0] == null) {
                                    ammoPickupImages[0] = Image.createImage("/item_2_0.png");
                                }
                                if (ammoPickupImages[1] == null) {
                                    ammoPickupImages[1] = Image.createImage("/item_2_1.png");
                                }
                                if (armorPickupImages[0] == null) {
                                    armorPickupImages[0] = Image.createImage("/item_0_0.png");
                                }
                                if (armorPickupImages[1] == null) {
                                    armorPickupImages[1] = Image.createImage("/item_0_1.png");
                                }
                                if (airStrikePickupImages[0] == null) {
                                    airStrikePickupImages[0] = Image.createImage("/item_1_0.png");
                                }
                                if (airStrikePickupImages[1] == null) {
                                    airStrikePickupImages[1] = Image.createImage("/item_1_1.png");
                                }
                                if (hitImages[0] == null) {
                                    hitImages[0] = Image.createImage("/hited_0.png");
                                }
                                if (hitImages[1] == null) {
                                    hitImages[1] = Image.createImage("/hited_1.png");
                                }
                                if (fireFrames[0][0] == null) {
                                    fireFrames[0][0] = Image.createImage("/fireUp.png");
                                }
                                if (fireFrames[0][1] == null) {
                                    fireFrames[0][1] = Image.createImage("/fireUp1.png");
                                }
                                if (fireFrames[1][0] == null) {
                                    fireFrames[1][0] = Image.createImage("/fireDown.png");
                                }
                                if (fireFrames[1][1] == null) {
                                    fireFrames[1][1] = Image.createImage("/fireDown1.png");
                                }
                                if (fireFrames[2][0] == null) {
                                    fireFrames[2][0] = Image.createImage("/fireLeft.png");
                                }
                                if (fireFrames[2][1] == null) {
                                    fireFrames[2][1] = Image.createImage("/fireLeft1.png");
                                }
                                if (fireFrames[3][0] == null) {
                                    fireFrames[3][0] = Image.createImage("/fireRight.png");
                                }
                                if (fireFrames[3][1] == null) {
                                    fireFrames[3][1] = Image.createImage("/fireRight1.png");
                                }
                                if (bulletImages[0] == null) {
                                    bulletImages[0] = Image.createImage("/bullet/BulletUp.png");
                                }
                                if (bulletImages[1] == null) {
                                    bulletImages[1] = Image.createImage("/bullet/BulletDown.png");
                                }
                                if (bulletImages[2] == null) {
                                    bulletImages[2] = Image.createImage("/bullet/BulletLeft.png");
                                }
                                if (bulletImages[3] == null) {
                                    bulletImages[3] = Image.createImage("/bullet/BulletRight.png");
                                }
                                // These five images are created on every pass through here, unlike
                                // the null-checked ones above.
                                for (int i = 0; i < 5; ++i) {
                                    fireImages[i] = Image.createImage(new StringBuffer().append("/GQfire").append(i).append(".png").toString());
                                }
                            } catch (Exception e) {
                            }
                        }
                        lastKey = 8888;
                        introDone = 0;
                        return;

                    // Up and down wrap between entries 0 and 4; they also change the selection
                    // while only the prompt is shown.
                    case KEY_UP:
                        if (titleSelection > 0) {
                            --titleSelection;
                        } else {
                            titleSelection = 4;
                        }
                        lastKey = 8888;
                        return;

                    case KEY_DOWN:
                        if (titleSelection < 4) {
                            ++titleSelection;
                        } else {
                            titleSelection = 0;
                        }
                        lastKey = 8888;
                        return;
                }
                break;

            case 1:
                // Starting goes through the briefing first. loadImages supplies the tank, enemy,
                // object and background images that the briefing and the play screen draw.
                screenState = STATE_START;
                subState = 0;
                lastKey = 8888;
                loadImages();
                lastKey = 8888;
                break;

            case 2:
                // With no save (hasSave 0), a notice is shown until the right soft key returns to
                // the title. hasSave is set when the canvas finds a save, and by the pause menu's
                // save entry.
                if (hasSave == 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    g.drawString("没有存档", screenWidth / 3, screenHeight / 3, 0);
                    g.drawString("返回", 145, 180 + screenYOffset, 0);
                    if (lastKey == SOFT_KEY_RIGHT) {
                        screenState = STATE_TITLE;
                        subState = 0;
                        lastKey = 8888;
                    }
                } else {
                    // Continuing restores stage and lives from the record, restarts that stage
                    // from its beginning, and keeps the canvas's ammo, strikes and armor, which
                    // after a fresh launch are the initial 50, 2 and 100.
                    loadImages();
                    loadGame();
                    resetStage();
                    loadMap(stageIndex);
                    screenState = STATE_PLAY;
                    subState = 0;
                }
                break;

            case 3:
                // Help and about return to the title prompt when drawTextScreen reports the right
                // soft key.
                if (drawTextScreen(g, introText) != 0) {
                    subState = 0;
                }
                break;

            case 4:
                if (drawTextScreen(g, aboutText) != 0) {
                    subState = 0;
                }
                break;

            case 5:
                // Ending the loop: run leaves after this frame and calls destroyApp.
                introDone = 1;
                running = false;
                break;
        }
    }

    /**
     * Draws the four-entry pause menu and acts on one key per frame. Entry 1 saves
     * and leaves to the title with images still loaded; entry 3 unloads images before leaving.
     */
    private void drawPauseMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenHeight, screenHeight);
        setLargeFont(g);

        for (itemIndex = 0; itemIndex < 4; ++itemIndex) {
            g.setColor(255, 255, 255);
            if (itemIndex == pauseSelection) {
                g.setColor(16711680);
            }
            // Entry i is drawn at (54, 50 + 20i), in red when highlighted and white otherwise.
            g.drawString(pauseMenuItems[itemIndex], 54, 25 + itemIndex * 20 + 25, 20);
        }

        switch (lastKey) {
            // The right soft key resumes play, as entry 0 does.
            case SOFT_KEY_RIGHT:
                subState = 0;
                break;

            case SOFT_KEY_LEFT:
            case KEY_FIRE:
            case KEY_FIRE_ALT:
                switch (pauseSelection) {
                    case 0:
                        subState = 0;
                        break;
                    case 1:
                        // The save holds only stage and lives, so continuing later restarts the
                        // saved stage from its beginning.
                        saveGame();
                        hasSave = 1;
                        introDone = 1;
                        screenState = STATE_TITLE;
                        subState = 0;
                        break;
                    case 2:
                        // Help opens as subState 3 of the play screen, which comes back to this
                        // menu when left.
                        subState = 3;
                        break;
                    case 3:
                        screenState = STATE_TITLE;
                        // Images are released here and reloaded by the next start or continue.
                        unloadImages();
                        subState = 0;
                        introDone = 1;
                        break;
                }
                break;

            case KEY_UP:
                // Up and down wrap through the four entries.
                --pauseSelection;
                if (pauseSelection < 0) {
                    pauseSelection = (byte) (pauseMenuItems.length - 1);
                }
                break;

            case KEY_DOWN:
                ++pauseSelection;
                if (pauseSelection >= pauseMenuItems.length) {
                    pauseSelection = 0;
                }
                break;
        }

        // One key per frame; it is consumed even when it matched nothing.
        lastKey = 8888;
    }

    private void drawWinScreen(Graphics g) {
        // Loaded on demand, since the briefing dropped the background.
        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage("/background.png");
            } catch (Exception e) {
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Text box at (52, 25) in the small font, 10 characters per line and at most 10 lines.
        drawWrappedText(g, winText, 52, 25, 0, 10, 10);
        g.drawString("退出", 140, 180 + screenYOffset, 0);
        // Leaving frees the background; the title reloads its own images.
        if (lastKey == SOFT_KEY_RIGHT) {
            backgroundImage = null;
            screenState = STATE_TITLE;
            subState = 0;
            lastKey = 8888;
        }
    }

    /**
     * Draws the mission briefing before stage 1. subState 0 scrolls missionTexts[0]
     * up by 1 px per frame inside a clip box; subState 1 sets up a new game.
     */
    private void drawStartScreen(Graphics g) {
        switch (subState) {
            case 0:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, 0, 0, 0);
                g.setColor(255, 255, 255);
                // The clip limits the scrolling text to a 79 x 85 box at (52, 25). At 1 px per
                // frame, the first line, drawn at introScroll + 2, reaches the box's top edge
                // after 67 frames, about 5.4 s.
                g.setClip(52, 25, 79, 85);
                drawWrappedText(g, missionTexts[0], 54, introScroll--, 0, 10, 10);
                g.setClip(15, 181, 40, 20);
                g.drawString("开始", 15, 181, 0);

                switch (lastKey) {
                    case SOFT_KEY_LEFT:
                    case KEY_FIRE:
                    case KEY_FIRE_ALT:
                        // A confirm drops the title, panel and background images to free memory
                        // before play; only selection 0 then moves on.
                        titleImage = null;
                        panelImage = null;
                        backgroundImage = null;

                        if (briefingSelection == 0) {
                            subState = 1;
                            lastKey = 8888;
                        }
                        if (briefingSelection == 1) {
                        }
                        if (briefingSelection == 2) {
                        }
                        break;

                    case KEY_UP:
                        if (briefingSelection > 0) {
                            --briefingSelection;
                            lastKey = 8888;
                        }
                        break;

                    case KEY_DOWN:
                        if (briefingSelection == 0) {
                            ++briefingSelection;
                            lastKey = 8888;
                        } else if (briefingSelection == 1) {
                            ++briefingSelection;
                            lastKey = 8888;
                        }
                        break;
                }
                break;

            case 1:
                // New game: stage 0 with 3 lives, 50 ammo and 2 strikes. The enemiesLeft of 7 set
                // here is replaced by resetStage's target of 5 for stage 0.
                stageIndex = 0;
                cameraTileX = 0;
                lives = 3;
                introScroll = 90;
                screenState = STATE_PLAY;
                enemiesLeft = 7;
                airStrikes = 2;
                ammo = 50;
                resetStage();
                loadMap(stageIndex);
                subState = 0;
                break;
        }
    }

    /**
     * Draws the play screen. The call order sets the layering: map, pickups, back
     * object parts, bullets, enemies, explosions, player tank, front object parts, hit test,
     * death, air strike, HUD. Later calls draw on top.
     */
    private void drawGameScreen(Graphics g) {
        switch (subState) {
            case 0:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // drawMap also turns marker cells in its window into enemy and object slots, so it
                // runs before the updates that read those slots.
                drawMap(g);
                drawPickup(g);
                drawObjectsUnder(g);
                // Enemy bullets move and are drawn before the enemies and the tank, so the tanks
                // cover them.
                updateBullets(g);
                updateEnemies(g);
                updateExplosions(g);
                drawTankTop(g);
                // updatePlayer runs after updateEnemies, so bullets fired this frame are already
                // in their slots when the player's hit test runs.
                updatePlayer(g);
                drawObjects(g);
                // checkPlayerHit runs after drawObjects has applied the frame's pending scroll to
                // the object positions.
                checkPlayerHit();
                updatePlaneAndLife(g);
                drawPlaneIntro(g);
                drawHud(g);

                switch (lastKey) {
                    case SOFT_KEY_LEFT:
                        // The left soft key opens the pause menu with its first entry highlighted;
                        // play stays frozen while subState is 1.
                        pauseSelection = 0;
                        subState = 1;
                        lastKey = 8888;
                        return;
                }
                break;

            case 1:
                drawPauseMenu(g);
                break;

            case 3:
                // Help opened from the pause menu returns to the pause menu, not to play.
                if (drawTextScreen(g, introText) != 0) {
                    subState = 1;
                }
                break;
        }
    }

    /**
     * Replaces the tile, flag and object grids with those of the given stage.
     * Any read error is printed and leaves the grids partly filled.
     */
    private void loadMap(int stageIndex) {
        // The map images load on the first call and again after unloadImages; tileColumns is the
        // sheet width in 16-px tiles.
        if (mapImage == null) {
            try {
                mapImage = Image.createImage("/map0.png");
                mapTileImage = Image.createImage("/map000.png");
            } catch (Exception e) {
            }
            tileColumns = mapImage.getWidth() / 16;
        }

        String resourcePath = null;
        DataInputStream inputStream = null;

        try {
            // Stage 2 reads resource "map02" and stage 12 reads "map12".
            if (stageIndex < 10) {
                resourcePath = new StringBuffer().append("map0").append(stageIndex).toString();
            } else {
                resourcePath = new StringBuffer().append("map").append(stageIndex).toString();
            }

            // The name has no leading slash, so Class.getResourceAsStream resolves it relative to
            // the package of that object's class.
            InputStream resourceStream = DLG.instance.getClass().getResourceAsStream(resourcePath);
            inputStream = new DataInputStream(resourceStream);

            // Sizes are stored as unsigned bytes: a stored byte of -56 reads as 200.
            mapWidth = inputStream.readByte();
            if (mapWidth < 0) {
                mapWidth += 256;
            }

            mapHeight = inputStream.readByte();
            if (mapHeight < 0) {
                mapHeight += 256;
            }

            // The grids are replaced rather than cleared; enemies and objects already spawned stay
            // in their slots until resetStage frees them.
            tileIds = new byte[mapWidth][mapHeight];
            tileFlags = new byte[mapWidth][mapHeight];
            objectIds = new byte[mapWidth][mapHeight];

            // Cells are run-length coded: -2 followed by a count repeats the previous cell
            short runLength = 0;

            // Cells are read x-major: every y of column 0 first, then column 1, and so on.
            for (itemIndex = 0; itemIndex < mapWidth; ++itemIndex) {
                for (columnIndex = 0; columnIndex < mapHeight; ++columnIndex) {
                    // A run with count n fills n cells in all: the cell where -2 is read plus n -
                    // 1 more. For count 5, runLength becomes 4 and the next four cells skip
                    // reading.
                    if (runLength > 0) {
                        --runLength;
                    } else {
                        byte value = inputStream.readByte();
                        if (value == -2) {
                            // readShort takes the next two bytes as a big-endian count.
                            runLength = (short) (inputStream.readShort() - 1);
                        } else {
                            // A literal cell is three bytes: tile id, flag and object id.
                            tileBuffer[0] = value;
                            tileBuffer[1] = inputStream.readByte();
                            tileBuffer[2] = inputStream.readByte();
                        }
                    }

                    tileIds[itemIndex][columnIndex] = tileBuffer[0];
                    tileFlags[itemIndex][columnIndex] = tileBuffer[1];
                    objectIds[itemIndex][columnIndex] = tileBuffer[2];
                }
            }

            // The stream is closed only when the whole grid has been read.
            inputStream.close();
            inputStream = null;
            resourcePath = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawMap(Graphics g) {
        int destX;
        int destY;

        // cameraX >> 4 is the first cell column of the window. With cameraX 440 that is cell 27,
        // drawn at (25 * 16) - 440 = -40.
        cameraTileX = cameraX >> 4;
        cameraTileY = cameraY >> 4;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // A 16 x 15 cell window from the camera cell. With cameraX 440 and cameraY 300, cells 27
        // to 42 span x -40 to 215 and cells 18 to 32 span y -12 to 227, covering the screen with a
        // margin.
        for (int x = cameraTileX; x < cameraTileX + 16; ++x) {
            for (int y = cameraTileY; y < cameraTileY + 15; ++y) {
                tileIdCurrent = tileIds[x][y] >> 3;
                tileFlagCurrent = tileIds[x][y] - (tileIdCurrent << 3);

                // Every nonzero tile draws the same mapTileImage; the tile id does not choose a
                // sub-image.
                if (tileIds[x][y] != 0) {
                    destX = (x - 2 << 4) - cameraX;
                    destY = (y << 4) - cameraY;
                    g.drawImage(mapTileImage, destX, destY, 20);
                }

                // Markers spawn as soon as their cell enters the window, which reaches past the
                // screen edges, so enemies can start off screen, where updateEnemies leaves them
                // still. Setting -1 makes each marker spawn only once per map load.
                if (objectIds[x][y] >= 20 && objectIds[x][y] <= 24) {
                    spawnEnemy(objectIds[x][y], (x - 2 << 4) - cameraX, (y << 4) - cameraY);
                    objectIds[x][y] = -1;
                } else if (objectIds[x][y] != -1 && objectIds[x][y] <= 15) {
                    // Other values up to 15, except -1, become objects at the cell's screen
                    // position, with the cell's flag and 10 health.
                    spawnObject(objectIds[x][y], (x - 2 << 4) - cameraX, (y << 4) - cameraY, tileFlags[x][y], 10);
                    objectIds[x][y] = -1;
                }
            }
        }
    }

    private void drawTankTop(Graphics g) {
        g.setClip(0, 0, screenHeight, screenWidth);
        // Frame tankFrameIndex + tankAnimFrame, drawn at the usual (playerX - 42, playerY - 10)
        // sprite position.
        g.drawImage(playerTankImages[tankFrameIndex + tankAnimFrame], playerX - 10 - 32, playerY - 10, 0);
    }

    /**
     * Handles one frame of player input: move or turn, fire cannon, call the air
     * strike, fire the machine gun, take enemy bullet damage, and collect pickups. Movement is
     * isometric, so each direction moves two units across for each unit down.
     */
    private void updatePlayer(Graphics g) {
        int enemyBlockUp = 0;
        int enemyBlockDown = 0;
        int enemyBlockRight = 0;
        int enemyBlockLeft = 0;
        int objectBlockUp = 0;
        int objectBlockDown = 0;
        int objectBlockRight = 0;
        int objectBlockLeft = 0;

        // Switches on the whole held-direction word, so only one direction at a time moves the
        // tank; UP and RIGHT together (24) match no case.
        switch (keyStateMain) {
            case KEY_UP:
                playerPose = KEY_UP;
                playerDirection = 2;
                tankFrameIndex = 6;
                tankAnimFrame = (byte) (1 - tankAnimFrame);

                // For each active enemy: if neither probe at the tank's front touches the enemy
                // box, the tank may turn that enemy when its front point falls in a 30 x 20 zone
                // beside it; if a probe does touch, moving up is blocked.
                for (int i = 0; i < enemyCount; ++i) {
                    if (enemies[i][0] == 1) {
                        if (!rectOverlap(playerX + 40, playerY + 10, 0, 0, enemies[i][1], enemies[i][2], enemyHitSize[enemies[i][3] - 20][0], enemyHitSize[enemies[i][3] - 20][1])
                                && !rectOverlap(playerX + 40, playerY, 0, -10, enemies[i][1], enemies[i][2], enemyHitSize[enemies[i][3] - 20][0], enemyHitSize[enemies[i][3] - 20][1])) {
                            if (rectOverlap(playerX + 40, playerY, 0, 0, enemies[i][1] - 30, enemies[i][2] + enemyHitSize[enemies[i][3] - 20][1], 30, 20)) {
                                // All four cases write the same values, so the enemy takes heading
                                // 3 whatever heading it had. updateEnemies rewrites the step [6]
                                // for types 20 to 23 before they move, so only the turn lasts.
                                switch (enemies[i][4]) {
                                    case 0:
                                        enemies[i][4] = 3;
                                        enemies[i][6] = 0;
                                        break;
                                    case 1:
                                        enemies[i][4] = 3;
                                        enemies[i][6] = 0;
                                        break;
                                    case 2:
                                        enemies[i][4] = 3;
                                        enemies[i][6] = 0;
                                        break;
                                    case 3:
                                        enemies[i][4] = 3;
                                        enemies[i][6] = 0;
                                        break;
                                }
                            }
                        } else {
                            enemyBlockUp = 1;
                        }
                    }
                }

                for (int i = 0; i < objectCapacity; ++i) {
                    if (objects[i][0] == 1) {
                        // Obstacles test the up shape [0] with isInRange from the tank's front
                        // point (playerX + 40, playerY); a type 7 object ends the stage once no
                        // kills are left; type 9 blocks with a fixed 90 x 62 box.
                        if (objects[i][1] < 7 || objects[i][1] == 8 || objects[i][1] >= 10) {
                            // For type 0, [0] is {15, 2, 34, 28}: the base is (x + 49, y + 30),
                            // and a front point 17 px left of it is blocked when its y lies 14 to
                            // 44 px above the base, since 17 * 28 / 34 = 14.
                            if (isInRange(playerX + 40, playerY,
                                    objects[i][2] + unitBoxTable[objects[i][1]][0][0] + unitBoxTable[objects[i][1]][0][2],
                                    objects[i][3] + unitBoxTable[objects[i][1]][0][1] + unitBoxTable[objects[i][1]][0][3],
                                    unitBoxTable[objects[i][1]][0][2],
                                    unitBoxTable[objects[i][1]][0][3])) {
                                objectBlockUp = 1;
                            }
                        } else if (objects[i][1] == 7 || objects[i][1] == 16 || objects[i][1] == 17 || objects[i][1] == 18) {
                            // Exits work only after the kill target is met; the tank's 40 x 30 box
                            // must touch the exit's box.
                            if (enemiesLeft == 0) {
                                if (rectOverlap(playerX, playerY, 40, 30,
                                        objects[i][2], objects[i][3], 28, 14)) {
                                    nextStage(0);
                                }
                            }
                        } else if (objects[i][1] == 9) {
                            if (rectOverlap(playerX + 40, playerY,
                                    0, 0,
                                    objects[i][2], objects[i][3], 90, 62)) {
                                objectBlockUp = 1;
                            }
                        }
                    }
                }

                // Up moves by (+2p, -p), where p is the speed held in tankSpeed. With p = 3 that
                // is 6 px right and 3 px up, each moving either the tank or the camera.
                if (isWalkable(playerX + 16, playerY - 8) && enemyBlockUp == 0 && objectBlockUp == 0) {
                    moveTank((byte) (2 * tankSpeed), 0);
                    // Each axis move goes through moveTank, which either moves the tank or scrolls
                    // the map.
                    moveTank((byte) tankSpeed, 2);
                }
                break;

            case KEY_DOWN:
                playerPose = KEY_DOWN;
                playerDirection = 3;
                tankFrameIndex = 0;
                tankAnimFrame = (byte) (1 - tankAnimFrame);

                for (int i = 0; i < enemyCount; ++i) {
                    if (enemies[i][0] == 1) {
                        if (!rectOverlap(playerX, playerY + 30, 0, 0, enemies[i][1], enemies[i][2], enemyHitSize[enemies[i][3] - 20][0], enemyHitSize[enemies[i][3] - 20][1])
                                && !rectOverlap(playerX, playerY + 30, 0, 10, enemies[i][1], enemies[i][2], enemyHitSize[enemies[i][3] - 20][0], enemyHitSize[enemies[i][3] - 20][1])) {
                            if (rectOverlap(playerX, playerY + 30, 0, 0, enemies[i][1] + enemyHitSize[enemies[i][3] - 20][0], enemies[i][2], 30, 20)) {
                                // Same zone logic as moving up, mirrored: an enemy in the zone
                                // takes heading 2 whatever heading it had.
                                switch (enemies[i][4]) {
                                    case 0:
                                        enemies[i][4] = 2;
                                        enemies[i][6] = 0;
                                        break;
                                    case 1:
                                        enemies[i][4] = 2;
                                        enemies[i][6] = 0;
                                        break;
                                    case 2:
                                        enemies[i][4] = 2;
                                        enemies[i][6] = 0;
                                        break;
                                    case 3:
                                        enemies[i][4] = 2;
                                        enemies[i][6] = 0;
                                        break;
                                }
                            }
                        } else {
                            enemyBlockDown = 1;
                        }
                    }
                }

                for (int i = 0; i < objectCapacity; ++i) {
                    if (objects[i][0] == 1) {
                        if (objects[i][1] < 7 || objects[i][1] == 8 || objects[i][1] >= 10) {
                            // Moving down tests shape [1] as a box against a 40 x 15 box starting
                            // 15 px below the tank position.
                            if (rectOverlap(playerX, playerY + 15,
                                    40, 15,
                                    objects[i][2] + unitBoxTable[objects[i][1]][1][0],
                                    objects[i][3] + unitBoxTable[objects[i][1]][1][1],
                                    unitBoxTable[objects[i][1]][1][2],
                                    unitBoxTable[objects[i][1]][1][3])) {
                                objectBlockDown = 1;
                            }
                        } else if (objects[i][1] == 7 || objects[i][1] == 16 || objects[i][1] == 17 || objects[i][1] == 18) {
                            if (enemiesLeft == 0) {
                                if (rectOverlap(playerX, playerY, 40, 30,
                                        objects[i][2], objects[i][3], 23, 14)) {
                                    nextStage(0);
                                }
                            }
                        } else if (objects[i][1] == 9) {
                            if (rectOverlap(playerX, playerY + 30,
                                    0, 0,
                                    objects[i][2], objects[i][3], 90, 62)) {
                                objectBlockDown = 1;
                            }
                        }
                    }
                }

                // Down moves 2p left and p down (directions 1 and 3), 6 px and 3 px at speed 3,
                // after probing 16 px left of and 8 px below the tank position.
                if (isWalkable(playerX - 16, playerY + 8) && enemyBlockDown == 0 && objectBlockDown == 0) {
                    moveTank((byte) (2 * tankSpeed), 1);
                    moveTank((byte) tankSpeed, 3);
                }
                break;

            case KEY_LEFT:
                playerPose = KEY_LEFT;
                playerDirection = 1;
                tankFrameIndex = 4;
                tankAnimFrame = (byte) (1 - tankAnimFrame);

                for (int i = 0; i < enemyCount; ++i) {
                    if (enemies[i][0] == 1) {
                        if (!rectOverlap(playerX, playerY + 10, 0, 0, enemies[i][1], enemies[i][2], enemyHitSize[enemies[i][3] - 20][0], enemyHitSize[enemies[i][3] - 20][1])
                                && !rectOverlap(playerX, playerY, 0, -10, enemies[i][1], enemies[i][2], enemyHitSize[enemies[i][3] - 20][0], enemyHitSize[enemies[i][3] - 20][1])) {
                            if (rectOverlap(playerX, playerY, 0, 0, enemies[i][1] + enemyHitSize[enemies[i][3] - 20][0], enemies[i][2], 30, 50)) {
                                // An enemy in the zone beside the tank's left side takes heading 0
                                // whatever heading it had.
                                switch (enemies[i][4]) {
                                    case 0:
                                        enemies[i][4] = 0;
                                        enemies[i][6] = 0;
                                        break;
                                    case 1:
                                        enemies[i][4] = 0;
                                        enemies[i][6] = 0;
                                        break;
                                    case 2:
                                        enemies[i][4] = 0;
                                        enemies[i][6] = 0;
                                        break;
                                    case 3:
                                        enemies[i][4] = 0;
                                        enemies[i][6] = 0;
                                        break;
                                }
                            }
                        } else {
                            enemyBlockLeft = 1;
                        }
                    }
                }

                for (int i = 0; i < objectCapacity; ++i) {
                    if (objects[i][0] == 1) {
                        if (objects[i][1] < 7 || objects[i][1] == 8 || objects[i][1] >= 10) {
                            // Moving left tests shape [2] with isInCone from the tank position
                            // itself.
                            if (isInCone(playerX, playerY,
                                    objects[i][2] + unitBoxTable[objects[i][1]][2][0],
                                    objects[i][3] + unitBoxTable[objects[i][1]][2][1],
                                    unitBoxTable[objects[i][1]][2][2],
                                    unitBoxTable[objects[i][1]][2][3])) {
                                objectBlockLeft = 1;
                            }
                        } else if (objects[i][1] == 7 || objects[i][1] == 16 || objects[i][1] == 17 || objects[i][1] == 18) {
                            if (enemiesLeft == 0) {
                                if (rectOverlap(playerX, playerY, 40, 30,
                                        objects[i][2], objects[i][3], 23, 14)) {
                                    nextStage(0);
                                }
                            }
                        } else if (objects[i][1] == 9) {
                            if (rectOverlap(playerX, playerY,
                                    0, 0,
                                    objects[i][2], objects[i][3], 90, 62)) {
                                objectBlockLeft = 1;
                            }
                        }
                    }
                }

                // Left moves 2p left and p up (directions 1 and 2), after probing 16 px left of
                // and 8 px above the tank position.
                if (isWalkable(playerX - 16, playerY - 8) && enemyBlockLeft == 0 && objectBlockLeft == 0) {
                    moveTank((byte) (2 * tankSpeed), 1);
                    moveTank((byte) tankSpeed, 2);
                }
                break;

            case KEY_RIGHT:
                playerDirection = 0;
                playerPose = KEY_RIGHT;
                tankFrameIndex = 2;
                tankAnimFrame = (byte) (1 - tankAnimFrame);

                for (int i = 0; i < enemyCount; ++i) {
                    if (enemies[i][0] == 1) {
                        if (!rectOverlap(playerX + 40, playerY + 27, 0, 0, enemies[i][1], enemies[i][2], enemyHitSize[enemies[i][3] - 20][0], enemyHitSize[enemies[i][3] - 20][1])
                                && !rectOverlap(playerX + 40, playerY + 30, 0, 10, enemies[i][1], enemies[i][2], enemyHitSize[enemies[i][3] - 20][0], enemyHitSize[enemies[i][3] - 20][1])) {
                            if (rectOverlap(playerX + 40, playerY + 30, 0, 0, enemies[i][1] - 30, enemies[i][2] - 20, 30, 20)) {
                                // An enemy in the zone ahead of the tank's right front takes
                                // heading 1 whatever heading it had.
                                switch (enemies[i][4]) {
                                    case 0:
                                        enemies[i][4] = 1;
                                        enemies[i][6] = 0;
                                        break;
                                    case 1:
                                        enemies[i][4] = 1;
                                        enemies[i][6] = 0;
                                        break;
                                    case 2:
                                        enemies[i][4] = 1;
                                        enemies[i][6] = 0;
                                        break;
                                    case 3:
                                        enemies[i][4] = 1;
                                        enemies[i][6] = 0;
                                        break;
                                }
                            }
                        } else {
                            enemyBlockRight = 1;
                        }
                    }
                }

                for (int i = 0; i < objectCapacity; ++i) {
                    if (objects[i][0] == 1) {
                        if (objects[i][1] < 7 || objects[i][1] == 8 || objects[i][1] >= 10) {
                            // Moving right tests shape [3] as a box against a 0 x 30 strip at the
                            // tank's front edge.
                            if (rectOverlap(playerX + 40, playerY,
                                    0, 30,
                                    objects[i][2] + unitBoxTable[objects[i][1]][3][0],
                                    objects[i][3] + unitBoxTable[objects[i][1]][3][1],
                                    unitBoxTable[objects[i][1]][3][2],
                                    unitBoxTable[objects[i][1]][3][3])) {
                                objectBlockRight = 1;
                            }
                        } else if (objects[i][1] == 7 || objects[i][1] == 16 || objects[i][1] == 17 || objects[i][1] == 18) {
                            if (enemiesLeft == 0) {
                                if (rectOverlap(playerX, playerY, 40, 30,
                                        objects[i][2], objects[i][3], 23, 14)) {
                                    nextStage(0);
                                }
                            }
                        } else if (objects[i][1] == 9) {
                            if (rectOverlap(playerX + 40, playerY + 30,
                                    0, 0,
                                    objects[i][2], objects[i][3], 90, 62)) {
                                objectBlockRight = 1;
                            }
                        }
                    }
                }

                // Right moves 2p right and p down (directions 0 and 3), after probing 32 px right
                // of and 16 px below the tank position.
                if (isWalkable(playerX + 32, playerY + 16) && enemyBlockRight == 0 && objectBlockRight == 0) {
                    moveTank((byte) (2 * tankSpeed), 0);
                    moveTank((byte) tankSpeed, 3);
                }
                break;
        }

        switch (keyStateExtra) {
            case KEY_5:
                // The cannon needs ammo above 0 but firing itself costs nothing; ammo drops when
                // the round hits an enemy or an object, or leaves the screen.
                if (ammo > 0) {
                    switch (playerDirection) {
                        case 0:
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(fireFrames[3][0], playerX - 4, playerY + 9, 0);
                            g.drawImage(fireFrames[3][1], playerX - 4, playerY + 9, 0);
                            // The muzzle flames and the firing pose are drawn over the tank for
                            // this frame only.
                            spawnBullet(1, playerX - 12, playerY + 6, 0, 0);
                            g.drawImage(playerTankImages[9], playerX - 32 - 10, playerY - 10, 0);
                            // Clearing the bit spends the press even when spawnBullet ignores it
                            // because the single player round, cannon or machine gun, is still in
                            // flight.
                            keyStateExtra = 0;
                            break;

                        case 1:
                            g.drawImage(fireFrames[2][0], playerX - 32 - 10 - 8, playerY - 10 - 4, 0);
                            g.drawImage(fireFrames[2][1], playerX - 32 - 10 - 4, playerY - 10 - 4, 0);
                            spawnBullet(1, playerX - 40, playerY - 10, 0, 1);
                            g.drawImage(playerTankImages[10], playerX - 32 - 10, playerY - 10, 0);
                            keyStateExtra = 0;
                            break;

                        case 2:
                            g.drawImage(fireFrames[0][0], playerX - 32 - 10 + 37, playerY - 10 - 2, 0);
                            g.drawImage(fireFrames[0][1], playerX - 32 - 10 + 37, playerY - 10 - 2, 0);
                            spawnBullet(1, playerX - 32 - 10 + 30, playerY - 10 + 1, 0, 2);
                            g.drawImage(playerTankImages[11], playerX - 32 - 10, playerY - 10, 0);
                            keyStateExtra = 0;
                            break;

                        case 3:
                            g.drawImage(fireFrames[1][0], playerX - 32 - 10 - 8, playerY - 10 + 16, 0);
                            g.drawImage(fireFrames[1][1], playerX - 32 - 10 - 5, playerY - 10 + 15, 0);
                            spawnBullet(1, playerX - 32 - 10 + 5, playerY - 10 + 13, 0, 3);
                            g.drawImage(playerTankImages[8], playerX - 32 - 10, playerY - 10, 0);
                            keyStateExtra = 0;
                            break;
                    }
                }
                break;
        }

        switch (keyStateFlags) {
            case KEY_1:
                // Each strike press puts the bomb offset back at 170, whether or not a charge
                // remains.
                planeDropBob = 170;
                // The air strike uses one charge (airStrikes). It takes 10 health from every
                // on-screen enemy, marks them hit so updateExplosions can finish them, and takes
                // 10 from every object slot, including inactive ones.
                if (airStrikes > 0) {
                    --airStrikes;
                    planeActive = true;

                    if (planeActive) {
                        for (int i = 0; i < enemyCount; ++i) {
                            // Only enemies inside the screen are hit. A type 20 enemy (10 health)
                            // dies to one strike; a type 23 (25 health) needs three.
                            if (enemies[i][0] == 1 && enemies[i][1] < screenWidth && enemies[i][1] > 0 && enemies[i][2] < screenHeight && enemies[i][2] > 0) {
                                enemies[i][5] -= 10;
                                enemies[i][7] = 2;
                            }
                        }
                        for (int i = 0; i < objectCapacity; ++i) {
                            // Objects spawn with 10 health, so one strike brings every spawned
                            // object's health to 0 or below.
                            objects[i][6] -= 10;
                        }
                    }

                    keyStateFlags = 0;
                }
                break;
        }

        switch (keyStateFire) {
            case KEY_0:
                // The machine gun (bullet type 0) aims at the first enemy whose box overlaps the
                // area ahead, and otherwise, after the last enemy, fires straight from the tank.
                // Because playerBullet holds only one shot, only the first call per frame takes
                // effect.
                for (int i = 0; i < enemyCount; ++i) {
                    switch (playerDirection) {
                        case 0:
                            // The zone ahead is a 30 x 20 box past the tank's front. The round is
                            // placed 15 px left of the enemy, so its flash appears on the target.
                            if (rectOverlap(enemies[i][1], enemies[i][2], 35, 25, playerX + 40, playerY + 30, 30, 20) && enemies[i][0] == 1) {
                                spawnBullet(0, enemies[i][1] - 15, enemies[i][2] - 5, 0, 0);
                            } else if (i == enemyCount - 1) {
                                spawnBullet(0, playerX + 20, playerY + 13, 0, 0);
                            }
                            // The muzzle flash is drawn on odd frames, once for each pass of the
                            // enemy loop.
                            if (frameCounter % 2 == 1) {
                                g.drawImage(fireImages[1], playerX - 20, playerY + 7, 0);
                            }
                            break;

                        case 1:
                            if (rectOverlap(enemies[i][1], enemies[i][2], 35, 25, playerX - 30, playerY - 20, 30, 20) && enemies[i][0] == 1) {
                                spawnBullet(0, enemies[i][1] - 15, enemies[i][2] - 10, 0, 1);
                            } else if (i == enemyCount - 1) {
                                spawnBullet(0, playerX - 55, playerY - 25, 0, 1);
                            }
                            if (frameCounter % 2 == 1) {
                                g.drawImage(fireImages[2], playerX - 33, playerY - 1, 0);
                            }
                            break;

                        case 2:
                            if (rectOverlap(enemies[i][1], enemies[i][2], 35, 25, playerX + 40, playerY - 20, 30, 20) && enemies[i][0] == 1) {
                                spawnBullet(0, enemies[i][1] - 15, enemies[i][2] - 5, 0, 2);
                            } else if (i == enemyCount - 1) {
                                spawnBullet(0, playerX + 20, playerY - 20, 0, 2);
                            }
                            if (frameCounter % 2 == 1) {
                                g.drawImage(fireImages[0], playerX - 16, playerY - 3, 0);
                            }
                            break;

                        case 3:
                            if (rectOverlap(enemies[i][1], enemies[i][2], 35, 25, playerX - 30, playerY + 30, 30, 20) && enemies[i][0] == 1) {
                                spawnBullet(0, enemies[i][1] - 15, enemies[i][2] - 5, 0, 3);
                            } else if (i == enemyCount - 1) {
                                spawnBullet(0, playerX - 45, playerY + 13, 0, 3);
                            }
                            if (frameCounter % 2 == 1) {
                                g.drawImage(fireImages[3], playerX - 34, playerY + 3, 0);
                            }
                            break;
                    }
                }
                break;
        }

        // Enemy bullets are tested against the player's 20 x 20 box at (playerX - 32, playerY);
        // the test point is moved toward the middle of the bullet image according to heading.
        for (int i = 0; i < bulletCount; ++i) {
            if (bullets[i][0] == 1) {
                switch (bullets[i][5]) {
                    case 0:
                        bulletDrawX = bullets[i][2] + 6;
                        bulletDrawY = bullets[i][3] + 7;
                        break;
                    case 1:
                        bulletDrawX = bullets[i][2];
                        bulletDrawY = bullets[i][3];
                        break;
                    case 2:
                        bulletDrawX = bullets[i][2] + 6;
                        bulletDrawY = bullets[i][3];
                        break;
                    case 3:
                        bulletDrawX = bullets[i][2];
                        bulletDrawY = bullets[i][3] + 7;
                        break;
                }

                if (rectOverlap(bulletDrawX, bulletDrawY, 0, 0, playerX - 32 - 10 + 10, playerY - 10 + 10, 20, 20)) {
                    hitFlag = true;
                    bullets[i][0] = 0;

                    // Frames 0 and 1 of every four show hitImages[0], frames 2 and 3 show
                    // hitImages[1].
                    if (frameCounter % 4 < 2) {
                        g.drawImage(hitImages[0], playerX - 32 - 10 + 20, playerY - 10 + 15, SPRITE_ANCHOR);
                    } else if (frameCounter % 4 < 4) {
                        g.drawImage(hitImages[1], playerX - 32 - 10 + 20, playerY - 10 + 15, SPRITE_ANCHOR);
                    }
                }

                if (hitFlag) {
                    // A type 0 bullet costs 10 armor and 5 px of bar; a type 1 bullet costs 20 and
                    // 10 px.
                    switch (bullets[i][4]) {
                        case 0:
                            armorValue -= 10;
                            armorWidth -= 5;
                            hitFlag = false;
                            break;
                        case 1:
                            armorValue -= 20;
                            armorWidth -= 10;
                            hitFlag = false;
                            break;
                    }
                }
            }
        }

        // The pickup's 8 x 8 box sits 20 px above its stored y, and the tank's box is its 40 x 30
        // sprite area.
        if (rectOverlap(playerX - 32 - 10, playerY - 10, 40, 30, pickupState[1], pickupState[2] - 20, 8, 8) && pickupState[0] == 1) {
            switch (pickupState[3]) {
                case 0:
                    pickupState[0] = 0;
                    // Speed 4 lasts until the next death, which puts it back to 3.
                    tankSpeed = 4;
                    itemActive = false;
                    break;
                case 1:
                    pickupState[0] = 0;
                    itemActive = false;
                    ammo += 10;
                    break;
                case 2:
                    pickupState[0] = 0;
                    itemActive = false;
                    // The armor pickup widens the bar by 20 px and leaves armorValue as it is.
                    armorWidth += 20;
                    break;
                case 3:
                    pickupState[0] = 0;
                    itemActive = false;
                    ++airStrikes;
                    break;
            }
        }
    }

    /**
     * Moves one axis by speed pixels. The tank moves within a band of the
     * screen; past that band the camera scrolls instead, as long as the map edge has not been
     * reached.
     */
    private void moveTank(byte speed, int direction) {
        moveStep = speed;

        switch (direction) {
            case 0:
                // Right scrolls while the tank is past x 88 and at least a screen's width of map
                // remains: with mapWidth 60, (55 * 16) - cameraX >= 176 holds up to cameraX 704.
                // Otherwise the tank itself moves, up to x 130.
                if (playerX > 88 && (mapWidth - 1 - 2 - 2) * 16 - cameraX >= screenWidth) {
                    scrollMap(0);
                } else if (playerX < 130) {
                    playerX += moveStep;
                }
                break;

            case 1:
                // Left scrolls while the tank is left of x 80 and cameraX is above 4; otherwise it
                // moves the tank, down to x 0.
                if (playerX < 80 && cameraX > 4) {
                    scrollMap(1);
                } else if (playerX > 0) {
                    playerX -= moveStep;
                }
                break;

            case 2:
                // Up scrolls while the tank is above y 80 and cameraY is above 2; otherwise it
                // moves the tank, down to y 0.
                if (playerY < 80 && cameraY > 2) {
                    scrollMap(2);
                } else if (playerY > 0) {
                    playerY -= moveStep;
                }
                break;

            case 3:
                // Down scrolls while the tank is below y 92 and the map reaches a screen further:
                // with mapHeight 40, (38 * 16) - cameraY >= 208 holds up to cameraY 400.
                if (playerY > 92 && (mapHeight - 2) * 16 - cameraY >= screenHeight) {
                    scrollMap(3);
                } else if (playerY < screenHeight - 4) {
                    playerY += moveStep;
                }
                break;
        }
    }

    /**
     * Moves the camera and shifts everything in screen space by the opposite
     * amount, so the world stays fixed. Enemies, bullets and the pickup shift now; objects store
     * the shift in [7]/[8] for drawObjects to apply.
     */
    private void scrollMap(int direction) {
        int dx = 0;
        int dy = 0;

        // A camera step of +dx moves everything in screen space by -dx; scrolling right by 6 moves
        // the enemies 6 px left.
        if (direction == 0) {
            dx = moveStep;
        }
        if (direction == 1) {
            dx = -moveStep;
        }
        if (direction == 2) {
            dy = -moveStep;
        }
        if (direction == 3) {
            dy = moveStep;
        }

        cameraX += dx;
        cameraY += dy;

        // Every enemy slot shifts, active or not; spawnEnemy writes a fresh position when it
        // reuses a slot.
        for (int i = 0; i < enemyCount; ++i) {
            enemies[i][1] -= dx;
            enemies[i][2] -= dy;
        }

        for (int i = 0; i < bulletCount; ++i) {
            if (bullets[i][0] == 1) {
                bullets[i][2] -= dx;
                bullets[i][3] -= dy;
            }
        }

        for (int i = 0; i < objectCapacity; ++i) {
            if (objects[i][0] == 1) {
                objects[i][7] -= dx;
                objects[i][8] -= dy;
            }
        }

        // The pickup shifts even when none is active; addPickup writes a fresh position on the
        // next drop.
        pickupState[1] -= dx;
        pickupState[2] -= dy;
    }

    /**
     * Draws the sub-rectangle (imgX, imgY, width, height) of image at (x, y),
     * with the anchor giving the alignment. The anchor codes are the MIDP bit sums: 20 is
     * TOP|LEFT, 3 is HCENTER|VCENTER, 36 is BOTTOM|LEFT. The caller's clip is restored at the end.
     */
    private void drawAnchored(Graphics g, int x, int y, Image image, int imgX, int imgY, int width, int height, int anchor) {
        // The caller's clip is saved first, because every case narrows the clip to the frame
        // rectangle.
        int[] originalClip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        int destY;
        int destX;

        switch (anchor) {
            // 3 is HCENTER | VCENTER, centring the frame on (x, y). 6 and 10 keep the vertical
            // centre with LEFT or RIGHT, and 17, 20, 24, 33, 36 and 40 are the TOP and BOTTOM
            // combinations.
            case 3:
                destX = x - width / 2;
                destY = y - height / 2;
                g.setClip(destX, destY, width, height);
                destX = x - imgX - width / 2;
                destY = y - imgY - height / 2;
                g.drawImage(image, destX, destY, 20);
                break;

            case 6:
                destX = x;
                destY = y - height / 2;
                g.setClip(destX, destY, width, height);
                destX = x - imgX;
                destY = y - imgY - height / 2;
                g.drawImage(image, destX, destY, 20);
                break;

            case 10:
                destX = x - width;
                destY = y - height / 2;
                g.setClip(destX, destY, width, height);
                destX = x - imgX - width;
                destY = y - imgY - height / 2;
                g.drawImage(image, destX, destY, 20);
                break;

            case 17:
                destX = x - width / 2;
                destY = y;
                g.setClip(destX, destY, width, height);
                destX = x - imgX - width / 2;
                destY = y - imgY;
                g.drawImage(image, destX, destY, 20);
                break;

            case 20:
                destX = x;
                destY = y;
                g.setClip(destX, destY, width, height);
                // Drawing the whole image at (x - imgX, y - imgY) puts frame pixel (imgX, imgY) at
                // (x, y), and the clip hides the rest. For the third 7-px cell of a strip, imgX is
                // 14 and the image starts 14 px left of x.
                destX = x - imgX;
                destY = y - imgY;
                g.drawImage(image, destX, destY, 20);
                break;

            case 24:
                destX = x - width;
                destY = y;
                g.setClip(destX, destY, width, height);
                destX = x - imgX - width;
                destY = y - imgY;
                g.drawImage(image, destX, destY, 20);
                break;

            case 33:
                destX = x - width / 2;
                destY = y - height;
                g.setClip(destX, destY, width, height);
                destX = x - imgX - width / 2;
                destY = y - imgY - height;
                g.drawImage(image, destX, destY, 20);
                break;

            case 36:
                destX = x;
                destY = y - height;
                g.setClip(destX, destY, width, height);
                destX = x - imgX;
                destY = y - imgY - height;
                g.drawImage(image, destX, destY, 20);
                break;

            case 40:
                destX = x - width;
                destY = y - height;
                g.setClip(destX, destY, width, height);
                destX = x - imgX - width;
                destY = y - imgY - height;
                g.drawImage(image, destX, destY, 20);
                break;
        }

        // Any other anchor draws nothing but still restores the clip.
        g.setClip(originalClip[0], originalClip[1], originalClip[2], originalClip[3]);
    }

    /**
     * Tests the tile under a screen point. A cell is walkable only when its flag
     * byte is 0. Points outside the grid are caught by the exception handler and count as blocked.
     */
    private boolean isWalkable(int x, int y) {
        // Converts the screen point to a cell through the camera. Because drawMap shifts the grid
        // two cells left, this reads the cell that drawMap draws under screen point (x - 32, y).
        int tileX = (x + cameraX) / 16;
        int tileY = (y + cameraY) / 16;

        // Cells past mapWidth - 2 and below row 12 count as blocked; with mapWidth 60 that is
        // column 59 or more at row 13 or more.
        if (tileX > mapWidth - 2 && tileY > 12) {
            return false;
        }

        try {
            return tileFlags[tileX][tileY] == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws object parts that go over the tank, then applies the scroll offsets
     * saved by scrollMap. The offset is applied after drawing, so the sprite lags the camera by
     * one frame.
     */
    private void drawObjects(Graphics g) {
        for (int i = 0; i < objectCapacity; ++i) {
            if (objects[i][0] == 1) {
                switch (objects[i][1]) {
                    case 7:
                        // Exit markers appear only after the kill target is met.
                        if (enemiesLeft == 0) {
                            g.drawImage(exitImages[3], objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        }
                        break;

                    case 16:
                        if (enemiesLeft == 0) {
                            g.drawImage(exitImages[2], objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        }
                        break;

                    case 17:
                        if (enemiesLeft == 0) {
                            g.drawImage(exitImages[1], objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        }
                        break;

                    case 18:
                        if (enemiesLeft == 0) {
                            g.drawImage(exitImages[0], objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        }
                        break;

                    case 6:
                        // Trees, type 8 and types 0 to 5 are drawn only near the screen: sprite x
                        // within -80 to the screen width + 50, and y within -50 to the screen
                        // height + 50.
                        if (objects[i][6] > 0 && objects[i][2] - 10 - 32 > -80 && objects[i][2] - 10 - 32 < screenWidth + 50 && objects[i][3] - 10 > -50 && objects[i][3] - 10 < screenHeight + 50) {
                            g.drawImage(treeImages[0][0], objects[i][2] - 10 - 32, objects[i][3] - 10, SPRITE_ANCHOR);
                        }
                        break;

                    case 8:
                        if (objects[i][6] > 0 && objects[i][2] - 10 - 32 > -80 && objects[i][2] - 10 - 32 < screenWidth + 50 && objects[i][3] - 10 > -50 && objects[i][3] - 10 < screenHeight + 50) {
                            g.drawImage(buildingFrameImages[0][0], objects[i][2] - 10 - 32, objects[i][3] - 10, SPRITE_ANCHOR);
                        }
                        break;

                    case 10:
                        if (objects[i][6] > 0) {
                            g.drawImage(buildingFrameImages[1][0], objects[i][2] - 10 - 32, objects[i][3] - 10, SPRITE_ANCHOR);
                        }
                        break;

                    case 11:
                        if (objects[i][6] > 0) {
                            g.drawImage(buildingFrameImages[2][0], objects[i][2] - 10 - 32, objects[i][3] - 10, SPRITE_ANCHOR);
                        }
                        break;

                    case 12:
                        if (objects[i][6] > 0) {
                            g.drawImage(buildingFrameImages[3][0], objects[i][2] - 10 - 32, objects[i][3] - 10, SPRITE_ANCHOR);
                        }
                        break;

                    case 14:
                        if (objects[i][6] > 0) {
                            g.drawImage(buildingFrameImages[5][0], objects[i][2] - 10 - 32, objects[i][3] - 10, SPRITE_ANCHOR);
                        }
                        break;

                    case 13:
                        g.drawImage(buildingFrameImages[4][0], objects[i][2] - 10 - 32, objects[i][3] - 10, SPRITE_ANCHOR);
                        break;

                    case 15:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(buildingFrameImages[6][0], objects[i][2] - 10 - 32, objects[i][3] - 10, SPRITE_ANCHOR);
                        break;

                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (objects[i][6] > 0 && objects[i][2] - 10 - 32 > -80 && objects[i][2] - 10 - 32 < screenWidth + 50 && objects[i][3] - 10 > -50 && objects[i][3] - 10 < screenHeight + 50) {
                            // Types 0 to 5 draw buildingImages[type][smoke state], so frame 0
                            // until their smoke has run and frame 2 after it.
                            g.drawImage(buildingImages[objects[i][1]][objects[i][5]], objects[i][2] - 10 - 32, objects[i][3] - 10, SPRITE_ANCHOR);
                        }
                        break;
                }

                objects[i][2] += objects[i][7];
                objects[i][3] += objects[i][8];
                objects[i][7] = 0;
                objects[i][8] = 0;

                for (int j = 0; j < enemyCount; ++j) {
                    if (rectOverlap(bullets[j][2], bullets[j][3], 6, 7, objects[i][2], objects[i][3], objectHitW, objectHitH)) {
                        bullets[j][0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the object layer under the tank. A destroyed object (health [6] <=
     * 0, or its sprite out of view) shows its wreck frame. While [5] is 0, the four smoke frames
     * play; objectDrawCounter is shared by all objects, and at the fourth frame [5] becomes 2 so
     * the smoke is not repeated.
     */
    private void drawObjectsUnder(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < objectCapacity; ++i) {
            if (objects[i][0] == 1) {
                switch (objects[i][1]) {
                    case 6:
                        // Tree frame 1 is the part drawn under the tank.
                        if (objects[i][2] - 10 - 32 > -80 && objects[i][2] - 10 - 32 < screenWidth + 50 && objects[i][3] - 10 > -50 && objects[i][3] - 10 < screenHeight + 50) {
                            g.drawImage(treeImages[0][1], objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        }
                        break;

                    case 9:
                        // Water has no part over the tank and is drawn without the distance test.
                        g.drawImage(waterImage, objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        break;

                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (objects[i][6] > 0 && objects[i][2] - 10 - 32 > -80 && objects[i][2] - 10 - 32 < screenWidth + 50 && objects[i][3] - 10 > -50 && objects[i][3] - 10 < screenHeight + 50) {
                            // A standing object's frame 1 goes under the tank; drawObjects adds
                            // frame 0 over it.
                            g.drawImage(buildingImages[objects[i][1]][1], objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        } else {
                            // Wreck frame 2 hangs from y + unitSizeTable[type][3] with
                            // SPRITE_ANCHOR. For type 0 ({91, 47, 91, 36}) the wreck's bottom is
                            // at y - 10 + 36, and the smoke's bottom-left sits 45 px right of and
                            // 18 px below the sprite origin.
                            g.drawImage(buildingImages[objects[i][1]][2], objects[i][2] - 10 - 32, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3], SPRITE_ANCHOR);
                            if (objects[i][5] == 0) {
                                objectDrawCounter++;

                                // Four successive draws of smoking objects show frames 0 to 3.
                                // With two objects smoking at once they take turns on the shared
                                // counter, so each sees only part of the sequence.
                                if (objectDrawCounter == 1) {
                                    g.drawImage(smokeImages[0], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 2) {
                                    g.drawImage(smokeImages[1], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 3) {
                                    g.drawImage(smokeImages[2], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 4) {
                                    g.drawImage(smokeImages[3], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                }

                                if (objectDrawCounter == 4) {
                                    objectDrawCounter = 0;
                                    objects[i][5] = 2;
                                }
                            }
                        }
                        break;

                    case 8:
                        if (objects[i][6] > 0 && objects[i][2] - 10 - 32 > -80 && objects[i][2] - 10 - 32 < screenWidth + 50 && objects[i][3] - 10 > -50 && objects[i][3] - 10 < screenHeight + 50) {
                            g.drawImage(buildingFrameImages[0][1], objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        } else {
                            // Type 8 uses row 0 of buildingFrameImages.
                            g.drawImage(buildingFrameImages[objects[i][1] - 8][2], objects[i][2] - 10 - 32, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3], SPRITE_ANCHOR);
                            if (objects[i][5] == 0) {
                                objectDrawCounter++;

                                if (objectDrawCounter == 1) {
                                    g.drawImage(smokeImages[0], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 2) {
                                    g.drawImage(smokeImages[1], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 3) {
                                    g.drawImage(smokeImages[2], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 4) {
                                    g.drawImage(smokeImages[3], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                }

                                if (objectDrawCounter == 4) {
                                    objectDrawCounter = 0;
                                    objects[i][5] = 2;
                                }
                            }
                        }
                        break;

                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        if (objects[i][6] > 0 && objects[i][2] - 10 - 32 > -80 && objects[i][2] - 10 - 32 < screenWidth + 50 && objects[i][3] - 10 > -50 && objects[i][3] - 10 < screenHeight + 50) {
                            // Types 10, 11, 12 and 14 use rows 1, 2, 3 and 5.
                            g.drawImage(buildingFrameImages[objects[i][1] - 9][1], objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        } else {
                            g.drawImage(buildingFrameImages[objects[i][1] - 9][2], objects[i][2] - 10 - 32, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3], SPRITE_ANCHOR);
                            if (objects[i][5] == 0) {
                                objectDrawCounter++;

                                if (objectDrawCounter == 1) {
                                    g.drawImage(smokeImages[0], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 2) {
                                    g.drawImage(smokeImages[1], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 3) {
                                    g.drawImage(smokeImages[2], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 4) {
                                    g.drawImage(smokeImages[3], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                }

                                if (objectDrawCounter == 4) {
                                    objectDrawCounter = 0;
                                    objects[i][5] = 2;
                                }
                            }
                        }
                        break;

                    case 13:
                        // Types 13 and 15 have no wreck here and always draw their standing frame.
                        g.drawImage(buildingFrameImages[4][1], objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        break;

                    case 15:
                        g.drawImage(buildingFrameImages[6][1], objects[i][2] - 10 - 32, objects[i][3] - 10, 0);
                        break;
                }
            }
        }
    }

    /**
     * Draws wrecks and smoke for destroyed objects, the same way as
     * drawObjectsUnder's destroyed branch, but selected only by health <= 0.
     */
    private void drawDestroyedObjects(Graphics g) {
        for (int i = 0; i < objectCapacity; ++i) {
            if (objects[i][0] == 1) {
                switch (objects[i][1]) {
                    case 8:
                        // Unlike drawObjectsUnder, an object that is out of view but still
                        // standing is skipped here, and the clip is reset before each smoke frame.
                        if (objects[i][6] <= 0) {
                            g.drawImage(buildingFrameImages[objects[i][1] - 8][2], objects[i][2] - 10 - 32, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3], SPRITE_ANCHOR);
                            if (objects[i][5] == 0) {
                                ++objectDrawCounter;
                                g.setClip(0, 0, screenWidth, screenHeight);

                                if (objectDrawCounter == 1) {
                                    g.drawImage(smokeImages[0], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 2) {
                                    g.drawImage(smokeImages[1], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 3) {
                                    g.drawImage(smokeImages[2], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 4) {
                                    g.drawImage(smokeImages[3], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                }

                                if (objectDrawCounter == 4) {
                                    objectDrawCounter = 0;
                                    objects[i][5] = 2;
                                }
                            }
                        }
                        break;

                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        if (objects[i][6] <= 0) {
                            g.drawImage(buildingFrameImages[objects[i][1] - 9][2], objects[i][2] - 10 - 32, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3], SPRITE_ANCHOR);
                            if (objects[i][5] == 0) {
                                ++objectDrawCounter;
                                g.setClip(0, 0, screenWidth, screenHeight);

                                if (objectDrawCounter == 1) {
                                    g.drawImage(smokeImages[0], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 2) {
                                    g.drawImage(smokeImages[1], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 3) {
                                    g.drawImage(smokeImages[2], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 4) {
                                    g.drawImage(smokeImages[3], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                }

                                if (objectDrawCounter == 4) {
                                    objectDrawCounter = 0;
                                    objects[i][5] = 2;
                                }
                            }
                        }
                        break;

                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (objects[i][6] <= 0) {
                            g.drawImage(buildingImages[objects[i][1]][2], objects[i][2] - 10 - 32, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3], SPRITE_ANCHOR);
                            if (objects[i][5] == 0) {
                                ++objectDrawCounter;
                                g.setClip(0, 0, screenWidth, screenHeight);

                                if (objectDrawCounter == 1) {
                                    g.drawImage(smokeImages[0], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 2) {
                                    g.drawImage(smokeImages[1], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 3) {
                                    g.drawImage(smokeImages[2], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                } else if (objectDrawCounter == 4) {
                                    g.drawImage(smokeImages[3], objects[i][2] - 10 - 32 + unitSizeTable[objects[i][1]][2] / 2, objects[i][3] - 10 + unitSizeTable[objects[i][1]][3] / 2, SPRITE_ANCHOR);
                                }

                                if (objectDrawCounter == 4) {
                                    objectDrawCounter = 0;
                                    objects[i][5] = 2;
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Puts an enemy in the first free slot. If all 5 slots are taken, the spawn
     * is dropped, while drawMap has already cleared the map marker, so that enemy never appears.
     * Slot layout: [0] active, [1]/[2] screen position, [3] type 20 to 24, [4] heading 0 to 3, [5]
     * health (also the health-bar width), [6] step size, [7] 2 once hit, [8] per-type value set
     * only here.
     */
    private void spawnEnemy(int enemyType, int x, int y) {
        for (int i = 0; i < enemyCount; ++i) {
            // The first free slot wins. [4] = 1 starts every enemy on heading 1 (-2, -1), and [7]
            // = 1 marks it as not yet hit.
            if (enemies[i][0] == 0) {
                enemies[i][0] = 1;
                enemies[i][1] = x;
                enemies[i][2] = y;
                enemies[i][3] = enemyType;
                enemies[i][4] = 1;
                enemies[i][7] = 1;

                // Type 24 gets no step in updateEnemies, so it keeps the step 0 set here and stays
                // where it spawned, only turning and firing.
                switch (enemyType) {
                    case 20:
                        enemies[i][5] = 10;
                        enemies[i][6] = 0;
                        enemies[i][8] = 10;
                        break;

                    case 21:
                        enemies[i][5] = 15;
                        enemies[i][6] = 0;
                        enemies[i][8] = 15;
                        break;

                    case 22:
                        enemies[i][5] = 20;
                        enemies[i][6] = 0;
                        enemies[i][8] = 40;
                        break;

                    case 23:
                        enemies[i][5] = 25;
                        enemies[i][6] = 0;
                        enemies[i][8] = 60;
                        break;

                    case 24:
                        enemies[i][5] = 15;
                        enemies[i][6] = 0;
                        enemies[i][8] = 15;
                        break;
                }
                return;
            }
        }
    }

    /**
     * Runs AI, drawing and shooting for enemies strictly inside the screen.
     * Off-screen enemies freeze until they scroll back in. Headings move like the player's: 0 is
     * (+2, +1), 1 is (-2, -1), 2 is (+2, -1), 3 is (-2, +1), each scaled by [6].
     */
    private void updateEnemies(Graphics g) {
        animToggle = 1 - animToggle;

        for (int i = 0; i < enemyCount; ++i) {
            // Inside means 0 < x < 176 and 0 < y < 208 at the stored position.
            if (enemies[i][0] == 1 && enemies[i][1] > 0 && enemies[i][1] < screenWidth && enemies[i][2] > 0 && enemies[i][2] < screenHeight) {
                switch (enemies[i][4]) {
                    case 0:
                        for (int j = 0; j < enemyCount; ++j) {
                            // Heading 0 turns to heading 1 when the strip ahead of it (x + 40, y
                            // to y + 30) touches another active enemy's 40 x 30 box.
                            if (i != j && enemies[j][0] == 1 && rectOverlap(enemies[i][1] + 40, enemies[i][2], 0, 30, enemies[j][1], enemies[j][2], 40, 30)) {
                                enemies[i][4] = 1;
                            }
                            // An enemy whose 30 x 20 box touches the tank's 40 x 30 box stops
                            // (step 0). Otherwise types 20 and 22 take step 2 (4 px across, 2 down
                            // per frame) and types 21 and 23 step 1.
                            if (rectOverlap(enemies[i][1], enemies[i][2], 30, 20, playerX, playerY, 40, 30)) {
                                playerInRange = true;
                                enemies[i][6] = 0;
                            } else {
                                playerInRange = false;
                                switch (enemies[i][3]) {
                                    case 20:
                                        enemies[i][6] = 2;
                                        break;
                                    case 21:
                                        enemies[i][6] = 1;
                                        break;
                                    case 22:
                                        enemies[i][6] = 2;
                                        break;
                                    case 23:
                                        enemies[i][6] = 1;
                                        break;
                                }
                            }
                            // Heading 0 uses the objects' right shape [3]; touching it sends the
                            // enemy back on heading 1.
                            for (int k = 0; k < objectCapacity; ++k) {
                                if (objects[k][0] == 1 && rectOverlap(enemies[i][1],
                                        enemies[i][2],
                                        enemyHitSize[enemies[i][3] - 20][0],
                                        enemyHitSize[enemies[i][3] - 20][1],
                                        objects[k][2] + unitBoxTable[objects[k][1]][3][0],
                                        objects[k][3] + unitBoxTable[objects[k][1]][3][1],
                                        unitBoxTable[objects[k][1]][3][2],
                                        unitBoxTable[objects[k][1]][3][3])) {
                                    enemies[i][4] = 1;
                                }
                            }
                        }
                        if (enemies[i][3] == 20) {
                            g.drawImage(tank2Images[2 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            // Health bar: green, 1 px tall, and as many pixels wide as health
                            // left, so a type 23 enemy starts with 25 px.
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 21) {
                            g.drawImage(tank3Images[2 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 24) {
                            g.setColor(0, 255, 0);
                            g.drawImage(tank6Images[2], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 23) {
                            g.drawImage(tank5Images[2 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 22) {
                            g.drawImage(tank4Images[2 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        enemyDirection = 0;
                        // Muzzle point for this heading, used if the enemy fires further down.
                        bulletTargetX = enemies[i][1] - 12;
                        bulletTargetY = enemies[i][2] + 7;
                        // Same probe as the player's rightward move; a blocked enemy picks a
                        // random heading instead of moving.
                        if (isWalkable(enemies[i][1] + 32, enemies[i][2] + 16)) {
                            enemies[i][1] += 2 * enemies[i][6];
                            enemies[i][2] += enemies[i][6];
                            enemyBlocked = false;
                        } else {
                            enemyBlocked = true;
                            // When blocked by terrain, an enemy picks a random heading 0 to 3.
                            enemies[i][4] = Math.abs(random.nextInt()) % 4;
                        }
                        break;

                    case 1:
                        for (int j = 0; j < enemyCount; ++j) {
                            // Heading 1 turns to 0 when a 0 x 36 strip at its position touches
                            // another enemy; objects are tested with isInCone and shape [2].
                            if (i != j && enemies[j][0] == 1 && rectOverlap(enemies[i][1], enemies[i][2], 0, 36, enemies[j][1], enemies[j][2], 40, 30)) {
                                enemies[i][4] = 0;
                            }
                            if (rectOverlap(enemies[i][1], enemies[i][2], 30, 20, playerX, playerY, 40, 30)) {
                                playerInRange = true;
                                enemies[i][6] = 0;
                            } else {
                                playerInRange = false;
                                switch (enemies[i][3]) {
                                    case 20:
                                        enemies[i][6] = 2;
                                        break;
                                    case 21:
                                        enemies[i][6] = 1;
                                        break;
                                    case 22:
                                        enemies[i][6] = 2;
                                        break;
                                    case 23:
                                        enemies[i][6] = 1;
                                        break;
                                }
                            }
                            for (int k = 0; k < objectCapacity; ++k) {
                                if (objects[k][0] == 1 && isInCone(enemies[i][1], enemies[i][2],
                                        objects[k][2] + unitBoxTable[objects[k][1]][2][0],
                                        objects[k][3] + unitBoxTable[objects[k][1]][2][1],
                                        unitBoxTable[objects[k][1]][2][2],
                                        unitBoxTable[objects[k][1]][2][3])) {
                                    enemies[i][4] = 0;
                                }
                            }
                        }
                        if (enemies[i][3] == 20) {
                            g.drawImage(tank2Images[4 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 21) {
                            g.drawImage(tank3Images[4 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 24) {
                            g.setColor(0, 255, 0);
                            g.drawImage(tank6Images[4], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 23) {
                            g.drawImage(tank5Images[4 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 22) {
                            g.drawImage(tank4Images[4 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        enemyDirection = 1;
                        bulletTargetX = enemies[i][1] - 44;
                        bulletTargetY = enemies[i][2] - 13;
                        if (isWalkable(enemies[i][1] - 16, enemies[i][2] - 8)) {
                            enemies[i][1] -= 2 * enemies[i][6];
                            enemies[i][2] -= enemies[i][6];
                            enemyBlocked = false;
                        } else {
                            enemyBlocked = true;
                            enemies[i][4] = Math.abs(random.nextInt()) % 4;
                        }
                        break;

                    case 2:
                        for (int j = 0; j < enemyCount; ++j) {
                            // Heading 2 turns to 3 when a 40 x 0 strip on its top edge touches
                            // another enemy; objects are tested with isInRange and shape [0] from
                            // the enemy's right edge.
                            if (i != j && enemies[j][0] == 1 && rectOverlap(enemies[i][1],
                                    enemies[i][2],
                                    40,
                                    0,
                                    enemies[j][1],
                                    enemies[j][2],
                                    40,
                                    30)) {
                                enemies[i][4] = 3;
                            }
                            if (rectOverlap(enemies[i][1], enemies[i][2], 30, 20, playerX, playerY, 40, 30)) {
                                playerInRange = true;
                                enemies[i][6] = 0;
                            } else {
                                playerInRange = false;
                                switch (enemies[i][3]) {
                                    case 20:
                                        enemies[i][6] = 2;
                                        break;
                                    case 21:
                                        enemies[i][6] = 1;
                                        break;
                                    case 22:
                                        enemies[i][6] = 2;
                                        break;
                                    case 23:
                                        enemies[i][6] = 1;
                                        break;
                                }
                            }
                            for (int k = 0; k < objectCapacity; ++k) {
                                if (objects[k][0] == 1 && isInRange(enemies[i][1] + enemyHitSize[enemies[i][3] - 20][0],
                                        enemies[i][2],
                                        objects[k][2] + unitBoxTable[objects[k][1]][0][0] + unitBoxTable[objects[k][1]][0][2],
                                        objects[k][3] + unitBoxTable[objects[k][1]][0][1] + unitBoxTable[objects[k][1]][0][3],
                                        unitBoxTable[objects[k][1]][0][2],
                                        unitBoxTable[objects[k][1]][0][3])) {
                                    enemies[i][4] = 3;
                                }
                            }
                        }
                        if (enemies[i][3] == 20) {
                            g.drawImage(tank2Images[6 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 21) {
                            g.drawImage(tank3Images[6 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 24) {
                            g.setColor(0, 255, 0);
                            g.drawImage(tank6Images[6], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 23) {
                            g.drawImage(tank5Images[6 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 22) {
                            g.drawImage(tank4Images[6 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        enemyDirection = 2;
                        bulletTargetX = enemies[i][1] - 7;
                        bulletTargetY = enemies[i][2] - 10;
                        if (isWalkable(enemies[i][1] + 16, enemies[i][2] - 8)) {
                            enemies[i][1] += 2 * enemies[i][6];
                            enemies[i][2] -= enemies[i][6];
                            enemyBlocked = false;
                        } else {
                            enemyBlocked = true;
                            enemies[i][4] = Math.abs(random.nextInt()) % 4;
                        }
                        break;

                    case 3:
                        for (int j = 0; j < enemyCount; ++j) {
                            // Heading 3 turns to 2 when a 40-wide strip 30 px below touches
                            // another enemy; objects turn it, through box [1], only while their
                            // smoke state is 0.
                            if (i != j && enemies[j][0] == 1 && rectOverlap(enemies[i][1], enemies[i][2]
                                    + 30, 40, 0, enemies[j][1], enemies[j][2], 40, 30)) {
                                enemies[i][4] = 2;
                            }
                            if (rectOverlap(enemies[i][1], enemies[i][2], 30, 20, playerX, playerY, 40, 30)) {
                                playerInRange = true;
                                enemies[i][6] = 0;
                            } else {
                                playerInRange = false;
                                switch (enemies[i][3]) {
                                    case 20:
                                        enemies[i][6] = 2;
                                        break;
                                    case 21:
                                        enemies[i][6] = 1;
                                        break;
                                    case 22:
                                        enemies[i][6] = 2;
                                        break;
                                    case 23:
                                        enemies[i][6] = 1;
                                        break;
                                }
                            }
                            for (int k = 0; k < objectCapacity; ++k) {
                                if (objects[k][0] == 1 && rectOverlap(enemies[i][1],
                                        enemies[i][2],
                                        40,
                                        30,
                                        objects[k][2] + unitBoxTable[objects[k][1]][1][0],
                                        objects[k][3] + unitBoxTable[objects[k][1]][1][1],
                                        unitBoxTable[objects[k][1]][1][2],
                                        unitBoxTable[objects[k][1]][1][3])
                                        && objects[k][5] == 0) {
                                    enemies[i][4] = 2;
                                }
                            }
                        }
                        if (enemies[i][3] == 20) {
                            g.drawImage(tank2Images[0 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 21) {
                            g.drawImage(tank3Images[0 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 24) {
                            g.setColor(0, 255, 0);
                            g.drawImage(tank6Images[0], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 22) {
                            g.drawImage(tank4Images[0 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        if (enemies[i][3] == 23) {
                            g.drawImage(tank5Images[0 + animToggle], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                            g.setColor(0, 255, 0);
                            g.drawRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                            g.fillRect(enemies[i][1] - 32, enemies[i][2] - 10, enemies[i][5], 1);
                        }
                        enemyDirection = 3;
                        bulletTargetX = enemies[i][1] - 40;
                        bulletTargetY = enemies[i][2] + 7;
                        if (isWalkable(enemies[i][1] - 16, enemies[i][2] + 8)) {
                            enemies[i][1] -= 2 * enemies[i][6];
                            enemies[i][2] += enemies[i][6];
                            enemyBlocked = false;
                        } else {
                            enemyBlocked = true;
                            enemies[i][4] = Math.abs(random.nextInt()) % 4;
                        }
                        break;
                }

                // Only an enemy that moved this frame advances the shared turn counters.
                if (!enemyBlocked) {
                    if (enemies[i][0] == 1 && aiTimer++ == 25) {
                        enemies[i][4] = Math.abs(random.nextInt()) % 4;
                        aiTimer = 0;
                    }
                    if (enemies[i][0] == 1) {
                        // From 0, each pass adds 2 to aiTurnCounter (two post-increments, with &&
                        // skipping the third) until a pass starts at 30. That pass adds 3, steers
                        // the enemy toward the tank's quadrant and resets the counter, so steering
                        // happens once every 16 passes.
                        if (aiTurnCounter++ == 15) {
                            enemies[i][4] = Math.abs(random.nextInt()) % 4;
                        }
                        if (aiTurnCounter++ > 30 && aiTurnCounter++ <= 35) {
                            // The heading is chosen to close both gaps: an enemy right of and
                            // above the tank takes heading 3 (-2, +1). Equal coordinates change
                            // nothing.
                            if (enemies[i][1] > playerX && enemies[i][2] < playerY) {
                                enemies[i][4] = 3;
                            }
                            if (enemies[i][1] < playerX && enemies[i][2] < playerY) {
                                enemies[i][4] = 0;
                            }
                            if (enemies[i][1] < playerX && enemies[i][2] > playerY) {
                                enemies[i][4] = 2;
                            }
                            if (enemies[i][1] > playerX && enemies[i][2] > playerY) {
                                enemies[i][4] = 1;
                            }
                            aiTurnCounter = 0;
                        }
                    }
                }

                // Fires only on the update that moves the shared delay from 0 to 1.
                if (enemyFireDelay < 20) {
                    enemyFireDelay++;
                    if (enemyFireDelay == 1) {
                        // Types 20, 22 and 23 fire a type 0 bullet and show a firing pose whose
                        // frame order differs by type; type 21 fires a type 1 bullet with no pose.
                        if (enemies[i][3] == 20) {
                            spawnBullet(0, bulletTargetX, bulletTargetY, 1, enemyDirection);
                            switch (enemies[i][4]) {
                                case 0:
                                    g.drawImage(tank2Images[8], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                                case 1:
                                    g.drawImage(tank2Images[10], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                                case 2:
                                    g.drawImage(tank2Images[9], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                                case 3:
                                    g.drawImage(tank2Images[11], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                            }
                        } else if (enemies[i][3] == 22) {
                            spawnBullet(0, bulletTargetX, bulletTargetY, 1, enemyDirection);
                            switch (enemies[i][4]) {
                                case 0:
                                    g.drawImage(tank4Images[9], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                                case 1:
                                    g.drawImage(tank4Images[10], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                                case 2:
                                    g.drawImage(tank4Images[11], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                                case 3:
                                    g.drawImage(tank4Images[8], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                            }
                        } else if (enemies[i][3] == 23) {
                            spawnBullet(0, bulletTargetX, bulletTargetY, 1, enemyDirection);
                            switch (enemies[i][4]) {
                                case 0:
                                    g.drawImage(tank5Images[9], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                                case 1:
                                    g.drawImage(tank5Images[10], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                                case 2:
                                    g.drawImage(tank5Images[11], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                                case 3:
                                    g.drawImage(tank5Images[8], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                                    break;
                            }
                        } else if (enemies[i][3] == 21) {
                            spawnBullet(1, bulletTargetX, bulletTargetY, 1, enemyDirection);
                        }
                        // Type 24 first faces the tank's quadrant, then fires four type 1 bullets
                        // 3 to 4 px apart, each of which needs a free slot among the ten.
                        if (enemies[i][3] == 24 && enemies[i][1] < screenWidth && enemies[i][1] > 0 && enemies[i][2] > 0 && enemies[i][2] < screenHeight) {
                            if (enemies[i][1] < playerX && enemies[i][2] < playerY) {
                                enemies[i][4] = 0;
                            } else if (enemies[i][1] < playerX && enemies[i][2] > playerY) {
                                enemies[i][4] = 2;
                            } else if (enemies[i][1] > playerX && enemies[i][2] > playerY) {
                                enemies[i][4] = 1;
                            } else if (enemies[i][1] > playerX && enemies[i][2] < playerY) {
                                enemies[i][4] = 3;
                            }
                            switch (enemies[i][4]) {
                                case 0:
                                    spawnBullet(1, bulletTargetX - 21, bulletTargetY - 20, 1, 0);
                                    spawnBullet(1, bulletTargetX - 24, bulletTargetY - 20, 1, 0);
                                    spawnBullet(1, bulletTargetX - 27, bulletTargetY - 20, 1, 0);
                                    spawnBullet(1, bulletTargetX - 30, bulletTargetY - 20, 1, 0);
                                    break;
                                case 1:
                                    spawnBullet(1, bulletTargetX + 7, bulletTargetY, 1, 1);
                                    spawnBullet(1, bulletTargetX + 10, bulletTargetY, 1, 1);
                                    spawnBullet(1, bulletTargetX + 14, bulletTargetY, 1, 1);
                                    spawnBullet(1, bulletTargetX + 17, bulletTargetY, 1, 1);
                                    break;
                                case 2:
                                    spawnBullet(1, bulletTargetX - 15, bulletTargetY - 6, 1, 2);
                                    spawnBullet(1, bulletTargetX - 12, bulletTargetY - 6, 1, 2);
                                    spawnBullet(1, bulletTargetX - 9, bulletTargetY - 6, 1, 2);
                                    spawnBullet(1, bulletTargetX - 6, bulletTargetY - 6, 1, 2);
                                    break;
                                case 3:
                                    spawnBullet(1, bulletTargetX + 7, bulletTargetY - 20, 1, 3);
                                    spawnBullet(1, bulletTargetX + 10, bulletTargetY - 20, 1, 3);
                                    spawnBullet(1, bulletTargetX + 14, bulletTargetY - 20, 1, 3);
                                    spawnBullet(1, bulletTargetX + 17, bulletTargetY - 20, 1, 3);
                                    break;
                            }
                        }
                    }
                } else {
                    enemyFireDelay = 0;
                }

                // The player's round hits against the enemy's 30 x 25 sprite box. A machine-gun
                // round takes 1 health; a cannon round takes 5 and spends one ammo, so a type 20
                // enemy (10 health) falls to two cannon rounds.
                if (playerBullet[0] == 1 && rectOverlap(playerBullet[2], playerBullet[3], 6, 7, enemies[i][1] - 32 - 10, enemies[i][2] - 10, 30, 25)) {
                    enemies[i][7] = 2;
                    playerBullet[0] = 0;

                    if (playerBullet[4] == 0) {
                        enemies[i][5]--;
                    } else if (playerBullet[4] == 1) {
                        ammo--;
                        enemies[i][5] -= 5;

                        if (frameCounter % 4 < 2) {
                            g.drawImage(hitImages[0], enemies[i][1] - 32 - 10 + 15, enemies[i][2] - 10 + 15, SPRITE_ANCHOR);
                        } else if (frameCounter % 4 < 4) {
                            g.drawImage(hitImages[1], enemies[i][1] - 32 - 10 + 15, enemies[i][2] - 10 + 15, SPRITE_ANCHOR);
                        }
                    }
                }
            }
        }
    }

    private void drawRadar(Graphics g) {
        g.setClip(0, 0, 46, 46);
        g.setColor(0, 255, 0);
        g.drawArc(0, 0, 46, 46, 0, 360);
        g.drawLine(0, 46 / 2, 46, 46 / 2);
        g.drawLine(46 / 2, 0, 46 / 2, 46);

        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i][0] == 1) {
                g.setColor(255, 0, 0);
                // Positions are scaled by 1/15 and shifted by 16 into a 46-px circle at the top
                // left.
                g.drawRect(enemies[i][1] / 15 + 16, enemies[i][2] / 15 + 16, 3, 3);
            }
        }
    }

    /**
     * Spawns a bullet. State 0 is the player's single slot; state 1 uses the
     * first free enemy slot of 10, and is dropped when all are in use. Slot layout: [0] active,
     * [1] state, [2]/[3] position, [4] type, [5] heading.
     */
    private void spawnBullet(int bulletType, int x, int y, int state, int direction) {
        // While the player's slot is busy, the request is dropped.
        if (state == 0 && playerBullet[0] == 0) {
            playerBullet[0] = 1;
            playerBullet[1] = state;
            playerBullet[2] = x;
            playerBullet[3] = y;
            playerBullet[4] = bulletType;
            playerBullet[5] = direction;
        }

        if (state == 1) {
            for (int i = 0; i < bulletCount; ++i) {
                if (bullets[i][0] == 0) {
                    bullets[i][0] = 1;
                    bullets[i][1] = state;
                    bullets[i][2] = x;
                    bullets[i][3] = y;
                    bullets[i][4] = bulletType;
                    bullets[i][5] = direction;
                    return;
                }
            }
        }
    }

    /**
     * Moves enemy bullets 16/8 px per frame along the isometric diagonal. Any
     * bullet touching an object box, other than type 6, is removed. The gun's flame jitters by 0
     * to 6 px.
     */
    private void updateBullets(Graphics g) {
        int randX = Math.abs(random.nextInt()) % 3;
        int randY = Math.abs(random.nextInt()) % 3;

        for (int i = 0; i < bulletCount; ++i) {
            // Enemy bullets move 16 px across and 8 px vertically per frame, in the direction of
            // their heading.
            if (bullets[i][0] == 1 && bullets[i][1] == 1) {
                switch (bullets[i][5]) {
                    case 0:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        bullets[i][2] += 16;
                        bullets[i][3] += 8;
                        g.drawImage(bulletImages[3], bullets[i][2], bullets[i][3], 0);
                        break;

                    case 1:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        bullets[i][2] -= 16;
                        bullets[i][3] -= 8;
                        g.drawImage(bulletImages[2], bullets[i][2], bullets[i][3], 0);
                        break;

                    case 2:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        bullets[i][2] += 16;
                        bullets[i][3] -= 8;
                        g.drawImage(bulletImages[0], bullets[i][2], bullets[i][3], 0);
                        break;

                    case 3:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        bullets[i][2] -= 16;
                        bullets[i][3] += 8;
                        g.drawImage(bulletImages[1], bullets[i][2], bullets[i][3], 0);
                        break;
                }
            }

            // Every slot is tested, active or not, against each active object other than type 6.
            // The boxes are unitSizeTable's above and below boxes placed at the stored position,
            // without the -42/-10 sprite shift.
            for (int j = 0; j < objectCapacity; ++j) {
                if ((rectOverlap(bullets[i][2], bullets[i][3], 6, 7, objects[j][2],
                        objects[j][3] - unitSizeTable[objects[j][1]][1],
                        unitSizeTable[objects[j][1]][0],
                        unitSizeTable[objects[j][1]][1])
                        || rectOverlap(bullets[i][2], bullets[i][3], 6, 7, objects[j][2], objects[j][3],
                        unitSizeTable[objects[j][1]][2],
                        unitSizeTable[objects[j][1]][3]))
                        && objects[j][1] != 6 && objects[j][0] == 1) {
                    bullets[i][0] = 0;
                }
            }

            // Bullets leaving the screen are freed.
            if (bullets[i][2] > screenWidth || bullets[i][3] > screenHeight || bullets[i][2] < 0 || bullets[i][3] < 0) {
                bullets[i][0] = 0;
            }
        }

        if (playerBullet[0] == 1) {
            // The cannon round moves 24 px across and 12 vertically per frame, 1.5 times the speed
            // of an enemy bullet.
            if (playerBullet[4] == 1 && ammo > 0) {
                switch (playerBullet[5]) {
                    case 0:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        playerBullet[2] += 24;
                        playerBullet[3] += 12;
                        g.drawImage(bulletImages[3], playerBullet[2], playerBullet[3], 0);
                        break;
                    case 1:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        playerBullet[2] -= 24;
                        playerBullet[3] -= 12;
                        g.drawImage(bulletImages[2], playerBullet[2], playerBullet[3], 0);
                        break;
                    case 2:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        playerBullet[2] += 24;
                        playerBullet[3] -= 12;
                        g.drawImage(bulletImages[0], playerBullet[2], playerBullet[3], 0);
                        break;
                    case 3:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        playerBullet[2] -= 24;
                        playerBullet[3] += 12;
                        g.drawImage(bulletImages[1], playerBullet[2], playerBullet[3], 0);
                        break;
                }
            }

            // The machine-gun round does not move. It flashes at its spot, jittered by 0 to 6 px,
            // when bulletFrame before the increment is a multiple of 3 (its first and fourth
            // frames), and expires after 5 frames for heading 0 and 4 for the others.
            if (playerBullet[4] == 0) {
                switch (playerBullet[5]) {
                    case 0:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (bulletFrame++ % 3 == 0) {
                            g.drawImage(fireImages[4], playerBullet[2] - randX * 3, playerBullet[3] + randY * 3, 0);
                        }
                        if (bulletFrame == 5) {
                            bulletFrame = 0;
                            playerBullet[0] = 0;
                        }
                        break;
                    case 1:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (bulletFrame++ % 3 == 0) {
                            g.drawImage(fireImages[4], playerBullet[2] - randX * 3, playerBullet[3] + randY * 3, 0);
                        }
                        if (bulletFrame == 4) {
                            bulletFrame = 0;
                            playerBullet[0] = 0;
                        }
                        break;
                    case 2:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (bulletFrame++ % 3 == 0) {
                            g.drawImage(fireImages[4], playerBullet[2] - randX * 3, playerBullet[3] + randY * 3, 0);
                        }
                        if (bulletFrame == 4) {
                            bulletFrame = 0;
                            playerBullet[0] = 0;
                        }
                        break;
                    case 3:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (bulletFrame++ % 3 == 0) {
                            g.drawImage(fireImages[4], playerBullet[2] - randX * 3, playerBullet[3] + randY * 3, 0);
                        }
                        if (bulletFrame == 4) {
                            bulletFrame = 0;
                            playerBullet[0] = 0;
                        }
                        break;
                }

                // A machine-gun round stops on the same object boxes as enemy bullets.
                for (int i = 0; i < objectCapacity; ++i) {
                    if ((rectOverlap(playerBullet[2], playerBullet[3], 6, 7, objects[i][2], objects[i][3]
                            - unitSizeTable[objects[i][1]][1],
                            unitSizeTable[objects[i][1]][0],
                            unitSizeTable[objects[i][1]][1])
                            || rectOverlap(playerBullet[2], playerBullet[3], 6, 7, objects[i][2],
                            objects[i][3], unitSizeTable[objects[i][1]][2],
                            unitSizeTable[objects[i][1]][3]))
                            && objects[i][1] != 6 && objects[i][0] == 1) {
                        playerBullet[0] = 0;
                    }
                }
            }

            // A cannon round that leaves the screen costs one ammo.
            if (playerBullet[2] > screenWidth || playerBullet[3] > screenHeight
                    || playerBullet[2] < 0 || playerBullet[3] < 0) {
                playerBullet[0] = 0;
                if (playerBullet[4] == 1) {
                    ammo--;
                }
            }

            // A player round and an enemy bullet that meet (6 x 7 boxes) destroy each other.
            for (int i = 0; i < bulletCount; ++i) {
                if (bullets[i][0] == 1 && rectOverlap(bullets[i][2], bullets[i][3], 6, 7, playerBullet[2], playerBullet[3], 6, 7)) {
                    bullets[i][0] = 0;
                    playerBullet[0] = 0;
                }
            }
        }
    }

    /**
     * Checks the player's round against object boxes in sprite space (the
     * -42/-10 shift). Each object has two boxes: unitSizeTable [0]/[1] above its base point and
     * [2]/[3] below it. Objects of type 6, or whose smoke has finished ([5] == 2), do not stop
     * rounds. A cannon round takes 5 health.
     */
    private void checkPlayerHit() {
        if (playerBullet[0] == 1) {
            for (int i = 0; i < objectCapacity; ++i) {
                if ((rectOverlap(playerBullet[2], playerBullet[3], 6, 7, objects[i][2] - 32 - 10,
                        objects[i][3] - unitSizeTable[objects[i][1]][1] - 10,
                        unitSizeTable[objects[i][1]][0],
                        unitSizeTable[objects[i][1]][1])
                        || rectOverlap(playerBullet[2], playerBullet[3], 6, 7, objects[i][2] - 32 - 10, objects[i][3] - 10,
                        unitSizeTable[objects[i][1]][2],
                        unitSizeTable[objects[i][1]][3]))
                        && objects[i][1] != 6 && objects[i][5] != 2 && objects[i][0] == 1) {
                    // Any player round stops here, but only a cannon round costs ammo and does
                    // damage. A 10-health object falls after two cannon rounds (10, 5, 0), after
                    // which drawObjectsUnder shows its wreck and smoke.
                    playerBullet[0] = 0;
                    if (playerBullet[4] == 1) {
                        ammo--;
                        objects[i][6] -= 5;
                    }
                }
            }
        }
    }

    /**
     * Tests two boxes for overlap. Edges are inclusive, so boxes that only touch
     * count, and a 0x0 box works as a point test.
     */
    public static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // For example, (0, 0, 10, 10) and (10, 10, 5, 5) overlap since 0 + 10 >= 10 on both axes,
        // while (0, 0, 10, 10) and (11, 0, 5, 5) do not.
        return (x1 + w1 >= x2 && x1 <= x2 + w2 && y1 <= y2 + h2 && y1 + h1 >= y2);
    }

    private void drawDebugInfo(Graphics g) {
        // The window is 3 s long, so fpsValue holds frames per 3 seconds: about 37 at the 80 ms
        // pace.
        if (System.currentTimeMillis() - fpsWindowStart > 3000L) {
            fpsWindowStart = System.currentTimeMillis();
            fpsValue = fpsCounter;
            fpsCounter = 0;
        }
        fpsCounter++;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16711680);

        if (Runtime.getRuntime().freeMemory() < minMemory) {
            minMemory = Runtime.getRuntime().freeMemory();
        }

        g.drawString(new StringBuffer().append("minMemory:").append(minMemory).toString(), screenWidth - 10, 0, Graphics.RIGHT | Graphics.TOP);
        g.drawString(new StringBuffer().append("freeMemory:").append(Runtime.getRuntime().freeMemory()).toString(), screenWidth - 10, 25, Graphics.RIGHT | Graphics.TOP);
        g.drawString(new StringBuffer().append("fps:").append(fpsValue).toString(), screenWidth - 10, 50, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Draws the HUD. The radar scales enemy screen positions by 1/15 into the
     * panel's corner box. The armor bar is cropped to armorWidth pixels by the clip.
     */
    private void drawHud(Graphics g) {
        int startX = 0;

        g.setClip(0, 0, screenWidth, screenHeight);
        // Kill counter: an icon at (10, 10) with enemiesLeft in digits at x 22.
        g.drawImage(tankShadowImage, 10, 10, 0);
        g.setColor(251, 248, 5);

        drawNumber(g, 1,
                new StringBuffer().append(enemiesLeft).toString(),
                22, 10 + 2);

        // Bottom panel image at y 158 + screenYOffset.
        g.drawImage(mainImage, startX, 158 + screenYOffset, 0);

        // Radar box of 40 x 42 at (133, 164 + screenYOffset), with crosshair lines.
        g.setClip(133, 164 + screenYOffset, 40, 42);
        g.setColor(0, 255, 0);
        g.drawLine(131, 183 + screenYOffset, 172, 183 + screenYOffset);
        g.drawLine(151, 164 + screenYOffset, 151, 203 + screenYOffset);

        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i][0] == 1) {
                g.setColor(255, 0, 0);
                // Each active enemy's dot is drawn at (x / 15 + 145, y / 15 + 180); an enemy at
                // (90, 60) shows at (151, 184).
                g.drawArc(enemies[i][1] / 15 + 160 - 15, enemies[i][2] / 15 + 160 + 20, 4, 4, 0, 360);
                g.fillArc(enemies[i][1] / 15 + 160 - 15, enemies[i][2] / 15 + 160 + 20, 4, 4, 0, 360);
            }
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(251, 248, 5);

        // Each number gets its own clip box; drawNumber narrows it per digit and ends by setting
        // the full-screen clip.
        g.setClip(6, 191 + screenYOffset, 17, 13);
        drawNumber(g, 1, new StringBuffer().append(lives).toString(), 6 + 1, 191 + 3 + screenYOffset);

        g.setClip(43, 191 + screenYOffset, 20, 13);
        drawNumber(g, 1, new StringBuffer().append(ammo).toString(), 47, 191 + 3 + screenYOffset);

        g.setClip(22, 191 + screenYOffset, 23, 26);
        drawNumber(g, 1, new StringBuffer().append(airStrikes).toString(), 27, 191 + 4 + screenYOffset);

        // The clip crops the full bar image to armorWidth: 52 px when full, 37 after three type 0
        // hits.
        g.setClip(70, 184 + screenYOffset, armorWidth, 5);
        g.drawImage(armorBarImage, 70, 184 + screenYOffset, 0);
    }

    /**
     * Runs the air strike. The plane climbs 10 px per frame from the bottom, and
     * the strike ends once its image is 51 px above the top, about 27 frames after the start.
     */
    private void drawPlaneIntro(Graphics g) {
        if (planeActive) {
            // The plane and burst images load on the first strike and are kept afterward.
            if (planeImage == null) {
                try {
                    planeImage = Image.createImage("/plan.png");
                    for (int i = 0; i < 5; ++i) {
                        planeBoomImages[i] = Image.createImage(new StringBuffer().append("/planboom").append(i).append(".png").toString());
                        System.out.println("plan");
                    }
                } catch (Exception e) {
                }
            }

            if (planeAnimCounter++ < 200) {
                // The plane is centred at x 88, the middle of the screen, and rises 10 px per
                // frame from the bottom edge.
                g.drawImage(planeImage, 88, screenHeight - planeAnimCounter * 10, Graphics.HCENTER | Graphics.VCENTER);

                // Bursts are drawn on two frames in every four. When frameCounter % 4 is 0 they
                // stay at x 108 and rise 20 px; when it is 2 they jump to the plane's column at
                // half its climb plus the random bob.
                if (frameCounter % 4 == 0) {
                    planeDropX = 108;
                    planeDropY -= 20;
                    drawPlaneBombs(g);
                } else if (frameCounter % 4 == 2) {
                    planeDropX = 88 + planeDropOffset;
                    planeDropY = screenHeight - planeAnimCounter * 5 + planeDropBob;
                    drawPlaneBombs(g);
                }
            }

            // Ends once the plane's centre is more than 51 px above the top: 208 - 10n + 51 < 0
            // first holds at n = 26.
            if (screenHeight - planeAnimCounter * 10 + 51 < 0) {
                planeActive = false;
                planeAnimCounter = 0;
            }
        }
    }

    private void drawMissionFailed(Graphics g) {
        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage("/background.png");
            } catch (Exception e) {
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.setColor(255, 255, 255);

        g.drawString("任务失败", 52, 25 + screenYOffset, 0);
        g.drawString("退出", 140, 191 + screenYOffset, 0);

        // The right soft key returns to the title; lives stay at 0 until a new game or a load sets
        // them.
        if (lastKey == SOFT_KEY_RIGHT) {
            screenState = STATE_TITLE;
            subState = 0;
        }
    }

    private void drawPlaneBombs(Graphics g) {
        planeDropOffset = Math.abs(random.nextInt()) % 3;
        planeDropBob = Math.abs(random.nextInt()) % 3;
        // Every range draws the same sprites; the index only counts from 1 to 32 and wraps.
        ++planeBombIndex;

        if (planeBombIndex <= 8) {
            drawBombSprites(g);
        } else if (planeBombIndex <= 16) {
            drawBombSprites(g);
        } else if (planeBombIndex <= 24) {
            drawBombSprites(g);
        } else if (planeBombIndex <= 28) {
            drawBombSprites(g);
        } else if (planeBombIndex <= 32) {
            drawBombSprites(g);
            if (planeBombIndex == 32) {
                planeBombIndex = 0;
            }
        }
    }

    private void drawBombSprites(Graphics g) {
        // Anchor 1 | 2 is HCENTER | VCENTER. Bursts come in a pair mirrored about planeDropX at
        // ±(43 + 10 × offset), with offset 0 to 2, and frameCounter % 5 picks the frame.
        g.drawImage(planeBoomImages[0], planeDropX - 43 - planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);

        if (frameCounter % 5 == 0) {
            g.drawImage(planeBoomImages[0], planeDropX + 43 + planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);
            g.drawImage(planeBoomImages[0], planeDropX - 43 - planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);
        } else if (frameCounter % 5 == 1) {
            g.drawImage(planeBoomImages[1], planeDropX + 43 + planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);
            g.drawImage(planeBoomImages[1], planeDropX - 43 - planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);
        } else if (frameCounter % 5 == 2) {
            g.drawImage(planeBoomImages[2], planeDropX + 43 + planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);
            g.drawImage(planeBoomImages[2], planeDropX - 43 - planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);
        } else if (frameCounter % 5 == 3) {
            g.drawImage(planeBoomImages[3], planeDropX + 43 + planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);
            g.drawImage(planeBoomImages[3], planeDropX - 43 - planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);
        } else if (frameCounter % 5 == 4) {
            g.drawImage(planeBoomImages[4], planeDropX + 43 + planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);
            g.drawImage(planeBoomImages[4], planeDropX - 43 - planeDropOffset * 10, planeDropY + planeDropBob, 1 | 2);
        }
    }

    /**
     * Plays the explosion of dead enemies. The slot is freed at once, and the
     * 5-frame animation is paced by a shared counter, two paint frames per image. On the tenth
     * frame the kill counts toward enemiesLeft, and a type 21 enemy drops a random pickup (0 to
     * 3).
     */
    private void updateExplosions(Graphics g) {
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i][7] == 2 && enemies[i][5] <= 0) {
                // Freeing the slot at once stops movement and firing while the explosion plays at
                // the kept position.
                enemies[i][0] = 0;
                enemies[i][6] = 0;
                ++explosionCounter;

                // A single dying enemy shows each of the five frames for two paints. When several
                // die together each advances the shared counter, so they finish and are counted
                // one after another.
                if (explosionCounter <= 2) {
                    g.drawImage(bombImages[0], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                } else if (explosionCounter <= 4) {
                    g.drawImage(bombImages[1], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                } else if (explosionCounter <= 6) {
                    g.drawImage(bombImages[2], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                } else if (explosionCounter <= 8) {
                    g.drawImage(bombImages[3], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);
                } else if (explosionCounter <= 10) {
                    g.drawImage(bombImages[4], enemies[i][1] - 32 - 10, enemies[i][2] - 10, 0);

                    if (explosionCounter == 10) {
                        explosionCounter = 0;
                        enemies[i][7] = 1;

                        // enemiesLeft never goes below 0, so kills after the target is met change
                        // nothing.
                        if (enemiesLeft > 0) {
                            --enemiesLeft;
                        }

                        // Only type 21 drops a pickup, at its sprite corner, and only when none is
                        // already on the ground.
                        if (enemies[i][3] == 21) {
                            itemActive = true;
                            randomDirection = Math.abs(random.nextInt()) % 4;
                            System.out.println(new StringBuffer().append(randomDirection).toString());
                            addPickup(randomDirection, enemies[i][1] - 32 - 10, enemies[i][2] - 10);
                        }
                    }
                }
            }
        }
    }

    private void logLine(String message) {
        System.out.println(message);
    }

    /**
     * Plays the player's death. With armor at 0, movement speed is zeroed and
     * the explosion plays. On the tenth frame armor, speed, strikes and ammo are restored and a
     * life is lost. At 0 lives the game goes to the mission-failed screen.
     */
    private void updatePlaneAndLife(Graphics g) {
        if (armorValue <= 0) {
            // Speed 0 keeps the tank still while it explodes.
            tankSpeed = 0;
            ++deathCounter;

            if (deathCounter <= 2) {
                g.drawImage(bombImages[0], playerX - 32 - 10, playerY - 10, 0);
            } else if (deathCounter <= 4) {
                g.drawImage(bombImages[1], playerX - 32 - 10, playerY - 10, 0);
            } else if (deathCounter <= 6) {
                g.drawImage(bombImages[2], playerX - 32 - 10, playerY - 10, 0);
            } else if (deathCounter <= 8) {
                g.drawImage(bombImages[3], playerX - 32 - 10, playerY - 10, 0);
            } else if (deathCounter <= 10) {
                g.drawImage(bombImages[4], playerX - 32 - 10, playerY - 10, 0);

                if (deathCounter == 10) {
                    deathCounter = 0;
                    // Respawn in place: armor, bar width, speed, strikes and ammo go back to their
                    // starting values.
                    armorValue = 100;
                    armorWidth = 52;
                    tankSpeed = 3;
                    airStrikes = 2;
                    ammo = 50;
                    --lives;
                }
            }
        }

        // Checked every frame; at 0 lives the mission-failed screen replaces play.
        if (lives <= 0) {
            screenState = STATE_FAILED;
            subState = 0;
        }
    }

    /**
     * Reads the first record of the "Tank" store: the stage number and lives go
     * back into stageIndex and lives, and the other state keeps its current values. Returns 0 only
     * when the store is empty; exceptions still return 1.
     */
    private byte loadGame() {
        RecordStore recordStore;
        ByteArrayInputStream byteStream;
        DataInputStream dataStream;

        try {
            // true creates the store if it is missing, so a first run finds it empty and returns
            // 0.
            recordStore = RecordStore.openRecordStore("Tank", true);
            if (recordStore.getNumRecords() <= 0) {
                recordStore.closeRecordStore();
                recordStore = null;
                return 0;
            }

            // Record id 1 is the one saveGame creates and then overwrites.
            byte[] recordData = recordStore.getRecord(1);
            recordStore.closeRecordStore();

            byteStream = new ByteArrayInputStream(recordData);
            dataStream = new DataInputStream(byteStream);
            // Two big-endian ints in saveGame's order: stage, then lives.
            stageIndex = dataStream.readInt();
            lives = dataStream.readInt();

            dataStream.close();
            byteStream.close();

            recordStore = null;
            byteStream = null;
            dataStream = null;
            recordData = null;

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 1;
    }

    /**
     * Writes the record, which holds the stage number and then lives. addRecord
     * creates record id 1 in a new store, which setRecord and loadGame then address.
     */
    private void saveGame() {
        RecordStore recordStore;
        ByteArrayOutputStream byteStream;
        DataOutputStream dataStream;

        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);

            // 8 bytes: the stage index, then lives, each as a 4-byte int.
            dataStream.writeInt(stageIndex);
            dataStream.writeInt(lives);
            byte[] saveData = byteStream.toByteArray();
            dataStream.close();
            byteStream.close();

            recordStore = RecordStore.openRecordStore("Tank", true);
            // An empty store gets a new record, which is id 1; later saves overwrite id 1.
            if (recordStore.getNumRecords() <= 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            }

            recordStore.closeRecordStore();
            recordStore = null;
            dataStream = null;
            byteStream = null;
            saveData = null;

            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the in-game images in three try blocks. A failure stops the rest of
     * that block only, so some images can stay null.
     */
    private void loadImages() {
        // If the background is gone, as after the briefing, the map sheet is reloaded and the
        // title image dropped.
        if (backgroundImage == null) {
            try {
                mapImage = Image.createImage("/map0.png");
            } catch (Exception e) {
                System.out.println("erro1");
            }
            titleImage = null;
        }

        try {
            // Files tank1_1 to tank1_12 fill indexes 0 to 11.
            for (int i = 0; i < 12; ++i) {
                playerTankImages[i] = Image.createImage(new StringBuffer().append("/tank/tank1/tank1_").append(i + 1).append(".png").toString());
            }
            for (int i = 0; i < 12; ++i) {
                tank2Images[i] = Image.createImage(new StringBuffer().append("/tank/tank2/tank2_").append(i + 1).append(".png").toString());
                tank3Images[i] = Image.createImage(new StringBuffer().append("/tank/tank3/tank3_").append(i + 1).append(".png").toString());
                tank4Images[i] = Image.createImage(new StringBuffer().append("/tank/tank4/tank4_").append(i + 1).append(".png").toString());
                tank5Images[i] = Image.createImage(new StringBuffer().append("/tank/tank5/tank5_").append(i + 1).append(".png").toString());
                System.out.println("111111111111");
            }

            // The type 24 set has 8 frames.
            for (int i = 0; i < 8; ++i) {
                tank6Images[i] = Image.createImage(new StringBuffer().append("/tank/tank6/tank6_").append(i + 1).append(".png").toString());
            }

            armorBarImage = Image.createImage("/blood.png");

            exitImages[0] = Image.createImage("/go1.png");
            exitImages[1] = Image.createImage("/go2.png");
            exitImages[2] = Image.createImage("/go3.png");
            exitImages[3] = Image.createImage("/go4.png");

            // Row 0 (type 8) comes from b_7_0 to b_7_2.
            buildingFrameImages[0][0] = Image.createImage("/building/b_7_0.png");
            buildingFrameImages[0][1] = Image.createImage("/building/b_7_1.png");
            buildingFrameImages[0][2] = Image.createImage("/building/b_7_2.png");

            waterImage = Image.createImage("/shuitang.png");

            for (int i = 0; i < 5; ++i) {
                bombImages[i] = Image.createImage(new StringBuffer().append("/bomb_enemy_").append(i).append(".png").toString());
            }

            smokeImages[0] = Image.createImage("/1.png");
            smokeImages[1] = Image.createImage("/2.png");
            smokeImages[2] = Image.createImage("/3.png");
            smokeImages[3] = Image.createImage("/4.png");

            // The background loads near the end of this block, so an earlier failure in the block
            // leaves it null.
            backgroundImage = Image.createImage("/background.png");
            digitImage = Image.createImage("/num.png");
        } catch (Exception e) {
            System.out.println("erro2");
        }

        try {
            for (int i = 0; i < 7; ++i) {
                for (int j = 0; j < 3; ++j) {
                    buildingImages[i][j] = Image.createImage(new StringBuffer().append("/building/b_").append(i).append("_").append(j).append(".png").toString());
                    if (i > 0) {
                        // Rows 1 to 6 come from b_8_* to b_13_*; row 0 was loaded in the block
                        // above.
                        buildingFrameImages[i][j] = Image.createImage(new StringBuffer().append("/building/b_").append(7 + i).append("_").append(j).append(".png").toString());
                    }
                }
            }
            // Only tree row 0 is loaded.
            for (int i = 0; i < 1; ++i) {
                for (int j = 0; j < 2; ++j) {
                    treeImages[i][j] = Image.createImage(new StringBuffer().append("/tree/tree_").append(i).append("_").append(j).append(".png").toString());
                }
            }
        } catch (Exception e) {
            System.out.println("erro3");
        }
    }

    /**
     * Releases gameplay images before returning to the title.
     */
    private void unloadImages() {
        try {
            // Clearing mapImage makes the next loadMap reload the map images and recompute
            // tileColumns.
            mapImage = null;
        } catch (Exception e) {
        }

        titleImage = null;

        int i = 0;
        try {
            for (i = 0; i < 12; ++i) {
                playerTankImages[i] = null;
            }
            for (i = 0; i < 12; ++i) {
                tank2Images[i] = null;
                tank3Images[i] = null;
            }

            bulletImages[0] = null;
            bulletImages[1] = null;
            bulletImages[2] = null;
            bulletImages[3] = null;

            fireFrames[0][0] = null;
            fireFrames[0][1] = null;
            fireFrames[1][0] = null;
            fireFrames[1][1] = null;
            fireFrames[2][0] = null;
            fireFrames[2][1] = null;
            fireFrames[3][0] = null;
            fireFrames[3][1] = null;

            armorBarImage = null;

            exitImages[0] = null;
            exitImages[1] = null;
            exitImages[2] = null;
            exitImages[3] = null;

            buildingFrameImages[0][0] = null;
            buildingFrameImages[0][1] = null;
            buildingFrameImages[1][0] = null;
            buildingFrameImages[1][1] = null;
            buildingFrameImages[2][0] = null;
            buildingFrameImages[2][1] = null;
            buildingFrameImages[3][0] = null;
            buildingFrameImages[3][1] = null;
            buildingFrameImages[4][0] = null;
            buildingFrameImages[4][1] = null;
            buildingFrameImages[5][0] = null;
            buildingFrameImages[5][1] = null;
            buildingFrameImages[6][0] = null;
            buildingFrameImages[6][1] = null;

            waterImage = null;

            for (i = 0; i < 6; ++i) {
                bombImages[i] = null;
            }
            for (i = 0; i < 5; ++i) {
                fireImages[i] = null;
            }
        } catch (Exception e) {
        }

        try {
            for (i = 0; i < 7; ++i) {
                for (int j = 0; j < 3; ++j) {
                    buildingImages[i][j] = null;
                }
            }
            for (i = 0; i < 3; ++i) {
                for (int j = 0; j < 2; ++j) {
                    treeImages[i][j] = null;
                }
            }
        } catch (Exception e) {
        }

        // Collection runs after the references are dropped, so the memory is returned before the
        // title reloads its images.
        System.gc();
    }

    /**
     * Advances to the next stage. loadMap runs before resetStage here, so it
     * relies on resetStage clearing slots and not grids. After stage 3, the win screen (STATE_WON
     * draws winText) is shown.
     */
    private void nextStage(int mode) {
        switch (mode) {
            case 0:
                // Stages run from 0 to 3; an exit reached on stage 3 shows the win screen.
                // Position, armor, ammo and lives carry into the next stage, and only the camera
                // and kill target are reset.
                if (stageIndex < 3) {
                    ++stageIndex;
                    loadMap(stageIndex);
                    resetStage();
                    screenState = STATE_PLAY;
                    subState = 0;
                } else {
                    System.gc();
                    screenState = STATE_WON;
                    subState = 0;
                }
                break;
        }
    }

    /**
     * Holds one pickup at a time. A new drop is ignored while one is still on
     * the ground.
     */
    private void addPickup(int itemType, int x, int y) {
        if (pickupState[0] == 0) {
            pickupState[0] = 1;
            pickupState[1] = x;
            pickupState[2] = y;
            pickupState[3] = itemType;
        }
    }

    private void drawPickup(Graphics g) {
        // Types 4 and 5 draw like 1 and 2; the drops made by updateExplosions are only ever 0 to
        // 3.
        if (itemActive && pickupState[0] == 1) {
            switch (pickupState[3]) {
                case 0:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // frameCounter % 6 / 3 gives 0 for three frames, then 1 for three.
                    g.drawImage(speedPickupImages[frameCounter % 6 / 3], pickupState[1], pickupState[2], SPRITE_ANCHOR);
                    break;
                case 1:
                case 4:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(ammoPickupImages[frameCounter % 6 / 3], pickupState[1], pickupState[2], SPRITE_ANCHOR);
                    break;
                case 2:
                case 5:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(armorPickupImages[frameCounter % 6 / 3], pickupState[1], pickupState[2], SPRITE_ANCHOR);
                    break;
                case 3:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(airStrikePickupImages[frameCounter % 6 / 3], pickupState[1], pickupState[2], SPRITE_ANCHOR);
                    break;
            }
        }
    }

    /**
     * Places an object in the first free slot of 80. When all are taken, the
     * object is dropped. Slot layout: [0] active, [1] type, [2]/[3] position, [4] map flag, [5]
     * smoke state (0 pending, 2 done), [6] health, [7]/[8] pending scroll.
     */
    private void spawnObject(int objectType, int x, int y, int flag, int health) {
        for (int i = 0; i < objectCapacity; ++i) {
            if (objects[i][0] == 0) {
                objects[i][0] = 1;
                objects[i][1] = objectType;
                objects[i][2] = x;
                objects[i][3] = y;
                objects[i][4] = flag;
                objects[i][5] = 0;
                objects[i][6] = health;
                objects[i][7] = 0;
                objects[i][8] = 0;

                // drawMap always passes 10, so these types end with the same 10 health as all the
                // others.
                switch (objects[i][1]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 10:
                    case 12:
                    case 13:
                    case 14:
                        objects[i][6] = 10;
                        break;
                }
                return;
            }
        }
    }

    /**
     * Tests whether a point lies in a 30 px tall band below a line falling from
     * (baseX, baseY) to the left, with slope/range pixels of rise per pixel. For base (100, 50),
     * range 40, slope 20: x = 80 needs y in 20..10 measured as 50 - 10 = 40 down to 10. Reach
     * extends 4 px past range.
     */
    public static boolean isInRange(int x, int y, int baseX, int baseY, int range, int slope) {
        // For type 0, shape [0] {15, 2, 34, 28} gives a base at (x + 49, y + 30) with range 34 and
        // slope 28. A point 17 px left of the base matches when its y lies from base - 44 to base
        // - 14, and reach ends 38 px left of the base.
        return (x <= baseX && x >= baseX - range - 4
                && y <= baseY - (baseX - x) * slope / range
                && y >= baseY - (baseX - x) * slope / range - 30);
    }

    /**
     * Mirrors isInRange toward the right of baseX, with 15 px of extra reach.
     */
    public static boolean isInCone(int x, int y, int baseX, int baseY, int range, int slope) {
        // For type 0, shape [2] {42, 28, 25, 10} puts the base at (x + 42, y + 28). A point 10 px
        // right of it drops by 10 * 10 / 25 = 4, so y must lie from base - 34 to base - 4, and
        // reach ends 40 px right of the base.
        return (x >= baseX && x <= baseX + range + 15
                && y <= baseY - (x - baseX) * slope / range
                && y >= baseY - (x - baseX) * slope / range - 30);
    }

    /**
     * Sets the camera start and kill target per stage, and frees every object and
     * enemy slot.
     */
    private void resetStage() {
        int i;
        // Stage 0 also turns the tank to face left (heading 1, frame 4), while other stages keep
        // its facing. The kill targets are 5, 7, 10 and 12.
        if (stageIndex <= 0) {
            moveStep = 2;
            cameraX = 440;
            cameraY = 300;
            cameraTileX = 0;
            cameraTileY = 0;
            tileIdCurrent = 0;
            tileFlagCurrent = 0;
            enemiesLeft = 5;
            playerPose = 1;
            playerDirection = 1;
            tankFrameIndex = 4;
        } else if (stageIndex == 1) {
            System.out.println("1");
            moveStep = 2;
            cameraX = 315;
            cameraY = 305;
            cameraTileX = 0;
            cameraTileY = 0;
            tileIdCurrent = 0;
            tileFlagCurrent = 0;
            enemiesLeft = 7;
        } else if (stageIndex == 2) {
            moveStep = 2;
            cameraX = 460;
            cameraY = 0;
            cameraTileX = 0;
            cameraTileY = 0;
            tileIdCurrent = 0;
            tileFlagCurrent = 0;
            enemiesLeft = 10;
        } else if (stageIndex == 3) {
            moveStep = 2;
            cameraX = 460;
            cameraY = 0;
            cameraTileX = 0;
            cameraTileY = 0;
            tileIdCurrent = 0;
            tileFlagCurrent = 0;
            enemiesLeft = 12;
        }

        // Only the active flags are cleared; the other slot values stay until the next spawn
        // rewrites them.
        for (i = 0; i < objectCapacity; ++i) {
            objects[i][0] = 0;
        }
        for (i = 0; i < enemyCount; ++i) {
            enemies[i][0] = 0;
        }
    }

    private void drawNumber(Graphics g, int align, String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            // Digit i sits at x + i × (7 + 0).
            int digitXOffset = i * (digitWidth + digitSpacing) + x;
            int digitYOffset = y;
            // num.png holds the glyphs side by side, starting with '0'
            int digitValue = text.substring(i, i + 1).hashCode() - 32;

            // A one-character String's hashCode is its char code, so "7" gives 55 - 32 = 23. The
            // strip is then shifted (23 - 16) * 7 = 49 px left, and the clip shows a single 7-px
            // cell.
            if (align == 1) {
                g.setClip(digitXOffset, digitYOffset, digitWidth, digitImage.getHeight());
                g.drawImage(digitImage, digitXOffset - (digitValue - 16) * digitWidth, digitYOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The clip goes back to the full screen, and drawHud narrows it again for the next item.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
