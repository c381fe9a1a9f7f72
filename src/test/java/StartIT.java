import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 1: load bar, splash, the sound question, then the title with its hearts, menu and music. */
public class StartIT {

    @Test
    public void soundQuestionThenTitleWithMusic() throws Exception {
        Host.start();
        Host.waitState(3);
        String[] labels = (String[]) Host.get("TextRenderer", "itemLabels");
        assertEquals("Sound on", labels[2]);
        assertEquals("Sound off", labels[3]);
        // FIRE answers the question with the item already chosen, which must be Sound on, since
        // enabled is true afterwards.
        Host.action(Canvas.FIRE);
        Host.waitState(5);
        assertTrue((Boolean) Host.get("SoundManager", "enabled"));
        final int title = Host.num("GameCanvas", "titleSound");
        assertTrue(title >= 0);
        // the music starts once the logo's second sequence has ended
        Host.waitFor("the title music", () -> Host.num("SoundManager", "currentSlot") == title);
        // Any change of the offset counts, so the test does not depend on the direction or speed
        // of the scroll.
        final int x = Host.num("GameCanvas", "bgOffsetX");
        Host.waitFor("the hearts to scroll", () -> Host.num("GameCanvas", "bgOffsetX") != x);
    }
}
