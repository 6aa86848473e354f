/*
 * Starts the game as a MIDlet: the first startApp builds one GameCanvas, shows it and runs it on
 * its own thread, and a pause is passed to the canvas.
 */
package st;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class STA extends MIDlet {
    public static STA instance;
    public static Object context;
    public static String appId = "";
    public static String appKey = "";
    private GameCanvas canvas;

    protected void startApp() {
        // Only the first start builds the canvas and publishes this MIDlet through the static
        // fields.
        if (canvas == null) {
            instance = this;
            context = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
            return;
        }
        // Resuming after a pause only shows the existing canvas again, and no second thread
        // starts.
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
