import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The campaign: board 1 (52), the cup series (53) and board 2 (54), entered from the main menu of
 * one game whose frames the tests run. Races are won by carrying the player over the line on the
 * last lap; a board mini-game node played from board 1 and coming back marked is in MiniGameTest.
 */
public class CampaignTest {

    /**
     * Key codes handed to GameHarness.press.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = GameHarness.FIRE,
            LS = GameHarness.LEFT_SOFT, RS = GameHarness.RIGHT_SOFT;

    /**
     * One game is shared by every test. Each test sets the saved slots it relies on, since JUnit
     * does not fix the test order.
     */
    private static RacerCanvas c;


    @BeforeClass
    public static void startGame() throws Exception {
        c = GameHarness.startToMenu(true);
    }

    @Rule
    public final TestRule noPaintErrors = GameHarness.noPaintErrors();

    @Test
    public void boardOneRaceNodeIsMarkedAndTheLastNodeDoneUnlocksTheCups() throws Exception {
        // A campaign without a car, on which every node but the entry node 1 is done.
        int[] done = doneMasks();
        c.saveValue(12, -1);
        c.saveValue(14, -1);
        c.saveValue(16, 1);
        // Node n is bit n % 24 of mask n / 24. Clearing bit 1 of the first mask leaves only node 1
        // undone.
        c.saveValue(18, done[0] & ~(1 << 1));
        c.saveValue(20, done[1]);
        c.saveValue(22, -1);
        // The first entry asks the difficulty and the car.
        open(52, 9);
        GameHarness.press(c, DOWN);
        GameHarness.press(c, FIRE);
        GameHarness.until(c, 55);
        GameHarness.press(c, RIGHT);
        GameHarness.press(c, FIRE);
        GameHarness.until(c, 52);
        assertEquals(2, c.loadValue(4));
        assertEquals(1, c.loadValue(12));
        assertEquals(-1, i("currentNode"));
        assertEquals(1, i("selectedItem"));
        // 37 of 38 nodes are done, and 3700 / 38 gives 97 with integer division.
        assertEquals(37 * 100 / 38, i("progressPercent"));
        assertEquals(c.getText(60) + " " + c.getText(129) + " 4. " + c.getText(130) + ".", marquee());
        // Node 1 holds event 4: a race of 4 laps with its node's seed, to finish 4th or better.
        GameHarness.press(c, FIRE);
        assertEquals(64, c.screen);
        assertEquals(4, i("eventType"));
        assertEquals(4, i("laps"));
        assertEquals(8, racers().length);
        assertEquals(c.loadValue(100) & 0xff, i("raceSeed") & 0xff);
        assertEquals(90 + 40 * 2, i("raceLength"));
        win();
        assertTrue(bool("celebrate"));
        assertEquals(0, c.loadValue(96));
        // LS leaves the results for the board.
        GameHarness.press(c, LS);
        // Back on the board, the node is done and current, and its one way on is selected. The
        // board is complete: the popup says so and the cups are unlocked.
        GameHarness.until(c, 30);
        assertTrue(((boolean[]) get("completedNodes"))[1]);
        assertEquals(1, c.loadValue(14));
        assertEquals(4, c.loadValue(16));
        assertEquals(done[0], c.loadValue(18));
        assertEquals(0, c.loadValue(22));
        // Text 48 with text 51 put in for <V>, then text 49 with text 52.
        assertEquals(join(48, 51) + " " + join(49, 52), popup());
        GameHarness.press(c, LS);
        GameHarness.until(c, 8);
        assertEquals(53, menuEntry());
    }

    @Test
    public void cupWonWithGoldAddsTheBonusAndUnlocksTheNextCup() throws Exception {
        // Cups unlocked, 5 points, silver on cups 0 and 1; cup 2 is selected, cup 3 locked.
        c.saveValue(12, 2);
        // Slot 22 is set to 0 here, unlike the -1 of the first entry, so the cups open directly.
        c.saveValue(13, 0);
        c.saveValue(22, 0);
        // Silver mask 3 covers cups 0 and 1, and 3 cups are unlocked.
        cups(5, 0, 3, 0, 3, 2);
        open(53, 53);
        assertEquals(5, i("points"));
        assertEquals(2, i("silverCount"));
        GameHarness.press(c, DOWN);
        GameHarness.press(c, FIRE);
        // Cup 3 is locked, so FIRE leaves the screen unchanged.
        assertEquals("cup 3 is locked", 53, c.screen);
        GameHarness.press(c, UP);
        assertTrue(marquee().startsWith(c.getText(71)));
        // Cup 2, event 11, takes its laps, opponent level and grid from the cup.
        GameHarness.press(c, FIRE);
        assertEquals(64, c.screen);
        assertEquals(11, i("eventType"));
        assertEquals(2, i("laps"));
        assertEquals(246, i("opponentSkill"));
        assertEquals(4, racers().length);
        assertEquals(c.loadValue(102) >> 16 & 0xff, i("raceSeed") & 0xff);
        // Full energy at the finish beats the gold threshold of 75 %.
        win();
        int score = c.loadValue(13);
        assertEquals(1, i("medal"));
        assertTrue(popup().indexOf(c.getText(128) + c.getText(31)) >= 0);
        GameHarness.press(c, LS);
        GameHarness.until(c, 53);
        // The gold, with the two silvers standing in for the bronze, and the 5 points open cup 3,
        // which is selected next.
        assertEquals(score + 5000, c.loadValue(13));
        assertEquals(1 << 2, c.loadValue(24));
        assertEquals(4, c.loadValue(27));
        assertEquals(0, c.loadValue(23));
        assertEquals(3, c.loadValue(28));
        GameHarness.press(c, RS);
        GameHarness.until(c, 8);
    }

    @Test
    public void boardTwoPlaysTheEventsTheResetShuffledAndItsLastNodeFinishesIt() throws Exception {
        // The reset shuffles board 1's events for board 2.
        ((Random) get("rng")).setSeed(5);
        call("resetGameData");
        c.saveValue(12, 0);
        c.saveValue(29, 0);
        int[] events = new int[18];
        for (int n = 0; n < 18; n++) {
            events[n] = c.loadValue(30 + n);
        }
        int[] sorted = (int[]) events.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new int[] {5, 6, 6, 7, 9, 10, 11, 12, 13, 15, 15, 16, 17, 18, 19, 21, 22, 23}, sorted);
        // Board 2 stands on node 43 with everything but the last node 46 done. Its event, the 18th
        // of the list, is swapped for 13, which a finish in front passes.
        int at = 0;
        // The sorted list above proves 13 is present, so this loop ends.
        while (events[at] != 13) {
            at++;
        }
        // A swap keeps the same events in the list and puts 13 in slot 47, the 18th entry.
        c.saveValue(30 + at, events[17]);
        c.saveValue(47, 13);
        int[] done = doneMasks();
        c.saveValue(15, 43);
        c.saveValue(17, 46);
        c.saveValue(19, done[0]);
        // - binds tighter than <<, so this clears bit 22 of the second mask, which is node 46.
        c.saveValue(21, done[1] & ~(1 << 46 - 24));
        open(54, 54);
        byte[][] slots = (byte[][]) get("boardSlots");
        byte[][] ids = (byte[][]) get("boardIds");
        int next = 0;
        for (int n = 0; n < 48; n++) {
            int id = slots[n / 3][n % 3];
            // Only event ids above 4 and below 24 are taken from the list, in board order. Other
            // ids stay as the board has them.
            assertEquals("node " + n, id > 4 && id < 24 ? c.loadValue(30 + next++) : id, ids[n / 3][n % 3]);
        }
        byte[] games = (byte[]) get("miniGameIds");
        for (int n = 0; n < 14; n++) {
            assertEquals(c.loadValue(78 + n), games[n]);
        }
        GameHarness.press(c, FIRE);
        assertEquals(64, c.screen);
        assertEquals(13, i("eventType"));
        assertEquals(5, racers().length);
        assertEquals(c.loadValue(123) >> 8 & 0xff, i("raceSeed") & 0xff);
        win();
        assertTrue(bool("celebrate"));
        assertEquals(0, c.loadValue(97));
        GameHarness.press(c, LS);
        GameHarness.until(c, 30);
        // The last node starts the board over; the finished board is recorded in slot 92.
        assertEquals(-1, c.loadValue(15));
        assertEquals(1, c.loadValue(17));
        assertEquals(done[1], c.loadValue(21));
        assertEquals(0, c.loadValue(92));
        assertEquals(join(48, 53), popup());
        GameHarness.press(c, LS);
        GameHarness.until(c, 8);
        assertEquals(54, menuEntry());
    }

    @Test
    public void boardLinksByKeyAndProgressKeptForTheNextStart() throws Exception {
        // Every link joins two nodes, every node but the last (46) has a way on, and all are
        // reached from the entry node 1.
        byte[][] slots = (byte[][]) get("boardSlots");
        byte[] from = (byte[]) get("linkFrom");
        byte[] to = (byte[]) get("linkTo");
        boolean[] reached = new boolean[48];
        boolean[] leaves = new boolean[48];
        reached[1] = true;
        // A path between 48 nodes has at most 47 links, so 48 passes of this relaxation reach
        // every node it can.
        for (int pass = 0; pass < 48; pass++) {
            for (int n = 0; n < from.length; n++) {
                // As in doneMasks, a slot holding 40 is not a node here.
                assertTrue(slots[from[n] / 3][from[n] % 3] != 40 && slots[to[n] / 3][to[n] % 3] != 40);
                reached[to[n]] |= reached[from[n]];
                leaves[from[n]] = true;
            }
        }
        for (int n = 0; n < 48; n++) {
            assertEquals("node " + n, slots[n / 3][n % 3] != 40, reached[n]);
            assertEquals("node " + n, slots[n / 3][n % 3] != 40 && n != 46, leaves[n]);
        }
        c.saveValue(12, 3);
        c.saveValue(14, 22);
        c.saveValue(16, 25);
        c.saveValue(18, 1 << 1 | 1 << 4);
        c.saveValue(20, 0);
        open(52, 52);
        // {current node, key, node selected or -9 for none}: down keeps to the straight link and
        // takes a diagonal only beside a sideways link or as the only way; left and right take the
        // diagonal on their side the same way; 7 and 9 take a diagonal.
        int[][] moves = {{22, DOWN, 25}, {22, Canvas.KEY_NUM8, 25}, {22, RIGHT, 26}, {22, Canvas.KEY_NUM9, 26},
                {22, Canvas.KEY_NUM7, -9}, {22, LEFT, 21}, {38, DOWN, 40}, {38, Canvas.KEY_NUM7, 40},
                {38, Canvas.KEY_NUM4, 37}, {38, RIGHT, -9}, {16, DOWN, 20}, {16, Canvas.KEY_NUM6, 20}, {16, LEFT, -9},
                {4, LEFT, 3}, {4, RIGHT, 5}, {4, DOWN, 7}, {4, Canvas.KEY_NUM9, -9}, {-1, DOWN, -9}};
        for (int n = 0; n < moves.length; n++) {
            GameHarness.set(c, "currentNode", Byte.valueOf((byte) moves[n][0]));
            // The selection is reset before each move, so a key that selects nothing leaves -9.
            GameHarness.set(c, "selectedItem", Byte.valueOf((byte) -9));
            GameHarness.press(c, moves[n][1]);
            assertEquals("move " + n, moves[n][2], i("selectedItem"));
        }
        // The marquee describes the selected node, here event 7 on node 21.
        GameHarness.set(c, "currentNode", Byte.valueOf((byte) 22));
        GameHarness.press(c, LEFT);
        assertTrue(marquee().startsWith(c.getText(67)));
        GameHarness.press(c, Canvas.KEY_NUM9);
        // Back saves the board, and it comes back on the next start.
        GameHarness.press(c, RS);
        GameHarness.until(c, 8);
        assertEquals(22, c.loadValue(14));
        assertEquals(26, c.loadValue(16));
        // A new start reads the record store, so these asserts hold only if leaving the board
        // saved the settings.
        c = GameHarness.startToMenu(false);
        open(52, 52);
        assertEquals(22, i("currentNode"));
        assertEquals(26, i("selectedItem"));
        boolean[] done = (boolean[]) get("completedNodes");
        for (int n = 0; n < 48; n++) {
            assertEquals(n == 1 || n == 4, done[n]);
        }
        GameHarness.press(c, RS);
        GameHarness.until(c, 8);
    }

    /** A finished race that reports the stats a test sets; the player is kart 0. */
    static class Finished extends HudRenderer {
        final int[] stats = new int[21];

        int place;

        Finished() {
            super(c);
        }

        /**
         * Empty, so a tick() leaves the stats as the test set them.
         */
        public void update() {
        }

        public int readValue(int id, int kart) {
            if (id == 21) {
                return 4;
            }
            if (id == 2) {
                return kart == 0 ? place : kart < place ? kart : kart + 1;
            }
            return kart == 0 || id == 20 ? stats[id] : 0;
        }
    }

    @Test
    public void raceEndPassRulesOnTheBoardsAndMedalThresholdsOfTheCups() throws Exception {
        // {mode, board event or cup, racers, place, karts left, stat id, stat value, result}. The
        // result is pass 1 or fail 0 on a board, the medal (1 gold, 2 silver, 3 bronze, 0 none)
        // in a cup, and -1 where finishing last of several takes the win or the medal.
        int[][] cases = {{52, 3, 8, 3, 8, 0, 0, 1}, {52, 3, 8, 4, 8, 0, 0, 0},
                {52, 5, 6, 1, 6, 6, 50, 1}, {52, 5, 6, 1, 6, 6, 49, 0}, {52, 5, 6, 6, 6, 6, 100, -1},
                {52, 6, 8, 1, 6, 0, 0, 1}, {52, 6, 8, 1, 7, 0, 0, 0},
                {52, 7, 6, 1, 6, 8, 10, 1}, {52, 7, 6, 1, 6, 8, 9, 0},
                {52, 10, 8, 1, 8, 10, 60, 1}, {52, 10, 8, 1, 8, 10, 59, 0},
                {52, 11, 5, 1, 5, 8, 0, 1}, {52, 11, 5, 1, 5, 8, 1, 0}, {52, 12, 5, 1, 5, 9, 0, 1}, {52, 12, 5, 1, 5, 9, 1, 0},
                {52, 18, 6, 1, 6, 11, 10, 1}, {52, 18, 6, 1, 6, 11, 9, 0},
                {52, 22, 8, 1, 8, 8, 18, 1}, {52, 22, 8, 1, 8, 8, 17, 0},
                {52, 13, 5, 5, 5, 0, 0, -1}, {52, 21, 8, 1, 1, 0, 0, 1}, {52, 9, 8, 8, 8, 0, 0, 1}, {52, 17, 8, 8, 8, 0, 0, 1},
                {53, 0, 8, 2, 8, 0, 0, 1}, {53, 0, 8, 3, 8, 0, 0, 2}, {53, 0, 8, 4, 8, 0, 0, 3}, {53, 0, 8, 5, 8, 0, 0, 0},
                {53, 1, 8, 1, 5, 0, 0, 1}, {53, 1, 8, 1, 7, 0, 0, 3}, {53, 1, 8, 1, 8, 0, 0, 0},
                {53, 5, 8, 1, 8, 10, 55, 1}, {53, 5, 8, 1, 8, 10, 70, 2}, {53, 5, 8, 1, 8, 10, 91, 0},
                {53, 9, 6, 1, 6, 8, 30, 2}, {53, 7, 8, 1, 8, 11, 6, 3}, {53, 18, 6, 1, 6, 6, 40, 2},
                {53, 2, 4, 1, 4, 6, 75, 1}, {53, 2, 4, 1, 4, 6, 59, 3}, {53, 2, 4, 1, 4, 6, 44, 0}, {53, 2, 4, 4, 4, 6, 100, -1},
                {53, 11, 8, 8, 8, 6, 100, 1}};
        byte[] cupEvents = (byte[]) get("cupEvents");
        HudRenderer hud = c.hud;
        Finished race = new Finished();
        c.hud = race;
        GameHarness.set(c, "playerSlot", Integer.valueOf(0));
        for (int n = 0; n < cases.length; n++) {
            int[] t = cases[n];
            boolean cup = t[0] == 53;
            GameHarness.set(c, "gameType", Integer.valueOf(t[0]));
            GameHarness.set(c, "eventType", Byte.valueOf(cup ? cupEvents[t[1]] : (byte) t[1]));
            GameHarness.set(c, "selectedItem", Byte.valueOf((byte) t[1]));
            GameHarness.set(c, "racers", new int[t[2]]);
            race.place = t[3];
            Arrays.fill(race.stats, 0);
            race.stats[20] = t[4];
            race.stats[t[5]] = t[6];
            int points = i("points");
            // Holding the canvas's lock keeps the loop thread's frame() from running during this
            // tick().
            synchronized (c) {
                c.screen = 11;
                c.tick();
            }
            assertEquals(61, c.screen);
            int result = cup ? i("medal") : bool("celebrate") ? 1 : 0;
            assertEquals("case " + n, t[7], bool("tieLost") ? -1 : result);
            // In a cup, stat 8 is added to the points. A board leaves them unchanged.
            assertEquals(cup ? points + race.stats[8] : points, i("points"));
        }
        // A quick race's finishing list ends in the main menu.
        GameHarness.set(c, "gameType", Integer.valueOf(8));
        GameHarness.set(c, "lastScreen", Integer.valueOf(8));
        GameHarness.press(c, LS);
        GameHarness.press(c, LS);
        GameHarness.until(c, 8);
        // The real HUD is restored for the tests that follow.
        c.hud = hud;
    }

    @Test
    public void cupsUnlockInTurnByPointsAndMedalsAndTheLastGoldFinishesTheSeries() throws Exception {
        c.saveValue(12, 0);
        c.saveValue(29, -1);
        // {points, gold, silver, bronze masks, unlocked cups, cup, medal won; then score added,
        // the three masks, unlocked cups and points after}. Cup 3 costs 5 points and needs 1
        // bronze and 2 silver, cup 4 as much and 2 bronze and 2 silver; a better medal stands in
        // for a lower one. A medal pays its bonus once and replaces a lower one.
        int[][] cases = {{4, 0, 3, 0, 3, 2, 1, 5000, 4, 3, 0, 3, 4}, {5, 0, 1, 0, 3, 2, 1, 5000, 4, 1, 0, 3, 5},
                {15, 3, 0, 0, 3, 2, 1, 5000, 7, 0, 0, 4, 10}, {0, 0, 1, 0, 3, 0, 2, 0, 0, 1, 0, 3, 0},
                {0, 0, 1, 0, 3, 0, 1, 5000, 1, 0, 0, 3, 0}, {0, 1, 0, 0, 3, 0, 3, 0, 1, 0, 0, 3, 0},
                {0, 0, 0, 1, 3, 0, 2, 2000, 0, 1, 0, 3, 0}, {0, 0, 0, 0, 3, 0, 3, 1000, 0, 0, 1, 3, 0}};
        // The order of t[7..12]: score, gold, silver and bronze masks, unlocked cups, points.
        int[] saved = {13, 24, 25, 26, 27, 23};
        for (int n = 0; n < cases.length; n++) {
            int[] t = cases[n];
            cups(t[0], t[1], t[2], t[3], t[4], t[5]);
            // The score starts at 100, so the expected bonus is t[7] above it.
            c.saveValue(13, 100);
            GameHarness.set(c, "medal", Byte.valueOf((byte) t[6]));
            GameHarness.set(c, "celebrate", Boolean.TRUE);
            call("setScreen", 53);
            for (int k = 0; k < saved.length; k++) {
                assertEquals("case " + n + " slot " + saved[k], t[7 + k] + (k == 0 ? 100 : 0), c.loadValue(saved[k]));
            }
        }
        // Gold on the last cup, with all 30 unlocked, finishes the series: board 2 is unlocked.
        cups(0, (1 << 29) - 1, 0, 0, 30, 29);
        GameHarness.set(c, "medal", Byte.valueOf((byte) 1));
        GameHarness.set(c, "celebrate", Boolean.TRUE);
        call("setScreen", 53);
        assertEquals(31, c.loadValue(27));
        assertEquals(0, c.loadValue(29));
        assertEquals(30, c.screen);
        assertEquals(join(48, 52) + " " + join(49, 53), popup());
        GameHarness.press(c, LS);
        GameHarness.until(c, 8);
        assertEquals(54, menuEntry());
    }

    // ---------------------------------------------------------------------------------------

    /** Opens a main-menu entry, rebuilding the menu first so that it holds the saved unlocks. */
    private static void open(int action, int screen) throws Exception {
        // Going through screen 8 rebuilds the menu from the saved slots.
        call("setScreen", 8);
        GameHarness.choose(c, action);
        GameHarness.until(c, screen);
    }

    /** On the race build: waits for GO, then carries the player over the line ahead of all. */
    private static void win() throws Exception {
        GameHarness.until(c, 11);
        GameHarness.press(c, FIRE);
        GameHarness.frames(c, 57);
        KartRace race = c.hud.gameState;
        // readValue(0, 0) gives the player's kart index.
        int p = c.hud.readValue(0, 0);
        int[][] pos = (int[][]) GameHarness.get(race, "kartPos");
        for (int k = 0; k < pos.length; k++) {
            // The others are parked at 1000 in 8.8 units, far behind the player.
            pos[k][0] = 1000 << 8;
            pos[k][5] = 0;
        }
        // A frame on the last lap ranks the player first, the next crosses the line.
        ((int[]) GameHarness.get(race, "kartLap"))[p] = i("laps");
        GameHarness.frames(c, 1);
        // 300 rows of 80 make 24000, and the player is put 2 units short of it, in 8.8 units.
        pos[p][0] = (300 * 80 << 8) - (2 << 8);
        pos[p][5] = 4000;
        GameHarness.until(c, 61);
        assertEquals(1, c.hud.readValue(2, p));
        GameHarness.press(c, LS);
        GameHarness.press(c, LS);
        assertEquals(62, c.screen);
    }

    /** Sets the saved cup state: points, medal masks, unlocked cups and the selected cup. */
    private static void cups(int points, int gold, int silver, int bronze, int unlocked, int selected) {
        c.saveValue(23, points);
        c.saveValue(24, gold);
        c.saveValue(25, silver);
        c.saveValue(26, bronze);
        c.saveValue(27, unlocked);
        c.saveValue(28, selected);
    }

    /** The board's done flags (slots 18/19 and 20/21) with every node done. */
    private static int[] doneMasks() throws Exception {
        byte[][] slots = (byte[][]) get("boardSlots");
        int[] masks = new int[2];
        for (int n = 0; n < 48; n++) {
            if (slots[n / 3][n % 3] != 40) {
                // Node 30 sets bit 6 of the second mask.
                masks[n / 24] |= 1 << n % 24;
            }
        }
        return masks;
    }

    private static String marquee() throws Exception {
        return ((TextScroller) get("bottomScroll")).lines[0];
    }

    /** The text of the message box or result, its lines joined. */
    private static String popup() throws Exception {
        // trim drops the spaces that empty lines leave at the ends.
        return String.join(" ", ((TextScroller) get("menuScroll")).lines).trim();
    }

    /** The action of the selected main-menu entry. */
    private static int menuEntry() throws Exception {
        return ((int[]) get("menuActions"))[i("menuIndex")];
    }

    private static String join(int text, int inserted) {
        return c.getText(text).replace("<V>", c.getText(inserted));
    }

    private static int[] racers() throws Exception {
        return (int[]) get("racers");
    }

    private static Object get(String name) throws Exception {
        return GameHarness.get(c, name);
    }

    private static int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    private static boolean bool(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    private static void call(String name, int... args) throws Exception {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int n = 0; n < args.length; n++) {
            types[n] = int.class;
            values[n] = Integer.valueOf(args[n]);
        }
        // getDeclaredMethod finds only methods declared on RacerCanvas itself, with exactly these
        // int parameters.
        Method m = RacerCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        synchronized (c) {
            m.invoke(c, values);
        }
    }
}
