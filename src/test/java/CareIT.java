/*
 * Walks the room's icon menu with simulated keys to feed the pet. Through reflection it checks
 * three things: input waits while the pet is busy, a meal changes Pet's counters, and the daily
 * cap later makes the pet refuse.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 3: the food page's meal, by Pet's rules, with the menu waiting while the pet eats. */
public class CareIT {

    @Test
    public void mealRaisesStatsThenTheDailyCapRefuses() throws Exception {
        Host.toRoom();
        final Object cat = Host.cat();
        // Reputation 100 keeps the pet obedient; PetRulesIT shows a reputation of -1 turning FEED
        // into the refusal stage 30.
        Host.set(cat, "reputation", 100);
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.FIRE);
        assertEquals(2, Host.num("GameCanvas", "menuPage"));
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.FIRE);
        assertTrue((Boolean) Host.get("GameCanvas", "busy"));
        Host.waitFor("the meal", () -> Host.num(cat, "stage") == 41);
        Host.action(Canvas.RIGHT);
        // RIGHT was pressed while busy was true, so the index must still be 2 afterwards.
        assertEquals("the menu waits while the pet is busy", 2, Host.num("GameCanvas", "menuIndex"));
        Host.waitFor("the meal to end", () -> !(Boolean) Host.get("GameCanvas", "busy"));
        // the held key moves on once the pet is done
        Host.waitFor("the held key", () -> Host.num("GameCanvas", "menuIndex") == 3);
        Host.action(Canvas.LEFT);
        assertEquals(1, Host.num(cat, "mealCount"));
        int fatigue = Host.num(cat, "fatigue");
        // Fatigue rises by 3 or 4 per meal from the new pet's start, so either value passes.
        assertTrue(fatigue == 3 || fatigue == 4);
        assertEquals(35, Host.num(cat, "health"));

        // With ten meals already counted the daily cap is reached, so FIRE on the same icon ends
        // in stage 30 and fatigue stays where the meal left it.
        Host.set(cat, "mealCount", 10);
        Host.action(Canvas.FIRE);
        Host.waitFor("the refusal", () -> Host.num(cat, "stage") == 30);
        Host.waitFor("the refusal to end", () -> !(Boolean) Host.get("GameCanvas", "busy"));
        assertEquals(fatigue, Host.num(cat, "fatigue"));
    }
}
