/*
 * Runs the whole game on one full-screen canvas: a background thread asks for a repaint about
 * every frameDelay ms, and each paint call does one frame of whichever screen the state code
 * selects, often changing state for the next frame. Key presses become bit masks that go into
 * heldKeys, lastKey and a small ring buffer, and each screen drains that buffer through
 * dequeueKey. Progress is kept in a record store where records 1–8 hold a cleared flag and an
 * excellent flag per level, and record 9 holds the continue level, the lives and the sound
 * setting. Music is a static table of players loaded once after the intro, with playingSlot naming
 * the one last started.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// =============================================
// GameScreen — the game canvas: menus, intro, level loading, sound and saves.
// paint(Graphics) is driven by a state machine; run() repaints every frame.
// =============================================
public final class GameScreen extends FullCanvas implements Runnable {

    // =============================================
    // Menu labels
    // =============================================
    public static final String[] menuLabels = {
        "新的游戏", "载入游戏", "声音模式:", "帮   助", "关   于",
        "关卡选择", "退   出", "返回游戏"
    };
    /**
     * One display line per level 1–8, rebuilt from records 1–8 each time level select is opened
     * from the menu; the index is the level number minus 1.
     */
    public String[] levelRatings = new String[8];

    /**
     * Replaced by getWidth() and getHeight() in the constructor.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;

    /**
     * Static so the static sound helpers and other classes can reach the owner and the canvas;
     * both are set in the constructor.
     */
    public static GameMIDlet midlet;
    public static GameScreen instance;

    // -----------------------------------------------
    // Game state
    // -----------------------------------------------
    public int state;
    public int heldKeys;       // bitmask of currently held keys
    public int lastKey;        // mask of the last pressed key, 0 after release
    public Scene currentLevel;   // loaded level scene
    public TileMap tileMap;       // level layout
    public int stageWidth;
    public int stageHeight;
    /**
     * The player actor; the result screen reads its lives and score digits, and saveContinue
     * stores its lives.
     */
    public MainActor board;
    public Walker helpScene = null;
    public Chaser resultScene = null;
    /**
     * Minimum milliseconds between repaint requests in run(); 100 allows at most about ten frames
     * a second.
     */
    protected long frameDelay = 100;
    // -----------------------------------------------
    // Threading
    // -----------------------------------------------
    protected volatile Thread thread; // read by the loop while other threads change it
    protected volatile boolean running;        // game loop active flag
    /**
     * Set for the length of paint(); while it is true run() makes no new repaint request, so
     * frames do not pile up.
     */
    protected volatile boolean painting;        // repaint-in-progress guard
    /**
     * In state 2 it runs 0 to 5, one step per frame, and the loading bar is loadStep * 16 px wide;
     * states 18 and 28 reuse it to count frames.
     */
    public int loadStep;            // level loading step, also used as a frame counter
    /**
     * Indexes 0–7 are the chained levels saved in records 1–8; indexes 8–10 are reached from level
     * select, the opening text or state 28.
     */
    public int levelIndex;       // current level index
    public boolean hasSave = false;   // a continue record exists
    public int loadRetries = 10;      // frames the "no save" message stays

    // -----------------------------------------------
    // Cached images
    // -----------------------------------------------
    private Image topImage;         // top half background
    private Image bottomImage;      // bottom half background
    /**
     * Loaded at intro tick 0 and released at tick 70.
     */
    private Image splashLogo;      // intro splash images
    private Image splashWarning;
    private Image splashCredit;
    private Image splashBrand;
    private Image splashEnd;

    // -----------------------------------------------
    // Screen fade overlay
    // -----------------------------------------------
    short[] pixelBuffer;
    /**
     * Low 12 bits are the colour of a 4444 ARGB pixel; fillFade puts the alpha into the top four
     * bits.
     */
    short pixelMask;
    /**
     * Amount added to fadeElapsed per frame. Both fade methods divide by it, so it must be
     * non-zero before a fade runs.
     */
    int fadeStep;
    /**
     * Divided by fadeStep this is the number of fade frames done, which sets the overlay alpha.
     */
    int fadeElapsed;
    /**
     * The fade reports completion once fadeElapsed reaches this value.
     */
    int fadeTotal;

    /**
     * Wraps back to 0 after pageCount, so the pages cycle.
     */
    private int pageOffset;       // help/about page number

    // -----------------------------------------------
    // Help / text content loaded from res file
    // -----------------------------------------------
    private String helpText;          // loaded via loadText()

    /**
     * Read from byte 2 of record 9 by initSaveData at intro tick 43, flipped by the menu and
     * written back to that byte.
     */
    private static boolean soundOn;           // sound enabled flag
    /**
     * Advanced at the end of every paint whatever the state; drawIntro acts only on exact values
     * of it.
     */
    private long introTicks;               // frame counter for intro sequence

    /**
     * Only rows 0–7 are filled, from records 1–8; level select reads row 7's cleared flag.
     */
    public int[][] levelScores = new int[11][2]; // [level][cleared, excellent]
    /**
     * Screens that draw the top and bottom background images do so only while this is true, then
     * clear it, so later frames repaint only the middle band.
     */
    public boolean needsRedraw = true; // set to true for full repaint

    // -----------------------------------------------
    // Menu scroll state
    // -----------------------------------------------
    public int menuMode = 1;            // 1=idle, 2=moving
    public int menuIdle = 1;            // 1=idle
    public int menuMoving = 2;          // 2=moving
    public int menuStep = 3;            // scroll step
    public int menuDirection = 0;       // 1=down, 2=up
    /**
     * Window of five indexes into menuLabels. Slot 2 is the highlighted item, and slots 1–3 are
     * the rows drawn when idle. With {5, 6, 0, 1, 2} the rows show items 6, 0 and 1, and item 0 is
     * highlighted.
     */
    public int[] menuOrder = {5, 6, 0, 1, 2}; // order of the visible menu items
    public int menuTop = 65;             // top of menu scroll area
    public int menuPos;                  // current scroll pos
    /**
     * 6 for the normal menu; hideNotify raises it to 7 so the resume item joins the rotation.
     */
    public int menuCount = 6;           // highest menu item index
    public int pageCount;              // help/about last page

    // -----------------------------------------------
    // Key event queue (ring buffer)
    // -----------------------------------------------
    public static int queueSize = 3;          // queue capacity
    /**
     * Holds masks from keyToMask; static, so it is shared by every screen.
     */
    protected static int[] keyQueue = new int[queueSize];
    protected static int queueHead = 0; // write index
    protected static int queueTail = 0; // read index

    /**
     * Number of music players, one per entry 0–9 of the sound resource.
     */
    public static int soundSlots = 10;

    public static Player[] players = new Player[soundSlots];
    /**
     * Stays -1 until a player has been started.
     */
    public static int playingSlot = -1; // index of currently playing player
    /**
     * Set by loadContinue so resetLevelState copies savedUnits and savedTens into the player's
     * lives once the level has loaded, then cleared.
     */
    public static boolean restoreSavedLevel = false;
    /**
     * Ones and tens digits of the lives byte in record 9; a byte of 12 gives 2 and 1.
     */
    public static int savedUnits;
    public static int savedTens;

    /**
     * 0 shows the level number, 1 counts up the lives, 2 counts up the score, 3 waits for a key.
     */
    public int endPhase = 0;           // result screen phase
    public int livesTotal;  // lives total shown on the result screen
    public int scoreTotal;  // score total shown on the result screen
    public int hundreds;    // counting digits on the result screen
    public int tens;
    public int ones;
    public int phaseTimer = 5;            // countdown between result phases
    /**
     * The game-over text is drawn on the first frame of state 18; once this is set, later frames
     * only count loadStep to 16 before returning to the menu.
     */
    public boolean failed = false;

    // -----------------------------------------------
    // Ending / credits — scrolling text state
    // -----------------------------------------------
    public int resultKind;
    /**
     * Stage of drawLevelClear: 0 message, 1 scrolling text, 2 hold, 3 back to the menu.
     */
    public int endStep;
    /**
     * Frames left in the current drawLevelClear stage.
     */
    public int stepTimer;
    public String resultText;
    /**
     * Pixels the text moves per frame; a negative value moves it up.
     */
    public int scrollSpeed;
    /**
     * Top of the scrolling end text; it starts at 158, the bottom of the menu band.
     */
    public int textY;
    public Image bonusImage;
    /**
     * Scrolling text shown by drawCredits, with its position and speed in the next fields.
     */
    public String continueText;
    public int continueStep;
    public int continueY;
    public int continueSpeed;
    /**
     * 8–10 on the level select screen, shown as 1–3.
     */
    public int selectedLevel;
    /** Origin of the tone bar, fixed point, added to each tone sprite's position. */
    public int toneBarX;
    public int toneBarY;

    /**
     * Starts the repaint thread and enters state 1, the intro. The thread starts before running is
     * set, so its first loop passes skip the repaint until the flag is true.
     */
    public GameScreen(GameMIDlet owner) {
        try {
            midlet = owner;
            instance = this;

            screenWidth = getWidth();
            screenHeight = getHeight();
            state = 1;
            thread = new Thread(this);
            thread.start();
            running = true;
            painting = false;
            loadStep = 0;
            // fillFade draws 176 × 20 pixel bands from this buffer, which needs 3520 entries; 3600
            // covers that.
            pixelBuffer = new short[3600];
        } catch (Exception ex) {
            // The message names loadImages, but it reports any failure during setup.
            System.out.println("GameScreen::loadImages failed");
        }
    }

    // =============================================
    // LEVEL ACTOR FACTORY
    // Creates the correct Actor subclass for each actor type.
    // =============================================
    public final Actor createActor(int type, Animation anim) {
        // Type 0 is the player, 6 a Walker, 15 a Chaser, and any other type an EnemyActor; each
        // actor gets this screen.
        switch (type) {
            case 0:
                return new MainActor(type, anim, this);
            case 6:
                return new Walker(type, anim, this);
            case 15:
                return new Chaser(type, anim, this);
            default:
                return new EnemyActor(type, anim, this);
        }
    }

    /**
     * States: 1 intro, 2 stepwise level loading, 4 and 23 main menu, 6 and 7 help and about pages,
     * 10 play, 11 end text, 18 game over, 19 fade then load, 21 start play, 22 level select, 24
     * result tally, 25 continue, 27 opening text, 28 rating message then next level. Each call
     * does exactly one frame.
     */
    public final void paint(Graphics g) {
        painting = true;
        // Resets to the small bold font every frame, because some screens switch to the large one.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        try {
            switch (state) {
                case 1:
                    drawIntro(g);
                    break;
                case 2:
                    // Stop theme music if playing (slot 0)
                    if (players[0] != null && players[0].getState() == Player.STARTED) {
                        players[0].stop();
                    }
                    // Runs one loading step per frame, so the bar below grows between steps; at
                    // step 5 loadLevel moves to state 21.
                    loadLevel(levelIndex);
                    // Loading bar background
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(255, 204, 0);
                    g.drawString("游戏读取中,", 10, 60, Graphics.TOP | Graphics.LEFT);
                    g.drawString("请等待一会. . . . .", 50, 90, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16293888); // 0xF8A000 border
                    g.drawRect(46, 190, 83, 6);
                    g.setColor(3282701);  // 0x32170D
                    g.fillRect(47, 191, 82, 5);
                    g.setColor(255);
                    // At loadStep 5 the fill is 80 px, which fits inside the 82 px trough that
                    // starts at x 47.
                    g.fillRect(48, 192, loadStep * 16, 2);
                    g.setColor(136); // 0x88 darker fill
                    g.drawLine(48, 194, 47 + loadStep * 16, 194);
                    break;
                case 4:
                case 23:
                    drawMenu(g);
                    break;
                case 6:
                case 7: {
                    // Help / About text display
                    g.setClip(0, 65, 176, 93);
                    fillScreen(g, 0); // clear to black
                    g.setColor(255, 255, 255);
                    drawWrappedText(g, helpText, 11, 76, 20, pageOffset * 3, 3, 39423);
                    // Bottom labels
                    g.setColor(255, 204, 0);
                    g.drawString("翻页", 5, 158, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("返回", 166, 158, Graphics.BOTTOM | Graphics.RIGHT);
                    int key;
                    if ((key = dequeueKey()) == Integer.MIN_VALUE) { // left soft key
                        // pageCount is the last page index, so help (pageCount 10) has 11 pages
                        // and about (3) has 4.
                        pageOffset++;
                        if (pageOffset > pageCount) {
                            pageOffset = 0;
                        }
                    } else if (key == 1073741824) { // right soft key
                        helpText = null;
                        state = 4;
                        needsRedraw = true;
                    }
                    break;
                }
                case 10:
                    // Play: the scene advances its logic, then paints, in every frame.
                    currentLevel.update();
                    currentLevel.paint(g);
                    break;
                case 11:
                    // Draws the background images once; drawLevelClear repaints only the middle
                    // band afterwards.
                    if (needsRedraw) {
                        fillScreen(g, 0);
                        g.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bottomImage, 0, 158, Graphics.TOP | Graphics.LEFT);
                        needsRedraw = false;
                    }
                    drawLevelClear(g);
                    break;
                case 18:
                    // GAME OVER screen
                    if (isSoundPlaying()) {
                        stopSound();
                    }
                    // The first frame draws the game-over text and sets failed; after that,
                    // loadStep is counted up until it passes 16 and the menu returns.
                    if (!failed) {
                        drawGameOver(g);
                    } else if (++loadStep > 16) {
                        state = 4;
                        failed = false;
                        needsRedraw = true;
                    }
                    break;
                case 19:
                    // Moves to level loading once stepFadeIn reports the fade done.
                    if (stepFadeIn(g)) {
                        state = 2;
                    }
                    break;
                case 21:
                    // Start of in-level gameplay
                    startGame(g);
                    break;
                case 22:
                    drawLevelSelect(g);
                    break;
                case 24:
                    drawResult(g);
                    break;
                case 25:
                    loadContinue(g);
                    break;
                case 27:
                    drawCredits(g);
                    break;
                case 28:
                    // Level complete message, then load next level
                    if (isSoundPlaying()) {
                        stopSound();
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0, 255, 0); // green
                    g.drawString("优秀", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                    // Compares the old value, so the message stays until loadStep has passed 20;
                    // levelIndex then steps through 8, 9, 10 and wraps to 8.
                    if (loadStep++ > 20) {
                        levelIndex++;
                        if (levelIndex > 10) {
                            levelIndex = 8; // wrap back to level 8
                        }
                        state = 2; // reload next level
                        loadStep = 0;
                        board.scoreUnits = 0; // reset score display
                        board.scoreTens = 0;
                    }
                    break;
            }
            // Counts every frame in every state, but only the intro reads it.
            introTicks++;
        } catch (Exception ex) {
            // An exception ends the current frame only; painting is still cleared below, so the
            // loop keeps running.
            System.out.println("painting error " + ex);
        }
        painting = false;
    }

    /**
     * Redraws the background once when needed, then clears and redraws the 93 px band from y 65
     * each frame. When idle it draws three rows and handles one queued key; while scrolling it
     * animates and flushes the key queue, so presses made during the animation are lost.
     */
    public final void drawMenu(Graphics g) {
        if (needsRedraw) {
            fillScreen(g, 0);
            g.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(bottomImage, 0, 158, Graphics.TOP | Graphics.LEFT);
            needsRedraw = false;
        }
        g.setClip(0, 65, 176, 93);
        fillScreen(g, 0);
        if (menuMode == menuIdle) {
            // Rows have their bottoms at y 90, 120 and 150; the middle row, menuOrder[2], is drawn
            // large in yellow as the highlighted item.
            for (int i = 0; i < 3; i++) {
                if (i == 1) {
                    g.setColor(255, 204, 0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.drawString(menuLabels[menuOrder[i + 1]], 88, 90 + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    g.setColor(0, 153, 255);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(menuLabels[menuOrder[i + 1]], 88, 90 + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            int key;
            // Left soft key, the mask for code -5 and key 5 select; the mask for code -1 or key 2
            // scrolls one way, and the mask for code -2 or key 8 scrolls the other.
            switch (key = dequeueKey()) {
                case Integer.MIN_VALUE:
                case 16:
                case 2048:
                    // Acts on the highlighted item, which is an index into menuLabels.
                    switch (menuOrder[2]) {
                        case 0:
                            // Item 0 starts the scrolling opening text of state 27, which then
                            // loads levelIndex 8.
                            state = 27;
                            continueStep = 0;
                            Scene.paused = false;
                            break;
                        case 1: { // LOAD GAME
                            state = 25; // continue state
                            byte[] save;
                            // Byte 0 of record 9 is levelIndex + 1, as written by saveContinue.
                            // The initial -1, or a missing record, means there is nothing to
                            // continue. State 25 then shows a message for loadRetries frames.
                            if ((save = instance.loadRecord(9)) != null && save[0] > 0) {
                                hasSave = true;
                                Scene.paused = false;
                            } else {
                                hasSave = false;
                                loadRetries = 10;
                            }
                            break;
                        }
                        case 2: { // SOUND TOGGLE
                            try {
                                soundOn = !soundOn;
                                // substring(0, 5) keeps the five-character prefix of the label and
                                // replaces only the on/off suffix.
                                menuLabels[2] = menuLabels[2].substring(0, 5) + (soundOn ? " 开" : " 关");
                                // Writes the new flag into byte 2 of record 9 so the choice
                                // survives a restart, then stops any music that is playing.
                                byte[] s = loadRecord(9);
                                if (soundOn) {
                                    s[2] = 1;
                                } else {
                                    s[2] = 0;
                                }
                                this.saveRecord(9, s);
                                if (playingSlot >= 0 && players[playingSlot].getState() == Player.STARTED) {
                                    players[playingSlot].stop();
                                }
                            } catch (Exception ex) {
                                System.out.println("err" + ex);
                            }
                            break;
                        }
                        case 3: // HELP
                            // Help and about are entries 0 and 1 of the same text resource.
                            helpText = loadText(0, "/res/g.bin");
                            state = 6;
                            pageCount = 10;
                            pageOffset = 0;
                            break;
                        case 4: // ABOUT
                            helpText = loadText(1, "/res/g.bin");
                            state = 7;
                            pageCount = 3;
                            pageOffset = 0;
                            break;
                        case 5: { // LEVEL SELECT
                            state = 22;
                            // Flushes queued presses so that only new ones act on the level select
                            // screen.
                            resetKeyQueue();
                            // Level select starts at index 8, shown as level 1.
                            selectedLevel = 8;
                            byte[] record = null;

                            // Clears the rows first, so a level without a record reads as not
                            // cleared.
                            for (int l = 0; l < 8; l++) {
                                for (int r = 0; r < 2; r++) {
                                    levelScores[l][r] = 0;
                                }
                            }

                            // Records 1–8 fill rows 0–7. A first byte of 1 means cleared, and the
                            // second byte then picks one of the two ratings; any other first byte
                            // gets the third label, and a missing record keeps only the prefix.
                            for (int l = 1; l < 9; l++) {
                                record = this.loadRecord(l);
                                levelRatings[l - 1] = " 关卡 " + l + " 评价:";
                                if (record != null) {
                                    levelScores[l - 1][0] = record[0];
                                    levelScores[l - 1][1] = record[1];
                                    if (record[0] == 1) {
                                        if (record[1] == 1) {
                                            levelRatings[l - 1] = levelRatings[l - 1] + "优秀";
                                        } else {
                                            levelRatings[l - 1] = levelRatings[l - 1] + "良好";
                                        }
                                    } else {
                                        levelRatings[l - 1] = levelRatings[l - 1] + "未知";
                                    }
                                }
                            }
                            break;
                        }
                        case 6: // EXIT
                            midlet.destroyApp(false);
                            break;
                        case 7: // RESUME
                            // Item 7 exists only in the menu that hideNotify builds; it returns to
                            // play and restarts the paused music.
                            state = 10;
                            resumeSound();
                    }
                    break;
                case 4:
                // Direction 2 counts menuPos up from 65 by 3 per frame; when it finishes, the
                // highlight moves to the item before the current one.
                case 256:
                    menuMode = menuMoving;
                    menuDirection = 2;
                    menuStep = 3;
                    menuPos = 65;
                    break;
                case 8:
                // Direction 1 counts menuPos down from 90 by 3 per frame; when it finishes, the
                // highlight moves to the next item.
                case 16384:
                    menuMode = menuMoving;
                    menuDirection = 1;
                    menuStep = -3;
                    menuPos = 90;
            }
        } else if (menuMode == menuMoving) {
            // The queue is flushed every animation frame, so menuDirection cannot change in the
            // middle of a scroll.
            this.drawMenuScroll(g);
            this.resetKeyQueue();
        }
    }

    /**
     * Runs for a single frame after loading: it stops any music, zeroes the score digits, starts
     * the level music in slot 9 and enters play.
     */
    public final void startGame(Graphics g) {
        stopSound();
        state = 10;
        instance.board.scoreUnits = 0;
        instance.board.scoreTens = 0;
        playSound(9, 0);
    }

    public final void fillFade(Graphics g, short level) {
        // Clamps the level to 0–15, the range of a 4-bit alpha nibble.
        if (level < 0) {
            level = 0;
        }
        if (level > 15) {
            level = 15;
        }
        g.setClip(0, 0, 176, 208);
        // The level becomes the alpha nibble; level 8 gives 0x8000, and OR-ing pixelMask adds the
        // colour bits.
        short alpha = (short) (level << 0xc);
        short pixel = (short) (alpha | pixelMask);
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = pixel;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int row = 0; row < 11; row++) {
            // Eleven bands of 20 rows cover 220 rows, enough for the 208 px screen. The format
            // value 4444 is DirectGraphics' 16-bit ARGB 4444 type, and the scan length of 176
            // matches one band row.
            dg.drawPixels(pixelBuffer, true, 0, 176, 0, 20 * row, 176, 20, 0, 4444);
        }
    }

    /**
     * Overlay alpha drops by one each frame from 14; with fadeStep 2 and fadeTotal 10, five frames
     * show alphas 14, 13, 12, 11 and 10, and the fifth returns true.
     */
    public final boolean stepFadeOut(Graphics g) {
        fadeElapsed += fadeStep;
        fillFade(g, (short) (15 - fadeElapsed / fadeStep));
        if (fadeElapsed >= fadeTotal) {
            return true;
        }
        return false;
    }

    /**
     * Overlay alpha rises by one each frame from 1; the frame where fadeElapsed reaches fadeTotal
     * returns true.
     */
    public final boolean stepFadeIn(Graphics g) {
        fadeElapsed += fadeStep;
        fillFade(g, (short) (fadeElapsed / fadeStep));
        if (fadeElapsed >= fadeTotal) {
            return true;
        }
        return false;
    }

    public final void drawIntro(Graphics g) {
        try {
            // Acts only on exact tick values: 0 loads the splash images, 1, 25, 43 and 55 draw
            // splash screens, and 70 moves on to the menu; frames in between draw nothing.
            if (introTicks == 0L) {
                splashLogo = loadImage(2, "/res/t.bin");
                splashWarning = loadImage(3, "/res/t.bin");
                splashCredit = loadImage(4, "/res/t.bin");
                splashBrand = loadImage(5, "/res/t.bin");
                splashEnd = loadImage(6, "/res/t.bin");
            } else if (introTicks == 1L) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashLogo, screenWidth / 2, 55, Graphics.TOP | Graphics.HCENTER);
                g.setColor(15407393);
                g.drawString("移动互连 无限可能", screenWidth / 2, 128, Graphics.TOP | Graphics.HCENTER);
            } else if (introTicks == 25L) {
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashWarning, 12, 12, Graphics.TOP | Graphics.LEFT);
                g.drawImage(splashCredit, 17, 95, Graphics.TOP | Graphics.LEFT);
                g.setColor(10135212);
                g.drawString("示例游戏代理发行", 35, 144, Graphics.TOP | Graphics.LEFT);
            } else if (introTicks == 43L) {
                // Loading the save data here sets soundOn before the music starts at tick 70, so
                // the saved sound setting is in effect from the first tune.
                this.initSaveData();
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashBrand, screenWidth / 2, 45, Graphics.TOP | Graphics.HCENTER);
            } else if (introTicks == 55L) {
                g.drawImage(splashEnd, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            } else if (introTicks == 70L) {
                // Drops the splash images so the garbage collector can reclaim them before the
                // sounds and menu backgrounds are loaded.
                splashLogo = null;
                splashWarning = null;
                splashCredit = null;
                splashBrand = null;
                splashEnd = null;
                loadSounds();
                playSound(0, 255);
                topImage = loadImage(7, "/res/t.bin");
                bottomImage = loadImage(8, "/res/t.bin");
                // Resets the counter for later use; paint increments it right after this, and it
                // is read only in state 1.
                introTicks = 0L;
                heldKeys = 0;
                // Discards keys pressed during the intro so the menu does not act on them.
                resetKeyQueue();
                state = 4; // main menu
            }
        } catch (Exception ex) {
            System.out.println("GameScreen loadGlobal:" + ex);
        }
    }

    /**
     * Does one step per call: 0 unloads the old scene, 1 resets the scene text, 2 loads the new
     * scene, 3 takes its tile map and resets the camera, 4 only advances, and 5 enters state 21.
     * An exception leaves loadStep unchanged, so the same step is tried again on the next frame.
     */
    public final void loadLevel(int levelNum) {
        try {
            switch (loadStep) {
                case 0:
                    if (currentLevel != null) {
                        currentLevel.unload();
                    }
                    currentLevel = null;
                    loadStep = 1;
                    break;
                case 1:
                    Scene.resetText();
                    loadStep = 2;
                    break;
                case 2:
                    currentLevel = Scene.loadScene(this, levelNum);
                    loadStep = 3;
                    break;
                case 3:
                    // loadScene leaves the tile map in the static Scene.tileMap, so it is copied
                    // only after step 2 has run.
                    tileMap = Scene.tileMap;
                    currentLevel.resetCamera();
                    loadStep = 4;
                    break;
                case 4:
                    loadStep = 5;
                    break;
                case 5:
                    state = 21;
                    // Clears the per-level player flags, and restores the continue lives if
                    // requested, before play starts.
                    resetLevelState();
            }
        } catch (Exception ex) {
            System.out.println("Level load err at:" + loadStep + ex);
        }
    }

    public final void stopLoop() {
        // Clearing thread ends run's loop at its next check; clearing running stops repaints
        // before that.
        running = false;
        thread = null;
    }

    /**
     * The loop never exits while thread is set. When not running, or while a paint is in progress,
     * it spins without sleeping; otherwise it sleeps off the rest of frameDelay (30 ms elapsed
     * means a 70 ms sleep) and requests a repaint.
     */
    public final void run() {
        try {
            long lastTime = System.currentTimeMillis();

            while (thread != null) {
                if (running && !painting) {
                    long elapsed = System.currentTimeMillis() - lastTime;
                    if (elapsed < frameDelay) {
                        Thread.sleep(frameDelay - elapsed);
                    }

                    this.repaint();
                    lastTime = System.currentTimeMillis();
                }
            }
        } catch (Exception ex) {
        }

    }

    // Maps a device key code to the game's key bit mask (0 for unknown keys).
    public final int keyToMask(int keyCode) {
        int mask = 0;
        // The soft keys map to the sign bit (code -6) or bit 30 (codes -7 and -11); codes -1 to -5
        // map to 4, 8, 1, 2 and 16; digit d (codes 48–57) maps to 64 << d, so '5' gives 2048; and
        // '#' gives 32.
        switch (keyCode) {
            case -11:
            case -7:
                mask = 1073741824;
                break;
            case -6:
                mask = Integer.MIN_VALUE;
                break;
            case -5:
                mask = 16;
                break;
            case -4:
                mask = 2;
                break;
            case -3:
                mask = 1;
                break;
            case -2:
                mask = 8;
                break;
            case -1:
                mask = 4;
                break;
            case 35:
                mask = 32;
                break;
            case 48:
                mask = 64;
                break;
            case 49:
                mask = 128;
                break;
            case 50:
                mask = 256;
                break;
            case 51:
                mask = 512;
                break;
            case 52:
                mask = 1024;
                break;
            case 53:
                mask = 2048;
                break;
            case 54:
                mask = 4096;
                break;
            case 55:
                mask = 8192;
                break;
            case 56:
                mask = 16384;
                break;
            case 57:
                mask = 32768;
        }

        return mask;
    }

    public final void keyPressed(int keyCode) {
        // Only presses are queued; keyReleased clears the held bit and lastKey but enqueues
        // nothing.
        int mask = this.keyToMask(keyCode);
        heldKeys |= mask;
        lastKey = mask;
        enqueueKey(mask, false);
    }

    public final void keyReleased(int keyCode) {
        int mask = this.keyToMask(keyCode);
        heldKeys = heldKeys & ~mask;
        // Cleared on any release, even when the key released is not the last one pressed.
        lastKey = 0;
    }

    protected final void resetKeyQueue() {
        // Empties the queue by moving both indexes; old entries stay in the array but are no
        // longer read.
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * head == tail means empty, so the three slots hold at most two keys. Enqueuing a, b and c
     * wraps head to 0, which meets tail, so tail moves to 1: a is dropped and b, c remain.
     */
    protected final void enqueueKey(int mask, boolean released) {
        if (released) {
            keyQueue[queueHead] = mask | Integer.MIN_VALUE;
        } else {
            keyQueue[queueHead] = mask;
        }

        ++queueHead;
        if (queueHead >= queueSize) {
            queueHead = 0;
        }

        // Queue full: drop the oldest entry
        if (queueHead == queueTail) {
            ++queueTail;
            if (queueTail >= queueSize) {
                queueTail = 0;
            }
        }

    }

    /**
     * Returns the oldest mask or 0 when empty. A key that keyToMask does not know is queued as 0,
     * which reads the same as an empty queue.
     */
    protected final int dequeueKey() {
        if (queueHead == queueTail) {
            return 0;
        } else {
            int key = keyQueue[queueTail];
            ++queueTail;
            if (queueTail == queueSize) {
                queueTail = 0;
            }

            return key;
        }
    }

    /**
     * Slot i is entry i of the sound resource, realized as MIDI at volume level 100. A slot that
     * fails stays null and loading continues with the next one.
     */
    public static final void loadSounds() {
        for (int i = 0; i < soundSlots; i++) {
            try {
                InputStream is = GameMIDlet.openResource("/res/u.bin", i);
                players[i] = Manager.createPlayer(is, "audio/midi");
                players[i].realize();
                VolumeControl vc = (VolumeControl) ((Controllable) players[i]).getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(100);
                }
                is.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns early when sound is off or the slot is empty, and also when the current slot is
     * still started, so one tune is never cut off by another. A loop count of -1 repeats
     * indefinitely.
     */
    public static final void playSound(int id, int count) {
        if (!soundOn || players == null || players[id] == null || id != 9) {
            return;
        }
        try {
            if (soundOn) {
                if (playingSlot >= 0 && players[playingSlot].getState() == Player.STARTED) {
                    return;
                }
                players[id].setLoopCount(-1);
                players[id].start();
                playingSlot = id;
                Scene.toneOn = true;
            }
        } catch (Exception ex) {
            System.out.println("playSound  " + id + "  err : " + ex);
        }
    }

    /**
     * deallocate releases the player's resources as well as stopping it; playingSlot is kept, so a
     * later start uses the same player.
     */
    public static final void stopSound() {
        try {
            if (soundOn && playingSlot >= 0 && players[playingSlot].getState() == Player.STARTED) {
                players[playingSlot].stop();
                players[playingSlot].deallocate();
                Scene.toneOn = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops without deallocating, so the player keeps its position and resumeSound continues from
     * there.
     */
    public static final void pauseSound() {
        try {
            if (soundOn && playingSlot >= 0 && players[playingSlot].getState() == Player.STARTED) {
                players[playingSlot].stop();
                Scene.toneOn = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only when sound is on and the recorded slot is in the STARTED state.
     */
    public static final boolean isSoundPlaying() {
        if (soundOn && playingSlot >= 0 && players[playingSlot].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Restarts the recorded slot only if it is not already started; after pauseSound it continues
     * from where it stopped.
     */
    public static final void resumeSound() {
        try {
            if (soundOn && playingSlot >= 0 && players[playingSlot].getState() != Player.STARTED) {
                players[playingSlot].start();
                Scene.toneOn = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Reads a text resource stored as 2-byte characters
    public final String loadText(int resIndex, String resPath) {
        // Each pair of bytes becomes one char through bytesToInt; an odd trailing byte is dropped,
        // and a missing resource returns null.
        String result = null;
        byte[] bytes;
        if ((bytes = GameMIDlet.readResourceBytes(resPath, resIndex)) != null) {
            char[] chars = new char[bytes.length / 2];
            for (int i = 0; i < bytes.length / 2; i++) {
                chars[i] = (char) GameMIDlet.bytesToInt(bytes, i * 2, 2);
            }
            result = new String(chars);
            System.gc();
        }
        return result;
    }

    /**
     * Decodes an image from one entry of a packed resource file.
     */
    public static final Image loadImage(int resIndex, String resPath) {
        byte[] bytes = GameMIDlet.readResourceBytes(resPath, resIndex);
        return Image.createImage(bytes, 0, bytes.length);
    }

    // Draws text split at "\r\n" line breaks; a negative x centers the lines at -x
    public final void drawWrappedText(Graphics g, String text, int x, int y, int lineH, int skipLines, int maxLines, int color) {
        // Splits at '\r' and steps two characters past it, so each break must be a '\r\n' pair.
        // skipLines lines are passed over, then at most maxLines are drawn lineH apart. For
        // "A\r\nB\r\nC" with skipLines 1 and maxLines 1, only B is drawn.
        int pos = 0;
        int searchFrom = 0;
        int lineCount = 0;
        int anchor = Graphics.TOP | Graphics.HCENTER;

        g.setColor(color);

        // Callers passing 0 draw left-aligned at x 0.
        if (x < 0) {
            anchor = Graphics.TOP | Graphics.HCENTER;
            x = -x;
        } else {
            anchor = Graphics.TOP | Graphics.LEFT;
        }

        do {
            // The last line has no '\r'; it is drawn to the end of the text and then ends the
            // loop.
            pos = text.indexOf('\r', searchFrom);
            if (lineCount >= skipLines) {
                if (pos == -1) {
                    g.drawString(text.substring(searchFrom), x, y, anchor);
                } else {
                    g.drawString(text.substring(searchFrom, pos), x, y, anchor);
                }
                y += lineH;
                maxLines--;
            }
            searchFrom = pos + 2;
            lineCount++;
        } while (pos >= 0 && maxLines > 0);
    }

    // Record ID: 1-8 = level data, 9 = global save
    public final byte[] loadRecord(int recordId) {
        // Opens without creating the store, so a missing store or record gives null; errors are
        // only printed.
        byte[] result = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("GoGoStone", false);
            try {
                result = rs.getRecord(recordId);
            } catch (Exception ex) {
                System.out.println("load rec error " + ex);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("load data " + recordId + " error " + ex);
        }
        return result;
    }

    /**
     * Record IDs are positional. The method walks the first recordId - 1 records and adds a copy
     * of data for each one missing, then sets the record if the enumeration still has an entry, or
     * adds it. On an empty store, saving record 9 adds eight filler copies as IDs 1–8 and then ID
     * 9.
     */
    public final void saveRecord(int recordId, byte[] data) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore("GoGoStone", true);
            re = rs.enumerateRecords(null, null, false);
            for (int i = 1; i < recordId; i++) {
                if (re.hasNextElement()) {
                    re.nextRecord();
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            }
            if (re.hasNextElement()) {
                rs.setRecord(recordId, data, 0, data.length);
            } else {
                recordId = rs.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {
            System.out.println("save data " + recordId + " error " + ex);
        } finally {
            try {
                if (re != null) {
                    re.destroy();
                }
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fills the full screen rectangle, so callers set the clip first to limit the area that is
     * cleared.
     */
    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Clears the player's static flags for the three switches and the exit before each level
     * starts. The continue lives are applied once, here, and the flag is cleared so later levels
     * keep their own count.
     */
    public final void resetLevelState() {
        for (int i = 0; i < 3; i++) {
            MainActor.switchDone[i] = false;
            MainActor.switchOn[i] = false;
            MainActor.switchTouched[i] = false;
        }
        MainActor.flagActive = false;
        MainActor.facingRight = true;
        MainActor.exitOpen = false;
        if (restoreSavedLevel) {
            instance.board.lives = savedUnits;
            instance.board.livesTens = savedTens;
            restoreSavedLevel = false;
        }
        Scene.paused = false;
        MainActor.hurt = false;
        MainActor.invincible = false;
        MainActor.losingLife = false;
    }

    public final void drawResult(Graphics g) {
        switch (endPhase) {
            case 0:
                // phaseTimer is 5 only on the first frame, so the title is drawn once; the next
                // five frames count it down.
                if (phaseTimer == 5) {
                    fillScreen(g, 0);
                    board.posX = 40960;
                    board.posY = 61440;
                    board.setFlags(0);
                    board.draw(g, 0, 0);
                    g.setColor(255, 204, 0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.drawString(" 关  卡 :" + (levelIndex + 1), 100, 60, Graphics.BOTTOM | Graphics.HCENTER);
                }
                phaseTimer--;
                if (phaseTimer <= 0) {
                    // Combines the two digits: livesTens 1 and lives 2 give 12.
                    livesTotal = board.livesTens * 10 + board.lives;
                    tens = 0;
                    ones = 0;
                    Scene.hudSprites.draw(g, 35, 80, 37, 0, 0);
                    endPhase = 1;
                    phaseTimer = 5;
                    return;
                }
                break;

            case 1:
                if (ones > 9) {
                    ones = 0;
                    tens++;
                }
                g.setColor(0);
                g.fillRect(100, 70, 130, 100);
                // Digit sprites start at frame 27, so digit d is frame 27 + d. One step is added
                // per frame: with livesTotal 3 the count shows 0, 1, 2, 3, and phase 2 begins on
                // the frame that shows 3.
                Scene.hudSprites.draw(g, 120, 80, ones + 27, 0, 0);
                ones++;
                if (tens != 0) {
                    Scene.hudSprites.draw(g, 110, 80, tens + 27, 0, 0);
                }
                // Ends the count once the number passes livesTotal, then prepares the score total
                // for phase 2.
                if (tens * 10 + ones > livesTotal) {
                    ones = 0;
                    tens = 0;
                    hundreds = 0;
                    scoreTotal = board.scoreHundreds * 100 + board.scoreTens * 10 + board.scoreUnits;
                    Scene.hudSprites.draw(g, 35, 110, 40, 0, 0);
                    endPhase = 2;
                    return;
                }
                break;

            case 2:
                // Carries through two digit levels, so score counts up to 999 show correctly.
                if (ones > 9) {
                    ones = 0;
                    tens++;
                }
                g.setColor(0);
                g.fillRect(100, 105, 130, 120);
                Scene.hudSprites.draw(g, 120, 110, ones + 27, 0, 0);
                ones++;
                if (tens != 0 || hundreds != 0) {
                    if (tens > 9) {
                        tens = 0;
                        hundreds++;
                    }
                    Scene.hudSprites.draw(g, 110, 110, tens + 27, 0, 0);
                }
                if (hundreds != 0) {
                    Scene.hudSprites.draw(g, 100, 110, hundreds + 27, 0, 0);
                }
                if (hundreds * 100 + tens * 10 + ones > scoreTotal) {
                    // The rating comes from the player's debugMode flag, which is cleared after
                    // use; saveLevelSelect stores the same flag as a level's excellent byte.
                    if (MainActor.debugMode) {
                        g.setColor(255, 255, 0);
                        g.drawString(" 评 价 : 优秀 ", 90, 150, Graphics.BOTTOM | Graphics.HCENTER);
                        MainActor.debugMode = false;
                    } else {
                        g.setColor(255, 255, 0);
                        g.drawString(" 评 价 : 良好 ", 90, 150, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    endPhase = 3;
                    return;
                }
                break;

            case 3:
                // The prompt is hidden on frames where the clock in milliseconds is a multiple of
                // 5, which makes it blink unevenly.
                if (System.currentTimeMillis() % 5L != 0L) {
                    g.setColor(255, 0, 0);
                    g.drawString(" 按任意键继续 ", 90, 180, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 160, 176, 190);
                }
                // phaseTimer is still 5 from phase 0, so for five frames keys are flushed; after
                // that any queued key continues.
                if (phaseTimer == 0) {
                    int key;
                    if ((key = dequeueKey()) != 0) {
                        phaseTimer = 5;
                        endPhase = 0;
                        levelIndex++;
                        // Levels 0–7 chain into each other. After level 7, the end text is chosen
                        // by whether every level record has its excellent byte set.
                        if (levelIndex <= 7) {
                            loadStep = 0;
                            state = 2;
                            return;
                        }
                        boolean allCleared = true;
                        for (int i = 1; i < 9; i++) {
                            // Requires records 1–8 to exist; initSaveData creates them on first
                            // run.
                            if (this.loadRecord(i)[1] == 0) {
                                allCleared = false;
                                break;
                            }
                        }
                        state = 11;
                        endStep = 0;
                        stepTimer = 10;
                        needsRedraw = true;
                        if (allCleared) {
                            resultKind = 1;
                        } else {
                            resultKind = 2;
                        }
                    }
                } else {
                    phaseTimer--;
                    resetKeyQueue();
                }
                break;
        }
    }

    /**
     * Draws the background only when needRedraw is set, then the game-over text; setting failed
     * makes state 18 stop calling this.
     */
    public final void drawGameOver(Graphics g) {
        if (needsRedraw) {
            g.setClip(0, 0, 176, 208);
            fillScreen(g, 0);
            g.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(bottomImage, 0, 158, Graphics.TOP | Graphics.LEFT);
            needsRedraw = false;
        }
        g.setColor(255, 204, 0);
        g.setClip(0, 65, 176, 93);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("游 戏 失 败", 88, 124, Graphics.BOTTOM | Graphics.HCENTER);
        failed = true;
    }

    /**
     * Marks the current level as cleared, with debugMode as the excellent byte. Only levelIndex
     * 0–7 is saved, to records 1–8; levels 8–10 have no record.
     */
    public final void saveLevelSelect() {
        try {
            byte[] data = {1, 0};
            if (MainActor.debugMode) {
                data[1] = 1;
            } else {
                data[1] = 0;
            }
            if (levelIndex >= 0 && levelIndex <= 7) {
                this.saveRecord(levelIndex + 1, data);
            }
        } catch (Exception ex) {
            System.out.println("GameScreen saveSlecet():" + ex);
        }
    }

    /**
     * loadContinue uses byte 0 directly as levelIndex, so a save made at index 2 resumes at index
     * 3. Byte 1 packs the lives, with tens 1 and ones 2 stored as 12.
     */
    public final void saveContinue() {
        try {
            byte[] data = {(byte) (levelIndex + 1), 0, 1};
            data[1] = (byte) (board.livesTens * 10 + board.lives);
            data[2] = soundOn ? (byte) 1 : (byte) 0;
            this.saveRecord(9, data);
        } catch (Exception ex) {
            System.out.println("GameScreen saveContinue():" + ex);
        }
    }

    /**
     * On first run (an empty store) it writes {0, 0} to records 1–8 and {-1, 3, 1} to record 9: no
     * continue level, 3 lives, sound on. Otherwise it only reads the sound flag from record 9.
     */
    public final void initSaveData() {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("GoGoStone", true)).getNumRecords() == 0) {
                byte[] initData = new byte[]{0, 0};
                for (int i = 1; i < 9; i++) {
                    this.saveRecord(i, initData);
                }
                this.saveRecord(9, new byte[]{-1, 3, 1});
                menuLabels[2] = "声音模式: 开";
                soundOn = true;
            } else {
                if (this.loadRecord(9)[2] == 1) {
                    soundOn = true;
                    menuLabels[2] = "声音模式: 开";
                } else {
                    soundOn = false;
                    menuLabels[2] = "声音模式: 关";
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("GameScreen starRMS:" + ex);
        }
    }

    public final void loadContinue(Graphics g) {
        try {
            if (hasSave) {
                byte[] save = instance.loadRecord(9);
                // Byte 0 is used as the level index with no offset, and any value above 10 falls
                // back to 8.
                levelIndex = save[0];
                if (levelIndex > 10) {
                    levelIndex = 8;
                }
                savedUnits = save[1] % 10;
                savedTens = save[1] / 10;
                restoreSavedLevel = true;
                loadStep = 0;
                state = 2;
            } else {
                // Shows the no-save message for loadRetries frames, then returns to the menu.
                loadRetries--;

                g.setClip(0, 65, 176, 93);
                fillScreen(g, 0);
                g.setColor(255, 204, 0);
                g.drawString(" 没有存档记录!!! ", 88, 114, Graphics.BOTTOM | Graphics.HCENTER);
                if (loadRetries <= 0) {
                    state = 4;
                }
            }
        } catch (Exception ex) {
            System.out.println(" GameScreen load()" + ex);
        }
    }

    /**
     * One scroll frame. Rows are drawn at menuPos + 30 * i through a clip 85 px high from y 65.
     * When the movement ends, menuOrder rotates by one, the menu goes idle and menuPos resets to
     * 90.
     */
    public final void drawMenuScroll(Graphics g) {
        try {
            if (menuDirection == 1) {
                g.setClip(0, 65, 176, 85);
                // Going down from 90 by 3 gives 87, 84 and so on to 60, the first value not above
                // 62, after 10 frames.
                menuPos += menuStep;

                for (int i = 0; i < 4; i++) {
                    if (i == 0 && menuPos <= menuTop - 3) {
                        // Shifts the window left and appends the item after the old last one,
                        // wrapping past menuCount to 0: {5, 6, 0, 1, 2} becomes {6, 0, 1, 2, 3}.
                        for (int j = 0; j < 5; j++) {
                            if (j < 4) {
                                menuOrder[j] = menuOrder[j + 1];
                            } else {
                                menuOrder[j] += 1;
                                if (menuOrder[j] > menuCount) {
                                    menuOrder[j] = 0;
                                }
                            }
                        }

                        menuMode = menuIdle;
                        menuPos = 90;
                    }

                    g.setColor(0, 153, 255);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    if (i + 1 == 2) {
                        // The highlight stays on row 1 while menuPos is above 80 and passes to row
                        // 2 below that, so it moves halfway through the scroll.
                        if (menuPos - 65 > 15) {
                            g.setColor(255, 204, 0);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            g.drawString(menuLabels[menuOrder[i + 1]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            g.drawString(menuLabels[menuOrder[i + 1]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    } else if (i + 1 == 3) {
                        if (menuPos - 65 > 15) {
                            g.drawString(menuLabels[menuOrder[i + 1]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            g.setColor(255, 204, 0);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            g.drawString(menuLabels[menuOrder[i + 1]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    } else {
                        g.drawString(menuLabels[menuOrder[i + 1]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            } else if (menuDirection == 2) { // scroll up
                g.setClip(0, 65, 176, 85);
                // Going up from 65 by 3 reaches 92 after 9 frames; 27 is the first offset of at
                // least 25.
                menuPos += menuStep;

                for (int i = 0; i < 4; i++) {
                    if (i == 0 && menuPos - 65 >= 25) {
                        // Shifts the window right and puts the item before the old first one at
                        // the front, wrapping below 0 to menuCount: {5, 6, 0, 1, 2} becomes {4, 5,
                        // 6, 0, 1}.
                        for (int j = 4; j >= 0; j--) {
                            if (j != 0) {
                                menuOrder[j] = menuOrder[j - 1];
                            } else {
                                menuOrder[j] -= 1;
                                if (menuOrder[j] < 0) {
                                    menuOrder[j] = menuCount;
                                }
                            }
                        }

                        menuMode = menuIdle;
                        menuPos = 90;
                    }

                    g.setColor(0, 153, 255);
                    if (i == 2) { // cursor row
                        if (menuPos - 65 < 15) {
                            g.setColor(255, 204, 0);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            g.drawString(menuLabels[menuOrder[i]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            // Once the rotation has happened earlier in the same loop, the menu is
                            // idle and rows read menuOrder[i + 1], as drawMenu does; during the
                            // scroll they read menuOrder[i].
                            if (menuMode == menuIdle) {
                                g.drawString(menuLabels[menuOrder[i + 1]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                g.drawString(menuLabels[menuOrder[i]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    } else if (i == 1) { // cursor row minus 1
                        if (menuPos - 65 < 15) {
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                            g.drawString(menuLabels[menuOrder[i]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            g.setColor(255, 204, 0);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            if (menuPos - 65 == 15) {
                                g.drawString(menuLabels[menuOrder[i]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (menuPos - 65 > 15 && menuPos - 65 < 20) {
                                g.drawString(menuLabels[menuOrder[i]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (menuMode == menuIdle) {
                                g.drawString(menuLabels[menuOrder[i + 1]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                g.drawString(menuLabels[menuOrder[i]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    } else if (menuMode != menuIdle) {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString(menuLabels[menuOrder[i]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        g.drawString(menuLabels[menuOrder[i + 1]], 88, menuPos + i * 30, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(" GameScreen GameMenuMove:" + ex);
        }
    }

    public final void drawLevelClear(Graphics g) {
        // Holding the key with mask 8 or 16384 makes the scroll 2 px faster every frame (-1, -3,
        // -5 and so on); releasing it resets the speed to -1.
        if (lastKey == 8 || lastKey == 16384) {
            scrollSpeed -= 2;
        } else {
            scrollSpeed = -1;
        }

        switch (endStep) {
            case 0:
                // Restores the normal menu window and count, which removes the resume item
                // hideNotify may have added.
                instance.menuCount = 6;
                instance.menuOrder[0] = 5;
                instance.menuOrder[1] = 6;
                instance.menuOrder[2] = 0;
                instance.menuOrder[3] = 1;
                instance.menuOrder[4] = 2;
                g.setClip(0, 65, 176, 93);
                fillScreen(g, 0);
                g.setColor(255, 204, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                g.drawString(" 恭 喜 通 关 ", 88, 114, Graphics.BOTTOM | Graphics.HCENTER);
                // The message stays for stepTimer frames (10 when drawResult enters this state),
                // then the end text for resultKind is loaded.
                stepTimer--;
                if (stepTimer <= 0) {
                    if (resultKind == 2) {
                        resultText = loadText(2, "/res/g.bin");
                    }
                    if (resultKind == 1) {
                        resultText = loadText(3, "/res/g.bin");
                    }
                    endStep = 1;
                    scrollSpeed = -1;
                    textY = 158;
                }
                break;

            case 1:
                g.setClip(0, 65, 176, 93);
                fillScreen(g, 0);
                if (resultKind == 2) {
                    drawWrappedText(g, resultText, 0, textY, 18, 0, 10, 39423);
                }
                if (resultKind == 1) {
                    drawWrappedText(g, resultText, 0, textY, 18, 0, 12, 39423);
                }
                textY += scrollSpeed;
                // The limits match the text heights: 10 lines of 18 px is 180, and 12 lines is
                // 216, so each text stops once its last line has passed the top of the band.
                if (resultKind == 2 && textY + 180 < 65) {
                    fillScreen(g, 0);
                    g.setColor(255, 204, 0);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.drawString(" 感 谢 您 的 支 持 ", 88, 114, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("   祝 您 愉 快 ", 88, 140, Graphics.BOTTOM | Graphics.HCENTER);
                    stepTimer = 20;
                    endStep = 2;
                }

                if (resultKind == 1 && textY + 216 < 65) {
                    bonusImage = loadImage(9, "/res/t.bin");
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(bonusImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    stepTimer = 30;
                    endStep = 2;
                }
                break;

            case 2:
                // Holds the final screen for stepTimer frames: 20 after the thank-you text, 30
                // after the bonus image.
                stepTimer--;
                if (stepTimer <= 0) {
                    endStep = 3;
                }
                if (resultKind == 1) {
                    playSound(8, 255);
                }
                break;

            case 3:
                needsRedraw = true;
                // needsRedraw makes the menu repaint its background images over the end screen.
                state = 4;
                break;
        }
    }

    /**
     * Shows the text from entry 4 of the text resource, scrolling up from the bottom of the band
     * with the same hold-to-speed-up rule as drawLevelClear. Once 15 lines of 18 px (270) have
     * passed the top, it loads levelIndex 8.
     */
    public final void drawCredits(Graphics g) {
        if (lastKey == 8 || lastKey == 16384) {
            continueSpeed -= 2;
        } else {
            continueSpeed = -1;
        }
        switch (continueStep) {
            case 0:
                continueText = loadText(4, "/res/g.bin");
                continueStep = 1;
                continueY = 158;
                continueSpeed = -1;
                break;
            case 1:
                g.setClip(0, 65, 176, 93);
                fillScreen(g, 0);
                continueY += continueSpeed;

                drawWrappedText(g, continueText, 0, continueY, 18, 0, 15, 39423);
                if (continueY + 270 < 65) {
                    fillScreen(g, 0);
                    levelIndex = 8;
                    loadStep = 0;
                    state = 2;
                }
            default:
                return;
        }
    }

    /**
     * Called when the canvas is hidden. During play it moves to the menu with window {5, 6, 7, 0,
     * 1}, so resume is highlighted, and menuCount 7 keeps that item in the rotation. The music is
     * stopped without deallocating, so resumeSound continues it.
     */
    public final void hideNotify() {
        needsRedraw = true;
        if (state == 10) {
            state = 4; // back to the menu, with "resume" as the selected item
            menuCount = 7;
            menuOrder[0] = 5;
            menuOrder[1] = 6;
            menuOrder[2] = 7;
            menuOrder[3] = 0;
            menuOrder[4] = 1;
        }
        if (playingSlot != -1 && players[playingSlot].getState() == Player.STARTED) {
            try {
                players[playingSlot].stop();
            } catch (Exception ex) {
                return;
            }
        }
    }


    /**
     * Shows selectedLevel 8–10 as 1–3. The mask 8 or 16384 steps up and wraps from 10 to 8; 4 or
     * 256 steps down and stops at 8. Fire, key 5 or the left soft key loads the level, and the
     * right soft key returns to the menu.
     */
    public final void drawLevelSelect(Graphics g) {

        g.setClip(0, 65, 176, 93);
        fillScreen(g, 0);
        g.setColor(255, 204, 0);
        g.drawString("关 卡", 25, 100, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + ((selectedLevel - 8) + 1), 60, 100, Graphics.TOP | Graphics.LEFT);
        g.drawString("确定", 10, 158, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 166, 158, Graphics.BOTTOM | Graphics.RIGHT);

        int key;
        // An empty queue gives 0, which matches no branch, so the screen only redraws.
        if ((key = this.dequeueKey()) != 4 && key != 256) {
            if (key == 8 || key == 16384) {
                if (selectedLevel + 1 <= 10) {
                    selectedLevel += 1;
                } else if (selectedLevel + 1 > 10) {
                    selectedLevel = 8;
                }
                return;
            }

            if (key == 16 || key == 2048 || key == Integer.MIN_VALUE) {
                levelIndex = selectedLevel;
                loadStep = 0;
                state = 2;
            } else if (key == 1073741824) {
                state = 4;
                needsRedraw = true;
                return;
            }
        } else {
            if (selectedLevel - 1 >= 8) {
                selectedLevel -= 1;
            } else if (selectedLevel - 1 < 0 && levelScores[7][0] == 1) {
                selectedLevel = 10;
            }

        }
    }
}
