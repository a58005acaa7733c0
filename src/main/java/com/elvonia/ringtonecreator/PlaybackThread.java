package com.elvonia.ringtonecreator;

/**
 * Polls the player every 200 ms and pushes its media time into the canvas labels. It waits on
 * itself while the player is stopped, and applyPlayback and requestStop wake it with notify.
 */
public final class PlaybackThread extends Thread {
    private RangeCanvas canvas;
    private boolean stopRequested;

    protected PlaybackThread(RangeCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        while (!this.stopRequested) {
            try {
                // Ends once the canvas has released its player.
                if (this.canvas.getPlayer() == null) {
                    return;
                }

                // Checked under the lock that applyPlayback and requestStop notify on, so that
                // neither wakeup comes between the check and the wait.
                synchronized (this) {
                    if (!this.stopRequested && !this.canvas.getPlayer().isStarted()) {
                        wait();
                    }
                }

                // Stop is checked again after waking, since the request may have arrived
                // during the wait.
                if (this.stopRequested) {
                    return;
                }

                long ms = this.canvas.getPlayer().getMediaTime();

                // A zero media time leaves the labels unchanged.
                if (ms != 0) {
                    this.canvas.updateStartLabel(ms);
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }

            try {
                Thread.sleep(200);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    public final synchronized void requestStop() {
        // Any call requests a stop and wakes a waiting thread.
        this.stopRequested = true;
        notify();
    }
}
