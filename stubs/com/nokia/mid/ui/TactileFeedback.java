/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.TactileFeedback (the phone's vibration motor),
 * which no registry serves. Only the members that RangeCanvas and FineTuneCanvas call. There is no
 * motor here, so it reports touch feedback as unsupported and gives none.
 */
package com.nokia.mid.ui;

public class TactileFeedback {

    public TactileFeedback() {
    }

    public boolean isTouchFeedbackSupported() {
        return false;
    }

    public void directFeedback(int style) {
    }
}
