/*
 * Puts the room's pet to sleep with the sleep icon and wakes it with the same icon. It checks that
 * the pet holds its sleeping frame and that napCount rises only on waking.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: the sleep icon puts the pet to sleep until the same icon wakes it; the nap counts then. */
public class SleepIT {

    @Test
    public void sleepsUntilWokenAndCountsTheNap() throws Exception {
        Host.toRoom();
        final Object cat = Host.cat();
        Host.set(cat, "reputation", 100);
        for (int i = 0; i < 3; i++) Host.action(Canvas.LEFT);
        assertEquals(4, Host.num("GameCanvas", "menuIndex"));
        Host.action(Canvas.FIRE);
        Host.waitFor("sleep", () -> Host.num(cat, "stage") == 21 && Host.num(cat, "frameIndex") == 4
                && !(Boolean) Host.get("GameCanvas", "busy"));
        // A second later the frame must still be 4, so the asleep pose holds rather than cycling.
        Thread.sleep(1000);
        assertEquals(4, Host.num(cat, "frameIndex"));
        assertEquals(0, Host.num(cat, "napCount"));
        // FIRE again on the same icon wakes the pet, and only then is the nap counted.
        Host.action(Canvas.FIRE);
        Host.waitFor("waking", () -> Host.num(cat, "napCount") == 1);
        Host.waitFor("the pet to be up", () -> Host.num(cat, "stage") != 21 && !(Boolean) Host.get("GameCanvas", "busy"));
    }
}
