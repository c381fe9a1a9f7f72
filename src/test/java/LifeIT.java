/*
 * Forces the room's hourly change, its night palette and the TV shock by writing the game's fields
 * through Host, then checks the cat's stats and the decoder's palette choice.
 */
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** Job 8: the room's hourly changes, night palette and TV shock. */
public class LifeIT {

    @Test
    public void hourlyChangeNightPaletteAndTvShock() throws Exception {
        Host.toRoom();
        final Object cat = Host.cat();
        // One hour on, wrapping at 12, so the next update sees a new hour: health goes from 33 to
        // 32.
        Host.set(cat, "lastHour", (short) ((Host.num(cat, "lastHour") + 1) % 12));
        Host.waitFor("the hourly change", () -> Host.num(cat, "health") == 32);
        assertEquals(33, Host.num(cat, "cleanliness"));

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        final boolean night = hour < 6 || hour >= 18;
        // The opposite of the real night flag, so the check passes only if the game recomputes it;
        // night is before 6 or from 18 on.
        Host.set("GameCanvas", "nightMode", !night);
        Host.waitFor("the palette of the hour", () -> (Boolean) Host.get("GameCanvas", "nightMode") == night);
        assertEquals(night ? 1 : 0, ((short[]) Host.get("SpriteDecoder", "paletteSelected"))[Host.num("GameCanvas", "backgroundHandle")]);

        // with the second option on, a pet watching TV may get a shock
        Host.set("GameCanvas", "optionOn", true);
        Host.set("GameCanvas", "feedPending", true);
        // The shock only may happen, so each of up to 20 tries puts the pet back in stage 7
        // between hide and show, then waits up to 4 s for the stage to change.
        for (int i = 0; i < 20 && Host.num(cat, "stage") != 60; i++) {
            Host.call(Host.canvas(), "hideNotify");
            Host.call(cat, "setStage", 7);
            Host.call(Host.canvas(), "showNotify");
            long end = System.currentTimeMillis() + 4000;
            while (Host.num(cat, "stage") == 7 && System.currentTimeMillis() < end) Thread.sleep(20);
        }
        assertEquals(60, Host.num(cat, "stage"));
        assertEquals(23, Host.num(cat, "cleanliness"));
        assertEquals(4, Host.num(Host.get("GameCanvas", "tvSprite"), "direction"));
    }
}
