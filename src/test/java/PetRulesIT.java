/*
 * Builds fresh Pet objects with the running game's cat sprite and ticks them directly by
 * reflection while the game is paused. The tests cover acceptance and refusal, the daily meal cap,
 * naps, hourly and daily changes, and the save record's round trip with catch-up. act and stageOf
 * both queue an action and call update every 20 ms: act runs until busyEnded, while stageOf stops
 * at actionPending and reports the stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pet's rules, on pets of the running game's cat sprite while the game itself is paused. */
public class PetRulesIT {

    /**
     * Action codes as passed to queueAction.
     */
    static final int FEED = 2, PLAY_GAME = 10, SLEEP = 14, WAKE = 16;

    @BeforeClass
    public static void pausedRoom() throws Exception {
        Host.toRoom();
        // Hiding the canvas stops the game loop before any test starts ticking its own pets.
        Display.getDisplay((MIDlet) Host.get("MainMIDlet", "midlet")).setCurrent(new Form("elsewhere"));
        Host.waitFor("the pause", () -> (Boolean) Host.get("GameCanvas", "paused"));
        Thread.sleep(200);
    }

    static Object pet() throws Exception {
        // Each call makes a new pet, reset and given reputation 100, so actions are accepted
        // unless a test lowers it.
        Object pet = Host.type("Pet").getConstructor(int.class, int.class, int.class, int.class, int.class)
                .newInstance(Host.num("GameCanvas", "catSprite"), 1, 0, 0, 0);
        Host.call(pet, "reset");
        Host.set(pet, "reputation", 100);
        return pet;
    }

    /** Ticks the pet as the room does until the requested action has ended. */
    static void act(Object pet, int action) throws Exception {
        Host.call(pet, "queueAction", action);
        long end = System.currentTimeMillis() + 20000;
        while (!(Boolean) Host.get(pet, "busyEnded")) {
            assertTrue("the action did not end", System.currentTimeMillis() < end);
            Host.call(pet, "update");
            Thread.sleep(20);
        }
    }

    static int stageOf(Object pet, int action) throws Exception {
        Host.call(pet, "queueAction", action);
        // Stops once the action is pending, leaving it unfinished; 1000 ticks of 20 ms bound the
        // wait.
        for (int i = 0; i < 1000 && !(Boolean) Host.get(pet, "actionPending"); i++) {
            Host.call(pet, "update");
            Thread.sleep(20);
        }
        return Host.num(pet, "stage");
    }

    @Test
    public void acceptanceRefusalAndTheDailyCap() throws Exception {
        Object pet = pet();
        // One meal on a reset pet: mealCount 1, health 33 to 35, fatigue up by 3 or 4.
        act(pet, FEED);
        assertEquals(1, Host.num(pet, "mealCount"));
        assertEquals(35, Host.num(pet, "health"));
        int fatigue = Host.num(pet, "fatigue");
        assertTrue(fatigue == 3 || fatigue == 4);

        // A reputation of -1 makes FEED refuse with stage 30, and letting that refusal finish adds
        // no meal.
        Host.set(pet, "reputation", -1);
        assertEquals("disobedience", 30, stageOf(pet, FEED));
        act(pet, FEED);
        assertEquals(1, Host.num(pet, "mealCount"));

        Host.set(pet, "reputation", 100);
        // Ten meals make even an obedient pet refuse, and the refusal leaves fatigue unchanged.
        Host.set(pet, "mealCount", 10);
        assertEquals("ten meals a day", 30, stageOf(pet, FEED));
        assertEquals(fatigue, Host.num(pet, "fatigue"));
    }

    @Test
    public void playNeedsEnergyAndAnIllPetRefusesCare() throws Exception {
        Object pet = pet();
        // At health 33 play is refused. act lets that refusal end, then health 60 allows a game,
        // which costs 1 health: 60 to 59.
        assertEquals("health 33 is too tired to play", 30, stageOf(pet, PLAY_GAME));
        act(pet, PLAY_GAME);
        Host.set(pet, "health", 60);
        act(pet, PLAY_GAME);
        assertEquals(1, Host.num(pet, "walkCount"));
        assertEquals(59, Host.num(pet, "health"));

        // Cleanliness 10 together with stage 10 makes the pet refuse FEED, so no meal is counted.
        Host.set(pet, "cleanliness", 10);
        Host.call(pet, "setStage", 10);
        assertEquals(30, stageOf(pet, FEED));
        assertEquals(0, Host.num(pet, "mealCount"));
    }

    static void fallAsleep(Object pet) throws Exception {
        Host.call(pet, "queueAction", SLEEP);
        // Ticks up to 500 times until stage 21 at frame 4, the asleep pose SleepIT also waits for.
        // It does not fail if that pose never comes.
        for (int i = 0; i < 500 && !(Host.num(pet, "stage") == 21 && Host.num(pet, "frameIndex") == 4); i++) {
            Host.call(pet, "update");
            Thread.sleep(20);
        }
    }

    @Test
    public void aLongNapHealsAndAShortOneCostsOnWaking() throws Exception {
        Object pet = pet();
        fallAsleep(pet);
        assertEquals(0, Host.num(pet, "napCount"));
        // eleven seconds asleep: the sleep began that long ago
        Host.set(pet, "lastTick", (Long) Host.get(pet, "lastTick") - 11000);
        act(pet, WAKE);
        assertEquals(1, Host.num(pet, "napCount"));
        // The long nap takes health from 33 to 38 and cleanliness from 33 to 34. The short nap
        // right after takes health from 38 to 36 and wellbeing from 33 to 31.
        assertEquals(38, Host.num(pet, "health"));
        assertEquals(34, Host.num(pet, "cleanliness"));

        fallAsleep(pet);
        act(pet, WAKE);
        assertEquals(2, Host.num(pet, "napCount"));
        assertEquals(36, Host.num(pet, "health"));
        assertEquals(31, Host.num(pet, "wellbeing"));
    }

    @Test
    public void hourlyAndDailyChanges() throws Exception {
        Object pet = pet();
        Host.set(pet, "fatigue", 50);
        Host.set(pet, "experience", 10);
        Host.set(pet, "mealCount", 4);
        // lastHour moved on by one, mod 12: fatigue goes from 50 to 48 and health from 33 to 32,
        // while experience and mealCount stay the same.
        Host.set(pet, "lastHour", (short) ((Host.num(pet, "lastHour") + 1) % 12));
        Host.call(pet, "update");
        assertEquals(48, Host.num(pet, "fatigue"));
        assertEquals(32, Host.num(pet, "health"));
        assertEquals(10, Host.num(pet, "experience"));
        assertEquals(4, Host.num(pet, "mealCount"));

        Host.set(pet, "lastHour", (short) ((Host.num(pet, "lastHour") + 1) % 12));
        // A new day as well: experience goes from 10 to 6, reputation from 100 to 99, and
        // mealCount back to 0.
        Host.set(pet, "lastDay", (short) (Host.num(pet, "lastDay") + 1));
        Host.call(pet, "update");
        // no petting, toss, hug or poke all day: 4 experience; wellbeing 33 lowers reputation
        assertEquals(6, Host.num(pet, "experience"));
        assertEquals(99, Host.num(pet, "reputation"));
        assertEquals(0, Host.num(pet, "mealCount"));
    }

    @Test
    public void saveRecordRoundTripAndCatchUp() throws Exception {
        Object pet = pet();
        Host.set(pet, "fatigue", 60);
        Host.set(pet, "wellbeing", 70);
        Host.set(pet, "snackCount", 3);
        byte[] record = (byte[]) Host.call(pet, "serialize");
        Object copy = pet();
        Host.call(copy, "deserialize", (Object) record);
        // all but the save time, which is written anew
        byte[] again = (byte[]) Host.call(copy, "serialize");
        // Only bytes from 16 on are compared, because the first 16 hold the save time at offset 8,
        // which serialize writes anew.
        assertEquals(Arrays.toString(Arrays.copyOfRange(record, 16, record.length)),
                Arrays.toString(Arrays.copyOfRange(again, 16, again.length)));
        assertEquals(60, Host.num(copy, "fatigue"));
        assertEquals(3, Host.num(copy, "snackCount"));

        // 30 hours away: 30 hourly changes and at least one daily pass, which resets the counters
        long savedTime = new DataInputStream(new ByteArrayInputStream(record, 8, 8)).readLong() - 30 * 3600000L;
        // Writes it back most significant byte first: i = 0 takes bits 56 to 63, and i = 7 the
        // lowest byte.
        for (int i = 0; i < 8; i++) record[8 + i] = (byte) (savedTime >> (56 - 8 * i));
        Host.call(copy, "deserialize", (Object) record);
        // 30 hours at 2 fatigue each take 60 to 0, and at 1 health each take 33 to 3.
        assertEquals(0, Host.num(copy, "fatigue"));
        assertEquals(33 - 30, Host.num(copy, "health"));
        assertEquals(0, Host.num(copy, "snackCount"));
    }
}
