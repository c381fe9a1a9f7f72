/*
 * Opens the options screen from the title and toggles its first two rows. It checks the
 * SoundManager and GameCanvas flags and the title music's Player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 10: options turn the sound and the title music off, and the second option on. */
public class OptionsIT {

    @Test
    public void soundOffStopsTheTitleMusicAndTheSecondOptionTurnsOn() throws Exception {
        Host.toTitle();
        final int title = Host.num("GameCanvas", "titleSound");
        // The music must be the current slot first, or its stop below would show nothing.
        Host.waitFor("the title music", () -> Host.num("SoundManager", "currentSlot") == title);
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.RIGHT);
        Host.action(Canvas.FIRE);
        Host.waitState(21);
        assertEquals("Options", Host.get("TextRenderer", "titleText"));
        // RIGHT on the first row turns sound off, and the title Player must leave STARTED.
        Host.action(Canvas.RIGHT);
        assertFalse((Boolean) Host.get("SoundManager", "enabled"));
        Player music = (Player) ((Object[]) Host.get("SoundManager", "players"))[title];
        assertTrue(music.getState() != Player.STARTED);

        Host.action(Canvas.DOWN);
        Host.action(Canvas.RIGHT);
        assertTrue((Boolean) Host.get("GameCanvas", "optionOn"));
        // DOWN to the next row and FIRE return to the title, state 5.
        Host.action(Canvas.DOWN);
        Host.action(Canvas.FIRE);
        Host.waitState(5);
    }
}
