/*
 * Stand-in for the phone's JSR-135 MP3 player, for a phone with no sound: it plays nothing, but
 * follows JSR-135's states, runs its media time with the clock while started, ends at the media's
 * duration (from the first MPEG audio frame header's bitrate and the data's length) with
 * END_OF_MEDIA, and is its own VolumeControl.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

final class SilentPlayer implements Player, VolumeControl, Runnable {

    /** Layer III bitrates in kbit/s by bitrate index: MPEG-1, then MPEG-2 and 2.5. */
    private static final int[][] BITRATES = {
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}
    };

    private final String contentType;
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    /** Media time in microseconds at startedAt. */
    private long mediaTime;
    /** Clock time in milliseconds when the player started or was last moved while started. */
    private long startedAt;
    private int level = 100;
    private boolean muted;

    SilentPlayer(byte[] media, String contentType) {
        this.contentType = contentType;
        this.duration = durationOf(media);
    }

    /**
     * Microseconds that the data lasts at the bitrate of its first frame header, or TIME_UNKNOWN
     * where no header is found.
     */
    private static long durationOf(byte[] media) {
        for (int i = 0; i + 2 < media.length; i++) {
            if ((media[i] & 0xFF) == 0xFF && (media[i + 1] & 0xE0) == 0xE0) {
                int version = media[i + 1] >> 3 & 0x03;
                int bitrate = BITRATES[version == 3 ? 0 : 1][media[i + 2] >> 4 & 0x0F];
                if (version != 1 && bitrate != 0) {
                    return media.length * 8000L / bitrate;
                }
            }
        }
        return TIME_UNKNOWN;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            if (mediaTime >= duration) {
                mediaTime = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            new Thread(this).start();
        }
        fire(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkOpen();
            if (state != STARTED) {
                return;
            }
            mediaTime = getMediaTime();
            state = PREFETCHED;
            notifyAll();
        }
        fire(PlayerListener.STOPPED, new Long(mediaTime));
    }

    public void deallocate() {
        try {
            stop();
        } catch (MediaException e) {
        }
        synchronized (this) {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            notifyAll();
        }
        fire(PlayerListener.CLOSED, null);
    }

    /**
     * A negative time counts as 0, one past the duration as the duration.
     */
    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player is unrealized");
        }
        mediaTime = Math.min(Math.max(now, 0), duration);
        startedAt = System.currentTimeMillis();
        notifyAll();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        if (state == CLOSED) {
            return TIME_UNKNOWN;
        }
        if (state != STARTED) {
            return mediaTime;
        }
        return Math.min(mediaTime + (System.currentTimeMillis() - startedAt) * 1000, duration);
    }

    /**
     * Runs while the player is started and ends it with END_OF_MEDIA at the duration.
     */
    public void run() {
        synchronized (this) {
            while (state == STARTED && getMediaTime() < duration) {
                try {
                    wait(Math.max(1, (duration - getMediaTime()) / 1000));
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (state != STARTED) {
                return;
            }
            mediaTime = duration;
            state = PREFETCHED;
        }
        fire(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    private void fire(String event, Object data) {
        PlayerListener[] current;
        synchronized (listeners) {
            current = new PlayerListener[listeners.size()];
            listeners.copyInto(current);
        }
        for (int i = 0; i < current.length; i++) {
            current[i].playerUpdate(this, event, data);
        }
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return type.endsWith("VolumeControl") ? this : null;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int level) {
        this.level = Math.min(Math.max(level, 0), 100);
        return this.level;
    }

    public int getLevel() {
        return level;
    }
}
