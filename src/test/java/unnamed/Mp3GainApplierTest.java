/*
 * Checks Mp3GainApplier on the test song by reading each frame's global_gain and CRC back through
 * Mp3Frames. The output must keep the song's length. applyGain adds a fixed amount to every frame,
 * clamping the result to 0..255. applyGainRange fades in over the first frames and out over the
 * last, and must leave the frames in between unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class Mp3GainApplierTest {

    /**
     * Runs applyGain from a byte array into memory and returns the bytes that were written.
     */
    private static byte[] gain(byte[] data, int gain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Mp3GainApplier().applyGain(new ByteArrayInputStream(data), out, gain);
        return out.toByteArray();
    }

    @Test
    public void gainIsAddedToEveryFrameClampedAndTheCrcRewritten() throws Exception {
        byte[] song = FrameIndexTest.song();
        byte[] louder = gain(song, 6);
        assertEquals(song.length, louder.length);
        for (int frame : Mp3Frames.offsets(song, 0)) {
            assertEquals(Mp3Frames.gain(song, frame) + 6, Mp3Frames.gain(louder, frame));
            // The gain is part of the bytes the CRC covers, so each changed frame must carry a
            // newly computed CRC.
            assertTrue(Mp3Frames.crcHolds(louder, frame));
        }
        int first = Mp3Frames.gain(song, 0);
        // Adding one more than the headroom would give 256, which is clamped to 255; the next line
        // goes to -1, which is clamped to 0.
        assertEquals(255, Mp3Frames.gain(gain(song, 255 - first + 1), 0));
        assertEquals(0, Mp3Frames.gain(gain(song, -first - 1), 0));
        // a global_gain of 0 stays 0
        assertEquals(0, Mp3Frames.gain(gain(gain(song, -first), 6), 0));
        // out of range: nothing is written
        assertEquals(0, gain(song, 256).length);
    }

    @Test
    public void rangeRampsUpOverTheFirstAndDownOverTheLastFrames() throws Exception {
        byte[] song = FrameIndexTest.song();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 1 s in and 2 s out: 39 and 77 frames of 1152 samples at 44100 Hz
        new Mp3GainApplier().applyGainRange(new ByteArrayInputStream(song), out, 1, 2);
        byte[] faded = out.toByteArray();
        assertEquals(song.length, faded.length);
        List<Integer> frames = Mp3Frames.offsets(song, 0);
        // change[i] is how far the fade moved frame i's global_gain.
        int n = frames.size();
        int[] change = new int[n];
        for (int i = 0; i < n; i++) {
            change[i] = Mp3Frames.gain(faded, frames.get(i)) - Mp3Frames.gain(song, frames.get(i));
            assertTrue(Mp3Frames.crcHolds(faded, frames.get(i)));
        }
        // 4 * log2(1/4096) = -48 at the edges, rising to 0 inside
        assertEquals(-48, change[0]);
        assertEquals(-48, change[n - 1]);
        assertEquals(-5, change[19]);
        assertEquals(-1, change[38]);
        // The fade-in covers frames 0 to 38, so frame 39 is the first one left unchanged.
        assertEquals(0, change[39]);
        // The fade-out covers the last 77 frames, from n - 77 to n - 1, so frame n - 78 stays
        // unchanged.
        assertEquals(0, change[n - 78]);
        assertEquals(-1, change[n - 77]);
        // The fade-in rises steadily and the fade-out below falls steadily.
        for (int i = 1; i < 39; i++) {
            assertTrue(change[i] >= change[i - 1]);
        }
        for (int i = n - 76; i < n; i++) {
            assertTrue(change[i] <= change[i - 1]);
        }
    }
}
