import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Races through the real RacerCanvas, HudRenderer and KartRace. The test runs every frame and
 * seeds the random numbers, so each race runs the same way every time.
 */
public class RaceTest {

    private static final int UP = -1, LEFT = -3, RIGHT = -4;

    private static Object get(Object o, String name) throws Exception {
        return GameHarness.get(o, name);
    }

    private static int getInt(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    /**
     * Slot 0 of readValue is the player's kart, the index into every per-kart array.
     */
    private static int player(RacerCanvas c) {
        return c.hud.readValue(0, 0);
    }

    private static int[][] kartPos(RacerCanvas c) throws Exception {
        return (int[][]) get(c.hud.gameState, "kartPos");
    }

    /** Builds the race of an event as boards and cups do (startRound), then waits for GO. */
    private static void startEvent(RacerCanvas c, int event, int track, int course) throws Exception {
        ((Random) get(c, "rng")).setSeed(event);
        // The event number also seeded the random numbers, so each event's race repeats.
        GameHarness.set(c, "gameType", Integer.valueOf(8));
        GameHarness.set(c, "eventType", Byte.valueOf((byte) event));
        Method startRound = RacerCanvas.class.getDeclaredMethod("startRound", new Class[] {int.class});
        startRound.setAccessible(true);
        startRound.invoke(c, new Object[] {Integer.valueOf(3)});
        GameHarness.set(c, "raceSeed", Integer.valueOf(track));
        GameHarness.set(c, "trackIndex", Integer.valueOf(course));
        GameHarness.until(c, 11);
        GameHarness.press(c, GameHarness.FIRE);
        // Slot 21 reads 0 before fire, 1 after it and 2 from GO, 57 frames later here.
        GameHarness.frames(c, 57);
        assertEquals(2, c.hud.readValue(21, 0));
    }

    /**
     * The steering key now down, 0 for none. It is static, so a race driven by drive ends with
     * steer(c, 0).
     */
    private static int held;

    /** Holds one steering key, or none for 0. */
    private static void steer(RacerCanvas c, int key) {
        if (held != key) {
            if (held != 0) {
                c.keyReleased(held);
            }
            if (key != 0) {
                c.keyPressed(key);
            }
            held = key;
        }
    }

    /**
     * Steers as a player would: down the middle of the road, and out of the lane of a mine or a bad
     * pickup in the next few segments.
     */
    private static void drive(RacerCanvas c) throws Exception {
        KartRace race = c.hud.gameState;
        byte[] track = (byte[]) get(race, "trackData");
        int p = player(c);
        int z = ((int[][]) get(race, "kartSide"))[p][0];
        // Side position as a lane: z 0 is lane 62, and 127 lanes span 2048 of z. So z -512 gives
        // lane 93.
        int lane = 62 - z * 127 / 2048;
        int target = 62;
        for (int ahead = 0; ahead < 4; ahead++) {
            // Segments lie 13 bytes apart and kartSegment is a byte offset, so ahead looks 0 to 3
            // segments on, wrapping at the end.
            int at = (((int[]) get(race, "kartSegment"))[p] + ahead * 13) % track.length;
            // A danger is byte 11 unless it is -1, or else byte 9's lane for a kind 4 pickup whose
            // byte 12 is 0. -99 lies more than 32 from every lane.
            int danger = track[at + 11] != -1 ? track[at + 11] : track[at + 8] == 4 && track[at + 12] == 0 ? track[at + 9] : -99;
            if (Math.abs(danger - lane) < 32) {
                target = danger < 62 ? 110 : 14;
            }
        }
        // Target lane back to z: lane 110 gives -774, lane 14 gives 774.
        int want = (62 - target) * 2048 / 127;
        // The 160 dead band stops key switching every frame; RIGHT lowers z.
        steer(c, z > want + 160 ? RIGHT : z < want - 160 ? LEFT : 0);
    }

    @Test
    public void quickRaceFromTheMenuToTheFinishingList() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        // Slot 99 holds the next grid place, 0-based.
        assertEquals(7, c.loadValue(99));
        GameHarness.choose(c, 51);
        GameHarness.until(c, 9);
        assertEquals(3, ((String[]) get(c, "menuItems")).length);
        GameHarness.choose(c, 31);
        GameHarness.until(c, 55);
        assertEquals(0, c.loadValue(5));
        // The last of the eight cars.
        GameHarness.press(c, RIGHT, 7);
        ((Random) get(c, "rng")).setSeed(1);
        GameHarness.press(c, GameHarness.FIRE);
        assertEquals(64, c.screen);
        GameHarness.until(c, 11);
        // The saved start place puts the player last on the grid, in the car picked.
        assertEquals(7, getInt(c, "playerSlot"));
        assertEquals(7, ((int[]) get(c, "racers"))[7]);
        assertEquals(7, player(c));
        GameHarness.frames(c, 20);
        assertEquals("waits for fire", 0, c.hud.readValue(21, 0));
        GameHarness.press(c, GameHarness.FIRE);
        assertEquals(1, c.hud.readValue(21, 0));
        c.keyPressed(UP);
        GameHarness.frames(c, 56);
        assertEquals(2, c.hud.readValue(21, 0));
        // Each frame is also painted here, where a throw fails the test.
        Graphics g = Image.createImage(c.screenWidth, c.screenHeight).getGraphics();
        for (int n = 0; n < 6000 && c.screen == 11; n++) {
            drive(c);
            c.frame();
            c.paint(g);
        }
        steer(c, 0);
        c.keyReleased(UP);
        assertEquals("finishing list", 61, c.screen);
        int place = c.hud.readValue(2, player(c));
        // Lap counter 4 means the race is run.
        assertEquals(4, c.hud.readValue(1, player(c)));
        // The finish place, 0-based, becomes the next start place.
        assertEquals(place - 1, c.loadValue(99));
        int finishers = c.hud.readValue(20, 0);
        assertTrue(finishers > 1);
        String list = "";
        String[] lines = (String[]) get(get(c, "menuScroll"), "lines");
        for (int i = 0; i < lines.length; i++) {
            list += lines[i] + " ";
        }
        // finishers + 1 is added as numbers before the text, so the list must end at the last
        // finisher.
        assertTrue(list, list.startsWith("1. ") && list.indexOf(finishers + ". ") > 0 && list.indexOf(finishers + 1 + ". ") < 0);
        GameHarness.until(c, 8);
    }

    /**
     * Karts leave the grid in turn: AI kart k does not steer before the race's frame 10 + 8k after
     * GO, and steers after it; in the race restarted from the pause menu too.
     */
    @Test
    public void aiKartsLeaveTheGridInTurnInEachRace() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        GameHarness.choose(c, 51);
        GameHarness.until(c, 9);
        GameHarness.choose(c, 31);
        GameHarness.until(c, 55);
        ((Random) get(c, "rng")).setSeed(3);
        GameHarness.press(c, GameHarness.FIRE);
        for (int race = 0; race < 2; race++) {
            GameHarness.until(c, 11);
            GameHarness.press(c, GameHarness.FIRE);
            GameHarness.frames(c, 56);
            // phaseTicks at 0, so t counts frames from GO.
            assertEquals(0, getInt(c.hud, "phaseTicks"));
            boolean[] left = (boolean[]) get(c.hud.gameState, "kartAiLeft");
            boolean[] right = (boolean[]) get(c.hud.gameState, "kartAiRight");
            int[] steers = new int[8];
            for (int t = 1; t <= 150; t++) {
                c.frame();
                for (int k = 0; k < 8; k++) {
                    if (steers[k] == 0 && (left[k] || right[k])) {
                        steers[k] = t;
                    }
                }
            }
            for (int k = 0; k < 8; k++) {
                if (k != player(c)) {
                    // Kart 0 not before frame 10, kart 7 not before 66.
                    assertTrue("race " + race + " kart " + k + " steers at " + steers[k], steers[k] >= 10 + 8 * k);
                }
            }
            GameHarness.press(c, GameHarness.RIGHT_SOFT);
            GameHarness.until(c, 19);
            GameHarness.choose(c, 63);
        }
    }

    /**
     * Keys between two frames: a tap drives the frame that sees it and is up after it; a key
     * pressed, released and pressed again is still down after the next frames.
     */
    @Test
    public void aTapLastsItsFrameAndAKeyPressedAgainStaysDown() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        // Without auto-accelerate the kart moves only on the throttle.
        c.saveValue(11, 1);
        startEvent(c, 1, 3, 0);
        int[] kart = kartPos(c)[player(c)];
        c.keyPressed(UP);
        c.keyReleased(UP);
        GameHarness.frames(c, 1);
        // Index 5 of a kart's position row is its speed.
        assertTrue("the frame saw the tap", kart[5] > 0);
        assertFalse("up after it", c.accelKey);
        c.keyPressed(UP);
        c.keyReleased(UP);
        c.keyPressed(UP);
        GameHarness.frames(c, 1);
        assertTrue("pressed again", c.accelKey);
        GameHarness.frames(c, 1);
        assertTrue("still down", c.accelKey);
        c.keyReleased(UP);
    }

    @Test
    public void losingAllEnergyEndsTheRaceWithTheResult() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        startEvent(c, 1, 3, 0);
        int[] speed = kartPos(c)[player(c)];
        // Until the speed reaches index 3, at most 300 frames.
        for (int n = 0; n < 300 && speed[5] < speed[3]; n++) {
            c.frame();
        }
        ((int[]) get(c.hud.gameState, "kartHealth"))[player(c)] = 3;
        // Into the wall at full speed.
        c.keyPressed(LEFT);
        for (int n = 0; n < 200 && c.screen == 11; n++) {
            c.frame();
        }
        c.keyReleased(LEFT);
        assertEquals(62, c.screen);
        assertEquals(0, c.hud.readValue(6, player(c)));
        // A failed race puts the player back to last place, 7.
        assertEquals(7, c.loadValue(99));
        GameHarness.press(c, GameHarness.LEFT_SOFT);
        GameHarness.until(c, 8);
    }

    @Test
    public void tracksAreResampledToEvenRowsAndReversedAboutTheStart() throws Exception {
        RacerCanvas c = GameHarness.start(true);
        TrackLoader forward = new TrackLoader(c);
        TrackLoader reverse = new TrackLoader(c);
        int count = c.loadResource("TRACKS").readByte();
        assertTrue(count >= 25);
        for (int t = 0; t < count; t++) {
            forward.load("TRACKS", t, false);
            forward.resample(300);
            reverse.load("TRACKS", t, true);
            reverse.resample(300);
            int[] first = forward.readRow(0);
            int[] last = forward.readRow(299);
            // The closing step from the last row to the first sets the spacing; each row step must
            // be within a quarter of it, plus 2.
            int step = (int) Math.sqrt(dist2(last, first));
            assertTrue("track " + t + " step " + step, step >= 256);
            for (int r = 0; r < 300; r++) {
                int[] row = forward.readRow(r);
                int[] next = forward.readRow((r + 1) % 300);
                int d = (int) Math.sqrt(dist2(row, next));
                assertTrue("track " + t + " row " + r, Math.abs(d - step) <= step / 4 + 2);
                // Forward row r matches reversed row 300 - r, and row 0 matches row 0, within 128.
                assertTrue("track " + t + " row " + r + " reversed", dist2(row, reverse.readRow((300 - r) % 300)) <= 128 * 128);
            }
            int[] map = forward.buildMapOutline(44, 70);
            int[] mapBack = reverse.buildMapOutline(44, 70);
            assertEquals(0, map.length % 3);
            assertEquals(map[0], mapBack[0]);
            assertEquals(map[1], mapBack[1]);
            int sum = 0;
            for (int i = 0; i < map.length; i += 3) {
                assertTrue(map[i] >= 0 && map[i] < 44 && map[i + 1] >= 0 && map[i + 1] < 44);
                sum += map[i + 2];
            }
            // 24000 is 300 rows times 80, the lap the race tests write as 300 * 80 << 8.
            assertEquals(24000, sum);
        }
    }

    private static long dist2(int[] a, int[] b) {
        // long, since a difference of 50000 squared already passes the int range.
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }

    @Test
    public void heldKeysLapsPlacesAndTheFinish() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        // Without auto-accelerate (slot 11 bit 1) the kart needs the throttle.
        c.saveValue(11, 1);
        startEvent(c, 1, 20 | 1 << 8, 1);
        KartRace race = c.hud.gameState;
        int p = player(c);
        int[][] pos = kartPos(c);
        int[][] side = (int[][]) get(race, "kartSide");
        GameHarness.frames(c, 20);
        assertEquals("no throttle", 0, pos[p][5]);
        c.keyPressed(UP);
        GameHarness.frames(c, 20);
        c.keyReleased(UP);
        assertTrue(pos[p][5] > 0);
        c.keyPressed(Canvas.KEY_NUM8);
        GameHarness.frames(c, 30);
        c.keyReleased(Canvas.KEY_NUM8);
        assertEquals("braked", 0, pos[p][5]);
        // Slot 11 at 3 turns auto-accelerate on, so the kart moves while steering.
        c.saveValue(11, 3);
        int z = side[p][0];
        // The kart is drawn in the pose of its steering: frame 0 straight, 1 to 4 turning.
        final int[] pose = {-1};
        Sprite kart = new Sprite(c) {
            public void drawFrame(Graphics g, int x, int y, int f) {
                pose[0] = f;
            }
        };
        kart.load("P1_LOW1", null);
        ((Sprite[][]) get(race, "kartFrames"))[p][0] = kart;
        GameHarness.frames(c, 1);
        assertEquals(0, pose[0]);
        c.keyPressed(Canvas.KEY_NUM4);
        GameHarness.frames(c, 5);
        c.keyReleased(Canvas.KEY_NUM4);
        assertTrue("moves without throttle", pos[p][5] > 0);
        assertTrue("steered left", side[p][0] > z);
        assertTrue("pose " + pose[0], pose[0] >= 1 && pose[0] <= 4);
        // One lap in position units: 24000 << 8 = 6144000.
        int span = 300 * 80 << 8;
        int[] lap = (int[]) get(race, "kartLap");
        // Everyone behind the player but kart q, then the player ahead of all.
        int q = (p + 1) % 8;
        for (int k = 0; k < 8; k++) {
            pos[k][0] = 1000 << 8;
            pos[k][5] = 0;
        }
        // q leads and the player is second.
        pos[q][0] = 5000 << 8;
        pos[p][0] = 3000 << 8;
        GameHarness.frames(c, 1);
        assertEquals(2, c.hud.readValue(2, p));
        assertEquals(1, c.hud.readValue(2, q));
        // A lap ahead puts the player first.
        lap[p] = 2;
        GameHarness.frames(c, 1);
        assertEquals(1, c.hud.readValue(2, p));
        assertEquals(2, c.hud.readValue(2, q));
        boolean[] taken = new boolean[9];
        for (int k = 0; k < 8; k++) {
            taken[c.hud.readValue(2, k)] = true;
        }
        for (int place = 1; place <= 8; place++) {
            assertTrue("place " + place, taken[place]);
        }
        // Over the line: a lap more, and on the last lap the finish.
        pos[p][0] = span - (2 << 8);
        pos[p][5] = 4000;
        GameHarness.frames(c, 1);
        assertEquals(3, c.hud.readValue(1, p));
        lap[p] = 4;
        pos[p][0] = span - (2 << 8);
        GameHarness.frames(c, 1);
        assertEquals(4, getInt(c.hud, "phase"));
        GameHarness.frames(c, 50);
        assertEquals("the finish shows a while", 2, c.hud.readValue(21, 0));
        GameHarness.until(c, 61);
        assertEquals(0, c.loadValue(99));
    }

    /** The failing condition of each event mode ends the race with the result screen. */
    @Test
    public void eventModesFail() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        // Event 9: the last kart over the line is out; the player too.
        startEvent(c, 9, 5, 2);
        int p = player(c);
        int span = 300 * 80 << 8;
        int[][] pos = kartPos(c);
        int[] lap = (int[]) get(c.hud.gameState, "kartLap");
        int[] health = (int[]) get(c.hud.gameState, "kartHealth");
        int q = (p + 1) % 8;
        for (int k = 0; k < 8; k++) {
            // q runs a lap behind the rest, so it is last.
            lap[k] = k == q ? 1 : 2;
        }
        GameHarness.frames(c, 1);
        assertEquals(8, c.hud.readValue(2, q));
        pos[q][0] = span - 256;
        pos[q][5] = 4000;
        GameHarness.frames(c, 1);
        assertEquals(0, health[q]);
        assertEquals(7, c.hud.readValue(20, 0));
        // With q out, a lap behind leaves the player last of seven.
        lap[p] = 1;
        GameHarness.frames(c, 1);
        assertEquals(7, c.hud.readValue(2, p));
        pos[p][0] = span - 256;
        pos[p][5] = 4000;
        assertFails(c);
        // Event 11: a coin is fatal.
        startEvent(c, 11, 6, 3);
        pickupAhead(c, 1);
        assertFails(c);
        // Event 12: so is an item box.
        startEvent(c, 12, 7 | 1 << 8, 0);
        pickupAhead(c, 0);
        assertFails(c);
        // Event 15: a kart on the ground when the attack countdown runs out loses energy.
        startEvent(c, 15, 9, 3);
        GameHarness.set(c.hud.gameState, "attackTimer", Integer.valueOf(30));
        ((int[]) get(c.hud.gameState, "kartHealth"))[player(c)] = 10;
        assertFails(c);
        // Event 16: the clock runs out.
        startEvent(c, 16, 2, 1);
        assertEquals(2, getInt(c.hud, "minutes"));
        GameHarness.set(c.hud, "minutes", Integer.valueOf(0));
        GameHarness.set(c.hud, "seconds", Integer.valueOf(0));
        assertFails(c);
        // Event 17: losing a place.
        startEvent(c, 17, 8, 2);
        p = player(c);
        GameHarness.frames(c, 25);
        assertEquals(1, c.hud.readValue(2, p));
        pos = kartPos(c);
        // Kart p + 1 set 2 rows ahead costs the player a place.
        pos[(p + 1) % 8][0] = pos[p][0] + (2 * 80 << 8);
        GameHarness.frames(c, 1);
        assertEquals(3, getInt(c.hud, "phase"));
        assertFails(c);
    }

    /** Puts a pickup of the kind on the player's lane over the next few segments. */
    private static void pickupAhead(RacerCanvas c, int kind) throws Exception {
        KartRace race = c.hud.gameState;
        byte[] track = (byte[]) get(race, "trackData");
        int p = player(c);
        int lane = 62 - ((int[][]) get(race, "kartSide"))[p][0] * 127 / 2048;
        for (int s = 1; s < 4; s++) {
            int at = ((int[]) get(race, "kartSegment"))[p] + s * 13;
            // Byte 8 is the kind, byte 9 the lane and byte 12 is 0, as drive reads a pickup.
            track[at + 8] = (byte) kind;
            track[at + 9] = (byte) lane;
            track[at + 12] = 0;
        }
    }

    /** Runs the race, painting each frame, until it ends in the result screen. */
    private static void assertFails(RacerCanvas c) throws Exception {
        Graphics g = Image.createImage(c.screenWidth, c.screenHeight).getGraphics();
        // At most 100 frames; a throw while painting any of them fails the test.
        for (int n = 0; n < 100 && c.screen == 11; n++) {
            c.frame();
            c.paint(g);
        }
        assertEquals(62, c.screen);
    }

    @Test
    public void pauseMenuResumesRestartsTheSameRaceAndExits() throws Exception {
        RacerCanvas c = GameHarness.startToMenu(true);
        startEvent(c, 1, 12 | 1 << 8, 3);
        HudRenderer hud = c.hud;
        KartRace race = hud.gameState;
        // Copies, so the restart can be compared with this race.
        byte[] track = (byte[]) ((byte[]) get(race, "trackData")).clone();
        int[] ids = (int[]) ((int[]) get(race, "kartIds")).clone();
        Object items = get(hud, "itemSprites");
        Object itemImage = get(items, "image");
        c.keyPressed(UP);
        GameHarness.frames(c, 300);
        c.keyReleased(UP);
        int p = player(c);
        int at = kartPos(c)[p][0];
        assertTrue(at > 20 * 80 << 8);
        // Paused, the race stands still; resuming carries on.
        GameHarness.press(c, GameHarness.RIGHT_SOFT);
        GameHarness.until(c, 19);
        GameHarness.frames(c, 20);
        // 20 paused frames leave the kart where it was.
        assertEquals(at, kartPos(c)[p][0]);
        GameHarness.choose(c, 11);
        assertEquals(11, c.screen);
        GameHarness.frames(c, 5);
        assertTrue(kartPos(c)[p][0] > at);
        // Restart: the same race again from the grid, nothing reloaded.
        GameHarness.press(c, GameHarness.RIGHT_SOFT);
        GameHarness.until(c, 19);
        GameHarness.choose(c, 63);
        GameHarness.until(c, 11);
        assertSame(hud, c.hud);
        assertSame(race, c.hud.gameState);
        assertSame(items, get(hud, "itemSprites"));
        assertSame(itemImage, get(items, "image"));
        assertEquals(3, getInt(c, "trackIndex"));
        assertEquals(12 | 1 << 8, getInt(c, "raceSeed"));
        assertArrayEquals(ids, (int[]) get(race, "kartIds"));
        byte[] again = (byte[]) get(race, "trackData");
        for (int s = 0; s < 300; s++) {
            // Byte 0 of each 13-byte segment is compared, for all 300 segments.
            assertEquals("curve " + s, track[s * 13], again[s * 13]);
        }
        assertEquals(0, hud.readValue(21, 0));
        assertEquals(1, hud.readValue(1, p));
        assertEquals(100, hud.readValue(6, p));
        assertTrue(kartPos(c)[p][0] < 80 << 8);
        assertEquals(0, getInt(hud, "seconds"));
        // Exit event: back to the menu, the race let go.
        GameHarness.press(c, GameHarness.RIGHT_SOFT);
        GameHarness.until(c, 19);
        GameHarness.choose(c, 8);
        GameHarness.until(c, 8);
        // Exiting drops the race's kart positions.
        assertEquals(null, get(race, "kartPos"));
    }
}
