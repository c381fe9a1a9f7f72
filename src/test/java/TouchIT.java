/*
 * Drives the running game with simulated taps and checks where each tap lands: the title menu's
 * arrows and Options entry, the gender screen, and the room's icon bar, then SpriteDecoder's
 * touch-area table used directly. tap presses and releases at one point, while touch and tapped
 * query the table by reflection through Host. The test is one ordered path, and each later step
 * depends on the state that the steps before it reached.
 */
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/** Job 13: the touch areas that every screen registers, and their rules. */
public class TouchIT {

    /**
     * The 150 ms sleeps after the press and after the release give the game time to handle each
     * event before the next one arrives.
     */
    static void tap(int x, int y) throws Exception {
        Host.call(Host.canvas(), "pointerPressed", x, y);
        Thread.sleep(150);
        Host.call(Host.canvas(), "pointerReleased", x, y);
        Thread.sleep(150);
    }

    static int touch(int x, int y) throws Exception {
        return (Integer) Host.call("SpriteDecoder", "touchAction", x, y, true);
    }

    static int tapped(int id) throws Exception {
        return (Integer) Host.call("SpriteDecoder", "areaTouched", id);
    }

    @Test
    public void tapsOnTitleGenderAndIconsThenTheAreaRules() throws Exception {
        Host.toTitle();
        tap(160, 150);
        assertEquals("right, past continue", 2, Host.num("GameCanvas", "menuIndex"));
        tap(160, 150);
        tap(88, 150);
        Host.waitState(21);
        Host.waitFor("the options menu", () -> ((Hashtable) Host.get("SpriteDecoder", "touchAreas")).containsKey(1000));
        // Back: a tap selects it, a second closes the menu, and its release is no tap on the title
        tap(88, 131);
        tap(88, 131);
        Host.waitState(5);
        Thread.sleep(1000);
        assertEquals("options stays closed", 5, Host.state());
        tap(10, 150);
        tap(10, 150);
        assertEquals("left, past continue", 0, Host.num("GameCanvas", "menuIndex"));
        tap(88, 30);
        assertEquals("outside every area", 0, Host.num("GameCanvas", "menuIndex"));
        tap(88, 150);
        Host.waitState(56);
        tap(150, 100);
        assertEquals(1, Host.num("GameCanvas", "genderCode"));
        tap(150, 100);
        Host.waitState(13);

        // icon 1, food: the first tap selects it, the second opens its page
        tap(2 + 25 + 5, 200);
        assertEquals(1, Host.num("GameCanvas", "menuIndex"));
        assertEquals(0, Host.num("GameCanvas", "menuPage"));
        tap(2 + 25 + 5, 200);
        assertEquals(2, Host.num("GameCanvas", "menuPage"));

        Host.call("SpriteDecoder", "setTouchArea", 500, 0, 0, 10, 10, 7);
        Host.call("SpriteDecoder", "setTouchArea", 501, 20, 0, 10, 10, 9);
        assertEquals(7, touch(5, 5));
        assertEquals(1, tapped(500));
        Host.call("SpriteDecoder", "removeTouchArea", 500);
        // Once area 500 is removed, the same point hits nothing, so touchAction gives 0, and
        // areaTouched no longer reports the earlier tap on 500.
        assertEquals(0, touch(5, 5));
        assertEquals(0, tapped(500));
        assertEquals(9, touch(25, 5));
        Host.key('*');
        assertEquals("a key press is no tap", 0, tapped(501));
        Host.call("SpriteDecoder", "clearTouchAreas");
        assertEquals(0, touch(25, 5));
        // After clearTouchAreas even the room's own icon area is gone, so the point that opened
        // the food page earlier now also gives 0.
        assertEquals(0, touch(2 + 25 + 5, 200));
    }
}
