/*
 * Starts the mouse game from the room's menu and waits until SoundManager makes the mice cue
 * current. It then checks the pet's action and sub-frame at that moment.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 15: an action's cue sounds when its sequence reaches the cue's sub-frame. */
public class SoundsIT {

    @Test
    public void mouseGamePlaysTheMiceCue() throws Exception {
        Host.toRoom();
        final Object cat = Host.cat();
        Host.set(cat, "reputation", 100);
        // Health 60, since PetRulesIT shows that 33 is too low to play.
        Host.set(cat, "health", 60);
        Host.action(Canvas.FIRE);
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.FIRE);
        Host.waitFor("the mouse game", () -> Host.num(cat, "stage") == 50);
        final int mice = Host.num("GameCanvas", "miceSound");
        Host.waitFor("the mice cue", () -> Host.num("SoundManager", "currentSlot") == mice);
        // The cue must be heard at action 22's sub-frame 4, where it is tied to the sequence.
        assertEquals(22, Host.num(cat, "actionType"));
        assertEquals(4, Host.num(cat, "subIndex"));
    }
}
