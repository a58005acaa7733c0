package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: reads the test song's kind of frames (MPEG-1 Layer III, 44.1 kHz, mono, with CRC)
 * on its own, to check what the program wrote.
 */
public final class Mp3Frames {

    private static final int[] KBITS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private Mp3Frames() {
    }

    /** Where each frame starts, from the first byte on. */
    public static List<Integer> offsets(byte[] data, int from) {
        List<Integer> offsets = new ArrayList<Integer>();
        int pos = from;
        while (pos + 4 <= data.length && (data[pos] & 0xFF) == 0xFF && (data[pos + 1] & 0xE0) == 0xE0) {
            offsets.add(pos);
            pos += 144000 * KBITS[data[pos + 2] >> 4 & 0x0F] / 44100 + (data[pos + 2] >> 1 & 1);
        }
        return offsets;
    }

    /** global_gain of the frame's first granule: side-info bits 39 to 46, after header and CRC. */
    public static int gain(byte[] data, int frame) {
        int bit = (frame + 6) * 8 + 39;
        int word = (data[bit / 8] & 0xFF) << 8 | data[bit / 8 + 1] & 0xFF;
        return word >> 8 - bit % 8 & 0xFF;
    }

    /** Whether the CRC-16 over header bytes 2 and 3 and the 17 side-info bytes matches. */
    public static boolean crcHolds(byte[] data, int frame) {
        int crc = 0xFFFF;
        for (int i = 2; i < 23; i++) {
            if (i == 4) {
                i = 6;
            }
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = ((crc >> 15) ^ (data[frame + i] >> bit)) % 2 != 0;
                crc = (crc << 1) & 0xFFFF ^ (top ? 0x8005 : 0);
            }
        }
        return crc == ((data[frame + 4] & 0xFF) << 8 | data[frame + 5] & 0xFF);
    }
}
