/*
 * Runs seven small timed mini-games on one screen object, picked by a numeric mode id. initMode
 * checks the id, loads that mode's images and fills the shared fields; update is then called once
 * per tick to move the game and its state machine, and render draws the current picture followed
 * by a shared HUD. All modes share one set of fields, so only the fields that initMode sets for
 * the current mode have meaning. The state field starts at REPAINT_MODE for play; reaching a goal
 * or surviving the timer leads to EVENT_MODE, and failing leads to WAITFOR_MODE, and both hold for
 * stateTimer ticks before becoming ANIMATION_MODE or FADEOUT_MODE. Positions use fixed point,
 * quarter pixels in some modes and 1/256 pixels in others, and several effect timers are counted
 * down in render rather than update, so animation speed depends on both calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Определяет контент, вывод и основную логику мини-игр на экране
 */
public class MiniGameScreen {

    /**
     * Какие режимы работы доступны
     */
    private static final byte MODE_NON_STOP_SHOOTER = 2;
    /**
     * Mode ids are the numbers 0 to 6. initMode rejects any other id through isValidMode, and
     * update and render each test the id in a separate if block, so only the block for the current
     * mode runs.
     */
    private static final byte MODE_WAKE_UP_CATS = 4;
    private static final byte MODE_CLOUD_FALL = 5;
    private static final byte MODE_REPEAT_TUNE = 1;
    private static final byte MODE_FLIP_JOIN = 0;
    private static final byte MODE_KILLER_TAP = 6;
    private static final byte MODE_ZEPPELIN = 3;

    /**
     * Проверяет, поддерживается ли режим
     */
    public static final boolean isValidMode(int mode) {
        // Each supported id is tested in turn, so any value outside 0..6, including a negative
        // one, falls through to false.
        if (mode == MODE_FLIP_JOIN) {
            return true;
        }
        if (mode == MODE_REPEAT_TUNE) {
            return true;
        }
        if (mode == MODE_KILLER_TAP) {
            return true;
        }
        if (mode == MODE_WAKE_UP_CATS) {
            return true;
        }
        if (mode == MODE_NON_STOP_SHOOTER) {
            return true;
        }
        if (mode == MODE_CLOUD_FALL) {
            return true;
        }
        if (mode == MODE_ZEPPELIN) {
            return true;
        }
        return false;
    }

    /**
     * Ссылка на игру
     */
    private RacerCanvas game;

    /**
     * ID текущего режима
     */
    private int mode;

    /**
     * Values of state. REPAINT_MODE is active play. EVENT_MODE and WAITFOR_MODE are timed holds:
     * update counts stateTimer down and then switches them to ANIMATION_MODE and FADEOUT_MODE,
     * which update itself never leaves.
     */
    static final byte REPAINT_MODE = 0;
    static final byte EVENT_MODE = 1;
    static final byte ANIMATION_MODE = 2;
    static final byte WAITFOR_MODE = 3;
    static final byte FADEOUT_MODE = 4;
    /**
     * Current phase of the round. initMode resets it to REPAINT_MODE, and most per-mode logic in
     * update and the timers in layoutField only advance while it is REPAINT_MODE.
     */
    public int state;

    /**
     * Most modes use timer as a countdown. REPEAT_TUNE counts it up from zero and has no time bar.
     * drawHud draws the bar as timer/timerMax of the screen width, so timerMax must be nonzero in
     * every mode that shows the bar.
     */
    private int timer;
    private int timerMax;
    /**
     * Ticks left in EVENT_MODE or WAITFOR_MODE. It is a byte, and the holds set in update (15 to
     * 80) fit in its range.
     */
    private byte stateTimer;

    // Изображения
    private Image frameImage;
    /**
     * bgImage is drawn as the shadow under an actor in drawActor. In NON_STOP_SHOOTER its height
     * also fixes the carrier's resting height in layoutField, and in REPEAT_TUNE it places the
     * bell.
     */
    private Image bgImage;
    /**
     * Overlay drawn by drawActor while shakeTimer is at least -1. The part shown is chosen by (4 -
     * shakeTimer) >> 1: 0 for shakeTimer 4 and 3, 1 for 2 and 1, and 2 for 0 and -1.
     */
    private Image effectImage;
    /**
     * A vertical strip of 13 equal cells. drawDigit shows cell n for digit n and uses cell 10 as
     * the slash. When the image is missing, text drawing takes its place.
     */
    private Image digitImage;
    private Image foeImage;
    private Image foeBackImage;
    private Image rockImage;
    private Image playerImage;
    private Image doorImage;
    private Image bellImage;

    // Таймеры анимации и эффектов
    private byte flashPhase;
    /**
     * Spawn countdown in most modes. In FLIP_JOIN it instead counts the ten frames of the link
     * line's reveal, and render decrements it there.
     */
    private int actionTimer;
    /**
     * Setting this to 4 starts the effect sequence. drawActor decrements it once per drawn frame
     * while it is at least 0, so it comes to rest at -1.
     */
    private byte shakeTimer;
    /**
     * -1 means no hit effect. After it is set to 50, drawActor counts it down once per drawn
     * frame: above 38 the actor jitters by 2 px, above 10 it jitters by 5 px, and below that it
     * blinks off every other pair of frames.
     */
    private byte hitFlash;
    /**
     * Its meaning depends on the mode. KILLER_TAP: 0 means the player covers the target, 1 means
     * neither body is touched, 2 means the door touches the player, and the value is also the
     * target's frame row. NON_STOP_SHOOTER and WAKE_UP_CATS: a reaction countdown set to 6 that
     * render maps to frames.
     */
    private byte hitState;
    /**
     * Ticks until the next idle effect. When it runs out, update sets shakeTimer to 4 and rerolls
     * this value to 40..89.
     */
    private int idleTimer;
    /**
     * -1 when idle. update sets it to 10 or 21, and render counts it down to make a horizontal
     * shake. In WAKE_UP_CATS a new grab cannot start while it is 0 or more.
     */
    private int pulseTimer;

    // Размеры цифр, отступ сверху и цвета полосы времени
    private int digitHeight;
    /**
     * Width of one digit glyph, taken from digitImage or from measuring "W" in the font. drawHud
     * uses it to centre the score.
     */
    private int digitWidth;
    /**
     * Height of the HUD strip in pixels. The play areas start below it, and moving bodies are
     * clamped to it.
     */
    public int topMargin;
    private int barBackColor;
    private int barFillColor;
    private int barOutlineColor;
    private int barBorderColor;
    /**
     * Angle fed to RacerCanvas.sine for bobbing and swaying. The code wraps it at 360 and splits
     * it at 180.
     */
    private int animTick;
    /**
     * Last bob displacement, in the current mode's own units. It is reused for shadow offsets in
     * render.
     */
    private int bobOffset;

    // Данные отдельных режимов
    public int targetCount;
    public int score;
    /**
     * player*, target* and door* are the three KILLER_TAP bodies. Like fieldWidth and fieldHeight
     * they are stored in quarter pixels, so a screen pixel is the value >> 2.
     */
    private int playerX;
    private int playerY;
    private int playerVx;
    private int playerVy;
    private int playerWidth;
    private int playerHeight;
    private int targetX;
    private int targetY;
    private int targetVx;
    private int targetVy;
    private int targetWidth;
    private int targetHeight;
    private int doorX;
    private int doorY;
    private int doorVx;
    private int doorVy;
    private int doorWidth;
    private int doorHeight;
    private int fieldWidth;
    private int fieldHeight;
    /**
     * KILLER_TAP energy. It falls by 1 each tick, or by 2 once drainTimer runs out. A flash that
     * catches the target adds 100, capped at energyMax, and a flash that catches the door takes
     * 40. Below zero the round fails.
     */
    private int energy;
    private int energyMax;
    /**
     * Flash charge from 0 to 10. It refills by one on every even timer tick, and a flash can only
     * fire at exactly 10.
     */
    private byte charge;
    /**
     * Ticks before energy starts draining twice as fast. A successful flash resets it to 300.
     */
    private int drainTimer;
    private int dangerFillColor;
    private int dangerBorderColor;
    private int warnColor;
    /**
     * The NON_STOP_SHOOTER catcher, in quarter pixels. carrierW is the frame width, and carrierH
     * is only used to place carrierY.
     */
    private int carrierX;
    private int carrierY;
    private int carrierW;
    private int carrierH;
    private int carrierVx;
    private int projectileWidth;
    private int projectileHeight;
    /**
     * Number of falling-object slots in NON_STOP_SHOOTER (9). objectX, objectY, objectSpeed and
     * objectKind are parallel arrays of this length.
     */
    private byte slotCount;
    // -1000 отмечает свободный слот
    private int[] objectX;
    private int[] objectY;
    private int[] objectSpeed;
    /**
     * Kind of a falling object. Bit value 2 draws a cross instead of a square, and the bits from 3
     * up index colorPalette (0..2).
     */
    private byte[] objectKind;
    /**
     * The current catch rule. Bit 0 means the shape matters and bit 1 gives the required shape.
     * Bit 2 means the colour matters and bits 3 and up give the required colour index. update
     * rerolls it until it differs from the previous rule.
     */
    private byte objectSpec;
    private byte spareFlag;
    /**
     * Length of one rule phase. A new rule is issued whenever timer is an exact multiple of
     * timeUnit, so a start value of 6 * timeUnit gives six phases.
     */
    private int timeUnit;
    /**
     * 0 while objects fall, 1 while the new rule's message waits for fire.
     */
    private int spawnState;
    private int spareCounter;
    /**
     * Size of the WAKE_UP_CATS actor: frame width by half the frame height, in pixels.
     */
    private int gateWidth;
    private int gateHeight;
    /**
     * Height in pixels of each REPEAT_TUNE lane. It is also the number of ticks the lane's sweep
     * lasts.
     */
    private int[] laneHeights;
    /**
     * The three NON_STOP_SHOOTER colours, indexed by the colour bits of objectKind and objectSpec.
     */
    private int[] colorPalette;
    /**
     * One colour per FLIP_JOIN pair index. initMode shuffles all ten with random swaps, and later
     * reshuffles only swap the entries of unmatched pairs.
     */
    private int[] colors = {0x00FF0000, 0x0000C000, 0x000000FF, 0x0000FFFF, 0x00FF00FF, 0x00FFFF00, 0x00FF8000, 0x008000C0, 0x00808080, 0x00FFFFFF};
    /**
     * FLIP_JOIN tile size in pixels, set to 9 by 9 in layoutField.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * REPEAT_TUNE progress through the active lane. The lane ends once this exceeds that lane's
     * height.
     */
    private int sweepTick;
    /**
     * Width of the REPEAT_TUNE lane column: 20 px at a screen width of 176, 27 px at 240.
     */
    private int gaugeWidth;
    private int sidebarX;
    /**
     * CLOUD_FALL phase. 0 is normal play, 1 waits for every strip to clear after a fault, and 2
     * and up run the scripted rising of whole columns.
     */
    private int phaseIndex;
    /**
     * Colour of the CLOUD_FALL cells. It starts as barBackColor.
     */
    private int fillColor;
    private int titleColor;
    private int neutralColor;
    private int okColor;
    private int badColor;
    private int gridColor;
    private int accentColor;
    /**
     * Number of FLIP_JOIN pairs. Pair indices double as digit keys 0..9.
     */
    private byte itemCount;
    /**
     * Pixel positions of the left and right tile of each FLIP_JOIN pair. Pair i is named by the
     * digit i drawn beside its right tile.
     */
    private short[] leftTileX;
    private short[] leftTileY;
    private short[] rightTileX;
    private short[] rightTileY;
    /**
     * True for pairs already joined. Their positions and colours are left out of reshuffles.
     */
    private boolean[] matched;
    /**
     * The pair whose left tile blinks; pressing its digit joins it. It is set to -1 once the round
     * ends.
     */
    private byte selectedIndex;
    /**
     * The pair whose link line is being revealed, or -1. New input is ignored while it is set.
     */
    private byte linkingIndex;
    private int stripWidth;
    /**
     * How far each CLOUD_FALL actor has risen out of its cell, in pixels. It is drawn at cellY +
     * cellHeight - stripY, so larger values are higher.
     */
    private int[] stripY;
    /**
     * -1 for a normal strip. Otherwise it counts down from 50 after a hit, and render both counts
     * it and ends the strip when it reaches -1.
     */
    private byte[] stripState;
    /**
     * Progress of the zeppelin's jump, in the angle units of RacerCanvas.sine, from 0 up to 180.
     */
    private int jumpTick;
    /**
     * Zeppelin motion and size in 1/256 pixels. zeppelinHeight is half the frame height.
     */
    private int zeppelinVx;
    private int zeppelinX;
    private int zeppelinY;
    private boolean jumping;
    private int zeppelinWidth;
    private int zeppelinHeight;
    /**
     * Half the frame height. It lets a CLOUD_FALL actor rise slightly past its cell height.
     */
    private int lidHeight;
    // -1000000 отмечает свободный слот
    private int[] rockX;
    private int[] rockY;
    private int rockWidth;
    private int rockHeight;
    /**
     * Per-rock horizontal speed in 1/256 pixels per tick.
     */
    private int[] rockVx;
    /**
     * Angle of each rock's bounce. It is advanced by 5 per tick and restarts at the floor once
     * past 180.
     */
    private int[] rockPhase;
    /**
     * Jump height of each rock, from 1 to 10, in tenths of the usable height.
     */
    private byte[] rockAmplitude;
    /**
     * Lowest rock speed, in whole pixels, scaled to the screen width.
     */
    private byte rockMinSpeed;
    private byte rockCount;
    private byte cloudColumns;
    /**
     * Top-left corners of the 3x3 CLOUD_FALL cells. Slot s sits in column s % 3 and row s / 3,
     * matching digit keys s + 1 on a phone keypad.
     */
    private int[] cellX;
    private int[] cellY;
    /**
     * Set when a key is pressed at the wrong moment in CLOUD_FALL. The next tick applies the
     * penalty and clears it.
     */
    private boolean faultPending;
    /**
     * Pixels per tick for each strip. Positive values rise, 0 rests at the top, and negative
     * values sink.
     */
    private byte[] stripSpeed;
    /**
     * 0 while a strip moves. It starts counting once the strip rests at the top, and the strip
     * begins sinking when the count passes a limit.
     */
    private byte[] stripWait;
    /**
     * Whether a CLOUD_FALL strip is in play.
     */
    private boolean[] stripActive;
    /**
     * True while a grab's reach grows and false while it retracts.
     */
    private boolean advancing;
    /**
     * Top of the CLOUD_FALL grid, half a HUD height below the HUD.
     */
    private int gridTop;
    private int cellWidth;
    private int cellHeight;
    /**
     * Foe sprite size in pixels.
     */
    private int foeWidth;
    private int foeHeight;
    // -1000000 отмечает свободный слот
    private int[] foeX;
    private int[] foeY;
    /**
     * Speed multiplier for a foe's direction vector, 1 or 2 on spawn. Random flips make it
     * negative.
     */
    private byte[] foeSpeed;
    /**
     * Per-slot direction toward the centre in 1/256 pixels per tick. The row (slot / 3) sets the
     * vertical sign and the column (slot % 3) the horizontal one. Slot 4, the centre, never holds
     * a foe.
     */
    private int[] foeDx;
    private int[] foeDy;
    /**
     * Pixel position of the central WAKE_UP_CATS actor, recomputed with its bob by layoutField
     * each tick.
     */
    private int gateX;
    private int gateY;
    /**
     * Slot index of the foe being grabbed, or -1 when no grab is running.
     */
    private byte activeFoe;
    /**
     * Set when the current grab has hit a foe. The foe is then drawn at the tip of the reach until
     * the grab retracts.
     */
    private boolean caught;
    /**
     * Number of REPEAT_TUNE lanes.
     */
    private byte laneCount;
    /**
     * State of each REPEAT_TUNE lane: 0 not yet reached, 3 current and unanswered, 4 current and
     * answered correctly, 1 passed, 2 missed. render colours the lanes by these values.
     */
    private byte[] laneState;
    /**
     * Index of the current REPEAT_TUNE lane. It reaches laneCount when the round ends.
     */
    private byte activeLane;
    /**
     * Length of the current grab, from 0 to 7 and back to -1.
     */
    private byte activeStep;
    /**
     * The digit (0..9) each REPEAT_TUNE lane asks for.
     */
    private int[] requiredKeys;
    /**
     * Base grab reach in pixels, derived from the gate position in layoutField.
     */
    private int reachX;
    private int reachY;

    /**
     * Возвращает, нажата ли цифровая клавиша key
     */
    private boolean isActionPressed(int key) {
        // == binds tighter than &, so each term is keyNumN & (key == N). The result is therefore
        // the pressed flag of the one digit equal to key, and false for any key outside 0..9.
        return game.keyNum0 & key == 0 | game.keyNum1 & key == 1 | game.keyNum2 & key == 2 | game.keyNum3 & key == 3 | game.keyNum4 & key == 4 | game.keyNum5 & key == 5 | game.keyNum6 & key == 6
                | game.keyNum7 & key == 7 | game.keyNum8 & key == 8 | game.keyNum9 & key == 9;
    }

    /**
     * Служебный метод, пересчитывает расположение элементов текущего режима.
     */
    private void layoutField() {
        // update calls this every tick and initMode calls it at setup. The KILLER_TAP field is the
        // whole screen in quarter pixels.
        if (mode == MODE_KILLER_TAP) {
            fieldHeight = (game.screenHeight << 2);
            fieldWidth = (game.screenWidth << 2);
        }
        if (mode == MODE_NON_STOP_SHOOTER) {
            // Sets the carrier's resting height. With a frame height of 64, carrierH = 128, 128 >>
            // 4 = 8 and 8 * 13 = 104 quarter pixels, or 26 px. That equals the (64 >> 5) * 13 = 26
            // px shadow offset in drawActor, so the shadow's top lands 6 px below the top of a
            // bgImage-high band at the screen bottom, before bobbing.
            carrierY = (game.screenHeight - bgImage.getHeight() << 2) - ((carrierH >> 4) * 13) + 24;
            // The bob is recomputed from animTick, and animTick only advances in REPAINT_MODE, so
            // the carrier stops bobbing once the round ends.
            bobOffset = RacerCanvas.sine(animTick) >> 4;
            carrierY += bobOffset;
            if (state == REPAINT_MODE) {
                animTick += 4;
            }
        }
        if (mode == MODE_WAKE_UP_CATS) {
            // Centres the actor horizontally and vertically within the area below the HUD, 5 px
            // higher, then adds a smaller bob than the shooter's (>> 6 instead of >> 4).
            gateX = (game.screenWidth >> 1) - (gateWidth >> 1);
            gateY = topMargin + (game.screenHeight - topMargin >> 1) - (gateHeight >> 1) - 5;
            bobOffset = RacerCanvas.sine(animTick) >> 6;
            gateY += bobOffset;
            if (state == REPAINT_MODE) {
                animTick += 4;
            }
            // reachX is about 150/256 of half the gate's left offset (150/128 of gateX/2);
            // for gateX = 60 that is 30*150>>7 = 35. reachY scales it by the play area's
            // height-to-width ratio using 8 fractional bits.
            reachX = (gateX >> 1) * 150 >> 7;
            reachY = (reachX << 8) * (game.screenHeight - topMargin) / game.screenWidth >> 8;
        }
        if (mode == MODE_CLOUD_FALL) {
            // Three rows of cells, each with a gap above it equal to the cell height, fill six
            // units of the space between gridTop and half a HUD height above the bottom. At a
            // width of 176, margin = 176 / 3 >> 4 = 3 and cellWidth = 58 - 6 = 52, so the columns
            // start at x = 3, 61 and 119.
            gridTop = topMargin + (topMargin >> 1);
            int margin = game.screenWidth / 3 >> 4;
            int gap = (game.screenHeight - gridTop - (topMargin >> 1)) / 6 - 1;
            cellWidth = game.screenWidth / 3 - (margin << 1);
            cellHeight = gap;
            for (byte slot = 0; slot < 9; slot++) {
                cellX[slot] = margin + (cellWidth + (margin << 1)) * (slot % 3);
                cellY[slot] = gridTop + gap + (cellHeight + gap) * (slot / 3);
            }
        }
        if (mode == MODE_REPEAT_TUNE) {
            // Scales a 20 px column to the screen width, for example 20 * 240 / 176 = 27 at a
            // width of 240.
            gaugeWidth = 20 * game.screenWidth / 176;
        }
        if (mode == MODE_FLIP_JOIN) {
            tileHeight = 9;
            tileWidth = tileHeight;
        }
    }

    /**
     * Конструктор: запоминает ссылку на игру и задаёт цвета
     */
    public MiniGameScreen(RacerCanvas g) {
        // The colours are packed RGB ints of the form Graphics.setColor takes. fillColor copies
        // barBackColor, so the CLOUD_FALL cells match the HUD background.
        game = g;
        barBackColor = 3170384;
        barFillColor = 16295944;
        barBorderColor = 16287752;
        barOutlineColor = 16056234;
        dangerFillColor = 16732240;
        dangerBorderColor = 9502720;
        warnColor = 16759739;
        titleColor = 11150028;
        fillColor = barBackColor;
        spareCounter = 0;
        neutralColor = 12303291;
        okColor = 65280;
        badColor = 16711680;
        gridColor = 4473924;
    }

    /**
     * Освобождает данные, создаваемые в рамках игры.
     */
    public void releaseResources() {
        // Drops the references so the images and arrays can be garbage collected. update and
        // render use these arrays, so initMode has to run again before either is called.
        frameImage = null;
        bgImage = null;
        effectImage = null;
        playerImage = null;
        doorImage = null;
        objectKind = null;
        objectX = null;
        objectY = null;
        objectSpeed = null;
        colorPalette = null;
        foeImage = null;
        foeBackImage = null;
        foeX = null;
        foeY = null;
        foeDx = null;
        foeDy = null;
        foeSpeed = null;
        cellX = null;
        cellY = null;
        stripWait = null;
        stripState = null;
        stripActive = null;
        stripY = null;
        stripSpeed = null;
        leftTileX = null;
        leftTileY = null;
        rightTileX = null;
        rightTileY = null;
        matched = null;
        bellImage = null;
        requiredKeys = null;
        laneHeights = null;
        laneState = null;
        rockImage = null;
        rockX = null;
        rockY = null;
        rockVx = null;
        rockPhase = null;
        rockAmplitude = null;
    }

    /**
     * Инициализация игры
     */
    public boolean initMode(int mode, int level) {
        // An unknown mode returns false before any field changes, so the previous mode's state
        // stays intact.
        if (!isValidMode(mode)) {
            return false;
        }
        this.mode = mode;
        // FLIP_JOIN only draws tiles and lines, so it does not load the three actor images.
        if (this.mode != MODE_FLIP_JOIN) {
            frameImage = game.loadImage("FH");
            bgImage = game.loadImage("FB");
            effectImage = game.loadImage("FE");
        }
        digitImage = game.loadImage("D");
        // Without the digit strip, digitWidth is the width of "W" in the font and digitHeight is
        // one line, which is enough to size the HUD.
        if (digitImage == null) {
            digitWidth = game.measureText("W", 0, true);
            digitHeight = game.lineHeight;
        } else {
            digitWidth = digitImage.getWidth();
            digitHeight = digitImage.getHeight() / 13;
        }
        // Resets the shared effect state for every mode. hitFlash and pulseTimer use -1 to mean
        // off.
        state = REPAINT_MODE;
        flashPhase = 0;
        actionTimer = 0;
        shakeTimer = 0;
        hitFlash = -1;
        hitState = 0;
        pulseTimer = -1;
        idleTimer = 40 + game.random(50);
        animTick = 0;
        switch (this.mode) {
            case MODE_KILLER_TAP:
                playerImage = game.loadImage("PH");
                doorImage = game.loadImage("DR");
                // Ticks of play: 1000 on level 0 and 2000 otherwise. timerMax keeps the start
                // value so drawHud can scale the bar.
                timer = level == 0 ? 1000 : 2000;
                timerMax = timer;
                hitState = 1;
                // The target's hit box is the top half of the frame, trimmed by 9 px across and 6
                // px down, then turned into quarter pixels. A 40 by 80 frame gives 31 by 34 px, or
                // 124 by 136 units.
                targetWidth = frameImage.getWidth();
                targetHeight = frameImage.getHeight() >> 1;
                targetWidth -= 9;
                targetHeight -= 6;
                targetWidth <<= 2;
                targetHeight <<= 2;
                doorWidth = doorImage.getWidth() << 2;
                doorHeight = doorImage.getHeight() << 2;
                // Two digit rows plus 1 px, because this mode's HUD stacks a time bar above an
                // energy bar.
                topMargin = (digitHeight << 1) + 1;
                // Must run before the start positions below, since it sets fieldWidth and
                // fieldHeight, which they are centred in.
                layoutField();
                playerWidth = playerImage.getWidth() << 2;
                // The extra 2 px below the sprite is where render draws the charge bar.
                playerHeight = (playerImage.getHeight() + 2) << 2;
                // All three bodies start centred on the same point in the field.
                playerX = fieldWidth - playerWidth >> 1;
                playerY = fieldHeight - playerHeight >> 1;
                targetX = fieldWidth - targetWidth >> 1;
                targetY = fieldHeight - targetHeight >> 1;
                doorX = fieldWidth - doorWidth >> 1;
                doorY = fieldHeight - doorHeight >> 1;
                // random(n) indexes arrays of size n elsewhere here (colors[random(10)]), so
                // random(17) - 8 spans -8..8. Wider screens get faster starting speeds, and the
                // loop rerolls a motionless (0, 0) pair. The target and door use separate ranges
                // on middle-sized screens (±7 and ±6).
                do {
                    if (game.screenWidth > 220) {
                        targetVx = game.random(17) - 8;
                        targetVy = game.random(17) - 8;
                    } else if (game.screenWidth > 170) {
                        targetVx = game.random(15) - 7;
                        targetVy = game.random(15) - 7;
                    } else {
                        targetVx = game.random(9) - 4;
                        targetVy = game.random(9) - 4;
                    }
                } while (targetVx == 0 && targetVy == 0);
                do {
                    if (game.screenWidth > 220) {
                        doorVx = game.random(17) - 8;
                        doorVy = game.random(17) - 8;
                    } else if (game.screenWidth > 170) {
                        doorVx = game.random(13) - 6;
                        doorVy = game.random(13) - 6;
                    } else {
                        doorVx = game.random(9) - 4;
                        doorVy = game.random(9) - 4;
                    }
                } while (doorVx == 0 && doorVy == 0);
                // Doubling the start speeds gives steps of 2 quarter pixels, so the slowest
                // starting speed is half a pixel per tick.
                targetVx <<= 1;
                targetVy <<= 1;
                doorVx <<= 1;
                doorVy <<= 1;
                playerVx = 0;
                playerVy = 0;
                // 800 energy lasts 800 ticks at the normal drain. After 300 ticks without a
                // successful flash, the drain doubles. A full charge lets the first flash fire at
                // once.
                energy = 800;
                energyMax = 800;
                drainTimer = 300;
                charge = 10;
                break;
            case MODE_NON_STOP_SHOOTER:
                // Exactly three colours, matching the colour indices 0..2 produced by random(3) <<
                // 3 when objects and rules are rolled.
                colorPalette = new int[3];
                colorPalette[0] = 16776960;
                colorPalette[1] = 16711680;
                colorPalette[2] = 255;
                // The round lasts six rule phases of timeUnit ticks: 2400 ticks on level 0 and
                // 1920 otherwise.
                timeUnit = level == 0 ? 400 : 320;
                timer = timeUnit * 6;
                timerMax = timer;
                targetCount = level == 0 ? 12 : 22;
                score = 0;
                spawnState = 0;
                topMargin = digitHeight + 3;
                carrierW = frameImage.getWidth() << 2;
                carrierH = frameImage.getHeight() << 1;
                // Falling objects are 32 quarter pixels, or 8 px square.
                projectileWidth = 32;
                projectileHeight = 32;
                layoutField();
                // The carrier starts at the right edge, 2 px in from it.
                carrierX = ((game.screenWidth << 2) - carrierW) - 8;
                carrierVx = 0;
                // New arrays start at 0, not at the free marker. update marks every slot free on
                // its first tick, because timer starts at an exact multiple of timeUnit and so a
                // rule is issued at once.
                slotCount = 9;
                objectX = new int[slotCount];
                objectY = new int[slotCount];
                objectSpeed = new int[slotCount];
                objectKind = new byte[slotCount];
                break;
            case MODE_WAKE_UP_CATS:
                foeImage = game.loadImage("F");
                foeBackImage = game.loadImage("FW");
                timer = level == 0 ? 1600 : 3200;
                timerMax = timer;
                // update calls layoutField again on every tick, so gateX and gateY settle once
                // gateWidth, gateHeight and topMargin below are set.
                layoutField();
                gateWidth = frameImage.getWidth();
                gateHeight = frameImage.getHeight() >> 1;
                foeX = new int[9];
                foeY = new int[9];
                foeSpeed = new byte[9];
                foeDx = new int[9];
                foeDy = new int[9];
                foeWidth = foeImage.getWidth();
                foeHeight = foeImage.getHeight();
                topMargin = (digitHeight + 3);
                activeStep = -1;
                activeFoe = -1;
                caught = false;
                // step is half a pixel in 1/256 units at a width of 240 (128) and scales with
                // width, for example 176 * 128 / 240 = 93.
                int step = (game.screenWidth << 7) / 240;
                // The nine slots ring the gate like a phone keypad. Top-row foes move down,
                // bottom-row foes up, left-column foes right and right-column foes left. foeDy is
                // scaled by the play area's height-to-width ratio so diagonal foes cover both axes
                // at the same rate; with width 176, play height 196 and step 93, foeDy = 196 * 93
                // / 176 = 103.
                for (byte slot = 0; slot < 9; slot++) {
                    foeX[slot] = -1000000;
                    foeSpeed[slot] = 0;
                    if (slot < 3) {
                        foeDy[slot] = ((game.screenHeight - topMargin) * step) / game.screenWidth;
                    } else if (slot > 5) {
                        foeDy[slot] = -((game.screenHeight - topMargin) * step) / game.screenWidth;
                    } else {
                        foeDy[slot] = 0;
                    }
                    if (slot % 3 == 0) {
                        foeDx[slot] = step;
                    } else if (slot % 3 == 2) {
                        foeDx[slot] = -step;
                    } else {
                        foeDx[slot] = 0;
                    }
                }
                break;
            case MODE_CLOUD_FALL:
                cloudColumns = 3;
                // 12 catches are needed in 950 ticks on level 0, and 28 in 1250 ticks otherwise.
                targetCount = (byte) (level == 0 ? 12 : 28);
                score = 0;
                timer = level == 0 ? 950 : 1250;
                timerMax = timer;
                cellX = new int[9];
                cellY = new int[9];
                stripWait = new byte[9];
                stripState = new byte[9];
                stripActive = new boolean[9];
                stripY = new int[9];
                stripSpeed = new byte[9];
                topMargin = (digitHeight + 3);
                layoutField();
                for (byte slot = 0; slot < 9; slot++) {
                    stripWait[slot] = 0;
                    // -1 means no hit animation is running.
                    stripState[slot] = -1;
                    stripActive[slot] = false;
                }
                phaseIndex = 0;
                faultPending = false;
                // stripWidth centres the actor in its cell. lidHeight lets the actor rise half a
                // frame height past the cell.
                stripWidth = frameImage.getWidth();
                lidHeight = frameImage.getHeight() >> 1;
                break;
            case MODE_ZEPPELIN:
                rockImage = game.loadImage("R");
                // Two rocks at once on level 0, three otherwise. The count fixes the lengths of
                // the rock arrays.
                rockCount = (byte) (level == 0 ? 2 : 3);
                int speedBase;
                speedBase = level == 0 ? 5 : 10;
                // rockMinSpeed is the speed base scaled to the screen width: 5 at a width of 240 on
                // level 0, and 3 at a width of 176 (5*176/240 truncated).
                rockMinSpeed = (byte) ((speedBase * (game.screenWidth << 8) / 240) >> 8);
                rockX = new int[rockCount];
                rockY = new int[rockCount];
                rockVx = new int[rockCount];
                rockPhase = new int[rockCount];
                rockAmplitude = new byte[rockCount];
                topMargin = digitHeight + 3;
                // Sizes in 1/256 pixels. Only half of the frame's height counts for the zeppelin.
                zeppelinWidth = frameImage.getWidth() << 8;
                zeppelinHeight = frameImage.getHeight() << 7;
                // Without a rock image, a 10 by 10 px box is assumed for collisions and spawning.
                if (rockImage != null) {
                    rockWidth = rockImage.getWidth() << 8;
                    rockHeight = rockImage.getHeight() << 8;
                } else {
                    rockWidth = 10 * 256;
                    rockHeight = 10 * 256;
                }
                for (byte slot = 0; slot < rockCount; slot++) {
                    rockX[slot] = -1000000;
                }
                // The zeppelin starts at the bottom-right corner of the screen.
                zeppelinX = (game.screenWidth - 1 << 8) - zeppelinWidth;
                zeppelinY = (game.screenHeight << 8) - zeppelinHeight;
                // The player only has to survive: 1000 ticks on level 0, 3000 otherwise.
                timer = level == 0 ? 1000 : 3000;
                timerMax = timer;
                jumpTick = 0;
                zeppelinVx = 0;
                jumping = false;
                break;
            default:
                // REPEAT_TUNE and FLIP_JOIN are reached through the default branch and told apart
                // by explicit checks.
                if (this.mode == MODE_REPEAT_TUNE) {
                    bellImage = game.loadImage("B");
                    laneCount = (byte) (level == 0 ? 6 : 10);
                    // Short screens drop a quarter of the lanes, rounded down: 10 becomes 8 and 6
                    // becomes 5.
                    if (game.screenHeight <= 160) {
                        laneCount -= laneCount >> 2;
                    }
                    // Half the lanes plus two must be answered correctly: 5 of 6, 7 of 10, 4 of 5
                    // or 6 of 8.
                    targetCount = (byte) ((laneCount >> 1) + 2);
                    sweepTick = 0;
                    requiredKeys = new int[laneCount];
                    laneHeights = new int[laneCount];
                    laneState = new byte[laneCount];
                    topMargin = (digitHeight + 3);
                    layoutField();
                    sidebarX = 10;
                    // Vertical space left for the lanes: the screen height less two HUD heights
                    // (render starts the lanes 1.5 HUD heights down) and the 2 px gaps between
                    // lanes.
                    int left = game.screenHeight - (topMargin << 1) - ((laneCount - 1) << 1);
                    System.out.println("left: " + left);
                    // Each lane gets at least one digit's height, so its key digit fits. That base
                    // is then taken out of the free space.
                    int minH = digitHeight;
                    int lane;
                    for (lane = 0; lane < laneCount; lane++) {
                        laneHeights[lane] = minH;
                    }
                    left -= minH * laneCount;
                    System.out.println("left without minH: " + left);
                    lane = 0;
                    // Every lane but the last takes a random share of up to half the space still
                    // free. The loop stops as soon as no space is left. For example, with 100 px
                    // free, lane 0 might take random(50) = 30, leaving 70, and lane 1 then draws
                    // from random(35).
                    while (lane < laneCount - 1) {
                        laneHeights[lane] += game.random(left >> 1);
                        int added = laneHeights[lane] - minH;
                        left -= added;
                        if (left > 0) {
                            ++lane;
                            continue;
                        } else {
                            break;
                        }
                    }
                    // Whatever space remains goes to the last lane, so the lanes fill the area.
                    if (left > 0) {
                        laneHeights[laneCount - 1] += left;
                    }
                    // Ten random swaps move the heights around, so the large leftover in the last
                    // lane can end up in any position.
                    lane = 0;
                    while (lane < 10) {
                        int first = game.random(laneCount);
                        int second = game.random(laneCount);
                        int tmp = laneHeights[first];
                        laneHeights[first] = laneHeights[second];
                        laneHeights[second] = tmp;
                        ++lane;
                    }
                    for (lane = 0; lane < laneCount; lane++) {
                        // Each lane asks for a random digit; repeats are allowed.
                        requiredKeys[lane] = game.random(10);
                        laneState[lane] = 0;
                    }
                    // timer counts up in this mode and drawHud draws no time bar for it. The round
                    // instead ends when the last lane has passed.
                    timer = 0;
                    score = 0;
                    activeLane = 0;
                    // Returns here so the shared return below is not reached for this mode.
                    return true;
                } else if (this.mode == MODE_FLIP_JOIN) {
                    int row;
                    // Ten pairs on both levels. Pair indices are also digit keys, and usedRows has
                    // ten entries, so itemCount cannot exceed 10.
                    itemCount = (byte) (level == 0 ? 10 : 10);
                    leftTileX = new short[itemCount];
                    leftTileY = new short[itemCount];
                    rightTileX = new short[itemCount];
                    rightTileY = new short[itemCount];
                    matched = new boolean[itemCount];
                    topMargin = (digitHeight + 3);
                    layoutField();
                    boolean[] usedRows = new boolean[10];
                    for (byte slot = 0; slot < itemCount; slot++) {
                        // Left tiles sit in the left half, at one of ten steps between 5 px and
                        // half the width minus the tile size.
                        leftTileX[slot] = (short) (game.random(10) * ((game.screenWidth >> 1) - tileWidth - 5) / 10 + 5);
                        // Each tile takes one of ten row bands not yet used. With ten items every
                        // band gets used, so the loop ends only because there are never more items
                        // than bands.
                        do {
                            row = game.random(10);
                            leftTileY[slot] = (short) row;
                        } while (usedRows[row]);
                        usedRows[leftTileY[slot]] = true;
                        // Turns a band index into a pixel y: band 0 starts 3 px below the HUD and
                        // the ten bands share the rest of the height.
                        leftTileY[slot] = (short) (topMargin + 3 + (game.screenHeight - topMargin - 3) * leftTileY[slot] / 10);
                    }
                    // Clears the band flags again so the right column can use all ten bands
                    // independently of the left.
                    for (byte slot = 0; slot < itemCount; slot++) {
                        usedRows[slot] = false;
                    }
                    for (byte slot = 0; slot < itemCount; slot++) {
                        int half = game.screenWidth >> 1;
                        // Right tiles sit in the right half, leaving room for the digit drawn
                        // after the tile.
                        short offset = (short) (game.random(10) * ((game.screenWidth >> 1) - tileWidth - digitWidth) / 10);
                        rightTileX[slot] = (short) (half + offset);
                        do {
                            row = game.random(10);
                            rightTileY[slot] = (short) row;
                        } while (usedRows[row]);
                        usedRows[rightTileY[slot]] = true;
                        rightTileY[slot] = (short) (topMargin + 3 + (game.screenHeight - topMargin - 3) * rightTileY[slot] / 10);
                    }
                    // Picks a random pair to blink first. FLIP_JOIN's time limit is 1100 ticks on
                    // level 0 and 800 otherwise.
                    selectedIndex = (byte) game.random(itemCount);
                    linkingIndex = -1;
                    timerMax = level == 0 ? 1100 : 800;
                    timer = timerMax;
                    // Ten random swaps change which colour belongs to which pair index.
                    for (byte slot = 0; slot < 10; slot++) {
                        int first = game.random(10);
                        int second = game.random(10);
                        int tmp = colors[first];
                        colors[first] = colors[second];
                        colors[second] = tmp;
                    }
                }
        }
        return true;
    }

    /**
     * Метод, который вызывается регулярно, определяющий состояние логики игры
     */
    public boolean update() {
        // Recomputes layouts and bob offsets every tick. The two holds below then count down, and
        // the tick that ends a hold returns false without running game logic.
        layoutField();
        if (state == EVENT_MODE) {
            if (--stateTimer < 0) {
                state = ANIMATION_MODE;
                return false;
            }
        } else if (state == WAITFOR_MODE) {
            if (--stateTimer < 0) {
                state = FADEOUT_MODE;
                return false;
            }
        }
        // Triggers the effect sequence every 40..89 ticks during play.
        if (state == REPAINT_MODE && --idleTimer < 0) {
            shakeTimer = 4;
            idleTimer = 40 + game.random(50);
        }
        // While flashPhase is not 0, the bodies stay still. render counts flashPhase down, and the
        // flash's result is applied when this code sees it at 1.
        if (mode == MODE_KILLER_TAP && state == REPAINT_MODE) {
            if (flashPhase == 0) {
                energy--;
                timer--;
                // drainTimer is decremented after the comparison, so the extra drain begins once
                // about 300 ticks have passed since the last reset.
                if (drainTimer-- < 0) {
                    energy--;
                }
                // Running out of time is checked before running out of energy, so a tick where
                // both happen counts as a success (EVENT_MODE).
                if (timer < 0) {
                    state = EVENT_MODE;
                    stateTimer = 15;
                    return false;
                }
                if (energy < 0) {
                    state = WAITFOR_MODE;
                    stateTimer = 80;
                    hitFlash = 50;
                    return false;
                }
                // Charge refills on even timer values only, so an empty charge takes about 20
                // ticks to become full.
                if (charge < 10 && (timer & 1) == 0) {
                    charge++;
                }
                boolean movedX = false;
                boolean movedY = false;
                // Wider screens accelerate the player by 2 quarter pixels per tick instead of 1.
                byte accel = (byte) (game.screenWidth > 175 ? 2 : 1);
                // The digit keys act like a direction pad: 1, 3, 7 and 9 count for both of their
                // axes, 4 and 6 for horizontal, and 2 and 8 for vertical.
                if (game.keyLeft | game.keyNum4 | game.keyNum1 | game.keyNum7) {
                    playerVx -= accel;
                    movedX = true;
                }
                if (game.keyRight | game.keyNum6 | game.keyNum3 | game.keyNum9) {
                    playerVx += accel;
                    movedX = true;
                }
                if (game.keyUp | game.keyNum2 | game.keyNum1 | game.keyNum3) {
                    playerVy -= accel;
                    movedY = true;
                }
                if (game.keyDown | game.keyNum7 | game.keyNum8 | game.keyNum9) {
                    playerVy += accel;
                    movedY = true;
                }
                // With no key held on an axis, speed on that axis falls by 1 per tick toward 0.
                if (playerVx != 0 && !movedX) {
                    playerVx = playerVx > 0 ? playerVx - 1 : playerVx + 1;
                }
                if (playerVy != 0 && !movedY) {
                    playerVy = playerVy > 0 ? playerVy - 1 : playerVy + 1;
                }
                // Fire only works with a full charge. It empties the charge and starts a
                // four-frame flash; render shows the flash and update resolves it when it reaches
                // 1.
                if ((game.keyNum5 | game.keyFire) && charge == 10) {
                    flashPhase = 4;
                    charge = 0;
                }
                boolean bounced = false;
                // Each axis keeps its direction of travel, and a wall that is hit forces that axis
                // to point back into the field. After any bounce, both axes get a new random
                // speed. On wide screens (random(9) + 2) * dir << 1 gives 4..20 quarter pixels per
                // tick.
                int dirX = targetVx > 0 ? 1 : -1;
                int dirY = targetVy > 0 ? 1 : -1;
                targetX += targetVx;
                targetY += targetVy;
                if (targetX < 0) {
                    targetX = 0;
                    bounced = true;
                    dirX = 1;
                }
                if ((targetX + targetWidth) > fieldWidth) {
                    dirX = -1;
                    bounced = true;
                    targetX = fieldWidth - targetWidth;
                }
                // The top wall is the bottom of the HUD, converted to quarter pixels.
                if ((targetY < (topMargin << 2))) {
                    dirY = 1;
                    bounced = true;
                    targetY = (topMargin << 2);
                }
                if ((targetY + targetHeight) > fieldHeight) {
                    dirY = -1;
                    bounced = true;
                    targetY = fieldHeight - targetHeight;
                }
                if (bounced) {
                    if (game.screenWidth > 220) {
                        targetVx = (game.random(9) + 2) * dirX << 1;
                        targetVy = (game.random(9) + 2) * dirY << 1;
                    } else if (game.screenWidth > 170) {
                        targetVx = (game.random(7) + 2) * dirX << 1;
                        targetVy = (game.random(7) + 2) * dirY << 1;
                    } else {
                        targetVx = (game.random(7) + 2) * dirX;
                        targetVy = (game.random(7) + 2) * dirY;
                    }
                }
                // The door moves and bounces the same way as the target. On narrow screens its new
                // speed uses random(6) instead of random(7).
                boolean doorBounced = false;
                int dirDoorX = (doorVx > 0 ? 1 : -1);
                int dirDoorY = (doorVy > 0 ? 1 : -1);
                doorX += doorVx;
                doorY += doorVy;
                if (doorX < 0) {
                    doorX = 0;
                    doorBounced = true;
                    dirDoorX = 1;
                }
                if ((doorX + doorWidth) > fieldWidth) {
                    dirDoorX = -1;
                    doorBounced = true;
                    doorX = fieldWidth - doorWidth;
                }
                if (doorY < (topMargin << 2)) {
                    dirDoorY = 1;
                    doorBounced = true;
                    doorY = (topMargin << 2);
                }
                if ((doorY + doorHeight) > fieldHeight) {
                    dirDoorY = -1;
                    doorBounced = true;
                    doorY = fieldHeight - doorHeight;
                }
                if (doorBounced) {
                    if (game.screenWidth > 220) {
                        doorVx = (game.random(9) + 2) * dirDoorX << 1;
                        doorVy = (game.random(9) + 2) * dirDoorY << 1;
                    } else if (game.screenWidth > 170) {
                        doorVx = (game.random(7) + 2) * dirDoorX << 1;
                        doorVy = (game.random(7) + 2) * dirDoorY << 1;
                    } else {
                        doorVx = (game.random(6) + 2) * dirDoorX;
                        doorVy = (game.random(6) + 2) * dirDoorY;
                    }
                }
                // The player stops dead at walls rather than bouncing.
                playerX += playerVx;
                playerY += playerVy;
                if (playerX < 0) {
                    playerX = 0;
                    playerVx = 0;
                }
                if ((playerX + playerWidth) > fieldWidth) {
                    playerX = fieldWidth - playerWidth;
                    playerVx = 0;
                }
                if (playerY < (topMargin << 2)) {
                    playerY = (topMargin << 2);
                    playerVy = 0;
                }
                if ((playerY + playerHeight) > fieldHeight) {
                    playerY = fieldHeight - playerHeight;
                    playerVy = 0;
                }
                // Default: neither body touches the player.
                hitState = 1;
                // The target's inner box runs from 10% to 90% of its size, less 1 px. All four of
                // its corners must lie inside the player's box, which is also trimmed by 1 px, for
                // hitState to become 0, meaning the player covers the target.
                int tx1 = targetX + targetWidth / 10;
                int tx2 = ((targetX + (targetWidth * 9 / 10)) - 4);
                int ty1 = targetY + targetHeight / 10;
                int ty2 = ((targetY + (targetHeight * 9 / 10)) - 4);
                int px2 = playerX + playerWidth - 4;
                int py2 = playerY + playerHeight - 4;
                if (tx1 >= playerX && tx1 <= px2 && ty1 >= playerY && ty1 <= py2 && tx2 >= playerX && tx2 <= px2 && ty1 >= playerY && ty1 <= py2
                        && tx1 >= playerX && tx1 <= px2 && ty2 >= playerY && ty2 <= py2 && tx2 >= playerX && tx2 <= px2 && ty2 >= playerY
                        && ty2 <= py2) {
                    hitState = 0;
                }
                // The door uses the same inner box, but any one corner inside the player is
                // enough. Because this check runs after the target check, touching the door
                // overrides covering the target.
                int dx1 = doorX + doorWidth / 10;
                int dx2 = ((doorX + (doorWidth * 9 / 10)) - 4);
                int dy1 = doorY + doorHeight / 10;
                int dy2 = ((doorY + (doorHeight * 9 / 10)) - 4);
                if (dx1 >= playerX && dx1 <= px2 && dy1 >= playerY && dy1 <= py2 || dx2 >= playerX && dx2 <= px2 && dy1 >= playerY && dy1 <= py2
                        || dx1 >= playerX && dx1 <= px2 && dy2 >= playerY && dy2 <= py2
                        || dx2 >= playerX && dx2 <= px2 && dy2 >= playerY && dy2 <= py2) {
                    hitState = 2;
                }
            } else if (flashPhase == 1) {
                if (hitState == 0) {
                    energy += 100;
                    drainTimer = 300;
                    if (game.soundOn && game.soundMode == 2) {
                        game.successSound.play();
                    }
                    if (energy > energyMax) {
                        energy = energyMax;
                    }
                } else if (hitState == 2) {
                    energy -= 40;
                    pulseTimer = 21;
                    if (game.soundOn && game.soundMode == 2) {
                        game.failSound.play();
                    }
                }
            }
        }
        if (mode == MODE_NON_STOP_SHOOTER) {
            if (state == REPAINT_MODE) {
                // The score is checked before the timer, so reaching targetCount wins even on the
                // tick the time runs out.
                if (score >= targetCount) {
                    state = EVENT_MODE;
                    stateTimer = 30;
                    return false;
                }
                if (spawnState == 0) {
                    if (timer <= 0) {
                        state = WAITFOR_MODE;
                        stateTimer = 15;
                        return false;
                    }
                    // At each multiple of timeUnit, a new rule is rolled, every slot is cleared,
                    // and the mode waits for fire.
                    if (timer % timeUnit == 0) {
                        byte previousSpec = objectSpec;
                        // Rerolls until the rule differs from the previous one, so each phase asks
                        // for something new.
                        do {
                            objectSpec = 0;
                            int roll;
                            if (game.random(100) < 50) {
                                // A shape rule happens with 50% chance and gives bits 1 or 3. In
                                // that case a colour rule is added with another 50% chance.
                                objectSpec = (byte) (1 + ((game.random(100) < 50 ? 1 : 0) << 1));
                                roll = game.random(100);
                            } else {
                                // With no shape rule, roll is -1, which is below 50, so a colour
                                // rule is always added. objectSpec is therefore never 0; for
                                // example, 4 + (2 << 3) = 20 means "colour 2, any shape".
                                roll = -1;
                            }
                            if (roll < 50) {
                                objectSpec = (byte) (objectSpec + (4 + (game.random(3) << 3)));
                            }
                        } while (objectSpec == previousSpec);
                        spawnState = 1;
                        // Clears every falling object so the new rule starts on an empty screen.
                        for (byte slot = 0; slot < slotCount; slot++) {
                            objectX[slot] = -1000;
                        }
                        return false;
                    } else {
                        // Time and spawning only advance on ticks where no rule was issued.
                        timer--;
                        actionTimer--;
                    }
                    if (actionTimer < 0) {
                        // Scans for the first free slot; the break leaves slot pointing at it.
                        // full stays true only when every slot is in use, and then nothing spawns.
                        boolean full = true;
                        byte slot = 0;
                        for (; slot < slotCount; ++slot) {
                            full &= objectX[slot] != -1000;
                            if (!full) {
                                break;
                            }
                        }
                        if (!full) {
                            // projectileWidth >> 2 is 8 px, so the column spans 0 to width - 25,
                            // and the object's left edge lands between 8 px and width - 17 px. At
                            // a width of 176 that is 8..159 px, stored in quarter pixels.
                            int column = game.random(game.screenWidth - (projectileWidth >> 2) * 3);
                            objectX[slot] = column + (projectileWidth >> 2) << 2;
                            objectY[slot] = -projectileHeight;
                            // Fall speed is 4..18 quarter pixels per tick, or 1 to 4.5 px.
                            objectSpeed[slot] = game.random(15) + 4;
                            int roll = game.random(100);
                            // Random shape bit (2 for a cross, 0 for a square) plus a colour index
                            // in bits 3 and up, using the same layout as objectSpec.
                            int shape = roll < 50 ? 2 : 0;
                            int color = game.random(3) << 3;
                            objectKind[slot] = (byte) (shape + color);
                        }
                        // The next spawn comes after 6..16 ticks.
                        actionTimer = 6 + game.random(11);
                    }
                    // The catch window is a fixed box inside the carrier sprite, in 4x units
                    // relative to carrierX/carrierY.
                    int offsetLeft = 36;
                    int offsetTop = 108;
                    int offsetBottom = 128;
                    int offsetRight = 116;
                    // The window's sides are offset from the carrier's position, in quarter
                    // pixels.
                    int lx = offsetLeft + carrierX;
                    int rx = offsetRight + carrierX;
                    int ty = offsetTop + carrierY;
                    int by = offsetBottom + carrierY;
                    boolean failed = false;
                    for (byte slot = 0; slot < slotCount; ++slot) {
                        if (objectX[slot] != -1000) {
                            int right = objectX[slot] + projectileWidth - 4;
                            int bottom = objectY[slot] + projectileHeight - 4;
                            // An object is caught when its bottom edge is within the window's
                            // height and either its left or its right edge is within the window's
                            // width.
                            if (objectX[slot] >= lx
                                    && objectX[slot] <= rx
                                    && bottom >= ty
                                    && bottom <= by
                                    || right >= lx
                                    && right <= rx
                                    && bottom >= ty
                                    && bottom <= by) {
                                // Each part of the rule that is active must agree with the object:
                                // shape bit against shape bit, colour index against colour index.
                                boolean matches = true;
                                if ((objectSpec & 1) == 1
                                        && (objectSpec & 2) != (objectKind[slot] & 2)) {
                                    matches = false;
                                }
                                if ((objectSpec & 4) != 0
                                        && (objectSpec >> 3) != (objectKind[slot] >> 3)) {
                                    matches = false;
                                }
                                if (matches) {
                                    score++;
                                    if (game.soundOn && game.soundMode == 2) {
                                        game.successSound.play();
                                    }
                                } else {
                                    failed = true;
                                }
                                // Every catch, good or bad, starts the six-tick catch animation
                                // and frees the slot.
                                hitState = 6;
                                objectX[slot] = -1000;
                            }
                        }
                        // Checked inside the slot loop, so the first wrong catch ends the round at
                        // once and later slots are not moved on that tick.
                        if (failed) {
                            if (game.soundOn && game.soundMode == 2) {
                                game.failSound.play();
                            }
                            state = WAITFOR_MODE;
                            stateTimer = 80;
                            return false;
                        }
                        if (objectX[slot] != -1000) {
                            objectY[slot] += objectSpeed[slot];
                            // Objects whose top passes below the screen are freed without penalty.
                            if ((objectY[slot] >> 2) > game.screenHeight) {
                                objectX[slot] = -1000;
                            }
                        }
                    }
                    if (hitState != 0) {
                        hitState--;
                    }
                    // The carrier accelerates by 2 quarter pixels per tick and brakes by 2 when no
                    // key is held.
                    boolean moving = false;
                    if (game.keyLeft | game.keyNum4) {
                        carrierVx -= 2;
                        moving = true;
                    }
                    if (game.keyRight | game.keyNum6) {
                        carrierVx += 2;
                        moving = true;
                    }
                    if (carrierVx != 0 && !moving) {
                        carrierVx += carrierVx > 0 ? -2 : 2;
                    }
                    carrierX += carrierVx;
                    if (carrierX < 0) {
                        // A wall reverses the carrier at half its speed. Hitting a wall faster
                        // than 16 quarter pixels (4 px) per tick starts the effect.
                        if (carrierVx > 16 || carrierVx < -16) {
                            shakeTimer = 4;
                        }
                        carrierX = 0;
                        carrierVx = -(carrierVx >> 1);
                    }
                    if ((carrierX + carrierW) > (game.screenWidth << 2)) {
                        if (carrierVx > 16 || carrierVx < -16) {
                            shakeTimer = 4;
                        }
                        carrierX = (game.screenWidth << 2) - carrierW;
                        carrierVx = -(carrierVx >> 1);
                    }
                    // Speeds of ±1 left after halving or braking are dropped to 0, so the carrier
                    // cannot creep.
                    if (carrierVx < 2 && carrierVx > -2) {
                        carrierVx = 0;
                    }
                } else if (spawnState == 1) {
                    // Fire resumes play. Decrementing timer moves it off the multiple of timeUnit;
                    // otherwise the next tick would issue the same rule again.
                    if (game.keyFire | game.keyNum5) {
                        spawnState = 0;
                        timer--;
                        return false;
                    }
                }
            } else if (state == WAITFOR_MODE) {
                // The failing catch set hitState to 6, so the hit flash starts six ticks into the
                // hold, after the catch frames have played.
                if (--hitState == 0) {
                    hitFlash = 50;
                    hitState = -1;
                }
            } else if (state == EVENT_MODE) {
                if (--hitState == 0) {
                    hitState = -1;
                }
            }
        }
        // Each tick runs the timer, spawning, movement, then the gate check and input, then the
        // grab. Surviving until the timer runs out is the success case.
        if (mode == MODE_WAKE_UP_CATS && state == REPAINT_MODE) {
            timer--;
            if (timer < 0) {
                state = EVENT_MODE;
                stateTimer = 30;
                return true;
            }
            actionTimer--;
            if (actionTimer < 0) {
                // Spawns only when some slot other than the centre is free, picking one of them at
                // random. The next spawn comes 30..59 ticks later.
                boolean all = true;
                for (byte slot = 0; slot < 9; slot++) {
                    if (slot != 4) {
                        all &= foeX[slot] != -1000000;
                    }
                }
                if (!all) {
                    byte slot;
                    do {
                        slot = (byte) game.random(9);
                    } while (foeX[slot] != -1000000 || slot == 4);
                    foeSpeed[slot] = (byte) (game.random(2) + 1);
                    // Start positions by row: the top row starts just above the play area, the
                    // bottom row just below the screen, and the middle row level with the grab
                    // point at gateY + 29. By column, the left starts off the left edge, the right
                    // off the right edge, and the middle is centred.
                    if (slot < 3) {
                        foeY[slot] = (topMargin - foeHeight) << 8;
                    } else if (slot > 5) {
                        foeY[slot] = game.screenHeight << 8;
                    } else {
                        foeY[slot] = (gateY + 29 - (foeHeight >> 1)) << 8;
                    }
                    if (slot % 3 == 0) {
                        foeX[slot] = (-foeWidth) << 8;
                    } else if (slot % 3 == 2) {
                        foeX[slot] = game.screenWidth << 8;
                    } else {
                        foeX[slot] = (game.screenWidth >> 1) - (foeWidth >> 1) << 8;
                    }
                }
                actionTimer = 30 + game.random(30);
            }
            // Each tick has a 15% chance of reversing one random foe. The chosen slot may be free;
            // its speed is overwritten when it next spawns.
            if (game.random(100) < 15) {
                int roll;
                do {
                    roll = game.random(9);
                } while (roll == 4);
                foeSpeed[roll] *= -1;
            }
            for (byte slot = 0; slot < 9; slot++) {
                if (foeX[slot] != -1000000) {
                    // Moves along the slot's direction. The wobble adds ±2 times the perpendicular
                    // component, flipping every 4 timer ticks, so foes weave as they travel.
                    foeX[slot] += foeSpeed[slot] * foeDx[slot];
                    foeY[slot] += foeSpeed[slot] * foeDy[slot];
                    int wobble = (timer & 7) < 4 ? -2 : 2;
                    foeX[slot] += wobble * foeDy[slot];
                    if (foeDy[slot] == 0) {
                        foeY[slot] += wobble * foeDx[slot];
                    }
                    // Once a foe is off the play area, its speed is reset to a positive 1..2,
                    // which points inward again, so reversed foes turn back.
                    if (((foeX[slot] >> 8) < -foeWidth) || ((foeX[slot] >> 8) > game.screenWidth)
                            || ((foeY[slot] >> 8) < (-foeHeight + topMargin)) || ((foeY[slot] >> 8) > game.screenHeight)) {
                        foeSpeed[slot] = (byte) (game.random(2) + 1);
                    }
                }
            }
            // Stays true unless a grab starts this tick. It becomes update's return value.
            boolean idle = true;
            for (byte slot = 0; slot < 9; slot++) {
                if (slot != 4) {
                    // Uses the foe's leading corner: top-row foes use their bottom edge and
                    // left-column foes their right edge. A foe whose corner reaches the gate's
                    // inner box (inset 6 px, or 9 px on the right) ends the round as a failure.
                    int foeBottom = foeY[slot] >> 8;
                    if (slot < 3) {
                        foeBottom += foeHeight - 1;
                    }
                    int foeRight = foeX[slot] >> 8;
                    if (slot % 3 == 0) {
                        foeRight += foeWidth - 1;
                    }
                    if (foeX[slot] != -1000000 && foeRight > gateX + 6 && foeRight < gateX + gateWidth - 1 - 9 && foeBottom > gateY + 6 && foeBottom < gateY + gateHeight - 1 - 6) {
                        foeX[slot] = -1000000;
                        hitFlash = 50;
                        state = WAITFOR_MODE;
                        stateTimer = 60;
                        if (game.soundOn && game.soundMode == 2) {
                            game.failSound.play();
                        }
                        return true;
                    }
                    // Digit slot + 1 grabs toward that keypad position; 5 is never checked because
                    // slot 4 is skipped. A grab only starts when none is running, the pulse is
                    // over and the reaction animation has finished. It can be aimed at an empty
                    // slot, in which case it simply misses.
                    if (isActionPressed(slot + 1) && pulseTimer < 0 && activeFoe == -1 && hitState == 0) {
                        activeFoe = slot;
                        idle = false;
                        activeStep = 0;
                        advancing = true;
                    }
                }
            }
            // activeStep grows 0..7 and then shrinks. The catch box around the grab point (gateX +
            // 19, gateY + 29) grows linearly with it. A foe whose leading corner is inside the box
            // is caught, and the reach starts to retract.
            if (activeFoe >= 0) {
                int foeBottom = foeY[activeFoe] >> 8;
                if (activeFoe < 3) {
                    foeBottom += foeHeight - 1;
                }
                int foeRight = foeX[activeFoe] >> 8;
                if (activeFoe % 3 == 0) {
                    foeRight += foeWidth - 1;
                }
                if (advancing) {
                    activeStep++;
                } else {
                    activeStep--;
                }
                if (foeX[activeFoe] != -1000000) {
                    int px = reachX;
                    int py = reachY;
                    // Foes moving straight get 1.5 times the reach along their axis. For example,
                    // a vertical mover with reachY = 40 gets 60.
                    if (foeDx[activeFoe] == 0) {
                        py = py * 15 / 10;
                    } else if (foeDy[activeFoe] == 0) {
                        px = px * 15 / 10;
                    }
                    int cx = gateX + 19;
                    int cy = (gateY + 29);
                    int spanX = ((px + (gateWidth >> 1)) * activeStep / 7);
                    int spanY = ((py + (gateHeight >> 1)) * activeStep / 7);
                    if (foeRight > (cx - spanX) && foeRight < (cx + spanX)) {
                        if (foeBottom > (cy - spanY) && foeBottom < (cy + spanY)) {
                            foeX[activeFoe] = -1000000;
                            caught = true;
                            advancing = false;
                        }
                    }
                }
                // A full reach without a catch jumps back two steps and starts the 21-frame shake,
                // which also blocks the next grab while it runs.
                if (activeStep == 7) {
                    advancing = false;
                    if (!caught) {
                        activeStep -= 2;
                        pulseTimer = 21;
                    }
                }
                // The grab is over. A catch plays the success sound; a miss plays the fail sound
                // and sets idleTimer to 0 so the effect fires on the next tick.
                if (activeStep == -1) {
                    activeFoe = -1;
                    hitState = 6;
                    if (caught) {
                        if (game.soundOn && game.soundMode == 2) {
                            game.successSound.play();
                        }
                        caught = false;
                    } else {
                        if (game.soundOn && game.soundMode == 2) {
                            game.failSound.play();
                        }
                        idleTimer = 0;
                    }
                }
            }
            if (hitState != 0) {
                hitState--;
            }
            // Returns false only on a tick where a grab started.
            return idle;
        }
        if (mode == MODE_CLOUD_FALL && state == REPAINT_MODE) {
            timer--;
            for (byte slot = 0; slot < 9; slot++) {
                // Strips that are not in a hit animation move by their speed each tick.
                if ((stripState[slot] == -1) & stripActive[slot]) {
                    stripY[slot] += stripSpeed[slot];
                    // A strip resting at the top counts up to 35 ticks, or 5 after a fault, and
                    // then sinks at 4 px per tick, or 12 after a fault.
                    if (stripWait[slot] > 0) {
                        int limit = 35;
                        if (phaseIndex >= 1) {
                            limit = 5;
                        }
                        if (++stripWait[slot] > limit) {
                            stripWait[slot] = 0;
                            stripSpeed[slot] = (byte) (phaseIndex < 1 ? -4 : -12);
                        }
                    }
                    // The highest a strip may rise is the cell height plus half a lid. It is held
                    // 5 px below that, stopped, and its rest count starts at 1.
                    int floorY = cellHeight + (lidHeight >> 1);
                    if (stripY[slot] >= floorY) {
                        stripY[slot] = floorY - 5;
                        stripSpeed[slot] = 0;
                        stripWait[slot]++;
                    }
                    // A strip that has sunk back into its cell leaves play.
                    if (stripY[slot] <= 0) {
                        stripActive[slot] = false;
                    }
                }
            }
            // Phase 0 is normal play. Pressing a key on an empty cell, or on one whose strip is
            // not yet a fifth of the way up, is a fault and sets faultPending.
            if (phaseIndex == 0) {
                if (!faultPending) {
                    // While no fault is pending, a new strip rises from a random idle cell every
                    // 10..59 ticks.
                    actionTimer--;
                    if (actionTimer < 0) {
                        boolean all = true;
                        for (byte slot = 0; slot < 9; ++slot) {
                            all &= stripActive[slot];
                        }
                        if (!all) {
                            byte slot;
                            do {
                                slot = (byte) game.random(9);
                            } while (stripActive[slot]);
                            stripActive[slot] = true;
                            stripY[slot] = 0;
                            stripSpeed[slot] = 8;
                            actionTimer = game.random(50) + 10;
                        }
                    }
                    for (byte slot = 0; slot < 9; ++slot) {
                        if (isActionPressed(slot + 1)) {
                            if (stripActive[slot]) {
                                // A hit counts only once the strip has risen past a fifth of the
                                // cell height. It starts the 50-frame hit animation, which render
                                // counts down and which removes the strip at its end.
                                if (stripY[slot] > cellHeight / 5) {
                                    if (stripState[slot] == -1) {
                                        stripWait[slot] = 0;
                                        stripState[slot] = 50;
                                        // The round succeeds as soon as the score reaches
                                        // targetCount, without waiting for the timer.
                                        if (++score >= targetCount) {
                                            state = EVENT_MODE;
                                            stateTimer = 80;
                                        }
                                        if (game.soundOn && game.soundMode == 2) {
                                            game.successSound.play();
                                        }
                                    }
                                } else {
                                    faultPending = true;
                                }
                            } else {
                                faultPending = true;
                            }
                        }
                    }
                } else {
                    // Penalty for a fault: every strip that is rising or resting is sent down, the
                    // screen flashes, one point is taken with a floor of 0, and play moves to
                    // phase 1.
                    for (int i = 0; i < 9; i++) {
                        if (stripActive[i] & (stripState[i] == -1) && stripSpeed[i] >= 0) {
                            stripSpeed[i] = -4;
                            stripWait[i] = 0;
                        }
                    }
                    phaseIndex++;
                    flashPhase = 4;
                    if (--score < 0) {
                        score = 0;
                    }
                    faultPending = false;
                    if (game.soundOn && game.soundMode == 2) {
                        game.failSound.play();
                    }
                }
            } else if (phaseIndex == 1) {
                // Phase 1 waits until no strip is active and no hit animation is running.
                boolean allClear = true;
                for (byte slot = 0; slot < 9; slot++) {
                    allClear &= !stripActive[slot];
                    allClear &= stripState[slot] == -1;
                }
                if (allClear) {
                    phaseIndex++;
                }
            } else {
                // From phase 2, phaseIndex counts ticks. Column 0 (slots 0, 3, 6) rises fast at 2,
                // column 1 at 8 and column 2 at 14. Key presses are not read in these phases, and
                // once every strip is gone normal play resumes at phase 0.
                if (phaseIndex == 2) {
                    for (byte slot = 0; slot < 9; slot += 3) {
                        stripActive[slot] = true;
                        stripY[slot] = 0;
                        stripSpeed[slot] = 12;
                    }
                }
                if (phaseIndex == 8) {
                    for (byte slot = 1; slot < 9; slot += 3) {
                        stripActive[slot] = true;
                        stripY[slot] = 0;
                        stripSpeed[slot] = 12;
                    }
                }
                if (phaseIndex == 14) {
                    for (byte slot = 2; slot < 9; slot += 3) {
                        stripActive[slot] = true;
                        stripY[slot] = 0;
                        stripSpeed[slot] = 12;
                    }
                }
                phaseIndex++;
                boolean allDone = true;
                for (byte slot = 0; slot < 9; ++slot) {
                    allDone &= !stripActive[slot];
                }
                if (allDone) {
                    phaseIndex = 0;
                }
            }
            // When time runs out, the result depends only on the score.
            if (timer < 0) {
                state = score < targetCount ? WAITFOR_MODE : EVENT_MODE;
                stateTimer = 30;
            }
        }
        if (mode == MODE_REPEAT_TUNE && state == REPAINT_MODE) {
            timer++;
            boolean keyHandled = false;
            // The first lane waits for its key before any sweep starts, so the round does not
            // begin until the first correct press.
            if (laneState[0] == 0) {
                if (isActionPressed(requiredKeys[0])) {
                    laneState[0] = 4;
                    activeLane = 0;
                    score++;
                    pulseTimer = 10;
                    if (game.soundOn && game.soundMode == 2) {
                        game.successSound.play();
                    }
                }
            } else {
                if (laneState[activeLane] != 4) {
                    // 1 - нажата только нужная клавиша, -1 - нажата неверная
                    int result = 0;
                    for (byte k = 0; k < 10; k++) {
                        if (isActionPressed(k)) {
                            if (k == requiredKeys[activeLane]) {
                                result = 1;
                            } else {
                                result = -1;
                                break;
                            }
                        }
                    }
                    if (result == 1) {
                        laneState[activeLane] = 4;
                        score++;
                        keyHandled = true;
                        pulseTimer = 10;
                        if (game.soundOn && game.soundMode == 2) {
                            game.successSound.play();
                        }
                    } else if (result == -1) {
                        // Jumping sweepTick past the lane height makes the increment below end the
                        // lane on this same tick, marked as missed (2).
                        sweepTick = laneHeights[activeLane] + 1;
                        keyHandled = true;
                        if (game.soundOn && game.soundMode == 2) {
                            game.failSound.play();
                        }
                    }
                }
                // sweepTick grows by one per tick, so a lane lasts laneHeights[lane] + 1 ticks and
                // taller lanes give more time.
                if (timer % 1 == 0) {
                    sweepTick++;
                }
                if (sweepTick > laneHeights[activeLane]) {
                    laneState[activeLane] = (byte) (laneState[activeLane] == 4 ? 1 : 2);
                    sweepTick = 0;
                    // Past the last lane, the round ends and the score decides the result.
                    // Otherwise the next lane becomes current (3).
                    if (++activeLane == laneCount) {
                        if (score >= targetCount) {
                            state = EVENT_MODE;
                            stateTimer = 30;
                        } else {
                            state = WAITFOR_MODE;
                            stateTimer = 30;
                        }
                    } else {
                        laneState[activeLane] = 3;
                    }
                }
            }
            // Returns false on ticks where a key press was judged.
            return !keyHandled;
        }
        if (mode == MODE_FLIP_JOIN && state == REPAINT_MODE) {
            // When time runs out, the selection is cleared and the round fails. The rest of this
            // tick still runs.
            timer--;
            if (timer < 0) {
                selectedIndex = -1;
                state = WAITFOR_MODE;
                stateTimer = 30;
            }
            // Keys are read only when no flash and no link animation are running. Only the first
            // digit pressed is handled. The blinking pair's digit joins it; any other digit
            // flashes the screen and costs 40 ticks.
            if (flashPhase == 0 && linkingIndex == -1) {
                for (byte slot = 0; slot < 10; slot++) {
                    if (isActionPressed(slot)) {
                        if (slot == selectedIndex) {
                            matched[slot] = true;
                            boolean all = true;
                            for (byte another = 0; another < itemCount; ++another) {
                                all &= matched[another];
                            }
                            if (all) {
                                state = EVENT_MODE;
                                stateTimer = 30;
                                selectedIndex = -1;
                            } else {
                                // Picks the next pair at random among the unmatched ones.
                                do {
                                    selectedIndex = (byte) game.random(itemCount);
                                } while (matched[selectedIndex]);
                            }
                            // Starts the ten-frame reveal of the new line; render counts
                            // actionTimer down.
                            linkingIndex = slot;
                            actionTimer = 10;
                            if (game.soundOn && game.soundMode == 2) {
                                game.successSound.play();
                            }
                        } else {
                            if (game.soundOn && game.soundMode == 2) {
                                game.failSound.play();
                            }
                            flashPhase = 4;
                            timer -= 40;
                        }
                        return false;
                    }
                }
            } else if (flashPhase == 1) {
                byte[] free = new byte[itemCount];
                int count = 0;
                for (byte slot = 0; slot < itemCount; slot++) {
                    if (!matched[slot]) {
                        free[count] = slot;
                        count++;
                    }
                }
                if (count < 2) {
                    return true;
                }
                // The new blinking pair is drawn from the unmatched list.
                selectedIndex = free[game.random(count)];
                for (byte slot = 0; slot < 10; ++slot) {
                    byte colorA = free[game.random(count)];
                    byte colorB = free[game.random(count)];
                    int tmpColor = colors[colorA];
                    colors[colorA] = colors[colorB];
                    colors[colorB] = tmpColor;
                    byte leftA = free[game.random(count)];
                    byte leftB = free[game.random(count)];
                    short tmpLX = leftTileX[leftA];
                    leftTileX[leftA] = leftTileX[leftB];
                    leftTileX[leftB] = tmpLX;
                    byte rightA = free[game.random(count)];
                    byte rightB = free[game.random(count)];
                    short tmpRX = rightTileX[rightA];
                    rightTileX[rightA] = rightTileX[rightB];
                    rightTileX[rightB] = tmpRX;
                    byte leftRowA = free[game.random(count)];
                    byte leftRowB = free[game.random(count)];
                    short tmpLY = leftTileY[leftRowA];
                    leftTileY[leftRowA] = leftTileY[leftRowB];
                    leftTileY[leftRowB] = tmpLY;
                    byte rightRowA = free[game.random(count)];
                    byte rightRowB = free[game.random(count)];
                    short tmpRY = rightTileY[rightRowA];
                    rightTileY[rightRowA] = rightTileY[rightRowB];
                    rightTileY[rightRowB] = tmpRY;
                }
            }
        }
        if (mode == MODE_ZEPPELIN && state == REPAINT_MODE) {
            timer--;
            // Screen width in 1/256 pixels, used as the right wall and as the point where rocks
            // are removed.
            int limit = game.screenWidth << 8;
            actionTimer--;
            if (actionTimer < 0) {
                boolean full = true;
                byte freeSlot = 0;
                for (; freeSlot < rockCount; ++freeSlot) {
                    full &= rockX[freeSlot] != -1000000;
                    if (!full) {
                        break;
                    }
                }
                if (!full) {
                    // A new rock takes the first free slot, entering just off the left edge.
                    int spread = game.random(rockMinSpeed >> 1);
                    // Rock horizontal speed is (rockMinSpeed + random below rockMinSpeed/2) * 128
                    // in 8.8 units, i.e. half that many pixels per tick.
                    rockVx[freeSlot] = spread + rockMinSpeed << 7;
                    // Starting at phase 85 places the rock near the top of its arc as it enters.
                    rockPhase[freeSlot] = 85;
                    int amplitude = game.random(10);
                    rockAmplitude[freeSlot] = (byte) (amplitude + 1);
                    rockX[freeSlot] = -rockWidth;
                }
                // The next rock is tried after 70..124 ticks.
                actionTimer = 70 + game.random(55);
            }
            // These bounds use the zeppelin's position from before this tick's movement, and rocks
            // are checked before they move.
            int left = zeppelinX + 1536;
            int right = zeppelinX + zeppelinWidth - 2304;
            int top = zeppelinY + 1536;
            int bottom = zeppelinY + zeppelinHeight - 1536;
            for (byte slot = 0; slot < rockCount; ++slot) {
                if (rockX[slot] != -1000000) {
                    int rockRight = rockX[slot] + rockWidth;
                    int rockBottom = rockY[slot] + rockHeight;
                    // A rock touching the player box with any corner causes a failure; the box is
                    // inset 6 px on the left, top and bottom and 9 px on the right.
                    if (rockX[slot] >= left && rockX[slot] <= right && rockY[slot] >= top && rockY[slot] <= bottom || rockRight >= left && rockRight <= right && rockY[slot] >= top && rockY[slot] <= bottom || rockX[slot] >= left && rockX[slot] <= right && rockBottom >= top && rockBottom <= bottom || rockRight >= left && rockRight <= right && rockBottom >= top && rockBottom <= bottom) {
                        // The rock is removed and the round fails. The loop still checks the
                        // remaining rocks.
                        rockX[slot] = -1000000;
                        hitFlash = 50;
                        state = WAITFOR_MODE;
                        stateTimer = 80;
                        if (game.soundOn && game.soundMode == 2) {
                            game.failSound.play();
                        }
                    }
                }
            }
            for (byte slot = 0; slot < rockCount; ++slot) {
                if (rockX[slot] != -1000000) {
                    // After half a turn the bounce restarts from the floor. Each bounce lasts 180
                    // / 5 = 36 ticks.
                    if (rockPhase[slot] > 180) {
                        rockY[slot] = (game.screenHeight + 1 - (rockHeight >> 8)) << 8;
                        rockPhase[slot] = 0;
                    }
                    rockX[slot] += rockVx[slot];
                    // Height above the floor follows sine(phase), scaled by rockAmplitude/10 of the
                    // usable height, so rockAmplitude 1..10 sets the jump height.
                    rockY[slot] = (game.screenHeight - (rockHeight >> 8) - (RacerCanvas.sine(rockPhase[slot]) * ((game.screenHeight - 1 - topMargin - (rockHeight >> 8)) * rockAmplitude[slot] / 10) >> 8)) << 8;
                    rockPhase[slot] += 5;
                    // A rock that has passed the right edge is freed.
                    if (rockX[slot] > limit) {
                        rockX[slot] = -1000000;
                    }
                }
            }
            boolean moving = false;
            if (game.keyLeft | game.keyNum4 | game.keyNum1) {
                // Each held tick adds 192 units (0.75 px) of speed. Braking removes the same
                // amount, and any leftover below 192 is dropped to 0.
                zeppelinVx -= 192;
                moving = true;
            }
            if (game.keyRight | game.keyNum6 | game.keyNum3) {
                zeppelinVx += 192;
                moving = true;
            }
            if (zeppelinVx != 0 && !moving) {
                zeppelinVx = zeppelinVx > 0 ? zeppelinVx - 192 : zeppelinVx + 192;
            }
            if (zeppelinVx < 192 && zeppelinVx > -192) {
                zeppelinVx = 0;
            }
            zeppelinX += zeppelinVx;
            if (zeppelinX < 0) {
                // A wall reverses the zeppelin at half its speed. Hitting it faster than 1024
                // units (4 px) per tick starts the effect.
                if (zeppelinVx > 1024 || zeppelinVx < -1024) {
                    shakeTimer = 4;
                }
                zeppelinX = 0;
                zeppelinVx = -(zeppelinVx >> 1);
            }
            if ((zeppelinX + zeppelinWidth) > limit) {
                if (zeppelinVx > 1024 || zeppelinVx < -1024) {
                    shakeTimer = 4;
                }
                zeppelinX = limit - zeppelinWidth;
                zeppelinVx = -(zeppelinVx >> 1);
            }
            // A jump cannot restart while one is running.
            if ((game.keyUp | game.keyNum1 | game.keyNum3 | game.keyNum2) && !jumping) {
                jumping = true;
            }
            if (jumping) {
                // During a jump, Y is recomputed from the floor each tick as the floor minus
                // sine(jumpTick) times half the screen height. jumpTick runs 0..180 in steps of 8,
                // so a jump lasts 23 ticks and then resets the bob angle.
                zeppelinY = (game.screenHeight << 8) - zeppelinHeight;
                if (jumpTick >= 180) {
                    jumping = false;
                    jumpTick = 0;
                    animTick = 0;
                } else {
                    zeppelinY -= (RacerCanvas.sine(jumpTick) * (game.screenHeight >> 1));
                    jumpTick += 8;
                }
            } else {
                // Outside a jump, sine(animTick) >> 2 is added every tick, so the zeppelin drifts
                // up and down and returns after a full 360-degree cycle (90 ticks).
                zeppelinY += (RacerCanvas.sine(animTick) >> 2);
                animTick += 4;
            }
            // Surviving until the timer runs out is the success case.
            if (timer < 0) {
                state = EVENT_MODE;
                stateTimer = 30;
            }
        }
        // Modes that have no return of their own report true.
        return true;
    }

    /**
     * Рисует цифру (10 - косая черта)
     */
    private void drawDigit(Graphics g, int digit, int x, int y) {
        // Without the digit strip, the digit or slash is drawn as text.
        if (digitImage == null) {
            game.drawText(g, digit == 10 ? "/" : String.valueOf(digit), x, y, -1, 0, 0, 0);
            return;
        }
        // Glyphs are drawn 1 px lower. The slash and the digit 1 are also moved right by 1 and 2
        // px.
        y++;
        if (digit == 10) {
            x++;
        } else if (digit == 1) {
            x += 2;
        }
        // Clips to one glyph cell and shifts the strip up by digit cells so only that glyph shows.
        // The clip is left set, so callers reset it afterwards.
        g.setClip(x, y, digitWidth, digitHeight);
        g.drawImage(digitImage, x, y - digitHeight * digit, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Рисуем HUD
     */
    private void drawHud(Graphics g) {
        // The time bar is timer/timerMax of the screen width; at a width of 176, 500 of 1000 ticks
        // gives 88 px. KILLER_TAP uses half the HUD height for it so the energy bar fits below.
        int y = 0;
        if (mode != MODE_REPEAT_TUNE) {
            g.setColor(barBackColor);
            g.fillRect(0, y, game.screenWidth, topMargin);
            int barW = game.screenWidth * timer / timerMax;
            int barH = mode == MODE_KILLER_TAP ? topMargin >> 1 : topMargin - 1;
            g.setColor(barFillColor);
            g.fillRect(0, y, barW, barH);
            // drawRect covers width + 1 by height + 1 pixels, so both sizes are reduced first. The
            // second outline is clipped to the bar.
            barH--;
            barW--;
            g.setColor(barBorderColor);
            g.drawRect(0, y, barW, barH);
            g.setClip(0, y, barW, barH);
            g.setColor(barOutlineColor);
            g.drawRect(0, y, barW, barH);
            if (mode == MODE_KILLER_TAP) {
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                barH++;
                // The energy bar uses the same scheme on the second row and blinks to another
                // colour every 8 ticks while it is under a third of the width.
                int energyW = game.screenWidth * energy / energyMax;
                y += barH;
                if (energyW < game.screenWidth / 3 && (timer & 15) < 8) {
                    g.setColor(15597568);
                } else {
                    g.setColor(dangerFillColor);
                }
                g.fillRect(0, y, energyW, barH);
                barH--;
                energyW--;
                g.setColor(dangerBorderColor);
                g.drawRect(0, y, energyW, barH);
                g.setClip(0, y, energyW, barH);
                g.setColor(warnColor);
                g.drawRect(0, y, energyW, barH);
                // Returns y to the top of the HUD.
                y -= (barH + 1);
            }
        }
        // Centres "score/target" by counting glyph widths first. With score 5 and target 12, x =
        // 4, so at a width of 176 the text starts at (176 - 4 * digitWidth) / 2.
        if (mode == MODE_NON_STOP_SHOOTER || mode == MODE_REPEAT_TUNE || mode == MODE_CLOUD_FALL) {
            int x;
            if (mode != MODE_REPEAT_TUNE) {
                x = 3;
                if (score > 9) {
                    x += 2;
                }
                if (targetCount > 9) {
                    x += 1;
                }
                x = game.screenWidth - x * digitWidth >> 1;
            } else {
                // REPEAT_TUNE has no time bar, so it paints the HUD background itself before
                // drawing the score.
                y = 0;
                x = 0;
                g.setColor(barBackColor);
                g.fillRect(x, y, game.screenWidth, topMargin);
                x = 3;
                if (score > 9) {
                    x += 2;
                }
                if (targetCount > 9) {
                    x += 1;
                }
                x = game.screenWidth - x * digitWidth >> 1;
            }
            if (score > 9) {
                drawDigit(g, score / 10, x, y);
                x += digitWidth;
            }
            drawDigit(g, score % 10, x, y);
            x += digitWidth;
            drawDigit(g, 10, x, y);
            x += digitWidth;
            if (targetCount > 9) {
                drawDigit(g, targetCount / 10, x, y);
                x += digitWidth;
            }
            drawDigit(g, targetCount % 10, x, y);
        }
    }

    /**
     * Рисует персонажа: тень, тело, второй кадр и эффект.
     * Возвращает сдвиг по X или -100000, если персонаж в этом кадре скрыт.
     */
    private int drawActor(Graphics g, int x, int y, int dx, int frameRow, boolean shadow, int shadowX, int shadowY, int clipBottom) {
        // The effect timers are only counted down while game.screen is 50, so they pause on other
        // screens.
        boolean draw = true;
        if (game.screen == 50) {
            if (shakeTimer >= 0) {
                shakeTimer--;
            }
            if (hitFlash != -1) {
                hitFlash--;
                if (hitFlash > 38) {
                    if ((hitFlash & 7) < 4) {
                        dx = -2;
                    } else {
                        dx = 2;
                    }
                } else if (hitFlash > 10) {
                    if ((hitFlash & 3) < 2) {
                        dx = -5;
                    } else {
                        dx = 5;
                    }
                } else if ((hitFlash & 3) < 2) {
                    draw = false;
                }
            }
        }
        if (!draw) {
            return -100000;
        }
        // In a failure hold, every actor except the shooter's carrier shows frame row 0; the
        // shooter chooses its own frames.
        if (state == WAITFOR_MODE && mode != MODE_NON_STOP_SHOOTER) {
            frameRow = 0;
        }
        if (shadow) {
            // The shadow is centred under the frame, (frame height >> 5) * 13 px below its top,
            // plus the caller's offsets. A 64 px frame gives 26 px.
            g.drawImage(bgImage, x - (bgImage.getWidth() - frameImage.getWidth() >> 1) + shadowX, y + (frameImage.getHeight() >> 5) * 13 + shadowY, Graphics.TOP | Graphics.LEFT);
        }
        x += dx;
        // The frame sheet is split into quarters: the top quarter is drawn first, and a second
        // quarter-height row below it is taken from row frameRow. clipBottom trims both so they
        // sink into a cell.
        int h2 = frameImage.getHeight() >> 2;
        if (clipBottom != -1 && (h2 + y) > clipBottom) {
            h2 = clipBottom - y;
        }
        if (h2 > 0) {
            g.setClip(x, y, frameImage.getWidth(), h2);
            g.drawImage(frameImage, x, y, Graphics.TOP | Graphics.LEFT);
            int h3 = frameImage.getHeight() >> 2;
            // The second quarter is clipped against clipBottom as well. If nothing of it remains,
            // only the top quarter is shown.
            if (clipBottom != -1 && (h3 + h3 + y) > clipBottom) {
                h3 = clipBottom - y - h3;
            }
            if (h3 > 0) {
                g.setClip(x, y + (frameImage.getHeight() >> 2), frameImage.getWidth(), h3);
                g.drawImage(frameImage, x, y - (frameRow * (frameImage.getHeight() >> 2)), Graphics.TOP | Graphics.LEFT);
            }
        }
        // The effect is drawn 7 px right and 16 px below the actor, trimmed by clipBottom like the
        // frame.
        if (shakeTimer >= -1 && effectImage != null) {
            x += 7;
            y += 16;
            h2 = effectImage.getHeight() >> 1;
            if (clipBottom != -1 && (h2 + y) > clipBottom) {
                h2 = clipBottom - y;
            }
            if (h2 > 0) {
                g.setClip(x, y, effectImage.getWidth(), h2);
                g.drawImage(effectImage, x, y - ((effectImage.getHeight() >> 1) * (4 - shakeTimer >> 1)), Graphics.TOP | Graphics.LEFT);
            }
        }
        // Returns the horizontal shift actually used, which hitFlash may have replaced. The
        // WAKE_UP_CATS reach line follows it.
        return dx;
    }

    /**
     * Сам вывод нашего экрана.
     * Это занимается выводом на экран всех креатур на экране
     */
    public void render(Graphics g) {
        // Every mode first resets the clip and paints the title background.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        game.paintTitle(g, "");
        int shake = 0;
        if (game.screen == 50) {
            // While the flash runs, the whole screen is filled grey to white and only the HUD is
            // drawn. shade is 120 for flashPhase 3 and 2, and 240 for 1 and 0.
            if (flashPhase > 0) {
                --flashPhase;
                int shade = 240 / ((flashPhase >> 1) + 1);
                g.setColor(shade + ((shade << 8) + (shade << 16)));
                g.fillRect(0, 0, game.screenWidth, game.screenHeight);
                drawHud(g);
                return;
            }
            // The pulse shakes the picture by ±1 px for its first ten frames after 21, then by ±3
            // px.
            if (pulseTimer >= 0) {
                --pulseTimer;
                if (pulseTimer > 10) {
                    if ((pulseTimer & 3) < 2) {
                        shake = -1;
                    } else {
                        shake = 1;
                    }
                } else if ((pulseTimer & 3) < 2) {
                    shake = -3;
                } else {
                    shake = 3;
                }
            }
        }
        if (mode == MODE_KILLER_TAP) {
            g.setClip(0, topMargin, game.screenWidth, game.screenHeight - topMargin);
            // The target is drawn through drawActor with hitState as its frame row, and its shadow
            // trails its velocity. The door and player are then drawn over it, followed by the
            // HUD.
            drawActor(g, targetX >> 2, targetY >> 2, shake, hitState, true, targetVx >> 3, shake != 0 ? shake : targetVy >> 3, -1);
            g.setClip(0, topMargin, game.screenWidth, game.screenHeight - topMargin);
            g.drawImage(doorImage, doorX >> 2, doorY >> 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(playerImage, playerX >> 2, playerY >> 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(charge == 10 ? 65280 : 16711680);
            // The charge bar sits in the 2 px below the player sprite, green when full and red
            // otherwise.
            g.fillRect(playerX >> 2, (playerY + playerHeight >> 2) - 2, (playerWidth - 4) * charge / 10 >> 2, 2);
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            drawHud(g);
        }
        if (mode == MODE_NON_STOP_SHOOTER) {
            int frame = 0;
            // Catch frames: as hitState counts 6 down to 1, frames 0, 0, 1, 1, 2, 2 are shown.
            if (game.screen == 50 && hitState > 0) {
                if (hitState < 3) {
                    frame = 2;
                } else if (hitState < 5) {
                    frame = 1;
                }
            }
            drawActor(g, carrierX >> 2, carrierY >> 2, 0, frame, true, carrierVx >> 2, -(bobOffset >> 2) / 3 + 4, -1);
            g.setClip(0, topMargin, game.screenWidth, game.screenHeight - topMargin);
            for (byte slot = 0; slot < slotCount; slot++) {
                if (objectX[slot] != -1000) {
                    int ox = objectX[slot] >> 2;
                    int oy = objectY[slot] >> 2;
                    int ow = projectileWidth >> 2;
                    int oh = projectileHeight >> 2;
                    // Squares are filled with a black outline. Crosses are drawn as thick diagonal
                    // lines, black first and the colour on top.
                    if ((objectKind[slot] & 2) == 0) {
                        g.setColor(colorPalette[(objectKind[slot] >> 3)]);
                        g.fillRect(ox, oy, ow, oh);
                        g.setColor(0);
                        g.drawRect(ox - 1, oy - 1, ow + 1, oh + 1);
                    } else {
                        ow--;
                        oh--;
                        g.setColor(0);
                        g.drawLine(ox - 1, oy, ox + ow - 2, oy + oh);
                        g.drawLine(ox + 2, oy, ox + ow + 1, oy + oh);
                        g.drawLine(ox + 2, oy + oh, ox + ow + 1, oy);
                        g.drawLine(ox - 1, oy + oh, ox + ow - 2, oy);
                        g.drawLine(ox, oy - 1, ox + 1, oy - 1);
                        g.drawLine(ox + ow - 1, oy - 1, ox + ow, oy - 1);
                        g.drawLine(ox, oy + oh + 1, ox + 1, oy + oh + 1);
                        g.drawLine(ox + ow - 1, oy + oh + 1, ox + ow, oy + oh + 1);
                        g.setColor(colorPalette[(objectKind[slot] >> 3)]);
                        g.drawLine(ox + 1, oy, ox + ow, oy + oh);
                        g.drawLine(ox, oy, ox + ow - 1, oy + oh);
                        g.drawLine(ox + 1, oy + oh, ox + ow, oy);
                        g.drawLine(ox, oy + oh, ox + ow - 1, oy);
                    }
                }
            }
            // The rule message joins text entries chosen by the same bits as objectSpec: colour
            // when bit 2 is set, then shape when bit 0 is set, with a second line below.
            if (spawnState == 1) {
                String message = game.getText(35);
                if ((objectSpec & 4) != 0) {
                    message = message + " ";
                    switch (objectSpec >> 3) {
                        case 0:
                            message = message + game.getText(36);
                            break;
                        case 1:
                            message = message + game.getText(37);
                            break;
                        case 2:
                            message = message + game.getText(38);
                            break;
                    }
                }
                if ((objectSpec & 1) != 0) {
                    message = message + " " + game.getText(((objectSpec & 2) == 0 ? 39 : 40));
                }
                g.setColor(barBackColor);
                int boxY = (game.screenHeight >> 1) - (game.fontHeight + 10);
                g.fillRect(2, boxY, game.screenWidth - 4, (game.fontHeight + 10) << 1);
                boxY += 5;
                // The last argument is the width left over beside the text, so drawText can centre
                // it.
                game.drawText(g, message, 0, boxY, 0, 12, 1, game.screenWidth - game.measureText(message, 0, false));
                int line2Y = boxY + (game.fontHeight + 10);
                game.drawText(g, game.getText(34), 0, line2Y, 0, 12, 1, game.screenWidth - game.measureText(game.getText(34), 0, false));
            }
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            drawHud(g);
        }
        if (mode == MODE_WAKE_UP_CATS) {
            g.setClip(0, topMargin, game.screenWidth, game.screenHeight - topMargin);
            int frame;
            // Frame 0 while a grab runs and 1 otherwise, unless the catch animation or a failure
            // hold chooses another.
            if (activeFoe != -1) {
                frame = 0;
            } else {
                frame = 1;
            }
            if (game.screen == 50 && hitState > 0) {
                if (hitState < 3) {
                    frame = 2;
                } else if (hitState < 5) {
                    frame = 1;
                } else {
                    frame = 0;
                }
            }
            if (state == WAITFOR_MODE) {
                frame = 0;
            }
            // Without a pulse, the actor sways along a triangle wave: animTick % 180 / 30 moves
            // the offset from -3 to +3 and back over 360 degrees.
            int shift = drawActor(g, gateX, gateY, shake != 0 ? shake : animTick % 360 < 180 ? -3 + animTick % 180 / 30 : 3 - animTick % 180 / 30, frame, true, 0, shake != 0 ? shake : bobOffset / 3 + 2, -1);
            g.setClip(0, topMargin, game.screenWidth, game.screenHeight - topMargin);
            for (byte slot = 0; slot < 9; slot++) {
                if (foeX[slot] != -1000000) {
                    int frameRow;
                    g.setClip(foeX[slot] >> 8, foeY[slot] >> 8, foeWidth, foeHeight);
                    // Foe bodies alternate between two back frames every 4 timer ticks.
                    if ((timer & 7) < 4) {
                        frameRow = 1;
                    } else {
                        frameRow = 0;
                    }
                    g.drawImage(foeBackImage, foeX[slot] >> 8, (foeY[slot] >> 8) - frameRow * foeHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(foeImage, foeX[slot] >> 8, foeY[slot] >> 8, Graphics.TOP | Graphics.LEFT);
                }
            }
            // The reach is drawn from the grab point toward the grabbed foe's slot, with the same
            // span as in update. A caught foe is drawn centred on the tip. No reach is drawn while
            // the actor blinks off.
            if (activeFoe >= 0 && shift != -100000) {
                int px = reachX;
                int py = reachY;
                if (foeDx[activeFoe] == 0) {
                    py = py * 15 / 10;
                } else if (foeDy[activeFoe] == 0) {
                    px = px * 15 / 10;
                }
                int dx = foeDx[activeFoe] > 0 ? 1 : foeDx[activeFoe] == 0 ? 0 : -1;
                int dy = foeDy[activeFoe] > 0 ? 1 : foeDy[activeFoe] == 0 ? 0 : -1;
                int startX = gateX + 19 + shift;
                int startY = (gateY + 29);
                int endX = startX - ((px + (gateWidth >> 1)) * activeStep / 7) * dx;
                int endY = startY - ((py + (gateHeight >> 1)) * activeStep / 7) * dy;
                if (caught) {
                    int fx = endX - (foeWidth >> 1);
                    int fy = endY - (foeHeight >> 1);
                    g.setClip(fx, fy, foeWidth, foeHeight);
                    g.drawImage(foeBackImage, fx, fy - foeHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(foeImage, fx, fy, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, topMargin, game.screenWidth, game.screenHeight - topMargin);
                g.setColor(16711680);
                g.drawLine(startX, startY, endX, endY);
                g.drawLine(endX, endY, endX - dx, endY - dy);
                // The two side lines sit one pixel to each side of the main line, horizontally
                // unless the reach is purely horizontal, giving a three-pixel-thick reach.
                if (dy != 0) {
                    dx = 0;
                }
                g.drawLine(startX + dy, startY - dx, endX + dy, endY - dx);
                g.drawLine(startX - dy, startY + dx, endX - dy, endY + dx);
            }
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            drawHud(g);
        }
        if (mode == MODE_CLOUD_FALL) {
            g.setColor(fillColor);
            // Cells are drawn as every other row of a tapered block. In the top and bottom fifths
            // each row is inset by twice its distance into that fifth, so with cellHeight 30 the
            // first row is inset 12 px on each side.
            for (int row = 0; row < cellHeight; row += 2) {
                int rowShift = 0;
                if (row < cellHeight / 5) {
                    rowShift = cellHeight / 5 - row << 1;
                } else if (row > cellHeight - cellHeight / 5) {
                    rowShift = -cellHeight + cellHeight / 5 + row << 1;
                }
                for (byte slot = 0; slot < 9; ++slot) {
                    g.fillRect(cellX[slot] + rowShift, cellY[slot] + row, cellWidth - (rowShift << 1), 1);
                }
            }
            for (byte slot = 0; slot < 9; ++slot) {
                int shakeX = 0;
                if (stripActive[slot]) {
                    boolean visible = true;
                    // The hit animation is counted here, while game.screen is 50, and ends the
                    // strip when it reaches -1. It follows the same jitter-then-blink pattern as
                    // hitFlash.
                    if (game.screen == 50 && stripState[slot] != -1) {
                        stripState[slot]--;
                        if (stripState[slot] == -1) {
                            stripActive[slot] = false;
                            visible = false;
                        }
                        if (stripState[slot] > 38) {
                            if ((stripState[slot] & 7) < 4) {
                                shakeX = -2;
                            } else {
                                shakeX = 2;
                            }
                        } else if (stripState[slot] > 10) {
                            if ((stripState[slot] & 3) < 2) {
                                shakeX = -5;
                            } else {
                                shakeX = 5;
                            }
                        } else if ((stripState[slot] & 3) < 2) {
                            visible = false;
                        }
                    }
                    // The clip covers the cell and one cell height above it, minus the lowest
                    // fifth, so a rising actor shows above its cell and a sinking one disappears
                    // into it.
                    g.setClip(cellX[slot], cellY[slot] - cellHeight, cellWidth, (cellHeight << 1) - (cellHeight / 5));
                    if (visible) {
                        // Frame row 0 during a hit, 1 in normal play and 2 in the scripted phases.
                        // The shadow moves up or down with the strip's speed.
                        drawActor(g, cellX[slot] + (cellWidth - stripWidth >> 1), cellY[slot] + cellHeight - stripY[slot], shakeX, stripState[slot] != -1 ? 0 : phaseIndex == 0 ? 1 : 2, true, 0, (-(stripSpeed[slot] / 3)), cellY[slot] + cellHeight - (cellHeight / 5));
                    }
                }
            }
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            drawHud(g);
        }
        if (mode == MODE_REPEAT_TUNE) {
            // Lanes are drawn from the last one down to 0 while laneY increases, so lane 0 is at
            // the bottom and the sequence runs upward.
            int laneY = topMargin + (topMargin >> 1);
            int laneX = sidebarX + gaugeWidth + 2;
            int laneDigitH = digitHeight;
            for (int lane = laneCount - 1; lane >= 0; --lane) {
                int laneTop = laneY + (laneHeights[lane] >> 1) - (laneDigitH >> 1);
                if (laneState[lane] == 3 || laneState[lane] == 4) {
                    // The pointer bar slides in during the first quarter-digit-height ticks of a
                    // lane and out during its last ones, and stays fully out in between.
                    int sweepW;
                    if (sweepTick < laneDigitH >> 2) {
                        sweepW = -digitWidth + (digitWidth + laneX) * sweepTick / (laneDigitH >> 2);
                    } else if (sweepTick > laneHeights[lane] - (laneDigitH >> 2)) {
                        sweepW = -digitWidth + (digitWidth + laneX) * (laneHeights[lane] - sweepTick) / (laneDigitH >> 2);
                    } else {
                        sweepW = laneX + 6;
                    }
                    int barY = laneTop + (laneDigitH - 10 >> 1);
                    g.setColor(accentColor);
                    g.drawRect(-4, barY, sweepW + digitWidth + 3, 4);
                    g.drawRect(-7, barY + 5, sweepW + digitWidth + 3, 4);
                    g.setColor(0);
                    ++barY;
                    g.drawRect(-3, barY, sweepW + digitWidth + 1, 2);
                    g.drawRect(-6, barY + 5, sweepW + digitWidth + 1, 2);
                    g.setColor(16316416);
                    ++barY;
                    g.fillRect(-2, barY, sweepW + digitWidth, 1);
                    g.fillRect(-5, barY + 5, sweepW + digitWidth, 1);
                    g.setColor(neutralColor);
                    // In the current lane, grey shrinks from the top while the lower part fills
                    // red while waiting, or green once answered.
                    g.fillRect(sidebarX, laneY, gaugeWidth, laneHeights[lane] - sweepTick);
                    g.setColor(laneState[lane] == 3 ? badColor : okColor);
                    g.fillRect(sidebarX, laneY + laneHeights[lane] - sweepTick, gaugeWidth, sweepTick);
                } else {
                    g.setColor(laneState[lane] == 0 ? neutralColor : laneState[lane] == 1 ? okColor : badColor);
                    g.fillRect(sidebarX, laneY, gaugeWidth, laneHeights[lane]);
                }
                g.setColor(gridColor);
                g.drawRect(sidebarX, laneY, gaugeWidth - 1, laneHeights[lane] - 1);
                drawDigit(g, requiredKeys[lane], laneX, laneTop);
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                laneY += laneHeights[lane] + 2;
            }
            if (bgImage != null) {
                // The bell is drawn near the bottom right, placed like the other actors' shadow
                // and frame. After a correct key it bobs faster and higher.
                int baseX = game.screenWidth - bgImage.getWidth() - 1 + (bgImage.getWidth() - frameImage.getWidth() >> 1);
                int bellY = game.screenHeight - bgImage.getHeight() - (frameImage.getHeight() >> 5) * 13 - 4;
                int bellSpeedShift;
                int bellStep;
                if (pulseTimer > 0) {
                    bellSpeedShift = 5;
                    bellStep = 36;
                } else {
                    bellSpeedShift = 6;
                    bellStep = 4;
                }
                if (game.screen == 50) {
                    if (state == REPAINT_MODE) {
                        animTick += bellStep;
                    }
                    bobOffset = RacerCanvas.sine(animTick) >> bellSpeedShift;
                    bellY += bobOffset;
                }
                int bellFrame = 1;
                // While the current lane waits, or before the first key, a speech box is tiled
                // from the bell image's quarter-height cells. It holds "DING-DING!" and the wanted
                // digit, and is wide enough for the text plus one cell.
                if (activeLane < laneCount && (laneState[activeLane] == 3 || laneState[0] == 0)) {
                    bellFrame = 0;
                    int unit = bellImage.getHeight() >> 2;
                    int textWidth = game.measureText("DING-DING!", -1, true);
                    int cells = textWidth / unit;
                    cells++;
                    int boxX = game.screenWidth - (cells + 2) * unit - 1;
                    int boxY = bellY - bellImage.getHeight();
                    g.setClip(boxX, boxY, unit, unit << 1);
                    g.drawImage(bellImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(boxX, boxY + (unit << 1), unit, unit << 1);
                    g.drawImage(bellImage, boxX, boxY + unit, Graphics.TOP | Graphics.LEFT);
                    int rightX = boxX + (cells + 1) * unit;
                    g.setClip(rightX, boxY, unit, unit << 1);
                    g.drawImage(bellImage, rightX - (unit << 1), boxY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(rightX, boxY + (unit << 1), unit, unit << 1);
                    g.drawImage(bellImage, rightX - (unit << 1), boxY + unit, Graphics.TOP | Graphics.LEFT);
                    int textX = rightX - cells * unit;
                    for (byte slot = 0; slot < cells; slot++) {
                        g.setClip(textX + slot * unit, boxY, unit, unit << 1);
                        g.drawImage(bellImage, textX + slot * unit - unit, boxY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(textX + slot * unit, boxY + (unit << 1), unit, unit << 1);
                        g.drawImage(bellImage, textX + slot * unit - unit, boxY + unit, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(baseX - unit, boxY + (unit << 2), unit, unit);
                    g.drawImage(bellImage, baseX - (unit << 1), boxY + unit, Graphics.TOP | Graphics.LEFT);
                    int msgY = boxY + unit;
                    game.drawText(g, "DING-DING!", textX, msgY + (unit - game.lineHeight >> 1), -1, 0, 1, cells * unit - textWidth);
                    game.drawText(g, requiredKeys[activeLane] + "!", textX, msgY + unit + (unit - game.lineHeight >> 1), -1, 0, 1,
                            cells * unit - game.measureText(requiredKeys[activeLane] + "!", -1, true));
                }
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                // After a correct key the bell sways along a triangle wave of ±6 px; otherwise it
                // stays still.
                drawActor(g, baseX, bellY, pulseTimer > 0 ? animTick % 360 < 180 ? -6 + animTick % 180 / 15 : 6 - animTick % 180 / 15 : 0, bellFrame, true, 0, (-(bobOffset >> 1)) + 3, -1);
            }
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            drawHud(g);
        }
        if (mode == MODE_FLIP_JOIN) {
            // Matched pairs are joined by a line. The pair being linked is revealed left to right,
            // a tenth per frame, through a growing clip.
            for (byte slot = 0; slot < itemCount; slot++) {
                if (matched[slot]) {
                    if (linkingIndex == slot) {
                        g.setClip(leftTileX[slot] + tileWidth, 0, (rightTileX[slot] - leftTileX[slot] - tileWidth) * (10 - actionTimer) / 10, game.screenHeight);
                        if (actionTimer > 1) {
                            // During the reveal the line goes from grey to white (actionTimer 10
                            // gives 51, 2 gives 255) and takes the pair's colour on the last
                            // frame.
                            int shade = 255 / (actionTimer >> 1);
                            g.setColor((shade << 16) + (shade << 8) + shade);
                        } else {
                            g.setColor(colors[slot]);
                        }
                    } else {
                        g.setColor(colors[slot]);
                    }
                    g.drawLine(leftTileX[slot] + tileWidth, leftTileY[slot] + (tileHeight >> 1), rightTileX[slot], rightTileY[slot] + (tileHeight >> 1));
                    if (linkingIndex == slot) {
                        if (game.screen == 50) {
                            // The reveal only advances while game.screen is 50. At 0 it ends and
                            // input is accepted again.
                            --actionTimer;
                        }
                        if (actionTimer == 0) {
                            linkingIndex = -1;
                        }
                        g.setClip(0, 0, game.screenWidth, game.screenHeight);
                    }
                }
            }
            for (byte slot = 0; slot < itemCount; ++slot) {
                g.setColor(colors[slot]);
                g.fillRect(leftTileX[slot], leftTileY[slot], tileWidth, tileHeight);
                g.fillRect(rightTileX[slot], rightTileY[slot], tileWidth, tileHeight);
                g.setColor(0);
                g.drawRect(leftTileX[slot], leftTileY[slot], tileWidth - 1, tileHeight - 1);
                g.drawRect(rightTileX[slot], rightTileY[slot], tileWidth - 1, tileHeight - 1);
                // The digit beside each right tile is the key that joins that pair.
                drawDigit(g, slot, rightTileX[slot] + tileWidth + 1, rightTileY[slot] + (tileHeight - digitHeight >> 1));
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                if (slot == selectedIndex && linkingIndex == -1) {
                    // The blinking pair's left tile gets a dark frame for 6 of every 8 ticks and
                    // an outer white frame for 3 of every 8.
                    int blinkPhase = timer % 8;
                    if (blinkPhase < 6) {
                        g.setColor(4210752);
                        g.drawRect(leftTileX[slot] - 1, leftTileY[slot] - 1, tileWidth + 1, tileHeight + 1);
                    }
                    if (blinkPhase < 3) {
                        g.setColor(16777215);
                        g.drawRect(leftTileX[slot] - 2, leftTileY[slot] - 2, tileWidth + 3, tileHeight + 3);
                    }
                }
            }
            drawHud(g);
        }
        if (mode == MODE_ZEPPELIN) {
            // The zeppelin uses frame row 1 with no shadow. Free rock slots keep x = -1000000,
            // which >> 8 is about -3907 px, off screen, so every slot is drawn without a check.
            drawActor(g, zeppelinX >> 8, zeppelinY >> 8, 0, 1, false, 0, 0, -1);
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            for (byte slot = 0; slot < rockCount; ++slot) {
                g.drawImage(rockImage, rockX[slot] >> 8, rockY[slot] >> 8, Graphics.TOP | Graphics.LEFT);
            }
            drawHud(g);
        }
    }
}
