/*
 * Waits at the title until its music is current in SoundManager, then loads two sounds by
 * reflection. It checks that releasing a slot that is not playing leaves currentSlot on the music,
 * while playing another sound stops the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** SoundManager's one sound at a time, at the title while its music plays. */
public class SoundManagerIT {

    @Test
    public void releasingAnIdleSlotKeepsTheSoundThatPlays() throws Exception {
        Host.toTitle();
        final int title = Host.num("GameCanvas", "titleSound");
        Host.waitFor("the title music", () -> Host.num("SoundManager", "currentSlot") == title);
        int idle = (Integer) Host.call("SoundManager", "load", "cry", (byte) 1, 1, 1, true);
        // The released slot never played, so currentSlot must still be the title's slot.
        Host.call("SoundManager", "release", idle);
        assertEquals(title, Host.num("SoundManager", "currentSlot"));

        // the next sound stops the music
        int cue = (Integer) Host.call("SoundManager", "load", "mice", (byte) 1, 1, 1, true);
        // play reports true for the cue, and the title Player must then no longer be STARTED.
        assertTrue((Boolean) Host.call("SoundManager", "play", cue));
        Player music = (Player) ((Object[]) Host.get("SoundManager", "players"))[title];
        assertTrue(music.getState() != Player.STARTED);
    }
}
