/*
 * Drives phone vibration in 500 ms pulses, one per pulse call. pulsesLeft chooses the mode: a
 * negative value vibrates continuously, a positive value counts down, and zero stops the motor
 * once. attach must come before pulse.
 */
package unnamed;

import BRANOVIA.MainMidlet;

import javax.microedition.lcdui.Display;

public final class VibrationController {

    private Display display;

    protected int pulsesLeft = 0;

    private boolean vibrating;

    /**
     * The Display comes from the static MainMidlet instance, which must exist by then.
     */
    public final void attach() {
        display = Display.getDisplay(MainMidlet.instance);
        vibrating = false;
    }

    public final void detach() {
        display = null;
    }

    public final void pulse() {
        // A negative pulsesLeft is never changed here, so vibration goes on until another caller
        // sets the count to 0 or more.
        if(pulsesLeft < 0) {    // Continuous
            vibrating = true;
            display.vibrate(500);
        } else {
            if(pulsesLeft == 0) {
                // The vibrating flag makes the stop call happen only once, not on every idle
                // pulse.
                if(vibrating) {
                    vibrating = false;
                    display.vibrate(0);
                }
            } else {
                display.vibrate(500);
                pulsesLeft--;
                vibrating = true;
            }
        }
    }


}
