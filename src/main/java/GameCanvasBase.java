import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas running the game on its own thread, 20 frames a second. Once the size is
 * known it calls init(), then each frame tick() and exactly one paint, neither while ready is
 * false. It also holds the key flags, the saved slots and score tables, and resource loading:
 * images are read from /NAME.png and data from /NAME.bin, so an image and a data resource may
 * share a name.
 */
public abstract class GameCanvasBase extends Canvas implements Runnable {

    /**
     * 50 ms per frame gives the 20 frames a second.
     */
    private static final int FRAME_MILLIS = 50;

    /**
     * The record starts with this many ints and then holds the score tables. A record saved with
     * another count is read shifted.
     */
    private static final int SLOT_COUNT = 132;

    private static final String STORE_NAME = "settings";

    private static final int[] SINE = new int[360];

    static {
        for (int deg = 0; deg < 360; deg++) {
            // Rounded to the nearest integer: 30 degrees gives 128, 90 gives 256 and 270 gives
            // -256.
            SINE[deg] = (int) Math.floor(Math.sin(Math.toRadians(deg)) * 256 + 0.5);
        }
    }

    /** Id of the screen shown; the subclass owns its values. */
    public int screen;

    public int screenWidth;

    public int screenHeight;

    /** tick() and paint run only while this is true. */
    public boolean ready;

    /** The MIDlet-Version property. */
    public String appVersion;

    /** The music playing, set and cleared by MidiPlayer. */
    public MidiPlayer currentMusic;

    /** Set while the key is down or until game code clears them, one action per press. */
    public boolean keyUp, keyDown, keyLeft, keyRight, keyFire, keySelect, keyLeftSoft, keyRightSoft;

    public boolean keyNum0, keyNum1, keyNum2, keyNum3, keyNum4, keyNum5, keyNum6, keyNum7, keyNum8, keyNum9;

    /**
     * The race controls, true exactly while their key is down: accelerate (up, 2), brake (down,
     * 8), steer (left, 4 and right, 6), jump (fire, 5) and use the item (0, *, #). clearKeys()
     * leaves them alone.
     */
    public boolean accelKey, brakeKey, turnLeftKey, turnRightKey, jumpKey, itemKey;

    private MIDlet midlet;

    private boolean running;

    private boolean paused;

    private boolean resumed;

    private final Random rng = new Random();

    private int[] values = new int[SLOT_COUNT];

    private int[][] scores = new int[2][10];

    private String[][] scoreNames = new String[2][10];

    private final Object keyLock = new Object();

    /** Keys pressed since the current frame began, those the current frame sees, and early releases. */
    private Vector pressed = new Vector();

    private Vector seen = new Vector();

    private Vector released = new Vector();

    public GameCanvasBase() {
        setFullScreenMode(true);
    }

    public abstract void init();

    public abstract void tick();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStart();

    /** Called by the MIDlet once it has shown the canvas: reads the saved data and starts the loop. */
    public void start(MIDlet owner) {
        midlet = owner;
        appVersion = owner.getAppProperty("MIDlet-Version");
        loadData();
        onStart();
        running = true;
        // running is set before the thread starts; otherwise the loop could test it while still
        // false and end at once.
        new Thread(this).start();
    }

    /** Ends the loop; the MIDlet calls it from destroyApp. */
    public void stop() {
        running = false;
    }

    public void run() {
        // The size is read on the loop thread just before init(), so init() already sees it.
        screenWidth = getWidth();
        screenHeight = getHeight();
        init();
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            // The sleep is the rest of the 50 ms. When the frame took longer, it is still 1 ms, so
            // the loop always yields.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * One frame: tick() then one paint. Paused frames do nothing. A key released before the
     * frame that first sees it has run is let go after that frame's paint.
     */
    public synchronized void frame() {
        if (paused) {
            return;
        }
        // onResume() runs here on the loop thread, at the first frame after showNotify(), never in
        // showNotify() itself.
        if (resumed) {
            resumed = false;
            onResume();
        }
        synchronized (keyLock) {
            // Presses up to here belong to this frame. Presses during tick() or paint go to the
            // new vector and wait for the next frame.
            seen = pressed;
            pressed = new Vector();
        }
        if (ready) {
            tick();
        }
        // ready is tested again so a tick() that clears it also skips this frame's paint.
        if (ready) {
            repaint();
            // serviceRepaints() waits for the paint, so tick() and paint never overlap and each
            // frame gets exactly one paint.
            serviceRepaints();
        }
        synchronized (keyLock) {
            // The loop runs backwards so removeElementAt does not skip an entry. A key pressed
            // again during this frame stays put off until a later frame.
            for (int i = released.size() - 1; i >= 0; i--) {
                Integer code = (Integer) released.elementAt(i);
                if (!pressed.contains(code)) {
                    setKey(code.intValue(), false);
                    released.removeElementAt(i);
                }
            }
        }
    }

    /**
     * The paused flag makes repeated calls, from the system or from pauseApp, call onPause() once
     * per pause.
     */
    protected void hideNotify() {
        if (!paused) {
            paused = true;
            onPause();
        }
    }

    protected void showNotify() {
        if (paused) {
            paused = false;
            resumed = true;
        }
    }

    /** A press cancels a release of the same key still put off. */
    protected void keyPressed(int keyCode) {
        synchronized (keyLock) {
            setKey(keyCode, true);
            pressed.addElement(new Integer(keyCode));
            // removeElement compares by equals, so a new Integer with the same code cancels the
            // pending release.
            released.removeElement(new Integer(keyCode));
        }
    }

    /** A key pressed and released between two frames stays down until the next frame has seen it. */
    protected void keyReleased(int keyCode) {
        synchronized (keyLock) {
            Integer code = new Integer(keyCode);
            // A key still waiting in pressed, or seen by the current frame, is let go at the end
            // of a frame instead of now.
            if (pressed.contains(code) || seen.contains(code)) {
                released.addElement(code);
            } else {
                setKey(keyCode, false);
            }
        }
    }

    /**
     * The digit, star, pound and soft-key cases return before the game-action lookup, so they
     * never also set a direction flag. -6, -7 and -5 are the codes this class takes for the left
     * soft, right soft and select keys.
     */
    private void setKey(int keyCode, boolean down) {
        switch (keyCode) {
            case KEY_NUM0:
                keyNum0 = itemKey = down;
                return;
            case KEY_NUM1:
                keyNum1 = down;
                return;
            case KEY_NUM2:
                keyNum2 = accelKey = down;
                return;
            case KEY_NUM3:
                keyNum3 = down;
                return;
            case KEY_NUM4:
                keyNum4 = turnLeftKey = down;
                return;
            case KEY_NUM5:
                keyNum5 = jumpKey = down;
                return;
            case KEY_NUM6:
                keyNum6 = turnRightKey = down;
                return;
            case KEY_NUM7:
                keyNum7 = down;
                return;
            case KEY_NUM8:
                keyNum8 = brakeKey = down;
                return;
            case KEY_NUM9:
                keyNum9 = down;
                return;
            case KEY_STAR:
            case KEY_POUND:
                itemKey = down;
                return;
            case -6:
                keyLeftSoft = down;
                return;
            case -7:
                keyRightSoft = down;
                return;
            case -5:
                keySelect = down;
                // break rather than return, so select also goes through getGameAction and can set
                // FIRE as well.
                break;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                keyUp = accelKey = down;
                break;
            case DOWN:
                keyDown = brakeKey = down;
                break;
            case LEFT:
                keyLeft = turnLeftKey = down;
                break;
            case RIGHT:
                keyRight = turnRightKey = down;
                break;
            case FIRE:
                keyFire = jumpKey = down;
                break;
            default:
                break;
        }
    }

    /** Clears the pressed flags, not the race controls. */
    public void clearKeys() {
        keyUp = keyDown = keyLeft = keyRight = keyFire = keySelect = keyLeftSoft = keyRightSoft = false;
        keyNum0 = keyNum1 = keyNum2 = keyNum3 = keyNum4 = keyNum5 = keyNum6 = keyNum7 = keyNum8 = keyNum9 = false;
    }

    /** A number in [0, n), or 0 when n is 0 or less. */
    public int random(int n) {
        // Random.nextInt throws for a bound of 0 or less, hence the guard.
        return n <= 0 ? 0 : rng.nextInt(n);
    }

    /** 256 times the sine of an angle in degrees, any int. */
    public static int sine(int deg) {
        // Java's % keeps the sign of the dividend, so -30 becomes -30 and is shifted to 330.
        // sine(-90) reads SINE[270], which is -256.
        deg %= 360;
        return SINE[deg < 0 ? deg + 360 : deg];
    }

    /** The image /name.png, or null when there is none. */
    public Image loadImage(String name) {
        try {
            // createImage throws when the resource is missing or unreadable; that comes back as
            // null.
            return Image.createImage("/" + name + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    /** A second variant of image first with the same layout: image second, or first without it. */
    public Image loadStrip(String first, String second) {
        // The second name is tried first, and the first name is the fallback.
        Image image = loadImage(second);
        return image != null ? image : loadImage(first);
    }

    /** A blank mutable image; the name only labels it. */
    public Image createImage(int width, int height, String name) {
        return Image.createImage(width, height);
    }

    /** The data resource /name.bin, or null when there is none. */
    public DataReader loadResource(String name) {
        try {
            // getResourceAsStream returns null for a missing resource. The read below then throws,
            // and the catch returns null.
            InputStream in = getClass().getResourceAsStream("/" + name + ".bin");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream. Stopping on n > 0 ends the loop there.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            return new DataReader(data, data.length);
        } catch (Exception ex) {
            return null;
        }
    }

    public MidiPlayer loadMusic(String name) {
        return new MidiPlayer(this, name);
    }

    /** The sound effect /name.bin; the second argument is unused. */
    public SoundEffect loadSound(String name, int unused) {
        return new SoundEffect(loadResource(name));
    }

    /** A saved slot, 0 when never written. */
    public int loadValue(int slot) {
        // A slot outside 0..131 throws ArrayIndexOutOfBoundsException.
        return values[slot];
    }

    /** Sets a slot in memory; saveSettings() stores it. */
    public void saveValue(int slot, int value) {
        values[slot] = value;
    }

    /**
     * Puts the score into a table of ten, best first, after the rows with the same score.
     * Returns its row, or -1 when it does not make the table.
     */
    public int addScore(int score, String name, int table) {
        for (int row = 0; row < 10; row++) {
            if (score > scores[table][row]) {
                for (int n = 9; n > row; n--) {
                    scores[table][n] = scores[table][n - 1];
                    scoreNames[table][n] = scoreNames[table][n - 1];
                }
                scores[table][row] = score;
                scoreNames[table][row] = name;
                return row;
            }
        }
        return -1;
    }

    public int getScore(int row, int table) {
        return scores[table][row];
    }

    public String getScoreName(int row, int table) {
        return scoreNames[table][row];
    }

    /** Writes the slots and both score tables to the record store. */
    public void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                out.writeInt(values[slot]);
            }
            for (int table = 0; table < 2; table++) {
                for (int row = 0; row < 10; row++) {
                    out.writeInt(scores[table][row]);
                    // A null name makes writeUTF throw, and the catch then drops the whole save.
                    out.writeUTF(scoreNames[table][row]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The store keeps a single record. In a new store, addRecord gives it id 1, and later
            // saves overwrite id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Names start as "" so they are never null for writeUTF, even without a record or after a
     * failed read. A read that fails partway keeps the values read so far; the rest stay 0.
     */
    private void loadData() {
        for (int table = 0; table < 2; table++) {
            for (int row = 0; row < 10; row++) {
                scoreNames[table][row] = "";
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int slot = 0; slot < SLOT_COUNT; slot++) {
                    values[slot] = in.readInt();
                }
                for (int table = 0; table < 2; table++) {
                    for (int row = 0; row < 10; row++) {
                        scores[table][row] = in.readInt();
                        scoreNames[table][row] = in.readUTF();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /** Feedback when the player's kart crashes: a short vibration. */
    public void onPlayerHit() {
        // The vibration lasts 100 ms.
        Display.getDisplay(midlet).vibrate(100);
    }

    /** Ends the MIDlet. */
    public void quitApp() {
        // The loop ends after the frame in progress.
        running = false;
        midlet.notifyDestroyed();
    }
}
