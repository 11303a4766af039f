/*
 * Drives a RacerCanvas through GameHarness, pressing fire on screens 3, 2, 6 and 5 and stepping
 * one frame elsewhere. It checks the screen order reached for each start flag, and that DOWN then
 * FIRE on screen 2 stores 1 at load slot 2 and changes text 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {

    /** Answers each start-up screen with fire and returns the screens shown until the main menu. */
    private static String startUp(RacerCanvas c) throws Exception {
        StringBuffer seen = new StringBuffer();
        int last = -1;
        // The 3000-step cap ends a stalled flow so the assertion fails instead of hanging.
        for (int n = 0; !(c.screen == 8 && c.ready) && n < 3000; n++) {
            // Adds a screen only once it is ready and differs from the last.
            if (c.ready && c.screen != last) {
                last = c.screen;
                seen.append(last).append(' ');
            }
            if (c.screen == 3 || c.screen == 2 || c.screen == 6 || c.screen == 5) {
                GameHarness.press(c, GameHarness.FIRE);
            } else {
                GameHarness.frames(c, 1);
            }
        }
        // A capped run ends with whichever screen was current, not 8.
        return seen.append(c.screen).toString();
    }

    @Test
    public void firstStartAsksTheLanguageAndTheSecondSkipsIt() throws Exception {
        assertEquals("3 1 2 7 6 5 8", startUp(GameHarness.start(true)));
        assertEquals("3 1 6 5 8", startUp(GameHarness.start(false)));
    }

    @Test
    public void choosingALanguageReloadsTheTexts() throws Exception {
        RacerCanvas c = GameHarness.start(true);
        GameHarness.until(c, 3);
        GameHarness.press(c, GameHarness.FIRE);
        GameHarness.until(c, 2);
        assertEquals("ENABLE SOUND?", c.getText(0));
        GameHarness.press(c, GameHarness.DOWN);
        GameHarness.press(c, GameHarness.FIRE);
        GameHarness.until(c, 6);
        assertEquals(1, c.loadValue(2));
        assertEquals("ACTIVER LE SON?", c.getText(0));
    }
}
