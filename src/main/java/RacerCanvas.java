/*
 * Runs every screen of the racing game from one canvas. The integer screen selects what tick
 * updates and what paint draws, and setScreen(n) releases the previous screen's images, then loads
 * and lays out screen n. Start-up goes through screens 3, 1, 2 or 6, and 5 to main menu 8. From
 * there, boards 52 and 54, the cup list 53 and quick races call startRound, and loading screen 64
 * hands the race setup to the HudRenderer. Race screen 11 reads the results back from it, and
 * screens 61 and 62 show them before returning to gameType. Progress lives in numbered slots
 * through loadValue and saveValue, and setting pendingChange before setScreen routes the change
 * through the short screen 7.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RacerCanvas extends GameCanvasBase {
    /**
     * Set by the first prompt on screen 6 and toggled in the options menu. Music also needs
     * soundMode 1, and the effect sounds need soundMode 2.
     */
    public boolean soundOn;
    public int soundMode;
    /**
     * Index into songs of the track now playing, or -1. playSound compares a request against it to
     * avoid restarting a track, and stopSound resets it after stopping.
     */
    public int currentSound;
    /**
     * Five music players filled in start-up step 5. The array index is the soundId that playSound
     * takes.
     */
    private MidiPlayer[] songs;
    /**
     * Effect sounds loaded in start-up step 6 and kept public. In this class selectSound and
     * acceptSound are played, each only when soundOn is set and soundMode is 2.
     */
    public SoundEffect selectSound;
    public SoundEffect acceptSound;
    public SoundEffect hitSound;
    public SoundEffect explosionSound;
    public SoundEffect pickupSound;
    public SoundEffect powerUpSound;
    public SoundEffect successSound;
    public SoundEffect failSound;
    /**
     * Target screen held while the screen 7 interstitial is showing; tick on screen 7 passes it
     * back to setScreen.
     */
    private int savedScreen;
    /**
     * When set, the next setScreen call only switches to screen 7, clears the flag and remembers
     * the target. The real change happens when screen 7 calls setScreen again.
     */
    private boolean pendingChange;
    private Image fontImage;
    private Image fontImageBold;
    /**
     * Advance width of each large glyph by byte code. Codes the FS table does not list stay 0 and
     * take no space.
     */
    private byte[] charWidths;
    /**
     * X offset in the small font image of the column that holds each small glyph.
     */
    private short[] smallCharColumns;
    /**
     * Pixel width of one column in the small font image. It is also the clip width drawText uses
     * for each small glyph.
     */
    private byte smallColumnWidth;
    private byte spaceWidth;
    /**
     * Y offset of each large glyph inside fontImage, a multiple of fontHeight in table order.
     */
    private short[] charOffsets;
    /**
     * Height of the large font, read from the FS table. Layouts use it for rows drawn in the large
     * font.
     */
    public byte fontHeight;
    private Image smallFontImage;
    private Image smallFontImageBold;
    private byte[] smallCharWidths;
    private short[] smallCharOffsets;
    private byte smallSpaceWidth;
    /**
     * Height of the small font, read from the FB table. It also serves as the general text line
     * height in layouts.
     */
    public byte lineHeight;
    /**
     * Strings of the current language indexed by text id, 256 entries. They are filled by
     * loadTexts.
     */
    private String[] texts;
    /**
     * Twenty-four strings from resource L, four per language. The language menu and the options
     * entry show labels[4 * languageIndex].
     */
    private String[] labels;
    /**
     * Language index 0 to 5, which picks the T_ resource in loadTexts. It is saved in slot 2.
     */
    private int languageIndex;
    /**
     * Language in force before the language menu opened, restored if that menu is left with the
     * back key. It is -1 on a first start.
     */
    private int previousLanguage;
    /**
     * Sixteen-bit value stored with each text, assembled from the two bytes around the id in the
     * language file.
     */
    private int[] textIds;
    private DataReader textReader;
    private Image titleImage;
    /**
     * Colors from resource C, read in start-up step 3 in the order the color fields appear in that
     * step. Changing either order shifts every color after it.
     */
    public int bgColor;
    private int panelColor;
    private int borderColor;
    /**
     * First visible row of the score table. wrapText and setScreen reset it.
     */
    private int listScroll;
    /**
     * Incremented once per tick and reset by setScreen and showPopup. Blinking, wobble and
     * scrolling use it.
     */
    public int frameCounter;
    /**
     * Multipurpose counter: the start-up step on screen 1, the loading bar on 64, the reveal phase
     * on 61 and the staged reveal that paint runs on 62.
     */
    private int stepCounter;
    /**
     * Height of the soft-key bar, fixed at 16 in start-up step 3. Most layouts subtract it from
     * screenHeight.
     */
    private int bottomBarHeight;
    /**
     * Side margin of full-page text and popups, fixed at 10 in start-up step 3.
     */
    private int textMargin;
    /**
     * Soft-key hint strings painted in the bottom bar. setSoftKeys fills them from text ids, while
     * showPopup and the name screen set them directly. An empty center hint means the left and
     * right ones are drawn.
     */
    private String hintLeft;
    private String hintRight;
    private String hintCenter;
    /**
     * When false, paint draws no hints and no bar.
     */
    private boolean hintVisible;
    private int newScoreRow;
    /**
     * Set on entering the score table with a fresh entry, so that drawScoreTable pulls the view
     * back once and then clears the flag.
     */
    private boolean hasSavedSlot;
    private String[] tipTexts;
    /**
     * Action per menu entry, parallel to the items given to setMenu. Most actions are screen ids,
     * and some are the menu's own codes such as 31, 57 or 63. Sixteen entries are allocated at
     * start-up.
     */
    private int[] menuActions;
    /**
     * Holds an action id set by the screen being left, until selectMenuAction turns it into the
     * entry index that setMenu preselects.
     */
    private int menuSelection;
    /**
     * Screen id of the mode that started the current round (52, 53 or 54), or 8 for quick races
     * and main menu flows. Results return to it.
     */
    private int gameType;
    /**
     * Screen a sub-flow was entered from. It chooses titles, backgrounds, back targets and whether
     * car select starts a quick race (64).
     */
    private int lastScreen;
    /**
     * Scroller for message bodies: result list, result panel, goal text, popups and text pages.
     */
    private TextScroller menuScroll;
    /**
     * Text ids last passed to setSoftKeys, kept so a popup closed with back can restore the hints
     * of the screen underneath.
     */
    private int leftHintId;
    private int rightHintId;
    private int centerHintId;
    /**
     * Copy of barVisible for the same restore.
     */
    private boolean barFlag;
    private int okScreen;
    private int backScreen;
    private boolean backReloads;
    /**
     * Whether the entered name meets the required length. It gates the ok key and its hint.
     */
    private boolean nameValid;
    /**
     * When set, paint fills a bar behind the hints.
     */
    private boolean barVisible;
    /**
     * Race renderer and state, created by the first startRound and reused. setScreen releases it
     * except when resuming, or when moving to screens 11 or 64.
     */
    HudRenderer hud;
    /**
     * Score offered to name entry. It is also matched against table rows to avoid a duplicate
     * entry.
     */
    private int pendingScore;
    /**
     * Five characters with '_' for blanks. It starts as "A____" and is replaced by each entered
     * name.
     */
    private String playerName;
    /**
     * Set after a name is stored. Screen 21 then wipes progress through resetGameData.
     */
    private boolean resetPending;
    private MiniGameScreen miniGame;
    /**
     * Scroller for the one-line footer on the board and cup screens.
     */
    private TextScroller bottomScroll;
    /**
     * Y of the footer band on list screens, or of the goal line on screens 59 and 62.
     */
    private int infoY;
    /**
     * Height reserved for the title bar, from the top image or one line plus 4.
     */
    private int topMargin;
    /**
     * Cell size of the current list (cup row, car image or board node), set per screen in
     * setScreen.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Number of list rows that fit on screen, used to clamp firstRow.
     */
    private int visibleRows;
    /**
     * Top-left of the list area in the current screen's layout.
     */
    private int listX;
    private int listY;
    /**
     * First visible row of the cup list, car grid or board.
     */
    private byte firstRow;
    /**
     * Board node the car stands on, as row * 3 + column, or -1 before the first node.
     */
    private byte currentNode;
    /**
     * Selected node, cup row or car, depending on the screen. On a board, -1 means no node is
     * selected until the player picks one.
     */
    private byte selectedItem;
    /**
     * Vertical band that drawFrameBorder frames, written by setMenu and each message layout.
     */
    private int frameY;
    private int frameHeight;
    /**
     * Half the frame image height, or 2 when no frame image exists. Several layouts test for that
     * 2.
     */
    private int frameSize;
    /**
     * Row height of a stat or progress bar, set to 9 by setScreen.
     */
    private int barHeight;
    /**
     * Position of the progress label and bar, or of the car stat bars.
     */
    private int statBarX;
    private int statBarY;
    /**
     * Number of cells in the progress bar, fitted to the width left beside its label.
     */
    private int statCellCount;
    /**
     * Width revealed so far in the stat bars' filling. It restarts at 0 on screen entry and on
     * each car change.
     */
    private int barReveal;
    /**
     * Frame in which barReveal last grew, so several bars painted in one frame advance it once.
     */
    private int lastRevealFrame;
    private int footerColor;
    private int statOuterColor;
    private int statInnerColor;
    private int statFillColor;
    private int nodeBorderColor;
    private int nodeColor;
    private int nodeInnerColor;
    private int nodeLockedColor;
    private int nodeSelectedColor;
    private int nodeCurrentColor;
    private int highlightColor;
    private int carBorderColor;
    private int carInnerColor;
    private int carFillColor;
    private int carSelBorderColor;
    private int carSelColor;
    private int carSelInnerColor;
    private int carSelFillColor;
    private int rowBorderColor;
    private int rowOuterColor;
    private int rowInnerColor;
    private int rowOpenColor;
    private int rowLockedOuterColor;
    private int rowLockedInnerColor;
    private int rowLockedColor;
    private int rowSelectedColor;
    /**
     * Board or cup progress shown beside the bar, clamped to 0-100.
     */
    private int progressPercent;
    private Image logoImage;
    private Image frameImage;
    private Image topImage;
    /**
     * Indexed by car; only the images a screen needs are loaded, and the rest stay null.
     */
    private Image[] carImages;
    /**
     * Strip of 8 equal portrait frames side by side, one per car id.
     */
    private Image carPortraits;
    /**
     * On boards and cups it holds three equal frames side by side: frame 0 marks mini-game nodes,
     * frame 1 completed nodes, and frame 2 unreachable nodes and locked cups.
     */
    private Image iconImage;
    /**
     * Result of the last round: true makes screens spawn fireworks and lets setScreen award a
     * medal or mark a node.
     */
    private boolean celebrate;
    /**
     * On the cup screen it holds four frames stacked vertically, each a quarter of the image
     * height: frame 0 above the points total, then gold, silver and bronze.
     */
    private Image medalImage;
    private Image rowImage;
    /**
     * Fourteen mini-game modes: a board cell with event id e of 24 or more runs miniGameIds[e -
     * 24].
     */
    private byte[] miniGameIds;
    /**
     * Mode and level of the mini-game about to start. Level 1 is used for list entries above index
     * 6.
     */
    private byte miniGameType;
    private byte miniGameLevel;
    /**
     * Event id per board cell, three per row. The value 40 marks an empty cell.
     */
    private byte[][] boardIds;
    /**
     * Counts down once per board row painted. While it is zero or more, nodes jitter by up to 3
     * pixels.
     */
    private int shakeTimer;
    /**
     * Thirty random start points for the drifting markers in paintTitle.
     */
    private int[][] markerStart;
    /**
     * Board layout, 16 rows of 3. 40 is empty, 24 and up a mini-game, 4 and below a fixed race,
     * and 5 to 23 events that board 54 shuffles.
     */
    private static final byte[][] boardSlots = {{40, 4, 40}, {24, 6, 25}, {40, 26, 40}, {10, 11, 12}, {22, 17, 3}, {27, 28, 29},
            {3, 40, 3}, {7, 9, 40}, {30, 31, 32}, {15, 21, 40}, {19, 2, 23}, {33, 34, 35}, {5, 15, 6}, {13, 1, 40},
            {36, 37, 40}, {16, 18, 40}};
    /**
     * Race seed per board node, loaded for the board on screen.
     */
    private byte[][] nodeSeeds;
    /**
     * Done flag per node, 48 entries, saved as two 24-bit masks.
     */
    private boolean[] completedNodes;
    /**
     * Board links as parallel arrays: entry n leads from node linkFrom[n] to node
     * linkTo[n]. The board screens use these pairs to find the nodes that can be selected
     * from the current node, and to draw the arrows.
     */
    private static final byte[] linkFrom = {1, 4, 4, 4, 3, 5, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 22, 22,
            24, 25, 26, 27, 27, 28, 30, 31, 32, 32, 33, 34, 35, 36, 36, 37, 38, 38, 39, 39, 40, 42, 43, 45};
    private static final byte[] linkTo = {4, 3, 5, 7, 9, 11, 10, 12, 13, 14, 15, 16, 17, 18, 20, 20, 21, 22, 24, 21, 25, 26,
            27, 28, 32, 30, 28, 31, 33, 34, 35, 31, 36, 37, 38, 39, 37, 40, 37, 40, 42, 40, 43, 45, 46, 46};
    /**
     * Event type of each of the 30 cups, in list order.
     */
    private static final byte[] cupEvents = {1, 6, 11, 12, 1, 10, 22, 18, 1, 7, 9, 17, 21, 1, 1, 1, 19, 23, 5, 1, 15, 22, 6,
            13, 1, 7, 16, 18, 10, 1};
    /**
     * Per cup: gold threshold in bits 0-7, silver in 8-15, bronze in 16-23 and an event value in
     * the top byte. -1 selects the defaults 75, 60 and 45.
     */
    private static final int[] cupThresholds = {262914, 66051, -1, -1, 262914, 17440301, 503778580, 395791, 262914, 663080, -1, -1,
            -1, 197121, 197121, 197121, -1, -1, 1321020, 197121, -1, 336203540, 197895, -1, 197121, 1978940, -1, 660505,
            1977660, 197121};
    /**
     * Per cup: laps in bits 0-7, opponent level in 8-15 and cars removed in 16-23. Entry 262402
     * gives 2 laps, level 1 and 4 cars removed.
     */
    private static final int[] cupRaceSetup = {260, 5, 262402, 262146, 260, 66050, 196610, 196611, 516, 327940, 196868, 262402,
            131073, 260, 197124, 516, 262402, 257, 66051, 260, 515, 515, 4, 196866, 516, 517, 513, 197124, 516, 516};
    /**
     * Medals needed to unlock each cup: gold in bits 0-7, silver in 8-15 and bronze from bit 16.
     */
    private static final int[] cupMedalsNeeded = {0, 0, 0, 66048, 131584, 65794, 66051, 66307, 66563, 131844, 132100, 66821, 67077,
            67078, 67334, 67335, 67591, 2312, 2313, 2314, 2570, 2571, 2062, 1808, 1554, 1300, 1301, 1047, 538, 29};
    /**
     * Points spent to unlock each cup.
     */
    private static final int[] cupCost = {0, 0, 0, 5, 5, 10, 15, 20, 25, 25, 25, 25, 25, 30, 30, 30, 30, 30, 30, 30, 35, 35,
            35, 35, 40, 40, 40, 40, 60, 100};
    /**
     * Race seed of each cup, read from bits 16-23 of slots 100 and up.
     */
    private byte[] cupSeeds;
    /**
     * Points earned in cup races (hud value 8 added after each), spent on unlocking cups. Saved in
     * slot 23.
     */
    private int points;
    /**
     * Bit n is set when cup n holds that medal. Awarding keeps at most one of the three bits per
     * cup.
     */
    private int goldMask;
    private int silverMask;
    private int bronzeMask;
    /**
     * Medal counts over all cups, recounted on entering the cup list.
     */
    private int goldCount;
    private int silverCount;
    private int bronzeCount;
    /**
     * Number of cups open from the top of the list. It goes one past the cup count once the series
     * is finished.
     */
    private int unlockedCups;
    /**
     * Medal of the last cup race: 1 gold, 2 silver, 3 bronze, 0 none.
     */
    private byte medal;
    /**
     * Top and height of the row under the progress bar that shows points and medal counts.
     */
    private int medalRowY;
    private int medalRowHeight;
    /**
     * Index of the saved car from slot 12, or -1 when none has been chosen yet.
     */
    public byte selectedCar;
    /**
     * Car picked for a quick race only; the saved car is left alone.
     */
    public byte raceCar;
    /**
     * Career score, kept in slot 13.
     */
    public int score;
    /**
     * Car ids 1 to 8; id minus one is the car index used in racers and for portrait frames.
     */
    public static final byte[] CAR_IDS = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Per-car stats drawn as bars on the car screen: top speed out of 12, the other three out of
     * 6.
     */
    public static final byte[] CAR_TOP_SPEED = {11, 12, 10, 9, 8, 8, 7, 10};
    public static final byte[] CAR_HANDLING = {6, 4, 6, 5, 3, 4, 5, 4};
    public static final byte[] CAR_BRAKING = {4, 5, 5, 4, 4, 6, 4, 4};
    public static final byte[] CAR_ACCELERATION = {4, 3, 3, 4, 6, 5, 5, 5};
    /**
     * Size and position of the portrait box on the car screen.
     */
    private int portraitWidth;
    private int portraitHeight;
    private int portraitX;
    private int portraitY;
    /**
     * Layout of the car grid: cars per row and total rows.
     */
    private byte carsPerRow;
    private byte carRows;
    /**
     * Position and height of the car grid area.
     */
    private int gridX;
    private int gridY;
    private int gridHeight;
    /**
     * Y of the car name line above the grid.
     */
    private int carNameY;
    /**
     * Player's car index until startRound places it on the grid, then the player's grid index,
     * which hud.readValue takes.
     */
    private int playerSlot;
    /**
     * Car index per grid position for the race being built.
     */
    private int[] racers;
    /**
     * Track 0 to 3 for the race.
     */
    private int trackIndex;
    /**
     * Event type of the round: the board cell id or cup event, or 1 for quick races.
     */
    private byte eventType;
    /**
     * Bits 0-7 are the race seed and bit 8 is a flag, passed to hud.loadStep as two separate
     * arguments. setScreen and resetGameData also use this field as a loop counter, so it only
     * holds a seed between startRound and the race build.
     */
    private int raceSeed;
    /**
     * Progress line "value / target" for the goal and result screens, or the literal "".
     */
    private String goalText;
    /**
     * Pickup sprite frame shown with the goal line, or -1 for none.
     */
    private int goalIcon;
    /**
     * True while re-entering a paused round, so setScreen keeps the hud and the mini-game
     * resources.
     */
    private boolean resumeRace;
    /**
     * Laps of the race.
     */
    private int laps;
    /**
     * Race length value passed to loadStep.
     */
    private int raceLength;
    /**
     * Mode number given to the race for the event type.
     */
    private int eventMode;
    /**
     * Extra event value given to the race; event 22 uses it.
     */
    private int eventParam;
    /**
     * Opponent level passed to loadStep.
     */
    private int opponentSkill;
    /**
     * Set when the tie rule cancelled a win or medal, so the result panel adds text 148.
     */
    private boolean tieLost;
    /**
     * Particle positions in 8.8 fixed point: shifted right by 8 they give pixels.
     */
    public int[] particleX;
    public int[] particleY;
    /**
     * Ring size, 200.
     */
    public int particleMax;
    /**
     * Next slot to fill; it wraps and overwrites the oldest particle.
     */
    public int particleNext;
    public int[] particleColor;
    public int[] particleVX;
    public int[] particleVY;
    /**
     * Ticks left; a particle with 0 is neither moved nor drawn.
     */
    public int[] particleLife;
    /**
     * Menu area given to setMenu.
     */
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    /**
     * Rows the menu shows at once.
     */
    private int visibleItems;
    /**
     * Selected item index.
     */
    private int menuIndex;
    /**
     * Index of the first visible item.
     */
    private int menuTop;
    /**
     * Y of the first visible item.
     */
    private int menuItemsY;
    /**
     * Row pitch: item font height plus lineGap.
     */
    private int itemSpacing;
    private int letterSpacing;
    /**
     * Font of the selected item and of the other items.
     */
    private int selectedFont;
    private int menuFont;
    /**
     * Extra pixels between menu rows.
     */
    private int lineGap;
    /**
     * Alignment: 1 centered, 2 right, anything else left.
     */
    private int menuAlign;
    private int itemFontHeight;
    /**
     * Full text width of each item, used to decide scrolling and ellipsis.
     */
    private int[] itemWidths;
    /**
     * X of each item after alignment and ellipsis.
     */
    private int[] itemX;
    private String[] menuItems;
    /**
     * Width of each of the two highlight bars. drawMenu grows it from 0, and a full width marks a
     * blocked move.
     */
    private int highlightWidth;
    /**
     * Ticks waited before the selected long item or title scrolls; the title and the menu share
     * it.
     */
    private int scrollDelay;
    /**
     * Space kept past the end of scrolled text, one "W" plus the extra margin.
     */
    private int scrollMargin;
    /**
     * Pixels moved per tick; the sign flips at each end.
     */
    private int scrollStep;
    /**
     * Current scroll offset, zero or negative.
     */
    private int scrollOffset;
    /**
     * Starting scroll step, 2 pixels a tick.
     */
    private int scrollSpeed = 2;
    /**
     * Ticks to wait before scrolling starts and after each reversal.
     */
    private int scrollPause = 12;
    /**
     * Mask characters that mark editable positions: d digits, c capitals, l capitals or digits.
     */
    private String editableClasses = "dcl";
    /**
     * Pairs per field: index 2k holds the text, 2k + 1 its mask.
     */
    private StringBuffer[] editBuffers;
    private int editSpacing;
    private int editFont;
    private boolean editSmallFont;
    /**
     * Cursor position per field.
     */
    private int[] cursor;
    /**
     * Completion rule of updateNameInput: -2 at least one character, -1 all, 0 none, n the first n
     * editable positions.
     */
    private int requiredChars;
    /**
     * Whether the character under the cursor blinks.
     */
    private boolean blinkCursor;
    /**
     * When set, blanks are only allowed at the end of the text.
     */
    private boolean blanksAtEnd;

    /**
     * Starts the screen flow. Both scrollers must exist before any screen uses them, and screen 3
     * is the splash whose tick moves on to loading screen 1.
     */
    public void init() {
        resetPending = false;
        // -1, so the first playSound request is not taken for the track already playing.
        currentSound = -1;
        bottomScroll = new TextScroller(this);
        menuScroll = new TextScroller(this);
        setScreen(3);
    }

    /**
     * Allocates a ring of 200 particles, all dead. setScreen drops these arrays on every change
     * except to screen 11, so screens 30 and 62 call this before spawning.
     */
    public void initParticles() {
        particleMax = 200;
        particleColor = new int[particleMax];
        particleX = new int[particleMax];
        particleY = new int[particleMax];
        particleVX = new int[particleMax];
        particleVY = new int[particleMax];
        particleLife = new int[particleMax];
        particleNext = 0;
        for (int i = 0; i < particleMax; i++) {
            particleColor[i] = 0;
            particleLife[i] = 0;
            particleX[i] = -1;
            particleY[i] = -1;
            particleVX[i] = -1;
            particleVY[i] = -1;
        }
    }

    /**
     * Adds 12 particles around (x, y) in 8.8 fixed point. Positions are shifted left 8 here and
     * right 8 in drawParticles, so velocities are in 1/256 pixel per tick.
     */
    public void spawnParticles(int x, int y, int spreadX, int speedY) {
        int originX = x << 8;
        int originY = y << 8;
        int red = 16711680;
        int orange = 16744448;
        int darkOrange = 16728096;
        int yellow = 16776960;
        int minLife = 5;
        int lifeRange = 10;
        int count = 12;
        // Runs exactly 12 times: count is tested before each particle and then decremented.
        while (true) {
            int remaining = count;
            count = remaining - 1;
            if (remaining <= 0) {
                return;
            }
            // Each of the four colors takes a quarter of the 0-255 range of pick.
            int pick = random(256);
            if (pick < 64) {
                particleColor[particleNext] = red;
            } else if (pick < 128) {
                particleColor[particleNext] = orange;
            } else if (pick < 192) {
                particleColor[particleNext] = darkOrange;
            } else {
                particleColor[particleNext] = yellow;
            }
            // random(8192) - 4096 spreads x by up to 16 pixels either side (4096 >> 8). The y
            // spread is up to 2 pixels.
            particleX[particleNext] = originX + random(8192) - 4096;
            particleY[particleNext] = originY + random(1024) - 512;
            // Horizontal speed is centered on zero: spreadX 15000 gives about -7500 to +7500, up
            // to about 29 pixels a tick either way.
            particleVX[particleNext] = random(spreadX) - (spreadX >> 1);
            if (speedY > 0) {
                int magnitude = speedY;
            } else {
                int magnitude = -speedY;
            }
            // For a positive speedY, the vertical speed falls between speedY and twice that and
            // then grows by a quarter. Callers pass 3000 to 4999: with 4000 and a jitter of 1000,
            // 5000 becomes 6250, about 24 pixels a tick downward.
            int jitter = random(speedY);
            int velocityY;
            if (speedY > 0) {
                velocityY = speedY + jitter;
            } else {
                velocityY = speedY - jitter;
            }
            particleVY[particleNext] = velocityY + (velocityY >> 2);
            // Lives 5 to 14 ticks.
            particleLife[particleNext] = minLife + random(lifeRange);
            particleNext++;
            // Wrapping to slot 0 makes new particles overwrite the oldest instead of growing the
            // arrays.
            if (particleNext >= particleMax) {
                particleNext = 0;
            }
        }
    }

    /**
     * Moves each live particle by its velocity and ages it one tick. Velocities never change here,
     * so paths are straight.
     */
    public void updateParticles() {
        for (int i = 0; i < particleMax; i++) {
            if (particleLife[i] > 0) {
                particleX[i] += particleVX[i];
                particleY[i] += particleVY[i];
                particleLife[i]--;
            }
        }
    }

    /**
     * Draws each live particle as a size-by-size square, its position converted back from 8.8
     * fixed point. The full-screen clip undoes any clip left by earlier drawing.
     */
    public void drawParticles(Graphics graphics, int size) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < particleMax; i++) {
            if (particleLife[i] > 0) {
                graphics.setColor(particleColor[i]);
                graphics.fillRect(particleX[i] >> 8, particleY[i] >> 8, size, size);
            }
        }
    }

    /**
     * Sets the bottom hints from text ids, with -1 meaning none. A center id wins and blanks the
     * side hints; otherwise left and right are filled one by one. With all three -1 nothing is
     * shown and the old strings stay in the fields.
     */
    public void setSoftKeys(int leftId, int rightId, int centerId, boolean showBarFlag) {
        this.barVisible = showBarFlag;
        hintVisible = false;
        this.leftHintId = leftId;
        this.rightHintId = rightId;
        this.centerHintId = centerId;
        // barFlag keeps a copy because showPopup can replace the hint strings without going
        // through here.
        barFlag = this.barVisible;
        if (centerId == -1) {
            if (leftId != -1 || rightId != -1) {
                hintCenter = "";
                hintVisible = true;
                if (leftId == -1) {
                    hintLeft = "";
                } else {
                    hintLeft = getText(leftId);
                }
                if (rightId == -1) {
                    hintRight = "";
                } else {
                    hintRight = getText(rightId);
                }
            }
        } else {
            hintCenter = getText(centerId);
            hintLeft = "";
            hintRight = "";
            hintVisible = true;
        }
    }

    /**
     * Opens screen 61, the race result list, which tick reveals line by line. The frame is sized
     * to the lines the scroller laid out, and the hints stay hidden until tick reaches the end of
     * the reveal phase.
     */
    private void showMessage(String str) {
        stepCounter = 0;
        // setScreen skips the shared image loading for screens 11 and 64, so the frame and top bar
        // images may still be null here.
        if (frameImage == null) {
            frameImage = loadImage("MF");
        }
        if (topImage == null) {
            topImage = loadImage("TOP");
        }
        // frameSize 2 means start-up found no frame image; a 4 pixel pad then stands for the
        // border.
        int pad = frameSize == 2 ? 4 : frameSize;
        menuScroll.start(str, pad, topMargin + pad, screenWidth - (pad << 1),
                screenHeight - topMargin - (pad << 1) - bottomBarHeight, 8, 0, 0, 4);
        // The frame starts frameSize above the top the scroller reports and is taller than the
        // reported height by two frame sizes.
        frameY = menuScroll.getPosition(true) - frameSize;
        frameHeight = menuScroll.getPosition(false) + (frameSize << 1);
        hintVisible = true;
        setSoftKeys(-1, -1, -1, false);
        // Setting screen directly instead of calling setScreen keeps the race and its hud in
        // memory, and paint keeps drawing them behind the list.
        screen = 61;
    }

    /**
     * Opens screen 62, the win or lose panel after a race or mini-game. computeGoalText runs first
     * so the goal line and icon can be fitted above the message. paint then reveals icon, goal
     * line and message in stages driven by stepCounter.
     */
    private void showResult() {
        computeGoalText(true);
        if (frameImage == null) {
            frameImage = loadImage("MF");
        }
        if (topImage == null) {
            topImage = loadImage("TOP");
        }
        int extra = 0;
        byte gap = 0;
        int iconSize = 6;
        // goalText is either the literal "" or a newly built string, so these reference
        // comparisons tell the two apart.
        if (goalText != "") {
            // stepCounter 0 starts paint's staged reveal from the icon. The 21 below skips
            // straight to the message when there is no goal line.
            stepCounter = 0;
            gap = lineHeight;
            if (goalIcon != -1) {
                // Room for the pickup sprite plus a 6 pixel margin above and below.
                extra = hud.gameState.pickupSprite.frameHeight(0) + (iconSize << 1);
            }
        } else {
            stepCounter = 21;
        }
        // Text 148 goes first when a tie cost the result. "\\N" is the two-character line break
        // that wrapText recognizes.
        String prefix = tieLost ? new StringBuffer().append(getText(148)).append("\\N").toString() : "";
        String line1 = new StringBuffer().append(prefix).append(gameType == 8 ? getText(140) : getText(143)).toString();
        String line2 = new StringBuffer().append(line1).append(" ").append(celebrate ? getText(46) : getText(47)).toString();
        // Cup wins add the medal name: text 30 + medal, so medals 1 to 3 select texts 31 to 33,
        // the same names getHintText lists.
        if (gameType == 53 && celebrate) {
            line2 = new StringBuffer().append(line2).append("\\N\\N").append(getText(128)).append(getText(30 + medal))
                    .append("!!").toString();
        }
        menuScroll.start(line2, frameSize, topMargin + frameSize + extra + gap, screenWidth - (frameSize << 1),
                screenHeight - topMargin - (frameSize << 1) - bottomBarHeight - gap - extra, 0, -1, 1, 4);
        // Without an icon, the scroller's overflow value is reserved above the text instead; the
        // same amount is taken off infoY below.
        if (extra == 0 && goalText != "") {
            extra = menuScroll.overflow;
        }
        // infoY ends above the message by the gap and that reserve. paint draws goalText there and
        // the icon above it.
        infoY = menuScroll.getPosition(true);
        frameY = infoY - frameSize - extra - gap;
        frameHeight = menuScroll.getPosition(false) + gap + extra + (frameSize << 1);
        infoY -= gap + menuScroll.overflow;
        setSoftKeys(3, -1, -1, false);
        // A win spawns fireworks on every tick of screen 62, so the particle arrays must exist
        // first.
        if (celebrate) {
            initParticles();
        }
        screen = 62;
        // Tracks 1 and 2 play once.
        playSound(celebrate ? 1 : 2);
    }

    /**
     * Builds the race parameters for mode 0 (board 52), 1 (board 54), 2 (cup) or 3 (quick race),
     * then opens loading screen 64, whose tick passes them to hud.loadStep. Slots 93+mode and
     * 96+mode remember the track and start position from the previous race of the same mode.
     */
    private void startRound(int mode) {
        trackIndex = -1;
        if (mode != 3) {
            // Quick races read no track. A stored -1 (the reset value) also falls through to a
            // random track 0-3.
            trackIndex = loadValue(93 + mode);
        }
        if (trackIndex == -1) {
            trackIndex = random(4);
        }
        raceSeed = -1;
        if (mode == 3) {
            // Quick races take a random seed 0-24. Boards look up the seed of the selected node
            // and cups that of the selected cup.
            raceSeed = random(25);
        } else if (mode < 2) {
            // selectedItem is a node index row * 3 + column, so node 7 reads nodeSeeds[2][1].
            raceSeed = nodeSeeds[selectedItem / 3][selectedItem % 3];
        } else {
            raceSeed = cupSeeds[selectedItem];
        }
        // random(100) / 50 is 0 or 1, so bit 8 becomes a coin flip. tick later passes raceSeed &
        // 0xff and raceSeed >> 8 == 1 to hud.loadStep.
        raceSeed += random(100) / 50 << 8;
        if (hud == null) {
            hud = new HudRenderer(this);
        }
        // Defaults for events without their own rules: 4 laps, opponent level 1 and the full grid.
        laps = 4;
        eventParam = 0;
        opponentSkill = 1;
        int removedRacers = 0;
        eventMode = 0;
        // Maps each event type to the eventMode number the race receives, plus any change to laps,
        // opponent level or grid size.
        switch (eventType) {
            case 5:
                eventMode = 1;
                laps = 1;
                removedRacers = 2;
                break;
            case 6:
                eventMode = 2;
                opponentSkill = 0;
                break;
            case 7:
                eventMode = 3;
                laps = 3;
                removedRacers = 2;
                break;
            case 9:
                eventMode = 4;
                laps = 5;
                break;
            case 11:
                eventMode = 5;
                laps = 2;
                removedRacers = 3;
                break;
            case 12:
                eventMode = 6;
                laps = 2;
                removedRacers = 3;
                break;
            case 13:
                eventMode = 7;
                removedRacers = 3;
                break;
            case 15:
                eventMode = 8;
                break;
            case 16:
                eventMode = 9;
                laps = 1;
                removedRacers = 4;
                break;
            case 17:
                eventMode = 10;
                laps = 2;
                break;
            case 18:
                eventMode = 11;
                laps = 1;
                removedRacers = 2;
                break;
            case 19:
                eventMode = 12;
                removedRacers = 3;
                break;
            case 21:
                eventMode = 14;
                opponentSkill = 0;
                laps = 1;
                break;
            case 22:
                eventMode = 15;
                laps = 3;
                if (mode == 2) {
                    // Cups take the event value from the top byte of cupThresholds. Other modes use
                    // 25, the same value getHintText writes into the event text.
                    eventParam = cupThresholds[selectedItem] >> 24;
                    break;
                }
                eventParam = 25;
                break;
            case 23:
                eventMode = 16;
                laps = 1;
                removedRacers = 2;
                break;
            default:
                break;
        }
        // Cups override laps, opponent level and the grid cut with their packed cupRaceSetup entry.
        if (gameType == 53) {
            laps = cupRaceSetup[selectedItem] & 0xff;
            opponentSkill = cupRaceSetup[selectedItem] >> 8 & 0xff;
            removedRacers = cupRaceSetup[selectedItem] >> 16 & 0xff;
        }
        // Grid size is the 8 cars minus those the event removes: event 16 removes 4 and races with
        // 4.
        int racerCount = (CAR_IDS.length < 1 ? 1 : CAR_IDS.length) - removedRacers;
        racers = new int[CAR_IDS.length];
        // racers holds zero-based car indexes, CAR_IDS[n] - 1.
        for (byte n = 0; n < CAR_IDS.length; n++) {
            racers[n] = CAR_IDS[n] - 1;
        }
        // shuffle the starting grid
        for (int swap = 0; swap < 20; swap++) {
            int first = random(racers.length);
            int second = random(racers.length);
            if (first == second) {
                // A pick of the same slot twice does not count, so exactly 20 real swaps happen.
                swap--;
            } else {
                int kept = racers[first];
                racers[first] = racers[second];
                racers[second] = kept;
            }
        }
        // With cars removed, the shuffled list is cut to racerCount; whichever cars ended past
        // that point sit out.
        if (racerCount != racers.length) {
            int[] resized = new int[racerCount];
            int copyLength;
            if (racerCount > racers.length) {
                for (int n = racers.length; n < racerCount; n++) {
                    resized[n] = 15;
                }
                copyLength = racers.length;
            } else {
                copyLength = racerCount;
            }
            for (byte n = 0; n < copyLength; n++) {
                resized[n] = racers[n];
            }
            racers = resized;
        }
        // Quick races use the car picked just for that race; other modes use the saved car.
        playerSlot = CAR_IDS[mode == 3 ? raceCar : selectedCar] - 1;
        int start;
        if (eventType == 17) {
            start = 0;
        } else {
            // The start slot holds the last finishing place minus one, so third place last time
            // starts at grid index 2. Event 17 starts at index 0.
            start = loadValue(96 + mode);
        }
        // Clamped so a place saved from a larger grid still fits: with 4 racers a saved 6 becomes
        // 3.
        if (start >= racerCount) {
            start = racerCount - 1;
        }
        // Puts the player's car at the start index by swapping. If the player's car was cut from
        // the grid, found stays at the last index, and the car there is replaced.
        if (racers[start] != playerSlot) {
            int found = racers.length - 1;
            for (byte n = 0; n < racers.length; n++) {
                if (playerSlot == racers[n]) {
                    found = n;
                    break;
                }
            }
            racers[found] = racers[start];
            racers[start] = playerSlot;
        }
        // From here playerSlot is the grid index, which hud.readValue takes, not the car index.
        playerSlot = start;
        if (gameType == 8) {
            // Slot 5 holds the quick-race difficulty and slot 4 the one for other modes, both
            // written by the difficulty menu on screen 9.
            raceLength = loadValue(5);
        } else {
            raceLength = loadValue(4);
        }
        if (eventType == 17) {
            // Difficulty index 1 gives 175 for event 17 and 90 + 40 = 130 otherwise.
            raceLength = 160 + 15 * raceLength;
        } else {
            raceLength = 90 + 40 * raceLength;
        }
        // Opponent levels 0, 1 and 3 become 150, 246 and 438.
        opponentSkill = 150 + 96 * opponentSkill;
        // A new round starts fresh: setScreen releases the old hud and mini-game, and loadStep
        // receives false.
        resumeRace = false;
        setScreen(64);
    }

    /**
     * Opens pause menu 19 over the running race or mini-game without setScreen, so their state
     * survives. Each item's action goes into menuActions at the same index, and tick on screen 19
     * dispatches on it.
     */
    private void showRaceMenu() {
        if (frameImage == null) {
            frameImage = loadImage("MF");
        }
        if (topImage == null) {
            topImage = loadImage("TOP");
        }
        // The count mirrors the items added below: five, or four for quick races, which have no
        // goal entry.
        int count = 0;
        count++;
        count++;
        if (gameType != 8) {
            count++;
        }
        count++;
        count++;
        String[] items = new String[count];
        int index = 0;
        items[index] = getText(7);
        // The current screen (11 or 50) as action means resume; tick switches back to it directly.
        menuActions[index++] = screen;
        items[index] = getText(lastScreen == 50 ? 142 : 141);
        // Action 63 re-enters the race or mini-game screen through setScreen. tick sets resumeRace
        // first so the loaded resources are kept.
        menuActions[index++] = 63;
        if (gameType != 8) {
            items[index] = getText(91);
            menuActions[index++] = 59;
        }
        items[index] = getText(93);
        // gameType is the screen that started the round, so this entry leaves to the board, cup
        // list or main menu.
        menuActions[index++] = gameType;
        items[index] = getText(4);
        menuActions[index++] = 22;
        // Fills the space between title bar and hint bar, inset by half a frame: row gap 3,
        // spacing -1, item font 0, selected font 4, centered, first item selected.
        setMenu(frameSize >> 1, topMargin + (frameSize >> 1), screenWidth - frameSize,
                screenHeight - topMargin - frameSize - bottomBarHeight, items, 3, -1, 0, 4, 1, 0, 1, null, null, true);
        hintVisible = true;
        setSoftKeys(3, 5, -1, false);
        screen = 19;
    }

    /**
     * Fills goalText with "value / target" plus unit for the current event, and goalIcon with a
     * pickup frame or -1. Values come from hud.readValue or the mini-game. For cups the target is
     * the next medal threshold, and afterRace lowers it to the medal actually reached.
     */
    private void computeGoalText(boolean afterRace) {
        int target = -1;
        int value = -1;
        goalIcon = -1;
        goalText = "";
        int percent = 0;
        int ordinal = 0;
        String suffix = "";
        // direction -1 marks events where lower is better; comparisons below multiply by it.
        int direction = 1;
        if (eventType >= 24) {
            // Only mini-game types 1, 2 and 5 report a score and target; other types leave
            // goalText empty.
            if (miniGameType == 1 || miniGameType == 2 || miniGameType == 5) {
                value = miniGame.score;
                target = miniGame.targetCount;
            }
        } else {
            // Race state 3 replaces the whole line with text 145 and skips the medal targets.
            if (hud.readValue(21, 0) == 3) {
                goalText = getText(145);
                return;
            }
            if (eventType == 6) {
                // Event 6 shows the finisher count minus one, lower being better. On boards the
                // target is racers.length - 3, which is 5 with the full grid this event keeps.
                value = hud.readValue(20, 0) - 1;
                if (gameType != 53) {
                    target = racers.length - 2 - 1;
                }
                direction = -1;
                suffix = new StringBuffer().append(" ").append(getText(132)).toString();
            } else if (eventType == 10) {
                value = hud.readValue(10, playerSlot);
                if (gameType != 53) {
                    target = 60;
                } else if (cupThresholds[selectedItem] >> 24 != 0) {
                    value = 100 - value;
                }
                percent = 1;
            } else if (eventType != 5 && (gameType != 53 || cupThresholds[selectedItem] != -1)) {
                if (eventType != 7 && eventType != 22) {
                    if (eventType == 18) {
                        goalIcon = 5;
                        value = hud.readValue(11, playerSlot);
                        if (gameType != 53) {
                            target = 10;
                        }
                    } else if (eventType <= 4) {
                        value = hud.readValue(2, playerSlot);
                        if (gameType != 53) {
                            // For events 1-4 the event number itself is the place to reach,
                            // written as an ordinal: "2. / 3.".
                            target = eventType;
                        }
                        suffix = new StringBuffer().append(" ").append(getText(144)).toString();
                        direction = -1;
                        ordinal = 1;
                    }
                } else {
                    goalIcon = 1;
                    value = hud.readValue(8, playerSlot);
                    if (gameType != 53) {
                        target = eventType == 22 ? 18 : 10;
                    }
                }
            } else {
                value = hud.readValue(6, playerSlot);
                if (gameType != 53) {
                    target = 50;
                }
                percent = 1;
                suffix = new StringBuffer().append(" ").append(getText(131)).toString();
            }
        }
        // Cup targets walk up the medals. With 75, 60 and 45 and no medal yet, a value of 62 beats
        // bronze and silver, so the target becomes gold 75. After the race 62 is below 75 and
        // silver is not held, so the shown target drops back to 60.
        if (gameType == 53) {
            int beaten = 0;
            int bit = 1 << selectedItem;
            int gold;
            int silver;
            int bronze;
            // -1 in cupThresholds means the default percentages 75, 60 and 45.
            if (cupThresholds[selectedItem] == -1) {
                gold = 75;
                silver = 60;
                bronze = 45;
            } else {
                gold = cupThresholds[selectedItem] & 0xff;
                silver = cupThresholds[selectedItem] >> 8 & 0xff;
                bronze = cupThresholds[selectedItem] >> 16 & 0xff;
            }
            if (eventType == 6) {
                // Event 6 thresholds count from the back of the grid: with 8 racers a stored 2
                // becomes 5.
                gold = racers.length - gold - 1;
                silver = racers.length - silver - 1;
                bronze = racers.length - bronze - 1;
            }
            // Only a cup with no medal yet starts at bronze.
            if ((goldMask & bit) == 0 && (silverMask & bit) == 0 && (bronzeMask & bit) == 0) {
                target = bronze;
                beaten = direction * value > direction * target ? 1 : 0;
            }
            if (beaten != 0 || (goldMask & bit) == 0 && (silverMask & bit) == 0 && (bronzeMask & bit) != 0) {
                target = silver;
                beaten = direction * value > direction * target ? 1 : 0;
                // The comparison is ANDed with afterRace by & before && tests the mask.
                if (direction * value < direction * target & afterRace && (bronzeMask & bit) == 0) {
                    target = bronze;
                }
            }
            if (beaten != 0 || (silverMask & bit) != 0 || (goldMask & bit) != 0) {
                target = gold;
                if (direction * value < direction * target & afterRace && (silverMask & bit) == 0) {
                    target = silver;
                }
            }
        }
        // value -1 means nothing to report, and goalText stays "".
        if (value != -1) {
            goalText = String.valueOf(value);
            if (percent != 0) {
                goalText = new StringBuffer().append(goalText).append("%").toString();
            } else if (ordinal != 0) {
                goalText = new StringBuffer().append(goalText).append(".").toString();
            }
            // Unit markers go after both numbers, giving for example "55% / 60%".
            goalText = new StringBuffer().append(goalText).append(" / ").append(target).toString();
            if (percent != 0) {
                goalText = new StringBuffer().append(goalText).append("%").toString();
            } else if (ordinal != 0) {
                goalText = new StringBuffer().append(goalText).append(".").toString();
            }
            goalText = new StringBuffer().append(goalText).append(suffix).toString();
        }
    }

    /**
     * Opens screen 59 from the pause menu. It shows the event description from getHintText in
     * multi-line form, with room below for the goal line and icon. Setting screen directly keeps
     * the race loaded, and tick returns to the menu on the right soft key.
     */
    private void startGoal() {
        String s = getHintText(eventType, gameType == 53, true);
        computeGoalText(false);
        int extra = 0;
        byte gap = 0;
        int iconSize = 6;
        if (goalText != "") {
            gap = lineHeight;
            if (goalIcon != -1) {
                extra = hud.gameState.pickupSprite.frameHeight(0) + (iconSize << 1);
            }
        }
        menuScroll.start(s, frameSize, topMargin + frameSize, screenWidth - (frameSize << 1),
                screenHeight - topMargin - (frameSize << 1) - bottomBarHeight - gap - extra, 0, -1, 1, 0);
        if (extra == 0 && goalText != "") {
            // Without an icon only a 6 pixel gap separates text and goal line.
            extra = iconSize;
        }
        infoY = menuScroll.getPosition(true);
        frameY = infoY - frameSize;
        frameHeight = menuScroll.getPosition(false) + gap + extra + (frameSize << 1);
        // infoY moves below the text by its height plus that gap; paint draws goalText there and
        // the icon just above.
        infoY += menuScroll.getPosition(false) + extra;
        setSoftKeys(-1, 5, -1, false);
        screen = 59;
    }

    /**
     * Screen 30 message box. An okScreenId or backScreenId of -1 disables that key. With
     * reloadOnBack the back key performs a full setScreen(backScreen). Without it, only the screen
     * id switches back and the saved hints return, so the screen underneath keeps its state.
     */
    private void showPopup(String s, String leftText, String rightText, int okScreenId, int backScreenId, boolean reloadOnBack) {
        // Passing "" for both keeps the hints the caller already set.
        if (leftText != "" || rightText != "") {
            this.hintLeft = leftText;
            this.hintRight = rightText;
            hintCenter = "";
            hintVisible = true;
        }
        menuScroll.start(s, textMargin, bottomBarHeight, screenWidth - (textMargin << 1),
                screenHeight - (bottomBarHeight << 1), 0, -1, 1, 0);
        // A celebrating popup (the completion rewards of setScreen) gets fireworks and the win
        // track.
        if (celebrate) {
            initParticles();
            playSound(1);
        }
        // frameCounter restarts so animations keyed on it begin afresh.
        frameCounter = 0;
        this.backReloads = reloadOnBack;
        this.okScreen = okScreenId;
        this.backScreen = backScreenId;
        screen = 30;
    }

    /**
     * Glyph tables hold a space width and a line height, then pairs of character code and width up
     * to a byte of -1, so code 255 cannot be defined. Large glyphs are stacked in one column,
     * fontHeight apart. Small glyphs fill a column down to the image height and then continue in
     * the next column, smallColumnWidth pixels to the right. Codes never listed keep width 0.
     */
    private void loadFonts() {
        fontImage = loadImage("FS1");
        fontImageBold = loadStrip("FS1", "FS2");
        // FS holds the large font: space width, height, then code and width pairs in the order the
        // glyphs are stacked in FS1.
        DataReader reader = loadResource("FS");
        spaceWidth = reader.readByte();
        fontHeight = reader.readByte();
        charWidths = new byte[256];
        charOffsets = new short[256];
        for (int n = 0; n < 256; n++) {
            charWidths[n] = 0;
        }
        int code = 0;
        int offset = 0;
        while (code != -1) {
            byte value = reader.readByte();
            if (value == -1) {
                break;
            }
            // Masking turns the signed byte back into 0-255, so codes above 127 index correctly.
            code = value & 0xff;
            charWidths[code] = reader.readByte();
            charOffsets[code] = (short) offset;
            // Each listed glyph sits fontHeight pixels below the previous one, so the third entry
            // is at 2 * fontHeight.
            offset += fontHeight;
        }
        int space = 32;
        charWidths[space] = spaceWidth;
        // Space gets its width but no glyph; its offset is 8000, which drawText subtracts from the
        // draw y.
        charOffsets[space] = 8000;
        smallFontImage = loadImage("FB1");
        smallFontImageBold = loadStrip("FB1", "FB2");
        DataReader smallReader = loadResource("FB");
        smallSpaceWidth = smallReader.readByte();
        lineHeight = smallReader.readByte();
        smallCharWidths = new byte[256];
        // Column width comes third in the FB header, after the space width and the line height.
        smallColumnWidth = smallReader.readByte();
        smallCharColumns = new short[256];
        int column = 0;
        smallCharOffsets = new short[256];
        for (int n = 0; n < 256; n++) {
            smallCharWidths[n] = 0;
        }
        int smallCode = 0;
        int rowOffset = 0;
        while (smallCode != -1) {
            byte value = smallReader.readByte();
            if (value == -1) {
                break;
            }
            smallCode = value & 0xff;
            smallCharWidths[smallCode] = smallReader.readByte();
            smallCharOffsets[smallCode] = (short) rowOffset;
            rowOffset += lineHeight;
            smallCharColumns[smallCode] = (short) column;
            // With lineHeight 8 and a 64 pixel tall image, for example, eight glyphs fill a column
            // and the ninth starts at the top of the next one.
            if (rowOffset >= smallFontImage.getHeight()) {
                rowOffset = 0;
                column += smallColumnWidth;
            }
        }
        int smallSpace = 32;
        smallCharWidths[smallSpace] = smallSpaceWidth;
        smallCharOffsets[smallSpace] = 8000;
    }

    /**
     * Loads the strings of languageIndex into texts by id. The first call also allocates the
     * tables and reads the 24 language labels from resource L; later calls only swap the language
     * file. Ids that the new file does not list keep the previous language's string.
     */
    private void loadTexts(boolean first) {
        if (first) {
            texts = new String[256];
            textIds = new int[256];
            labels = new String[24];
            DataReader reader = loadResource("L");
            for (int i = 0; i < 24; i++) {
                labels[i] = reader.readString();
            }
        } else {
            textReader = null;
        }
        // Only indexes 0 to 5 load a language file.
        if (languageIndex == 0) {
            textReader = loadResource("T_EN");
        }
        if (languageIndex == 1) {
            textReader = loadResource("T_FR");
        }
        if (languageIndex == 2) {
            textReader = loadResource("T_DE");
        }
        if (languageIndex == 3) {
            textReader = loadResource("T_ES");
        }
        if (languageIndex == 4) {
            textReader = loadResource("T_PT");
        }
        if (languageIndex == 5) {
            textReader = loadResource("T_IT");
        }
        // A count byte first, then per text: the low byte of its 16-bit value, the id, the high
        // byte and the string.
        int count = textReader.readByte() & 0xff;
        for (int n = 0; n < count; n++) {
            int low = textReader.readByte() & 0xff;
            int id = textReader.readByte() & 0xff;
            // Low byte 0x34 and high byte 0x12 store 0x1234.
            textIds[id] = (textReader.readByte() & 0xff) << 8 | low;
            texts[id] = textReader.readString();
            // Text 203 may contain <VER>, which becomes appVersion; any other '<' is copied as it
            // is.
            if (id == 203) {
                // replace the <VER> tag with the application version
                String s = texts[id];
                String result = "";
                for (int pos = 0; pos < s.length(); pos++) {
                    char c = s.charAt(pos);
                    if (c == '<') {
                        if (s.charAt(pos + 1) == 'V' && s.charAt(pos + 2) == 'E' && s.charAt(pos + 3) == 'R'
                                && s.charAt(pos + 4) == '>') {
                            result = new StringBuffer().append(result).append(appVersion).toString();
                            pos += 4;
                        } else {
                            result = new StringBuffer().append(result).append(c).toString();
                        }
                    } else {
                        result = new StringBuffer().append(result).append(c).toString();
                    }
                }
                texts[id] = result;
            }
        }
    }

    /**
     * Returns null for ids no language file has supplied.
     */
    public String getText(int id) {
        return texts[id];
    }

    /**
     * Draws s in one of two bitmap fonts: font 0-4 is the small font (0 regular, 1-4 bold image),
     * above 4 the large one (12 and 20 bold). spacing is added between glyphs. align 1 moves x
     * right by half of space and align 2 by all of it, so callers center or right-align by passing
     * the free width.
     */
    public void drawText(Graphics graphics, String s, int x, int y, int spacing, int font, int align, int space) {
        int length = s.length();
        if (length <= 0) {
            return;
        }
        if (align == 1) {
            x += space >> 1;
        } else if (align == 2) {
            x += space;
        } else if (align == 3 && length > 1) {
            spacing += (space << 12) / (length - 1);
            if (spacing < 0) {
                spacing = 0;
            }
        }
        Image image = this.fontImage;
        byte height = this.fontHeight;
        byte[] widths = this.charWidths;
        short[] offsets = this.charOffsets;
        int top = y;
        byte glyphWidth = 0;
        short[] columns = null;
        if (font > 4) {
            if (font == 12 || font == 20) {
                image = fontImageBold;
            }
        } else {
            height = lineHeight;
            widths = smallCharWidths;
            offsets = smallCharOffsets;
            if (font == 0) {
                image = smallFontImage;
            } else {
                image = smallFontImageBold;
            }
            glyphWidth = smallColumnWidth;
            columns = smallCharColumns;
        }
        int step = spacing << 12;
        int penX = x << 12;
        // Large glyphs share one clip for the line. The image is drawn shifted up by the glyph's
        // offset, so only that glyph's band lands inside the clip.
        graphics.setClip(0, y, screenWidth, height);
        for (int n = 0; n < length; n++) {
            int code = s.charAt(n) & 0xff;
            int drawX = penX >> 12;
            // Small glyphs sit in several columns, so each needs its own clip of one column width.
            if (font <= 4) {
                graphics.setClip(drawX, y, glyphWidth, height);
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(image, drawX - (font <= 4 ? columns[code] : (short) 0), top - offsets[code], 20);
            // Positions accumulate in 1/4096 pixel units: the glyph width plus spacing, shifted
            // left 12. Shifting right 12 gives the pixel.
            penX += (widths[code] << 12) + step;
        }
    }

    /**
     * Splits s into lines no wider than width, breaking at spaces and at the two-character marker
     * \N. A first pass only counts lines, so the result array can be sized; the second repeats the
     * same decisions while collecting characters. A change to one pass needs the same change in
     * the other. Small fonts (font below 8) add -1 per character, matching the -1 spacing used
     * when drawing small text.
     */
    public String[] wrapText(String s, int width, int font, int spacing, int align, char unusedChar) {
        listScroll = 0;
        byte height = this.fontHeight;
        int step = spacing;
        byte[] widths = this.charWidths;
        if (font < 8) {
            byte smallHeight = this.lineHeight;
            widths = smallCharWidths;
            step = -1;
        }
        int length = s.length();
        int lineAlign = align;
        int lineWidth = 0;
        int lineStart = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineCount = 0;
        int breakLine = 0;
        // first pass counts the lines
        for (int pos = 0; pos < length; pos++) {
            char c = s.charAt(pos);
            byte charWidth = widths[c & 0xff];
            // At a space: if the line is already too wide and an earlier space exists, the scan
            // rewinds to that earlier space and breaks there. Otherwise this space becomes the new
            // break candidate, with the width up to it remembered.
            if (c == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > width) {
                        breakLine = 1;
                        int lineEnd = lastSpace - 1;
                        lineStart = lastSpace + 1;
                        // Rewinding pos makes the loop read the text after the break point again
                        // as the start of the next line.
                        pos = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                    } else {
                        lastSpace = pos;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = pos;
                    widthAtSpace = lineWidth;
                }
            } else if (pos == length - 1) {
                if (lastSpace != -1 && lineWidth + charWidth > width) {
                    breakLine = 1;
                    int lineEnd = lastSpace - 1;
                    lineStart = lastSpace + 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                }
            } else if (c == '\\' && pos < length - 1 && s.charAt(pos + 1) == 'N') {
                if (lineWidth > width && lastSpace != -1) {
                    breakLine = 1;
                    int lineEnd = lastSpace - 1;
                    lineStart = lastSpace + 1;
                    pos = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                } else {
                    breakLine = 1;
                    int lineEnd = pos - 1;
                    lineStart = pos + 2;
                    pos++;
                    lastSpace = -1;
                }
            }
            int nextWidth;
            // A line ends when a break was set or the text ends, and the width restarts at 0 plus
            // step.
            if (breakLine == 0 && pos != length - 1) {
                nextWidth = lineWidth + charWidth;
            } else {
                if (breakLine == 0) {
                    int lineEnd = length - 1;
                }
                lineCount++;
                int nextAlign = align;
                nextWidth = 0;
                breakLine = 0;
                int nextStart = lineStart;
            }
            lineWidth = nextWidth + step;
        }
        String[] lines = new String[lineCount];
        int currentAlign = align;
        int width2 = 0;
        int start2 = 0;
        int nextStart2 = 0;
        int lastSpace2 = -1;
        int widthAtSpace2 = 0;
        int lineIndex = 0;
        String line = "";
        int breakLine2 = 0;
        // second pass builds the lines
        for (int pos = 0; pos < length; pos++) {
            char c = s.charAt(pos);
            byte charWidth = widths[c & 0xff];
            if (c == ' ') {
                if (lastSpace2 != -1) {
                    if (width2 > width) {
                        breakLine2 = 1;
                        int lineEnd = lastSpace2 - 1;
                        nextStart2 = lastSpace2 + 1;
                        pos = lastSpace2;
                        width2 = widthAtSpace2;
                        lastSpace2 = -1;
                        // The characters collected after the chosen space are cut off; the rewind
                        // adds them to the next line.
                        line = line.substring(0, lineEnd - start2 + 1);
                    } else {
                        lastSpace2 = pos;
                        widthAtSpace2 = width2;
                    }
                } else {
                    lastSpace2 = pos;
                    widthAtSpace2 = width2;
                }
            } else if (pos == length - 1) {
                if (lastSpace2 != -1 && width2 + charWidth > width) {
                    breakLine2 = 1;
                    int lineEnd = lastSpace2 - 1;
                    nextStart2 = lastSpace2;
                    pos = lastSpace2;
                    width2 = widthAtSpace2;
                    lastSpace2 = -1;
                    line = line.substring(0, lineEnd - start2 + 1);
                }
            } else if (c == '\\' && pos < length - 1 && s.charAt(pos + 1) == 'N') {
                if (width2 > width && lastSpace2 != -1) {
                    breakLine2 = 1;
                    int lineEnd = lastSpace2 - 1;
                    nextStart2 = lastSpace2 + 1;
                    pos = lastSpace2;
                    width2 = widthAtSpace2;
                    lastSpace2 = -1;
                    line = line.substring(0, lineEnd - start2 + 1);
                } else {
                    breakLine2 = 1;
                    int lineEnd = pos - 1;
                    nextStart2 = pos + 2;
                    pos++;
                    lastSpace2 = -1;
                    if (currentAlign == 3) {
                        currentAlign = 0;
                    }
                }
            }
            int nextWidth;
            if (breakLine2 == 0 && pos != length - 1) {
                // Characters are appended one at a time, so line holds the text from the line
                // start up to pos.
                line = new StringBuffer().append(line).append(c).toString();
                nextWidth = width2 + charWidth;
            } else {
                if (breakLine2 == 0) {
                    int lineEnd = length - 1;
                    line = new StringBuffer().append(line).append(c).toString();
                    int finalWidth = width2 + charWidth;
                }
                // Stores the finished line. The number of stores equals lineCount from the first
                // pass.
                lines[lineIndex] = line;
                lineIndex++;
                currentAlign = align;
                nextWidth = 0;
                breakLine2 = 0;
                start2 = nextStart2;
                line = "";
            }
            width2 = nextWidth + step;
        }
        return lines;
    }

    /**
     * Width in pixels of s: the sum of its glyph widths plus (length - 1) * spacing. "AB" with
     * widths 5 and 6 and spacing -1 measures 10. small picks the small font table.
     */
    public int measureText(String s, int spacing, boolean small) {
        int length = s.length();
        int w = (length - 1) * spacing;
        if (small) {
            for (int n = 0; n < length; n++) {
                w += smallCharWidths[s.charAt(n) & 0xff];
            }
        } else {
            for (int n = 0; n < length; n++) {
                w += charWidths[s.charAt(n) & 0xff];
            }
        }
        return w;
    }

    /**
     * Returns the part of s visible when drawn from x (negative when scrolled) within maxW.
     * Characters whose left edge is left of 0 are dropped, then characters are kept while their
     * advances fit. With widths 5, spacing 0 and x -7, the characters at -7 and -2 are dropped and
     * the one at 3 is the first kept.
     */
    public String clipText(String s, int x, int spacing, int font, int maxW) {
        byte[] widths = this.charWidths;
        int length = s.length();
        if (length <= 0) {
            return "";
        }
        String result = "";
        if (font <= 4) {
            widths = smallCharWidths;
        }
        for (int n = 0; n < length; n++) {
            char c = s.charAt(n);
            int advance = widths[c & 0xff] + spacing;
            if (x >= 0) {
                // Each kept character's advance, spacing included, uses up maxW; the first that
                // overflows ends the result.
                maxW -= advance;
                if (maxW < 0) {
                    return result;
                }
                result = new StringBuffer().append(result).append(c).toString();
            }
            x += advance;
        }
        return result;
    }

    /**
     * Returns the x at which to draw clipText's result for the same arguments: the left edge of
     * the first character at or right of 0, which is 3 in the example above. An empty or fully
     * scrolled-off string gives 0.
     */
    public int findCut(String s, int x, int spacing, int font, int maxW) {
        byte[] widths = this.charWidths;
        int length = s.length();
        if (length <= 0) {
            return 0;
        }
        if (font <= 4) {
            widths = smallCharWidths;
        }
        for (int n = 0; n < length; n++) {
            int advance = widths[s.charAt(n) & 0xff] + spacing;
            if (x >= 0) {
                return x;
            }
            x += advance;
        }
        return 0;
    }

    /**
     * Switches to newScreen: drops the old screen's images and tables, then loads and lays out
     * what the new one needs. ready is false during the change and set true at the end, including
     * on the interstitial path.
     */
    public void setScreen(int newScreen) {
        ready = false;
        // Pauses half a second with ready false before anything is released.
        try {
            Thread.sleep(500L);
        } catch (Exception ex) {}
        screen = newScreen;
        titleImage = null;
        logoImage = null;
        medalImage = null;
        rowImage = null;
        iconImage = null;
        carPortraits = null;
        carImages = null;
        topImage = null;
        frameImage = null;
        // Particle arrays survive only into race screen 11.
        if (screen != 11) {
            particleX = null;
            particleY = null;
            particleVX = null;
            particleVY = null;
            particleLife = null;
            particleColor = null;
        }
        // resumeRace keeps the mini-game resources when returning to a paused round.
        if (!resumeRace && miniGame != null) {
            miniGame.releaseResources();
        }
        nodeSeeds = null;
        boardIds = null;
        cupSeeds = null;
        tipTexts = null;
        // The hud also survives the switch to loading screen 64 and from there to race screen 11,
        // the two steps of starting a race.
        if (!resumeRace && hud != null && screen != 11 && screen != 64) {
            hud.release();
        }
        clearKeys();
        // The released images are garbage collected twice, with a pause between, before new ones
        // load.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {}
        System.gc();
        frameCounter = 0;
        stepCounter = 0;
        listScroll = 0;
        setSoftKeys(-1, -1, -1, false);
        // The interstitial path shows screen 7 with a centered hint and bar. Because it returns
        // before any loading, the target's layout happens on the later call.
        if (pendingChange) {
            pendingChange = false;
            savedScreen = newScreen;
            screen = 7;
            setSoftKeys(-1, -1, 8, true);
            ready = true;
            return;
        }
        // Screens listed here skip the shared title, frame and top-bar loading; some load their
        // own images below.
        switch (screen) {
            case 1:
            case 3:
            case 5:
            case 11:
            case 22:
            case 50:
            case 51:
            case 64:
                break;
            default:
                titleImage = loadStrip("T1", "T2");
                frameImage = loadImage("MF");
                topImage = loadImage("TOP");
                if (topImage == null) {
                    // Without a top image the title bar is one small text line plus 4 pixels.
                    topMargin = lineHeight + 4;
                } else {
                    topMargin = topImage.getHeight();
                }
                barHeight = 9;
                barReveal = 0;
                // score is reloaded from slot 13 on each of these screen changes.
                score = loadValue(13);
                break;
        }
        int footerHeight = 0;
        int rowPad = fontHeight + 2;
        // Boards and cups need a chosen car, held in slot 12 and -1 after a reset. Without one the
        // player goes first through the difficulty menu (screen 9 with lastScreen set to this
        // screen) and then car select, which returns here.
        if (screen == 52 || screen == 53 || screen == 54) {
            this.selectedCar = (byte) loadValue(12);
            if (this.selectedCar == -1) {
                gameType = 8;
                lastScreen = screen;
                setScreen(9);
                return;
            }
            carImages = new Image[CAR_IDS.length];
            // Only the chosen car's image is loaded; the boards draw it on the current node and
            // size the nodes from it.
            carImages[this.selectedCar] = loadImage(new StringBuffer().append("PI0").append(CAR_IDS[this.selectedCar]).toString());
            footerHeight = lineHeight + 2;
            infoY = screenHeight - bottomBarHeight - footerHeight;
            // The pad is 4 for frameSize below 16, 0 without a frame image, and 3 otherwise.
            int pad = frameSize < 16 ? frameSize == 2 ? 0 : 4 : 3;
            frameY = topMargin + pad;
            frameHeight = infoY - frameY - pad;
            statBarY = frameY + (frameSize >> 1);
            int cellSize = 6;
            int border = 1;
            // Fits as many 6 pixel cells, each with a 1 pixel gap, as the width beside the
            // progress label allows. Width 176, frameSize 16 and a 60 pixel label give (176 - 16 -
            // 60 - 4 - 2 + 1) / 7 = 13 cells.
            statCellCount = (screenWidth - frameSize
                    - measureText(new StringBuffer().append(getText(59)).append(" 100% ").toString(), 0, false) - 4
                    - (border << 1) + 1) / (cellSize + 1);
            int barWidth = statCellCount * cellSize + (statCellCount - 1) + (border << 1);
            // Centers label and bar together. With the numbers above the bar is 13 * 6 + 12 + 2 =
            // 92 wide, so statBarX = (176 - 60 - 92) >> 1 = 12; the shift applies to the whole
            // difference.
            statBarX = screenWidth - measureText(new StringBuffer().append(getText(59)).append(" 100% ").toString(), 0, false)
                    - barWidth >> 1;
        }
        // Mini-game screen: initMode returns false for types it does not run, and the loop tries
        // the next of the 7 types until one starts.
        if (screen == 50) {
            lastScreen = screen;
            resumeRace = false;
            titleImage = loadImage("T1");
            if (miniGame == null) {
                miniGame = new MiniGameScreen(this);
            }
            while (!miniGame.initMode(miniGameType, miniGameLevel)) {
                miniGameType++;
                miniGameType %= 7;
            }
            setSoftKeys(-1, 19, -1, false);
            playSound(3);
        } else if (screen == 51) {
            lastScreen = 64;
            gameType = 8;
            setScreen(9);
        } else if (screen == 64) {
            setSoftKeys(-1, -1, 8, true);
        } else if (screen == 11) {
            lastScreen = screen;
            setSoftKeys(-1, 19, -1, false);
            resumeRace = false;
            playSound(4);
        } else if (screen == 1) {
            logoImage = loadImage("L1");
        } else if (screen == 2) {
            // Thirty random start points for the drifting markers paintTitle draws.
            this.markerStart = new int[30][2];
            for (int n = 0; n < 30; n++) {
                this.markerStart[n][0] = random(screenWidth);
                this.markerStart[n][1] = random(screenHeight);
            }
            int count = 0;
            count++;
            count++;
            count++;
            count++;
            count++;
            count++;
            String[] items = new String[count];
            int index = 0;
            menuActions[index] = 0;
            items[index++] = labels[0];
            menuActions[index] = 1;
            items[index++] = labels[4];
            menuActions[index] = 2;
            items[index++] = labels[8];
            menuActions[index] = 3;
            items[index++] = labels[12];
            menuActions[index] = 4;
            items[index++] = labels[16];
            menuActions[index] = 5;
            items[index++] = labels[20];
            // Turns the current language into the entry index that setMenu preselects through
            // menuSelection.
            selectMenuAction(languageIndex);
            setMenu(frameSize >> 1, topMargin + (frameSize >> 1), screenWidth - frameSize,
                    screenHeight - topMargin - frameSize - bottomBarHeight, items, 3, -1, 0, 4, 1, menuSelection, 1, null,
                    null, true);
            // previousLanguage -1 means first start, where the language menu has no back key.
            if (previousLanguage != -1) {
                setSoftKeys(3, 5, -1, false);
            }
        } else if (screen == 3) {
            logoImage = loadImage("L1");
            medalImage = loadImage("L2");
            iconImage = loadImage("FL");
            if (iconImage != null) {
                // Reuses the particle position arrays for four sparkle positions, which tick moves
                // and paint draws.
                particleX = new int[4];
                particleY = new int[4];
            }
        } else if (screen == 6) {
            this.markerStart = new int[30][2];
            for (int n = 0; n < 30; n++) {
                this.markerStart[n][0] = random(screenWidth);
                this.markerStart[n][1] = random(screenHeight);
            }
            // soundMode 0 in slot 3 means unset; 1 is the default.
            if (loadValue(3) == 0) {
                soundMode = 1;
                saveValue(3, soundMode);
            } else {
                soundMode = loadValue(3);
            }
            menuScroll.start(getText(0), 0, 0, screenWidth, screenHeight, 0, -1, 1, 0);
            setSoftKeys(1, 2, -1, false);
        } else if (screen == 5) {
            titleImage = loadImage("T1");
            logoImage = loadImage("FT");
            playSound(0);
        } else if (screen == 8) {
            celebrate = false;
            this.markerStart = new int[30][2];
            for (int n = 0; n < 30; n++) {
                this.markerStart[n][0] = random(screenWidth);
                this.markerStart[n][1] = random(screenHeight);
            }
            frameCounter = 0;
            playSound(0);
            // The entries for slots 22 and 29 appear once those slots stop holding -1, which
            // happens when board 52 or the cups are completed.
            int count = 0;
            count++;
            count++;
            if (loadValue(22) != -1) {
                count++;
            }
            if (loadValue(29) != -1) {
                count++;
            }
            count++;
            count++;
            count++;
            count++;
            count++;
            count++;
            String[] items = new String[count];
            int index = 0;
            items[index] = getText(50);
            menuActions[index++] = 51;
            items[index] = getText(51);
            menuActions[index++] = 52;
            if (loadValue(22) != -1) {
                items[index] = getText(52);
                menuActions[index++] = 53;
            }
            if (loadValue(29) != -1) {
                items[index] = getText(53);
                menuActions[index++] = 54;
            }
            items[index] = getText(54);
            menuActions[index++] = 55;
            items[index] = getText(9);
            menuActions[index++] = 21;
            items[index] = getText(10);
            menuActions[index++] = 9;
            items[index] = getText(15);
            menuActions[index++] = 14;
            items[index] = getText(16);
            menuActions[index++] = 13;
            items[index] = getText(4);
            menuActions[index++] = 22;
            // menuSelection arrives holding the action id to highlight and leaves holding its
            // entry index.
            selectMenuAction(menuSelection);
            setMenu(frameSize >> 1, topMargin + (frameSize >> 1), screenWidth - frameSize,
                    screenHeight - topMargin - frameSize - bottomBarHeight, items, 3, -1, 0, 4, 1, menuSelection, 1, null,
                    null, true);
            setSoftKeys(3, -1, -1, false);
        } else if (screen == 21) {
            pendingScore = 0;
            // resetPending is set after a name was entered from the reset prompt; progress is
            // wiped once the score is stored.
            if (resetPending) {
                resetGameData();
                resetPending = false;
            }
            // newScoreRow is the table row of the score just entered, -1 if none.
            if (newScoreRow != -1) {
                listScroll = newScoreRow;
                this.hasSavedSlot = true;
            } else {
                this.hasSavedSlot = false;
            }
            setSoftKeys(-1, 28, -1, false);
        } else if (screen == 29) {
            // The current score is what the entered name will be saved with.
            pendingScore = score;
            nameValid = false;
            String[] fields = new String[2];
            fields[0] = playerName;
            fields[1] = "";
            // Pads the name to 5 characters with '_' and builds a matching mask of five 'l'
            // positions, capitals or digits.
            for (int length = playerName.length(); length < 5; length++) {
                fields[0] = new StringBuffer().append(fields[0]).append("_").toString();
            }
            for (int n = 0; n < 5; n++) {
                fields[1] = new StringBuffer().append(fields[1]).append("l").toString();
            }
            // Field 0, small font, spacing 1, at least one character required, blinking cursor and
            // blanks only at the end.
            startNameInput(fields, 0, 1, 1, true, true, true);
            setSoftKeys(3, -1, -1, false);
        } else if (screen == 9) {
            playSound(0);
            int count = 0;
            // From the main menu (lastScreen 8) this is the options menu. From a mode entry it is
            // the three-item difficulty choice, whose entries all carry action 31.
            if (lastScreen != 8) {
                count = 3;
            } else {
                count++;
                count++;
                count++;
                if (loadValue(12) != -1) {
                    count++;
                }
            }
            String[] items = new String[count];
            int index = 0;
            if (lastScreen != 8) {
                items[index] = getText(24);
                menuActions[index++] = 31;
                items[index] = getText(25);
                menuActions[index++] = 31;
                items[index] = getText(26);
                menuActions[index++] = 31;
            } else {
                if (!soundOn) {
                    items[index] = new StringBuffer().append(getText(11)).append(" ").append(getText(14)).toString();
                } else {
                    items[index] = soundMode == 1 ? getText(12) : getText(13);
                }
                menuActions[index++] = 6;
                // labels holds four strings per language, and the first of each group names the
                // language here.
                items[index] = labels[languageIndex << 2];
                menuActions[index++] = 2;
                // Bit 1 of slot 11 is the setting that action 57 toggles: text 57 is shown when it
                // is set and text 14 when it is clear.
                int flags = loadValue(11);
                items[index] = new StringBuffer().append(getText(56)).append(" ").toString();
                if ((flags & 2) != 0) {
                    items[index] = new StringBuffer().append(items[index]).append(getText(57)).toString();
                } else {
                    items[index] = new StringBuffer().append(items[index]).append(getText(14)).toString();
                }
                menuActions[index++] = 57;
                if (loadValue(12) != -1) {
                    items[index] = getText(58);
                    menuActions[index++] = 58;
                }
            }
            selectMenuAction(menuSelection);
            // Options start on menuSelection. The difficulty menu starts on the saved difficulty:
            // slot 5 for quick races, slot 4 otherwise.
            int initial = lastScreen == 8 ? menuSelection : lastScreen == 64 ? loadValue(5) : loadValue(4);
            setMenu(frameSize >> 1, topMargin + (frameSize >> 1), screenWidth - frameSize,
                    screenHeight - topMargin - frameSize - bottomBarHeight, items, 3, -1, 0, 4, 1, initial, 1, null, null,
                    true);
            setSoftKeys(3, 5, -1, false);
        } else if (screen != 52 && screen != 54) {
            if (screen == 53) {
                playSound(0);
                // Cup list: loads the medal and unlock state from slots 23-28 and, after a winning
                // cup race, awards the medal and unlocks cups.
                iconImage = loadImage("MI");
                rowImage = loadImage("G");
                medalImage = loadImage("PU");
                points = loadValue(23);
                goldMask = loadValue(24);
                silverMask = loadValue(25);
                bronzeMask = loadValue(26);
                this.unlockedCups = loadValue(27);
                cupSeeds = new byte[cupEvents.length];
                for (int n = 0; n < cupSeeds.length; n++) {
                    // Bits 16-23 of slot 100+n hold cup n's seed, written by resetGameData.
                    cupSeeds[n] = (byte) (loadValue(100 + n) >> 16);
                }
                medalRowHeight = (fontHeight << 1) + 6;
                medalRowY = statBarY + barHeight;
                int listHeight = frameHeight - frameSize - barHeight - medalRowHeight - rowPad;
                itemWidth = screenWidth - frameSize;
                itemHeight = rowImage != null ? rowImage.getHeight() : 14;
                // Each row is itemHeight plus a 2 pixel gap; the +2 in the space lets the last row
                // drop its gap.
                visibleRows = (listHeight + 2) / (itemHeight + 2);
                selectedItem = (byte) loadValue(28);
                firstRow = 0;
                int allCupsDone = 0;
                // A win upgrades the selected cup's medal. Each medal first held adds to score
                // (5000, 2000 or 1000), and a higher medal clears the lower bits, so a cup holds
                // at most one medal bit.
                if (celebrate) {
                    int bit = 1 << selectedItem;
                    switch (medal) {
                        case 1:
                            if ((goldMask & bit) == 0) {
                                goldMask += bit;
                                score += 5000;
                            }
                            if ((silverMask & bit) != 0) {
                                silverMask -= bit;
                            }
                            if ((bronzeMask & bit) != 0) {
                                bronzeMask -= bit;
                            }
                            break;
                        case 2:
                            if ((goldMask & bit) == 0 && (silverMask & bit) == 0) {
                                silverMask += bit;
                                score += 2000;
                            }
                            if ((bronzeMask & bit) != 0) {
                                bronzeMask -= bit;
                            }
                            break;
                        case 3:
                            if ((goldMask & bit) == 0 && (silverMask & bit) == 0 && (bronzeMask & bit) == 0) {
                                bronzeMask += bit;
                                score += 1000;
                            }
                            break;
                        default:
                            break;
                    }
                }
                this.goldCount = 0;
                this.silverCount = 0;
                bronzeCount = 0;
                // Counts run over all 30 cups.
                for (byte n = 0; n < cupEvents.length; n++) {
                    if ((goldMask & 1 << n) != 0) {
                        this.goldCount++;
                    }
                    if ((silverMask & 1 << n) != 0) {
                        this.silverCount++;
                    }
                    if ((bronzeMask & 1 << n) != 0) {
                        bronzeCount++;
                    }
                }
                if (celebrate) {
                    // unlock every cup whose cost and medal requirements are met
                    int unlocking = 1;
                    while (unlocking != 0) {
                        if (this.unlockedCups < cupEvents.length) {
                            if (points >= cupCost[this.unlockedCups]) {
                                int gold = this.goldCount;
                                int silver = this.silverCount;
                                // Missing bronze medals are covered by silver, then gold, and
                                // missing silver by gold. Needing 0 gold, 2 silver and 1 bronze
                                // while holding 0, 1 and 2: bronze is covered, silver is one short
                                // and takes a gold, leaving -1 gold, so the cup stays locked.
                                int bronzeLeft = bronzeCount - (cupMedalsNeeded[this.unlockedCups] >> 16);
                                if (bronzeLeft < 0) {
                                    silver += bronzeLeft;
                                    if (silver < 0) {
                                        gold += silver;
                                        silver = 0;
                                    }
                                }
                                int silverLeft = silver - (cupMedalsNeeded[this.unlockedCups] >> 8 & 0xff);
                                if (silverLeft < 0) {
                                    gold += silverLeft;
                                }
                                if (gold - (cupMedalsNeeded[this.unlockedCups] & 0xff) < 0) {
                                    unlocking = 0;
                                }
                            } else {
                                unlocking = 0;
                            }
                            if (unlocking != 0) {
                                // The cost is paid from points as each cup unlocks, so one visit
                                // can open several cups.
                                points -= cupCost[this.unlockedCups];
                                this.unlockedCups++;
                            }
                            continue;
                        }
                        // unlockedCups one past the cup count marks the series finished. The
                        // reward fires only while slot 29 is still -1.
                        if (this.unlockedCups > cupEvents.length) {
                            allCupsDone = 1;
                            if (allCupsDone != 0 && loadValue(29) != -1) {
                                allCupsDone = 0;
                            }
                            break;
                        }
                        // With all cups open, a gold on the last cup pushes unlockedCups one
                        // further, to 31.
                        if ((goldMask & 1 << cupEvents.length - 1) == 0) {
                            break;
                        }
                        this.unlockedCups++;
                    }
                    // After a win the selection moves on to the next cup if that cup is open.
                    if (selectedItem + 1 < this.unlockedCups && selectedItem < cupEvents.length - 1) {
                        selectedItem++;
                    }
                    if (selectedItem < firstRow) {
                        firstRow = selectedItem;
                    }
                    if (selectedItem >= firstRow + visibleRows) {
                        firstRow = (byte) (selectedItem - visibleRows + 1);
                    }
                    if (firstRow < 0) {
                        firstRow = 0;
                    } else if (firstRow + visibleRows > cupEvents.length) {
                        firstRow = (byte) (cupEvents.length - visibleRows);
                    }
                    saveState();
                    celebrate = false;
                }
                listX = frameSize >> 1;
                // Half the free space becomes the margin above the list. The progress bar and
                // medal row move down by half that margin, and the list starts below the medal
                // row.
                listY = listHeight - 2 + rowPad - visibleRows * (itemHeight + 2) >> 1;
                statBarY += listY >> 1;
                medalRowY += listY >> 1;
                listY += medalRowY + medalRowHeight;
                bottomScroll.configure(getHintText(cupEvents[selectedItem], true, false), 0, infoY + 2, screenWidth,
                        footerHeight, 0, -1, 0, true);
                setSoftKeys(3, 5, -1, false);
                // Three cups start open (resetGameData writes 3), so progress counts the unlocks
                // beyond those out of 28: 17 open gives 50%, and 31 gives 100%.
                progressPercent = (this.unlockedCups - 3) * 100 / 28;
                if (progressPercent < 0) {
                    progressPercent = 0;
                } else if (progressPercent > 100) {
                    progressPercent = 100;
                }
                // Completion popup: slot 29 = 0 enables the main-menu entry with action 54, and
                // menuSelection 54 highlights it after the popup's ok.
                if (allCupsDone != 0) {
                    String message = replaceTag(getText(48), getText(52));
                    saveValue(29, 0);
                    menuSelection = 54;
                    String fullMessage = new StringBuffer().append(message).append("\\N")
                            .append(replaceTag(getText(49), getText(53))).toString();
                    saveState();
                    celebrate = true;
                    showPopup(fullMessage, getText(3), "", 8, -1, true);
                }
            } else if (screen == 55) {
                playSound(0);
                this.selectedCar = (byte) loadValue(12);
                byte car = this.selectedCar;
                if (this.selectedCar == -1) {
                    car = 0;
                }
                carImages = new Image[CAR_IDS.length];
                // All car images load only when the player may choose: no saved car yet, or a
                // quick race.
                if (this.selectedCar == -1 || lastScreen == 64) {
                    for (byte n = 0; n < carImages.length; n++) {
                        carImages[n] = loadImage(new StringBuffer().append("PI0").append(CAR_IDS[n]).toString());
                    }
                }
                carPortraits = loadImage("PP");
                if (carImages[car] == null) {
                    carImages[car] = loadImage(new StringBuffer().append("PI0").append(CAR_IDS[car]).toString());
                }
                int pad = frameSize < 16 ? 4 : 3;
                frameY = topMargin + pad;
                frameHeight = screenHeight - bottomBarHeight - frameY - pad;
                // Each of the four stat bars takes barHeight plus 3 pixels on screens taller than
                // 160, otherwise plus 1.
                int statStep = barHeight + (screenHeight > 160 ? 3 : 1);
                statBarY = screenHeight - bottomBarHeight - (frameSize == 16 ? 7 : 6) - (statStep << 2);
                int titleHeight = lineHeight + 2;
                int gridSpace = frameHeight - (frameSize == 2 ? -2 : frameSize >> 1) - rowPad - titleHeight - (statStep << 2);
                itemWidth = carImages[car].getWidth();
                itemHeight = carImages[car].getHeight();
                // The portrait strip holds 8 equal frames side by side.
                portraitWidth = carPortraits != null ? carPortraits.getWidth() / 8 : itemWidth;
                portraitHeight = carPortraits != null ? carPortraits.getHeight() : itemHeight;
                int labelWidth = 0;
                for (int n = 0; n < 4; n++) {
                    int width = measureText(getText(41 + n), 0, false);
                    if (width > labelWidth) {
                        labelWidth = width;
                    }
                }
                // The car grid starts at 7/16 of the width, but far enough right for the portrait
                // and far enough left for the longest stat label.
                gridX = screenWidth * 7 >> 4;
                int minX = frameSize + portraitWidth;
                if (minX > gridX) {
                    gridX = minX;
                }
                int maxX = screenWidth - (frameSize >> 1) - labelWidth - 2;
                if (maxX < gridX) {
                    gridX = maxX;
                }
                // Width of a 6-cell stat bar: six cells of 6, five gaps and a 1 pixel border each
                // side, 43 pixels.
                int statBarWidth = 6 * 6 + 5 + (1 << 1);
                // Cars are spaced 9/8 of an image apart. carRows rounds up, so 8 cars at 3 per row
                // need 3 rows.
                carsPerRow = (byte) ((screenWidth - 3 * (frameSize >> 1) - gridX) / (itemWidth + (itemWidth >> 3)));
                listX = gridX + (itemWidth >> 2);
                int rowStep = itemHeight + (itemHeight >> 3);
                carRows = (byte) (CAR_IDS.length / carsPerRow);
                if (CAR_IDS.length % carsPerRow != 0) {
                    carRows++;
                }
                visibleRows = (byte) (gridSpace / rowStep);
                if (visibleRows > carRows) {
                    visibleRows = carRows;
                }
                gridHeight = visibleRows * rowStep - (itemWidth >> 3) + rowPad;
                gridY = frameY + titleHeight + (statBarY - frameY - titleHeight - gridHeight >> 1);
                listY = gridY + (rowPad >> 1);
                carNameY = frameY + (frameSize >> 1) + (gridY - frameY - (frameSize >> 1) - titleHeight >> 1);
                statBarY = gridY + gridHeight
                        + (screenHeight - bottomBarHeight - (frameSize >> 1) - gridY - gridHeight - (statStep << 2) >> 1);
                portraitX = (frameSize >> 1) + (gridX - (frameSize >> 1) - portraitWidth >> 1);
                portraitY = gridY + (gridHeight - portraitHeight >> 1);
                statBarX = portraitX + (portraitWidth - statBarWidth >> 1);
                selectedItem = car;
                if (this.selectedCar == -1 || lastScreen == 64) {
                    firstRow = 0;
                }
                // The left soft key shows only when a car may be chosen; otherwise the screen just
                // shows the saved car and the score.
                setSoftKeys(this.selectedCar != -1 && lastScreen != 64 ? -1 : 3, 5, -1, false);
            } else if (screen == 58) {
                // Reset entry. When there is a score, a popup first offers to save it: ok leads to
                // name entry, after which screen 21 resets. Back reloads this screen with gameType
                // already 58, which resets at once and returns to the options menu.
                if (gameType != screen && score > 0) {
                    gameType = screen;
                    showPopup(getText(149), getText(1), getText(2), 29, 58, true);
                } else {
                    resetGameData();
                    setScreen(9);
                }
            } else if (screen == 13) {
                setSoftKeys(-1, 5, -1, false);
                menuScroll.start(getText(200), textMargin, topMargin, screenWidth - (textMargin << 1),
                        screenHeight - topMargin - bottomBarHeight, 16, 0, 1, 0);
            } else if (screen == 14) {
                setSoftKeys(-1, 5, -1, false);
                // Text 201 gets a blank line where its <V> tag is.
                String s = replaceTag(getText(201), "\\N\\N");
                menuScroll.start(s, textMargin, topMargin, screenWidth - (textMargin << 1),
                        screenHeight - topMargin - bottomBarHeight, 16, 0, 1, 0);
            } else if (screen == 22) {
                // Settings are saved before quitting.
                saveSettings();
                quitApp();
            }
        } else {
            playSound(0);
            iconImage = loadImage("MI");
            int slot = 0;
            // Board 52 takes the valid mini-game modes in natural order, cycling through the 7
            // types until 14 are chosen; board 54 reads its shuffled list from slots 78-91.
            this.miniGameIds = new byte[14];
            if (screen == 52) {
                boardIds = boardSlots;
                byte filled = 0;
                byte game = 0;
                while (filled < 14) {
                    if (MiniGameScreen.isValidMode(game)) {
                        byte target = filled;
                        filled++;
                        this.miniGameIds[target] = game;
                    }
                    game = (byte) ((byte) (game + 1) % 7);
                }
                // Nodes shake for 100 painted rows on board 52 and 200 on board 54.
                shakeTimer = 100;
            } else {
                shakeTimer = 200;
                slot = 1;
                boardIds = new byte[boardSlots.length][boardSlots[0].length];
                byte[] shuffled = new byte[19];
                for (byte n = 0; n < shuffled.length; n++) {
                    shuffled[n] = (byte) loadValue(30 + n);
                }
                for (byte n = 0; n < 14; n++) {
                    this.miniGameIds[n] = (byte) loadValue(78 + n);
                }
                byte next = 0;
                for (byte row = 0; row < boardIds.length; row++) {
                    for (byte col = 0; col < boardIds[0].length; col++) {
                        // Board 54 keeps empty cells (40), mini-game cells (24 and up) and fixed
                        // races (4 and below) in place. The remaining cells take the shuffled list
                        // saved by resetGameData, in the same row order.
                        if (boardSlots[row][col] == 40) {
                            boardIds[row][col] = 40;
                        } else if (boardSlots[row][col] >= 24) {
                            boardIds[row][col] = boardSlots[row][col];
                        } else if (boardSlots[row][col] <= 4) {
                            boardIds[row][col] = boardSlots[row][col];
                        } else {
                            byte pick = next;
                            next++;
                            boardIds[row][col] = shuffled[pick];
                        }
                    }
                }
            }
            nodeSeeds = new byte[boardSlots.length][boardSlots[0].length];
            raceSeed = 0;
            for (byte row = 0; row < boardIds.length; row++) {
                for (byte col = 0; col < boardIds[0].length; col++) {
                    if (boardIds[row][col] < 24) {
                        // raceSeed is only a counter here: the k-th race node in row order reads
                        // slot 100 + k.
                        int seed = loadValue(100 + raceSeed++);
                        if (screen == 54) {
                            seed >>= 8;
                        }
                        nodeSeeds[row][col] = (byte) (seed & 0xff);
                    }
                }
            }
            // Board 52 uses slots 14, 16, 18 and 20, and board 54 the next slot of each.
            currentNode = (byte) loadValue(14 + slot);
            selectedItem = (byte) loadValue(16 + slot);
            // The view starts at the car's row; currentNode -1 gives row 0, since -1 / 3 is 0 in
            // Java.
            firstRow = (byte) (currentNode / 3);
            if (firstRow < 0) {
                firstRow = 0;
            } else if (firstRow + visibleRows >= boardIds.length) {
                firstRow = (byte) (boardIds.length - visibleRows);
            }
            completedNodes = new boolean[boardSlots.length * boardSlots[0].length];
            int lowBits = loadValue(18 + slot);
            int highBits = loadValue(20 + slot);
            // 24 nodes per mask: nodes 0-23 in the low slot and 24-47 in the high one.
            int half = completedNodes.length >> 1;
            for (int n = 0; n < half; n++) {
                if ((lowBits & 1 << n) != 0) {
                    completedNodes[n] = true;
                }
            }
            for (int n = half; n < completedNodes.length; n++) {
                if ((highBits & 1 << n - half) != 0) {
                    completedNodes[n] = true;
                }
            }
            itemWidth = carImages[this.selectedCar].getWidth();
            itemHeight = carImages[this.selectedCar].getHeight();
            int boardHeight = frameHeight - frameSize - barHeight - 2;
            // Each board row takes one and a half node heights.
            visibleRows = boardHeight / (itemHeight * 3 >> 1);
            boolean allDone = false;
            // Returning from a won node: mark it done, check whether every non-empty cell is done,
            // and move the car there.
            if (celebrate) {
                celebrate = false;
                completedNodes[selectedItem] = true;
                allDone = true;
                for (int n = 0; n < completedNodes.length; n++) {
                    if (boardIds[n / 3][n % 3] != 40) {
                        allDone &= completedNodes[n];
                    }
                }
                // The completion reward fires once: afterwards slot 22 (board 52) or 92 (board 54)
                // no longer holds -1.
                if (allDone) {
                    if (screen == 52) {
                        if (loadValue(22) != -1) {
                            allDone = false;
                        }
                    } else if (loadValue(92) != -1) {
                        allDone = false;
                    }
                }
                // If exactly one link leaves the won node, its target is preselected. With
                // several, selectedItem -1 makes the player choose.
                byte nextNode = -1;
                byte linkCount = 0;
                for (byte n = 0; n < linkFrom.length; n++) {
                    if (linkFrom[n] == selectedItem) {
                        nextNode = linkTo[n];
                        linkCount++;
                    }
                }
                currentNode = selectedItem;
                if (linkCount == 1) {
                    selectedItem = nextNode;
                } else {
                    selectedItem = -1;
                }
                // Node 46 has no outgoing link; reaching it starts the board again from node 1
                // with no current node.
                if (currentNode == 46) {
                    currentNode = -1;
                    selectedItem = 1;
                    firstRow = 0;
                }
                saveState();
            }
            // Three columns with a node-width gap between them span five node widths, centered.
            listX = screenWidth - itemWidth * 5 >> 1;
            listY = (boardHeight - visibleRows * (itemHeight * 3 >> 1) >> 1) + (frameSize < 16 ? 2 : 0);
            statBarY += (listY >> 1) - 1;
            listY += statBarY + barHeight;
            String s;
            if (selectedItem != -1) {
                s = getHintText(boardIds[selectedItem / 3][selectedItem % 3], false, false);
            } else {
                s = getText(29);
            }
            bottomScroll.configure(s, 0, infoY + 2, screenWidth, lineHeight, 0, -1, 0, true);
            setSoftKeys(3, 5, -1, false);
            int doneCount = 0;
            for (int n = 0; n < completedNodes.length; n++) {
                if (completedNodes[n]) {
                    doneCount++;
                }
            }
            // Ten of the 48 cells are empty (40), so progress is counted over the 38 real nodes:
            // 19 done gives 50%.
            progressPercent = doneCount * 100 / (completedNodes.length - 10);
            if (progressPercent < 0) {
                progressPercent = 0;
            } else if (progressPercent > 100) {
                progressPercent = 100;
            }
            if (allDone) {
                // Completing board 52 unlocks the cups (slot 22 = 0, highlighted through
                // menuSelection 53). Completing board 54 sets slot 92 and highlights board 54
                // itself.
                String message = replaceTag(getText(48), screen == 52 ? getText(51) : getText(53));
                if (screen == 52) {
                    String unlocked = getText(52);
                    saveValue(22, 0);
                    menuSelection = 53;
                    message = new StringBuffer().append(message).append("\\N").append(replaceTag(getText(49), unlocked))
                            .toString();
                } else {
                    saveValue(92, 0);
                    menuSelection = screen;
                }
                saveState();
                celebrate = true;
                showPopup(message, getText(3), "", 8, -1, true);
            }
        }
        ready = true;
    }

    public void stopSound() {
        if (currentSound != -1) {
            songs[currentSound].stop();
            currentSound = -1;
        }
    }

    /**
     * Tracks play only when soundOn is set and soundMode is 1. Asking for the track already
     * playing keeps it running, so screens can request it on every entry. Tracks 0, 3 and 4 loop
     * (-1); the others play once.
     */
    public void playSound(int soundId) {
        if (soundId == this.currentSound && soundId != -1) {
            return;
        }
        stopSound();
        if (this.currentSound == -1 && soundMode == 1 && soundId != -1 && soundOn) {
            if (soundId != 0 && soundId != 3 && soundId != 4) {
                songs[soundId].play(1);
            } else {
                songs[soundId].play(-1);
            }
            this.currentSound = soundId;
        }
    }

    /**
     * Writes the progress of the current screen: the board fields for 52 and 54, the cup fields
     * for any other screen, then the score and saveSettings.
     */
    private void saveState() {
        if (screen != 52 && screen != 54) {
            saveValue(28, selectedItem);
            saveValue(23, points);
            saveValue(24, goldMask);
            saveValue(25, silverMask);
            saveValue(26, bronzeMask);
            saveValue(27, unlockedCups);
        } else {
            int slot = 0;
            if (screen == 54) {
                slot = 1;
            }
            saveValue(14 + slot, currentNode);
            saveValue(16 + slot, selectedItem);
            int lowBits = 0;
            int highBits = 0;
            int half = completedNodes.length >> 1;
            for (int n = 0; n < half; n++) {
                if (completedNodes[n]) {
                    // Each node sets its own bit once, so adding equals OR-ing.
                    lowBits += 1 << n;
                }
            }
            for (int n = half; n < completedNodes.length; n++) {
                if (completedNodes[n]) {
                    highBits += 1 << n - half;
                }
            }
            saveValue(18 + slot, lowBits);
            saveValue(20 + slot, highBits);
        }
        saveValue(13, score);
        saveSettings();
    }

    /**
     * After an interruption, a running race or mini-game comes back paused in menu 19.
     */
    public void onResume() {
        clearKeys();
        if (screen == 11 || screen == 50) {
            showRaceMenu();
        }
    }

    /**
     * The music stops for the race, the mini-game and the pause menu.
     */
    public void onPause() {
        if (screen == 11 || screen == 50 || screen == 19) {
            stopSound();
        }
    }

    public void setTitle(String s) {}

    public void onStart() {}

    /**
     * Replaces the first "<V>" in s with value, or returns s unchanged when there is no tag.
     * "WIN <V> LAPS" with "3" gives "WIN 3 LAPS".
     */
    private String replaceTag(String s, String value) {
        String result = "";
        int tagPos = s.indexOf("<V>");
        if (tagPos != -1) {
            result = s.substring(0, tagPos);
            result = new StringBuffer().append(result).append(value).toString();
            tagPos += 3;
            if (tagPos < s.length()) {
                result = new StringBuffer().append(result).append(s.substring(tagPos)).toString();
            }
        } else {
            result = s;
        }
        return result;
    }

    /**
     * Builds the text that describes an event, for footers (single line) and the goal screen
     * (multiline, with \N between parts). It is made of the base text, a target line with unit or
     * the cup's three medal thresholds, the speed limits for event 23, and text 148 for
     * tie-sensitive events. For event 22 it also sets eventParam.
     */
    private String getHintText(byte event, boolean cup, boolean multiline) {
        int target = 0;
        String unit = null;
        int noTie = 0;
        // Events 21, 13 and 19, plus 22, 5 and 7 below and cup events with default thresholds
        // other than 17 and 9, end with text 148. These are the events tick applies its tie rule
        // to.
        if (event == 21 || event == 13 || event == 19) {
            noTie = 1;
        }
        String text;
        if (event >= 24) {
            // Mini-game events use the text of their assigned mode: event 26 shows text 84 +
            // miniGameIds[2].
            text = getText(84 + miniGameIds[event - 24]);
        } else if (event <= 4) {
            text = getText(60);
            unit = new StringBuffer().append(". ").append(getText(130)).toString();
            if (!cup) {
                target = event;
            }
        } else {
            text = getText(60 + event);
            if (event == 22) {
                noTie = 1;
                unit = new StringBuffer().append(" ").append(getText(30)).toString();
                if (!cup) {
                    target = 18;
                    // Outside cups event 22 shows 25 in its text, the same eventParam startRound
                    // uses.
                    eventParam = 25;
                } else {
                    eventParam = cupThresholds[selectedItem] >> 24;
                }
                text = replaceTag(text, String.valueOf(eventParam));
            } else if (event == 5) {
                noTie = 1;
                unit = new StringBuffer().append("% ").append(getText(131)).toString();
                if (!cup) {
                    target = 50;
                }
            } else if (event == 6) {
                unit = new StringBuffer().append(" ").append(getText(132)).toString();
                if (!cup) {
                    // With 8 cars the board target is 8 - 1 - 2 = 5.
                    target = (CAR_IDS.length < 1 ? 1 : CAR_IDS.length) - 1 - 2;
                }
            } else if (event == 7) {
                noTie = 1;
                unit = new StringBuffer().append(" ").append(getText(30)).toString();
                if (!cup) {
                    target = 10;
                }
            } else if (event == 10) {
                // reversed is 1 unless a cup's top threshold byte is set; it picks text 135 over
                // 136 inside text 134.
                int reversed = cup && cupThresholds[selectedItem] >> 24 != 0 ? 0 : 1;
                unit = new StringBuffer().append("% ").append(replaceTag(getText(134), getText(reversed != 0 ? 135 : 136)))
                        .toString();
                if (!cup) {
                    target = 60;
                }
            } else if (event == 18) {
                unit = new StringBuffer().append(" ").append(getText(137)).toString();
                if (!cup) {
                    target = 10;
                }
            }
        }
        String separator = multiline ? "\\N" : " ";
        // Event 23 lists two speed limits for the chosen car from KartRace.speedBandLimit.
        if (event == 23) {
            String speeds = new StringBuffer().append(text).append(separator).append(getText(138)).append(separator)
                    .append(KartRace.speedBandLimit(true, selectedCar)).append(" KM/H").toString();
            text = new StringBuffer().append(speeds).append(separator).append(getText(139)).append(separator)
                    .append(KartRace.speedBandLimit(false, selectedCar)).append(" KM/H.").toString();
        }
        if (cup) {
            int gold;
            int silver;
            int bronze;
            // Events without a unit of their own get the default thresholds 75, 60 and 45 as
            // percentages in cups.
            if (unit == null) {
                gold = 75;
                silver = 60;
                bronze = 45;
                unit = new StringBuffer().append("% ").append(getText(131)).toString();
                if (event != 17 && event != 9) {
                    noTie = 1;
                }
            } else {
                gold = cupThresholds[selectedItem] & 0xff;
                silver = cupThresholds[selectedItem] >> 8 & 0xff;
                bronze = cupThresholds[selectedItem] >> 16 & 0xff;
                // Event 6 thresholds are counted from the back, as in computeGoalText.
                if (event == 6) {
                    int last = (CAR_IDS.length < 1 ? 1 : CAR_IDS.length) - 1;
                    gold = last - gold;
                    silver = last - silver;
                    bronze = last - bronze;
                }
            }
            // Result: text, text 129, then the gold, silver and bronze thresholds, each with its
            // unit, joined by commas and the separator.
            String header = new StringBuffer().append(text).append(separator).append(getText(129)).append(separator)
                    .toString();
            String goldLine = new StringBuffer().append(header).append(getText(31)).append(" ").append(gold).append(unit)
                    .append(",").append(separator).toString();
            String silverLine = new StringBuffer().append(goldLine).append(getText(32)).append(" ").append(silver)
                    .append(unit).append(",").append(separator).toString();
            text = new StringBuffer().append(silverLine).append(getText(33)).append(" ").append(bronze).append(unit)
                    .append(".").toString();
        } else if (unit != null) {
            String header = new StringBuffer().append(text).append(separator).append(getText(129)).append(separator)
                    .toString();
            text = new StringBuffer().append(header).append(target).append(unit).append(".").toString();
        }
        if (noTie != 0) {
            text = new StringBuffer().append(text).append(separator).append(getText(148)).toString();
        }
        return text;
    }

    /**
     * Restores a fresh career: default slot values, a new shuffle of board 54's events and
     * mini-games, and new race seeds for every board node and cup.
     */
    private void resetGameData() {
        // Difficulty 1 for both menus, flags 3 in slot 11, no car (-1) and score 0.
        saveValue(4, 1);
        saveValue(5, 1);
        saveValue(131, 0);
        saveValue(11, 3);
        saveValue(12, -1);
        saveValue(13, 0);
        int lastCar = CAR_IDS.length - 1;
        // Start positions (slots 96-99) begin at the last grid index, and stored tracks (93-95) at
        // -1 for a random pick.
        saveValue(99, lastCar);
        // Slots 22, 29 and 92 stay -1 until board 52, the cups or board 54 are completed.
        saveValue(92, -1);
        saveValue(16, 1);
        saveValue(14, -1);
        saveValue(18, 0);
        saveValue(20, 0);
        saveValue(93, -1);
        saveValue(96, lastCar);
        saveValue(22, -1);
        saveValue(23, 0);
        saveValue(24, 0);
        saveValue(25, 0);
        saveValue(26, 0);
        // Three cups open, cup 0 selected, no points and no medals.
        saveValue(27, 3);
        saveValue(28, 0);
        saveValue(95, -1);
        saveValue(98, lastCar);
        saveValue(29, -1);
        // Board 54's slots: node 1 selected, no current node, no completed nodes; board 52's are
        // set above.
        saveValue(17, 1);
        saveValue(15, -1);
        saveValue(19, 0);
        saveValue(21, 0);
        saveValue(94, -1);
        saveValue(97, lastCar);
        byte count = 0;
        boardIds = new byte[boardSlots.length][boardSlots[0].length];
        byte[] shuffled = new byte[19];
        this.miniGameIds = new byte[14];
        // Collects the 19 event ids between 5 and 23 in row order; setScreen refills those same
        // cells in the same order.
        for (byte row = 0; row < boardSlots.length; row++) {
            for (byte col = 0; col < boardSlots[0].length; col++) {
                if (boardSlots[row][col] > 4 && boardSlots[row][col] < 24) {
                    byte target = count;
                    count++;
                    shuffled[target] = boardSlots[row][col];
                }
            }
        }
        byte game = 0;
        byte filled = 0;
        while (filled < 14) {
            if (MiniGameScreen.isValidMode(game)) {
                byte target = filled;
                filled++;
                this.miniGameIds[target] = game;
            }
            game = (byte) ((byte) (game + 1) % 7);
        }
        // Forty swaps of different positions; equal picks are retried.
        for (byte n = 0; n < 40; n++) {
            int first = random(count);
            int second = random(count);
            if (first == second) {
                n--;
            } else {
                byte kept = shuffled[first];
                shuffled[first] = shuffled[second];
                shuffled[second] = kept;
            }
        }
        // Swaps stay within the first seven and within the last seven mini-games, so each half
        // keeps its set of modes; tick runs entries above index 6 at level 1.
        for (byte n = 0; n < 10; n++) {
            int first = random(7);
            int second = random(7);
            byte kept = this.miniGameIds[first];
            this.miniGameIds[first] = this.miniGameIds[second];
            this.miniGameIds[second] = kept;
            int third = random(7) + 7;
            int fourth = random(7) + 7;
            byte keptLate = this.miniGameIds[third];
            this.miniGameIds[third] = this.miniGameIds[fourth];
            this.miniGameIds[fourth] = keptLate;
        }
        for (byte n = 0; n < shuffled.length; n++) {
            saveValue(30 + n, shuffled[n]);
        }
        for (byte n = 0; n < 14; n++) {
            saveValue(78 + n, this.miniGameIds[n]);
        }
        int[] seeds = new int[cupEvents.length];
        this.raceSeed = 0;
        while (this.raceSeed < seeds.length) {
            seeds[this.raceSeed] = 0;
            this.raceSeed++;
        }
        this.raceSeed = 0;
        byte shuffledIndex = 0;
        // Each board node with an id below 24 gets one packed seed, walked in row order. Bits 0-7
        // are for board 52, which keeps its fixed events. Bits 8-15 are for board 54, whose ids
        // 5-23 come from the shuffled list in the same order setScreen reads them. The 24 such
        // nodes must fit in the cupEvents.length entries of seeds.
        for (byte row = 0; row < boardSlots.length; row++) {
            for (byte col = 0; col < boardSlots[0].length; col++) {
                if (boardSlots[row][col] < 24) {
                    seeds[this.raceSeed] = randomRaceSeed(boardSlots[row][col]);
                    if (boardSlots[row][col] > 4) {
                        int slot = this.raceSeed;
                        this.raceSeed = slot + 1;
                        byte pick = shuffledIndex;
                        shuffledIndex++;
                        seeds[slot] += randomRaceSeed(shuffled[pick]) << 8;
                    } else {
                        int slot = this.raceSeed;
                        this.raceSeed = slot + 1;
                        seeds[slot] += randomRaceSeed(4) << 8;
                    }
                }
            }
        }
        this.raceSeed = 0;
        // Bits 16-23 of entry n are the seed of cup n, read back by setScreen(53) as cupSeeds.
        while (this.raceSeed < cupEvents.length) {
            seeds[this.raceSeed] += randomRaceSeed(cupEvents[this.raceSeed]) << 16;
            this.raceSeed++;
        }
        this.raceSeed = 0;
        while (this.raceSeed < seeds.length) {
            saveValue(100 + this.raceSeed, seeds[this.raceSeed]);
            this.raceSeed++;
        }
        saveSettings();
    }

    /**
     * Picks a seed for an event from a fixed list for events 5, 6, 7, 9, 13, 16, 18 and 23 (18
     * shares 7's list), otherwise 0 to 24. The value goes into bits 0-7 of the race seed that
     * startRound passes on.
     */
    private int randomRaceSeed(int event) {
        byte[] event5Tracks = {2, 3, 5, 8, 11, 12, 13, 18, 23};
        byte[] event6Tracks = {3, 5, 11, 23};
        byte[] event7Tracks = {0, 1, 10, 11, 14, 21, 22};
        byte[] event9Tracks = {3, 4, 5, 11, 16, 17};
        byte[] event13Tracks = {3, 4, 5, 13, 17, 18, 23, 24};
        byte[] event23Tracks = {2, 3, 4, 5, 11, 12, 13, 16, 17, 19, 23};
        byte[] event16Tracks = {0, 1, 2, 3, 4};
        byte[] choices;
        switch (event) {
            case 5:
                choices = event5Tracks;
                break;
            case 6:
                choices = event6Tracks;
                break;
            case 7:
            case 18:
                choices = event7Tracks;
                break;
            case 9:
                choices = event9Tracks;
                break;
            case 13:
                choices = event13Tracks;
                break;
            case 16:
                choices = event16Tracks;
                break;
            case 23:
                choices = event23Tracks;
                break;
            default:
                return random(25);
        }
        return choices[random(choices.length)];
    }

    /**
     * Per-frame logic for the current screen. The first chain handles race, mini-game, menus and
     * start-up; label l1 lets the main menu leave it early. The second chain, run after it,
     * handles boards, cups, car select, text pages and popups, so a screen switched in the first
     * chain can also run there in the same tick.
     */
    public void tick() {
        frameCounter++;
        l1: {
            if (screen == 50) {
                // When update returns false, pending keys are cleared.
                if (!miniGame.update()) {
                    clearKeys();
                }
                // State 2 is a win and 4 a loss; either ends the mini-game with the result panel.
                if (miniGame.state == 2 || miniGame.state == 4) {
                    celebrate = miniGame.state == 2;
                    if (celebrate) {
                        // A mini-game win adds 1000 points and saves the score at once.
                        score += 1000;
                        saveValue(13, score);
                    }
                    showResult();
                    return;
                }
                if (keyRightSoft) {
                    clearKeys();
                    showRaceMenu();
                    return;
                }
            } else if (screen == 64) {
                // hud.loadStep is called every tick until it reports done. Meanwhile stepCounter
                // drives the loading bar.
                if (!hud.loadStep(resumeRace, raceSeed & 0xff, raceSeed >> 8 == 1, raceLength, opponentSkill,
                        this.eventParam, laps, playerSlot, racers, trackIndex, eventMode, screenWidth, screenHeight)) {
                    stepCounter++;
                } else {
                    setScreen(11);
                }
            } else if (screen == 11) {
                if (keyRightSoft) {
                    clearKeys();
                    showRaceMenu();
                    return;
                }
                hud.update();
                // Race state from the hud: 3 ends without a result, 4 means finished.
                int raceState = hud.readValue(21, 0);
                if (raceState == 3) {
                    celebrate = false;
                    showResult();
                } else if (raceState == 4) {
                    int position = hud.readValue(2, playerSlot);
                    int finishers = hud.readValue(20, 0);
                    boolean tieMatters = false;
                    tieLost = false;
                    celebrate = false;
                    int mode;
                    if (gameType != 52 && gameType != 54) {
                        // Cups: earned points join the pool, then the event's result is measured
                        // against the thresholds for a medal, 1 gold, 2 silver or 3 bronze.
                        if (gameType == 53) {
                            mode = 2;
                            int percent = hud.readValue(6, playerSlot);
                            int earned = hud.readValue(8, playerSlot);
                            points += earned;
                            saveValue(23, points);
                            int gold;
                            int silver;
                            int bronze;
                            if (cupThresholds[this.selectedItem] == -1) {
                                gold = 75;
                                silver = 60;
                                bronze = 45;
                            } else {
                                gold = cupThresholds[this.selectedItem] & 0xff;
                                silver = cupThresholds[this.selectedItem] >> 8 & 0xff;
                                bronze = cupThresholds[this.selectedItem] >> 16 & 0xff;
                            }
                            medal = 0;
                            int result = -1;
                            int direction = 1;
                            // Event 1 is ranked by place, lower being better.
                            if (eventType == 1) {
                                result = position;
                                direction = -1;
                            } else if (eventType == 6) {
                                result = racers.length - hud.readValue(20, 0);
                            } else if (eventType == 10) {
                                result = hud.readValue(10, playerSlot);
                                if (cupThresholds[this.selectedItem] >> 24 != 0) {
                                    result = 100 - result;
                                }
                            } else if (eventType != 5 && cupThresholds[this.selectedItem] != -1) {
                                if (eventType != 7 && eventType != 22) {
                                    if (eventType == 18) {
                                        result = hud.readValue(11, playerSlot);
                                    }
                                } else {
                                    result = earned;
                                }
                            } else {
                                result = percent;
                            }
                            // A 62% result with 75, 60 and 45 gives medal 2.
                            if (direction * result >= direction * gold) {
                                medal = 1;
                            } else if (direction * result >= direction * silver) {
                                medal = 2;
                            } else if (direction * result >= direction * bronze) {
                                medal = 3;
                            }
                            // For tie-sensitive events, and default-threshold cups other than 17
                            // and 9, a place equal to the finisher count with more than one
                            // finisher cancels the medal and sets tieLost.
                            if (medal != 0 && (eventType == 7 || eventType == 5 || eventType == 22 || eventType == 21
                                    || eventType == 13 || eventType == 19
                                    || cupThresholds[this.selectedItem] == -1 && eventType != 17 && eventType != 9)
                                    && position == finishers && finishers != 1) {
                                medal = 0;
                                tieLost = true;
                            }
                            celebrate = medal != 0;
                        } else {
                            // Quick races have no goal, and celebrate stays false.
                            mode = 3;
                        }
                    } else {
                        // Boards: mode 0 for 52 and 1 for 54, with a success rule per event.
                        mode = gameType == 52 ? 0 : 1;
                        if (eventType == 22) {
                            celebrate = hud.readValue(8, playerSlot) >= 18;
                            tieMatters = true;
                        } else if (eventType <= 4 && eventType >= 1) {
                            celebrate = position <= eventType;
                        } else if (eventType == 5) {
                            celebrate = hud.readValue(6, playerSlot) >= 50;
                            tieMatters = true;
                        } else if (eventType == 6) {
                            // Event 6 succeeds when at most racers.length - 3 cars finish, the
                            // same target computeGoalText shows.
                            celebrate = finishers - 1 <= racers.length - 2 - 1;
                        } else if (eventType == 7) {
                            celebrate = hud.readValue(8, playerSlot) >= 10;
                            tieMatters = true;
                        } else if (eventType == 9) {
                            celebrate = true;
                        } else if (eventType == 10) {
                            celebrate = hud.readValue(10, playerSlot) >= 60;
                        } else if (eventType == 11) {
                            // Events 11 and 12 succeed when the player's hud value 8 or 9 is zero.
                            celebrate = hud.readValue(8, playerSlot) == 0;
                        } else if (eventType == 12) {
                            celebrate = hud.readValue(9, playerSlot) == 0;
                        } else if (eventType == 13) {
                            celebrate = true;
                            tieMatters = true;
                        } else if (eventType == 15) {
                            celebrate = true;
                        } else if (eventType == 17) {
                            celebrate = true;
                        } else if (eventType == 18) {
                            celebrate = hud.readValue(11, playerSlot) >= 10;
                        } else if (eventType == 19) {
                            celebrate = true;
                            tieMatters = true;
                        } else if (eventType == 21) {
                            celebrate = true;
                            tieMatters = true;
                        } else if (eventType == 16) {
                            celebrate = true;
                        } else {
                            celebrate = true;
                        }
                        // | and & bind tighter than &&, so this reads (tieMatters & celebrate) &&
                        // position == finishers && finishers != 1.
                        if (tieMatters & celebrate && position == finishers && finishers != 1) {
                            celebrate = false;
                            tieLost = true;
                        }
                    }
                    // Outside quick races, a new random track is stored for the next race of this
                    // mode and the race score is added.
                    if (gameType != 8) {
                        saveValue(93 + mode, random(4));
                        score += hud.readValue(4, playerSlot);
                        saveValue(13, score);
                    }
                    // The next race of this mode starts at the grid index matching this finishing
                    // place.
                    saveValue(96 + mode, position - 1);
                    String text = "";
                    int[] order = new int[racers.length];
                    int[] scores = new int[racers.length];
                    // Reorders the grid by finishing place. readValue(2, n) is the 1-based place of
                    // grid index n.
                    for (int n = 0; n < racers.length; n++) {
                        int place = hud.readValue(2, n);
                        order[place - 1] = racers[n];
                        scores[place - 1] = hud.readValue(4, n);
                    }
                    // Lists as many places as hud value 20 reports.
                    int count = hud.readValue(20, 0);
                    int extraIndex = 1;
                    for (int n = 0; n < count; n++) {
                        String line = new StringBuffer().append(text).append(String.valueOf(n + 1)).append(". ").toString();
                        // Names come from texts 109-116 by car index; grid entries above index 8
                        // get a running number.
                        String named = new StringBuffer().append(line).append(getText(108 + order[n] % 8 + 1)).toString();
                        if (order[n] > 8) {
                            named = new StringBuffer().append(named).append(" .").append(extraIndex).toString();
                            extraIndex++;
                        }
                        text = new StringBuffer().append(named).append(" / ").append(scores[n]).append("\\N").toString();
                    }
                    // The result list comes next; saveSettings stores the slots written above.
                    showMessage(text);
                    saveSettings();
                }
            } else if (screen == 61) {
                stepCounter++;
                // A phase lasts 7 ticks per line plus 14. With 6 lines (phase 56), lines appear
                // every 8 ticks, the ok hint shows at 56, lines retract from 112 and the screen
                // leaves at 168.
                int length = menuScroll.lines.length;
                int phase = 7 * (length + 2);
                boolean confirm = this.keyLeftSoft;
                if (confirm | keyFire | keySelect) {
                    clearKeys();
                    // A key during the reveal shows every line at once; the left soft key after it
                    // jumps to the exit.
                    if (stepCounter < phase) {
                        stepCounter = phase;
                        menuScroll.targetLine = length;
                    } else if (confirm) {
                        stepCounter = phase * 3;
                    }
                }
                if (stepCounter == phase) {
                    setSoftKeys(3, -1, -1, false);
                }
                if (stepCounter < phase << 1) {
                    if ((stepCounter & 7) == 0 && menuScroll.targetLine < length) {
                        menuScroll.targetLine++;
                    }
                } else if (stepCounter < phase * 3) {
                    if ((stepCounter & 7) == 0 && menuScroll.targetLine > 0) {
                        menuScroll.targetLine--;
                    }
                } else if (stepCounter == phase * 3) {
                    // Other modes move on to the win or lose panel; quick races go back to
                    // gameType through the interstitial.
                    if (gameType != 8) {
                        showResult();
                    } else {
                        pendingChange = true;
                        setScreen(gameType);
                    }
                    return;
                }
                menuScroll.tick();
            } else if (screen == 62) {
                if (celebrate) {
                    // Two firework bursts per tick, from a quarter and three quarters of the
                    // width, just above the top edge.
                    spawnParticles(3 * (screenWidth >> 2), -20, random(15000), 3000 + random(2000));
                    spawnParticles(screenWidth >> 2, -20, random(15000), 3000 + random(2000));
                    updateParticles();
                }
                menuScroll.tick();
                if (this.keyLeftSoft) {
                    clearKeys();
                    pendingChange = true;
                    setScreen(gameType);
                }
            } else if (screen == 59) {
                menuScroll.tick();
                if (keyRightSoft) {
                    clearKeys();
                    // Restores the frame to the menu's size as setMenu computed it, since
                    // startGoal changed frameY and frameHeight.
                    frameY = menuItemsY - 1 - (frameSize >> 1);
                    frameHeight = this.visibleItems * itemSpacing + frameSize;
                    if (this.visibleItems != menuItems.length) {
                        frameY -= itemFontHeight >> 1;
                        frameHeight += itemFontHeight;
                    }
                    setSoftKeys(3, 5, -1, false);
                    screen = 19;
                }
            } else if (screen == 19) {
                updateMenu();
                // The right soft key acts as choosing item 0, which is resume.
                if (keyRightSoft) {
                    clearKeys();
                    menuIndex = 0;
                    keyFire = true;
                }
                if (this.keyLeftSoft || keyFire || keySelect) {
                    clearKeys();
                    if (soundOn && soundMode == 2) {
                        this.acceptSound.play();
                    }
                    switch (menuActions[menuIndex]) {
                        // Resume switches back without setScreen, so nothing is reloaded; track 4
                        // plays for races and 3 for mini-games.
                        case 11:
                        case 50:
                            setSoftKeys(-1, 19, -1, false);
                            playSound(menuActions[menuIndex] == 11 ? 4 : 3);
                            screen = menuActions[menuIndex];
                            break;
                        case 22:
                            // Quit asks first; back returns to this menu without reloading it.
                            showPopup(getText(204), getText(1), getText(2), 22, screen, false);
                            break;
                        case 59:
                            startGoal();
                            break;
                        // Re-entry with resumeRace set, so setScreen keeps the hud and mini-game.
                        // A race goes through loading screen 64, whose loadStep receives true.
                        case 63:
                            pendingChange = true;
                            stopSound();
                            resumeRace = true;
                            setScreen(lastScreen == 11 ? 64 : lastScreen);
                            break;
                        default:
                            pendingChange = true;
                            setScreen(menuActions[menuIndex]);
                            break;
                    }
                }
            } else if (screen == 1) {
                // Start-up runs one step every third tick, each loading one part; paint draws a
                // 12-step bar for it.
                if (frameCounter > 2) {
                    frameCounter = 0;
                    if (stepCounter == 0) {
                        languageIndex = 0;
                        menuSelection = 0;
                        newScoreRow = -1;
                        playerName = "A";
                        for (int n = 1; n < 5; n++) {
                            playerName = new StringBuffer().append(playerName).append("_").toString();
                        }
                        // Slot 0 is 0 only on a first run, which seeds both score tables with ten
                        // entries and creates fresh progress.
                        if (loadValue(0) == 0) {
                            saveValue(0, 1);
                            for (int table = 0; table < 2; table++) {
                                addScore(10000, "ACE  ", table);
                                addScore(9000, "BLAZE", table);
                                addScore(8000, "COMET", table);
                                addScore(7000, "DASH ", table);
                                addScore(6000, "EDGE ", table);
                                addScore(5000, "FLASH", table);
                                addScore(4000, "GEAR ", table);
                                addScore(3000, "HAWK ", table);
                                addScore(2000, "IRON ", table);
                                addScore(1000, "JOLT ", table);
                            }
                            resetGameData();
                        }
                    }
                    if (stepCounter == 1) {
                        loadFonts();
                    }
                    if (stepCounter == 2) {
                        loadTexts(true);
                    }
                    if (stepCounter == 3) {
                        menuActions = new int[16];
                        // Resource C lists the colors in exactly this order.
                        DataReader reader = loadResource("C");
                        bgColor = reader.readInt();
                        panelColor = reader.readInt();
                        borderColor = reader.readInt();
                        footerColor = reader.readInt();
                        statOuterColor = reader.readInt();
                        statInnerColor = reader.readInt();
                        statFillColor = reader.readInt();
                        nodeBorderColor = reader.readInt();
                        nodeColor = reader.readInt();
                        nodeInnerColor = reader.readInt();
                        nodeLockedColor = reader.readInt();
                        nodeSelectedColor = reader.readInt();
                        nodeCurrentColor = reader.readInt();
                        highlightColor = reader.readInt();
                        carBorderColor = reader.readInt();
                        carInnerColor = reader.readInt();
                        carFillColor = reader.readInt();
                        carSelBorderColor = reader.readInt();
                        carSelColor = reader.readInt();
                        carSelInnerColor = reader.readInt();
                        carSelFillColor = reader.readInt();
                        rowBorderColor = reader.readInt();
                        rowOuterColor = reader.readInt();
                        rowInnerColor = reader.readInt();
                        rowOpenColor = reader.readInt();
                        rowLockedOuterColor = reader.readInt();
                        rowLockedInnerColor = reader.readInt();
                        rowLockedColor = reader.readInt();
                        rowSelectedColor = reader.readInt();
                        setSoftKeys(-1, -1, -1, false);
                        bottomBarHeight = 16;
                        textMargin = 10;
                    }
                    if (stepCounter == 4) {
                        frameImage = loadImage("MF");
                        if (frameImage != null) {
                            // frameSize is half the frame image height; 2 marks a missing image
                            // for the layouts that test for it.
                            frameSize = frameImage.getHeight() >> 1;
                        } else {
                            frameSize = 2;
                        }
                    }
                    if (stepCounter == 5) {
                        songs = new MidiPlayer[5];
                        songs[0] = loadMusic("MMENU");
                        songs[1] = loadMusic("MWON");
                        songs[2] = loadMusic("MLOST");
                        songs[3] = loadMusic("MMINI");
                        songs[4] = loadMusic("MGAME");
                    }
                    if (stepCounter == 6) {
                        selectSound = loadSound("WSEL", 0);
                        this.acceptSound = loadSound("WACC", 0);
                        hitSound = loadSound("WHIT", 0);
                        explosionSound = loadSound("WEXP", 0);
                        pickupSound = loadSound("WPP", 0);
                        powerUpSound = loadSound("WPU", 0);
                        successSound = loadSound("WMP", 0);
                        failSound = loadSound("WMN", 0);
                    }
                    if (stepCounter == 7) {}
                    if (stepCounter == 8) {}
                    if (stepCounter == 9) {}
                    if (stepCounter == 10) {
                        titleImage = loadStrip("T1", "T2");
                    }
                    if (stepCounter == 12) {
                        // Slot 1 is set once a language was chosen; without it the language menu
                        // comes first.
                        if (loadValue(1) == 0) {
                            previousLanguage = -1;
                            setScreen(2);
                            return;
                        }
                        languageIndex = previousLanguage = loadValue(2);
                        loadTexts(false);
                        setScreen(6);
                    }
                    stepCounter++;
                }
            } else if (screen == 2) {
                updateMenu();
                if (this.keyLeftSoft || keyFire || keySelect) {
                    if (soundOn && soundMode == 2) {
                        this.acceptSound.play();
                    }
                    keySelect = false;
                    keyFire = false;
                    this.keyLeftSoft = false;
                    pendingChange = true;
                    // Each entry's action is its language index.
                    languageIndex = menuActions[menuIndex];
                    saveValue(1, 1);
                    saveValue(2, languageIndex);
                    saveSettings();
                    // setScreen runs before loadTexts, but pendingChange makes it stop at screen
                    // 7, so the new texts are loaded before screen 7 calls setScreen again with
                    // the real target.
                    if (previousLanguage == -1) {
                        previousLanguage = languageIndex;
                        setScreen(6);
                    } else {
                        previousLanguage = languageIndex;
                        menuSelection = 2;
                        setScreen(9);
                    }
                    loadTexts(false);
                }
                if (keyRightSoft) {
                    clearKeys();
                    // Back works only when a language already exists; on a first start it is
                    // ignored.
                    if (previousLanguage != -1) {
                        languageIndex = previousLanguage;
                        menuSelection = 2;
                        setScreen(9);
                    }
                }
            } else if (screen == 3) {
                // Every fourth frame the four sparkles jump to new spots inside the logo area:
                // even ones right of center, odd ones left.
                if (iconImage != null && (frameCounter & 3) == 1) {
                    int top = (screenHeight - logoImage.getHeight() - (screenHeight >> 3) >> 1) + 10;
                    int halfWidth = (logoImage.getWidth() >> 1) - 15;
                    for (int n = 0; n < 4; n++) {
                        if (n % 2 == 0) {
                            particleX[n] = (screenWidth >> 1) + random(halfWidth - iconImage.getWidth());
                        } else {
                            particleX[n] = (screenWidth >> 1) - random(halfWidth);
                        }
                        particleY[n] = top + random(logoImage.getHeight() - 20 - iconImage.getHeight());
                    }
                }
                // The splash ends after 150 frames or on a key.
                if (frameCounter > 150 || keySelect || keyFire) {
                    setScreen(1);
                }
            } else if (screen == 6) {
                // The right soft key declines sound; any confirming key accepts it.
                if (keyRightSoft) {
                    soundOn = false;
                    setScreen(5);
                } else if (this.keyLeftSoft | keySelect | keyFire) {
                    soundOn = true;
                    setScreen(5);
                }
            } else if (screen == 5) {
                if (keySelect || keyFire || frameCounter > 150) {
                    setScreen(8);
                }
            } else if (screen == 7) {
                // After five frames the remembered screen is set up for real.
                if (frameCounter > 4) {
                    setScreen(savedScreen);
                }
            } else if (screen == 21) {
                if (keyRightSoft) {
                    keyRightSoft = false;
                    pendingChange = true;
                    menuSelection = screen;
                    newScoreRow = -1;
                    setScreen(8);
                }
            } else if (screen == 29) {
                nameValid = updateNameInput(0);
                if (this.keyLeftSoft && nameValid) {
                    this.keyLeftSoft = false;
                    playerName = getInputText(0, true);
                    int found = 0;
                    // If this name with this score is already in table 0, that row is highlighted
                    // instead of a duplicate being added.
                    for (int n = 0; n < 10; n++) {
                        if (playerName.equals(getScoreName(n, 0)) && getScore(n, 0) == pendingScore) {
                            found = 1;
                            newScoreRow = n;
                            break;
                        }
                    }
                    if (found == 0) {
                        newScoreRow = addScore(pendingScore, playerName, 0);
                    }
                    // Name entry comes from the reset prompt, so screen 21 wipes progress after
                    // showing the table.
                    resetPending = true;
                    setScreen(21);
                    saveSettings();
                }
            } else if (screen == 8) {
                updateMenu();
                if (this.keyLeftSoft || keyFire || keySelect) {
                    clearKeys();
                    if (soundOn && soundMode == 2) {
                        this.acceptSound.play();
                    }
                    // Actions 52-55 share the code after the switch; entries handled in their own
                    // case leave through break l1.
                    switch (menuActions[menuIndex]) {
                        case 9:
                            pendingChange = true;
                            menuSelection = menuActions[menuIndex];
                            lastScreen = screen;
                            // gameType becomes 8 here; a board or cup replaces it when a round
                            // starts.
                            gameType = screen;
                            setScreen(menuActions[menuIndex]);
                            break l1;
                        case 13:
                            pendingChange = true;
                            menuSelection = menuActions[menuIndex];
                            setScreen(menuActions[menuIndex]);
                            break l1;
                        case 14:
                            pendingChange = true;
                            menuSelection = menuActions[menuIndex];
                            setScreen(menuActions[menuIndex]);
                            break l1;
                        case 21:
                            gameType = screen;
                            pendingChange = true;
                            newScoreRow = -1;
                            setScreen(menuActions[menuIndex]);
                            break l1;
                        case 22:
                            showPopup(getText(204), getText(1), getText(2), 22, screen, false);
                            break l1;
                        case 51:
                            pendingChange = true;
                            menuSelection = menuActions[menuIndex];
                            setScreen(menuActions[menuIndex]);
                            break l1;
                        case 52:
                        case 53:
                        case 54:
                            break;
                        case 55:
                            lastScreen = screen;
                            break;
                        default:
                            break l1;
                    }
                    gameType = screen;
                    pendingChange = true;
                    menuSelection = menuActions[menuIndex];
                    setScreen(menuActions[menuIndex]);
                }
            } else if (screen == 9) {
                updateMenu();
                if (keyRightSoft) {
                    pendingChange = true;
                    saveSettings();
                    // Highlights the entry the player came from: options (9), quick race (51) or
                    // the board or cup id.
                    menuSelection = lastScreen == 8 ? 9 : lastScreen == 64 ? 51 : lastScreen;
                    setScreen(8);
                } else if (this.keyLeftSoft || keyFire || keySelect) {
                    keySelect = false;
                    keyFire = false;
                    this.keyLeftSoft = false;
                    String s = null;
                    int changed = 0;
                    switch (menuActions[menuIndex]) {
                        case 2:
                            pendingChange = true;
                            setScreen(2);
                            break;
                        case 6:
                            // The entry cycles three states: sound off, on with soundMode 1,
                            // and on with soundMode 2. soundMode 1 lets playSound start tracks, and
                            // soundMode 2 lets the sound effects play.
                            if (!soundOn) {
                                soundOn = true;
                                soundMode = 1;
                                playSound(0);
                            } else if (soundMode == 1) {
                                stopSound();
                                soundMode = 2;
                            } else {
                                soundOn = false;
                                soundMode = 1;
                                playSound(0);
                            }
                            saveValue(3, soundMode);
                            if (!soundOn) {
                                s = new StringBuffer().append(getText(11)).append(" ").append(getText(14)).toString();
                            } else {
                                s = soundMode == 1 ? getText(12) : getText(13);
                            }
                            changed = 1;
                            break;
                        case 31:
                            pendingChange = true;
                            // Saves the chosen difficulty index, then opens car select; its
                            // lastScreen decides whether it starts a quick race or returns.
                            saveValue(lastScreen == 64 ? 5 : 4, menuIndex);
                            saveSettings();
                            setScreen(55);
                            break;
                        case 57:
                            {
                                int flags = loadValue(11);
                                String prefix = new StringBuffer().append(getText(56)).append(" ").toString();
                                int newFlags;
                                // Toggles bit 1 of slot 11 and keeps bit 0.
                                if ((flags & 2) != 0) {
                                    newFlags = flags & 1;
                                    s = new StringBuffer().append(prefix).append(getText(14)).toString();
                                } else {
                                    newFlags = (flags & 1) + 2;
                                    s = new StringBuffer().append(prefix).append(getText(57)).toString();
                                }
                                saveValue(11, newFlags);
                                changed = 1;
                                break;
                            }
                        case 58:
                            gameType = screen;
                            // Reset confirmation: ok opens screen 58, whose setScreen carries out
                            // the reset.
                            showPopup(getText(205), getText(1), getText(2), 58, screen, false);
                            break;
                        default:
                            break;
                    }
                    if (changed != 0) {
                        // Updates the entry text in place without rebuilding the menu.
                        setMenuItem(menuIndex, s);
                    }
                    if (soundOn && soundMode == 2 && highlightWidth == 0) {
                        this.acceptSound.play();
                    }
                }
            }
        }
        // Second chain. Boards 52 and 54 take the else branch at the end.
        if (screen != 52 && screen != 54) {
            if (screen == 53) {
                bottomScroll.tick();
                byte previous = this.selectedItem;
                if (keyRightSoft) {
                    pendingChange = true;
                    menuSelection = screen;
                    saveState();
                    setScreen(8);
                    return;
                }
                // | binds tighter than &&: any of the three keys counts, and only on an open cup.
                if (keyFire | keySelect | this.keyLeftSoft && this.selectedItem < this.unlockedCups) {
                    if (soundOn && soundMode == 2) {
                        this.acceptSound.play();
                    }
                    gameType = screen;
                    celebrate = false;
                    saveValue(28, this.selectedItem);
                    saveSettings();
                    eventType = cupEvents[this.selectedItem];
                    // Mode 2 makes startRound use the cup's seed and cupRaceSetup.
                    startRound(2);
                }
                if (keyDown | keyNum8) {
                    this.selectedItem++;
                    keyDown = false;
                    keyNum8 = false;
                }
                if (this.keyUp | keyNum2) {
                    this.selectedItem--;
                    this.keyUp = false;
                    keyNum2 = false;
                }
                // The selection is clamped to the 30 cups, then the visible window follows it.
                if (this.selectedItem < 0) {
                    this.selectedItem = 0;
                } else if (this.selectedItem >= cupEvents.length) {
                    this.selectedItem = (byte) (cupEvents.length - 1);
                }
                if (this.selectedItem < firstRow) {
                    firstRow = this.selectedItem;
                }
                if (this.selectedItem >= firstRow + visibleRows) {
                    firstRow = (byte) (this.selectedItem - visibleRows + 1);
                }
                if (firstRow < 0) {
                    firstRow = 0;
                } else if (firstRow + visibleRows > cupEvents.length) {
                    firstRow = (byte) (cupEvents.length - visibleRows);
                }
                if (previous != this.selectedItem) {
                    String s;
                    if (this.selectedItem != -1) {
                        s = getHintText(cupEvents[this.selectedItem], true, false);
                        // Locked cups hide the left soft key.
                        if (this.selectedItem < this.unlockedCups) {
                            setSoftKeys(3, 5, -1, false);
                        } else {
                            setSoftKeys(-1, 5, -1, false);
                        }
                    } else {
                        s = new String();
                    }
                    bottomScroll.setText(s);
                    if (soundOn && soundMode == 2) {
                        selectSound.play();
                    }
                }
            } else if (screen == 55) {
                if (keyRightSoft) {
                    pendingChange = true;
                    setScreen(lastScreen == 8 ? 8 : 9);
                    return;
                }
                // Navigation applies only while choosing a car; otherwise only the back key acts.
                if (selectedCar == -1 || lastScreen == 64) {
                    if (keyFire | this.keyLeftSoft | keySelect) {
                        if (soundOn && soundMode == 2) {
                            this.acceptSound.play();
                        }
                        // A normal car choice saves slot 12 and returns to the screen that asked.
                        // In a quick race it sets raceCar and starts the race with event 1.
                        if (lastScreen != 64) {
                            selectedCar = this.selectedItem;
                            saveValue(12, selectedCar);
                            saveSettings();
                            pendingChange = true;
                            setScreen(lastScreen);
                        } else {
                            raceCar = this.selectedItem;
                            eventType = 1;
                            startRound(3);
                        }
                        return;
                    }
                    byte previous = this.selectedItem;
                    if (keyRight | keyNum6) {
                        this.selectedItem++;
                    }
                    if (keyLeft | this.keyNum4) {
                        this.selectedItem--;
                    }
                    // Up and down move a whole row but stop at the first and last row; left and
                    // right run on across rows.
                    if (this.keyUp | keyNum2 && this.selectedItem / carsPerRow != 0) {
                        this.selectedItem -= carsPerRow;
                    }
                    if (keyDown | keyNum8 && this.selectedItem / carsPerRow != (CAR_IDS.length - 1) / carsPerRow) {
                        this.selectedItem += carsPerRow;
                    }
                    if (this.selectedItem >= CAR_IDS.length) {
                        this.selectedItem = (byte) (CAR_IDS.length - 1);
                    } else if (this.selectedItem < 0) {
                        this.selectedItem = 0;
                    }
                    if (previous != this.selectedItem) {
                        clearKeys();
                        barReveal = 0;
                        if (soundOn && soundMode == 2) {
                            selectSound.play();
                        }
                    }
                    int row = this.selectedItem / carsPerRow;
                    if (row < firstRow) {
                        firstRow = (byte) row;
                    }
                    if (row >= firstRow + visibleRows) {
                        firstRow = (byte) (row - visibleRows + 1);
                    }
                    // Keeps the window inside the rows that exist.
                    if (firstRow + visibleRows > carRows) {
                        firstRow = (byte) (carRows - visibleRows);
                    }
                }
            } else if (screen == 13) {
                menuScroll.tick();
                if (keyRightSoft) {
                    pendingChange = true;
                    menuSelection = screen;
                    setScreen(8);
                }
            } else if (screen == 14) {
                menuScroll.tick();
                if (keyRightSoft) {
                    pendingChange = true;
                    menuSelection = screen;
                    setScreen(8);
                }
            } else if (screen == 30) {
                menuScroll.tick();
                if (celebrate) {
                    spawnParticles(3 * (screenWidth >> 2), -20, random(15000), 3000 + random(2000));
                    spawnParticles(screenWidth >> 2, -20, random(15000), 3000 + random(2000));
                    updateParticles();
                }
                // Back acts only when the popup has a back target, and ok only with an ok target.
                if (keyRightSoft && backScreen != -1) {
                    celebrate = false;
                    if (backReloads) {
                        pendingChange = true;
                        setScreen(backScreen);
                        return;
                    }
                    setSoftKeys(leftHintId, rightHintId, centerHintId, barFlag);
                    screen = backScreen;
                    clearKeys();
                } else if (this.keyLeftSoft && okScreen != -1) {
                    pendingChange = true;
                    celebrate = false;
                    setScreen(okScreen);
                }
            }
        } else {
            bottomScroll.tick();
            byte previous = this.selectedItem;
            // Leaving saves progress and drops the board tables.
            if (keyRightSoft) {
                saveState();
                completedNodes = null;
                boardIds = null;
                miniGameIds = null;
                pendingChange = true;
                menuSelection = screen;
                setScreen(8);
                return;
            }
            // Same precedence as the cup list: a key and a selected node.
            if (keyFire | keySelect | this.keyLeftSoft && this.selectedItem != -1) {
                if (soundOn && soundMode == 2) {
                    this.acceptSound.play();
                }
                gameType = screen;
                celebrate = false;
                byte slot = 0;
                if (screen == 54) {
                    slot++;
                }
                saveValue(16 + slot, this.selectedItem);
                saveSettings();
                // The chosen cell's event id decides: 24 and up is a mini-game, anything else a
                // race of that event.
                eventType = boardIds[this.selectedItem / 3][this.selectedItem % 3];
                if (eventType >= 24) {
                    pendingChange = true;
                    miniGameType = miniGameIds[eventType - 24];
                    // Mini-game entries above index 6 run at level 1; resetGameData keeps the two
                    // halves apart.
                    miniGameLevel = (byte) (eventType - 24 > 6 ? 1 : 0);
                    setScreen(50);
                } else {
                    startRound(slot);
                }
                return;
            }
            // find the links leaving the current node in each direction
            byte linkDownRight = -1;
            // Each link below is a linkFrom index, -1 when absent.
            byte linkDownLeft = -1;
            byte linkRight = -1;
            byte linkLeft = -1;
            byte linkDown = -1;
            int column = currentNode % 3;
            int row = currentNode / 3;
            // Sorts each link leaving the current node by where its target lies: same column is
            // down, same row left or right, anything else diagonal left or right.
            for (byte n = 0; n < linkFrom.length; n++) {
                if (linkFrom[n] == currentNode) {
                    int targetColumn = linkTo[n] % 3;
                    int targetRow = linkTo[n] / 3;
                    if (column - targetColumn == 0) {
                        linkDown = n;
                    } else if (row - targetRow == 0) {
                        if (column - targetColumn > 0) {
                            linkLeft = n;
                        } else {
                            linkRight = n;
                        }
                    } else if (column - targetColumn > 0) {
                        linkDownLeft = n;
                    } else {
                        linkDownRight = n;
                    }
                }
            }
            // Down prefers the straight link. A diagonal is taken when a side link also leads that
            // way, or when it is the only way on.
            if (keyDown | keyNum8) {
                if (linkDown != -1) {
                    this.selectedItem = linkTo[linkDown];
                } else if (linkDownLeft != -1 && linkLeft != -1 || linkDownLeft != -1 && linkLeft == -1 && linkDown == -1) {
                    this.selectedItem = linkTo[linkDownLeft];
                } else if (linkDownRight != -1 && linkRight != -1
                        || linkDownRight != -1 && linkRight == -1 && linkDown == -1) {
                    this.selectedItem = linkTo[linkDownRight];
                }
            }
            // Left and right take the side link first. Otherwise they take the diagonal on that
            // side, when a straight link also exists or when it is the only way on.
            if (keyLeft | this.keyNum4) {
                if (linkLeft != -1) {
                    this.selectedItem = linkTo[linkLeft];
                } else if (linkDownLeft != -1 && linkDown != -1 || linkDownLeft != -1 && linkLeft == -1 && linkDown == -1) {
                    this.selectedItem = linkTo[linkDownLeft];
                }
            }
            if (keyRight | keyNum6) {
                if (linkRight != -1) {
                    this.selectedItem = linkTo[linkRight];
                } else if (linkDownRight != -1 && linkDown != -1
                        || linkDownRight != -1 && linkRight == -1 && linkDown == -1) {
                    this.selectedItem = linkTo[linkDownRight];
                }
            }
            // Keys 7 and 9 pick the diagonals directly.
            if (keyNum7 && linkDownLeft != -1) {
                this.selectedItem = linkTo[linkDownLeft];
            }
            if (keyNum9 && linkDownRight != -1) {
                this.selectedItem = linkTo[linkDownRight];
            }
            // The selection only moves among targets of currentNode; the car itself moves when a
            // node is won.
            clearKeys();
            // The view follows the car's row, not the selection.
            firstRow = (byte) (currentNode / 3);
            if (firstRow < 0) {
                firstRow = 0;
            } else if (firstRow + visibleRows >= boardIds.length) {
                firstRow = (byte) (boardIds.length - visibleRows);
            }
            // A new selection shakes the nodes again and updates the footer text.
            if (previous != this.selectedItem) {
                shakeTimer = 100;
                if (screen == 54) {
                    shakeTimer <<= 1;
                }
                bottomScroll.setText(getHintText(boardIds[this.selectedItem / 3][this.selectedItem % 3], false, false));
                if (soundOn && soundMode == 2) {
                    selectSound.play();
                }
            }
        }
    }

    /**
     * Draws a 7 by 7 white star of four lines with its top-left at (x, y).
     */
    private void drawCrosshair(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawLine(x, y + 3, x + 6, y + 3);
        graphics.drawLine(x + 3, y, x + 3, y + 6);
        graphics.drawLine(x + 1, y + 1, x + 5, y + 5);
        graphics.drawLine(x + 1, y + 5, x + 5, y + 1);
    }

    /**
     * Draws the background and the title bar. For overlay screens given a title, the background is
     * skipped so the race or mini-game underneath stays visible. An empty title draws only the
     * background. The drifting markers rely on markerStart, which screens 2, 6 and 8 fill and no
     * screen change clears.
     */
    public void paintTitle(Graphics graphics, String s) {
        graphics.setClip(0, 0, this.screenWidth, screenHeight);
        // Overlay screens (62, 61, 19, 59) keep the game picture under them when they have a
        // title.
        if (screen != 62 && screen != 61 && screen != 19 && screen != 59 || s == "") {
            // The panel color replaces the background over a mini-game and on the mini-game screen
            // itself.
            graphics.setColor((screen != 19 && screen != 59 && screen != 62 || lastScreen != 50) && screen != 50 ? bgColor
                    : panelColor);
            graphics.fillRect(0, 0, this.screenWidth, screenHeight);
            if (titleImage != null) {
                graphics.drawImage(titleImage, this.screenWidth - titleImage.getWidth() >> 1, 0, 20);
            }
            // Each marker drifts sideways with a sine of time and start x, divided by 32. It falls
            // 1 pixel a frame when its start y is even and 1 every 3 frames when odd, wrapping
            // after screenHeight plus its start y.
            for (int n = 0; n < 30; n++) {
                drawCrosshair(graphics,
                        markerStart[n][0] + (sine(((frameCounter << 2) + (markerStart[n][0] << 2)) % 360) >> 5),
                        frameCounter / (markerStart[n][1] % 2 == 0 ? 1 : 3) % (screenHeight + markerStart[n][1])
                                - markerStart[n][1]);
            }
        }
        if (s == "") {
            return;
        }
        int width = this.screenWidth;
        int barTop = this.topMargin;
        // The bar is tiled from the left half of topImage and closed with its right half.
        if (topImage != null) {
            int tile = topImage.getWidth() >> 1;
            int tiles = (this.screenWidth - 1) / tile;
            int rest = this.screenWidth - 1 - tiles * tile;
            int x = 0;
            for (byte n = 1; n < tiles; n++) {
                graphics.setClip(x, 0, tile, tile);
                graphics.drawImage(topImage, x, -1, 20);
                x += tile;
            }
            if (rest > 0) {
                graphics.setClip(x, 0, rest, tile);
                graphics.drawImage(topImage, x, -1, 20);
                x += rest;
            }
            graphics.setClip(x, 0, tile, tile);
            graphics.drawImage(topImage, x - tile, -1, 20);
            // Part of the bar's right end is kept clear of the title: 47 pixels for a 48 pixel
            // tall image, 34 otherwise.
            if (topImage.getHeight() == 48) {
                width -= 47;
            } else {
                width -= 34;
            }
        } else if (screen == 19 || screen == 59 || screen == 61 || screen == 62) {
            graphics.setColor(panelColor);
            if (lastScreen == 50) {
                barTop = miniGame.topMargin;
            }
            graphics.fillRect(0, 0, this.screenWidth, barTop);
        }
        int textWidth = measureText(s, -1, true);
        int x = width - textWidth >> 1;
        if (x == 0) {
            x++;
        }
        // Titles wider than the bar scroll back and forth like long menu items, sharing the menu's
        // scroll fields.
        if (textWidth > width) {
            if (scrollDelay++ > scrollPause) {
                scrollOffset -= scrollStep;
                if (scrollStep > 0 && scrollOffset < -(textWidth - width + scrollMargin) || scrollStep < 0 && scrollOffset > 0) {
                    scrollStep = -scrollStep;
                    scrollDelay = 0;
                }
            }
            x = findCut(s, scrollOffset, -1, 4, width - scrollMargin);
            s = clipText(s, scrollOffset, -1, 4, width - scrollMargin);
        }
        // Centers a small-font line in the bar, 2 pixels higher.
        int y = (barTop - lineHeight >> 1) - 2;
        if (topImage == null) {
            y++;
        }
        drawText(graphics, s, x, y, -1, 4, 0, 0);
    }

    /**
     * High score table; rows stop at the first zero score. Up and down are read here while
     * painting, so scrolling moves at the paint rate. The row at newScoreRow, the score just
     * entered, blinks.
     */
    private void drawScoreTable(Graphics graphics, int table) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int sideMargin = 40;
        int bottomMargin = 40;
        int topOffset = 50;
        int gap = 4;
        // The table top scales with screen height (50 pixels on a 208 pixel screen) and is pushed
        // below the title bar when needed.
        int top = topOffset * screenHeight / 208;
        int barTop = this.topMargin;
        if (top < barTop + lineHeight) {
            top = barTop + lineHeight + gap;
        }
        int rowHeight = gap + fontHeight;
        int bottom = screenHeight - bottomMargin;
        if (rowHeight * screenHeight >> 7 < fontHeight + 1) {
            int minRow = fontHeight + 1;
        }
        int tableWidth = 132;
        graphics.setClip(0, 29 + 1, screenWidth, screenHeight);
        int left = screenWidth - tableWidth >> 1;
        if (this.listScroll > 0) {
            if (this.keyUp) {
                this.keyUp = false;
                this.listScroll--;
            }
            drawText(graphics, "{", 0, top, 0, 20, 1, screenWidth - measureText("{", 0, false));
        }
        int y = top + rowHeight;
        left += 4;
        // On the first paint after a new entry the view backs off one screenful of rows, so the
        // new row sits near the bottom instead of at the top.
        if (this.listScroll > 0 && hasSavedSlot) {
            hasSavedSlot = false;
            int rows = (bottom - y) / rowHeight;
            this.listScroll -= rows;
            if (this.listScroll < 0) {
                this.listScroll = 0;
            }
        }
        int row;
        for (row = this.listScroll; row < 10; row++) {
            // A zero score ends the table.
            if (getScore(row, table) == 0) {
                row = 10;
                break;
            }
            String rank = new StringBuffer().append(String.valueOf(row + 1)).append(".").toString();
            drawText(graphics, rank, left + 10 - measureText(rank, 1, false), y, 1, 16, 0, 0);
            // The new entry's name blinks, shown 3 frames of every 8, in font 20.
            if (newScoreRow == row) {
                if ((frameCounter & 7) < 3) {
                    drawText(graphics, getScoreName(row, table), left + 12, y, 1, 20, 0, 0);
                }
            } else {
                drawText(graphics, getScoreName(row, table), left + 12, y, 1, 16, 0, 0);
            }
            String value = String.valueOf(getScore(row, table));
            drawText(graphics, value, screenWidth - left - measureText(value, 1, false), y, 1, 16, 0, 0);
            y += rowHeight;
            if (y >= bottom) {
                break;
            }
        }
        // The down arrow and down scrolling appear only while rows remain below.
        if (++row < 10) {
            if (keyDown) {
                keyDown = false;
                this.listScroll++;
            }
            drawText(graphics, "}", 0, y, 0, 20, 1, screenWidth - measureText("}", 0, false));
        }
    }

    /**
     * Draws a bar of cells with cells * value / max filled: top speed 11 of 12 on 6 cells fills 66
     * / 12 = 5. barReveal, shared by every bar painted in a frame, grows once per frame and serves
     * as the clip width of the filling until it reaches revealEnd.
     */
    private void drawStatBar(Graphics graphics, int x, int y, int max, int value, int cells) {
        int cell = 6;
        int border = 1;
        int width = cells * cell + (cells - 1) + (border << 1);
        int height = cell + (border << 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        int left = x;
        int revealEnd = width + (x - cell);
        int cellX = x + border;
        int cellY = y + border;
        int filled = cells * value / max;
        // lastRevealFrame makes several bars painted in one frame advance the reveal only once.
        if (barReveal < revealEnd && lastRevealFrame != frameCounter) {
            lastRevealFrame = frameCounter;
            barReveal += revealEnd / cells >> 1;
        }
        for (byte n = 0; n < cells; n++) {
            if (barReveal < revealEnd) {
                graphics.setClip(0, cellY, screenWidth, barHeight);
            }
            graphics.setColor(statOuterColor);
            graphics.drawRect(cellX, cellY, cell - 1, cell - 1);
            if (n < filled) {
                if (barReveal < revealEnd) {
                    graphics.setClip(left, cellY, barReveal, barHeight);
                }
                graphics.setColor(statInnerColor);
                graphics.drawRect(cellX + 1, cellY + 1, cell - 3, cell - 3);
                graphics.setColor(statFillColor);
                graphics.fillRect(cellX + 2, cellY + 2, cell - 4, cell - 4);
            }
            cellX += cell + 1;
        }
    }

    /**
     * Draws the frame around the band frameY to frameY + frameHeight over the full width, from
     * frameSize pieces of frameImage picked by offsetting the image under a clip. The sine wobble
     * makes the frame breathe by a few pixels. Overlay screens first fill the inside with bgColor
     * so the game underneath is covered.
     */
    private void drawFrameBorder(Graphics graphics) {
        int wobble = sine(frameCounter << 4) >> (frameSize < 16 ? 7 : 6);
        int insetX = (frameSize - wobble >> 1) - (frameSize == 16 ? 3 : 2);
        int insetY = (frameSize - wobble >> 1) + (frameSize == 16 ? -1 : 1);
        int outerW = screenWidth + (insetX << 1);
        int outerH = frameHeight + (insetY << 1);
        int tilesX = outerW / frameSize;
        int tilesY = outerH / frameSize;
        int restX = outerW - tilesX * frameSize;
        int restY = outerH - tilesY * frameSize;
        // The corners take one tile of each edge, so the edge loops draw one fewer.
        tilesX--;
        tilesY--;
        int left = -insetX;
        int right = left + tilesX * frameSize + restX;
        int top = -insetY + frameY;
        int bottom = top + tilesY * frameSize + restY;
        if (screen == 19 || screen == 61 || screen == 62 || screen == 59) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(bgColor);
            graphics.fillRect(left + (frameSize >> 1), top + (frameSize >> 1), outerW - frameSize, outerH - frameSize);
        }
        if (frameImage == null) {
            return;
        }
        graphics.setClip(left, top, frameSize, frameSize);
        graphics.drawImage(frameImage, left, top, 20);
        graphics.setClip(left, bottom, frameSize, frameSize);
        graphics.drawImage(frameImage, left - frameSize, bottom - frameSize, 20);
        graphics.setClip(right, top, frameSize, frameSize);
        graphics.drawImage(frameImage, right - (frameSize << 1), top, 20);
        graphics.setClip(right, bottom, frameSize, frameSize << 1);
        graphics.drawImage(frameImage, right - (frameSize << 1), bottom - frameSize, 20);
        for (byte n = 1; n < tilesX; n++) {
            left += frameSize;
            graphics.setClip(left, top, frameSize, frameSize);
            graphics.drawImage(frameImage, left - frameSize, top, 20);
            graphics.setClip(left, bottom, frameSize, frameSize);
            graphics.drawImage(frameImage, left - frameSize, bottom, 20);
        }
        if (restX > 0) {
            int edgeX = left + frameSize;
            graphics.setClip(edgeX, top, restX, frameSize);
            graphics.drawImage(frameImage, edgeX - frameSize, top, 20);
            graphics.setClip(edgeX, bottom, restX, frameSize);
            graphics.drawImage(frameImage, edgeX - frameSize, bottom, 20);
        }
        int edgeLeft = -insetX;
        for (byte n = 1; n < tilesY; n++) {
            top += frameSize;
            graphics.setClip(edgeLeft, top, frameSize, frameSize);
            graphics.drawImage(frameImage, edgeLeft, top - frameSize, 20);
            graphics.setClip(right, top, frameSize, frameSize);
            graphics.drawImage(frameImage, right, top - frameSize, 20);
        }
        if (restY > 0) {
            int edgeY = top + frameSize;
            graphics.setClip(edgeLeft, edgeY, frameSize, restY);
            graphics.drawImage(frameImage, edgeLeft, edgeY - frameSize, 20);
            graphics.setClip(right, edgeY, frameSize, restY);
            graphics.drawImage(frameImage, right, edgeY - frameSize, 20);
        }
    }

    /**
     * Draws the current screen: first the race or mini-game under its overlays, then the screen's
     * own layer, then the soft-key bar. Some state advances here, such as screen 62's stepCounter,
     * the stat bar reveal and score table scrolling, so those run at the paint rate.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The mini-game draws on screen 50 and under overlays opened from it; the race hud draws
        // on 11 and under overlays opened from the race.
        if (screen != 50 && (screen != 19 && screen != 61 && screen != 62 && screen != 59 || lastScreen != 50)) {
            if (screen == 11 || (screen == 19 || screen == 61 || screen == 62 || screen == 59) && lastScreen == 11) {
                hud.render(graphics);
            }
        } else {
            miniGame.render(graphics);
        }
        if (screen == 59) {
            paintTitle(graphics, getText(91));
            drawFrameBorder(graphics);
            menuScroll.paint(graphics);
            if (goalText != "") {
                drawText(graphics, goalText, 0, infoY, -1, 4, 1, screenWidth - measureText(goalText, -1, true));
                if (goalIcon != -1) {
                    int width = hud.gameState.pickupSprite.frameWidth(0);
                    int height = hud.gameState.pickupSprite.frameHeight(0);
                    int x = screenWidth - width >> 1;
                    int y = infoY - menuScroll.overflow - height;
                    graphics.setClip(x, y, width, height);
                    hud.gameState.pickupSprite.drawFrame(graphics, x, y, goalIcon);
                }
            }
        } else if (screen == 62) {
            String s = gameType == 8 ? new StringBuffer().append(getText(140)).append(" ").append(getText(147)).toString()
                    : new StringBuffer().append(getText(143)).append(" ").append(getText(146)).toString();
            if (celebrate) {
                drawParticles(graphics, 2);
            }
            paintTitle(graphics, s);
            drawFrameBorder(graphics);
            // Staged reveal: the icon after 7 paints, the goal line after 14 and the message after
            // 21. A stage without content is skipped by jumping the counter.
            stepCounter++;
            if (goalText != "") {
                if (stepCounter > 7) {
                    if (goalIcon != -1) {
                        int width = hud.gameState.pickupSprite.frameWidth(0);
                        int height = hud.gameState.pickupSprite.frameHeight(0);
                        int x = screenWidth - width >> 1;
                        int y = infoY - menuScroll.overflow - height;
                        graphics.setClip(x, y, width, height);
                        hud.gameState.pickupSprite.drawFrame(graphics, x, y, goalIcon);
                    } else if (stepCounter < 14) {
                        stepCounter = 14;
                    }
                }
                if (stepCounter > 14) {
                    drawText(graphics, goalText, 0, infoY, -1, 4, 1, screenWidth - measureText(goalText, -1, true));
                }
            } else if (stepCounter < 21) {
                stepCounter = 21;
            }
            if (stepCounter > 21) {
                menuScroll.paint(graphics);
                // Message lines then appear one every 8 paints.
                if ((stepCounter & 7) == 0 && menuScroll.targetLine < menuScroll.visibleLines) {
                    menuScroll.targetLine++;
                }
            }
        } else if (screen == 61) {
            paintTitle(graphics, new StringBuffer().append(getText(140)).append(" ").append(getText(146)).toString());
            drawFrameBorder(graphics);
            menuScroll.paint(graphics);
        } else if (screen == 19) {
            paintTitle(graphics, getText(6));
            drawMenu(graphics);
        } else if (screen != 1 && screen != 64) {
            if (screen == 2) {
                paintTitle(graphics, "");
                drawMenu(graphics);
            } else if (screen == 3) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The logo slides in from above over 50 frames; the L2 image appears under it once
                // it stops.
                int duration = 50;
                int remaining = duration - frameCounter;
                int total = duration;
                if (remaining < 0) {
                    if (total + remaining < 0) {
                        int expired = 0;
                    }
                    remaining = 0;
                }
                int height = logoImage.getHeight();
                int logoY = screenHeight - height - (screenHeight >> 3) >> 1;
                if (remaining == 0 && medalImage != null) {
                    graphics.drawImage(medalImage, screenWidth - medalImage.getWidth() >> 1, logoY + height + 10, 20);
                }
                // remaining / duration runs from 1 to 0, moving the logo from fully above the
                // screen down to logoY.
                int slideY = logoY - (logoY + height) * remaining / duration;
                if (logoImage != null) {
                    graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, slideY, 20);
                }
                if (iconImage == null) {
                    return;
                }
                // The sparkles appear once the logo has nearly stopped.
                if (remaining < 4) {
                    for (int n = 0; n < 4; n++) {
                        graphics.drawImage(iconImage, particleX[n], particleY[n], 20);
                    }
                }
            } else if (screen == 6) {
                paintTitle(graphics, "");
                menuScroll.paint(graphics);
            } else if (screen == 5) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (titleImage != null) {
                    int titleX = screenWidth - titleImage.getWidth() >> 1;
                }
                paintTitle(graphics, "");
                if (logoImage != null) {
                    int y = screenHeight - (logoImage.getHeight() >> 1) >> 1;
                    // The title logo jitters by up to a tenth of y each frame.
                    int x = (screenWidth - logoImage.getWidth() >> 1) + random(y / 5 + 1) - y / 10;
                    graphics.drawImage(logoImage, x, y + random(y / 5 + 1) - y / 10, 20);
                }
                if (titleImage == null && logoImage == null) {
                    drawText(graphics, "CRAZY FROG RACER", 0, screenHeight - fontHeight >> 1, 0, 12, 1,
                            screenWidth - measureText("CRAZY FROG RACER", 0, false));
                }
                if ((frameCounter & 0x15) < 8) {
                    drawText(graphics, getText(34), 0, screenHeight - lineHeight - 2, -1, 0, 1,
                            screenWidth - measureText(getText(34), -1, true));
                }
            } else if (screen == 8) {
                paintTitle(graphics, "");
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawMenu(graphics);
            } else if (screen == 13) {
                paintTitle(graphics, getText(16));
                menuScroll.paint(graphics);
            } else if (screen == 14) {
                paintTitle(graphics, getText(15));
                menuScroll.paint(graphics);
            } else if (screen != 52 && screen != 54) {
                if (screen == 53) {
                    paintTitle(graphics, getText(52));
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawFrameBorder(graphics);
                    // Label, percentage and bar run left to right from statBarX, matching the
                    // width setScreen reserved for them.
                    drawText(graphics, getText(59), statBarX, this.statBarY + (barHeight - fontHeight >> 1), 0, 8, 0, 0);
                    int percentX = statBarX + measureText(getText(59), 0, false);
                    drawText(graphics, new StringBuffer().append(" ").append(String.valueOf(progressPercent)).append("% ")
                            .toString(), percentX, this.statBarY + (barHeight - fontHeight >> 1), 0, 12, 0, 0);
                    drawStatBar(graphics, percentX + measureText(" 100% ", 0, false), this.statBarY, 100, progressPercent,
                            statCellCount);
                    measureText(getText(30), 0, false);
                    measureText(getText(31), 0, false);
                    measureText(getText(32), 0, false);
                    measureText(getText(33), 0, false);
                    // The medal row has four equal columns: points under frame 0 of medalImage,
                    // then the gold, silver and bronze counts under frames 1 to 3.
                    int column = screenWidth - frameSize >> 2;
                    int left = frameSize >> 1;
                    int iconY = medalRowY + 2;
                    int textY = medalRowY + 4 + (medalImage.getHeight() >> 2);
                    graphics.setClip(left + (column - medalImage.getWidth() >> 1), iconY, medalImage.getWidth(),
                            medalImage.getHeight() >> 2);
                    graphics.drawImage(medalImage, left + (column - medalImage.getWidth() >> 1), iconY, 20);
                    drawText(graphics, String.valueOf(points), left, textY, 0, 8, 1,
                            column - measureText(String.valueOf(points), 0, false));
                    int goldX = left + column;
                    graphics.setClip(goldX + (column - medalImage.getWidth() >> 1), iconY, medalImage.getWidth(),
                            medalImage.getHeight() >> 2);
                    graphics.drawImage(medalImage, goldX + (column - medalImage.getWidth() >> 1),
                            iconY - (medalImage.getHeight() >> 2), 20);
                    drawText(graphics, String.valueOf(goldCount), goldX, textY, 0, 8, 1,
                            column - measureText(String.valueOf(goldCount), 0, false));
                    int silverX = goldX + column;
                    graphics.setClip(silverX + (column - medalImage.getWidth() >> 1), iconY, medalImage.getWidth(),
                            medalImage.getHeight() >> 2);
                    graphics.drawImage(medalImage, silverX + (column - medalImage.getWidth() >> 1),
                            iconY - (medalImage.getHeight() >> 1), 20);
                    drawText(graphics, String.valueOf(silverCount), silverX, textY, 0, 8, 1,
                            column - measureText(String.valueOf(silverCount), 0, false));
                    int bronzeX = silverX + column;
                    graphics.setClip(bronzeX + (column - medalImage.getWidth() >> 1), iconY, medalImage.getWidth(),
                            medalImage.getHeight() >> 2);
                    graphics.drawImage(medalImage, bronzeX + (column - medalImage.getWidth() >> 1),
                            iconY - (3 * medalImage.getHeight() >> 2), 20);
                    drawText(graphics, String.valueOf(bronzeCount), bronzeX, textY, 0, 8, 1,
                            column - measureText(String.valueOf(bronzeCount), 0, false));
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Cup rows: open and locked rows differ in fill and border colors. The
                    // selected row gets its own border, the rowImage overlay and, when locked, a
                    // locked fill.
                    for (int row = this.firstRow; row < this.firstRow + visibleRows; row++) {
                        int rowY = listY + (itemHeight + 2) * (row - this.firstRow);
                        int inset = 0;
                        if (row < unlockedCups) {
                            graphics.setColor(rowOpenColor);
                        } else {
                            graphics.setColor(rowLockedColor);
                        }
                        graphics.fillRect(listX, rowY, itemWidth, itemHeight);
                        if (itemHeight > 14) {
                            graphics.setColor(rowBorderColor);
                            graphics.drawRect(listX, rowY, itemWidth - 1, itemHeight - 1);
                            inset++;
                        }
                        if (this.selectedItem == row) {
                            graphics.setColor(rowSelectedColor);
                            graphics.drawRect(listX + inset, rowY + inset, itemWidth - (inset << 1) - 1,
                                    itemHeight - (inset << 1) - 1);
                            inset++;
                            if (itemHeight == 28) {
                                graphics.drawRect(listX + inset, rowY + inset, itemWidth - (inset << 1) - 1,
                                        itemHeight - (inset << 1) - 1);
                                inset++;
                            }
                            if (rowImage != null) {
                                graphics.drawImage(rowImage, listX, rowY, 20);
                            }
                            if (row >= unlockedCups) {
                                graphics.setColor(rowLockedColor);
                                graphics.fillRect(listX + inset, rowY + inset, itemWidth - (inset << 1),
                                        itemHeight - (inset << 1));
                            }
                        } else {
                            if (row < unlockedCups) {
                                graphics.setColor(rowOuterColor);
                            } else {
                                graphics.setColor(rowLockedOuterColor);
                            }
                            graphics.drawRect(listX + inset, rowY + inset, itemWidth - (inset << 1) - 1,
                                    itemHeight - (inset << 1) - 1);
                            inset++;
                            if (row < unlockedCups) {
                                graphics.setColor(rowInnerColor);
                            } else {
                                graphics.setColor(rowLockedInnerColor);
                            }
                            graphics.drawRect(listX + inset, rowY + inset, itemWidth - (inset << 1) - 1,
                                    itemHeight - (inset << 1) - 1);
                            inset++;
                        }
                        if (this.selectedItem == row) {
                            graphics.setColor(rowInnerColor);
                            graphics.drawRect(listX + inset, rowY + inset, itemWidth - (inset << 1) - 1,
                                    itemHeight - (inset << 1) - 1);
                        }
                        // Locked rows show frame 2 of iconImage at the right end; open rows show
                        // their medal there.
                        int lockX = listX + itemWidth - iconImage.getWidth() / 3 - 3;
                        int lockY = rowY + (itemHeight - iconImage.getHeight() >> 1);
                        if (row >= unlockedCups) {
                            graphics.setClip(lockX, lockY, iconImage.getWidth() / 3, iconImage.getHeight());
                            graphics.drawImage(iconImage, lockX - (iconImage.getWidth() << 1) / 3, lockY, 20);
                        } else {
                            int medalX = lockX + (iconImage.getWidth() / 3 - medalImage.getWidth() >> 1);
                            int medalY = lockY + ((iconImage.getHeight() - (medalImage.getHeight() >> 2) >> 1) + 1);
                            if ((bronzeMask & 1 << row) != 0) {
                                graphics.setClip(medalX, medalY, medalImage.getWidth(), medalImage.getHeight() >> 2);
                                graphics.drawImage(medalImage, medalX, medalY - (3 * medalImage.getHeight() >> 2), 20);
                            } else if ((silverMask & 1 << row) != 0) {
                                graphics.setClip(medalX, medalY, medalImage.getWidth(), medalImage.getHeight() >> 2);
                                graphics.drawImage(medalImage, medalX, medalY - (medalImage.getHeight() >> 1), 20);
                            } else if ((goldMask & 1 << row) != 0) {
                                graphics.setClip(medalX, medalY, medalImage.getWidth(), medalImage.getHeight() >> 2);
                                graphics.drawImage(medalImage, medalX, medalY - (medalImage.getHeight() >> 2), 20);
                            }
                        }
                        int labelY = rowY + (itemHeight - fontHeight >> 1);
                        drawText(graphics, new StringBuffer().append(row + 1).append(".").toString(), listX + inset + 3,
                                labelY, 0, 8, 0, 0);
                        // Open rows show text 55 centered. Locked rows show the cost and the
                        // medals needed, centered as one group.
                        if (row < unlockedCups) {
                            drawText(graphics, getText(55), listX, labelY, 1, 8, 1,
                                    itemWidth - measureText(getText(55), 1, false));
                        } else {
                            int spaceW = measureText(" ", 0, false);
                            int bronzeWidth = 0;
                            int silverWidth = 0;
                            int goldWidth = 0;
                            int gaps = 0;
                            int costWidth = medalImage.getWidth() + 1 + measureText(new StringBuffer().append(":")
                                    .append(String.valueOf(cupCost[row])).toString(), 0, false);
                            if ((cupMedalsNeeded[row] & 0xff) != 0) {
                                goldWidth = medalImage.getWidth() + 1 + measureText(new StringBuffer().append(":")
                                        .append(String.valueOf(cupMedalsNeeded[row] & 0xff)).toString(), 0, false);
                                gaps += spaceW;
                            }
                            if ((cupMedalsNeeded[row] >> 8 & 0xff) != 0) {
                                silverWidth = medalImage.getWidth() + 1 + measureText(new StringBuffer().append(":")
                                        .append(String.valueOf(cupMedalsNeeded[row] >> 8 & 0xff)).toString(), 0, false);
                                gaps += spaceW;
                            }
                            if (cupMedalsNeeded[row] >> 16 != 0) {
                                bronzeWidth = medalImage.getWidth() + 1 + measureText(new StringBuffer().append(":")
                                        .append(String.valueOf(cupMedalsNeeded[row] >> 16)).toString(), 0, false);
                                gaps += spaceW;
                            }
                            int startX = listX + (itemWidth - costWidth - goldWidth - silverWidth - bronzeWidth - gaps >> 1);
                            graphics.setClip(startX, labelY, medalImage.getWidth(), medalImage.getHeight() >> 2);
                            graphics.drawImage(medalImage, startX, labelY, 20);
                            drawText(graphics, new StringBuffer().append(":").append(String.valueOf(cupCost[row]))
                                    .toString(), startX + medalImage.getWidth() + 1, labelY, 0, 12, 0, 0);
                            int penX = startX + costWidth;
                            if (goldWidth != 0) {
                                int iconX = penX + spaceW;
                                graphics.setClip(iconX, labelY, medalImage.getWidth(), medalImage.getHeight() >> 2);
                                graphics.drawImage(medalImage, iconX, labelY - (medalImage.getHeight() >> 2), 20);
                                drawText(graphics,
                                        new StringBuffer().append(":").append(String.valueOf(cupMedalsNeeded[row] & 0xff))
                                        .toString(), iconX + medalImage.getWidth() + 1, labelY, 0, 12, 0, 0);
                                penX = iconX + goldWidth;
                            }
                            if (silverWidth != 0) {
                                int iconX = penX + spaceW;
                                graphics.setClip(iconX, labelY, medalImage.getWidth(), medalImage.getHeight() >> 2);
                                graphics.drawImage(medalImage, iconX, labelY - (medalImage.getHeight() >> 1), 20);
                                drawText(graphics,
                                        new StringBuffer().append(":").append(String.valueOf(cupMedalsNeeded[row] >> 8 & 0xff))
                                        .toString(), iconX + medalImage.getWidth() + 1, labelY, 0, 12, 0, 0);
                                penX = iconX + silverWidth;
                            }
                            if (bronzeWidth != 0) {
                                int iconX = penX + spaceW;
                                graphics.setClip(iconX, labelY, medalImage.getWidth(), medalImage.getHeight() >> 2);
                                graphics.drawImage(medalImage, iconX, labelY - (3 * medalImage.getHeight() >> 2), 20);
                                drawText(graphics,
                                        new StringBuffer().append(":").append(String.valueOf(cupMedalsNeeded[row] >> 16))
                                        .toString(), iconX + medalImage.getWidth() + 1, labelY, 0, 12, 0, 0);
                            }
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    graphics.setColor(footerColor);
                    graphics.fillRect(0, infoY, screenWidth, lineHeight + 6);
                    // Scroll arrows blink, visible 4 frames of every 8, when rows exist above or
                    // below.
                    if ((frameCounter & 7) > 3) {
                        if (this.firstRow > 0) {
                            drawText(graphics, "{", 0, listY - fontHeight + 1, 0, 12, 1,
                                    screenWidth - measureText("{", 0, false));
                        }
                        if (this.firstRow + visibleRows < cupEvents.length) {
                            drawText(graphics, "}", 0, listY + (itemHeight + 2) * visibleRows - 3, 0, 12, 1,
                                    screenWidth - measureText("}", 0, false));
                        }
                    }
                    bottomScroll.paint(graphics);
                } else if (screen == 55) {
                    paintTitle(graphics, getText(54));
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    byte shown = this.selectedItem;
                    int gridWidth = (itemWidth + (itemWidth >> 3)) * carsPerRow - (itemWidth >> 3) + (itemWidth >> 1);
                    graphics.setClip(this.portraitX, this.portraitY, portraitWidth, this.portraitHeight);
                    // Shows portrait frame CAR_IDS - 1 from the strip; without the strip the car
                    // image is drawn in a striped box.
                    if (carPortraits != null) {
                        graphics.drawImage(carPortraits, this.portraitX - portraitWidth * (CAR_IDS[shown] - 1),
                                this.portraitY, 20);
                    } else {
                        int boxX = this.portraitX;
                        int boxY = this.portraitY;
                        graphics.setColor(carSelBorderColor);
                        graphics.drawRect(boxX, boxY, itemWidth - 1, itemHeight - 1);
                        boxX++;
                        graphics.setColor(carBorderColor);
                        graphics.fillRect(boxX, boxY + 1, itemWidth - 2, itemHeight - 2);
                        graphics.setColor(418674);
                        for (int lineY = boxY + 2; lineY < boxY + itemHeight; lineY += 2) {
                            graphics.fillRect(boxX, lineY, itemWidth - 2, 1);
                        }
                        graphics.drawImage(carImages[shown], boxX, boxY - 3, 20);
                    }
                    byte car;
                    // With a saved car outside a quick race, the grid area shows text 45 and the
                    // blinking score instead of the car choice.
                    if (this.selectedCar != -1 && lastScreen != 64) {
                        car = this.selectedCar;
                        int blockHeight = (lineHeight << 1) + 4;
                        int textY = gridY + (gridHeight - blockHeight >> 1);
                        drawText(graphics, getText(45), gridX, textY, -1, 4, 1, gridWidth - measureText(getText(45), -1, true));
                        int scoreY = textY + (4 + lineHeight);
                        if ((frameCounter & 7) < 5) {
                            drawText(graphics, String.valueOf(score), gridX, scoreY, -1, 0, 1,
                                    gridWidth - measureText(String.valueOf(score), -1, true));
                        }
                    } else {
                        car = this.selectedItem;
                        if (CAR_IDS.length >= carsPerRow) {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(highlightColor);
                            graphics.fillRect(gridX, gridY, gridWidth, gridHeight);
                        }
                        if (carRows != visibleRows) {
                            if ((frameCounter & 7) > 3) {
                                int arrowOffset = 1;
                                if (this.firstRow > 0) {
                                    drawText(graphics, "{", gridX, gridY - arrowOffset, 0, 12, 1,
                                            gridWidth - measureText("{", 0, false));
                                }
                                if (this.firstRow + visibleRows < carRows) {
                                    drawText(graphics, "}", gridX, gridY + gridHeight - fontHeight + arrowOffset, 0, 12, 1,
                                            gridWidth - measureText("}", 0, false));
                                }
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        for (int row = this.firstRow; row < this.firstRow + visibleRows; row++) {
                            // Cells are spaced 9/8 of the image size in both directions.
                            int cellY = listY + (itemHeight * 9 * (row - this.firstRow) >> 3);
                            for (int col = 0; col < carsPerRow; col++) {
                                int cellX = listX + (itemWidth * col * 9 >> 3);
                                graphics.setClip(cellX - 1, cellY - 1, itemWidth + 2, itemHeight + 2);
                                int index = carsPerRow * row + col;
                                if (index >= CAR_IDS.length) {
                                    break;
                                }
                                if (index == this.selectedItem) {
                                    graphics.setColor(carSelBorderColor);
                                    if ((frameCounter & 7) <= 4) {
                                        graphics.drawRect(cellX - 1, cellY - 1, itemWidth + 1, itemHeight + 1);
                                        graphics.setColor(carSelColor);
                                    }
                                } else {
                                    graphics.setColor(carBorderColor);
                                }
                                graphics.drawRect(cellX, cellY, itemWidth - 1, itemHeight - 1);
                                if (index == this.selectedItem) {
                                    if ((frameCounter & 7) > 4) {
                                        graphics.setColor(carSelColor);
                                    }
                                } else {
                                    graphics.setColor(carInnerColor);
                                }
                                graphics.drawRect(cellX + 1, cellY + 1, itemWidth - 3, itemHeight - 3);
                                if (index == this.selectedItem) {
                                    graphics.setColor(carSelInnerColor);
                                }
                                graphics.drawRect(cellX + 2, cellY + 2, itemWidth - 5, itemHeight - 5);
                                if (index == this.selectedItem) {
                                    if ((frameCounter & 7) > 4) {
                                        graphics.setColor(carSelInnerColor);
                                    } else {
                                        graphics.setColor(carSelFillColor);
                                    }
                                    graphics.drawRect(cellX + 3, cellY + 3, itemWidth - 7, itemHeight - 7);
                                    graphics.setColor(carSelFillColor);
                                    graphics.fillRect(cellX + 4, cellY + 4, itemWidth - 8, itemHeight - 8);
                                } else {
                                    graphics.setColor(carFillColor);
                                    graphics.fillRect(cellX + 3, cellY + 3, itemWidth - 6, itemHeight - 6);
                                }
                                graphics.setClip(cellX, cellY, itemWidth, itemHeight);
                                graphics.drawImage(carImages[index], cellX + 2, cellY - 2, 20);
                            }
                        }
                    }
                    int statStep = barHeight + (screenHeight > 160 ? 3 : 1);
                    int barY = this.statBarY;
                    // Bars follow the label order of texts 41-44: acceleration, top speed out of
                    // 12, handling and braking, the others out of 6.
                    drawStatBar(graphics, statBarX, barY, 6, CAR_ACCELERATION[car], 6);
                    int speedY = barY + statStep;
                    drawStatBar(graphics, statBarX, speedY, 12, CAR_TOP_SPEED[car], 6);
                    int handlingY = speedY + statStep;
                    drawStatBar(graphics, statBarX, handlingY, 6, CAR_HANDLING[car], 6);
                    drawStatBar(graphics, statBarX, handlingY + statStep, 6, CAR_BRAKING[car], 6);
                    int labelY = this.statBarY + (barHeight - fontHeight >> 1);
                    for (byte n = 0; n < 4; n++) {
                        drawText(graphics, getText(41 + n), gridX, labelY, 0, 8, 0, 0);
                        labelY += statStep;
                    }
                    drawText(graphics, getText(108 + CAR_IDS[car]), 0, carNameY, -1, 0, 1,
                            screenWidth - measureText(getText(108 + CAR_IDS[car]), -1, true));
                    drawFrameBorder(graphics);
                } else if (screen == 21) {
                    paintTitle(graphics, new StringBuffer().append(getText(22)).append(" ").append(getText(9)).toString());
                    drawScoreTable(graphics, 0);
                } else if (screen == 29) {
                    paintTitle(graphics, getText(100));
                    drawName(graphics, 0, screenWidth - measureText(getInputText(0, false), editSpacing, editSmallFont) >> 1,
                            screenHeight >> 1, true, false);
                    if (nameValid) {
                        hintLeft = getText(3);
                    } else {
                        hintLeft = "";
                    }
                } else if (screen == 30) {
                    paintTitle(graphics, "");
                    if (celebrate) {
                        drawParticles(graphics, 2);
                    }
                    menuScroll.paint(graphics);
                } else if (screen == 9) {
                    paintTitle(graphics, lastScreen == 8 ? getText(10) : getText(23));
                    drawMenu(graphics);
                } else if (screen == 7) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            } else {
                paintTitle(graphics, screen == 52 ? getText(51) : getText(53));
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawFrameBorder(graphics);
                drawText(graphics, getText(59), statBarX, this.statBarY + (barHeight - fontHeight >> 1), 0, 8, 0, 0);
                int percentX = statBarX + measureText(getText(59), 0, false);
                drawText(graphics, new StringBuffer().append(" ").append(String.valueOf(progressPercent)).append("% ")
                        .toString(), percentX, this.statBarY + (barHeight - fontHeight >> 1), 0, 12, 0, 0);
                drawStatBar(graphics, percentX + measureText(" 100% ", 0, false), this.statBarY, 100, progressPercent,
                        statCellCount);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // When the last row is in view the board moves down a quarter node; the shift is
                // undone at the end of this paint.
                if (this.firstRow + visibleRows >= boardIds.length) {
                    listY += itemHeight >> 2;
                }
                // Starts one row above the window so arrows entering from that row are drawn; its
                // nodes are skipped.
                for (int row = this.firstRow - 1; row < this.firstRow + visibleRows; row++) {
                    if (row >= 0) {
                        // shakeTimer drops once per drawn row, so shaking lasts a number of row
                        // draws rather than frames.
                        int nodeY = listY + (itemHeight * 3 * (row - this.firstRow) >> 1) + (shakeTimer >= 0 ? random(7) - 3 : 0);
                        shakeTimer--;
                        for (byte col = 0; col < 3; col++) {
                            if (boardIds[row][col] != 40) {
                                int nodeX = listX + (itemWidth * col << 1) + (shakeTimer >= 0 ? random(7) - 3 : 0);
                                int node = 3 * row + col;
                                if (row >= this.firstRow) {
                                    graphics.setColor(nodeBorderColor);
                                    graphics.drawRect(nodeX, nodeY, itemWidth - 1, itemHeight - 1);
                                    if (currentNode == node) {
                                        graphics.setColor(nodeCurrentColor);
                                    } else if (this.selectedItem == node) {
                                        graphics.setColor(nodeSelectedColor);
                                    } else {
                                        graphics.setColor(nodeColor);
                                    }
                                    graphics.drawRect(nodeX + 1, nodeY + 1, itemWidth - 3, itemHeight - 3);
                                    if (currentNode == node) {
                                        graphics.setColor(nodeCurrentColor);
                                    } else if (this.selectedItem == node) {
                                        graphics.setColor(nodeSelectedColor);
                                    } else {
                                        graphics.setColor(nodeInnerColor);
                                    }
                                    graphics.drawRect(nodeX + 2, nodeY + 2, itemWidth - 5, itemHeight - 5);
                                    graphics.setColor(nodeInnerColor);
                                    graphics.drawRect(nodeX + 3, nodeY + 3, itemWidth - 7, itemHeight - 7);
                                    if (completedNodes[node]) {
                                        graphics.setColor(nodeColor);
                                    } else {
                                        graphics.setColor(nodeLockedColor);
                                    }
                                    graphics.fillRect(nodeX + 4, nodeY + 4, itemWidth - 8, itemHeight - 8);
                                    if (node == currentNode) {
                                        int carX = nodeX + 4;
                                        int carY = nodeY + itemHeight - 4 - carImages[this.selectedCar].getHeight();
                                        graphics.setClip(carX, carY, carImages[this.selectedCar].getWidth(),
                                                carImages[this.selectedCar].getHeight());
                                        graphics.drawImage(carImages[this.selectedCar], carX, carY, 20);
                                    } else {
                                        // Node marks: frame 0 of iconImage for mini-games, frame 1
                                        // for completed nodes and frame 2 for nodes the car cannot
                                        // reach; node 1 counts as reachable.
                                        if (boardIds[row][col] >= 24) {
                                            int iconX = nodeX + (itemWidth - iconImage.getWidth() / 3 >> 1);
                                            int iconY = nodeY + (itemHeight - iconImage.getHeight() >> 1);
                                            graphics.setClip(iconX, iconY, iconImage.getWidth() / 3, iconImage.getHeight());
                                            graphics.drawImage(iconImage, iconX, iconY, 20);
                                        }
                                        int markX = nodeX + itemWidth - iconImage.getWidth() / 3;
                                        int markY = nodeY + itemHeight - iconImage.getHeight();
                                        if (completedNodes[node]) {
                                            graphics.setClip(markX, markY, iconImage.getWidth() / 3, iconImage.getHeight());
                                            graphics.drawImage(iconImage, markX - iconImage.getWidth() / 3, markY, 20);
                                        } else {
                                            int reachable = node == 1 ? 1 : 0;
                                            for (byte n = 0; n < linkTo.length; n++) {
                                                if (linkTo[n] == node && linkFrom[n] == currentNode) {
                                                    reachable = 1;
                                                }
                                            }
                                            if (reachable == 0) {
                                                graphics.setClip(markX, markY, iconImage.getWidth() / 3, iconImage.getHeight());
                                                graphics.drawImage(iconImage, markX - (iconImage.getWidth() << 1) / 3, markY, 20);
                                            }
                                        }
                                    }
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                                // draw the arrows to the nodes reachable from this one
                                for (byte n = 0; n < linkFrom.length; n++) {
                                    if (linkFrom[n] == node) {
                                        int targetCol = linkTo[n] % 3;
                                        int targetRow = linkTo[n] / 3;
                                        int startX;
                                        int startY;
                                        int endX;
                                        int endY;
                                        int headX1;
                                        int headX2;
                                        int headY1;
                                        int headY2;
                                        if (col - targetCol == 0) {
                                            startX = nodeX + (itemWidth >> 1) - 1;
                                            startY = nodeY + itemHeight;
                                            endX = startX;
                                            endY = listY + (itemHeight * 3 * (targetRow - this.firstRow) >> 1) - 1;
                                            headX1 = endX - 3;
                                            headX2 = endX + 3;
                                            headY1 = endY - 4;
                                            headY2 = endY - 4;
                                        } else if (row - targetRow == 0) {
                                            startY = nodeY + (itemHeight >> 1);
                                            endY = startY;
                                            if (col - targetCol > 0) {
                                                startX = nodeX - 1;
                                                endX = listX + (itemWidth * targetCol << 1) + itemWidth;
                                                headX1 = endX + 4;
                                                headX2 = endX + 4;
                                            } else {
                                                startX = nodeX + itemWidth;
                                                endX = listX + (itemWidth * targetCol << 1) - 1;
                                                headX1 = endX - 4;
                                                headX2 = endX - 4;
                                            }
                                            headY1 = endY - 3;
                                            headY2 = endY + 3;
                                        } else {
                                            startY = nodeY + itemHeight;
                                            endY = listY + (itemHeight * 3 * (targetRow - this.firstRow) >> 1) - 1;
                                            if (col - targetCol > 0) {
                                                startX = nodeX + 1;
                                                endX = listX + (itemWidth * targetCol << 1) + itemWidth - 1;
                                                headX1 = endX + 4;
                                                headX2 = endX + 7;
                                            } else {
                                                startX = nodeX + itemWidth - 2;
                                                endX = listX + (itemWidth * targetCol << 1);
                                                headX1 = endX - 4;
                                                headX2 = endX - 7;
                                            }
                                            headY1 = endY - 4;
                                            headY2 = endY;
                                        }
                                        // Arrows into rows below the window are clipped at the
                                        // window's bottom, and arrows from the row above at listY.
                                        if (targetRow >= this.firstRow + visibleRows) {
                                            graphics.setClip(0, startY, screenWidth,
                                                    (visibleRows + this.firstRow - 1 - row) * (3 * itemHeight >> 1)
                                                            + (itemHeight >> 1));
                                        }
                                        if (row < this.firstRow) {
                                            graphics.setClip(0, listY, screenWidth, screenHeight - listY);
                                        }
                                        graphics.setColor(0);
                                        graphics.drawLine(headX1, headY1, headX2, headY2);
                                        if (row - targetRow == 0) {
                                            graphics.drawLine(startX, startY - 1, endX, endY - 1);
                                            graphics.drawLine(startX, startY + 1, endX, endY + 1);
                                        } else if (col - targetCol == 0) {
                                            graphics.drawLine(startX - 1, startY, endX - 1, endY);
                                            graphics.drawLine(startX + 1, startY, endX + 1, endY);
                                        } else {
                                            graphics.drawLine(startX - 2, startY, endX - 2, endY);
                                            graphics.drawLine(startX + 2, startY, endX + 2, endY);
                                        }
                                        // The arrow line's color shows whether its source node is
                                        // completed.
                                        if (completedNodes[node]) {
                                            graphics.setColor(65280);
                                        } else {
                                            graphics.setColor(16711680);
                                        }
                                        graphics.drawLine(startX, startY, endX, endY);
                                        graphics.setColor(0);
                                        graphics.drawLine(endX, endY, headX1, headY1);
                                        graphics.drawLine(endX, endY, headX2, headY2);
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                }
                            }
                        }
                    }
                }
                if (this.firstRow + visibleRows >= boardIds.length) {
                    listY -= itemHeight >> 2;
                }
                graphics.setColor(footerColor);
                graphics.fillRect(0, infoY, screenWidth, lineHeight + 6);
                bottomScroll.paint(graphics);
            }
        } else {
            // Start-up (screen 1) draws the logo and a 12-step bar; loading screen 64 draws a
            // 7-step bar in a panel. stepCounter + 1 steps are filled, capped at the total.
            int barX = screenWidth >> 3;
            int steps;
            int barY;
            if (screen == 1) {
                steps = 12;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int height = logoImage.getHeight();
                int logoY = screenHeight - height - (screenHeight >> 3) >> 1;
                graphics.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, logoY, 20);
                barY = logoY + (height + 10);
                graphics.setColor(5745893);
                graphics.fillRect(barX, barY, screenWidth - (barX << 1), 10);
                graphics.setColor(4473924);
            } else {
                barY = screenHeight - 10 >> 1;
                steps = 7;
                graphics.setColor(panelColor);
                graphics.fillRect(0, barY - 15, screenWidth, 40);
                graphics.setColor(borderColor);
                graphics.drawRect(0, barY - 16, screenWidth - 1, 41);
            }
            int progress = stepCounter + 1;
            if (progress > steps) {
                progress = steps;
            }
            graphics.drawRect(barX, barY, screenWidth - (barX << 1), 9);
            graphics.setColor(8436981);
            graphics.fillRect(barX + 1, barY + 2, (screenWidth - (barX << 1)) * progress / steps - 1, 6);
            graphics.setColor(16777215);
            graphics.drawRect(barX + 1, barY + 1, (screenWidth - (barX << 1)) * progress / steps - 2, 7);
            graphics.setClip(barX + 2, barY + 2, screenWidth - (barX << 1) + 2, 7);
            graphics.setColor(11184810);
            graphics.drawRect(barX + 1, barY + 1, (screenWidth - (barX << 1)) * progress / steps - 2, 7);
        }
        // Hints sit vertically centered in the bottom bar; the right one is right-aligned 4 pixels
        // from the edge through align 2.
        if (hintVisible) {
            if (barVisible) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(panelColor);
                graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
                graphics.setColor(borderColor);
                graphics.fillRect(0, screenHeight - bottomBarHeight - 1, screenWidth, 1);
            }
            int font = 16;
            int textY = screenHeight - bottomBarHeight + (bottomBarHeight - fontHeight >> 1);
            int pad = 4;
            if (hintCenter == "") {
                if (hintLeft != "") {
                    drawText(graphics, hintLeft, pad, textY, 0, font, 0, 0);
                }
                if (hintRight != "") {
                    drawText(graphics, hintRight, -pad, textY, 0, font, 2, screenWidth - measureText(hintRight, 0, false));
                }
            } else {
                drawText(graphics, hintCenter, screenWidth - measureText(hintCenter, 0, false) >> 1, textY, 0, font, 0, 0);
            }
        }
    }

    /**
     * Configures the shared menu: area, items, fonts, alignment and the preselected index. It
     * computes the visible rows, each item's x, the window top and the frame around the rows.
     */
    public void setMenu(int x, int y, int w, int h, String[] items, int gap, int spacing, int font, int highlightFont,
            int align, int selected, int extraMargin, Image image, Image image1, boolean z) {
        this.menuX = x;
        this.menuY = y;
        this.menuWidth = w;
        this.menuHeight = h;
        this.letterSpacing = spacing;
        this.menuFont = font;
        this.selectedFont = highlightFont;
        this.lineGap = gap;
        this.menuItems = items;
        this.menuAlign = align;
        itemX = null;
        itemWidths = null;
        highlightWidth = 0;
        itemFontHeight = font < 8 ? lineHeight : fontHeight;
        itemSpacing = itemFontHeight + this.lineGap;
        scrollMargin = measureText("W", this.letterSpacing, this.menuFont <= 4) + extraMargin;
        scrollStep = scrollSpeed;
        scrollOffset = 0;
        scrollDelay = 0;
        this.menuIndex = selected;
        visibleItems = 0;
        menuTop = 0;
        itemX = new int[this.menuItems.length];
        itemWidths = new int[this.menuItems.length];
        // Rows that fit after one font height is kept above and below for the scroll arrows.
        // Height 120, font 10 and gap 3 give (120 - 20) / 13 = 7; with 8 items the single hidden
        // row is shown anyway, so all 8 appear.
        visibleItems = this.menuHeight - (itemFontHeight << 1);
        visibleItems /= itemSpacing;
        visibleItems = visibleItems >= this.menuItems.length ? this.menuItems.length : visibleItems;
        if (visibleItems + 1 == this.menuItems.length) {
            visibleItems = this.menuItems.length;
        }
        // Centers the visible rows in the area.
        menuItemsY = this.menuY + (this.menuHeight - visibleItems * itemSpacing + this.lineGap >> 1);
        for (int n = 0; n < this.menuItems.length; n++) {
            String s = this.menuItems[n];
            int dotsWidth = measureText("...", this.letterSpacing, this.menuFont <= 4);
            itemWidths[n] = measureText(s, this.letterSpacing, font < 8);
            // Items too wide are positioned as if cut and ended with "..."; drawMenu cuts them the
            // same way.
            if (itemWidths[n] >= this.menuWidth) {
                s = new StringBuffer().append(clipText(s, 0, this.letterSpacing, this.menuFont, this.menuWidth - dotsWidth))
                        .append("...").toString();
            }
            if (this.menuAlign == 1) {
                itemX[n] = this.menuX + (this.menuWidth - measureText(s, this.letterSpacing, font < 8) >> 1);
            } else if (this.menuAlign == 2) {
                itemX[n] = this.menuX + this.menuWidth - measureText(s, this.letterSpacing, font < 8);
            } else {
                itemX[n] = this.menuX;
            }
        }
        if (this.menuIndex >= this.menuItems.length) {
            this.menuIndex = 0;
        }
        // A preselected item below the first screenful becomes the top row, limited so the window
        // stays full.
        if (this.menuIndex >= visibleItems) {
            menuTop = this.menuIndex;
            if (menuTop + visibleItems >= this.menuItems.length) {
                menuTop = this.menuItems.length - visibleItems;
            }
        }
        // The frame hugs the rows, plus half a font height above and below when arrows are needed.
        frameY = menuItemsY - 1 - (frameSize >> 1);
        frameHeight = visibleItems * itemSpacing + frameSize;
        if (visibleItems != this.menuItems.length) {
            frameY -= itemFontHeight >> 1;
            frameHeight += itemFontHeight;
        }
    }

    /**
     * Replaces one item's text and recomputes its width and x the way setMenu does.
     */
    public void setMenuItem(int i, String s) {
        if (i > menuItems.length) {
            return;
        }
        // highlightWidth 0 restarts the highlight growth on the changed row.
        highlightWidth = 0;
        menuItems[i] = s;
        int dotsWidth = measureText("...", letterSpacing, menuFont <= 4);
        itemWidths[i] = measureText(s, letterSpacing, menuFont < 8);
        if (itemWidths[i] >= menuWidth) {
            s = new StringBuffer().append(clipText(s, 0, letterSpacing, menuFont, menuWidth - dotsWidth)).append("...")
                    .toString();
        }
        if (menuAlign == 1) {
            itemX[i] = menuX + (menuWidth - measureText(s, letterSpacing, menuFont < 8) >> 1);
        } else if (menuAlign == 2) {
            itemX[i] = menuX + menuWidth - measureText(s, letterSpacing, menuFont < 8);
        } else {
            itemX[i] = menuX;
        }
    }

    /**
     * Moves the selection one row per key press and keeps the window around it. Hitting either end
     * sets highlightWidth to full size, which suppresses the select sound and the grow animation.
     * It also advances the horizontal scroll of a selected item wider than the menu.
     */
    public void updateMenu() {
        if (!keyUp && !keyNum2) {
            if (keyDown || keyNum8) {
                keyDown = false;
                keyNum8 = false;
                menuIndex++;
                highlightWidth = 0;
                scrollDelay = 0;
                scrollOffset = 0;
                scrollStep = scrollSpeed;
                if (menuIndex - menuTop >= visibleItems) {
                    menuTop++;
                }
                if (menuIndex >= menuItems.length) {
                    highlightWidth = (menuWidth >> 1) + (menuWidth >> 4);
                    menuIndex = menuItems.length - 1;
                    menuTop = menuItems.length - visibleItems;
                }
                if (menuIndex >= menuTop + visibleItems) {
                    menuIndex = menuTop + visibleItems - 1;
                    highlightWidth = (menuWidth >> 1) + (menuWidth >> 4);
                }
            }
        } else {
            keyUp = false;
            keyNum2 = false;
            menuIndex--;
            highlightWidth = 0;
            scrollDelay = 0;
            scrollOffset = 0;
            scrollStep = scrollSpeed;
            if (menuIndex < menuTop) {
                menuTop--;
            }
            if (menuIndex < 0) {
                menuIndex = 0;
                menuTop = 0;
                highlightWidth = (menuWidth >> 1) + (menuWidth >> 4);
            }
            if (menuIndex < menuTop) {
                menuIndex = menuTop;
            }
        }
        if (soundOn && soundMode == 2 && highlightWidth == 0) {
            selectSound.play();
        }
        // After scrollPause ticks the text moves scrollStep pixels a tick until its end plus
        // scrollMargin shows, then reverses and waits again.
        if (itemWidths[menuIndex] > menuWidth && scrollDelay++ > scrollPause) {
            scrollOffset -= scrollStep;
            if (scrollStep > 0 && scrollOffset < -(itemWidths[menuIndex] - menuWidth + scrollMargin)
                    || scrollStep < 0 && scrollOffset > 0) {
                scrollStep = -scrollStep;
                scrollDelay = 0;
            }
        }
    }

    /**
     * Draws the frame and the visible rows. The selected row gets two highlight bars growing
     * inward from both edges by a sixteenth of the width per paint until each is 9/16 wide, so
     * they overlap in the middle.
     */
    public void drawMenu(Graphics graphics) {
        drawFrameBorder(graphics);
        for (int row = 0; row < visibleItems; row++) {
            int index = menuTop + row;
            int y = menuItemsY + row * itemSpacing;
            String s1 = menuItems[index];
            int shift = 0;
            // The selected long item shows its scrolled window; other long items are cut and end
            // with "...".
            if (itemWidths[index] > menuWidth) {
                if (index == menuIndex) {
                    shift = findCut(s1, scrollOffset, letterSpacing, menuFont, menuWidth - scrollMargin);
                    s1 = clipText(menuItems[index], scrollOffset, letterSpacing, menuFont, menuWidth - scrollMargin);
                } else {
                    s1 = new StringBuffer().append(clipText(s1, 0, letterSpacing, menuFont,
                            menuWidth - measureText("...", letterSpacing, menuFont <= 4))).append("...").toString();
                }
            }
            if (index == menuIndex) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(highlightColor);
                int wobble = sine(frameCounter << 4) >> (frameSize < 16 ? 7 : 6);
                int pad = 4;
                graphics.fillRect(menuX + wobble, y - 1, highlightWidth - (wobble << 1), itemFontHeight + pad);
                graphics.fillRect(menuX + menuWidth - highlightWidth + wobble, y - 1, highlightWidth - (wobble << 1),
                        itemFontHeight + pad);
                if (highlightWidth < (menuWidth >> 1) + (menuWidth >> 4)) {
                    highlightWidth += menuWidth >> 4;
                }
                drawText(graphics, s1, itemX[index] + shift, y, letterSpacing, selectedFont, 0, 0);
            } else {
                drawText(graphics, s1, itemX[index], y, letterSpacing, menuFont, 0, 0);
            }
        }
        if (menuTop > 0 && (frameCounter & 7) > 3) {
            drawText(graphics, "{", menuX + (menuWidth - measureText("{", letterSpacing, menuFont <= 4) >> 1),
                    menuItemsY - itemFontHeight, 0, menuFont, 0, 0);
        }
        if (menuTop + visibleItems < menuItems.length && (frameCounter & 7) > 3) {
            drawText(graphics, "}", menuX + (menuWidth - measureText("{", letterSpacing, menuFont <= 4) >> 1),
                    menuItemsY + visibleItems * itemSpacing - lineGap, 0, menuFont, 0, 0);
        }
    }

    /**
     * Turns an action id into the index of the first entry carrying it, stored in menuSelection,
     * or 0 when none does.
     */
    public void selectMenuAction(int action) {
        for (int n = 0; n < menuActions.length; n++) {
            if (menuActions[n] == action) {
                menuSelection = n;
                return;
            }
        }
        menuSelection = 0;
    }

    /**
     * Prepares text editing. Fields alternate text and mask, so field k uses editBuffers[2k] and
     * [2k + 1]. Mask characters from editableClasses mark editable positions, and the others stay
     * fixed.
     */
    private void startNameInput(String[] fields, int font, int spacing, int required, boolean blink, boolean blanks,
            boolean z) {
        this.editFont = font;
        this.editSpacing = spacing;
        this.requiredChars = required;
        this.blanksAtEnd = blanks;
        if (font <= 4) {
            editSmallFont = true;
        } else {
            editSmallFont = false;
        }
        this.blinkCursor = blink;
        editBuffers = new StringBuffer[fields.length];
        cursor = new int[fields.length >> 1];
        int n = 0;
        while (n < fields.length) {
            editBuffers[n] = new StringBuffer(fields[n]);
            int field = n >> 1;
            cursor[field] = 0;
            StringBuffer buffer = editBuffers[n];
            int pos = cursor[field];
            while (true) {
                pos++;
                if (pos < buffer.length()) {
                    char c = buffer.charAt(pos);
                    for (int k = 0; k < editableClasses.length(); k++) {
                        if (c == editableClasses.charAt(k)) {
                            cursor[field] = pos;
                            pos = buffer.length();
                            break;
                        }
                    }
                    if (pos < buffer.length()) {
                        continue;
                    }
                }
                n++;
                break;
            }
        }
    }

    /**
     * Steps one character within its class: d digits, c capitals, l capitals then digits.
     * allowBlank puts '_' at the wrap point, and '_' steps to the first or last character. In
     * class l, forward from 'Z' gives '0', and from '9' gives '_' or 'A'.
     */
    private char cycleChar(char charClass, char current, boolean forward, boolean allowBlank) {
        if (forward) {
            if (charClass == 'd') {
                if (current == '_') {
                    current = '0';
                } else {
                    current++;
                    if (current > '9') {
                        if (!allowBlank) {
                            current = '0';
                        } else {
                            current = '_';
                        }
                    }
                }
            } else if (charClass == 'c') {
                if (current == '_') {
                    current = 'A';
                } else {
                    current++;
                    if (current > 'Z') {
                        if (!allowBlank) {
                            current = 'A';
                        } else {
                            current = '_';
                        }
                    }
                }
            } else if (charClass == 'l') {
                if (current == '_') {
                    current = 'A';
                } else if (current >= 'A' && current <= 'Z') {
                    current++;
                    if (current > 'Z') {
                        current = '0';
                    }
                } else {
                    current++;
                    if (current > '9') {
                        if (!allowBlank) {
                            current = 'A';
                        } else {
                            current = '_';
                        }
                    }
                }
            }
        } else if (charClass == 'd') {
            if (current == '_') {
                current = '9';
            } else {
                current--;
                if (current < '0') {
                    if (!allowBlank) {
                        current = '9';
                    } else {
                        current = '_';
                    }
                }
            }
        } else if (charClass == 'c') {
            if (current == '_') {
                current = 'Z';
            } else {
                current--;
                if (current < 'A') {
                    if (!allowBlank) {
                        current = 'Z';
                    } else {
                        current = '_';
                    }
                }
            }
        } else if (charClass == 'l') {
            if (current == '_') {
                current = '9';
            } else if (current >= 'A' && current <= 'Z') {
                current--;
                if (current < 'A') {
                    if (!allowBlank) {
                        current = '9';
                    } else {
                        current = '_';
                    }
                }
            } else {
                current--;
                if (current < '0') {
                    current = 'Z';
                }
            }
        }
        return current;
    }

    /**
     * Applies this tick's keys to the field. Up and down change the character under the cursor,
     * and left and right move to the previous or next editable position. Returns whether the text
     * meets requiredChars.
     */
    private boolean updateNameInput(int field) {
        StringBuffer mask = editBuffers[(field << 1) + 1];
        StringBuffer text = editBuffers[field << 1];
        int pos = cursor[field];
        boolean allowBlank = true;
        // With blanksAtEnd a character may become '_' only if the next editable position is
        // already '_', so blanks only grow from the end.
        if (blanksAtEnd) {
            for (int next = pos + 1; next < mask.length(); next++) {
                char kind = mask.charAt(next);
                int n = 0;
                while (n < editableClasses.length()) {
                    if (kind != editableClasses.charAt(n)) {
                        n++;
                        continue;
                    }
                    if (text.charAt(next) == '_') {
                        allowBlank = true;
                    } else {
                        allowBlank = false;
                    }
                    next = mask.length();
                    break;
                }
            }
        }
        if (keyUp || keyDown) {
            int blank = 95;
            char changed;
            // keyDown steps backward and keyUp forward.
            if (keyDown) {
                changed = cycleChar(mask.charAt(pos), text.charAt(pos), false, allowBlank);
            } else {
                changed = cycleChar(mask.charAt(pos), text.charAt(pos), true, allowBlank);
            }
            text.setCharAt(pos, changed);
            keyDown = false;
            keyUp = false;
        }
        if (keyLeft) {
            keyLeft = false;
            int prev = cursor[field];
            while (--prev >= 0) {
                char kind = mask.charAt(prev);
                for (int n = 0; n < editableClasses.length(); n++) {
                    if (kind == editableClasses.charAt(n)) {
                        cursor[field] = prev;
                        prev = 0;
                        break;
                    }
                }
                if (prev <= 0) {
                    break;
                }
            }
        }
        if (keyRight) {
            keyRight = false;
            int next = cursor[field];
            do {
                next++;
                if (next >= mask.length()) {
                    break;
                }
                char kind = mask.charAt(next);
                int n = 0;
                while (n < editableClasses.length()) {
                    if (kind != editableClasses.charAt(n)) {
                        n++;
                        continue;
                    }
                    // With blanksAtEnd the cursor does not move on from a '_', so the name has no
                    // gaps.
                    if (!blanksAtEnd || text.charAt(cursor[field]) != '_') {
                        cursor[field] = next;
                    }
                    next = mask.length();
                    break;
                }
            } while (next < mask.length());
        }
        boolean complete = false;
        // -2 needs at least one editable position filled, -1 needs all of them, and 0 nothing. A
        // positive n needs the first n editable positions, failing at the first '_' before that.
        switch (requiredChars) {
            case -2:
                for (int p = 0; p < mask.length(); p++) {
                    char kind = mask.charAt(p);
                    for (int n = 0; n < editableClasses.length(); n++) {
                        if (kind == editableClasses.charAt(n) && text.charAt(p) != '_') {
                            complete = true;
                        }
                    }
                }
                break;
            case -1:
                complete = true;
                for (int p = 0; p < mask.length(); p++) {
                    char kind = mask.charAt(p);
                    for (int n = 0; n < editableClasses.length(); n++) {
                        if (kind == editableClasses.charAt(n) && text.charAt(p) == '_') {
                            complete = false;
                        }
                    }
                }
                break;
            case 0:
                complete = true;
                break;
            default:
                {
                    int filled = 0;
                    for (int p = 0; p < mask.length(); p++) {
                        char kind = mask.charAt(p);
                        int n = 0;
                        while (n < editableClasses.length()) {
                            if (kind != editableClasses.charAt(n)) {
                                n++;
                                continue;
                            }
                            if (text.charAt(p) == '_') {
                                return false;
                            }
                            filled++;
                            if (filled >= requiredChars) {
                                return true;
                            }
                            break;
                        }
                    }
                    break;
                }
        }
        return complete;
    }

    /**
     * Returns the text up to the first '_': without it when stopAtBlank is set, with that one '_'
     * otherwise, so "AB___" gives "AB" or "AB_".
     */
    private String getInputText(int field, boolean stopAtBlank) {
        String s = editBuffers[field << 1].toString();
        String result = "";
        int inText = 1;
        for (int pos = 0; pos < s.length(); pos++) {
            char c = s.charAt(pos);
            if (c != '_' || inText == 1) {
                if (inText == 0) {
                    return result;
                }
                if (c == '_') {
                    if (stopAtBlank) {
                        return result;
                    }
                    inText = 0;
                }
                result = new StringBuffer().append(result).append(c).toString();
            }
        }
        return result;
    }

    /**
     * Draws the field letter by letter, hiding the cursor letter 4 frames of every 8 when
     * blinking, with arrow glyphs above and below it. x advances by each letter's width plus
     * editSpacing.
     */
    private void drawName(Graphics graphics, int field, int x, int y, boolean showArrows, boolean stopAtBlank) {
        String s = getInputText(field, stopAtBlank);
        int length = s.length();
        for (int pos = 0; pos < length; pos++) {
            String letter = new StringBuffer().append("").append(s.charAt(pos)).toString();
            int letterWidth = measureText(letter, editSpacing, editSmallFont);
            if (!blinkCursor || pos != cursor[field] || (frameCounter & 7) < 4) {
                drawText(graphics, letter, x, y, editSpacing, editFont, 0, 0);
            }
            if (cursor[field] == pos && showArrows) {
                String arrow = "{";
                int arrowX = x + (letterWidth - measureText(arrow, 0, editSmallFont) >> 1);
                drawText(graphics, arrow, arrowX, y - lineHeight - 1, 0, editFont, 0, 0);
                drawText(graphics, "}", arrowX, y + lineHeight + 1, 0, editFont, 0, 0);
            }
            x += letterWidth + editSpacing;
        }
    }
}
