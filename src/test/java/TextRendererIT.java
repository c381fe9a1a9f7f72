import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextRenderer's text banks, read in the running MIDlet. */
public class TextRendererIT {

    @BeforeClass
    public static void startGame() throws Exception {
        Host.toTitle();
    }

    static String read(int slot, int line) throws Exception {
        return (String) Host.call("TextRenderer", "readString", slot, line);
    }

    @Test
    public void readStringCountsZerosAndInsertsTheVersion() throws Exception {
        // The bank holds ab, cd, v~ of ~, an empty line, and last with no closing zero; true means
        // slot 8 was free.
        assertEquals(Boolean.TRUE, Host.call("TextRenderer", "loadTextData", 8, "ab\0cd\0v~ of ~\0\0last".getBytes("UTF-8")));
        assertEquals("ab", read(8, 0));
        assertEquals("cd", read(8, 1));
        // only the first '~' becomes MIDlet-Version
        assertEquals("v1.0.0 of ~", read(8, 2));
        assertEquals("", read(8, 3));
        // a line that the bank does not close with a zero loses its last byte
        assertEquals("las", read(8, 4));
        // A slot that was never loaded reads as an empty string.
        assertEquals("", read(9, 0));
        // a filled slot is kept until it is freed
        assertFalse((Boolean) Host.call("TextRenderer", "loadTextData", 8, new byte[] {'x', 0}));
        // setTextMode frees the slot, so it reads empty and can be loaded again by a later test.
        Host.call("TextRenderer", "setTextMode", 8);
        assertEquals("", read(8, 0));
    }

    @Test
    public void readStringDecodesTwoAndThreeByteCharacters() throws Exception {
        Host.call("TextRenderer", "loadTextData", 7, "caf\u00e9 \u2013 ok\0".getBytes("UTF-8"));
        assertEquals("caf\u00e9 \u2013 ok", read(7, 0));
        Host.call("TextRenderer", "setTextMode", 7);
    }

    @Test
    public void upKeepsTheOnlySelectableItem() throws Exception {
        // the game loop stops, so that only this test reads the menu's input
        Host.pauseGame();
        int font = Host.num("TextRenderer", "currentFont");
        // Of the three items only index 2 can be selected, so UP has nowhere to move and must stay
        // there.
        Host.call("TextRenderer", "showMenu", 9, 120, 160, 100, 0, false, 4, new String[] {"a", "b", "c"}, null,
                new byte[] {0, 0, 1}, null, new byte[] {0, 0, 0}, 6, null, null, true, true, false, font, font, 1);
        Host.set("GameCanvas", "gameAction", Canvas.UP);
        Host.call("TextRenderer", "updateText");
        assertEquals(2, Host.num("TextRenderer", "selectedItem"));
        Host.call("TextRenderer", "release");
        Host.display().setCurrent(Host.canvas());
    }
}
