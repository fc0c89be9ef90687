/*
 * Stand-in for the trial library's TrialOnLaunches (com.fourthpass.billing.midp), which no
 * registry serves. The trial stays in force: each launch is counted in a RecordStore of this
 * class's own, and once LAUNCHES launches are used up the start is refused with a "trial over"
 * screen. Nothing passes it.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    /** Launches the trial allows. */
    static final int LAUNCHES = 10;
    static final String STORE = "trial_launches";

    private static boolean counted = false;
    private static boolean checked = false;

    /**
     * Returns true, with the trial-over screen on the midlet's display, when the trial's launches
     * are used up; otherwise counts this launch and returns false.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        if (checked) {
            return false;
        }
        int used = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                byte[] b = rs.getRecord(1);
                used = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
            }
            if (used < LAUNCHES) {
                byte[] b = {(byte) ((used + 1) >> 8), (byte) (used + 1)};
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, b, 0, 2);
                } else {
                    rs.addRecord(b, 0, 2);
                }
                counted = true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A store that can't be read or written can't count: the trial counts as used up.
            used = LAUNCHES;
        }
        if (used >= LAUNCHES) {
            Form over = new Form("Trial over");
            over.append("The trial of " + LAUNCHES + " launches has ended.");
            Display.getDisplay(midlet).setCurrent(over);
            return true;
        }
        return false;
    }

    /** Marks this run as checked, so a resume counts no new launch; only a counted run is. */
    public static void setIsCheckedExpiration() {
        checked = counted;
    }
}
