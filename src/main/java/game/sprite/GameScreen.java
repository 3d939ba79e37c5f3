/*
 * Runs a 128x160 MIDP game on a Nokia FullCanvas. A background thread asks for a repaint about
 * every frameDelay milliseconds, and paint switches on the integer state to draw one screen: the
 * splash sequence, the scrolling main menu, text pages, level select, the staged loader, gameplay
 * through the current GameState, the stage-clear tally, game over, the ending text or the credits
 * scroller. Key presses become bit flags, which are kept in keyHeld and lastKey and pushed into a
 * small ring queue that each screen drains with pollKey once per frame. Progress and settings live
 * in a record store: records 1 to 8 hold per-level completion and rating bytes, and record 9 holds
 * the continue stage, lives and the sound flag.
 */
package game.sprite;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every screen is a value of state rather than a separate Displayable, so switching screens only
 * means assigning state and, for framed screens, setting needsRedraw.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Menu labels indexed by the values held in menuOrder. Entry 2 is rebuilt at run time with a
     * sound on/off suffix. Entry 7 only enters the rotation when menuCount is raised to 7 after
     * gameplay is hidden.
     */
    public static final String[] menuLabels =
            {"\u65b0\u7684\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u58f0\u97f3\u6a21\u5f0f:",
             "\u5e2e   \u52a9", "\u5173   \u4e8e", "\u5173\u5361\u9009\u62e9",
             "\u9000   \u51fa", "\u8fd4\u56de\u6e38\u620f"};
    /**
     * Per-level labels rebuilt from records 1 to 8 whenever the level-select entry is chosen.
     */
    public String[] levelTitles = new String[8];

    /**
     * Logical play-field size; many draw calls use 176x208 directly, and paint masks everything
     * outside 128x160 each frame.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    /**
     * Set by the constructor; the menu and resetFlags reach the canvas through instance.
     */
    public static GameMIDlet midlet;
    public static GameScreen instance;

    /**
     * Screen selector read by paint; the switch there decides what each value draws and which
     * values advance to which.
     */
    public int state;
    /**
     * Bitmask of currently held action flags, set in keyPressed and cleared per key in
     * keyReleased.
     */
    public int keyHeld;
    /**
     * Action of the most recent press, reset to 0 on any release; the ending and credits scrollers
     * read it to detect a held down key.
     */
    public int lastKey;

    public GameState stage;
    public Menu menu;
    public Game gameScene;
    public ReadScreen readScreen = null;
    public GuardActor optionScreen = null;
    /**
     * Target frame time in milliseconds for the run loop, about ten frames a second.
     */
    protected long frameDelay = 100L;
    protected Thread thread;
    protected boolean running;
    /**
     * True while paint runs; the run loop requests no further repaint until it is false again.
     */
    protected boolean painting;
    /**
     * Step of the staged loader, 0 to 5, also drawn as the progress bar width and reused as a
     * frame counter by the game-over screen.
     */
    public int loadStep;
    /**
     * Zero-based stage index 0 to 7; the result of stage n is kept in record n + 1.
     */
    public int currentStage;

    public boolean hasSave = false;
    /**
     * Frames left to show the no-save message before returning to the menu.
     */
    public int saveRetries = 10;

    private Image logoImage;
    private Image backgroundImage;
    private Image frameImage;
    private Image splashImage;


    /**
     * ARGB4444 scratch buffer for fillScreen; 3600 shorts covers one 176x20 band of 3520 pixels.
     */
    short[] pixels;
    /**
     * Low 12 colour bits placed under the alpha nibble in fillScreen.
     */
    short fillColor;

    /**
     * fadeCounter grows by fadeStep per frame until it reaches fadeLimit, and fadeCounter /
     * fadeStep becomes the overlay alpha.
     */
    int fadeStep;
    int fadeCounter;
    int fadeLimit;


    /**
     * Current page of the text screen; each page is five lines.
     */
    private int pageScroll;
    private String pageText;

    private static boolean soundEnabled;
    /**
     * Frames painted so far; drawSplash keys its timeline to exact values and resets it to 0 at
     * the end.
     */
    private long frameCounter;

    /**
     * 1 while level select is interactive, 3 while it shows the no-record message.
     */
    public int levelState;
    /**
     * Frames left for the no-record message.
     */
    public int lostCounter = 10;

    public int levelIndex = 0;
    /**
     * Per stage: [0] is 1 once completed and [1] holds the stored rating flag, both filled from
     * records 1 to 8.
     */
    public int[][] levelRatings = new int[8][2];

    /**
     * When true, the menu, game-over and ending screens repaint the two background images once and
     * then clear it.
     */
    public boolean needsRedraw = true;
    /**
     * The menu is idle while menuMode equals menuModeTarget and is animating a scroll while it
     * equals menuModeNext.
     */
    public int menuMode = 1;
    public int menuModeTarget = 1;
    public int menuModeNext = 2;
    /**
     * Pixels moved per frame by a menu scroll, negative when the entries move up.
     */
    public int menuStep = 3;
    /**
     * 1 scrolls toward the next entry, 2 toward the previous one.
     */
    public int scrollDirection = 0;
    /**
     * Five-slot window onto menuLabels indices. Slots 1 to 3 are visible, and slot 2 is the
     * highlighted entry the select keys act on.
     */
    public int[] menuOrder = {5, 6, 0, 1, 2};
    /**
     * Y at which an upward scroll completes and the window shifts.
     */
    public int scrollThreshold = 41;
    /**
     * Y of the first drawn slot during a scroll; 62 at rest.
     */
    public int menuY;

    /**
     * Highest label index the rotation wraps at: 6 normally, 7 while a suspended game can be
     * resumed.
     */
    public int menuCount = 6;
    /**
     * Last page index before paging wraps back to 0.
     */
    public int pageCount;

    /**
     * Repaint requests made by the run loop; the stage-clear prompt blinks off on multiples of 5.
     */
    public static long tickCount = 0L;
    public static int keyCapacity = 3;
    /**
     * Ring buffer of pending actions. keyHead is the write slot and keyTail the read slot, and
     * equal indices mean empty, so capacity 3 holds at most two keys.
     */
    protected static int[] keyQueue = new int[keyCapacity];
    protected static int keyHead;
    protected static int keyTail = 0;


    public static int soundCount;
    public static Sound[] sounds;
    /**
     * Index of the last sound started, or -1 before any has played.
     */
    public static int playingSound;
    /**
     * Set by loadContinue and consumed once by resetFlags after the stage has loaded.
     */
    public static boolean pendingLoad;
    public static int savedStage;
    public static int savedRating;

    /**
     * Stage-clear tally: phase 0 shows the scene, 1 counts up lives, 2 counts up score and 3 waits
     * for a key.
     */
    public int clearPhase = 0;
    public int clearTarget;
    public int scoreTarget;
    /**
     * Digits currently shown by the tally, counted up one step per frame toward clearTarget or
     * scoreTarget.
     */
    public int scoreShown;
    public int tensShown;
    public int onesShown;
    public int clearTimer = 5;
    public boolean gameOver = false;

    /**
     * 1 when every level record has its rating byte set, 2 otherwise; it picks the ending text and
     * whether the final image is shown.
     */
    public int resultKind;
    public int resultPhase;
    public int resultTimer;
    public String resultText;
    /**
     * Vertical step per frame of the ending text: -1 normally, more negative while down is held.
     */
    public int textSpeed;
    public int textY;

    public Image resultImage;
    public String creditsText;
    /**
     * Phase, position and step of the credits scroller, used the same way as the ending text
     * fields.
     */
    public int creditsPhase;
    public int creditsY;
    public int creditsSpeed;

    static {
        keyHead = 0;
        soundCount = 9;
        sounds = new Sound[soundCount];
        playingSound = -1;
        pendingLoad = false;
    }

    /**
     * Starts the frame thread at once; run only requests repaints while running is true, which is
     * set just after the start call.
     */
    public GameScreen(GameMIDlet app) {
        try {
            midlet = app;
            instance = this;
            state = 1;
            thread = new Thread(this);
            thread.start();
            running = true;
            painting = false;
            loadStep = 0;
            // Sized for one fillScreen band.
            pixels = new short[3600];
            new Random();
        } catch (Exception ex) {
            System.out.println("GameScreen::loadImages failed");
        }
    }

    /**
     * Factory keyed by kind: 0 builds the Game, 6 a ReadScreen, 15 a GuardActor, and any other
     * value a generic Scene, each given the sprite sheet and this canvas.
     */
    public final Actor createScreen(int kind, SpriteSheet sheet) {
        switch (kind) {
            default:
                return new Scene(kind, sheet, this);
            case 0:
                return new Game(kind, sheet, this);
            case 6:
                return new ReadScreen(kind, sheet, this);
            case 15:
                return new GuardActor(kind, sheet, this);
        }
    }

    /**
     * Runs one frame of the screen that state selects. Screens that advance over time do so inside
     * their draw methods, so each repaint is also one logic step. The painting flag holds the run
     * loop off until the whole frame, border mask included, is done.
     */
    public final void paint(Graphics g) {
        painting = true;
        // System face, bold, small; set again every frame because the stage-clear and ending
        // screens switch to the large size.
        g.setFont(Font.getFont(0, 1, 8));
        try {
            switch (state) {
                case 1: // '\001'
                    drawSplash(g);
                    break;

                case 2: // '\002'
                    // One loader step per frame; the state leaves 2 at step 5, so the bar below
                    // grows 12 pixels per step to at most 60.
                    loadStage(currentStage);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(255, 204, 0);
                    g.drawString("\u6e38\u620f\u8bfb\u53d6\u4e2d,", 10, 45, 20);
                    g.drawString("\u8bf7\u7b49\u5f85\u4e00\u4f1a. . . . .", 40, 67, 20);
                    g.setColor(16293888);
                    g.drawRect(24, 120, 83, 6);
                    g.setColor(3282701);
                    g.fillRect(25, 121, 82, 5);
                    g.setColor(255);
                    g.fillRect(26, 122, loadStep * 12, 2);
                    g.setColor(136);
                    g.drawLine(26, 124, 20 + loadStep * 12, 124);
                    break;

                case 3: // '\003'
                default:
                    break;

                case 4: // '\004'
                case 23: // '\027'
                    drawMainMenu(g);
                    break;

                case 6: // '\006'
                case 7: // '\007'
                    g.setClip(0, 0, screenWidth, screenHeight);
                    fillBackground(g, 0);
                    drawWrappedText(g, pageText, 5, 25, 15, pageScroll * 5, 5, 39423);
                    g.setColor(255, 204, 0);
                    g.drawString("\u7ffb\u9875", 5, 125, 36);
                    g.drawString("\u8fd4\u56de", 125, 125, 40);
                    int key;
                    // The left soft key turns the page and wraps after pageCount; the right soft
                    // key drops the text and returns to the menu with a full redraw.
                    if ((key = pollKey()) == 0x80000000) {
                        pageScroll++;
                        if (pageScroll > pageCount)
                            pageScroll = 0;
                    } else if (key == 0x40000000) {
                        pageText = null;
                        state = 4;
                        needsRedraw = true;
                    }
                    break;

                case 10: // '\n'
                    // Gameplay: the loaded GameState steps before it draws.
                    stage.update();
                    stage.draw(g);
                    break;

                case 11: // '\013'
                    if (needsRedraw) {
                        fillBackground(g, 0);
                        g.drawImage(backgroundImage, 0, 0, 20);
                        g.drawImage(frameImage, 0, 108, 20);
                        needsRedraw = false;
                    }
                    drawResult(g);
                    break;

                case 18: // '\022'
                    // The first call sets gameOver; after that loadStep counts frames, and the
                    // menu returns once it passes 16.
                    if (!gameOver) {
                        drawGameOver(g);
                    } else if (++loadStep > 16) {
                        state = 4;
                        needsRedraw = true;
                    }
                    break;

                case 19: // '\023'
                    // Fade in the overlay, then start the staged loader for currentStage.
                    if (fadeIn(g))
                        state = 2;
                    break;

                case 21: // '\025'
                    drawStageEnter(g);
                    break;

                case 22: // '\026'
                    drawLevelSelect(g);
                    break;

                case 24: // '\030'
                    drawStageCleared(g);
                    break;

                case 25: // '\031'
                    loadContinue(g);
                    break;

                case 27: // '\033'
                    drawCredits(g);
                    break;
            }

            // Counts only frames whose state drawing did not throw.
            frameCounter++;
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("painting error ").append(ex).toString());
        }

        // Fill the area outside the 128x160 play field
        g.setClip(128, 0, 176, 208);
        g.setColor(0xff, 0, 0xff);
        g.fillRect(128, 0, 176, 208);
        g.setClip(0, 160, 176, 208);
        g.setColor(0xff, 0, 0xff);
        g.fillRect(0, 160, 176, 208);

        // Leaves the clip on the play field for the next frame.
        g.setClip(0, 0, screenWidth, screenHeight);

        painting = false;
    }

    /**
     * Redraws the 128x66 panel between the frame images each frame and handles one queued key. Up
     * moves to the previous stage only if that stage is completed, and wraps from the first to the
     * last only when the last is completed. Down moves to the next completed stage and wraps from
     * the last to the first unconditionally. Select keys start the staged loader for the chosen
     * stage.
     */
    public final void drawLevelSelect(Graphics g) {
        g.setClip(0, 42, 128, 66);
        fillBackground(g, 0);
        if (levelState == 1) {
            g.setColor(255, 204, 0);
            g.drawString("\u5173 \u5361", 15, 64, 20);
            g.setColor(255, 204, 0);
            g.drawString((new StringBuffer()).append("").append(levelIndex + 1).toString(), 45, 64, 20);
            if (levelRatings[levelIndex][1] == 1)
                g.drawString("\u8bc4 \u4ef7 : \u4f18 \u79c0", 55, 64, 20);
            else
                g.drawString("\u8bc4 \u4ef7 : \u826f \u597d", 55, 64, 20);
            // Two small stacked-line triangles above and below the stage number act as arrows.
            g.drawLine(43, 60, 50, 60);
            g.drawLine(44, 59, 49, 59);
            g.drawLine(45, 58, 48, 58);
            g.drawLine(46, 57, 47, 57);
            g.drawLine(43, 77, 50, 77);
            g.drawLine(44, 78, 49, 78);
            g.drawLine(45, 79, 48, 79);
            g.drawLine(46, 80, 47, 80);
            g.drawString("\u8fd4\u56de", 125, 105, 40);
            g.drawString("\u786e\u5b9a", 3, 105, 36);
            int key;
            // Up arrow or keypad 2.
            if ((key = pollKey()) == 4 || key == 256) {
                if (levelIndex - 1 >= 0 && levelRatings[levelIndex - 1][0] == 1)
                    levelIndex--;
                else if (levelIndex - 1 < 0 && levelRatings[7][0] == 1)
                    levelIndex = 7;
            } else if (key == 8 || key == 16384) {
                // levelIndex + 1 <= 7 keeps the array index in range before the completion check.
                if (levelIndex + 1 <= 7 && levelRatings[levelIndex + 1][0] == 1)
                    levelIndex++;
                else if (levelIndex + 1 > 7)
                    levelIndex = 0;
            } else if (key == 16 || key == 0x800 || key == 0x80000000) {
                currentStage = levelIndex;
                loadStep = 0;
                state = 2;
            } else if (key == 0x40000000) {
                state = 4;
                needsRedraw = true;
            }
        } else if (levelState == 3) {
            // The message stays about ten frames before the menu state returns.
            lostCounter--;
            g.setColor(255, 204, 0);
            g.drawString(" \u6ca1\u6709\u5b8c\u6210\u5173\u5361\u8bb0\u5f55!!! ", 64, 74, 33);
            if (lostCounter <= 0)
                state = 4;
        }
    }

    /**
     * Draws the three visible entries and handles one key per frame while idle. During a scroll it
     * hands the frame to moveMenu and discards queued keys, so presses made during the animation
     * do not pile up. The select keys act on menuOrder[2], the highlighted entry.
     */
    public final void drawMainMenu(Graphics g) {
        if (needsRedraw) {
            fillBackground(g, 0);
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(frameImage, 0, 108, 20);
            needsRedraw = false;
        }

        // Only the middle panel is cleared each frame; the frame images drawn above stay
        // untouched.
        g.setClip(0, 42, 128, 66);
        fillBackground(g, 0);

        if (menuMode == menuModeTarget) {
            for (int i = 0; i < 3; i++) {
                // The middle row, y 82, is the highlighted entry.
                if (i == 1) {
                    g.setColor(255, 204, 0);
                    g.drawString(menuLabels[menuOrder[i + 1]], 64, 62 + i * 20, 33);
                } else {
                    g.setColor(0, 153, 255);
                    g.drawString(menuLabels[menuOrder[i + 1]], 64, 62 + i * 20, 33);
                }
            }

            // Up or keypad 2 starts a scroll toward the previous entry from y 41, moving down;
            // down or keypad 8 starts toward the next entry from y 62, moving up. Both take seven
            // frames of 3 pixels.
            switch (pollKey()) {
                case 4: // '\004'
                case 256:
                    menuMode = menuModeNext;
                    scrollDirection = 2;
                    menuStep = 3;
                    menuY = 41;
                    break;

                case 8: // '\b'
                case 0x4000:
                    menuMode = menuModeNext;
                    scrollDirection = 1;
                    menuStep = -3;
                    menuY = 62;
                    break;

                case 16: // '\020'
                case 0x800:
                case 0x80000000:
                    switch (menuOrder[2]) {
                        case 6: // '\006'
                            // Label index 6 ends the application.
                            midlet.destroyApp(false);
                            break;

                        // Rebuilds ratings and labels from records 1 to 8. If stage 1 has never
                        // been completed, the loop stops at once and level select shows the
                        // no-record message for ten frames instead.
                        case 5: // '\005'
                            state = 22;
                            clearKeys();
                            levelIndex = 0;
                            byte data[] = null;
                            for (int i = 0; i < 8; i++) {
                                for (int j = 0; j < 2; j++)
                                    levelRatings[i][j] = 0;

                            }

                            for (int i = 1; i < 9; i++) {
                                data = readRecord(i);
                                levelTitles[i - 1] = (new StringBuffer()).append(" \u5173\u5361 ").append(i).append(" \u8bc4\u4ef7:").toString();
                                if (i == 1) {
                                    // Each level record is {completed, rating}; the completed byte
                                    // of record 1 decides whether there is anything to choose.
                                    if (data[0] == 0) {
                                        levelState = 3;
                                        lostCounter = 10;
                                        break;
                                    }
                                    levelState = 1;
                                }
                                if (data != null) {
                                    levelRatings[i - 1][0] = data[0];
                                    levelRatings[i - 1][1] = data[1];
                                    if (data[0] == 1) {
                                        if (data[1] == 1)
                                            levelTitles[i - 1] = (new StringBuffer()).append(levelTitles[i - 1]).append("\u4f18\u79c0").toString();
                                        else
                                            levelTitles[i - 1] = (new StringBuffer()).append(levelTitles[i - 1]).append("\u826f\u597d").toString();
                                    } else {
                                        levelTitles[i - 1] = (new StringBuffer()).append(levelTitles[i - 1]).append("\u672a\u77e5").toString();
                                    }
                                }
                            }

                            break;

                        // Label 7 resumes the suspended gameplay state without reloading the
                        // stage.
                        case 7: // '\007'
                            state = 10;
                            break;

                        case 0: // '\0'
                            // Label 0 runs the scroller in drawCredits, which then loads stage 0.
                            state = 27;
                            creditsPhase = 0;
                            break;

                        case 1: // '\001'
                            state = 25;
                            byte[] buf;
                            // A positive first byte in record 9 marks a continue point; the seeded
                            // -1, any non-positive byte or an unreadable record means none, and
                            // the message timer is reset.
                            if ((buf = instance.readRecord(9)) != null && buf[0] > 0) {
                                hasSave = true;
                            } else {
                                hasSave = false;
                                saveRetries = 10;
                            }
                            break;

                        case 2: // '\002'
                            try {
                                soundEnabled = !soundEnabled;
                                // Keeps the first five characters of the label and appends the new
                                // suffix, then stores the flag in byte 2 of record 9 so
                                // initRecordStore restores it on the next launch.
                                menuLabels[2] = (new StringBuffer()).append(menuLabels[2].substring(0, 5)).append(soundEnabled ? " \u5f00" : " \u5173").toString();
                                byte sbuf[] = readRecord(9);
                                if (soundEnabled)
                                    sbuf[2] = 1;
                                else
                                    sbuf[2] = 0;
                                writeRecord(9, sbuf);
                                // getState() 0 is the playing state of Nokia's Sound; a sound
                                // still playing is stopped whichever way the flag went.
                                if (playingSound >= 0 && sounds[playingSound].getState() == 0)
                                    sounds[playingSound].stop();
                            } catch (Exception sex) {
                                System.out.println((new StringBuffer()).append("err").append(sex).toString());
                            }
                            break;

                        case 3: // '\003'
                            // Text pages come from entries 0 and 1 of the packed text resource,
                            // with pages 0 to 6 for the first and 0 to 1 for the second.
                            pageText = loadText(0, "/res/g.bin");
                            state = 6;
                            pageCount = 6;
                            pageScroll = 0;
                            break;

                        case 4: // '\004'
                            pageText = loadText(1, "/res/g.bin");
                            state = 7;
                            pageCount = 1;
                            pageScroll = 0;
                            break;
                    }
                    break;
            }
        } else if (menuMode == menuModeNext) {
            moveMenu(g);
            // Keys pressed mid-scroll are dropped rather than queued for the next idle frame.
            clearKeys();
        }
    }

    /**
     * Hands the loaded stage straight to gameplay; nothing is drawn for this state.
     */
    public final void drawStageEnter(Graphics g) {
        state = 10;
    }

    /**
     * Overlays the whole canvas with fillColor at a 4-bit alpha, clamped to 0..15, through Nokia
     * DirectGraphics. The same 176x20 band is drawn 11 times at y = 0, 20, ..., 200, which covers
     * 220 rows and so the full 208-row area.
     */
    public final void fillScreen(Graphics g, short alpha) {
        if (alpha < 0)
            alpha = 0;
        if (alpha > 15)
            alpha = 15;
        g.setClip(0, 0, screenWidth, screenHeight);
        // ARGB4444 pixel: alpha in the top nibble
        short color = (short) ((short) (alpha << 12) | fillColor);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = color;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Format 4444 with transparency on makes the alpha nibble blend with what is already
        // drawn.
        for (int i = 0; i < 11; i++)
            dg.drawPixels(pixels, true, 0, 176, 0, 20 * i, 176, 20, 0, 4444);

    }

    /**
     * Advances one step and draws an overlay whose alpha falls as the counter rises, returning
     * true once fadeCounter reaches fadeLimit. With fadeStep 2 and fadeLimit 30, the alphas go 14,
     * 13, ..., 0 over 15 frames.
     */
    public final boolean fadeOut(Graphics g) {
        fadeCounter += fadeStep;
        fillScreen(g, (short) (15 - fadeCounter / fadeStep));
        if (fadeCounter >= fadeLimit)
            return true;
        else
            return false;
    }

    /**
     * Mirror of fadeOut: the alpha is fadeCounter / fadeStep, so with the same numbers it rises 1,
     * 2, ..., 15 and returns true on the 15th frame.
     */
    public final boolean fadeIn(Graphics g) {
        fadeCounter += fadeStep;
        fillScreen(g, (short) (fadeCounter / fadeStep));
        if (fadeCounter >= fadeLimit)
            return true;
        else
            return false;
    }

    /**
     * Plays a fixed timeline keyed to exact frameCounter values 0, 16, 25, 28 and 36. Frames in
     * between draw nothing, so each picture stays on screen until the next mark. Images come from
     * numbered entries of the packed image resource, and each is dropped as soon as it is
     * replaced.
     */
    public final void drawSplash(Graphics g) {
        try {
            if (frameCounter == 0L) {
                splashImage = loadImage(2, "/res/t.bin");
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, 6, 56, 20);
                g.setColor(15407393);
                g.drawString("\u79fb\u52a8\u4e92\u8fde \u65e0\u9650\u53ef\u80fd", screenWidth / 2, 122, 17);
            } else if (frameCounter == 16L) {
                splashImage = null;
                splashImage = loadImage(3, "/res/t.bin");
                logoImage = loadImage(4, "/res/t.bin");
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, 6, 38, 20);
                g.drawImage(logoImage, screenWidth / 2, 89, 17);
                g.setColor(10135212);
                g.drawString("\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", screenWidth / 2, 127, 17);
            } else if (frameCounter == 25L) {
                // The store is read here, before the sounds load, so soundEnabled is already set
                // when the first sound is requested; otherwise playSound would return without
                // playing.
                initRecordStore();
                splashImage = null;
                splashImage = loadImage(5, "/res/t.bin");
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
            } else if (frameCounter == 28L) {
                logoImage = null;
                logoImage = loadImage(6, "/res/t.bin");
                g.drawImage(logoImage, screenWidth / 2, 0, 17);
                loadSounds();
                playSound(0, 0xff);
            } else if (frameCounter == 36L) {
                logoImage = null;
                backgroundImage = loadImage(7, "/res/t.bin");
                frameImage = loadImage(8, "/res/t.bin");
                // The two menu images stay loaded for every later framed screen; resetting the
                // counter and entering state 4 ends the splash.
                frameCounter = 0L;
                keyHeld = 0;
                state = 4;
            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("GameScreen loadGlobal:").append(ex).toString());
        }
    }

    /**
     * Spreads loading over six frames, one step per call, so the progress bar redraws between
     * them. The steps dispose the old stage, release shared GameState resources, create the new
     * stage, bind the shared menu and initialise, pause one frame, then switch to the stage-enter
     * state and reset per-stage flags. An exception leaves loadStep unchanged, so the same step
     * runs again next frame.
     */
    public final void loadStage(int stageIndex) {
        try {
            switch (loadStep) {
                case 0: // '\0'
                    if (stage != null)
                        stage.dispose();
                    stage = null;
                    loadStep = 1;
                    break;

                case 1: // '\001'
                    GameState.releaseAll();
                    loadStep = 2;
                    return;

                case 2: // '\002'
                    stage = GameState.createStage(this, stageIndex);
                    loadStep = 3;
                    break;

                case 3: // '\003'
                    menu = GameState.sharedMenu;
                    stage.init();
                    loadStep = 4;
                    break;

                case 4: // '\004'
                    loadStep = 5;
                    break;

                case 5: // '\005'
                    state = 21;
                    resetFlags();
                    return;
            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("Level load err at:").append(loadStep).append(ex).toString());
        }
    }

    /**
     * Clearing thread ends the run loop at its next check.
     */
    public final void stop2() {
        running = false;
        thread = null;
    }

    /**
     * Sleeps off whatever remains of frameDelay since the last request, then asks for a repaint.
     * It does not wait on paint itself; it simply skips iterations while painting is set or
     * running is false. An interrupt or other exception ends the thread.
     */
    public final void run() {
        try {
            long lastFrame = System.currentTimeMillis();
            while (thread != null)
                if (running && !painting) {
                    long elapsed;
                    // With the default 100 ms delay, a 30 ms gap since the last request gives a 70
                    // ms sleep.
                    if ((elapsed = System.currentTimeMillis() - lastFrame) < frameDelay)
                        Thread.sleep(frameDelay - elapsed);
                    this.repaint();
                    tickCount++;
                    lastFrame = System.currentTimeMillis();
                }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Maps MIDP key codes to single-bit actions: keypad digits to 64 and 128 through 0x8000, # to
     * 32, soft keys to the top two bits, and fire and the four directions to the low bits.
     * Unmapped codes yield 0.
     */
    public final int keyToAction(int keyCode) {
        int action = 0;
        switch (keyCode) {
            case 49: // '1'
                action = 128;
                break;

            case 50: // '2'
                action = 256;
                break;

            case 51: // '3'
                action = 512;
                break;

            case 52: // '4'
                action = 1024;
                break;

            case 53: // '5'
                action = 2048;
                break;

            case 54: // '6'
                action = 4096;
                break;

            case 55: // '7'
                action = 8192;
                break;

            case 56: // '8'
                action = 0x4000;
                break;

            case 57: // '9'
                action = 0x8000;
                break;

            case 48: // '0'
                action = 64;
                break;

            case 35: // '#'
                action = 32;
                break;

            case -6: // left soft key
                action = 0x80000000;
                break;

            case -7: // right soft key
                action = 0x40000000;
                break;

            case -5: // fire
                action = 16;
                break;

            case -1: // up
                action = 4;
                break;

            case -2: // down
                action = 8;
                break;

            case -4: // right
                action = 2;
                break;

            case -3: // left
                action = 1;
                break;
        }
        return action;
    }

    /**
     * Key code -11 ends the application before mapping. Every press is queued, including unmapped
     * keys, which queue 0 and so read back the same as an empty queue.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -11)
            midlet.destroyApp(false);
        int action = keyToAction(keyCode);
        keyHeld |= action;
        lastKey = action;
        pushKey(action, false);
    }

    /**
     * Clears only this key's bit, so other held keys remain, but lastKey is zeroed on any release.
     */
    public final void keyReleased(int keyCode) {
        int action = keyToAction(keyCode);
        keyHeld &= ~action;
        lastKey = 0;
    }

    /**
     * When the canvas is hidden during gameplay, the game is suspended to the menu. The rotation
     * widens to include label 7, placed in the highlighted slot 2, so selecting it resumes state
     * 10 with the stage still loaded. Any sound still playing is stopped.
     */
    public final void hideNotify() {
        needsRedraw = true;
        if (state == 10) {
            state = 4;
            menuCount = 7;
            menuOrder[0] = 5;
            menuOrder[1] = 6;
            menuOrder[2] = 7;
            menuOrder[3] = 0;
            menuOrder[4] = 1;
        }
        if (playingSound != -1 && sounds[playingSound].getState() == 0)
            sounds[playingSound].stop();
    }

    /**
     * Aligning both indices empties the queue; the stored values remain but can no longer be read.
     */
    protected final void clearKeys() {
        keyHead = keyTail = 0;
    }

    /**
     * Writes at the head and then advances it; when the head catches the tail, the tail advances
     * too and the oldest entry is lost. From empty, pushing a, b and c leaves tail 1 and head 0,
     * so b then c are read and a is gone.
     */
    protected final void pushKey(int action, boolean held) {
        if (held)
            keyQueue[keyHead] = action | 0x80000000;
        else
            keyQueue[keyHead] = action;
        if (++keyHead >= keyCapacity)
            keyHead = 0;
        if (keyHead == keyTail && ++keyTail >= keyCapacity)
            keyTail = 0;
    }

    /**
     * Returns the oldest queued action, or 0 when the queue is empty.
     */
    protected final int pollKey() {
        if (keyHead == keyTail)
            return 0;
        int key = keyQueue[keyTail];
        if (++keyTail == keyCapacity)
            keyTail = 0;
        return key;
    }

    /**
     * Builds one Sound per entry of the packed sound resource. Entries under 256 bytes are created
     * as Nokia tone sequences (format 1) and longer ones as WAV (format 5). Unreadable entries
     * leave a null slot that playSound skips.
     */
    public static final void loadSounds() {
        for (int i = 0; i < soundCount; i++) {
            byte data[];
            if ((data = GameMIDlet.readResource("/res/u.bin", i)) != null)
                sounds[i] = new Sound(data, data.length < 256 ? 1 : 5);
        }

    }

    /**
     * Starts sound idx once at gain 0 to 255 when sound is enabled. If another sound is still
     * playing, a fixed priority decides: 2 gives way to any other index, 4 to 1, 3 or 6, 6 to 1 or
     * 3, and 3 to 1. Any other pair keeps the current sound and drops the request. With 3 playing,
     * idx 1 stops it and plays, while idx 6 is ignored.
     */
    public static final void playSound(int idx, int volume) {
        if (!soundEnabled)
            return;
        if (sounds == null || sounds[idx] == null)
            return;
        try {
            if (soundEnabled) {
                if (playingSound >= 0 && sounds[playingSound].getState() == 0)
                    if (playingSound == 2 && idx != 2)
                        sounds[playingSound].stop();
                    else if (playingSound == 4 && (idx == 1 || idx == 3 || idx == 6))
                        sounds[playingSound].stop();
                    else if (playingSound == 6 && (idx == 1 || idx == 3))
                        sounds[playingSound].stop();
                    else if (playingSound == 3 && idx == 1)
                        sounds[playingSound].stop();
                    else
                        return;
                playingSound = idx;
                sounds[idx].setGain(volume);
                sounds[idx].play(1);
            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("playSound  ").append(idx).append("  err : ").append(ex).toString());
        }
    }

    /**
     * Decodes one entry of a packed text resource at two bytes per character, each pair read by
     * GameMIDlet.readInt, so a 200-byte entry gives 100 chars and an odd final byte is ignored.
     * Returns null when the entry cannot be read.
     */
    public final String loadText(int resourceId, String resourcePath) {
        String text = null;

        byte data[];
        if ((data = GameMIDlet.readResource(resourcePath, resourceId)) != null) {
            char chars[] = new char[data.length / 2];
            for (int i = 0; i < data.length / 2; i++)
                chars[i] = (char) GameMIDlet.readInt(data, i * 2, 2);

            text = new String(chars);
            System.gc();
            return text;
        } else {
            return text;
        }
    }

    /**
     * Creates an image from the bytes of one packed resource entry; an unreadable entry surfaces
     * as an exception in the caller's catch.
     */
    public static final Image loadImage(int resourceId, String resourcePath) {
        byte data[];
        Image img;
        img = Image.createImage(data = GameMIDlet.readResource(resourcePath, resourceId), 0, data.length);
        return img;
    }

    public final void drawWrappedText(Graphics g, String text, int x, int y, int lineHeight, int startLine, int maxLines, int color) {
        int segStart = 0;
        int linesSkipped = 0;
        int lineIndex = 0;
        g.setColor(color);
        int yStart = 0;
        int anchor;
        if (x < 0) {
            anchor = 17;
            x = -x;
        } else {
            anchor = 20;
        }
        int nl;
        do {
            nl = text.indexOf(13, segStart);
            if (lineIndex >= startLine) {
                if (nl == -1)
                    g.drawString(text.substring(segStart), x, y, anchor);
                else
                    g.drawString(text.substring(segStart, nl), x, y, anchor);
                y += lineHeight;
                maxLines--;
            }
            // When nl is -1 this gives 1, but the loop ends anyway because nl is negative.
            segStart = nl + 2;
            lineIndex++;
        } while (nl >= 0 && maxLines > 0);
    }

    /**
     * Opens the store without creating it and returns one record's bytes, or null if the store or
     * the record cannot be read; the store is closed only when opening succeeded.
     */
    public final byte[] readRecord(int recordId) {
        byte b[] = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("GoGoStone", false);
            try {
                b = rs.getRecord(recordId);
            } catch (Exception ex) {
                System.out.println((new StringBuffer()).append("load rec error ").append(ex).toString());
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("load data ").append(recordId).append(" error ").append(ex).toString());
        }
        return b;
    }

    /**
     * Writes record recordId and pads the store with copies of data when it has fewer records. The
     * enumeration counts existing records: each of the first recordId - 1 positions either
     * consumes one or, once they run out, adds a padding record. If a record remains at position
     * recordId, setRecord overwrites it by id, which relies on ids running 1, 2, 3 without gaps;
     * otherwise a new record is added. With 3 records, writing 9 adds ids 4 to 8 as padding and 9
     * as the data.
     */
    public final void writeRecord(int recordId, byte data[]) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            re = (rs = RecordStore.openRecordStore("GoGoStone", true)).enumerateRecords(null, null, false);
            for (int i = 1; i < recordId; i++)
                if (re.hasNextElement())
                    re.nextRecord();
                else
                    rs.addRecord(data, 0, data.length);

            if (re.hasNextElement()) {
                rs.setRecord(recordId, data, 0, data.length);
            } else {
                recordId = rs.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("save data ").append(recordId).append(" error ").append(ex).toString());
        } finally {
            // Releases the enumeration before closing the store; if the open failed, rs is null
            // and the exception thrown here is ignored.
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
     * Fills the full 176x208 area; callers narrow it with setClip first when only the menu panel
     * should clear.
     */
    public static final void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Clears Game's per-stage static flags, including the three slot arrays and the direction and
     * fire latches, before play begins. When a continue was requested, the saved digits are
     * applied to instance.gameScene, which must already be the newly created Game, and the request
     * is consumed.
     */
    public final void resetFlags() {
        for (int i = 0; i < 3; i++) {
            Game.slotActive[i] = false;
            Game.slotHit[i] = false;
            Game.slotDone[i] = false;
        }

        Game.cleared = false;
        Game.entering = true;
        Game.hurt = false;
        Game.paused = false;
        if (pendingLoad) {
            instance.gameScene.livesOnes = savedStage;
            instance.gameScene.livesTens = savedRating;
            pendingLoad = false;
        }
        GameState.finished = false;
        Game.leftPressed = false;
        Game.rightPressed = false;
        Game.firePressed = false;
    }

    /**
     * Tallies the cleared stage in four phases, drawing digits from hudSprites frames 40 to 49 at
     * one step per frame. Lives count up from 0 until the shown value passes clearTarget: 12 lives
     * show 0 to 12 over 13 frames, and the phase ends when the counter reaches 13. Score then
     * counts the same way with a hundreds digit. Phase 3 blinks a prompt and then takes any key.
     */
    public final void drawStageCleared(Graphics g) {
        switch (clearPhase) {
            default:
                return;

            case 0: // '\0'
                // The scene and the stage title are drawn only on the first of the five phase-0
                // frames.
                if (clearTimer == 5) {
                    fillBackground(g, 0);
                    gameScene.posX = 480 * 64;
                    gameScene.posY = 560 * 64;
                    gameScene.setFrame(0);
                    gameScene.draw(g, 0, 0);
                    g.setColor(255, 204, 0);
                    g.setFont(Font.getFont(0, 1, 16));
                    g.drawString((new StringBuffer()).append(" \u5173  \u5361 :").append(currentStage + 1).toString(), 75, 28, 33);
                }
                if (--clearTimer <= 0) {
                    // Lives are kept as two digit fields; tens 1 and ones 2 give a target of 12.
                    clearTarget = gameScene.livesTens * 10 + gameScene.livesOnes;
                    tensShown = 0;
                    onesShown = 0;
                    GameState.hudSprites.drawFrame(g, 26, 0x2d, 0x11, 0, 0);
                    clearPhase = 1;
                    clearTimer = 5;
                }
                return;

            case 1: // '\001'
                // Carry: ten ones become one tens step before the digit is drawn.
                if (onesShown > 9) {
                    onesShown = 0;
                    tensShown++;
                }
                g.setColor(0);
                g.fillRect(90, 45, 38, 20);
                GameState.hudSprites.drawFrame(g, 90, 45, onesShown + 40, 0, 0);
                onesShown++;
                if (tensShown != 0)
                    GameState.hudSprites.drawFrame(g, 80, 45, tensShown + 40, 0, 0);
                if (tensShown * 10 + onesShown > clearTarget) {
                    onesShown = 0;
                    tensShown = 0;
                    scoreShown = 0;
                    scoreTarget = gameScene.scoreHundreds * 100 + gameScene.scoreTens * 10 + gameScene.scoreOnes;
                    GameState.hudSprites.drawFrame(g, 26, 0x46, 5, 0, 0);
                    clearPhase = 2;
                    return;
                }
                return;

            case 2: // '\002'
                if (onesShown > 9) {
                    onesShown = 0;
                    tensShown++;
                }
                g.setColor(0);
                g.fillRect(70, 70, 38, 20);
                GameState.hudSprites.drawFrame(g, 90, 70, onesShown + 40, 0, 0);
                onesShown++;
                if (tensShown != 0 || scoreShown != 0) {
                    // Carry into the hundreds digit, checked only once the tens digit is in use.
                    if (tensShown > 9) {
                        tensShown = 0;
                        scoreShown++;
                    }
                    GameState.hudSprites.drawFrame(g, 80, 70, tensShown + 40, 0, 0);
                }
                if (scoreShown != 0)
                    GameState.hudSprites.drawFrame(g, 70, 70, scoreShown + 40, 0, 0);
                if (scoreShown * 100 + tensShown * 10 + onesShown > scoreTarget) {
                    if (Game.perfect) {
                        g.setColor(255, 204, 0);
                        g.drawString(" \u8bc4 \u4ef7 : \u4f18\u79c0 ", 67, 0x5f, 33);
                        Game.perfect = false;
                    } else {
                        g.setColor(255, 204, 0);
                        g.drawString(" \u8bc4 \u4ef7 : \u826f\u597d ", 67, 0x5f, 33);
                    }
                    clearPhase = 3;
                    // Discards keys pressed during the tally, so only a press after the prompt
                    // appears advances.
                    clearKeys();
                }
                return;

            case 3: // '\003'
                // The prompt is hidden on every fifth tick, which makes it blink.
                if (tickCount % 5L != 0L) {
                    g.setColor(255, 0, 0);
                    g.drawString(" \u6309\u4efb\u610f\u952e\u7ee7\u7eed ", 67, 0x73, 33);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 102, 128, 15);
                }
                // clearTimer was left at 5 by phase 0, so the prompt shows for five frames before
                // keys are read.
                if (clearTimer != 0) {
                    clearTimer--;
                    return;
                }
                break;
        }
        int key;
        if ((key = pollKey()) != 0) {
            clearTimer = 5;
            clearPhase = 0;
            // Advancing past the last stage index, 7, leads to the ending instead of another load.
            currentStage++;
            if (currentStage <= 7) {
                loadStep = 0;
                state = 2;
            } else {
                int allCleared = 1;
                // resultKind 1 requires byte 1 of all eight level records to be nonzero.
                for (int i = 1; i < 9; i++) {
                    byte b[];
                    if ((b = readRecord(i))[1] == 0) {
                        allCleared = 0;
                        break;
                    }
                }

                state = 11;
                resultPhase = 0;
                resultTimer = 10;
                needsRedraw = true;
                if (allCleared != 0)
                    resultKind = 1;
                else
                    resultKind = 2;
            }
        }
    }

    /**
     * Draws the framed background once, then the failure message, and sets gameOver so paint stops
     * calling this and counts down to the menu instead.
     */
    public final void drawGameOver(Graphics g) {
        if (needsRedraw) {
            g.setClip(0, 0, screenWidth, screenHeight);
            fillBackground(g, 0);
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(frameImage, 0, 108, 20);
            needsRedraw = false;
        }
        g.setColor(255, 204, 0);
        g.setClip(0, 42, 128, 66);
        g.setFont(Font.getFont(0, 1, 8));
        g.drawString("\u6e38 \u620f \u5931 \u8d25", 64, 74, 33);
        gameOver = true;
    }

    /**
     * Marks currentStage as completed in record currentStage + 1 as {1, perfect flag}; stage
     * indexes outside 0 to 7 are not written.
     */
    public final void saveLevel() {
        try {
            byte d[] = new byte[2];
            d[0] = 1;
            if (Game.perfect)
                d[1] = 1;
            else
                d[1] = 0;
            if (currentStage >= 0 && currentStage <= 7)
                writeRecord(currentStage + 1, d);
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("GameScreen saveSlecet():").append(ex).toString());
        }
    }

    /**
     * Writes record 9 as {currentStage + 1, lives as tens * 10 + ones, sound flag}; stage index 2
     * with 2 tens and 3 ones and sound on stores {3, 23, 1}.
     */
    public final void saveContinue2() {
        try {
            byte[] bArr;
            (bArr = new byte[3])[0] = (byte) (currentStage + 1);
            bArr[1] = (byte) (gameScene.livesTens * 10 + gameScene.livesOnes);
            bArr[2] = soundEnabled ? (byte) 1 : 0;
            writeRecord(9, bArr);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("GameScreen saveContinue():").append(e).toString());
        }
    }

    /**
     * On first run, with no records, seeds records 1 to 8 with {0, 0} and record 9 with {-1, 3,
     * 1}: no continue point, a lives value of 3 and sound on. Otherwise it restores the sound flag
     * and the menu label from byte 2 of record 9.
     */
    public final void initRecordStore() {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("GoGoStone", true)).getNumRecords() == 0) {
                byte[] data = {0, 0};
                for (int i = 1; i < 9; i++)
                    writeRecord(i, data);
                byte d[] = {-1, 3, 1};
                writeRecord(9, d);
                menuLabels[2] = "\u58f0\u97f3\u6a21\u5f0f: \u5f00";
                soundEnabled = true;
            } else {
                byte[] k;
                if ((k = readRecord(9))[2] == 1) {
                    soundEnabled = true;
                    menuLabels[2] = "\u58f0\u97f3\u6a21\u5f0f: \u5f00";
                } else {
                    soundEnabled = false;
                    menuLabels[2] = "\u58f0\u97f3\u6a21\u5f0f: \u5173";
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("GameScreen starRMS:").append(e).toString());
        }
    }

    /**
     * With a save, reads record 9 and uses byte 0 directly as the stage index, with values above 7
     * falling back to 0. Byte 1 is split into its ones digit (savedStage) and tens digit
     * (savedRating), so 23 gives 3 and 2; resetFlags applies them after the stage loads. Without a
     * save, it shows a message for saveRetries frames and then returns to the menu.
     */
    public final void loadContinue(Graphics g) {
        try {
            if (hasSave) {
                byte data[] = instance.readRecord(9);
                currentStage = data[0];
                if (currentStage > 7)
                    currentStage = 0;
                savedStage = data[1] % 10;
                savedRating = data[1] / 10;
                pendingLoad = true;
                loadStep = 0;
                state = 2;
            } else {
                saveRetries--;
                g.setClip(0, 42, 128, 66);
                fillBackground(g, 0);
                g.setColor(255, 204, 0);
                g.drawString(" \u6ca1\u6709\u5b58\u6863\u8bb0\u5f55!!! ", 64, 74, 33);
                if (saveRetries <= 0)
                    state = 4;
            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append(" GameScreen load()").append(ex).toString());
        }
    }

    /**
     * Animates one 3-pixel frame of a menu scroll. Going forward, the list rises from y 62; at y
     * 41, after seven frames, the window shifts left, the new last slot becomes the old last index
     * plus one (with menuCount 6, 6 wraps to 0), and the menu goes idle. Going back, the list
     * falls from 41 to 62, then the window shifts right and slot 0 becomes its old value minus
     * one, wrapping below 0 to menuCount.
     */
    public final void moveMenu(Graphics g) {
        try {
            if (scrollDirection == 1) {
                g.setClip(0, 42, 128, 66);
                menuY += menuStep;
                for (int i = 0; i < 4; i++) {
                    if (i == 0 && menuY <= scrollThreshold) {
                        for (int j = 0; j < 5; j++)
                            if (j < 4) {
                                menuOrder[j] = menuOrder[j + 1];
                            } else {
                                menuOrder[j] = menuOrder[j] + 1;
                                if (menuOrder[j] > menuCount)
                                    menuOrder[j] = 0;
                            }

                        menuMode = menuModeTarget;
                        menuY = 62;
                    }
                    g.setColor(0, 153, 255);
                    // The highlight passes to the incoming entry once the list has moved more than
                    // half a row, below y 50.
                    if (i + 1 == 2 && menuY - 41 > 9)
                        g.setColor(255, 204, 0);
                    else if (i + 1 == 3 && menuY - 41 <= 9)
                        g.setColor(255, 204, 0);
                    g.drawString(menuLabels[menuOrder[i + 1]], 64, menuY + i * 20, 33);
                }

            } else if (scrollDirection == 2) {
                g.setClip(0, 42, 128, 66);
                menuY += menuStep;
                for (int i = 0; i < 4; i++) {
                    if (i == 0 && menuY - 41 >= 21) {
                        for (int j = 4; j >= 0; j--)
                            if (j != 0) {
                                menuOrder[j] = menuOrder[j - 1];
                            } else {
                                menuOrder[j] = menuOrder[j] - 1;
                                if (menuOrder[j] < 0)
                                    menuOrder[j] = menuCount;
                            }

                        menuMode = menuModeTarget;
                        menuY = 62;
                    }
                    g.setColor(0, 153, 255);
                    if (i == 2 && menuY - 42 < 9)
                        g.setColor(255, 204, 0);
                    else if (i == 1 && menuY - 42 >= 9)
                        g.setColor(255, 204, 0);
                    // Mid-scroll, drawing starts one slot earlier so the entry entering from above
                    // is visible.
                    if (menuMode == menuModeTarget)
                        g.drawString(menuLabels[menuOrder[i + 1]], 64, menuY + i * 20, 33);
                    else
                        g.drawString(menuLabels[menuOrder[i]], 64, menuY + i * 20, 33);
                }

            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append(" GameScreen GameMenuMove:").append(ex).toString());
        }
    }

    /**
     * Ending sequence in four phases. Phase 0 restores the six-entry menu rotation, shows the
     * closing banner for resultTimer frames and loads text entry 2 or 3 by resultKind. Phase 1
     * scrolls the text up from y 108 until its end leaves the panel, then kind 2 shows a closing
     * message and kind 1 the final image. Phase 2 waits resultTimer frames, and phase 3 returns to
     * the menu.
     */
    public final void drawResult(Graphics g) {
        try {
            // Holding down makes textSpeed 2 more negative each frame, -3, -5, -7 and so on, so
            // the text speeds up; releasing resets it to -1.
            if (lastKey == 8 || lastKey == 0x4000)
                textSpeed = textSpeed - 2;
            else
                textSpeed = -1;
            switch (resultPhase) {
                case 0: // '\0'
                    instance.menuCount = 6;
                    instance.menuOrder[0] = 5;
                    instance.menuOrder[1] = 6;
                    instance.menuOrder[2] = 0;
                    instance.menuOrder[3] = 1;
                    instance.menuOrder[4] = 2;
                    g.setClip(0, 42, 128, 66);
                    fillBackground(g, 0);
                    g.setColor(255, 204, 0);
                    g.setFont(Font.getFont(0, 1, 16));
                    g.drawString(" \u606d \u559c \u901a \u5173 ", 64, 70, 33);
                    resultTimer--;
                    if (resultTimer <= 0) {
                        if (resultKind == 2)
                            resultText = loadText(2, "/res/g.bin");
                        if (resultKind == 1)
                            resultText = loadText(3, "/res/g.bin");
                        resultPhase = 1;
                        textSpeed = -1;
                        textY = 108;
                    }
                    return;

                case 1: // '\001'
                    g.setClip(0, 42, 128, 66);
                    fillBackground(g, 0);
                    if (resultKind == 2)
                        drawWrappedText(g, resultText, 0, textY, 15, 0, 10, 39423);
                    if (resultKind == 1)
                        drawWrappedText(g, resultText, 0, textY, 15, 0, 11, 39423);
                    textY += textSpeed;
                    // Kind 2 ends once textY drops below -108, when 150 pixels of text have passed
                    // the panel top at 42.
                    if (resultKind == 2 && textY + 150 < 42) {
                        fillBackground(g, 0);
                        g.setColor(255, 204, 0);
                        g.setFont(Font.getFont(0, 1, 16));
                        g.drawString(" \u611f \u8c22 \u60a8 \u7684 \u652f \u6301 ", 64, 70, 33);
                        g.drawString("   \u795d \u60a8 \u6109 \u5feb ", 64, 90, 33);
                        resultTimer = 20;
                        resultPhase = 2;
                    }
                    if (resultKind == 1 && textY + 165 < 42) {
                        resultImage = loadImage(9, "/res/t.bin");
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(resultImage, 0, 0, 20);
                        resultTimer = 30;
                        resultPhase = 2;
                    }
                    return;

                case 2: // '\002'
                    resultTimer--;
                    if (resultTimer <= 0)
                        resultPhase = 3;
                    // Requested every frame, but while sound 8 is still playing playSound drops
                    // the repeat, because no priority rule lets 8 be interrupted.
                    if (resultKind == 1)
                        playSound(8, 0xff);
                    return;

                case 3: // '\003'
                    needsRedraw = true;
                    state = 4;
                    return;
            }
        } catch (Exception ex) {
            System.out.println(11);
        }
    }

    /**
     * Loads text entry 4 on the first frame, then scrolls it up from y 158 like the ending text,
     * speeding up while down is held. When creditsY + 225 falls below the panel top, that is
     * creditsY below -183, it starts loading stage 0, so this scroller leads straight into a new
     * game.
     */
    public final void drawCredits(Graphics g) {
        if (lastKey == 8 || lastKey == 0x4000)
            creditsSpeed = creditsSpeed - 2;
        else
            creditsSpeed = -1;
        switch (creditsPhase) {
            case 0: // '\0'
                creditsText = loadText(4, "/res/g.bin");
                creditsPhase = 1;
                creditsY = 158;
                creditsSpeed = -1;
                return;

            case 1: // '\001'
                g.setClip(0, 42, 128, 66);
                fillBackground(g, 0);
                creditsY += creditsSpeed;
                drawWrappedText(g, creditsText, 0, creditsY, 15, 0, 15, 39423);
                if (creditsY + 225 < 42) {
                    fillBackground(g, 0);
                    currentStage = 0;
                    loadStep = 0;
                    state = 2;
                }
                break;
        }
    }
}
