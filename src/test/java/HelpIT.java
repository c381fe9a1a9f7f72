import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 11: the help text shows the version from the manifest; a key closes it. */
public class HelpIT {

    @Test
    public void helpShowsTheVersionAndAKeyClosesIt() throws Exception {
        Host.toTitle();
        // Two steps left from the first title item reach help.
        Host.action(Canvas.LEFT);
        Host.action(Canvas.LEFT);
        Host.action(Canvas.FIRE);
        Host.waitState(21);
        // Label 2 carries the version line taken from the manifest.
        assertEquals("Version 1.0.0", ((String[]) Host.get("TextRenderer", "itemLabels"))[2]);
        Host.action(Canvas.FIRE);
        Host.waitState(5);
    }
}
