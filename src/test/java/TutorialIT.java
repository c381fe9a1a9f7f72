/*
 * Starts a new game from the title with no save present, waits for the scripted demo to show its
 * first two lines on the cat, then ends it with Fire and checks that no save was written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: the scripted demo and its lines; a key ends it and nothing is saved. */
public class TutorialIT {

    @Test
    public void scriptedDemoEndsOnAKeyWithoutSaving() throws Exception {
        Host.toTitle();
        Host.action(Canvas.RIGHT);
        assertEquals("continue is skipped without a save", 2, Host.num("GameCanvas", "menuIndex"));
        Host.action(Canvas.FIRE);
        Host.waitState(42);
        final Object cat = Host.cat();
        Host.waitFor("the first line", () -> "Hi! I am your cat.".equals(Host.get(cat, "text")));
        Host.waitFor("the second line", () -> "Let me show you around.".equals(Host.get(cat, "text")));
        Host.action(Canvas.FIRE);
        Host.waitState(5);
        // loadGame returning false shows that the demo left no saved game behind.
        assertFalse((Boolean) Host.call("GameCanvas", "loadGame"));
    }
}
