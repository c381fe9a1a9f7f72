import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the built MIDlet JAR under MicroEmulator's Headless host (its records in memory) and
 * reaches the running game's classes through the MIDlet's own class loader.
 */
public class Host {

    /**
     * Set by start; type and every static get or set by class name depend on it.
     */
    static ClassLoader loader;

    static void start() throws Exception {
        // The system property midlet.jar can point the host at another JAR.
        Headless.main(new String[] {System.getProperty("midlet.jar", "target/pet-cat.jar")});
        long end = System.currentTimeMillis() + 20000;
        MIDlet midlet = null;
        // The MIDlet counts as started once it exists and its static gameScreen is set, with a 20
        // s limit.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || get("MainMIDlet", "gameScreen", midlet) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        loader = midlet.getClass().getClassLoader();
    }

    private static Object get(String cls, String field, MIDlet midlet) throws Exception {
        // This gives null while the current MIDlet is of another class, so the start loop keeps
        // waiting.
        if (!midlet.getClass().getName().equals(cls)) return null;
        return field(midlet.getClass(), field).get(null);
    }

    static Class type(String cls) throws Exception {
        // Loading through the MIDlet's own loader gives the very classes the game runs, with their
        // live static state.
        return Class.forName(cls, true, loader);
    }

    static Field field(Class cls, String name) throws Exception {
        // getDeclaredField sees only fields declared by this class itself, not inherited ones.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String field) throws Exception {
        return field(type(cls), field).get(null);
    }

    static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    static void set(String cls, String field, Object value) throws Exception {
        field(type(cls), field).set(null, value);
    }

    static void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    static int num(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    static int num(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    /** Calls the static method of that name and argument count, or the instance one when target is an object. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // A String target always names a class, so an instance method of a String object cannot be
        // reached here.
        Class cls = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            // Argument types are not compared, so the first declared method with a matching name
            // and argument count wins.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // An exception thrown by the method arrives wrapped in an
                // InvocationTargetException.
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Display display() throws Exception {
        return Display.getDisplay((MIDlet) get("MainMIDlet", "midlet"));
    }

    /** Hides the canvas, as the host does, and waits until the game loop has stopped. */
    static void pauseGame() throws Exception {
        // Showing any other Displayable hides the canvas, which makes the game pause.
        display().setCurrent(new Form("elsewhere"));
        waitFor("the pause", () -> (Boolean) get("GameCanvas", "paused"));
    }

    static Canvas canvas() throws Exception {
        return (Canvas) get("MainMIDlet", "gameScreen");
    }

    static Object cat() throws Exception {
        return get("GameCanvas", "cat");
    }

    static int state() throws Exception {
        return num("GameCanvas", "state");
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each wait allows 30 s, and the failure message names the game state at that moment.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            Thread.sleep(20);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, () -> state() == state);
    }

    /** Presses and releases a key on the game's canvas, as the host does for a key of the device. */
    static void key(int code) throws Exception {
        call(canvas(), "keyPressed", code);
        // The pauses give the game loop time to see the key held down and then let go.
        Thread.sleep(150);
        call(canvas(), "keyReleased", code);
        Thread.sleep(150);
    }

    static void action(int gameAction) throws Exception {
        // Game actions are mapped to this device's key codes by the canvas.
        key(canvas().getKeyCode(gameAction));
    }

    /** From the start through the sound question (sound on) to the title menu. */
    static void toTitle() throws Exception {
        start();
        // State 3 is the sound question; FIRE answers sound on and leads to the title menu, state
        // 5.
        waitState(3);
        action(Canvas.FIRE);
        waitState(5);
    }

    /** A new boy pet in the room with the icon menu. */
    static void toRoom() throws Exception {
        toTitle();
        action(Canvas.FIRE);
        // State 56 is the gender screen; FIRE keeps the default boy and enters the room, state 13.
        waitState(56);
        action(Canvas.FIRE);
        waitState(13);
        // The room counts as ready only once the pet's renderMode reads -1.
        waitFor("the room's first frame", () -> num(cat(), "renderMode") == -1);
    }
}
