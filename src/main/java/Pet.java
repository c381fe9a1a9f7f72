/*
 * Models one virtual pet. Requested actions change a set of stats and counters, and each accepted
 * or refused action plays a stage. A stage is a row of animation sequences that Pet steps through
 * using SpriteDecoder's shared static fields. update is the per-tick driver: it handles waking,
 * starts a queued request once the current stage has finished, steps the frame row, picks a random
 * idle stage when one is due, closes the finished action, applies hourly and daily decay, and ends
 * by running the decoder and sound cues through applyChanges. queueAction takes requests;
 * saveState and loadState copy animation fields to and from the decoder around each step.
 * serialize and deserialize store stats, counters, bonuses and unlocks in one fixed order, and
 * deserialize replays missed hours through catchUp before clamping.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Pet {

    // Rows come in pairs: a stage id, then its frame sequence.
    // Values above 256 hold the next frame for (value - 256) ticks; values from 512 set renderMode.
    static final short[][] frameTable = {

            {1, },
            {1, },
            {2, },
            {0, 0},
            {3, },
            {14, },
            {4, },
            {15, },
            {5, },
            {2, },
            {6, },
            {3, },
            {7, },
            {17,261,16,16,8, },
            {8, },
            {17,18,34,261,45,21, },
            {9, },
            {19,261,45,21, },
            {11, },
            {13, },
            {10, },
            {42, },
            {12, },
            {41, },
            {13, },
            {48, },
            {20, },
            {28,29,30, },
            {21, },
            {15,17,18,31,32,33,20, },
            {30, },
            {4, },
            {31, },
            {17,18, },
            {32, },
            {20, },
            {40, },
            {39, },
            {41, },
            {37, },
            {42, },
            {38, },
            {43, },
            {40, },
            {45, },
            {259,9, },
            {46, },
            {259,9, },
            {47, },
            {259,9, },
            {48, },
            {259,9, },
            {50, },
            {22, },
            {51, },
            {23, },
            {52, },
            {10, },
            {53, },
            {11, },
            {54, },
            {35,513,47,24,36,512,46, },
            {55, },
            {35,513,47, 25,261,26,27,36,512,46, },
            {56, },
            {6, },
            {57, },
            {7, },
            {60, },
            {44,16,8, },
            {70, },
            {43, },
    };

    // The audiovisual state of the pet
    public byte actionType;
    /**
     * Position in the current stage's frame row. After a repeat or render marker is consumed it
     * points at the sequence id being played, not at the marker.
     */
    public byte frameIndex;
    /**
     * Plays left for the current sequence. It is set to (marker - 256) after a repeat marker,
     * otherwise to 1, and advanceFrame decrements it each time the decoder reports the sequence
     * done.
     */
    public byte frameTicks;
    /**
     * prevX/prevY, renderX/renderY and posX/posY map to the decoder's anchor, start and current
     * points in saveState and loadState. layoutSprite sets all three pairs to the same first
     * point.
     */
    public short prevX;
    public short prevY;
    public short renderX;
    public short renderY;
    /**
     * posX/posY is also where paint draws the frame and where renderLabel offsets its text box
     * from.
     */
    public short posX;
    public short posY;
    /**
     * Copied to and from SpriteDecoder.loopCount; layoutSprite and initBody zero it.
     */
    public short stepCount;
    /**
     * Frame within the current sequence. applyChanges compares it before and after the decoder
     * step so that each sound cue fires once, on the tick its frame is reached.
     */
    public byte subIndex;
    /**
     * Handed to the decoder as lastTime; start resets it to now.
     */
    public long lastUpdate;
    /**
     * +1 plays forward from frame 0, -1 plays backward from the last frame. layoutSprite chooses
     * it from bit 0x20 of the sequence's animFlag.
     */
    public byte direction;
    /**
     * True once the stage's frame row has run out, and only setStage clears it. update uses it to
     * gate new requests and to close the pending action.
     */
    public boolean finished;

    /**
     * Set in the constructor and whenever update takes a request, so after a sleep request it
     * holds the moment sleep began.
     */
    public long lastTick;
    /**
     * True while no decoder sequence is running: pause sets it, start clears it, and loadState
     * copies the decoder's finished flag into it.
     */
    public boolean idle;
    /**
     * Index into every per-kind SpriteDecoder table used here.
     */
    public byte kind;
    public byte layer;
    /**
     * Current stage id. It is the key searched for in frameTable's even rows, matched in
     * soundCues, and switched on in renderLabel.
     */
    public byte stage;
    /**
     * Set only from 512+ markers in advanceFrame, as (value - 512) + 1.
     */
    public byte renderMode;

    // The state of the pet
    boolean busyEnded;
    /**
     * True from the moment update starts a stage for a request until that stage finishes. While it
     * is true no further request is started and the idle pick is skipped.
     */
    boolean actionPending;

    /**
     * Calendar.HOUR and Calendar.DATE seen at the last update, used to detect rollovers. HOUR runs
     * 0..11, so it still changes every hour.
     */
    public short lastHour;
    public short lastDay;

    /**
     * Shared by all pets. update reseeds it from the clock every tick after taking requests, so
     * the idle roll depends on the current millisecond.
     */
    private static Random rng = new Random();

    /**
     * Line chosen when certain stages start. renderLabel shows it for stages 13, 56, 57 and 70.
     */
    public String text = null;

    /**
     * Only set in the constructor and carried through serialize and deserialize.
     */
    protected int creationId;
    /**
     * Core stats. clampStats keeps them in 0..100, but update calls it only on an hour change and
     * deserialize only after loading, so between those calls values can sit outside that range.
     */
    protected int wellbeing;
    protected int health;
    protected int cleanliness;
    protected int fatigue;
    protected int experience;
    protected int reputation;

    /**
     * Set by reset. The play limits in update and the unlocks in catchUp grow with whole days
     * since this time.
     */
    protected long birthTime;
    /**
     * Save time read back by deserialize, then advanced to the load time.
     */
    protected long savedTime;
    /**
     * Scratch duration in milliseconds, reused for sleep length, time since the last request and
     * time since the save.
     */
    protected long elapsed;

    /**
     * Per-day counts. napCount counts wakings. The next four count NOW_PLAY_FETCH (gameCount),
     * NOW_PLAY_GAME (walkCount), NOW_PLAY_KICK (feedCount) and NOW_PLAY_TIGER (scoldCount), each
     * capped by the day-based play limit.
     */
    protected int napCount;
    protected int gameCount;
    protected int walkCount;
    protected int feedCount;
    protected int scoldCount;

    /**
     * Per-day counts of feed, snack, exercise and pet requests. mealCount, snackCount and petCount
     * each cap their request at 10 a day.
     */
    protected int mealCount;
    protected int snackCount;
    protected int exerciseCount;
    protected int petCount;

    /**
     * Per-day counts for petting, hug, toss and poke. Each one still at zero when the day changes
     * costs one experience and one point of its bonus.
     */
    protected int pettingCount;
    protected int hugCount;
    protected int tossCount;
    protected int pokeCount;

    /**
     * Raised by petting (feedBonus), hug (walkBonus), toss (tossBonus) and poke (pokeBonus). Each
     * is the threshold a roll of 0..106 must not exceed for the rarer variant of a play request,
     * so a bonus of 20 gives 21 chances in 107.
     */
    protected int feedBonus;
    protected int walkBonus;
    protected int tossBonus;
    protected int pokeBonus;
    /**
     * catchUp only ever sets these and reset clears them. Each one gates the rarer variant of one
     * play request.
     */
    protected boolean tossUnlocked;
    protected boolean walkUnlocked;
    protected boolean feedUnlocked;
    protected boolean pokeUnlocked;

    protected boolean ready = false;
    /**
     * Set when a stage finishes. The next update then picks an idle stage, unless an action is
     * pending, and clears the flag.
     */
    protected boolean idleRequested = false;
    /**
     * Index of the even frameTable row whose id matches stage; the row after it holds the
     * sequence. If setStage finds no match, the previous value stays.
     */
    private int frameCursor;

    // Alternates between 0 and 1 on every update
    public short tickParity;

    // Requested action codes.
    int state;
    static final int NOW_IDLE = 0;
    static final int NOW_FEED = 2;
    static final int NOW_SNACK = 3;
    static final int NOW_EXERCISE = 4;
    static final int NOW_PET = 5;
    static final int NOW_PETTING = 6;
    static final int NOW_TOSS = 7;
    static final int NOW_HUG = 8;
    static final int NOW_POKE = 9;
    static final int NOW_PLAY_GAME = 10;
    static final int NOW_PLAY_FETCH = 11;
    static final int NOW_PLAY_KICK = 12;
    static final int NOW_PLAY_TIGER = 13;
    static final int NOW_SLEEP = 14;
    static final int NOW_CLEAN = 15;
    static final int NOW_WAKE = 16;

    // Rows: stage, action type, sub-frame index, sound to play when that sub-frame is reached.
    static short[][] soundCues = {

            {41, 37, 4, GameCanvas.eatSound},
            {42, 38, 4, GameCanvas.eatSound},
            {40, 39, 4, GameCanvas.eatSound},
            {43, 40, 4, GameCanvas.pillSound},
            {30, 4, 1, GameCanvas.saynoSound},
            {11, 13, 8, GameCanvas.crySound},
            {50, 22, 4, GameCanvas.miceSound},
            {51, 23, 21, GameCanvas.miceSound},
            {32, 20, 5, GameCanvas.jumpDownSound},
            {52, 10, 9, GameCanvas.ballSound},
            {52, 10, 15, GameCanvas.ballSound},
            {52, 10, 28, GameCanvas.saynoSadSound},
            {53, 11, 9, GameCanvas.ballSound},
            {53, 11, 15, GameCanvas.ballSound},
            {53, 11, 22, GameCanvas.ballSound},
            {53, 11, 29, GameCanvas.ballSound},
            {12, 41, 1, GameCanvas.saynoSadSound},
            {8, 34, 4, GameCanvas.jumpDownSound},
            {8, 21, 6, GameCanvas.jumpDownSound},
            {9, 21, 6, GameCanvas.jumpDownSound},
            {60, 44, 1, GameCanvas.shockedSound},
            {55, 26, 1, GameCanvas.swimSound},
            {21, 31, 4, GameCanvas.sleepSound},
            {21, 20, 5, GameCanvas.jumpDownSound},

    };


    // Creates a pet of the given kind at (x, y) and starts the given stage.
    public Pet(int kind, int stage, int creationId, int x, int y) {
        // initBody must run first because it sets kind, which setStage's layoutSprite uses to
        // index the decoder tables.
        this.initBody(kind, x, y);
        setStage(stage);
        frameIndex = 0;
        lastTick = System.currentTimeMillis();
        // Seeding the hour and day here keeps the first update from counting an hour change.
        lastHour = (short) Calendar.getInstance().get(Calendar.HOUR);
        lastDay = (short) Calendar.getInstance().get(Calendar.DATE);
        this.creationId = creationId;
    }


    /**
     * Marks the sequence as running from now. lastUpdate is handed to the decoder as
     * lastTime.
     */
    public void start() {
        lastUpdate = System.currentTimeMillis();
        idle = false;
    }

    /**
     * Marks the decoder sequence as done so advanceFrame may step. saveState also pushes this flag
     * to the decoder.
     */
    public void pause() {
        idle = true;
    }


    /**
     * Loads sequence j of this kind and places its first frame at (x, y) plus the sequence's pack
     * point plus control points. Forward play adds the first control point; backward play adds all
     * of them, which lands on the last frame. For example, control points (2,0) and (3,1) played
     * backward add (5,1).
     */
    public void layoutSprite(int j,
                                  int x,
                                  int y) {

        actionType = (byte) j;
        stepCount = 0;

        // Compute frame info.
        boolean flag = (SpriteDecoder.animFlag[kind][j] & 0x20) != 0;
        posX = (short) (x
                + SpriteDecoder.spritepackpoints[kind][j << 1]);
        posY = (short) (y
                + SpriteDecoder.spritepackpoints[kind][(j << 1) + 1]);
        // A sequence with no frames keeps only the pack point, and subIndex and direction keep
        // whatever values they had before.
        if (SpriteDecoder.SEQ_ANIM_LEN[kind][j] > 0) {
            if (flag) {
                direction = -1;
                for (int k = 0; (k < SpriteDecoder.SEQ_ANIM_LEN[kind][j]);
                     ++k) {
                    posX += SpriteDecoder.spritepackcontrolPoints[kind][j][k][0];
                    posY += SpriteDecoder.spritepackcontrolPoints[kind][j][k][1];
                }
                subIndex
                        = (byte) (SpriteDecoder.SEQ_ANIM_LEN[kind][j]
                        - 1);
            } else {
                direction = 1;
                subIndex = 0;
                posX += SpriteDecoder.spritepackcontrolPoints[kind][j][0][0];
                posY += SpriteDecoder.spritepackcontrolPoints[kind][j][0][1];
            }
        }

        // Initialize animation parameters.
        renderX = posX;
        renderY = posY;
        prevX = posX;
        prevY = posY;
    }

    /**
     * Switches to stage k: finds its row pair, consumes a leading repeat marker, then lays out and
     * starts the first sequence. For example, stage 8 maps to the row {17,18,34,261,45,21}; 17 is
     * plain, so frameTicks is 1 and sequence 17 starts.
     */
    public void setStage(int k) {
        pause();
        stage = (byte) k;
        frameIndex = 0;

        // Only even rows hold ids. Stepping by 2 keeps the search off sequence rows, whose values
        // could equal an id.
        for (int i = 0; i < frameTable.length; i += 2)
            if (frameTable[i][0] == k) {
                frameCursor = i;
                break;
            }
        // Example: stage 45 has the row {259,9}, giving frameTicks 3 and starting sequence 9,
        // which advanceFrame then plays three times before the row ends.
        if (frameTable[frameCursor + 1][frameIndex] > 256) {
            frameTicks = (byte) (frameTable[frameCursor + 1][frameIndex] - 256);
            frameIndex++;
        } else
            frameTicks = 1;

        // With a leading marker, frameIndex has moved past it to the sequence id.
        int i = frameTable[frameCursor + 1][frameIndex];

        layoutSprite(i, 0, 0);
        // Clearing finished lets advanceFrame step this new row and keeps update from taking a
        // request until it ends.
        finished = false;
        start();
    }

    /**
     * Sets kind and position and marks the pet idle. It does not pick a stage; the constructor
     * calls setStage next.
     */
    public void initBody(int kind, int x, int y) {
        this.kind = (byte) kind;
        idle = true;
        stepCount = 0;
        posX = (short) x;
        posY = (short) y;
        layer = 1;
    }


    // Copies the animation fields to and from the sprite decoder's shared state.


    private final void saveState() {
        // renderX/Y becomes the decoder's start point, posX/Y its current point and prevX/Y its
        // anchor; loadState reverses the same mapping.
        SpriteDecoder.startX = renderX;
        SpriteDecoder.startY = renderY;
        SpriteDecoder.currentX = posX;
        SpriteDecoder.currentY = posY;
        SpriteDecoder.anchorX = prevX;
        SpriteDecoder.anchorY = prevY;
        SpriteDecoder.currentFrame = subIndex;
        SpriteDecoder.sequenceAnimId = actionType;
        SpriteDecoder.moduleAnimId = kind;
        SpriteDecoder.lastTime = lastUpdate;
        SpriteDecoder.direction = direction;
        SpriteDecoder.loopCount = stepCount;
        // idle doubles as the decoder's finished flag: loadState reads it back from finished,
        // and advanceFrame only advances while it is true.
        SpriteDecoder.finished = idle;
    }

    /**
     * sequenceAnimId and moduleAnimId are not copied back, so actionType and kind stay as Pet set
     * them.
     */
    private final void loadState() {
        renderX = SpriteDecoder.startX;
        renderY = SpriteDecoder.startY;
        posX = SpriteDecoder.currentX;
        posY = SpriteDecoder.currentY;
        prevX = SpriteDecoder.anchorX;
        prevY = SpriteDecoder.anchorY;
        subIndex = SpriteDecoder.currentFrame;
        lastUpdate = SpriteDecoder.lastTime;
        direction = SpriteDecoder.direction;
        stepCount = SpriteDecoder.loopCount;
        // Reading finished back into idle is how a completed sequence makes advanceFrame step on
        // the next update.
        idle = SpriteDecoder.finished;
    }


    // Requests a state change.
    public void queueAction(int newState) {

        // While asleep only the wake request NOW_WAKE is taken. Otherwise a request is taken
        // only when idle, so requests made during an action are dropped, not queued.
        if (state == NOW_SLEEP) {
            if (newState == NOW_WAKE)
                state = newState;
        } else if (state == NOW_IDLE) {
            // Clearing both flags readies the new request. update starts it only once finished is
            // true.
            state = newState;
            actionPending = false;
            busyEnded = false;
        }
    }

    // Advances the pet by one tick.
    public void update() {

        // tickParity adds 0 or 1 to some changes, so a feed raises fatigue by 3 or 4 depending on
        // the tick.
        tickParity++;
        tickParity %= 2;

        // Waking. elapsed becomes the time since lastTick, the moment the sleep began, and is
        // compared with 10 seconds. Either way the nap counts toward the daily limit of 10.
        if (stage == 21 &&
                state == NOW_WAKE) {
            // Setting idle makes this tick's advanceFrame treat the sleep sequence as done and
            // step the row.
            idle = true;
            // Example: a wake 25000 ms after the request prints 25 and takes the longer branch,
            // giving +5 health and +1 cleanliness.
            elapsed = System.currentTimeMillis() - lastTick;
            if (elapsed > 10000) {
                System.out.println("Slept more than 10 seconds: " + (elapsed / 1000));
                napCount++;
                health += 5;
                cleanliness += 1;

            } else {
                System.out.println("Slept less than 10 seconds: " + (elapsed / 1000));
                napCount++;
                wellbeing -= 2;
                health -= 2;
            }
            // With state NOW_SLEEP and actionPending still set, no other request starts. The
            // finished block returns state to NOW_IDLE when stage 21's row ends.
            state = NOW_SLEEP;

        }


        // If applicable, start a new activity.
        if (state != NOW_IDLE && !actionPending) {
            // A request starts only after the current stage's row has run out, so a running
            // animation is not cut short.
            if (finished) {

                elapsed = System.currentTimeMillis() - lastTick;
                // lastTick marks when this request was taken, which the wake branch measures sleep
                // from.
                lastTick = System.currentTimeMillis();
                boolean accepted = false;

                // Refusal roll: Math.abs(nextInt() % 100) is 0..99, so with reputation 75 the
                // values 76..99 refuse, 24 in 100. Stages 20 and 21 are exempt. A refused request
                // still sets actionPending, so state returns to NOW_IDLE when stage 30 finishes.
                if ((Math.abs(rng.nextInt() % 100) > reputation &&
                        stage != 20)
                        && (stage != 21)) {
                    // Disobedience.
                    setStage(30);
                    actionPending = true;

                } else {


                    int playLimit;
                    switch (state) {
                        case NOW_FEED:
                            // Refused in stages 10 to 13, the ones the low-cleanliness idle pick
                            // plays, and after 10 meals a day. A refusal plays stage 30 instead of
                            // 41.
                            if (stage != 10 && stage != 12 &&
                                    stage != 13 &&
                                    stage != 11 &&
                                    mealCount < 10) {
                                accepted = true;
                                mealCount++;
                                fatigue += 3 + tickParity;
                                health += 2;

                                // Eating when fatigue is above 90 costs one cleanliness.
                                if (fatigue > 90) cleanliness--;
                            }

                            if (!accepted)
                                setStage(30);
                            else
                                setStage(41);

                            actionPending = true;
                            break;

                        case NOW_SNACK:
                            // Same gates as feeding with smaller gains: fatigue rises 2 or 3 and
                            // health 1, with a cap of 10 snacks a day.
                            if (stage != 10 &&
                                    stage != 12 &&
                                    stage != 13 &&
                                    stage != 11 &&
                                    snackCount < 10) {

                                accepted = true;
                                snackCount++;
                                fatigue += 2 + tickParity;
                                health += 1;
                                if (fatigue > 90) cleanliness--;
                            }

                            if (!accepted)
                                setStage(30);
                            else
                                setStage(40);

                            actionPending = true;
                            break;

                        case NOW_EXERCISE:
                            // There is no daily cap, but from the tenth exercise of the day each
                            // one costs 5 cleanliness instead of 1, because the count is raised
                            // before the test.
                            if (stage != 10 &&
                                    stage != 12 &&
                                    stage != 13 &&
                                    stage != 11) {
                                accepted = true;
                                exerciseCount++;
                                fatigue++;
                                wellbeing += 1;
                                if (exerciseCount >= 10) {
                                    cleanliness -= 5;
                                } else cleanliness -= 1;
                            }

                            if (!accepted)
                                setStage(30);
                            else
                                setStage(42);

                            actionPending = true;
                            break;

                        case NOW_PET:
                            // Accepted in any stage up to 10 times a day. Cleanliness under 33
                            // rises 2 or 3, 33..66 rises 1, 67..99 is unchanged, and exactly 100
                            // drops to 50.
                            if (petCount < 10) {
                                accepted = true;
                                petCount++;

                                if (cleanliness < 33)
                                    cleanliness += 2 + tickParity;
                                else if (cleanliness < 67)
                                    cleanliness++;
                                else if (cleanliness == 100)
                                    cleanliness = 50;
                            }

                            if (!accepted)
                                setStage(30);
                            else
                                setStage(43);

                            actionPending = true;
                            break;

                        case NOW_PETTING:
                            if (stage != 10 &&
                                    stage != 12 &&
                                    stage != 13 &&
                                    stage != 11) {
                                // The first two pettings of the day (count 0 and 1) add experience
                                // and feedBonus. The third to sixth add only wellbeing, and later
                                // ones change nothing but are still accepted.
                                if (pettingCount <= 1) {
                                    pettingCount++;
                                    experience++;
                                    wellbeing += 1;
                                    feedBonus++;
                                } else if (pettingCount <= 5) {
                                    pettingCount++;
                                    wellbeing += 1;
                                }
                                accepted = true;
                            }

                            if (!accepted)
                                setStage(30);
                            else
                                setStage(45);

                            actionPending = true;
                            break;

                        case NOW_TOSS:
                            if (stage != 10 &&
                                    stage != 12 &&
                                    stage != 13 &&
                                    stage != 11) {

                                // Counts 0..2 add experience and tossBonus and advance the count.
                                // Counts 3..10 change nothing, the count included. Above 10 each
                                // toss costs 5 wellbeing.
                                if (tossCount > 10) {
                                    tossCount++;
                                    wellbeing -= 5;
                                } else if (tossCount <= 2) {
                                    tossCount++;
                                    experience++;
                                    tossBonus++;
                                }

                                accepted = true;
                            }

                            if (!accepted)
                                setStage(30);
                            else
                                setStage(46);

                            actionPending = true;
                            break;

                        case NOW_HUG:
                            if (stage != 10 &&
                                    stage != 12 &&
                                    stage != 13 &&
                                    stage != 11) {

                                // Same count rule as tossing, but the bonus raised is walkBonus,
                                // the one the fetch variant tests.
                                if (hugCount > 10) {
                                    hugCount++;
                                    wellbeing -= 5;
                                } else if (hugCount <= 2) {
                                    hugCount++;
                                    experience++;
                                    walkBonus++;
                                }

                                accepted = true;
                            }

                            if (!accepted)
                                setStage(30);
                            else
                                setStage(47);

                            actionPending = true;
                            break;

                        case NOW_POKE:
                            if (stage != 10 &&
                                    stage != 12 &&
                                    stage != 13 &&
                                    stage != 11) {

                                // Same count rule as tossing, raising pokeBonus, the one the tiger
                                // variant tests.
                                if (pokeCount > 10) {
                                    pokeCount++;
                                    wellbeing -= 5;
                                } else if (pokeCount <= 2) {
                                    pokeCount++;
                                    experience++;
                                    pokeBonus++;
                                }

                                accepted = true;
                            }

                            if (!accepted)
                                setStage(30);
                            else
                                setStage(48);

                            actionPending = true;
                            break;


                        case NOW_PLAY_GAME:
                            // Besides the stage 10 to 13 block, play needs health of at least 50;
                            // otherwise stage 30 plays.
                            if (stage != 10 &&
                                    stage != 12 &&
                                    stage != 13 &&
                                    stage != 11 &&
                                    health >= 50) {

                                // The limit is 10 plus one per three whole days since birthTime.
                                // At 7 days that is 10 + 7 / 3 = 12 plays a day.
                                playLimit = 10 +
                                        (int) ((System.currentTimeMillis() - birthTime) / 86400000 / 3);

                                if (walkCount < playLimit) {
                                    // The rarer variant needs feedUnlocked and a roll at or below
                                    // feedBonus. It costs 2 health instead of 1 and gives 2
                                    // wellbeing instead of 1, and the day's first play gives 3
                                    // wellbeing either way.
                                    if (feedUnlocked &&
                                            (Math.abs(rng.nextInt() % 107)) <= feedBonus) {

                                        if (walkCount == 0) wellbeing += 3;
                                        else wellbeing += 2;
                                        walkCount++;
                                        health -= 2;
                                        setStage(53);
                                    } else {
                                        if (walkCount == 0) wellbeing += 3;
                                        else wellbeing += 1;
                                        walkCount++;
                                        health--;
                                        setStage(52);
                                    }
                                } else
                                    setStage(30);

                            } else
                                setStage(30);

                            actionPending = true;
                            break;

                        case NOW_PLAY_FETCH:
                            // Same rules as NOW_PLAY_GAME, counted in gameCount and using
                            // walkUnlocked and walkBonus, with stage 51 or 50.
                            if (stage != 10 &&
                                    stage != 12 &&
                                    stage != 13 &&
                                    stage != 11 &&
                                    health >= 50) {

                                playLimit = 10 +
                                        (int) ((System.currentTimeMillis() - birthTime) / 86400000 / 3);

                                if (gameCount < playLimit) {
                                    if (walkUnlocked &&
                                            (Math.abs(rng.nextInt() % 107)) <= walkBonus) {

                                        if (gameCount == 0) wellbeing += 3;
                                        else wellbeing += 2;
                                        gameCount++;
                                        health -= 2;
                                        setStage(51);
                                    } else {

                                        if (gameCount == 0) wellbeing += 3;
                                        else wellbeing += 1;
                                        gameCount++;
                                        health--;
                                        setStage(50);
                                    }
                                } else
                                    setStage(30);
                            } else
                                setStage(30);
                            actionPending = true;
                            break;

                        case NOW_PLAY_KICK:
                            // Same rules, counted in feedCount and using tossUnlocked and
                            // tossBonus, with stage 55 or 54.
                            if (stage != 10 &&
                                    stage != 12 &&
                                    stage != 13 &&
                                    stage != 11 &&
                                    health >= 50) {

                                playLimit = 10 +
                                        (int) ((System.currentTimeMillis() - birthTime) / 86400000 / 3);

                                if (feedCount < playLimit) {
                                    if (tossUnlocked &&
                                            (Math.abs(rng.nextInt() % 107)) <= tossBonus) {
                                        if (feedCount == 0) wellbeing += 3;
                                        else wellbeing += 2;
                                        feedCount++;
                                        health -= 2;
                                        setStage(55);

                                    } else {

                                        if (feedCount == 0) wellbeing += 3;
                                        else wellbeing += 1;
                                        feedCount++;
                                        health--;
                                        setStage(54);
                                    }
                                } else
                                    setStage(30);

                            } else setStage(30);
                            actionPending = true;
                            break;

                        case NOW_PLAY_TIGER:
                            // Same rules, counted in scoldCount and using pokeUnlocked and
                            // pokeBonus, with stage 57 or 56. It also picks a text line for
                            // renderLabel.
                            if (stage != 10 &&
                                    stage != 12 &&
                                    stage != 13 &&
                                    stage != 11 &&
                                    health >= 50) {

                                playLimit = 10 +
                                        (int) ((System.currentTimeMillis() - birthTime) / 86400000 / 3);

                                if (scoldCount < playLimit) {
                                    if (pokeUnlocked &&
                                            (Math.abs(rng.nextInt() % 107)) <= pokeBonus) {

                                        if (scoldCount == 0) wellbeing += 3;
                                        else wellbeing += 2;
                                        scoldCount++;
                                        health -= 2;
                                        // Picks one of three consecutive text entries at random;
                                        // the plain variant below picks from a different three.
                                        text = TextRenderer.readString(0, 49 + Math.abs(rng.nextInt() % 3));
                                        setStage(57);
                                    } else {

                                        if (scoldCount == 0) wellbeing += 3;
                                        else wellbeing += 1;
                                        scoldCount++;
                                        health--;
                                        text = TextRenderer.readString(0, 46 + Math.abs(rng.nextInt() % 3));
                                        setStage(56);
                                    }
                                } else
                                    setStage(30);

                            } else setStage(30);
                            actionPending = true;
                            break;

                        case NOW_SLEEP:
                            // Up to 10 sleeps a day. napCount is raised at waking, not here.
                            if (napCount < 10)
                                setStage(21);
                            else
                                setStage(30);
                            actionPending = true;
                            break;

                        case NOW_CLEAN:
                            // Changes no stats. It picks a line from the first group whose test
                            // holds: cleanliness under 20 (3 lines, stage 13), fatigue under 30 (3
                            // lines), experience under 30 (10 lines), or else 5 lines.
                            if (cleanliness < 20) {
                                text = TextRenderer.readString(0, 70 + Math.abs(rng.nextInt() % 3));
                                setStage(13);
                            } else if (fatigue < 30) {
                                text = TextRenderer.readString(0, 67 + Math.abs(rng.nextInt() % 3));
                                setStage(70);
                            } else if (experience < 30) {
                                text = TextRenderer.readString(0, 52 + Math.abs(rng.nextInt() % 10));
                                setStage(70);
                            } else {
                                text = TextRenderer.readString(0, 62 + Math.abs(rng.nextInt() % 5));
                                setStage(70);

                            }
                            actionPending = true;
                            break;
                    }
                }
            }
        }

        // Update the graphical animation.

        advanceFrame();

        int j;
        // This reseed also sets the starting point for the next tick's refusal and variant rolls.
        rng.setSeed(Calendar.getInstance().getTime().getTime());

        if (idleRequested) {
            if (!actionPending) {

                if (cleanliness < 20) {
                    // Low cleanliness: mostly stage 10, rarely one of the others.
                    j = Math.abs(rng.nextInt() % 100);

                    // With j in 0..99, values 2, 3 and 4 give stages 12, 13 and 11, one chance in
                    // 100 each, and the other 97 give stage 10.
                    if (j == 2) {
                        setStage(12);
                    } else if (j == 3) {
                        setStage(13);
                        text = TextRenderer.readString(0, 70 + Math.abs(rng.nextInt() % 3));
                    } else if (j == 4) {
                        setStage(11);
                    } else {
                        setStage(10);
                    }
                } else {
                    // With j in 0..79, values 2 to 11 pick other stages. 5, 6, 8 and 9 need health
                    // above 30, 40, 50 and 50 or fall back to stage 1. 7, 10 and 11 all give stage
                    // 7. The remaining 70 values give stage 1.
                    j = Math.abs(rng.nextInt() % 80);

                    if (j == 2) {
                        setStage(2);
                    } else if (j == 3) {
                        setStage(3);
                    } else if (j == 4) {
                        setStage(4);
                    } else if (j == 5) {
                        if (health > 30)
                            setStage(5);
                        else
                            setStage(1);
                    } else if (j == 6) {
                        if (health > 40)
                            setStage(6);
                        else
                            setStage(1);
                    } else if (j == 7) {
                        setStage(7);

                    } else if ((j == 10) || (j == 11)) {
                        setStage(7);
                    } else if (j == 8) {
                        if (health > 50)
                            setStage(8);
                        else
                            setStage(1);
                    } else if (j == 9) {
                        if (health > 50)
                            setStage(9);
                        else setStage(1);
                    } else setStage(1);
                }
            }

            // Cleared even when a pending action skipped the pick; the finished block sets it
            // again when that action's stage ends.
            idleRequested = false;
        }

        // Handle state transitions.

        if (finished) {
            // Ends the action once its stage finishes. busyEnded marks it closed until queueAction
            // takes the next request.
            if (actionPending && state != NOW_IDLE && !busyEnded) {
                busyEnded = true;
                actionPending = false;
                state = NOW_IDLE;
            }
            // Both branches set idleRequested, so any finished stage leads to an idle pick on the
            // next tick. If a request is waiting, that tick starts it first and actionPending then
            // skips the pick.
            if (stage != 10 &&
                    stage != 13 &&
                    stage != 12 &&
                    stage != 11 &&
                    stage != 20 &&
                    stage != 21) {

                idleRequested = true;

            } else
                idleRequested = true;
        }


        // Apply hourly and daily changes.

        short currentHour = (short) Calendar.getInstance().get(Calendar.HOUR);
        short currentDate = (short) Calendar.getInstance().get(Calendar.DATE);


        // Applies one hour of changes per detected rollover, even if the clock moved several hours
        // between ticks.
        if (currentHour != lastHour) {

            System.out.println("Hour has changed!");

            // Same hourly rules as catchUp: fatigue falls 2 and health 1, and low stats pull
            // wellbeing or cleanliness down.
            fatigue -= 2;
            health--;

            if (wellbeing < 20)
                cleanliness -= 2;

            if (health < 20)
                wellbeing--;

            if (fatigue < 20)
                wellbeing--;

            if (cleanliness < 20)
                wellbeing -= 2;    //if dirty, not happy


            // The day check sits inside the hour check, so it is noticed at the first hour change.
            // At midnight HOUR moves from 11 to 0 as the date changes.
            if (currentDate != lastDay) {

                System.out.println("Day has changed!");

                if (pettingCount == 0) {
                    experience--;
                    feedBonus--;
                }
                if (tossCount == 0) {
                    experience--;
                    tossBonus--;
                }
                if (hugCount == 0) {
                    experience--;
                    walkBonus--;
                }
                if (pokeCount == 0) {
                    experience--;
                    pokeBonus--;
                }
                // Reputation moves by at most one a day. It rises when wellbeing and cleanliness
                // both exceed 90, and falls when either is under 40 or fatigue is under 20.
                if (wellbeing > 90 && cleanliness > 90)
                    reputation++;

                else if (wellbeing < 40 || cleanliness < 40 || fatigue < 20)
                    reputation--;

                resetCounters();
            }

            clampStats();
        }
        // Updated every tick so the next rollover is measured from this one.
        lastHour = currentHour;
        lastDay = currentDate;

        // Runs after every stage change this tick, so the decoder steps whichever sequence the
        // tick left laid out.
        applyChanges();
    }

    /**
     * Steps the decoder once for this pet, then plays each soundCues row whose stage, sequence and
     * frame match the new frame. A cue fires only on the tick subIndex changes to its frame, so a
     * frame held over several ticks plays its sound once.
     */
    public void applyChanges() {

        // respond to sound cues
        byte oldSubIndex = subIndex;  // record previous subindex for change detection

        // The decoder works on its static fields, so they must be loaded just before
        // updateAnimation and read back right after, with no other pet's step in between.
        saveState();
        SpriteDecoder.updateAnimation();
        loadState();

        for (int i = 0; i < soundCues.length; i++) {
            if (stage == soundCues[i][0] &&
                    actionType == soundCues[i][1] &&
                    subIndex == soundCues[i][2] &&
                    oldSubIndex != subIndex) {
                // For the stage 30 cue, cleanliness under 20 swaps in the sad variant.
                if (stage == 30 &&
                        cleanliness < 20) {
                    SoundManager.play(GameCanvas.saynoSadSound);
                } else {
                    SoundManager.play(soundCues[i][3]);
                }
            }
        }
    }

    /**
     * Steps the current stage's frame row, but only once the decoder reports its sequence done
     * (idle true), and never after the row has ended. A plain entry plays its sequence once. A
     * value above 256 plays the following sequence (value - 256) times: in {17,261,16,16,8}, 261
     * makes sequence 16 play 5 times, the first run and four replays. A value of 512 or more sets
     * renderMode to (value - 512) + 1, so 513 gives 2, and the next entry plays. Every marker
     * must be followed by a sequence id in the same row, and a 512 marker by a plain id, because
     * neither case checks the entry after it.
     */
    public void advanceFrame() {
        // idle is false while the decoder is still playing, so this waits for the sequence to end.
        // Once the row ends, nothing steps until setStage.
        if (!idle || finished)
            return;

        // frameTicks counts plays left. If it is still above zero after the decrement, the same
        // sequence is laid out again and replayed.
        if (--frameTicks <= 0) {
            frameIndex++;
            // Past the last entry the row ends: finished is set and frameIndex rewound, and the
            // last sequence stays laid out.
            if (frameIndex == frameTable[frameCursor + 1].length) {
                finished = true;
                frameIndex = 0;
            }
            if (!finished) {
                pause();
                if (frameTable[frameCursor + 1][frameIndex] >= 512) {
                    renderMode =
                            (byte) ((frameTable[frameCursor + 1][frameIndex] - 512) + 1);
                    frameIndex++;
                } else if (frameTable[frameCursor + 1][frameIndex] > 256) {
                    frameTicks =
                            (byte) (frameTable[frameCursor + 1][frameIndex] - 256);
                    frameIndex++;
                } else {
                    frameTicks = 1;
                }
                layoutSprite(frameTable[frameCursor + 1][frameIndex], 0, 0);
                start();
            }
        } else {
            pause();
            layoutSprite(frameTable[frameCursor + 1][frameIndex], 0, 0);
            start();
        }

    }


    /**
     * Draws the current frame at posX, posY, then any label.
     */
    public void paint(Graphics g) {
        SpriteDecoder.drawSequenceFrame(kind,
                actionType, subIndex, posX, posY, g);

        renderLabel(g);
    }


    // Draws the stage's text when the current frame contains part 443.
    public void renderLabel(Graphics g) {

        boolean hasTextPart = false;

        // & 0xFF reads the stored frame byte as 0..255.
        int frame = SpriteDecoder.SEQ_ANIM[kind]
                [actionType][subIndex] & 0xFF;

        for (int i = 0; i < SpriteDecoder.spritepackParts[kind][frame]; i++) {
            // & 0xFFFF reads the part index unsigned, so values above 32767 compare as intended.
            if ((SpriteDecoder.partIndices[kind]
                    [frame][i] & 0xFFFF) == 443) {
                hasTextPart = true;
                break;
            }
        }

        if (hasTextPart) {
            // Part 187's bounds, offset by the pet position, give the box the text is centred and
            // wrapped in.
            short[] box = SpriteDecoder.getPartBounds(kind, 187);

            box[0] += posX;
            box[1] += posY;

            String thought = null;

            // Stages 13, 56, 57 and 70 show the line update picked when starting them, and the
            // others listed use fixed entries. Any other stage leaves thought null.
            switch (stage) {
                case 4:
                    thought = TextRenderer.readString(0, 45);
                    break;

                case 13:
                    thought = text;
                    break;

                case 21:
                    thought = TextRenderer.readString(0, 45);
                    break;

                case 40:
                    thought = TextRenderer.readString(0, 36);
                    break;

                case 41:
                    thought = TextRenderer.readString(0, 35);
                    break;

                case 42:
                    thought = TextRenderer.readString(0, 37);
                    break;

                case 43:
                    thought = TextRenderer.readString(0, 38);
                    break;

                case 45:
                    thought = TextRenderer.readString(0, 40);
                    break;

                case 46:
                    thought = TextRenderer.readString(0, 42);
                    break;

                case 47:
                    thought = TextRenderer.readString(0, 43);
                    break;

                case 48:
                    thought = TextRenderer.readString(0, 41);
                    break;

                case 51:
                    thought = TextRenderer.readString(0, 39);
                    break;

                case 56:
                    thought = text;
                    break;

                case 57:
                    thought = text;
                    break;

                case 60:
                    thought = TextRenderer.readString(0, 44);
                    break;

                case 70:
                    thought = text;
                    break;

            }

            // The centre is box x plus half its width and box y plus half its height; the box
            // width is the wrap width.
            TextRenderer.drawWrapped(thought, box[0] + box[2] / 2, box[1] + box[3] / 2, box[2], 1,
                                          2, g);

        }
    }

    /**
     * Starts a new pet. Birth and save time are now, stats are 33 except fatigue and experience at
     * 0, and reputation is 75, so 24 in 100 requests are refused at first.
     */
    public void reset() {

        birthTime = savedTime = System.currentTimeMillis();
        elapsed = 0;

        wellbeing = 33;
        health = 33;
        cleanliness = 33;
        fatigue = 0;
        experience = 0;
        reputation = 75;

        feedBonus = 0;
        walkBonus = 0;
        tossBonus = 0;
        pokeBonus = 0;

        resetCounters();

        tossUnlocked = false;
        walkUnlocked = false;
        feedUnlocked = false;
        pokeUnlocked = false;
    }


    /**
     * Keeps the six stats and four bonuses in 0..100 each. The per-day counters are not clamped.
     */
    public void clampStats() {

        if (wellbeing < 0) wellbeing = 0;
        else if (wellbeing > 100) wellbeing = 100;

        if (health < 0) health = 0;
        else if (health > 100) health = 100;

        if (fatigue < 0) fatigue = 0;
        else if (fatigue > 100) fatigue = 100;

        if (cleanliness < 0) cleanliness = 0;
        else if (cleanliness > 100) cleanliness = 100;

        if (experience < 0) experience = 0;
        else if (experience > 100) experience = 100;

        if (reputation < 0) reputation = 0;
        else if (reputation > 100) reputation = 100;

        if (feedBonus < 0) feedBonus = 0;
        else if (feedBonus > 100) feedBonus = 100;

        if (tossBonus < 0) tossBonus = 0;
        else if (tossBonus > 100) tossBonus = 100;

        if (walkBonus < 0) walkBonus = 0;
        else if (walkBonus > 100) walkBonus = 100;

        if (pokeBonus < 0) pokeBonus = 0;
        else if (pokeBonus > 100) pokeBonus = 100;
    }


    /**
     * Zeroes all 13 per-day counters. It is called on a day change in update and catchUp, and by
     * reset.
     */
    public void resetCounters() {
        // Reset counters
        napCount = 0;
        gameCount = 0;
        walkCount = 0;
        feedCount = 0;
        scoldCount = 0;
        mealCount = 0;
        snackCount = 0;
        exerciseCount = 0;
        petCount = 0;
        pettingCount = 0;
        hugCount = 0;
        tossCount = 0;
        pokeCount = 0;
    }


    // Replays the hourly and daily changes for the hours that passed since the last save.
    private void catchUp(int hours) {

        Calendar oldDate;
        Calendar newDate;

        oldDate = Calendar.getInstance();
        // oldDate starts at the save time. Each step compares the date one hour later with the
        // previous step's date, so every midnight crossed is applied once.
        oldDate.setTime(new Date(savedTime));

        // Example: saved at 22:30 and loaded 5 hours later gives hours = 5. The step to 23:30
        // keeps the date, the step to 00:30 triggers the daily changes, and the rest do not. No
        // clamping happens between steps, so later steps see unclamped values.
        for (int currentHour = 1; currentHour <= hours; currentHour++) {

            fatigue -= 2;
            health--;

            if (wellbeing < 20) cleanliness -= 2;
            if (health < 20) wellbeing--;
            if (fatigue < 20) wellbeing--;
            if (cleanliness < 20) wellbeing -= 2;

            newDate = Calendar.getInstance();
            // 3600000L keeps the product in long arithmetic.
            newDate.setTime(new Date(savedTime + (currentHour * 3600000L)));

            if (oldDate.get(Calendar.DATE) != newDate.get(Calendar.DATE)) {

                if (pettingCount == 0) {
                    experience--;
                    feedBonus--;
                }
                if (tossCount == 0) {
                    experience--;
                    tossBonus--;
                }
                if (hugCount == 0) {
                    experience--;
                    walkBonus--;
                }
                if (pokeCount == 0) {
                    experience--;
                    pokeBonus--;
                }

                if (wellbeing > 90 && cleanliness > 90) reputation++;
                else if (wellbeing < 40 || cleanliness < 40 || fatigue < 20) reputation--;

                resetCounters();
            }

            oldDate = newDate;

        }

        // savedTime is still the old save time here, because deserialize adds elapsed only after
        // this call, so days runs from birth to that save.
        int days = (int) ((savedTime - birthTime) / 86400000);

        // Unlocks need age and experience. Walk, toss and poke also need their bonus above a
        // threshold, and they are tested once per load, after the replay.
        if (days > 10 && experience > 30) feedUnlocked = true;
        if (days > 10 && experience > 50 && walkBonus > 20) walkUnlocked = true;
        if (days > 20 && experience > 70 && tossBonus > 40) tossUnlocked = true;
        if (days > 20 && experience > 90 && pokeBonus > 50) pokeUnlocked = true;
    }


    /**
     * Writes 2 longs, 24 ints and 4 booleans, 116 bytes, in a fixed order that deserialize must
     * read back identically; fatigue is written before cleanliness. The second long is the current
     * time, read back as savedTime. Stage and animation fields are not written. Returns null if
     * writing throws before the bytes are taken.
     */
    public byte[] serialize() {

        byte[]
                output = null;
        ByteArrayOutputStream
                byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeLong(birthTime);
            dataOutputStream.writeLong(System.currentTimeMillis());
            dataOutputStream.writeInt(creationId);
            dataOutputStream.writeInt(wellbeing);
            dataOutputStream.writeInt(health);
            dataOutputStream.writeInt(fatigue);
            dataOutputStream.writeInt(cleanliness);
            dataOutputStream.writeInt(experience);
            dataOutputStream.writeInt(reputation);
            dataOutputStream.writeInt(napCount);
            dataOutputStream.writeInt(gameCount);
            dataOutputStream.writeInt(walkCount);
            dataOutputStream.writeInt(feedCount);
            dataOutputStream.writeInt(scoldCount);
            dataOutputStream.writeInt(mealCount);
            dataOutputStream.writeInt(snackCount);
            dataOutputStream.writeInt(exerciseCount);
            dataOutputStream.writeInt(petCount);
            dataOutputStream.writeInt(pettingCount);
            dataOutputStream.writeInt(hugCount);
            dataOutputStream.writeInt(tossCount);
            dataOutputStream.writeInt(pokeCount);
            dataOutputStream.writeInt(feedBonus);
            dataOutputStream.writeInt(walkBonus);
            dataOutputStream.writeInt(tossBonus);
            dataOutputStream.writeInt(pokeBonus);
            dataOutputStream.writeBoolean(tossUnlocked);
            dataOutputStream.writeBoolean(walkUnlocked);
            dataOutputStream.writeBoolean(feedUnlocked);
            dataOutputStream.writeBoolean(pokeUnlocked);

            dataOutputStream.flush();

            output = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }

        catch (IOException ex) {
            ex.printStackTrace();
        }

        return output;
    }


    /**
     * Restores the layout serialize writes, replays the hours since the save, then clamps. A short
     * input raises EOFException, which is an IOException and is caught, so fields read before it
     * take the new values and the rest keep their old ones.
     */
    public void deserialize(byte[] input) {
        ByteArrayInputStream
                byteArrayInputStream = new ByteArrayInputStream(input);
        DataInputStream
                dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            birthTime = dataInputStream.readLong();
            savedTime = dataInputStream.readLong();
            creationId = dataInputStream.readInt();
            wellbeing = dataInputStream.readInt();
            health = dataInputStream.readInt();
            fatigue = dataInputStream.readInt();
            cleanliness = dataInputStream.readInt();
            experience = dataInputStream.readInt();
            reputation = dataInputStream.readInt();
            napCount = dataInputStream.readInt();
            gameCount = dataInputStream.readInt();
            walkCount = dataInputStream.readInt();
            feedCount = dataInputStream.readInt();
            scoldCount = dataInputStream.readInt();
            mealCount = dataInputStream.readInt();
            snackCount = dataInputStream.readInt();
            exerciseCount = dataInputStream.readInt();
            petCount = dataInputStream.readInt();
            pettingCount = dataInputStream.readInt();
            hugCount = dataInputStream.readInt();
            tossCount = dataInputStream.readInt();
            pokeCount = dataInputStream.readInt();
            feedBonus = dataInputStream.readInt();
            walkBonus = dataInputStream.readInt();
            tossBonus = dataInputStream.readInt();
            pokeBonus = dataInputStream.readInt();
            tossUnlocked = dataInputStream.readBoolean();
            walkUnlocked = dataInputStream.readBoolean();
            feedUnlocked = dataInputStream.readBoolean();
            pokeUnlocked = dataInputStream.readBoolean();

            dataInputStream.close();
            byteArrayInputStream.close();
        }

        catch (IOException ex) {
            ex.printStackTrace();
        }

        // Only whole hours go to catchUp, so 2.5 hours gives 2.
        elapsed = System.currentTimeMillis() - savedTime;
        catchUp((int) (elapsed / 3600000));
        // savedTime becomes the load time; the leftover part of an hour is not replayed.
        savedTime += elapsed;

        clampStats();
    }
}
