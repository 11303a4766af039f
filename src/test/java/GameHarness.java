import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game's MIDlet in-process on MicroEmulator's headless device, set up as
 * org.microemu.app.Headless does, and drives its frames and keys. The game's own loop is stopped
 * at once, so every frame is one the test runs, and the waits give up with the screen they are
 * stuck on.
 */
public class GameHarness {

    /**
     * Raw key codes passed straight to keyPressed. Tests that mean a game action map it with
     * getKeyCode instead.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Common emulator;

    private static RacerCanvas current;

    /** Exceptions thrown while painting are only printed by the emulator; they are kept here too. */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    static {
        // System.err is teed, so every byte still reaches the console and is also kept for
        // paintErrors.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                // Painting writes here from the emulator's threads while paintErrors reads and
                // resets, so both sides lock the buffer.
                synchronized (errors) {
                    errors.write(b);
                }
                err.write(b);
            }
        }, true));
    }

    /** The part of the error output since the last call around a stack trace of painting, or "". */
    static String paintErrors() {
        String log;
        synchronized (errors) {
            log = errors.toString();
            errors.reset();
        }
        // The latest of the three markers wins, and 300 characters either side are returned. For
        // example, a marker at 1000 gives characters 700 to 1300, clipped to the log.
        int at = Math.max(log.indexOf("at MiniGameScreen."), Math.max(log.indexOf("at RacerCanvas.paint("),
                log.indexOf("Exception in thread")));
        return at < 0 ? "" : log.substring(Math.max(0, at - 300), Math.min(log.length(), at + 300));
    }

    /** Fails a test after which painting threw; errors from before the test do not count. */
    static TestRule noPaintErrors() {
        return new ExternalResource() {
            protected void before() {
                // Clears what earlier tests left, since the buffer is shared by the whole run.
                paintErrors();
            }

            protected void after() {
                assertEquals("", paintErrors());
            }
        };
    }

    /**
     * Starts the MIDlet; fresh deletes the saved data first, as on a first run. The loop of the game
     * before has ended first, so that nothing it runs, such as the launcher the emulator starts
     * after a quit, can take the new MIDlet's place. The new game's loop ends after its init().
     */
    static RacerCanvas start(boolean fresh) throws Exception {
        // One emulator serves every test in the JVM, so initParams runs only once.
        if (emulator == null) {
            emulator = new Common(new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            });
            List params = new ArrayList();
            // The MIDlet must load through the test's own class loader, or the RacerMIDlet cast
            // below and the reflective field access would not see the same classes.
            params.add("--usesystemclassloader");
            // Record stores live in the emulator's memory store, which is what the tests delete
            // and reopen between starts.
            params.add("--rms");
            params.add("memory");
            params.add("RacerMIDlet");
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
        }
        if (current != null) {
            // Must come before awaitLoopEnd, which otherwise waits out its 20 s and fails.
            current.stop();
        }
        awaitLoopEnd();
        if (fresh) {
            try {
                // Fails when no store exists yet, as on the very first start; that is ignored.
                RecordStore.deleteRecordStore("settings");
            } catch (Exception ex) {
            }
        }
        emulator.initMIDlet(true);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Also catches initMIDlet leaving the previous game in place, whose canvas is still
        // current.
        if (!(midlet instanceof RacerMIDlet) || ((RacerMIDlet) midlet).canvas == current) {
            fail("the game did not start, the MIDlet is " + midlet);
        }
        current = ((RacerMIDlet) midlet).canvas;
        // Stopped at once so its loop ends after init(), and from then on the test alone runs
        // frames.
        current.stop();
        ready(current);
        awaitLoopEnd();
        return current;
    }

    /** Waits until no thread runs the game's loop, failing after about 20 s. */
    private static void awaitLoopEnd() throws Exception {
        // 2000 checks of 10 ms each give about 20 s.
        for (int n = 0; loopRunning(); n++) {
            if (n == 2000) {
                fail("the game's loop does not end, at screen " + (current == null ? -1 : current.screen));
            }
            Thread.sleep(10);
        }
    }

    private static boolean loopRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            for (int i = 0; i < stack.length; i++) {
                // Any thread with a GameCanvasBase.run frame on its stack counts, whichever canvas
                // it belongs to.
                if (stack[i].getClassName().equals("GameCanvasBase") && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits while a screen is being built, failing after about 20 s. */
    static void ready(RacerCanvas c) throws Exception {
        for (int n = 0; !c.ready; n++) {
            if (n == 2000) {
                fail("screen " + c.screen + " is not built");
            }
            Thread.sleep(10);
        }
    }

    /** Starts the game and answers the start-up screens until the main menu. */
    static RacerCanvas startToMenu(boolean fresh) throws Exception {
        RacerCanvas c = start(fresh);
        // Screens 3, 2, 6 and 5 wait for a confirm; the others only need frames. until then fails
        // with the screen it is stuck on.
        for (int n = 0; n < 3000 && c.screen != 8; n++) {
            if (c.screen == 3 || c.screen == 2 || c.screen == 6 || c.screen == 5) {
                press(c, FIRE);
            } else {
                frames(c, 1);
            }
        }
        until(c, 8);
        return c;
    }

    /** Runs n frames; while a screen is being built, waits for it instead. */
    static void frames(RacerCanvas c, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            ready(c);
            c.frame();
        }
    }

    /** Runs frames until the screen shows, failing after max frames. */
    static void until(RacerCanvas c, int screen) throws Exception {
        // At most 4000 frames.
        for (int n = 0; n < 4000; n++) {
            if (c.screen == screen && c.ready) {
                return;
            }
            frames(c, 1);
        }
        fail("screen " + screen + " not reached, at " + c.screen);
    }

    /** A key pressed and released between two frames, as a player taps it. */
    static void press(RacerCanvas c, int keyCode) throws Exception {
        ready(c);
        // Press and release both land before one frame, so the game sees a tap with no held key in
        // between.
        c.keyPressed(keyCode);
        c.keyReleased(keyCode);
        frames(c, 1);
    }

    static void press(RacerCanvas c, int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(c, keyCode);
        }
    }

    /** Chooses the entry of the open menu whose action is given, then confirms it. */
    static void choose(RacerCanvas c, int action) throws Exception {
        int[] actions = (int[]) get(c, "menuActions");
        int target = -1;
        // The first entry with the action is taken.
        for (int i = 0; i < actions.length && target < 0; i++) {
            if (actions[i] == action) {
                target = i;
            }
        }
        if (target < 0) {
            fail("no entry " + action + " on screen " + c.screen);
        }
        // One press moves one entry. Needing more presses than there are entries means the menu
        // does not move as expected.
        for (int n = 0, at; (at = ((Integer) get(c, "menuIndex")).intValue()) != target; n++) {
            if (n == actions.length) {
                fail("entry " + action + " not reached on screen " + c.screen + ", at " + at);
            }
            press(c, c.getKeyCode(at < target ? Canvas.DOWN : Canvas.UP));
        }
        press(c, FIRE);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = field(o.getClass(), name);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class type, String name) throws Exception {
        // Walks up to the superclasses, so fields declared in a base class are found. A field
        // declared lower down hides one of the same name above it.
        for (Class k = type; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                // Lets tests read and write private fields.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
