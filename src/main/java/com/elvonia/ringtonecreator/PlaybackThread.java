package com.elvonia.ringtonecreator;

/**
 * Polls the player every 200 ms and pushes its media time into the canvas labels. It waits on
 * itself while the player is stopped, and applyPlayback wakes it with notify.
 */
public final class PlaybackThread extends Thread {
    private RangeCanvas canvas;
    private boolean stopRequested;

    protected PlaybackThread(RangeCanvas ml) {
        this.canvas = ml;
    }

    public final void run() {
        while (!this.stopRequested) {
            try {
                // Ends once the canvas has released its player.
                if (RangeCanvas.getPlayer(this.canvas) == null) {
                    return;
                }

                if (!RangeCanvas.getPlayer(this.canvas).isStarted()) {
                    synchronized (this) {
                        wait();
                    }

                    // Stop is checked again after waking, since the request may have arrived
                    // during the wait.
                    if (this.stopRequested) {
                        return;
                    }
                }

                long ms = RangeCanvas.getPlayer(this.canvas).getMediaTime();

                // A zero media time leaves the labels unchanged.
                if (ms != 0) {
                    RangeCanvas.updateStartSeconds(this.canvas, ms);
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

    public final void requestStop(boolean stop) {
        // The argument is ignored, and any call requests a stop.
        this.stopRequested = true;
    }
}
