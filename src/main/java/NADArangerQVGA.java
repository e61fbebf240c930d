import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet.
 * <P>Manages top-level application objects:
 * <BR> - MainCanvas: the canvas shown on the display
 * <BR> - Thread: runs MainCanvas.run()
 */
public class NADArangerQVGA extends MIDlet {

    Thread thread = null;
    MainCanvas canvas = null;
    boolean started = false;

    public NADArangerQVGA() {
        canvas = new MainCanvas(this);
        thread = new Thread(canvas);
    }

    public void startApp() {

        Display.getDisplay(this).setCurrent(canvas);
        // The thread is started only once; later resumes restart the canvas
        if( started ) {
            canvas.restart();
        } else {
            // Starting a Thread a second time throws IllegalThreadStateException, which is why the
            // started flag exists.
            thread.start();
            started = true;
        }
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean arg) {
        // Runs whatever arg holds, so every destroy calls save, while pause does not.
        canvas.save();
    }

}
