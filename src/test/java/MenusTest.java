import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of the main menu other than racing and the campaign, as a player uses them. */
public class MenusTest {

    static final int LS = GameHarness.LEFT_SOFT, RS = GameHarness.RIGHT_SOFT, FIRE = GameHarness.FIRE;

    /** Counts the effects the game asks for instead of playing them. */
    static class Fx extends SoundEffect {
        int plays;

        Fx() {
            super(null);
        }

        public void play() {
            plays++;
        }
    }

    /**
     * Takes a game action, such as Canvas.DOWN, not a raw key code like GameHarness.press.
     */
    static void press(RacerCanvas c, int action) throws Exception {
        GameHarness.press(c, c.getKeyCode(action));
    }

    static String[] items(RacerCanvas c) throws Exception {
        return (String[]) GameHarness.get(c, "menuItems");
    }

    static int intField(Object o, String name) throws Exception {
        return ((Integer) GameHarness.get(o, name)).intValue();
    }

    static TextScroller scroller(RacerCanvas c) throws Exception {
        return (TextScroller) GameHarness.get(c, "menuScroll");
    }

    /**
     * Runs the game's ticks until the MIDlet has ended and the emulator's launcher has started in
     * its place. Only ticks: the paint of a frame would wait for ever on the ended MIDlet.
     */
    static void untilEnded(RacerCanvas c, MIDlet midlet) throws Exception {
        // At most 200 ticks.
        for (int n = 0; MIDletBridge.getCurrentMIDlet() == midlet; n++) {
            if (n == 200) {
                fail("the game does not end, at screen " + c.screen);
            }
            // Holds the canvas's lock, so a tick does not overlap other code that locks the
            // canvas.
            synchronized (c) {
                c.tick();
            }
        }
    }

    /** Opens an entry of the open menu and waits for its screen. */
    static void open(RacerCanvas c, int action, int screen) throws Exception {
        GameHarness.choose(c, action);
        GameHarness.until(c, screen);
    }

    @Test
    public void soundEntryCyclesOffMusicEffectsAndPlaysEachOnlyInItsMode() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        Fx fx = new Fx();
        // Both effects share one counter.
        c.selectSound = fx;
        c.acceptSound = fx;
        open(c, 9, 9);
        // Sound was switched on at start-up, in music mode: the menu music is asked for.
        assertEquals("SOUND: MUSIC", items(c)[0]);
        assertEquals(0, c.currentSound);
        String[] labels = {"SOUND: EFFECTS", "SOUND: OFF", "SOUND: MUSIC"};
        // Per choice of entry 6: the saved value of slot 3, then currentSound (-1 for no music, 0
        // for the menu music). The third choice ends back on music.
        int[] modes = {2, 1, 1};
        int[] music = {-1, -1, 0};
        for (int n = 0; n < 3; n++) {
            GameHarness.choose(c, 6);
            assertEquals(labels[n], items(c)[0]);
            assertEquals(modes[n], c.loadValue(3));
            assertEquals(music[n], c.currentSound);
            int before = fx.plays;
            // Moving down and back up plays the select effect, which should happen only in effects
            // mode.
            press(c, Canvas.DOWN);
            press(c, Canvas.UP);
            assertEquals("effects in state " + labels[n], n == 0, fx.plays > before);
        }
    }

    @Test
    public void languageEntryAndAutoAccelerateOption() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        open(c, 9, 9);
        // No campaign car yet: sound, language and option 56, but no reset.
        assertEquals(3, items(c).length);
        // Entry 57 switches slot 11 between 1 (off) and 3 (on).
        GameHarness.choose(c, 57);
        assertEquals(1, c.loadValue(11));
        assertEquals("AUTO ACCELERATE: OFF", items(c)[2]);
        GameHarness.choose(c, 57);
        assertEquals(3, c.loadValue(11));
        assertEquals("AUTO ACCELERATE: ON", items(c)[2]);
        open(c, 2, 2);
        // The second language is chosen, so slot 2 becomes 1 and the options show its label,
        // labels[4].
        press(c, Canvas.DOWN);
        GameHarness.press(c, FIRE);
        GameHarness.until(c, 9);
        assertEquals(1, c.loadValue(2));
        String[] languages = (String[]) GameHarness.get(c, "labels");
        assertEquals(languages[4], items(c)[1]);
        // After a restart, back in the language menu keeps the saved language.
        c = GameHarness.startToMenu(false);
        open(c, 9, 9);
        open(c, 2, 2);
        // Backing out of the language menu chooses nothing, so the restored language stays.
        GameHarness.press(c, RS);
        GameHarness.until(c, 9);
        assertEquals(languages[4], items(c)[1]);
        // Text 0 now comes from the saved language.
        assertEquals("ACTIVER LE SON?", c.getText(0));
    }

    @Test
    public void carScreenPicksTheCampaignCarThenOnlyShowsIt() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        open(c, 55, 55);
        // -1 means no campaign car has been chosen.
        assertEquals(-1, c.loadValue(12));
        // One column right and one row down from the first car. With 3 cars per row, for example,
        // this is car 4.
        press(c, Canvas.RIGHT);
        press(c, Canvas.DOWN);
        int car = ((Byte) GameHarness.get(c, "selectedItem")).intValue();
        assertEquals(1 + ((Byte) GameHarness.get(c, "carsPerRow")).intValue(), car);
        GameHarness.press(c, FIRE);
        GameHarness.until(c, 8);
        assertEquals(car, c.loadValue(12));
        open(c, 55, 55);
        assertEquals(car, ((Byte) GameHarness.get(c, "selectedItem")).intValue());
        // The chosen car is only shown: confirm and moves do nothing, back returns.
        GameHarness.press(c, FIRE);
        press(c, Canvas.LEFT);
        assertEquals(55, c.screen);
        assertEquals(car, ((Byte) GameHarness.get(c, "selectedItem")).intValue());
        assertEquals(car, c.loadValue(12));
        GameHarness.press(c, RS);
        GameHarness.until(c, 8);
    }

    @Test
    public void highScoresBestFirstScrollAndBack() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        open(c, 21, 21);
        // The ten rows are strictly best first.
        for (int row = 1; row < 10; row++) {
            assertTrue(c.getScore(row - 1, 0) > c.getScore(row, 0));
        }
        // Seven rows fit on 176x220: down scrolls until the tenth row shows, up comes back.
        for (int n = 0; n < 5; n++) {
            press(c, Canvas.DOWN);
        }
        assertEquals(3, intField(c, "listScroll"));
        press(c, Canvas.UP);
        assertEquals(2, intField(c, "listScroll"));
        GameHarness.press(c, RS);
        GameHarness.until(c, 8);
    }

    @Test
    public void resetWithScoreTakesANameIntoTheTable() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        // Slot 12 holds the car and slot 13 the campaign score. A score makes the reset ask for a
        // name.
        c.saveValue(12, 2);
        c.saveValue(13, 5500);
        open(c, 9, 9);
        GameHarness.choose(c, 58);
        // The question shows at once, without further frames.
        assertEquals(30, c.screen);
        // The first YES leaves screen 30 up with text 149. The second YES opens name entry on
        // screen 29.
        GameHarness.press(c, LS);
        GameHarness.until(c, 30);
        assertEquals(c.getText(149), String.join(" ", scroller(c).lines));
        GameHarness.press(c, LS);
        GameHarness.until(c, 29);
        // The name starts as "A" with the cursor on the second letter. Blanking the first letter
        // leaves an empty name, which OK refuses.
        press(c, Canvas.LEFT);
        press(c, Canvas.DOWN);
        GameHarness.press(c, LS);
        assertEquals(29, c.screen);
        // Two ups turn the blank first letter into B, and three downs on the second letter give 7,
        // so the name is B7.
        press(c, Canvas.UP);
        press(c, Canvas.UP);
        press(c, Canvas.RIGHT);
        press(c, Canvas.DOWN);
        press(c, Canvas.DOWN);
        press(c, Canvas.DOWN);
        GameHarness.press(c, LS);
        GameHarness.until(c, 21);
        // 5500 goes into row 5, and the 5000 that was there moves down a row.
        assertEquals(5, intField(c, "newScoreRow"));
        assertEquals("B7", c.getScoreName(5, 0));
        assertEquals(5500, c.getScore(5, 0));
        assertEquals(5000, c.getScore(6, 0));
        // Progress is reset; language and sound are kept.
        assertEquals(-1, c.loadValue(12));
        assertEquals(0, c.loadValue(13));
        assertEquals(1, c.loadValue(1));
        assertEquals(1, c.loadValue(3));
    }

    @Test
    public void resetWithoutANameOrWithoutScoreReturnsToOptions() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        c.saveValue(12, 2);
        c.saveValue(13, 5500);
        open(c, 9, 9);
        GameHarness.choose(c, 58);
        GameHarness.press(c, LS);
        GameHarness.until(c, 30);
        // Declining the name still resets progress but leaves the table as it was.
        GameHarness.press(c, RS);
        GameHarness.until(c, 9);
        assertEquals(-1, c.loadValue(12));
        assertEquals(0, c.loadValue(13));
        assertEquals(5000, c.getScore(5, 0));
        // The reset entry is gone with the car; with a car and no score, YES resets at once.
        assertEquals(3, items(c).length);
        // A car again, but slot 13 is still 0 after the reset, so no name is asked for.
        c.saveValue(12, 2);
        GameHarness.press(c, RS);
        GameHarness.until(c, 8);
        open(c, 9, 9);
        GameHarness.choose(c, 58);
        GameHarness.press(c, LS);
        GameHarness.until(c, 9);
        assertEquals(-1, c.loadValue(12));
    }

    @Test
    public void helpAndAboutScrollTheirTextsAndGoBack() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        // The help text has its <V> filled in with a blank line; the about text is shown as it is.
        assertTrue(c.getText(201).indexOf("<V>") > 0);
        int[][] pages = {{14, 201}, {13, 200}};
        for (int n = 0; n < 2; n++) {
            open(c, pages[n][0], pages[n][0]);
            TextScroller s = scroller(c);
            // \N is the scroller's line break, so <V> becomes an empty line. The expected lines
            // use the scroller's own width, font and spacing.
            String text = c.getText(pages[n][1]).replace("<V>", "\\N\\N");
            assertArrayEquals(c.wrapText(text, intField(s, "width"), intField(s, "font"), intField(s, "spacing"), 0, (char) 0),
                    s.lines);
            // Held down, a text longer than the page scrolls; held up, it comes back.
            int code = c.getKeyCode(Canvas.DOWN);
            c.keyPressed(code);
            GameHarness.frames(c, 20);
            c.keyReleased(code);
            int first = intField(s, "firstLine");
            // 20 held frames scroll only when the text has more lines than the page shows.
            assertEquals(s.lines.length > s.visibleLines, first > 0);
            code = c.getKeyCode(Canvas.UP);
            c.keyPressed(code);
            GameHarness.frames(c, 10);
            c.keyReleased(code);
            assertEquals(first > 0, intField(s, "firstLine") < first);
            GameHarness.press(c, RS);
            GameHarness.until(c, 8);
        }
        // Bouncing, three of five lines show; they hide one by one at the bottom, then the text
        // comes back from its first line.
        TextScroller s = scroller(c);
        // Two lines plus three spaced lines. For example, a lineHeight of 10 gives 2 * 10 + 3 * 16
        // = 68 pixels.
        int height = 2 * c.lineHeight + 3 * (c.lineHeight + 6);
        s.start("A\\NB\\NC\\ND\\NE", 0, 0, 176, height, 0, -1, 0, TextScroller.MODE_BOUNCE);
        Graphics g = Image.createImage(176, 220).getGraphics();
        boolean back = false;
        for (int n = 0; n < 500; n++) {
            s.tick();
            s.paint(g);
            // While bouncing back, firstLine + overflow stays 0. The loop ends at the first
            // forward tick after that, within 500 ticks.
            if (!((Boolean) GameHarness.get(s, "forward")).booleanValue()) {
                back = true;
                assertEquals(0, intField(s, "firstLine") + s.overflow);
            } else if (back) {
                break;
            }
        }
        assertTrue(back);
    }

    @Test
    public void quitAsksThenSavesAndEndsTheGame() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        GameHarness.choose(c, 22);
        assertEquals(30, c.screen);
        assertEquals(c.getText(204), String.join(" ", scroller(c).lines));
        GameHarness.press(c, RS);
        // NO returns at once, without waiting for frames.
        assertEquals(8, c.screen);
        GameHarness.frames(c, 2);
        // Saved just before quitting, so the record read back must hold the value the quit wrote.
        c.saveValue(13, 777);
        GameHarness.choose(c, 22);
        GameHarness.press(c, LS);
        // The game is still current here: it ends only once ticks run.
        untilEnded(c, MIDletBridge.getCurrentMIDlet());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof RacerMIDlet);
        RecordStore store = RecordStore.openRecordStore("settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record holds one 4-byte int per slot from slot 0 on, so slot 13 starts at byte 52.
        in.skipBytes(13 * 4);
        assertEquals(777, in.readInt());
    }

    @Test
    public void savedProgressSurvivesARestart() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        open(c, 55, 55);
        press(c, Canvas.RIGHT);
        GameHarness.press(c, FIRE);
        GameHarness.until(c, 8);
        c = GameHarness.start(false);
        // Slot 1 says a language was chosen: no language menu this time.
        GameHarness.until(c, 6);
        assertEquals(1, c.loadValue(12));
        assertEquals(10000, c.getScore(0, 0));
        // The default table's last name, with its trailing space.
        assertEquals("JOLT ", c.getScoreName(9, 0));
    }

    @Test
    public void systemPauseStopsTheMusicAndComesBackToThePauseMenu() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        // A campaign on board 1 with node 4 done and current, and its mini-game node 3 selected.
        c.saveValue(12, 0);
        c.saveValue(14, 4);
        c.saveValue(16, 3);
        // Bits 1 and 4, so 18.
        c.saveValue(18, 1 << 1 | 1 << 4);
        open(c, 52, 52);
        GameHarness.press(c, FIRE);
        GameHarness.until(c, 50);
        // The music on screen 50 is sound 3.
        assertEquals(3, c.currentSound);
        RacerMIDlet midlet = (RacerMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        assertEquals(-1, c.currentSound);
        GameHarness.frames(c, 2);
        // Still screen 50 while paused. The pause menu, screen 19, shows only after startApp and a
        // frame.
        assertEquals(50, c.screen);
        midlet.startApp();
        GameHarness.frames(c, 1);
        assertEquals(19, c.screen);
        // Resume, then the canvas is hidden on the pause menu: the music stops there too.
        GameHarness.press(c, RS);
        assertEquals(50, c.screen);
        assertEquals(3, c.currentSound);
        GameHarness.press(c, RS);
        assertEquals(19, c.screen);
        // Hiding the canvas stops the music the way pauseApp does.
        c.hideNotify();
        assertEquals(-1, c.currentSound);
        c.showNotify();
        GameHarness.frames(c, 1);
        assertEquals(19, c.screen);
        // Quit from the pause menu: NO returns to it, YES ends the game.
        GameHarness.choose(c, 22);
        assertEquals(30, c.screen);
        GameHarness.press(c, RS);
        assertEquals(19, c.screen);
        GameHarness.choose(c, 22);
        GameHarness.press(c, LS);
        untilEnded(c, midlet);
    }
}
