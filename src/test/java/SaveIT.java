import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: save and exit keeps the pet in the record store; continue restores it, hours away caught up. */
public class SaveIT {

    @Test
    public void saveThenContinueCatchesUpTheHoursAway() throws Exception {
        Host.toRoom();
        final Object cat = Host.cat();
        Host.set(cat, "reputation", 100);
        // Fatigue 50 so the hours away can be checked below: three hours give 50 - 6.
        Host.set(cat, "fatigue", 50);
        // a stroke on the care page ends an action, which takes the snapshot that is saved
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.FIRE);
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.FIRE);
        // The stroke is done once it is counted and the menu is no longer busy.
        Host.waitFor("the stroke", () -> Host.num(cat, "pettingCount") == 1 && !(Boolean) Host.get("GameCanvas", "busy"));
        // back to the top, then to save and exit
        Host.action(Canvas.LEFT);
        Host.action(Canvas.FIRE);
        for (int i = 0; i < 3; i++) Host.action(Canvas.LEFT);
        // Index 6, the last room icon, is save and exit.
        assertEquals(6, Host.num("GameCanvas", "menuIndex"));
        Host.action(Canvas.FIRE);
        Host.waitState(5);

        byte[] saved = (byte[]) Host.get("GameCanvas", "saveData");
        // Clearing the field proves that loadGame reads the record back and returns true when it
        // finds one.
        Host.set("GameCanvas", "saveData", null);
        assertEquals(Boolean.TRUE, Host.call("GameCanvas", "loadGame"));
        // The reloaded bytes must equal the saved ones; saved then refers to the game's own array.
        assertArrayEquals(saved, saved = (byte[]) Host.get("GameCanvas", "saveData"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        in.readLong();
        long savedTime = in.readLong();
        // Record layout read here: a long, the save time as a long, an int, then an int that must
        // be 34.
        in.readInt();
        assertEquals(34, in.readInt());
        // three hours away: the save time moves back, as if the game had been closed since
        long away = savedTime - 3 * 3600000L;
        // saved is the game's own saveData array, so this in-place edit is what Continue will
        // load.
        for (int i = 0; i < 8; i++) saved[8 + i] = (byte) (away >> (56 - 8 * i));

        Host.action(Canvas.RIGHT);
        // Index 1 of the title menu is Continue.
        assertEquals(1, Host.num("GameCanvas", "menuIndex"));
        Host.action(Canvas.FIRE);
        Host.waitState(13);
        Object restored = Host.cat();
        // a midnight within the hours away starts a new day, which clears the day's counters
        Calendar then = Calendar.getInstance();
        then.setTime(new Date(away));
        // Only the day of the month is compared.
        boolean sameDay = then.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE);
        assertEquals(sameDay ? 1 : 0, Host.num(restored, "pettingCount"));
        // each hour costs 2 fatigue and 1 health
        assertEquals(50 - 6, Host.num(restored, "fatigue"));
        assertEquals(33 - 3, Host.num(restored, "health"));

        // save and continue again and again: each trip into the room frees what the last one loaded
        for (int trip = 0; trip < 6; trip++) {
            Host.action(Canvas.LEFT);
            Host.action(Canvas.LEFT);
            assertEquals(6, Host.num("GameCanvas", "menuIndex"));
            Host.action(Canvas.FIRE);
            Host.waitState(5);
            Host.action(Canvas.RIGHT);
            Host.action(Canvas.FIRE);
            Host.waitState(13);
            Host.waitFor("the room's first frame", () -> Host.num(Host.cat(), "renderMode") == -1);
        }
    }
}
