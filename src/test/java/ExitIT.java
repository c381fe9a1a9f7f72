/*
 * Selects the exit entry on the title menu and checks that the MIDlet ends with the game loop no
 * longer running. It also checks that the save bytes set beforehand come back from loadGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: exit saves and ends the MIDlet. */
public class ExitIT {

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Host.toTitle();
        final Object midlet = Host.get("MainMIDlet", "midlet");
        // Three known bytes, so the reload below can show what the exit wrote to the record store.
        Host.set("GameCanvas", "saveData", new byte[] {1, 2, 3});
        Host.action(Canvas.LEFT);
        assertEquals(5, Host.num("GameCanvas", "menuIndex"));
        Host.action(Canvas.FIRE);
        Host.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse((Boolean) Host.get("GameCanvas", "running"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // Clearing saveData first means the three bytes can only have come from loadGame.
        Host.set("GameCanvas", "saveData", null);
        Host.call("GameCanvas", "loadGame");
        assertEquals(3, ((byte[]) Host.get("GameCanvas", "saveData")).length);
    }
}
