/*
 * Checks FrameIndex against frame offsets found by Mp3Frames, which parses the test song's frames
 * on its own. FrameIndex keeps a table per second and tenth of a second, whose column 0 is a
 * frame's byte offset and column 1 is its time in milliseconds. The tests cover that table, the
 * shift caused by an ID3 tag, reads that return only a few bytes, MPEG-2 Layer II frames, and
 * streams that must be reported invalid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class FrameIndexTest {

    static byte[] song() throws Exception {
        return Files.readAllBytes(Paths.get(FrameIndexTest.class.getResource("/song.mp3").toURI()));
    }

    private static FrameIndex index(byte[] data) {
        return new FrameIndex(new ByteArrayInputStream(data));
    }

    @Test
    public void tableHoldsTheFrameStartingAtOrAfterEachTenth() throws Exception {
        byte[] song = song();
        // These are the expected frame offsets, computed apart from FrameIndex.
        List<Integer> frames = Mp3Frames.offsets(song, 0);
        FrameIndex index = index(song);
        assertTrue(index.isValid());
        // 396 frames of 1152 samples less the 1105 of the encoder delay: 10.32 s, 11 seconds
        assertEquals(11, index.table.length);
        for (int second = 0; second < 10; second++) {
            for (int tenth = 0; tenth < 10; tenth++) {
                int target = second * 1000 + tenth * 100;
                int ms = index.table[second][tenth][1];
                // One frame lasts 1152 / 44.1 = 26.1 ms, so the first frame starting at or after
                // the target starts less than 27 ms after it.
                assertTrue(target + " at " + ms, ms >= target && ms < target + 27);
                // Turns the stored time back into a frame number, adding the encoder delay: 1000
                // ms gives (44100 + 1105) / 1152 = 39.2, which is frame 39.
                int frame = (int) ((ms * 44100L / 1000 + 1105) / 1152);
                assertEquals((int) frames.get(frame), index.table[second][tenth][0]);
            }
        }
        // The song lasts 10.32 s, so no frame starts at or after 10.4 s, and the test expects -1
        // in that slot.
        assertEquals(-1, index.table[10][4][0]);
        // The test expects getOffsetAhead(5, 30) to land on the entry for 10.0 s.
        assertEquals(index.table[10][0][0], index.getOffsetAhead(5, 30));
        // The test expects 2999 ms to give the time stored for 2.0 s.
        assertEquals(index.table[2][0][1], index.offsetAtMillis(2999));
    }

    @Test
    public void anId3TagShiftsTheOffsetsAlsoWhenTheStreamGivesFewBytesAtATime() throws Exception {
        ByteArrayOutputStream tagged = new ByteArrayOutputStream();
        // syncsafe size 00 00 01 00: 128 bytes after the 10-byte header
        tagged.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 1, 0});
        tagged.write(new byte[128]);
        tagged.write(song());
        // The tag adds its 10-byte header and 128 bytes of body, so every offset moves by 138.
        assertEquals(index(song()).getOffset(3, 4) + 138, index(tagged.toByteArray()).getOffset(3, 4));
        // The stream returns at most 4 bytes per read, so the tag and the frame headers must be
        // put together over several reads.
        FrameIndex fourAtATime = new FrameIndex(new FilterInputStream(new ByteArrayInputStream(tagged.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 4));
            }
        });
        assertEquals(index(song()).getOffset(3, 4) + 138, fourAtATime.getOffset(3, 4));
    }

    @Test
    public void mpeg2LayerIIFramesAreReadWhole() throws Exception {
        // MPEG-2 Layer II, 64 kbps, 22050 Hz, mono, no CRC: 144 * 64000 / 22050 = 417 bytes
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF5;
        frame[2] = (byte) 0x80;
        frame[3] = (byte) 0xC0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < 30; i++) {
            stream.write(frame);
        }
        FrameIndex index = index(stream.toByteArray());
        assertTrue(index.isValid());
        // 1 s is 22050 samples: frame 21 is the first to start there, at 21 * 1152 - 1105
        assertEquals(21 * 417, index.getOffset(1, 0));
    }

    @Test
    public void streamsWithoutEnoughAudioAreInvalid() throws Exception {
        assertFalse(index("This is a text file, not an MP3.\n".getBytes()).isValid());
        assertFalse(index(new byte[0]).isValid());
        // more than a tenth of the frames preceded by junk
        byte[] song = song();
        ByteArrayOutputStream junky = new ByteArrayOutputStream();
        List<Integer> frames = Mp3Frames.offsets(song, 0);
        // The song is copied frame by frame, leaving out the last frame, and 3 junk bytes go
        // before every fifth frame (i % 5 == 1), which is 20% of the frames.
        for (int i = 0; i < frames.size() - 1; i++) {
            if (i % 5 == 1) {
                junky.write(new byte[] {1, 2, 3});
            }
            junky.write(song, frames.get(i), frames.get(i + 1) - frames.get(i));
        }
        assertFalse(index(junky.toByteArray()).isValid());
        // 43.5 minutes, over the 100000 frames held
        ByteArrayOutputStream tooLong = new ByteArrayOutputStream();
        // 253 copies of 396 frames make 100188 frames.
        for (int i = 0; i < 253; i++) {
            tooLong.write(song);
        }
        assertFalse(index(tooLong.toByteArray()).isValid());
    }
}
