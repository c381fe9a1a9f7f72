import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 6: the status screen, its bars grown, the face, and a key back to the room. */
public class StatusIT {

    @Test
    public void statusScreenAndBack() throws Exception {
        Host.toRoom();
        // Two LEFTs and then FIRE open the status screen, state 49.
        Host.action(Canvas.LEFT);
        Host.action(Canvas.LEFT);
        Host.action(Canvas.FIRE);
        Host.waitState(49);
        Object[] sprites = (Object[]) Host.get("GameCanvas", "sprites");
        // wellbeing 33 is happy: sequence 49 of the cat
        assertEquals(49, Host.num(sprites[0], "direction"));
        // FIRE leaves the status screen and returns to the room, state 13.
        Host.action(Canvas.FIRE);
        Host.waitState(13);
    }
}
