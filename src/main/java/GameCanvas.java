import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameCanvas extends Canvas implements Runnable {
    // Resource handles
    static int textFontHandle; // textfont.dat
    static int logoHandle; // logo.dat
    static int optionsHandle; // options.dat
    static int iconsHandle; // icons.dat
    static int catHandle; // cat.dat
    static int backgroundHandle; // background.dat
    static int statusHandle; // status.dat
    static int heartsHandle; // hearts.dat
    static int selectHandle; // select.dat
    static int tvAdsHandle; // tv_ads.dat

    // Sprite indices
    static int logoSprite; // logo.frm
    static int optionsSprite; // options.frm
    static int iconsSprite; // icons.frm
    static int catSprite; // cat_boy.frm / cat_girl.frm
    static int backgroundSprite; // background.frm
    static int statusSprite; // status.frm
    static int heartsSprite; // hearts.frm
    static int selectMenuA; // select.frm (palette index 0)
    static int selectMenuC; // select.frm (palette index 1)
    static int selectMenuB; // select.frm (palette index 0)
    static int selectMenuD; // select.frm (palette index 1)
    static int selectMenuE; // select.frm (palette index 0)
    static int tvAdsSprite; // tv_ads.frm

    // Font indices
    static int textFont; // textfont.fnt

    // Sound indices
    static int titleSound;
    static int genderSelectSound;
    static int genderChangeSound;

    static short crySound;
    static short eatSound;
    static short jumpDownSound;
    static short ballSound;
    static short pillSound;
    static short saynoSound;
    static short saynoSadSound;
    static short shockedSound;
    static short sleepSound;
    static short swimSound;
    static short statsRiseSound;
    static short miceSound;

    private static MainMIDlet midlet;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;

    // Frame timing
    private static int targetFps = 20;
    private static int frameMillis = 1000 / targetFps;
    private static long frameStart;

    public static int state = 0;
    public static int nextState = 0;
    private static Graphics paintGraphics;
    private static Graphics currentGraphics;
    public static int gameAction = 0;
    public static int releasedAction = 0;
    public static int keyCode = 0;
    public static int releasedKeyCode = 0;
    private static int frameCount = 0;
    private static volatile boolean paused = false;

    private static boolean running = true;
    private static Thread gameThread;

    private static final Random random = new Random();
    private static StringBuffer nameBuffer = new StringBuffer();

    private static int subState;
    private static int scratchU;
    private static int counter;
    private static int scratchW;
    private static long stateTime;
    private static int drawIndex;
    private static int spriteX;
    private static int spriteY;
    private static int spriteWidth;
    private static int spriteHeight;
    private static Image splashImage;

    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    private static Pet cat;
    private static Sprite roomSprite;
    private static Sprite tvSprite;
    public static Image backBuffer;
    public static boolean busy;
    public static short cursorX;
    public static short cursorY;
    public static char pendingChar;
    public static boolean charPending;
    public static int pendingKey;
    public static int charIndex;
    public static boolean nameConfirmed;
    public static boolean animationDone;
    public static boolean optionOn;
    public static boolean feedPending;
    public static byte genderCode;
    public static boolean tvMoving;
    public static boolean nightMode;
    // Internal text-entry tables used by the character picker.
    private static final int[] keyCodes = {KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_POUND, KEY_STAR};
    private static final char[][] keyChars = {{'0', '0'}, {'1', '@', ',', '.', '!', '?', '-', '_'}, {'2', 'A', 'B', 'C', 'a', 'b', 'c'}, {'3', 'D', 'E', 'F', 'd', 'e', 'f'}, {'4', 'G', 'H', 'I', 'g', 'h', 'i'}, {'5', 'J', 'K', 'L', 'j', 'k', 'l'}, {'6', 'M', 'N', 'O', 'm', 'n', 'o'}, {'7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's'},
            {'8', 'T', 'U', 'V', 't', 'u', 'v'}, {'9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z'}, {' ', ' '}, {' ', ' '}};
    private static final int[] charGroupLengths = {keyChars[0].length, keyChars[1].length, keyChars[2].length, keyChars[3].length, keyChars[4].length, keyChars[5].length, keyChars[6].length, keyChars[7].length, keyChars[8].length,
            keyChars[9].length, keyChars[10].length, keyChars[11].length};

    // Transition animation
    private static byte transitionPhase;
    private static byte[] columnHeights;
    private static int transitionDelay = 100;
    private static int fillColor;
    private static Image transitionImage;
    private static short transitionX;
    private static short transitionY;
    private static Sprite[] transitionSprites;
    private static boolean transitionActive;
    private static StringBuffer tempBuffer = new StringBuffer();
    private static boolean hasSave;
    private static boolean loadSavedGame;
    private static boolean resetGame;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int cueFlag;
    // Menu and text data
    static int[][] textLayouts = {{1, -1, 4, 0, 3, 65540, 6, 65541, 7}, new int[0], {2, -1, 5, 4, 3, 5, 3, 6},
            {2, -1, 6, 12, 13, 14, 3, 65546, 59, 65547, 60},
            {2, 0, 3, 131073, 2, 8, 9, 2, 131074, 2, 8, 9, 12, 65543, -1}};
    // Script interpreter
    private static byte pendingMode;
    private static boolean scriptPlaying;
    private static int scriptIndex = 0;
    private static byte scriptCommand;
    private static boolean scriptWaiting;
    private static boolean scriptLoop;
    private static String[] dialogTexts;
    private static short dialogIndex;
    private static byte[] script = {14, 1, 14, 70, 15, 1, 45, 15, 1, 45, 14, 3, 15, 14, 70, 1, 45, 14, 2, 15, 14, 70, 1,
            45, 14, 4, 15, 14, 70, 1, 45, 14, 2, 14, 12, 15, 14, 70, 1, 45, 14, 3, 15, 14, 70, 12, 1, 15, 12, 1, 15, 12,
            1, 15, 12, 1, 15, 13, 1, 15, 13, 1, 15, 13, 1, 15, 15, 1, 45, 16, 1, 15, 12, 1, 15, 12, 1, 15, 15, 1, 45,
            14, 41, 15, 14, 70, 1, 45, 14, 3, 13, 1, 15, 16, 1, 15, 13, 1, 15, 15, 14, 70, 16, 1, 15, 12, 1, 15, 12, 1,
            15, 12, 1, 15, 15, 1, 45, 15, 1, 45, 14, 52, 13, 1, 15, 13, 1, 15, 16, 1, 15, 12, 1, 15, 12, 1, 15, 15, 14,
            70, 1, 45, 14, 1, 16, 1, 15, 12, 1, 15, 12, 1, 15, 14, 45, 14, 1, 1, 30, 15, 14, 70, 1, 45, 14, 1, 15, 14,
            56, 14, 1, 13, 1, 15, 16, 12, 1, 15, 12, 1, 15, 12, 14, 2, 15, 14, 70, 1, 45, 15, 1, 45, 14, 1, 13, 1, 15,
            13, 1, 15, 15, 14, 70, 1, 45, 15, 1, 45, 14, 1, 12, 1, 15, 14, 20, 14, 1, 15, 14, 70, 1, 45, 14, 1, 1, 25,
            15, 14, 70, 1, 60, 14, 3, 1, 25};
    static boolean initialized;
    static boolean needsRedraw = true;
    // Menu navigation state
    private static int savedMenuIndex;
    private static int menuPage;
    private static int menuIndex;
    private static int blinkRepeats = 2;
    private static int blinkCount = 0;
    static byte loadPercent;
    static int lineColor = -65451;
    private static String headerText;
    private static String[] labels;
    private static byte[] labelTypes;
    private static String[][] optionLabels;
    private static byte[] optionFlags;
    private static byte[] optionValues;
    public static byte[] saveData;
    private static int spriteSlots = 15;
    private static Sprite[] sprites = new Sprite[spriteSlots];
    public static boolean skipIntro = false;

    public GameCanvas(MainMIDlet app) {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        System.out.println("Screen_Size: " + screenWidth + "x" + screenHeight);
        midlet = app;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        state = 0;
        random.setSeed(System.currentTimeMillis());
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void run() {
        while (running) {
            if (!paused) {
                frameStart = System.currentTimeMillis();
                frameCount++;
                updateState();
                flushRepaint();
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() - frameStart < frameMillis);
            }
        }
        SoundManager.releaseAll();
        midlet.quit();
    }

    public void paint(Graphics graphics) {
        paintGraphics = graphics;
        currentGraphics = graphics;
        renderState();
    }

    // Per-frame logic, called from run()
    private void updateState() {
        switch (state) {
            case 0:
                if (!initialized) {
                    SpriteDecoder.initDataSlots(20);
                    SpriteDecoder.initImageSlots(20);
                    TextRenderer.allocateFonts(8);
                    SoundManager.enabled = true;
                    SoundManager.allocate(15);
                    initialized = true;
                }
                break;
            case 1:
                loadPercent = 20;
                flushRepaint();
                hasSave = loadGame();
                if (hasSave && saveData[19] == 1) {
                    genderCode = 1;
                }
                loadPercent = 40;
                flushRepaint();
                TextRenderer.loadTextData(1, SoundManager.readResource("/COM.bin"));
                textFontHandle = SpriteDecoder.loadSprite(openResource("/textfont.dat"), false);
                loadPercent = 80;
                flushRepaint();
                textFont = TextRenderer.loadFont(textFontHandle, openResource("/textfont.fnt"), -1, -1, 134221550);
                loadPercent = 90;
                flushRepaint();

                loadPercent = 95;
                flushRepaint();
                splashImage = SpriteDecoder.loadResourceImage("lb.png");
                loadPercent = 99;
                flushRepaint();
                loadPercent = 99;
                flushRepaint();
                loadPercent = 99;
                flushRepaint();
                loadPercent = 100;
                flushRepaint();
                stateTime = System.currentTimeMillis();
                break;
            case 4: {
                loadPercent = 10;
                flushRepaint();
                heartsHandle = SpriteDecoder.loadSprite(openResource("/hearts.dat"), false);
                heartsSprite = SpriteDecoder.createSprite(heartsHandle, true, false, openResource("/hearts.frm"));
                SpriteDecoder.clearDataSlot(heartsHandle);
                loadPercent = 50;
                flushRepaint();
                optionsHandle = SpriteDecoder.loadSprite(openResource("/options.dat"), false);
                loadPercent = 60;
                flushRepaint();
                optionsSprite = SpriteDecoder.createSprite(optionsHandle, true, false, openResource("/options.frm"));
                SpriteDecoder.clearDataSlot(optionsHandle);
                loadPercent = 70;
                flushRepaint();
                logoHandle = SpriteDecoder.loadSprite(openResource("/logo.dat"), false);
                logoSprite = SpriteDecoder.createSprite(logoHandle, true, false, openResource("/logo.frm"));
                SpriteDecoder.clearDataSlot(logoHandle);
                // Create back buffer for the scrolling title screen
                backBuffer = Image.createImage(screenWidth + SpriteDecoder.frameImages[heartsSprite][0].getWidth(), screenHeight + SpriteDecoder.frameImages[heartsSprite][0].getHeight());
                Graphics graphics = backBuffer.getGraphics();
                SpriteDecoder.drawFrameParts(heartsSprite, 2, 0, 0, graphics); // Render the heart background once to back buffer
                loadPercent = 90;
                flushRepaint();
                titleSound = SoundManager.load("t", (byte) 2, 20, 1, false);
                TextRenderer.loadTextData(2, SoundManager.readResource("/MI.bin"));
                loadPercent = 99;
                flushRepaint();
                loadPercent = 100;
                flushRepaint();
                counter = 0;
                addSprite(sprites, new Sprite(0, optionsSprite, 0, 0, 0, 0));
                addSprite(sprites, new Sprite(0, optionsSprite, 1, 0, 0, 0));
                addSprite(sprites, new Sprite(0, optionsSprite, 2, 0, 0, 0));
                addSprite(sprites, new Sprite(0, logoSprite, 0, 0, 0, 0));
                addSprite(sprites, new Sprite(0, logoSprite, 1, 0, 0, 0));
                addSprite(sprites, new Sprite(0, optionsSprite, 3, 0, 0, 0));
                break;
            }
            case 6:
                transitionActive = true;
                SpriteDecoder.clearTouchAreas();
                releasedKeyCode = 0;
                keyCode = 0;
                releasedAction = 0;
                gameAction = 0;
                SoundManager.enabled = true;
                state = 4;
                nextState = 15;
                break;
            case 7:
                transitionActive = true;
                SpriteDecoder.clearTouchAreas();
                releasedKeyCode = 0;
                keyCode = 0;
                releasedAction = 0;
                gameAction = 0;
                SoundManager.enabled = false;
                state = 4;
                nextState = 15;
                break;
            case 9:
                hideSprites(sprites);
                SpriteDecoder.clearTouchAreas();
                TextRenderer.currentFont = textFont;
                TextRenderer.spacingOverride = 0;
                TextRenderer.titleBgColor = 4487082;
                TextRenderer.bgColor = 8772;
                TextRenderer.frameColor = 13158;
                loadTextLayout(2);
                TextRenderer.showMenu(2, centerX, centerY, screenWidth + 20, 0, true, 4, labels, optionLabels, labelTypes, optionFlags, optionValues, 16, null, headerText, true, true, false, textFont, textFont, TextRenderer.ALIGN_CENTER);
                clearTextData();
                state = 21;
                break;
            case 11:
                hideSprites(sprites);
                SpriteDecoder.clearTouchAreas();
                TextRenderer.currentFont = textFont;
                TextRenderer.spacingOverride = 0;
                TextRenderer.selectColor = 13158;
                TextRenderer.titleBgColor = 4487082;
                TextRenderer.bgColor = 8772;
                TextRenderer.frameColor = 13158;
                TextRenderer.shadowColor = 2250120;
                loadTextLayout(4);
                // Update on/off selections based on flags.
                optionFlags[0] = (byte) (SoundManager.enabled ? 0 : 1);
                optionFlags[1] = (byte) (optionOn ? 0 : 1);
                TextRenderer.showMenu(4, centerX, centerY, screenWidth - screenWidth / 10, 0, true, 4, labels, optionLabels, labelTypes, optionFlags, optionValues, 6, null, headerText, true, true, false, textFont, textFont, TextRenderer.ALIGN_CENTER);
                clearTextData();
                state = 21;
                break;
            case 13: {
                animationDone = false;
                if (feedPending && cat.stage == 7 && (cat.frameIndex == 2 || cat.frameIndex == 3) && randomRange(1, 60) == 1) {
                    tvSprite.stop();
                    tvSprite.setPose(4, 0, 0);
                    tvSprite.start();
                    cat.setStage(60);
                    cat.cleanliness -= 10;
                    cat.fatigue -= 20;
                    cat.experience -= 5;
                    cat.clampStats();
                    feedPending = false;
                    animationDone = true;
                    tvMoving = true;
                }
                if (!animationDone) {
                    if (!tvMoving) {
                        if (randomRange(1, 250) == 1 || cat.stage == 7) {
                            tvSprite.stop();
                            // start one of the TV programs
                            tvSprite.setPose(randomRange(1, SpriteDecoder.SEQ_ANIM_LEN[tvAdsSprite].length - 2), 0, 0);
                            tvSprite.start();
                            tvMoving = true;
                        }
                    } else if (tvSprite.stopped) {
                        int roll = randomRange(1, 10);
                        if (roll > 5 && cat.stage != 7) {
                            if (roll > 5) {
                                tvSprite.stop();
                                tvSprite.setPose(0, 0, 0);
                                tvSprite.start();
                                tvMoving = false;
                            }
                        } else {
                            tvSprite.stop();
                            // start one of the TV programs
                            tvSprite.setPose(randomRange(1, SpriteDecoder.SEQ_ANIM_LEN[tvAdsSprite].length - 2), 0, 0);
                            tvSprite.start();
                        }
                    }
                }

                // Day/night cycle and palette swap
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                Graphics graphics = backBuffer.getGraphics();
                if (nightMode && hour >= 6 && hour < 18) {
                    nightMode = false;
                    SpriteDecoder.setPaletteIndex(backgroundHandle, 0);
                    SpriteDecoder.clearSlot(backgroundSprite, true);
                    SpriteDecoder.prepareSprite(backgroundSprite, false);
                    SpriteDecoder.drawSequenceFrame(backgroundSprite, 0, 0, 0, 0, graphics);
                    if (optionOn) {
                        feedPending = true;
                    }
                } else if (!nightMode && (hour < 6 || hour >= 18)) {
                    nightMode = true;
                    SpriteDecoder.setPaletteIndex(backgroundHandle, 1);
                    SpriteDecoder.clearSlot(backgroundSprite, true);
                    SpriteDecoder.prepareSprite(backgroundSprite, false);
                    SpriteDecoder.drawSequenceFrame(backgroundSprite, 1, 0, 0, 0, graphics);
                }

                cat.update();
                if (cat.busyEnded) {
                    busy = false;
                    saveData = cat.serialize();
                }

                if (cat.stage == 21 && cat.frameIndex == 4) {
                    busy = false;
                }
                if (!busy) {
                    // Touch hotspots report 1000 + icon index as the game action.
                    if (gameAction >= 1000 && (menuPage == 0 || menuPage > 0 && gameAction != 1000)) {
                        if (menuIndex == gameAction - 1000) {
                            gameAction = Canvas.FIRE;
                        } else {
                            menuIndex = gameAction - 1000;
                            gameAction = 0;
                            keyCode = 0;
                            releasedAction = 0;
                            releasedKeyCode = 0;
                        }
                    }
                    if (gameAction == Canvas.RIGHT) {
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        menuIndex++;
                        menuIndex %= 7;
                        if (menuPage > 0 && menuIndex == 0) {
                            menuIndex = 1;
                        }
                    }
                    if (gameAction == Canvas.LEFT) {
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        menuIndex--;
                        if (menuPage > 0 && menuIndex < 1) {
                            menuIndex = 6;
                        } else if (menuPage == 0 && menuIndex < 0) {
                            menuIndex = 6;
                        }
                    }

                    if (gameAction == Canvas.FIRE) {
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        handleMenuSelect();
                    }
                }
                break;
            }
            case 15:
                TextRenderer.currentFont = textFont;
                transitionSprites = sprites;
                transitionImage = backBuffer;
                state = 20;
                nextState = 5;
                // Initialize scrolling
                bgOffsetX = -(SpriteDecoder.frameImages[heartsSprite][0].getWidth() - 1);
                bgOffsetY = 0;
                transitionX = (short) bgOffsetX;
                transitionY = (short) bgOffsetY;
                menuIndex = 0;
                savedMenuIndex = 0;
                SpriteDecoder.setTouchArea(0, screenWidth - centerX / 2, centerY, centerX / 2 - 1, centerY, Canvas.RIGHT);
                SpriteDecoder.setTouchArea(1, 0, centerY, centerX / 2 - 1, centerY, Canvas.LEFT);
                SpriteDecoder.setTouchArea(2, centerX / 2, centerY, centerX - 1, centerY, Canvas.FIRE);
                gameAction = 0;
                keyCode = 0;
                releasedAction = 0;
                releasedKeyCode = 0;
                break;
            case 16:
                pendingMode = 0;
                SpriteDecoder.clearSlot(optionsSprite, false);
                SoundManager.release(titleSound);
                clearSprites(sprites);
                SpriteDecoder.clearTouchAreas();
                if (!resetGame) {
                    TextRenderer.setTextMode(2);
                }
                loadPercent = 0;
                if (loadSavedGame || resetGame) {
                    SpriteDecoder.clearSlot(logoSprite, false);
                    state = 19;
                    genderSelectSound = SoundManager.load("genderselect", (byte) 1, 1, 1, true);
                    nextState = 25;
                } else {
                    // A new game goes through gender selection first.
                    state = 19;
                    nextState = 55;
                }
                break;
            case 25: {
                loadPercent = 20;
                flushRepaint();
                backgroundHandle = SpriteDecoder.loadSprite(openResource("/background.dat"), false);
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                Graphics graphics = backBuffer.getGraphics();
                if (hour >= 6 && hour < 18 || resetGame) {
                    nightMode = false;
                    backgroundSprite = SpriteDecoder.createSprite(backgroundHandle, true, false, openResource("/background.frm"));
                    SpriteDecoder.drawSequenceFrame(backgroundSprite, 0, 0, 0, 0, graphics);
                } else {
                    nightMode = true;
                    SpriteDecoder.setPaletteIndex(backgroundHandle, 1);
                    backgroundSprite = SpriteDecoder.createSprite(backgroundHandle, true, false, openResource("/background.frm"));
                    SpriteDecoder.drawSequenceFrame(backgroundSprite, 1, 0, 0, 0, graphics);
                }
                loadPercent = 30;
                flushRepaint();
                // Load sound effect IDs.
                eatSound = (short) SoundManager.load("eat", (byte) 0, 1, 1, true);
                miceSound = (short) SoundManager.load("mice", (byte) 1, 1, 1, true);
                jumpDownSound = (short) SoundManager.load("jumpdown", (byte) 1, 1, 1, true);
                ballSound = (short) SoundManager.load("ball", (byte) 1, 1, 1, true);
                crySound = (short) SoundManager.load("cry", (byte) 1, 1, 1, true);
                pillSound = (short) SoundManager.load("pill", (byte) 0, 1, 1, true);
                saynoSound = (short) SoundManager.load("sayno", (byte) 1, 1, 1, true);
                saynoSadSound = (short) SoundManager.load("saynosad", (byte) 1, 1, 1, true);
                shockedSound = (short) SoundManager.load("shocked", (byte) 1, 1, 1, true);
                sleepSound = (short) SoundManager.load("sleep", (byte) 0, 5, 1, true);
                swimSound = (short) SoundManager.load("swim", (byte) 0, 1, 1, true);
                statsRiseSound = (short) SoundManager.load("statsrise", (byte) 1, 1, 1, true);
                loadPercent = 50;
                flushRepaint();
                iconsHandle = SpriteDecoder.loadSprite(openResource("/icons.dat"), false);
                iconsSprite = SpriteDecoder.createSprite(iconsHandle, true, false, openResource("/icons.frm"));
                SpriteDecoder.clearDataSlot(iconsHandle);
                loadPercent = 60;
                flushRepaint();
                catHandle = SpriteDecoder.loadSprite(openResource("/cat.dat"), false);
                if (genderCode != 0 && !resetGame) {
                    SpriteDecoder.setPaletteIndex(catHandle, 1);
                    catSprite = SpriteDecoder.createSprite(catHandle, true, false, openResource("/cat_girl.frm"));
                } else {
                    catSprite = SpriteDecoder.createSprite(catHandle, true, false, openResource("/cat_boy.frm"));
                }
                SpriteDecoder.clearDataSlot(catHandle);
                loadPercent = 70;
                flushRepaint();
                statusHandle = SpriteDecoder.loadSprite(openResource("/status.dat"), false);
                statusSprite = SpriteDecoder.createSprite(statusHandle, true, false, null);
                SpriteDecoder.readSpriteData(statusSprite, openResource("/status.frm"));
                loadPercent = 80;
                flushRepaint();
                tvAdsHandle = SpriteDecoder.loadSprite(openResource("/tv_ads.dat"), false);
                tvAdsSprite = SpriteDecoder.createSprite(tvAdsHandle, true, false, null);
                SpriteDecoder.readSpriteData(tvAdsSprite, openResource("/tv_ads.frm"));
                TextRenderer.loadTextData(0, SoundManager.readResource("/GA.bin"));
                loadPercent = 90;
                flushRepaint();
                cat = new Pet(catSprite, 1, genderCode, 0, 0);
                // Load save game, restart a game, or create a new game
                if (resetGame) {
                    resetMenu();
                    cat.reset();
                } else if (loadSavedGame) {
                    cat.deserialize(saveData);
                    loadSavedGame = false;
                } else {
                    resetMenu();
                    cat.reset();
                    saveData = cat.serialize();
                }

                loadPercent = 95;
                flushRepaint();
                roomSprite = new Sprite(0, backgroundSprite, 3, 0, 0, 0);
                tvSprite = new Sprite(0, tvAdsSprite, 0, 0, 0, 0);
                loadPercent = 99;
                flushRepaint();
                cat.renderMode = -3;
                transitionImage = backBuffer;
                state = 20;
                if (resetGame) {
                    subState = 0;
                    nextState = 42;
                } else {
                    nextState = 13;
                }
                if (resetGame) {
                    SpriteDecoder.setTouchArea(0, 0, 0, screenWidth, screenHeight, Canvas.FIRE);
                } else {
                    // Build menu icon hotspots
                    for (int slot = 0; slot < 7; slot++) {
                        spriteX = SpriteDecoder.spritepackframePoints[iconsSprite][2][slot][0] + SpriteDecoder.frameOffsets[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][slot]][0];
                        spriteY = SpriteDecoder.spritepackframePoints[iconsSprite][2][slot][1] + SpriteDecoder.frameOffsets[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][slot]][1];
                        spriteWidth = SpriteDecoder.frameImages[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][slot]].getWidth();
                        spriteHeight = SpriteDecoder.frameImages[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][slot]].getHeight();
                        SpriteDecoder.setTouchArea(slot, spriteX, spriteY, spriteWidth, spriteHeight, 1000 + slot);
                    }
                }
                break;
            }
            case 42:
                cat.advanceFrame();
                cat.applyChanges();
                if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    gameAction = 0;
                    keyCode = 0;
                    releasedAction = 0;
                    releasedKeyCode = 0;
                    subState = 2;
                }
                if (subState == 0) {
                    dialogTexts = new String[23];
                    TextRenderer.currentFont = textFont;
                    for (int i = 0; i < 23; i++) {
                        dialogTexts[i] = TextRenderer.readString(2, 15 + i);
                    }
                    dialogIndex = 0;
                    scriptIndex = 0;
                    scriptWaiting = false;
                    subState++;
                    cat.text = dialogTexts[0];
                } else if (subState == 1) {
                    // Script interpreter for the scripted sequence
                    boolean continueScript = false;
                    if (scriptIndex > script.length - 1 && !scriptWaiting) {
                        subState++;
                        break;
                    }
                    if (!scriptWaiting) {
                        scriptCommand = script[scriptIndex++];
                        if (scriptCommand != 0) {
                            scriptLoop = false;
                        } else {
                            scriptLoop = true;
                        }
                    } else {
                        scriptLoop = false;
                    }
                    while (!continueScript) {
                        if (scriptLoop && !scriptWaiting) {
                            scriptCommand = script[scriptIndex++];
                        }
                        switch (scriptCommand) {
                            case -1:
                                continueScript = true;
                                break;
                            case 0:
                                break;
                            case 1:
                                // Wait for the given number of tenths of a second
                                if (!scriptWaiting) {
                                    scriptWaiting = true;
                                    scriptPlaying = true;
                                    continueScript = true;
                                    counter = script[scriptIndex++] * 100;
                                    stateTime = System.currentTimeMillis();
                                } else {
                                    if (System.currentTimeMillis() - stateTime >= counter) {
                                        counter = 0;
                                        stateTime = System.currentTimeMillis();
                                        scriptWaiting = false;
                                        scriptPlaying = false;
                                        scriptLoop = false;
                                    }
                                }
                                break;
                            case 12:
                                menuIndex++;
                                menuIndex %= 7;
                                if (menuPage > 0 && menuIndex == 0) {
                                    menuIndex = 1;
                                }
                                break;
                            case 13:
                                menuIndex--;
                                if (menuPage > 0 && menuIndex < 1) {
                                    menuIndex = 6;
                                } else if (menuPage == 0 && menuIndex < 0) {
                                    menuIndex = 6;
                                }
                                break;
                            case 14:
                                if (scriptWaiting) {
                                    if (cat.finished) {
                                        scriptWaiting = false;
                                    }
                                } else {
                                    cat.setStage(script[scriptIndex++]);
                                    scriptWaiting = true;
                                }
                                break;
                            case 15:
                                dialogIndex++;
                                if (dialogIndex >= dialogTexts.length) {
                                    dialogIndex = (short) (dialogTexts.length - 1);
                                }
                                cat.text = dialogTexts[dialogIndex];
                                break;
                            case 16:
                                handleMenuSelect();
                                break;
                            default:
                                break;
                        }
                        if (!scriptLoop) {
                            continueScript = true;
                        }
                    }
                } else if (subState == 2 || keyCode != 0 || gameAction != 0) {
                    cueFlag = 1;
                    gameAction = 0;
                    keyCode = 0;
                    releasedAction = 0;
                    releasedKeyCode = 0;
                    state = 19;
                    nextState = 36;
                    scratchU = 0;
                    scratchW = 0;
                    counter = 0;
                    subState = 0;
                }
                break;
            case 48: {
                cat.pause();
                roomSprite.stop();
                tvSprite.stop();
                Graphics graphics = backBuffer.getGraphics();
                SpriteDecoder.drawFrameParts(heartsSprite, 2, 0, 0, graphics);
                SpriteDecoder.drawFrameParts(statusSprite, 0, 0, 0, graphics);
                // Determine coordinates for the age field from status.frm
                short statusX = SpriteDecoder.spritepackframePoints[statusSprite][1][0][0];
                short statusY = SpriteDecoder.spritepackframePoints[statusSprite][1][0][1];
                short statusHeight = SpriteDecoder.spritepackrectangles[statusSprite][3][3];
                short statusWidth = SpriteDecoder.spritepackrectangles[statusSprite][3][2];
                // draw the number of days the pet has been alive
                TextRenderer.drawGlyphs(Long.toString((System.currentTimeMillis() - cat.birthTime) / 86400000L) + " days", statusX, statusY, false, graphics);
                if (cat.wellbeing >= 20) {
                    addSprite(sprites, new Sprite(0, catSprite, 49, 0, 0, 0));
                } else {
                    addSprite(sprites, new Sprite(0, catSprite, 50, 0, 0, 0));
                }
                SpriteDecoder.clearTouchAreas();
                SpriteDecoder.setTouchArea(0, 0, 0, screenWidth, screenHeight, Canvas.FIRE);
                transitionSprites = sprites;
                transitionImage = backBuffer;
                state = 20;
                nextState = 51;
                break;
            }
            case 52: {
                Graphics graphics = backBuffer.getGraphics();
                SpriteDecoder.clearTouchAreas();
                SpriteDecoder.drawSequenceFrame(backgroundSprite, 0, 0, 0, 0, graphics);
                drawMenuIcons(graphics);
                drawMenuLabel(graphics);
                cat.paint(graphics);
                int width = SpriteDecoder.frameImages[statusSprite][31].getWidth();
                int height = SpriteDecoder.frameImages[statusSprite][31].getHeight();
                for (int col = 0; col < screenWidth / width + 1; col++) {
                    for (int row = 0; row < screenHeight / height + 1; row++) {
                        SpriteDecoder.drawFrameParts(statusSprite, 31, col * width, row * height, graphics);
                    }
                }
                int cancelX = 0;
                int cancelY = screenHeight - SpriteDecoder.bitmapHeight[statusHandle];
                int doneX = screenWidth - 3 * SpriteDecoder.bitmapWidth[statusHandle];
                int doneY = screenHeight - SpriteDecoder.bitmapHeight[statusHandle];
                SpriteDecoder.drawFrameParts(statusSprite, 4, 0, screenHeight - SpriteDecoder.bitmapHeight[statusHandle], graphics);
                SpriteDecoder.drawFrameParts(statusSprite, 4, screenWidth - 3 * SpriteDecoder.bitmapWidth[statusHandle], screenHeight - SpriteDecoder.bitmapHeight[statusHandle], graphics);
                spriteWidth = SpriteDecoder.computeBoundingBox(statusSprite, 4)[2];
                spriteHeight = SpriteDecoder.computeBoundingBox(statusSprite, 4)[3];
                SpriteDecoder.setTouchArea(0, 0, screenHeight - SpriteDecoder.bitmapHeight[statusHandle], spriteWidth, spriteHeight, 1000);
                SpriteDecoder.setTouchArea(1, screenWidth - 3 * SpriteDecoder.bitmapWidth[statusHandle], screenHeight - SpriteDecoder.bitmapHeight[statusHandle], spriteWidth, spriteHeight, 1001);
                TextRenderer.drawText("CANCEL", cancelX + SpriteDecoder.spritepackrectangles[statusSprite][4][0], cancelY + SpriteDecoder.spritepackrectangles[statusSprite][4][1], graphics, TextRenderer.ALIGN_CENTER, -1);
                TextRenderer.drawText("DONE", doneX + SpriteDecoder.spritepackrectangles[statusSprite][4][0], doneY + SpriteDecoder.spritepackrectangles[statusSprite][4][1], graphics, TextRenderer.ALIGN_CENTER, -1);
                cat.pause();
                roomSprite.stop();
                tvSprite.stop();
                addSprite(sprites, new Sprite(0, statusSprite, 0, 0, 0, 0));
                showSprites(sprites);
                state = 53;
                break;
            }
            case 55:
                loadPercent = 10;
                flushRepaint();
                selectHandle = SpriteDecoder.loadSprite(openResource("/select.dat"), false);
                loadPercent = 20;
                flushRepaint();
                genderSelectSound = SoundManager.load("genderselect", (byte) 1, 1, 1, true);
                genderChangeSound = SoundManager.load("genderchange", (byte) 1, 1, 1, true);
                loadPercent = 30;
                flushRepaint();
                selectMenuA = SpriteDecoder.createSprite(selectHandle, true, true, null);
                SpriteDecoder.readSpriteData(selectMenuA, openResource("/select.frm"));
                SpriteDecoder.decodeFrame(selectMenuA, 4);
                SpriteDecoder.decodeFrame(selectMenuA, 5);
                SpriteDecoder.decodeFrame(selectMenuA, 6);
                SpriteDecoder.decodeFrame(selectMenuA, 7);
                loadPercent = 40;
                flushRepaint();
                selectMenuB = SpriteDecoder.createSprite(selectHandle, true, true, null);
                SpriteDecoder.readSpriteData(selectMenuB, openResource("/select.frm"));
                SpriteDecoder.decodeFrame(selectMenuB, 0);
                SpriteDecoder.decodeFrame(selectMenuB, 1);
                loadPercent = 60;
                flushRepaint();
                SpriteDecoder.setPaletteIndex(selectHandle, 1);
                selectMenuC = SpriteDecoder.createSprite(selectHandle, true, true, null);
                SpriteDecoder.readSpriteData(selectMenuC, openResource("/select.frm"));
                SpriteDecoder.decodeFrame(selectMenuC, 2);
                SpriteDecoder.decodeFrame(selectMenuC, 3);
                loadPercent = 80;
                flushRepaint();
                SpriteDecoder.setPaletteIndex(selectHandle, 1);
                SpriteDecoder.setAlpha(selectHandle, 50, false);
                selectMenuD = SpriteDecoder.createSprite(selectHandle, true, true, null);
                SpriteDecoder.readSpriteData(selectMenuD, openResource("/select.frm"));
                SpriteDecoder.decodeFrame(selectMenuD, 2);
                SpriteDecoder.decodeFrame(selectMenuD, 3);
                loadPercent = 90;
                flushRepaint();
                SpriteDecoder.setPaletteIndex(selectHandle, 0);
                SpriteDecoder.setAlpha(selectHandle, 50, false);
                selectMenuE = SpriteDecoder.createSprite(selectHandle, true, true, null);
                SpriteDecoder.readSpriteData(selectMenuE, openResource("/select.frm"));
                SpriteDecoder.decodeFrame(selectMenuE, 0);
                SpriteDecoder.decodeFrame(selectMenuE, 1);
                loadPercent = 99;
                flushRepaint();
                SpriteDecoder.clearDataSlot(selectHandle);
                loadPercent = 99;
                flushRepaint();
                counter = 0;
                addSprite(sprites, new Sprite(0, selectMenuA, 4, 0, 0, 0));
                addSprite(sprites, new Sprite(0, selectMenuB, 1, 0, 0, 2));
                addSprite(sprites, new Sprite(0, selectMenuD, 2, 0, 0, 2));
                addSprite(sprites, new Sprite(0, selectMenuA, 5, 0, 0, 3));
                addSprite(sprites, new Sprite(0, selectMenuA, 7, 0, 0, 3));
                addSprite(sprites, new Sprite(0, logoSprite, 2, 0, 0, 1));
                genderCode = 0;
                // Left and right halves of the screen act as hotspots
                SpriteDecoder.setTouchArea(0, 0, 0, centerX - 1, screenHeight, Canvas.LEFT);
                SpriteDecoder.setTouchArea(1, centerX, 0, centerX, screenHeight, Canvas.RIGHT);
                loadPercent = 99;
                flushRepaint();
                transitionSprites = sprites;
                state = 20;
                nextState = 56;
                break;
            case 62:
                hideSprites(sprites);
                SpriteDecoder.clearTouchAreas();
                TextRenderer.currentFont = textFont;
                TextRenderer.spacingOverride = 0;
                TextRenderer.titleBgColor = 4487082;
                TextRenderer.bgColor = 8772;
                TextRenderer.frameColor = 13158;
                loadTextLayout(3);
                TextRenderer.showMenu(3, centerX, centerY, screenWidth + 20, 0, true, 4, labels, optionLabels, labelTypes, optionFlags, optionValues, 16, null, headerText, true, true, false, textFont, textFont, TextRenderer.ALIGN_CENTER);
                clearTextData();
                state = 61;
                break;
            default:
                break;
        }
    }

    // Per-frame rendering, called from paint()
    private void renderState() {
        switch (state) {
            case 0:
                paintGraphics.setColor(-16777216);
                paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
                if (initialized) {
                    state = 1;
                    nextState = 2;
                }
                break;
            case 1:
            case 4:
            case 10:
            case 25:
            case 37:
            case 55:
                stateTime = System.currentTimeMillis();
                drawProgressBar(paintGraphics, centerY, centerX);
                if (loadPercent >= 100) {
                    loadPercent = 0;
                    state = nextState;
                }
                break;
            case 2:
                paintGraphics.setColor(-16777216);
                paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
                // Centre the splash image
                spriteX = screenWidth / 2 - splashImage.getWidth() / 2 - 2;
                spriteY = screenHeight / 2 - splashImage.getHeight() / 2 - 2;
                spriteWidth = splashImage.getWidth() + 4;
                spriteHeight = splashImage.getHeight() + 4;
                if (System.currentTimeMillis() - stateTime > 4800L) {
                    TextRenderer.currentFont = textFont;
                    TextRenderer.spacingOverride = 0;
                    TextRenderer.selectColor = 13158;
                    TextRenderer.titleBgColor = 4487082;
                    TextRenderer.bgColor = 8772;
                    TextRenderer.frameColor = 13158;
                    TextRenderer.shadowColor = 2250120;
                    loadTextLayout(0);
                    TextRenderer.showMenu(0, centerX, centerY, screenWidth + 20, 0, true, 4, labels, optionLabels, labelTypes, optionFlags, optionValues, 16, null, headerText, true, true, false, textFont, textFont, TextRenderer.ALIGN_CENTER);
                    clearTextData();
                    state = 3;
                    splashImage = null;
                    System.gc();
                } else {
                    if (System.currentTimeMillis() - stateTime > 1000L) {
                        // Wipe the splash image in with interleaved lines
                        paintGraphics.drawImage(splashImage, screenWidth / 2 - splashImage.getWidth() / 2, screenHeight / 2 - splashImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                        paintGraphics.setColor(0);
                        int wipe = (int) ((System.currentTimeMillis() - stateTime - 1000L) * spriteWidth / 1000L);
                        for (int row = 0; row < spriteHeight; row += 2) {
                            paintGraphics.drawLine(spriteX, spriteY + row, spriteX + spriteWidth - wipe, spriteY + row);
                        }
                        for (drawIndex = 1; drawIndex < spriteHeight + 1; drawIndex += 2) {
                            paintGraphics.drawLine(spriteX + wipe, spriteY + drawIndex, spriteX + spriteWidth, spriteY + drawIndex);
                        }
                    }
                }
                break;
            case 3:
                TextRenderer.updateText();
                if (TextRenderer.renderText(paintGraphics)) {
                    paintGraphics.setColor(-16777216);
                    paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                break;
            case 5:
                if (subState == 0) {
                    showSprites(sprites);
                    subState++;
                } else if (subState == 1) {
                    if (sprites[4].stopped && counter == 0) {
                        SoundManager.play(titleSound);
                        counter++;
                    }
                    if (releasedAction == Canvas.RIGHT && keyCode != rightSoftKey) {
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        menuIndex++;
                        if (!hasSave && menuIndex == 1) {
                            menuIndex++;
                        }
                        if (menuIndex > 5) {
                            menuIndex = 0;
                        }
                        sprites[5].setPose(3 + menuIndex, 0, 0);
                    }
                    if (releasedAction == Canvas.LEFT && keyCode != leftSoftKey) {
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        menuIndex--;
                        if (!hasSave && menuIndex == 1) {
                            menuIndex--;
                        }
                        if (menuIndex < 0) {
                            menuIndex = 5;
                        }
                        sprites[5].setPose(3 + menuIndex, 0, 0);
                    }
                    if (releasedAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        if (menuIndex == 0) {
                            subState = 0;
                            loadSavedGame = false;
                            resetGame = false;
                            state = 8;
                        } else if (menuIndex == 1) {
                            subState = 0;
                            counter = 0;
                            loadSavedGame = true;
                            resetGame = false;
                            state = 8;
                        } else if (menuIndex == 2) {
                            subState = 0;
                            counter = 0;
                            loadSavedGame = false;
                            resetGame = true;
                            state = 8;
                        } else if (menuIndex == 3) {
                            state = 11;
                        } else if (menuIndex == 4) {
                            state = 9;
                        } else if (menuIndex == 5) {
                            subState = 0;
                            counter = 0;
                            state = 12;
                        }
                    }
                    paintGraphics.drawImage(backBuffer, bgOffsetX, bgOffsetY, Graphics.LEFT | Graphics.TOP);
                    bgOffsetX++;
                    bgOffsetY--;
                    if (bgOffsetX > 0) { // Reset for the scrolling loop
                        bgOffsetX = -(SpriteDecoder.frameImages[heartsSprite][0].getWidth() - 1);
                        bgOffsetY = 0;
                    }
                    animationDone = updateSprites(sprites);
                    drawSprites(sprites, paintGraphics);
                }
                break;
            case 8:
                if (!loadSavedGame && hasSave && !resetGame) {
                    state = 62;
                    break;
                }
                counter = 0;
                nextState = 16;
                state = 19;
                break;
            case 12:
                running = false;
                saveGame();
                break;
            case 13:
            case 42:
                if (cat.renderMode == -3) {
                    tvSprite.start();
                    cat.renderMode = -1;
                } else if (cat.renderMode == 1) {
                    Graphics graphics = backBuffer.getGraphics();
                    if (nightMode) {
                        SpriteDecoder.drawSequenceFrame(backgroundSprite, 1, 0, 0, 0, graphics);
                    } else {
                        SpriteDecoder.drawSequenceFrame(backgroundSprite, 0, 0, 0, 0, graphics);
                    }
                    cat.renderMode = -1;
                    roomSprite.stop();
                    tvSprite.start();
                } else if (cat.renderMode == 2) {
                    Graphics graphics = backBuffer.getGraphics();
                    SpriteDecoder.drawSequenceFrame(backgroundSprite, 2, 0, 0, 0, graphics);
                    cat.renderMode = -2;
                    tvSprite.stop();
                    roomSprite.start();
                }
                paintGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (cat.renderMode == -2) {
                    roomSprite.update();
                    roomSprite.paint(paintGraphics);
                }
                if (cat.renderMode == -1) {
                    tvSprite.update();
                    tvSprite.paint(paintGraphics);
                }
                drawMenuIcons(paintGraphics);
                drawMenuLabel(paintGraphics);
                cat.paint(paintGraphics);
                break;
            case 19:
            case 20:
                // Column wipe transition: 19 closes the screen, 20 opens it
                switch (transitionPhase) {
                    case 0:
                        columnHeights = new byte[8];
                        transitionPhase++;
                        counter = 0;
                        return;
                    case 1:
                        spriteHeight = screenHeight / 8 * 8 < screenHeight ? screenHeight / 8 + 1 : screenHeight / 8;
                        for (int i = 0; i <= counter; i++) {
                            columnHeights[i] += spriteHeight / 8;
                            if (columnHeights[i] >= spriteHeight) {
                                columnHeights[i] = (byte) spriteHeight;
                            }
                        }
                        if (System.currentTimeMillis() - stateTime >= transitionDelay) {
                            stateTime = System.currentTimeMillis();
                            if (counter < columnHeights.length - 1) {
                                counter++;
                            }
                            if (columnHeights[columnHeights.length - 1] >= spriteHeight) {
                                transitionPhase++;
                                counter = 0;
                            }
                        }
                        if (state == 20) {
                            if (transitionImage != null) {
                                if (screenHeight > transitionImage.getHeight() || screenWidth > transitionImage.getWidth()) {
                                    paintGraphics.setColor(-16777216);
                                    paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
                                }
                                paintGraphics.drawImage(transitionImage, transitionX, transitionY, Graphics.LEFT | Graphics.TOP);
                            }
                            if (transitionSprites != null) {
                                drawSprites(transitionSprites, paintGraphics);
                            }
                            if (nextState == 13 || nextState == 42) {
                                drawMenuIcons(paintGraphics);
                                drawMenuLabel(paintGraphics);
                                cat.paint(paintGraphics);
                            }
                        }
                        currentGraphics.setColor(fillColor);
                        for (drawIndex = 0; drawIndex < 8; drawIndex++) {
                            if (state == 19) {
                                currentGraphics.fillRect(0, drawIndex * spriteHeight + spriteHeight / 2 - columnHeights[drawIndex] / 2, screenWidth, columnHeights[drawIndex]);
                            } else {
                                currentGraphics.fillRect(0, drawIndex * spriteHeight + spriteHeight / 2 - (spriteHeight / 2 - columnHeights[drawIndex] / 2), screenWidth, spriteHeight - columnHeights[drawIndex]);
                            }
                        }
                        return;
                    case 2:
                        if (state == 19) {
                            paintGraphics.setColor(0);
                            paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        transitionSprites = null;
                        transitionPhase = 0;
                        counter = 0;
                        columnHeights = null;
                        state = nextState;
                        transitionX = 0;
                        transitionY = 0;
                        transitionImage = null;
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        System.gc();
                        return;
                    default:
                        return;
                }
            case 21:
                TextRenderer.updateText();
                if (TextRenderer.renderText(paintGraphics)) {
                    SpriteDecoder.setTouchArea(0, screenWidth - centerX / 2, centerY, centerX / 2 - 1, centerY, Canvas.RIGHT);
                    SpriteDecoder.setTouchArea(1, 0, centerY, centerX / 2 - 1, centerY, Canvas.LEFT);
                    SpriteDecoder.setTouchArea(2, centerX / 2, centerY, centerX - 1, centerY, Canvas.FIRE);
                    gameAction = 0;
                    keyCode = 0;
                    releasedAction = 0;
                    releasedKeyCode = 0;
                    transitionActive = false;
                    state = 5;
                    showSprites(sprites);
                }
                break;
            case 36:
                clearSprites(sprites);
                SpriteDecoder.clearTouchAreas();
                SpriteDecoder.clearSlot(catSprite, false);
                SpriteDecoder.clearSlot(backgroundSprite, false);
                SpriteDecoder.clearSlot(statusSprite, false);
                SpriteDecoder.clearSlot(tvAdsSprite, false);
                SpriteDecoder.clearSlot(iconsSprite, false);
                SpriteDecoder.clearSlot(heartsSprite, false);
                SpriteDecoder.clearDataSlot(backgroundHandle);
                SpriteDecoder.clearDataSlot(statusHandle);
                SpriteDecoder.clearDataSlot(tvAdsHandle);
                if (!resetGame) {
                    saveGame();
                }
                TextRenderer.setTextMode(0);
                SoundManager.releaseAll();
                state = 4;
                nextState = 15;
                break;
            case 39:
                state = 4;
                nextState = 15;
                break;
            case 49:
                paintGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawStatBars(100);
                updateSprites(sprites);
                drawSprites(sprites, paintGraphics);
                if (gameAction != 0 || keyCode != 0) {
                    gameAction = 0;
                    keyCode = 0;
                    releasedAction = 0;
                    releasedKeyCode = 0;
                    state = 19;
                    nextState = 50;
                    hideSprites(sprites);
                }
                break;
            case 50: {
                Graphics graphics = backBuffer.getGraphics();
                if (nightMode) {
                    SpriteDecoder.drawSequenceFrame(backgroundSprite, 1, 0, 0, 0, graphics);
                } else {
                    SpriteDecoder.drawSequenceFrame(backgroundSprite, 0, 0, 0, 0, graphics);
                }
                // Remove status sprites before rebuilding the icon hotspots.
                clearSprites(sprites);
                SpriteDecoder.clearTouchAreas();
                for (drawIndex = 0; drawIndex < 7; drawIndex++) {
                    spriteX = SpriteDecoder.spritepackframePoints[iconsSprite][2][drawIndex][0] + SpriteDecoder.frameOffsets[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][drawIndex]][0];
                    spriteY = SpriteDecoder.spritepackframePoints[iconsSprite][2][drawIndex][1] + SpriteDecoder.frameOffsets[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][drawIndex]][1];
                    spriteWidth = SpriteDecoder.frameImages[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][drawIndex]].getWidth();
                    spriteHeight = SpriteDecoder.frameImages[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][drawIndex]].getHeight();
                    SpriteDecoder.setTouchArea(drawIndex, spriteX, spriteY, spriteWidth, spriteHeight, 1000 + drawIndex);
                }
                transitionImage = backBuffer;
                state = 20;
                nextState = 13;
                cat.start();
                roomSprite.start();
                tvSprite.start();
                break;
            }
            case 51:
                // Animate the stat bars growing to their values
                if (counter == 0) {
                    SoundManager.play(statsRiseSound);
                }
                paintGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                counter += 5;
                drawStatBars(counter);
                drawSprites(sprites, paintGraphics);
                if (counter >= 100) {
                    showSprites(sprites);
                    drawStatBars(100);
                    state = 49;
                    counter = 0;
                }
                break;
            case 53:
                // Name entry with multi-tap keypad input
                if (subState == 0) {
                    animationDone = updateSprites(sprites);
                    paintGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawSprites(sprites, paintGraphics);
                    if (animationDone) {
                        subState++;
                        hideSprites(sprites);
                        nameBuffer.delete(0, nameBuffer.length());
                        cursorX = SpriteDecoder.spritepackrectangles[statusSprite][2][0];
                        cursorY = (short) (SpriteDecoder.spritepackrectangles[statusSprite][2][1] + SpriteDecoder.spritepackrectangles[statusSprite][2][3] / 2);
                        cursorY -= TextRenderer.fontMetrics[TextRenderer.currentFont][1] / 2;
                        cursorX += TextRenderer.measureWidth(nameBuffer.toString(), false);
                        pendingKey = -1;
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        charPending = false;
                        charIndex = 0;
                        stateTime = System.currentTimeMillis();
                        pendingChar = '\u0000';
                        nameConfirmed = false;
                    }
                } else if (subState == 1) {
                    if (charPending) {
                        if (System.currentTimeMillis() - stateTime > 2000L || pendingChar == ' ' || keyCode != 0 && keyCode != pendingKey && pendingKey != -1) {
                            nameBuffer.append(pendingChar);
                            cursorX = (short) (SpriteDecoder.spritepackrectangles[statusSprite][2][0] + TextRenderer.measureWidth(nameBuffer.toString() + ' ', false));
                            charPending = false;
                            pendingKey = -1;
                            charIndex = 1;
                            stateTime = System.currentTimeMillis();
                            pendingChar = '\u0000';
                        } else if (keyCode == pendingKey) {
                            stateTime = System.currentTimeMillis();
                            int keyIndex = keyToIndex(keyCode);
                            charIndex++;
                            charIndex %= charGroupLengths[keyIndex];
                            if (charIndex == 0) {
                                charIndex++;
                            }
                            pendingChar = keyChars[keyIndex][charIndex];
                            gameAction = 0;
                            keyCode = 0;
                            releasedAction = 0;
                            releasedKeyCode = 0;
                        }
                    } else if (keyCode != 0) {
                        if (keyCode == -8 || gameAction == Canvas.LEFT && keyCode != leftSoftKey && keyCode != rightSoftKey && keyCode != Canvas.KEY_NUM4) {
                            if (nameBuffer.length() > 0) {
                                nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                                cursorX = (short) (SpriteDecoder.spritepackrectangles[statusSprite][2][0] + TextRenderer.measureWidth(nameBuffer.toString() + ' ', false));
                                charPending = false;
                                pendingKey = -1;
                                charIndex = 1;
                                stateTime = System.currentTimeMillis();
                            }
                            gameAction = 0;
                            keyCode = 0;
                            releasedAction = 0;
                            releasedKeyCode = 0;
                        } else {
                            int keyIndex = keyToIndex(keyCode);
                            if (keyIndex != -1 && TextRenderer.measureWidth(nameBuffer.toString(), false) <= (SpriteDecoder.spritepackrectangles[statusSprite][2][2] & 255)) {
                                pendingKey = keyCode;
                                charIndex = 1;
                                pendingChar = keyChars[keyIndex][charIndex];
                                charPending = true;
                                stateTime = System.currentTimeMillis();
                                gameAction = 0;
                                keyCode = 0;
                                releasedAction = 0;
                                releasedKeyCode = 0;
                            }
                        }
                    }
                    paintGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawSprites(sprites, paintGraphics);
                    TextRenderer.drawGlyphs(nameBuffer.toString() + pendingChar, SpriteDecoder.spritepackrectangles[statusSprite][2][0], cursorY, false, paintGraphics);
                    counter++;
                    paintGraphics.setColor(-1);
                    if (counter % 10 < 5 && !charPending) {
                        paintGraphics.fillRect(cursorX, cursorY, 2, TextRenderer.fontMetrics[TextRenderer.currentFont][1]);
                    }
                    if (keyCode == leftSoftKey || keyCode == rightSoftKey || gameAction >= 1000) {
                        if (keyCode == rightSoftKey || gameAction == 1001) {
                            nameConfirmed = true;
                        }
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        subState++;
                        sprites[0].setPose(1, 0, 0);
                        showSprites(sprites);
                    }
                } else if (subState == 2) {
                    animationDone = updateSprites(sprites);
                    paintGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    drawSprites(sprites, paintGraphics);
                    if (animationDone) {
                        subState = 0;
                        state = 54;
                    }
                }
                break;
            case 54: {
                Graphics graphics = backBuffer.getGraphics();
                if (nightMode) {
                    SpriteDecoder.drawSequenceFrame(backgroundSprite, 1, 0, 0, 0, graphics);
                } else {
                    SpriteDecoder.drawSequenceFrame(backgroundSprite, 0, 0, 0, 0, graphics);
                }
                // Drop status sprites to rebuild the icon hotspots.
                clearSprites(sprites);
                SpriteDecoder.clearTouchAreas();
                for (drawIndex = 0; drawIndex < 7; drawIndex++) {
                    spriteX = SpriteDecoder.spritepackframePoints[iconsSprite][2][drawIndex][0] + SpriteDecoder.frameOffsets[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][drawIndex]][0];
                    spriteY = SpriteDecoder.spritepackframePoints[iconsSprite][2][drawIndex][1] + SpriteDecoder.frameOffsets[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][drawIndex]][1];
                    spriteWidth = SpriteDecoder.frameImages[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][drawIndex]].getWidth();
                    spriteHeight = SpriteDecoder.frameImages[iconsSprite][SpriteDecoder.partIndices[iconsSprite][2][drawIndex]].getHeight();
                    SpriteDecoder.setTouchArea(drawIndex, spriteX, spriteY, spriteWidth, spriteHeight, 1000 + drawIndex);
                }
                paintGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawMenuIcons(paintGraphics);
                drawMenuLabel(paintGraphics);
                cat.paint(paintGraphics);
                busy = false;
                state = 13;
                cat.start();
                roomSprite.start();
                tvSprite.start();
                if (nameConfirmed) {
                    cat.queueAction(Pet.NOW_CLEAN);
                }
                break;
            }
            case 56:
                // Gender selection
                if (subState == 0) {
                    loadPercent = 0;
                    subState++;
                    showSprites(sprites);
                } else if (subState == 1) {
                    if (gameAction == Canvas.RIGHT && keyCode != rightSoftKey) {
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        if (genderCode == 0) {
                            SoundManager.play(genderChangeSound);
                            sprites[1].stop();
                            sprites[1].setPose(0, 0, 0);
                            sprites[1].group = (byte) selectMenuE;
                            sprites[2].stop();
                            sprites[2].setPose(3, 0, 0);
                            sprites[2].group = (byte) selectMenuC;
                            sprites[2].start();
                            genderCode = 1;
                        } else if (SpriteDecoder.areaTouched(1) == 1) {
                            gameAction = Canvas.FIRE;
                        }
                    }
                    if (gameAction == Canvas.LEFT && keyCode != leftSoftKey) {
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        if (genderCode == 1) {
                            SoundManager.play(genderChangeSound);
                            sprites[2].stop();
                            sprites[2].setPose(2, 0, 0);
                            sprites[2].group = (byte) selectMenuD;
                            sprites[1].stop();
                            sprites[1].setPose(1, 0, 0);
                            sprites[1].group = (byte) selectMenuB;
                            sprites[1].start();
                            genderCode = 0;
                        } else if (SpriteDecoder.areaTouched(0) == 1) {
                            gameAction = Canvas.FIRE;
                        }
                    }
                    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        SoundManager.play(genderSelectSound);
                        try {
                            Thread.sleep(750L);
                        } catch (Exception e) {
                        }
                        gameAction = 0;
                        keyCode = 0;
                        releasedAction = 0;
                        releasedKeyCode = 0;
                        state = 57;
                        hideSprites(sprites);
                        subState = 0;
                        counter = 0;
                    }
                    sprites[3].setPose(5 + genderCode, 0, 0);
                    updateSprites(sprites);
                    drawSprites(sprites, paintGraphics);
                }
                break;
            case 57:
                clearSprites(sprites);
                SpriteDecoder.clearTouchAreas();
                SpriteDecoder.clearSlot(logoSprite, false);
                SpriteDecoder.clearSlot(selectMenuA, false);
                SpriteDecoder.clearSlot(selectMenuB, false);
                SpriteDecoder.clearSlot(selectMenuC, false);
                SpriteDecoder.clearSlot(selectMenuE, false);
                SpriteDecoder.clearSlot(selectMenuD, false);
                SoundManager.release(genderChangeSound);
                state = 19;
                nextState = 25;
                break;
            case 59:
                counter = 0;
                nextState = 16;
                state = 19;
                break;
            case 60:
                transitionActive = false;
                state = 5;
                SpriteDecoder.setTouchArea(0, screenWidth - centerX / 2, centerY, centerX / 2 - 1, centerY, Canvas.RIGHT);
                SpriteDecoder.setTouchArea(1, 0, centerY, centerX / 2 - 1, centerY, Canvas.LEFT);
                SpriteDecoder.setTouchArea(2, centerX / 2, centerY, centerX - 1, centerY, Canvas.FIRE);
                showSprites(sprites);
                break;
            case 61:
                TextRenderer.updateText();
                TextRenderer.renderText(paintGraphics);
                break;
            default:
                break;
        }
    }

    public static int keyToIndex(int key) {
        int result = -1;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    private static void drawMenuIcons(Graphics graphics) {
        if (busy && blinkCount == 0) {
            blinkCount = blinkRepeats;
        }
        if (blinkCount > 0) {
            counter++;
            counter %= 8;
            if (counter <= 3) {
                if (menuPage == 0) {
                    SpriteDecoder.drawFrameParts(iconsSprite, 30, 0, 0, graphics);
                } else {
                    SpriteDecoder.drawFrameParts(iconsSprite, 2 + menuPage * 7, 0, 0, graphics);
                }
            } else {
                SpriteDecoder.drawFrameParts(iconsSprite, 2 + menuPage * 7 + menuIndex, 0, 0, graphics);
            }
            if (counter == 0) {
                blinkCount--;
                if (blinkCount < 0) {
                    blinkCount = 0;
                }
            }
        } else {
            SpriteDecoder.drawFrameParts(iconsSprite, 2 + menuPage * 7 + menuIndex, 0, 0, graphics);
        }
    }

    private static void drawMenuLabel(Graphics graphics) {
        short[] bounds = SpriteDecoder.getPartBounds(iconsSprite, 0);
        if (menuPage == 0 && menuIndex == 4 && (cat.stage == 20 || cat.stage == 21) && cat.frameIndex == 4) {
            TextRenderer.drawText(TextRenderer.readString(0, 33), screenWidth / 2, bounds[1], graphics, TextRenderer.ALIGN_CENTER, -1);
        } else {
            TextRenderer.drawText(TextRenderer.readString(0, 5 + (menuPage * 7 + menuIndex)), screenWidth / 2, bounds[1], graphics, TextRenderer.ALIGN_CENTER, -1);
        }
    }

    private static void handleMenuSelect() {
        switch (menuPage) {
            case 0: // Top menu
                if (menuIndex == 0) {
                    savedMenuIndex = 0;
                    menuPage = 1;
                    menuIndex = 0;
                } else if (menuIndex == 1) {
                    savedMenuIndex = 1;
                    menuPage = 2;
                    menuIndex = 0;
                } else if (menuIndex == 2) {
                    savedMenuIndex = 2;
                    menuPage = 3;
                    menuIndex = 0;
                } else if (menuIndex == 3) {
                    savedMenuIndex = 3;
                    state = 52;
                } else if (menuIndex == 4) {
                    if (cat.stage != 20 && cat.stage != 21) {
                        cat.queueAction(Pet.NOW_SLEEP);
                        busy = true;
                    } else {
                        cat.queueAction(Pet.NOW_WAKE);
                        SoundManager.stop(sleepSound);
                        busy = true;
                    }
                } else if (menuIndex == 5) {
                    savedMenuIndex = 5;
                    state = 19;
                    nextState = 48;
                } else if (menuIndex == 6) {
                    state = 19;
                    hasSave = true;
                    nextState = 36;
                }
                break;
            case 1:
                if (menuIndex == 1) { // back to the top menu
                    menuPage = 0;
                    menuIndex = savedMenuIndex;
                } else if (menuIndex == 2) {
                    busy = true;
                    cat.queueAction(Pet.NOW_PLAY_FETCH);
                } else if (menuIndex == 3) {
                    busy = true;
                    cat.queueAction(Pet.NOW_PLAY_GAME);
                } else if (menuIndex == 4) {
                    busy = true;
                    cat.queueAction(Pet.NOW_PLAY_KICK);
                } else if (menuIndex == 5) {
                    busy = true;
                    cat.queueAction(Pet.NOW_PLAY_TIGER);
                } else if (menuIndex == 6) {
                    savedMenuIndex = 5;
                    state = 19;
                    nextState = 48;
                }
                break;
            case 2:
                if (menuIndex == 1) {
                    menuPage = 0;
                    menuIndex = savedMenuIndex;
                } else if (menuIndex == 2) {
                    busy = true;
                    cat.queueAction(Pet.NOW_FEED);
                } else if (menuIndex == 3) {
                    busy = true;
                    cat.queueAction(Pet.NOW_SNACK);
                } else if (menuIndex == 4) {
                    busy = true;
                    cat.queueAction(Pet.NOW_EXERCISE);
                } else if (menuIndex == 5) {
                    busy = true;
                    cat.queueAction(Pet.NOW_PET);
                } else if (menuIndex == 6) {
                    savedMenuIndex = 5;
                    state = 19;
                    nextState = 48;
                }
                break;
            case 3:
                if (menuIndex == 1) {
                    menuPage = 0;
                    menuIndex = savedMenuIndex;
                } else if (menuIndex == 2) {
                    busy = true;
                    cat.queueAction(Pet.NOW_PETTING);
                } else if (menuIndex == 3) {
                    busy = true;
                    cat.queueAction(Pet.NOW_TOSS);
                } else if (menuIndex == 4) {
                    busy = true;
                    cat.queueAction(Pet.NOW_HUG);
                } else if (menuIndex == 5) {
                    busy = true;
                    cat.queueAction(Pet.NOW_POKE);
                }
                if (menuIndex == 6) {
                    savedMenuIndex = 5;
                    state = 19;
                    nextState = 48;
                }
                break;
            default:
                break;
        }
    }

    private static void drawStatBars(int percent) {
        int[] stats = {cat.fatigue, cat.health, cat.wellbeing, cat.experience, cat.cleanliness};
        for (int stat = 0; stat < 5; stat++) {
            // Use the status regions from status.frm to position each bar.
            short barX = SpriteDecoder.spritepackframePoints[statusSprite][1][stat + 1][0];
            short barY = SpriteDecoder.spritepackframePoints[statusSprite][1][stat + 1][1];
            short barH = SpriteDecoder.spritepackrectangles[statusSprite][3][3];
            // Scale the bar to the stat value and the animation percentage.
            int barW = SpriteDecoder.spritepackrectangles[statusSprite][3][2] * stats[stat] / 100 * percent / 100;
            short curX = barX;
            int outlineColor;
            int colorFill;
            int colorStep;
            if (stats[stat] < 20) {
                outlineColor = -1;
                colorFill = -1179648;
                colorStep = 1114112;
            } else {
                outlineColor = -1;
                colorFill = -16720640;
                colorStep = 4352;
            }
            // Fill the bar in slices of decreasing brightness to create a shaded gradient.
            paintGraphics.setColor(colorFill);
            paintGraphics.fillRect(curX, barY, barW * 10 / 100, barH);
            int x1 = curX + barW * 10 / 100;
            int c1 = colorFill - colorStep;
            paintGraphics.setColor(c1);
            paintGraphics.fillRect(x1, barY, barW * 15 / 100, barH);
            int x2 = x1 + barW * 15 / 100;
            int c2 = c1 - colorStep;
            paintGraphics.setColor(c2);
            paintGraphics.fillRect(x2, barY, barW * 15 / 100, barH);
            int x3 = x2 + barW * 15 / 100;
            int c3 = c2 - colorStep;
            paintGraphics.setColor(c3);
            paintGraphics.fillRect(x3, barY, barW * 20 / 100, barH);
            int x4 = x3 + barW * 20 / 100;
            int c4 = c3 - colorStep;
            paintGraphics.setColor(c4);
            paintGraphics.fillRect(x4, barY, barW * 20 / 100, barH);
            int x5 = x4 + barW * 20 / 100;
            paintGraphics.setColor(c4 - colorStep);
            paintGraphics.fillRect(x5, barY, barX + barW - x5, barH);
            paintGraphics.setColor(outlineColor);
            paintGraphics.drawRect(barX, barY, barW, barH);
        }
    }

    private static int randomRange(int min, int max) {
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
    }

    private static void drawProgressBar(Graphics graphics, int y, int width) {
        int fillWidth = width * loadPercent * 1000 / 100000;
        graphics.setColor(-1);
        spriteWidth = width + 4;
        spriteHeight = 8;
        spriteX = centerX - width / 2 - 2;
        spriteY = y - spriteHeight / 2 - 2;
        graphics.setColor(-1);
        graphics.drawRect(spriteX, spriteY, spriteWidth, spriteHeight);
        spriteWidth = fillWidth;
        spriteHeight = 4;
        spriteX = centerX - width / 2;
        spriteY = y - spriteHeight / 2 - 2;
        for (int step = 0; step <= fillWidth; step++) {
            if (step % 2 == 0) {
                graphics.setColor(lineColor);
                graphics.drawLine(spriteX + step, spriteY, spriteX + step, spriteY + spriteHeight);
            }
        }
    }

    private static void clearTextData() {
        headerText = null;
        labels = null;
        labelTypes = null;
        optionLabels = null;
        optionFlags = null;
        optionValues = null;
    }

    // Layout format: text group, header id, entry count, then the entries.
    private static void loadTextLayout(int layout) {
        labels = new String[textLayouts[layout][2]];
        labelTypes = new byte[textLayouts[layout][2]];
        optionLabels = new String[textLayouts[layout][2]][];
        optionFlags = new byte[textLayouts[layout][2]];
        optionValues = new byte[textLayouts[layout][2]];
        headerText = null;
        int pad = 0;
        int pos = 3;
        if (textLayouts[layout][1] >= 0) {
            headerText = TextRenderer.readString(textLayouts[layout][0], textLayouts[layout][1]);
        }
        for (int entry = 0; entry < textLayouts[layout][2]; entry++) {
            int entryFlags = textLayouts[layout][pos];
            if ((entryFlags & 131072) != 0) { // Bit 0x00020000 marks a selector entry
                labels[entry] = TextRenderer.readString(textLayouts[layout][0], entryFlags & -131073);
                labelTypes[entry] = 2;
                pos++;
                optionLabels[entry] = new String[textLayouts[layout][pos]];
                optionFlags[entry] = 0;
                pos++;
                for (int sub = 0; sub < optionLabels[entry].length; sub++) {
                    if ((textLayouts[layout][pos + sub] & 262144) != 0) {
                        // Bit 0x00040000 means this selector position has no text.
                        optionLabels[entry][sub] = null;
                    } else {
                        optionLabels[entry][sub] = TextRenderer.readString(textLayouts[layout][0], textLayouts[layout][pos + sub]);
                    }
                }
                pos += optionLabels[entry].length;
                optionValues[entry] = (byte) textLayouts[layout][pos];
            } else if ((entryFlags & 65536) != 0) { // Bit 0x00010000 marks an entry with a value
                labels[entry] = TextRenderer.readString(textLayouts[layout][0], entryFlags & -65537);
                labelTypes[entry] = 1;
                pos++;
                optionValues[entry] = (byte) textLayouts[layout][pos];
            } else {
                labels[entry] = TextRenderer.readString(textLayouts[layout][0], entryFlags);
            }
            pos++;
        }
    }

    public static boolean saveGame() {
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore("kiki");
            } catch (RecordStoreNotFoundException e) {
            }
            store = RecordStore.openRecordStore("kiki", true);
            byte[] data = saveData;
            if (data == null) {
                return false;
            }
            try {
                System.out.println("RecordStore" + store);
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
        }
    }

    public static boolean loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("kiki", true);
            saveData = store.getRecord(1);
            return true;
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
        }
        return false;
    }

    private static void resetMenu() {
        menuIndex = 0;
        menuPage = 0;
        if (optionOn) {
            feedPending = true;
        }
    }

    public InputStream openResource(String name) {
        InputStream stream = null;
        try {
            stream = midlet.getClass().getResourceAsStream(name);
        } catch (Exception e) {
        }
        return stream;
    }

    private void flushRepaint() {
        repaint();
        serviceRepaints();
    }

    private static int addSprite(Sprite[] sprites, Sprite sprite) {
        int index = 0;
        while (sprites[index] != null) {
            index++;
            if (index >= sprites.length) {
                return -1;
            }
        }
        sprites[index] = sprite;
        return index;
    }

    private static void clearSprites(Sprite[] sprites) {
        for (int index = 0; index < sprites.length; index++) {
            sprites[index] = null;
        }
        System.gc();
    }

    private static void drawSprites(Sprite[] sprites, Graphics graphics) {
        for (int layer = -4; layer <= 4; layer++) {
            for (int index = 0; index < sprites.length; index++) {
                if (sprites[index] != null && sprites[index].kind == layer) {
                    sprites[index].paint(graphics);
                }
            }
        }
    }

    private static boolean updateSprites(Sprite[] sprites) {
        boolean allDone = true;
        for (int index = 0; index < sprites.length; index++) {
            if (sprites[index] != null) {
                sprites[index].update();
                if (!sprites[index].stopped) {
                    allDone = false;
                }
            }
        }
        return allDone;
    }

    private static void showSprites(Sprite[] sprites) {
        for (int index = 0; index < sprites.length; index++) {
            if (sprites[index] != null) {
                sprites[index].start();
            }
        }
    }

    private static void hideSprites(Sprite[] sprites) {
        for (int index = 0; index < sprites.length; index++) {
            if (sprites[index] != null) {
                sprites[index].stop();
            }
        }
    }

    public static void handleGameEvent(int type, int value) {
        switch (TextRenderer.ownerId) {
            case 4:
                switch (type) {
                    case 2:
                        int masked = value & 0xffffff7f;
                        if (masked == 0) {
                            SoundManager.enabled = true;
                            SoundManager.isSlotValid(titleSound);
                            SoundManager.play(titleSound);
                        } else if (masked == 1) {
                            SoundManager.enabled = false;
                            SoundManager.stop(titleSound);
                        }
                        break;
                    case 12:
                        int masked2 = value & 0xffffff7f;
                        if (masked2 == 0) {
                            optionOn = true;
                        } else if (masked2 == 1) {
                            optionOn = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    protected void sizeChanged(int w, int h) {
        System.out.println("SizeChanged Event: " + w + "x" + h);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    protected void hideNotify() {
        gameAction = 0;
        keyCode = 0;
        releasedAction = 0;
        releasedKeyCode = 0;
        paused = true;
        switch (state) {
            case 5:
            case 21:
                SoundManager.stop(titleSound);
                break;
            case 13:
                cat.pause();
                roomSprite.stop();
                tvSprite.stop();
                break;
            default:
                break;
        }
    }

    protected void showNotify() {
        gameAction = 0;
        keyCode = 0;
        releasedAction = 0;
        releasedKeyCode = 0;
        paused = false;
        needsRedraw = true;
        switch (state) {
            case 5:
            case 21:
                if (SoundManager.enabled) {
                    SoundManager.play(titleSound);
                }
                break;
            case 13:
                cat.start();
                roomSprite.start();
                tvSprite.start();
                break;
            default:
                break;
        }
    }

    public void keyPressed(int key) {
        SpriteDecoder.touchedArea = -1;
        keyCode = key;
        try {
            gameAction = getGameAction(key);
        } catch (Exception e) {
        }
    }

    public void keyReleased(int key) {
        if (keyCode != leftSoftKey && keyCode != rightSoftKey && keyCode != 0) {
            releasedKeyCode = key;
            try {
                releasedAction = getGameAction(key);
            } catch (Exception e) {
            }
        }
    }

    // A press inside a touch area acts as a key with the area's action, as keyPressed and
    // keyReleased do for keys.
    public void pointerPressed(int x, int y) {
        gameAction = SpriteDecoder.touchAction(x, y, true);
    }

    public void pointerReleased(int x, int y) {
        if (gameAction != 0) {
            releasedAction = SpriteDecoder.touchAction(x, y, false);
        }
    }
}
