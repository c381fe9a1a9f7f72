/*
 * Opens the room's name field, types with multi-tap keys and checks the buffer after cancel, clear
 * and confirm, ending with the pet's answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: the name field's multi-tap keys, clear, cancel and confirm; the pet answers. */
public class NameIT {

    static String name() throws Exception {
        return Host.get("GameCanvas", "nameBuffer").toString();
    }

    static void openNameField() throws Exception {
        Host.waitState(13);
        // Presses FIRE whenever the game is back in state 13, until state 53 with subState 1 shows
        // the field is open.
        Host.waitFor("the name field", () -> {
            if (Host.state() == 53 && Host.num("GameCanvas", "subState") == 1) return true;
            if (Host.state() == 13) Host.action(Canvas.FIRE);
            return false;
        });
        // the paint that opened the field clears the keys after it sets subState: let it end
        final int frame = Host.num("GameCanvas", "frameCount");
        Host.waitFor("the next frames", () -> Host.num("GameCanvas", "frameCount") > frame + 1);
    }

    @Test
    public void typeClearCancelThenConfirm() throws Exception {
        Host.toRoom();
        final Object cat = Host.cat();
        Host.set(cat, "reputation", 100);
        for (int i = 0; i < 3; i++) Host.action(Canvas.RIGHT);
        openNameField();
        // Key -6 cancels: the game returns to state 13 and the cat's state is 0.
        Host.key(-6);
        Host.waitState(13);
        assertEquals(0, Host.num(cat, "state"));

        openNameField();
        Host.key('2');
        // Two taps on 2 step to B, which is held as pendingChar rather than written to the buffer.
        Host.key('2');
        assertEquals('B', Host.get("GameCanvas", "pendingChar"));
        // A different key commits the pending B, so the buffer holds "B" while 0 waits in turn.
        Host.key('0');
        assertEquals("B", name());
        Host.key('#');
        Host.key('3');
        assertEquals("B0 ", name());
        // The 3 left pending after the space settles on its own into D, with no further key.
        Host.waitFor("the letter to settle", () -> name().equals("B0 D"));
        // Key -8 deletes the last character; key -7 then confirms the name.
        Host.key(-8);
        assertEquals("B0 ", name());
        Host.key(-7);
        Host.waitState(13);
        Host.waitFor("the answer", () -> Host.num(cat, "stage") == 70 || Host.num(cat, "stage") == 13);
        assertNotNull(Host.get(cat, "text"));
    }
}
