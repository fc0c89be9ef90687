import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;

/** The trial stays in force: once its launches are used up, a start shows the trial-over screen. */
class TrialTest extends GameHarness {

    @Test
    void theStartAfterTheLastLaunchShowsTheTrialOverScreenAndNoGame() throws Exception {
        prepare();
        // the store as the trial's ten counted launches have left it
        RecordStore rs = RecordStore.openRecordStore("trial_launches", true);
        rs.addRecord(new byte[] {0, 10}, 0, 2);
        rs.closeRecordStore();
        launch();
        assertTrue(display.getCurrent() instanceof Form, "trial-over screen");
        assertFalse(display.getCurrent() instanceof GameCanvas);
        assertEquals(null, ((Sanguo) midlet).gameCanvas, "no game was created");
        rs = RecordStore.openRecordStore("trial_launches", false);
        assertEquals(10, rs.getRecord(1)[1], "a refused start counts nothing");
        rs.closeRecordStore();
    }
}
