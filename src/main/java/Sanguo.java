/*
 * Serves as the MIDlet entry point. On the first start it runs a launch-count trial check, then
 * lazily builds the display and game canvas and shows the canvas. Both pausing and resuming
 * repaint the screen when screenState is 100.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Sanguo extends MIDlet {

    Display display = null;
    GameCanvas gameCanvas;
    /**
     * Static and set only after a passing check, so later startApp calls on resume skip the trial
     * check.
     */
    private static boolean isMasTrialStarted = false;

    public Sanguo() {
    }

    protected void startApp() throws MIDletStateChangeException {
        // The trial check runs once; an expired trial stops the launch here.
        if (!Sanguo.isMasTrialStarted) {
            if (TrialOnLaunches.expirationOnLaunches(this)) return;
            Sanguo.isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        startGame();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }

    public final void pauseApp() {
        if (gameCanvas.screenState == 100) {
            gameCanvas.paintScreen();
            gameCanvas.screenState = 100;
            gameCanvas.dialogChoice = 0;
        }
    }

    public final void startGame() throws MIDletStateChangeException {
        // The null check creates the canvas once, so resuming after a pause reuses the same canvas
        // and its state.
        if (display == null) {
            display = Display.getDisplay(this);
            gameCanvas = new GameCanvas(this);
        }
        display.setCurrent(gameCanvas);
        // After painting, screenState is set back to 100 and dialogChoice reset to 0, the same
        // steps pauseApp takes.
        if (gameCanvas.screenState == 100) {
            gameCanvas.paintScreen();
            gameCanvas.screenState = 100;
            gameCanvas.dialogChoice = 0;
        }
    }
}
