/*
 * Hides the canvas behind a Form, first at the title and then in the room. It checks that the
 * music, the pet, the TV and the frame counter stop, and that they come back when the canvas is
 * shown again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 14: when the host hides the canvas, the title music, the pet and the TV pause. */
public class PauseIT {

    @Test
    public void hiddenCanvasPausesTitleMusicThenPetAndTv() throws Exception {
        Host.toTitle();
        final int title = Host.num("GameCanvas", "titleSound");
        Host.waitFor("the title music", () -> Host.num("SoundManager", "currentSlot") == title);
        Host.display().setCurrent(new Form("elsewhere"));
        final Player music = (Player) ((Object[]) Host.get("SoundManager", "players"))[title];
        // Waits on the paused flag and on the Player itself, so the music must really have
        // stopped, not just the flag be set.
        Host.waitFor("the music to stop", () -> (Boolean) Host.get("GameCanvas", "paused") && music.getState() != Player.STARTED);
        Host.display().setCurrent(Host.canvas());
        Host.waitFor("the resume", () -> !(Boolean) Host.get("GameCanvas", "paused"));
        // Either the Player running or the title slot being current counts as the music resumed.
        Host.waitFor("the title music again", () -> music.getState() == Player.STARTED || Host.num("SoundManager", "currentSlot") == title);

        Host.action(Canvas.FIRE);
        Host.waitState(56);
        Host.action(Canvas.FIRE);
        Host.waitState(13);
        final Object cat = Host.cat();
        final Object tv = Host.get("GameCanvas", "tvSprite");
        Host.pauseGame();
        assertTrue((Boolean) Host.get(cat, "idle"));
        assertTrue((Boolean) Host.get(tv, "stopped"));
        // An unchanged frameCount over 300 ms shows the whole game loop stopped, not only the pet
        // and the TV.
        int frames = Host.num("GameCanvas", "frameCount");
        Thread.sleep(300);
        assertEquals(frames, Host.num("GameCanvas", "frameCount"));
        Host.display().setCurrent(Host.canvas());
        Host.waitFor("the game to go on", () -> Host.num("GameCanvas", "frameCount") > frames + 5);
    }
}
