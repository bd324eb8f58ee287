import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Creates the game canvas and forwards the MIDlet
 * lifecycle calls to it.
 */
public class BarfiMIDlet extends MIDlet {

    /** The root render/input surface of the program. */
    private BaseCanvas canvas;


    /** First entry: build the canvas and switch the display to it; later entries resume it. */
    public void startApp() {
        // startApp runs again after every pauseApp, so the canvas is built and made current only
        // on the first call; later calls resume the same canvas.
        if (canvas == null) {
            canvas = new RunnerCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }


    /** Called by the platform before termination; forwards the shutdown to the canvas. */
    public void destroyApp(boolean unconditional) {
        canvas.shutdown(3);
    }


    /** Called by the platform when the MIDlet is backgrounded. */
    public void pauseApp() {
        canvas.hideNotify();
    }
}
