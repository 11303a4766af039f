import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The seven mini-games as the game joins them. A board node opens screen 50, a win or a loss
 * shows the result (62) and its left soft key returns to the board. Each test plays its game at
 * level 1 to a loss and at level 0 to a win, pressing keys as a player does and reading the
 * screen's state as a player sees it. One game runs for all tests, on board 1 of a new campaign;
 * the board's node table and selection are set by reflection to open the game wanted. The test
 * runs every frame, and each game starts from a known random seed.
 */
public class MiniGameTest {

    /** MicroEmulator's arrow key codes. */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** The board nodes 3 (id 24, level 0) and 25 (id 31, level 1). */
    private static final int[] NODES = {3, 25};

    /**
     * The one canvas every test plays on, made once by openBoard; each test leaves it back on the
     * board.
     */
    private static RacerCanvas c;

    /**
     * The open mini-game, read again by start each time a game opens.
     */
    private static MiniGameScreen m;


    /**
     * MiniGameScreen's instance fields, opened for save and restore. Static fields are left out,
     * so a look-ahead never rewinds anything outside this game.
     */
    private static Field[] fields;

    /** Slot 13, the campaign score, when the game started. */
    private static int points;

    /**
     * A new campaign whose board 1 stands on node 4: difficulty and car first, then the board,
     * where the left key selects node 3, a mini-game node.
     */
    @BeforeClass
    public static void openBoard() throws Exception {
        c = GameHarness.startToMenu(true);
        // Slot 14 holds the current node, as start also sets it for a win.
        c.saveValue(14, 4);
        c.saveValue(16, -1);
        GameHarness.choose(c, 52);
        GameHarness.until(c, 9);
        GameHarness.press(c, GameHarness.FIRE);
        GameHarness.until(c, 55);
        GameHarness.press(c, GameHarness.FIRE);
        GameHarness.until(c, 52);
        // From node 4 the left key selects node 3; the assert checks the board is where the
        // reflection in start expects it.
        GameHarness.press(c, LEFT);
        assertEquals(3, ((Byte) GameHarness.get(c, "selectedItem")).intValue());
        List list = new ArrayList();
        Field[] all = MiniGameScreen.class.getDeclaredFields();
        for (int i = 0; i < all.length; i++) {
            if (!Modifier.isStatic(all[i].getModifiers())) {
                all[i].setAccessible(true);
                list.add(all[i]);
            }
        }
        fields = (Field[]) list.toArray(new Field[0]);
    }

    @Rule
    public final TestRule noPaintErrors = GameHarness.noPaintErrors();

    @Test
    public void flipJoin() throws Exception {
        start(0, 1);
        // The pause menu's restart replays the game from its start.
        play(20, () -> tap(Canvas.KEY_NUM0 + (get("selectedIndex") + 1) % 10));
        // At least one wrong digit was taken: 800 - 40 = 760 is the time left after one.
        assertTrue(get("timer") < 800 - 40);
        GameHarness.press(c, GameHarness.RIGHT_SOFT);
        GameHarness.until(c, 19);
        GameHarness.choose(c, 63);
        GameHarness.until(c, 50);
        assertEquals(0, ((Byte) GameHarness.get(c, "miniGameType")).intValue());
        // The restart put the time back above that mark.
        assertTrue(get("timer") > 800 - 40);
        // Wrong digits cost 40 ticks each until the time runs out.
        play(() -> {
            // Digits are pressed only while flashPhase is 0 and linkingIndex is -1; other frames
            // run without keys.
            if (get("flashPhase") == 0 && get("linkingIndex") == -1) {
                tap(Canvas.KEY_NUM0 + (get("selectedIndex") + 1) % 10);
            }
        });
        lost();
        start(0, 0);
        play(() -> {
            if (get("flashPhase") == 0 && get("linkingIndex") == -1) {
                // The right digit is selectedIndex itself; the losing runs press the next one, 9
                // wrapping to 0.
                tap(Canvas.KEY_NUM0 + get("selectedIndex"));
            }
        });
        won();
    }

    @Test
    public void repeatTune() throws Exception {
        start(1, 1);
        // The pause menu's goal screen shows the score against the target.
        GameHarness.press(c, GameHarness.RIGHT_SOFT);
        GameHarness.until(c, 19);
        GameHarness.choose(c, 59);
        assertEquals(59, c.screen);
        String goal = (String) GameHarness.get(c, "goalText");
        assertTrue(goal, goal.startsWith("0 / " + m.targetCount));
        // Two right soft presses lead from the goal screen back to the game.
        GameHarness.press(c, GameHarness.RIGHT_SOFT);
        GameHarness.press(c, GameHarness.RIGHT_SOFT);
        assertEquals(50, c.screen);
        // The first lane's digit starts the tune; a wrong digit then fails each lane at once.
        play(() -> {
            int lane = get("activeLane");
            byte[] lanes = (byte[]) GameHarness.get(m, "laneState");
            int[] keys = (int[]) GameHarness.get(m, "requiredKeys");
            // The first lane at state 0 means the tune has not started; state 3 marks the lane
            // waiting for its digit.
            if (lanes[0] == 0) {
                tap(Canvas.KEY_NUM0 + keys[0]);
            } else if (lane < lanes.length && lanes[lane] == 3) {
                tap(Canvas.KEY_NUM0 + (keys[lane] + 1) % 10);
            }
        });
        // The starting digit scores one point before the first wrong digit ends the game.
        assertEquals(1, m.score);
        lost();
        start(1, 0);
        play(() -> {
            int lane = get("activeLane");
            byte[] lanes = (byte[]) GameHarness.get(m, "laneState");
            int[] keys = (int[]) GameHarness.get(m, "requiredKeys");
            if (lanes[0] == 0 || lane < lanes.length && lanes[lane] == 3) {
                tap(Canvas.KEY_NUM0 + keys[lanes[0] == 0 ? 0 : lane]);
            }
        });
        // A win scores one point per lane.
        assertEquals(((byte[]) GameHarness.get(m, "laneState")).length, m.score);
        won();
    }

    @Test
    public void nonStopShooter() throws Exception {
        start(2, 1);
        // Standing still, the carrier catches an object against the rule or the time runs out.
        play(() -> {
            if (get("spawnState") == 1) {
                tap(Canvas.KEY_NUM5);
            }
        });
        lost();
        start(2, 0);
        // Looking ahead, the carrier goes for the next object that keeps the rule and steers
        // clear of the others.
        int[] runs = {1, 2, 3, 5, 8, 12, 17, 24};
        play(() -> {
            if (get("spawnState") == 1) {
                tap(Canvas.KEY_NUM5);
                return;
            }
            int[] x = (int[]) GameHarness.get(m, "objectX");
            int[] y = (int[]) GameHarness.get(m, "objectY");
            byte[] kind = (byte[]) GameHarness.get(m, "objectKind");
            int spec = get("objectSpec");
            int next = -1;
            for (int s = 0; s < x.length; s++) {
                // Bit 0 of objectSpec asks bit 1 of the kind to match, and bit 2 asks bits 3 and
                // up to match; a spec with neither bit lets every object pass.
                boolean keeps = ((spec & 1) == 0 || (spec & 2) == (kind[s] & 2)) && ((spec & 4) == 0 || spec >> 3 == kind[s] >> 3);
                // -1000 marks an empty slot. Of the objects above carrierY + 100, the lowest one
                // (largest y) is next.
                if (x[s] != -1000 && keeps && y[s] < get("carrierY") + 100 && (next < 0 || y[s] > y[next])) {
                    next = s;
                }
            }
            Object[] now = save();
            int best = Integer.MIN_VALUE;
            int dir = 0;
            // Plan 0 stands still, odd plans go right and even plans go left. Each holds its key
            // for runs[(plan - 1) / 2] frames, which makes 17 plans.
            for (int plan = 0; plan <= 2 * runs.length; plan++) {
                restore(now);
                int d = plan == 0 ? 0 : plan % 2 == 0 ? -1 : 1;
                int run = plan == 0 ? 0 : runs[(plan - 1) / 2];
                int score = m.score;
                int value = 0;
                // Frames are simulated through m.update, at most 50. They stop when the game ends
                // or a new spawn waits for key 5.
                for (int t = 0; t < 50 && m.state == MiniGameScreen.REPAINT_MODE && get("spawnState") == 0; t++) {
                    c.keyLeft = d < 0 && t < run;
                    c.keyRight = d > 0 && t < run;
                    m.update();
                    if (m.state == MiniGameScreen.WAITFOR_MODE) {
                        // A loss ranks below every other result, and a later loss above an earlier
                        // one. Each point scored adds 10000 less the frames it took.
                        value = -100000 + t;
                    } else if (m.score > score) {
                        value += 10000 - t;
                        score = m.score;
                    }
                }
                // x still holds the positions from before the search, since restore swaps in
                // copied arrays. With nothing scored, ending closer to that object is better.
                if (value == 0 && next >= 0 && x[next] != -1000) {
                    value = -Math.abs(get("carrierX") + 76 - x[next] - 16);
                }
                // Ties keep the earlier plan, so standing still wins unless a move does better.
                if (value > best) {
                    best = value;
                    dir = d;
                }
            }
            // Back to the live state and seed, so the real frame draws the same random numbers the
            // plans saw.
            restore(now);
            // The simulated keys were set on the canvas directly and are cleared before the real
            // keys go in.
            c.keyLeft = c.keyRight = false;
            hold(LEFT, dir < 0);
            hold(RIGHT, dir > 0);
        });
        won();
    }

    @Test
    public void zeppelin() throws Exception {
        start(3, 1);
        // The player's hit box is inset 6 px on the left and top: rocks in those margins miss.
        for (int side = 0; side < 2; side++) {
            // Under the canvas's monitor, like each frame in play, so the edit and its frame go
            // together.
            synchronized (c) {
                int[] x = (int[]) GameHarness.get(m, "rockX");
                int[] y = (int[]) GameHarness.get(m, "rockY");
                // Positions are in 1/256 px, so 3 << 8 is 3 px. Side 0 puts the rock's right edge
                // 3 px into the left margin, 20 px down; side 1 puts its bottom edge 3 px into the
                // top margin, 10 px in.
                x[0] = get("zeppelinX") + (side == 0 ? (3 << 8) - get("rockWidth") : 10 << 8);
                y[0] = get("zeppelinY") + (side == 0 ? 20 << 8 : (3 << 8) - get("rockHeight"));
                c.frame();
                assertEquals(MiniGameScreen.REPAINT_MODE, m.state);
                // Moved far off, so this rock plays no part later.
                x[0] = -1000000;
            }
        }
        // Standing still, the player is hit by a rock.
        play(() -> {
        });
        lost();
        start(3, 0);
        // Looking ahead, the player runs and jumps clear of the rocks, resting mid-screen.
        int[] runs = {2, 5, 10, 20};
        play(() -> {
            Object[] now = save();
            int best = Integer.MIN_VALUE;
            int dir = 0;
            boolean jump = false;
            // Two standing plans, then four per run length: plan % 4 below 2 goes left, otherwise
            // right, and odd plans jump on their first frame.
            for (int plan = 0; plan < 2 + 4 * runs.length; plan++) {
                restore(now);
                int d = plan < 2 ? 0 : plan % 4 < 2 ? -1 : 1;
                boolean up = plan % 2 == 1;
                int run = plan < 2 ? 0 : runs[(plan - 2) / 4];
                int value = 0;
                for (int t = 0; t < 40 && value == 0; t++) {
                    c.keyLeft = d < 0 && t < run;
                    c.keyRight = d > 0 && t < run;
                    c.keyUp = up && t == 0;
                    m.update();
                    if (m.state == MiniGameScreen.WAITFOR_MODE) {
                        value = -100000 + t;
                    }
                }
                if (value == 0) {
                    // screenWidth << 7 is half the width in 1/256 px; a width of 176 gives 22528,
                    // which is 88 px. The value is the player's centre distance from it, in px.
                    value = -Math.abs(get("zeppelinX") + (get("zeppelinWidth") >> 1) - (c.screenWidth << 7)) >> 8;
                }
                if (value > best) {
                    best = value;
                    dir = d;
                    jump = up;
                }
            }
            restore(now);
            c.keyLeft = c.keyRight = c.keyUp = false;
            hold(LEFT, dir < 0);
            hold(RIGHT, dir > 0);
            if (jump) {
                tap(UP);
            }
        });
        won();
    }

    @Test
    public void wakeUpCats() throws Exception {
        start(4, 1);
        // Without a key, a foe walks into the gate.
        play(() -> {
        });
        lost();
        start(4, 0);
        // Each foe near the gate is aimed at with the key of its keypad slot.
        play(() -> {
            // Nothing is aimed while a foe is active, a hit shows or a pulse runs.
            if (get("activeFoe") != -1 || get("hitState") != 0 || get("pulseTimer") >= 0) {
                return;
            }
            int[] x = (int[]) GameHarness.get(m, "foeX");
            int[] y = (int[]) GameHarness.get(m, "foeY");
            int reachX = get("reachX") + (get("gateWidth") >> 1);
            int reachY = get("reachY") + (get("gateHeight") >> 1);
            int aim = -1;
            int nearest = 5;
            // Slots 0 to 8 are keys 1 to 9 in rows of three; slot 4, key 5, is never aimed at.
            for (int s = 0; s < 9; s++) {
                if (s != 4 && x[s] != -1000000) {
                    // The left column is measured from the foe's right edge and the top row from
                    // its bottom edge, so the side facing the gate counts.
                    int dx = (x[s] >> 8) + (s % 3 == 0 ? get("foeWidth") - 1 : 0) - get("gateX") - 19;
                    int dy = (y[s] >> 8) + (s < 3 ? get("foeHeight") - 1 : 0) - get("gateY") - 29;
                    // Nearness is in sevenths of the reach, on the worse axis: dx at half reachX
                    // gives 3. Only foes under 5 are aimed at, the nearest one.
                    int near = Math.max(7 * Math.abs(dx) / reachX, 7 * Math.abs(dy) / reachY);
                    if (near < nearest) {
                        nearest = near;
                        aim = s;
                    }
                }
            }
            if (aim >= 0) {
                // KEY_NUM1 to KEY_NUM9 are consecutive codes, so slot s is key s + 1.
                tap(Canvas.KEY_NUM1 + aim);
            }
        });
        won();
    }

    @Test
    public void cloudFall() throws Exception {
        start(5, 1);
        // Without a key the time runs out below the target.
        play(() -> {
        });
        assertEquals(0, m.score);
        lost();
        start(5, 0);
        // Each actor is hit once it stands a fifth out of its cell.
        play(() -> {
            if (get("phaseIndex") != 0) {
                return;
            }
            int[] y = (int[]) GameHarness.get(m, "stripY");
            byte[] speed = (byte[]) GameHarness.get(m, "stripSpeed");
            byte[] hit = (byte[]) GameHarness.get(m, "stripState");
            boolean[] up = (boolean[]) GameHarness.get(m, "stripActive");
            for (int s = 0; s < 9; s++) {
                // An actor is hit once y plus its speed passes a fifth of the cell: with
                // cellHeight 40, past 8. State -1 means not hit yet, so each actor is tapped once.
                if (up[s] && hit[s] == -1 && y[s] + speed[s] > get("cellHeight") / 5) {
                    tap(Canvas.KEY_NUM1 + s);
                }
            }
        });
        won();
    }

    @Test
    public void killerTap() throws Exception {
        start(6, 1);
        // Without a grab the energy runs out.
        play(() -> {
        });
        lost();
        start(6, 0);
        // The player box follows the target and grabs it once it holds it.
        play(() -> {
            int ex = get("targetX") + (get("targetWidth") >> 1) - get("playerX") - (get("playerWidth") >> 1);
            int ey = get("targetY") + (get("targetHeight") >> 1) - get("playerY") - (get("playerHeight") >> 1);
            // The wanted velocity is the target's plus a quarter of the offset, capped at 16
            // either way; an offset of 100 gives 16. A dead band of 1 keeps the keys from
            // flickering.
            int vx = get("targetVx") + Math.max(-16, Math.min(16, ex / 4)) - get("playerVx");
            int vy = get("targetVy") + Math.max(-16, Math.min(16, ey / 4)) - get("playerVy");
            hold(LEFT, vx < -1);
            hold(RIGHT, vx > 1);
            hold(UP, vy < -1);
            hold(DOWN, vy > 1);
            // Grabs only at charge 10, with no hit or flash running.
            if (get("hitState") == 0 && get("charge") == 10 && get("flashPhase") == 0) {
                tap(Canvas.KEY_NUM5);
            }
        });
        won();
    }

    // ---------------------------------------------------------------------------------------

    /**
     * From the board, or from a result back to it, opens game type at level on a board node. For
     * a win, the saved board has node 4 current and node 3 not done, as at the start.
     */
    private static void start(int type, int level) throws Exception {
        // A finished game waits on its result, whose left soft key leads back to the board.
        if (c.screen == 62) {
            GameHarness.press(c, GameHarness.LEFT_SOFT);
            GameHarness.until(c, 52);
        }
        assertEquals(52, c.screen);
        // A win moves the campaign on, so a level 0 game first makes node 4 current again and
        // clears bit 3, node 3's done flag, in slot 18.
        if (level == 0) {
            c.saveValue(14, 4);
            c.saveValue(18, c.loadValue(18) & ~(1 << NODES[0]));
        }
        ((byte[]) GameHarness.get(c, "miniGameIds"))[7 * level] = (byte) type;
        GameHarness.set(c, "selectedItem", new Byte((byte) NODES[level]));
        // The score before the game, for lost and won to compare against.
        points = c.loadValue(13);
        // Seeds 0 to 13, one per type and level, so each game plays the same way every run.
        rng().setSeed(2 * type + level);
        GameHarness.press(c, GameHarness.FIRE);
        GameHarness.until(c, 50);
        m = (MiniGameScreen) GameHarness.get(c, "miniGame");
        assertEquals(type, ((Byte) GameHarness.get(c, "miniGameType")).intValue());
        assertEquals(level, ((Byte) GameHarness.get(c, "miniGameLevel")).intValue());
        assertEquals(MiniGameScreen.REPAINT_MODE, m.state);
    }

    /** A loss shows the result without points; back on the board the node is still open. */
    private static void lost() throws Exception {
        assertEquals(62, c.screen);
        assertEquals(MiniGameScreen.FADEOUT_MODE, m.state);
        assertEquals(points, c.loadValue(13));
        GameHarness.press(c, GameHarness.LEFT_SOFT);
        GameHarness.until(c, 52);
        assertFalse(((boolean[]) GameHarness.get(c, "completedNodes"))[NODES[1]]);
        assertEquals(NODES[1], ((Byte) GameHarness.get(c, "selectedItem")).intValue());
    }

    /**
     * A win shows the result and adds 1000 points; back on the board the node is done and current,
     * and node 9, its only way on, is selected.
     */
    private static void won() throws Exception {
        assertEquals(62, c.screen);
        assertEquals(MiniGameScreen.ANIMATION_MODE, m.state);
        assertEquals(points + 1000, c.loadValue(13));
        GameHarness.press(c, GameHarness.LEFT_SOFT);
        GameHarness.until(c, 52);
        assertTrue(((boolean[]) GameHarness.get(c, "completedNodes"))[NODES[0]]);
        assertEquals(NODES[0], ((Byte) GameHarness.get(c, "currentNode")).intValue());
        assertEquals(9, ((Byte) GameHarness.get(c, "selectedItem")).intValue());
    }

    interface Player {
        /** Sets the keys for the next frame. */
        void keys() throws Exception;
    }

    /** Runs frames while the game is played, the player setting keys before each. */
    private static void play(Player player) throws Exception {
        play(6000, player);
    }

    private static void play(int frames, Player player) throws Exception {
        for (int n = 0; c.screen == 50 && n < frames; n++) {
            // 6000 frames without an end fails the test; the 20-frame run never reaches this
            // check.
            assertTrue("game not over", n < 5999);
            // Keys and frame run as one step under the canvas's monitor.
            synchronized (c) {
                player.keys();
                c.frame();
            }
        }
    }

    private static int get(String field) throws Exception {
        return ((Number) GameHarness.get(m, field)).intValue();
    }

    /** A key pressed and released before the next frame. */
    private static void tap(int code) {
        // Both events land before the frame, and the frame still sees the tap, as RaceTest checks.
        c.keyPressed(code);
        c.keyReleased(code);
    }

    /** A key held down, or let go. */
    private static void hold(int code, boolean down) {
        if (down) {
            c.keyPressed(code);
        } else {
            c.keyReleased(code);
        }
    }

    private static Random rng() throws Exception {
        return (Random) GameHarness.get(c, "rng");
    }

    /**
     * The mini-game's fields, arrays copied, and a new seed for the game's random numbers, so a
     * player can try moves ahead and go back to the same state and the same random numbers.
     */
    private static Object[] save() throws Exception {
        Object[] values = new Object[fields.length + 1];
        for (int i = 0; i < fields.length; i++) {
            // Arrays are copied, so a look-ahead cannot change the saved values.
            values[i] = copy(fields[i].get(m));
        }
        // One number drawn from the live generator seeds every replay, and the real frame after
        // restore.
        values[fields.length] = Long.valueOf(rng().nextLong());
        return values;
    }

    private static void restore(Object[] values) throws Exception {
        for (int i = 0; i < fields.length; i++) {
            // Copied again, so one save serves every plan of a search.
            fields[i].set(m, copy(values[i]));
        }
        rng().setSeed(((Long) values[fields.length]).longValue());
    }

    private static Object copy(Object value) {
        // Values that are not arrays, objects included, stay shared with the game.
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        // One level deep: an array of arrays or of objects shares its elements.
        Object array = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        System.arraycopy(value, 0, array, 0, Array.getLength(value));
        return array;
    }
}
