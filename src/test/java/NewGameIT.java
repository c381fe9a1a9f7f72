import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 2: a new game through the gender screen to the room; with a saved pet it asks first. */
public class NewGameIT {

    @Test
    public void genderScreenThenRoomAndTheReplaceQuestion() throws Exception {
        Host.toTitle();
        Host.action(Canvas.FIRE);
        Host.waitState(56);
        // RIGHT picks the girl, gender code 1.
        Host.action(Canvas.RIGHT);
        assertEquals(1, Host.num("GameCanvas", "genderCode"));
        Host.action(Canvas.FIRE);
        Host.waitState(13);
        // the girl wears palette 1 of the cat
        Image body = ((Image[][]) Host.get("SpriteDecoder", "frameImages"))[Host.num("GameCanvas", "catSprite")][0];
        int[] rgb = new int[1];
        // The top-left pixel of the first frame shows the pink of the cat's palette 1.
        body.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff88cc, rgb[0] & 0xffffff);
        assertEquals(33, Host.num(Host.cat(), "wellbeing"));

        // save and exit, the last icon
        Host.action(Canvas.LEFT);
        Host.action(Canvas.FIRE);
        Host.waitState(5);
        assertTrue((Boolean) Host.get("GameCanvas", "hasSave"));

        Host.action(Canvas.FIRE);
        Host.waitState(61);
        String[] labels = (String[]) Host.get("TextRenderer", "itemLabels");
        // Label 5 of the replace question reads "No"; DOWN selects it, and FIRE then returns to
        // the title.
        assertEquals("No", labels[5]);
        Host.action(Canvas.DOWN);
        Host.action(Canvas.FIRE);
        Host.waitState(5);

        Host.action(Canvas.FIRE);
        Host.waitState(61);
        // The default answer replaces the saved pet and goes on to the gender screen.
        Host.action(Canvas.FIRE);
        Host.waitState(56);
    }
}
