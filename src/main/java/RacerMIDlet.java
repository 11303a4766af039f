import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows a RacerCanvas and starts its loop, then passes pause and destroy on.
 */
public class RacerMIDlet extends MIDlet {

    RacerCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause. Only the first call builds and starts the canvas;
        // later calls resume it.
        if (canvas == null) {
            canvas = new RacerCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start(this);
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // This only ends the frame loop.
        canvas.stop();
    }
}
