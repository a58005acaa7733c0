package unnamed;

/**
 * Parsed MP3 frame header with bit-field extraction and frame size calculation.
 */
public final class FrameHeader {

  // Sample rate table: [version][index] -> Hz
  private static int[][] SAMPLE_RATES = {
    {22050, 24000, 16000, 1}, // MPEG-2
    {44100, 48000, 32000, 1}, // MPEG-1
    {11025, 12000, 8000, 1}   // MPEG-2.5
  };

  // Bitrate table: [version][layer][index] -> bps
  private static int[][][] BITRATES = {
    { // MPEG-2
      {0, 32000, 48000, 56000, 64000, 80000, 96000, 112000,
       128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
      {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000,
       64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
      {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000,
       64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}
    },
    { // MPEG-1
      {0, 32000, 64000, 96000, 128000, 160000, 192000, 224000,
       256000, 288000, 320000, 352000, 384000, 416000, 448000, 0},
      {0, 32000, 48000, 56000, 64000, 80000, 96000, 112000,
       128000, 160000, 192000, 224000, 256000, 320000, 384000, 0},
      {0, 32000, 40000, 48000, 56000, 64000, 80000, 96000,
       112000, 128000, 160000, 192000, 224000, 256000, 320000, 0}
    },
    { // MPEG-2.5
      {0, 32000, 48000, 56000, 64000, 80000, 96000, 112000,
       128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
      {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000,
       64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
      {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000,
       64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}
    }
  };

  // Samples per frame: [version][layer]
  private static final int[][] SAMPLES_PER_FRAME = {
    {-1, 384, 1152, 576},
    {-1, 384, 1152, 1152},
    {-1, 384, 1152, 576}
  };

  // Header field storage
  private int layer;
  private int protection;
  private int bitrateIndex;
  private int padding;
  private int version;
  private int sampleRateIndex;
  private int headerMask; // sync, version and sample rate bits of the last header
  private int frameLength;
  private boolean lastChannelFlag; // whether the last header was mono (channel mode 3)
  private boolean firstHeader = true;

  FrameHeader() {}

  /**
   * Parses a 32-bit MP3 header word (first header byte in the top bits).
   * Returns false if invalid or doesn't match the previous header's params.
   */
  final boolean parseHeader(int word) {
    // Check sync word
    if ((word & ~0x1FFFFF) != 0xFFE00000) {
      return false;
    }
    // Check sample rate index (reserved)
    if ((word >>> 10 & 0x03) == 3) {
      // Index 3 is reserved, so column 3 of SAMPLE_RATES is never read.
      return false;
    }
    // Check layer (must be 1-3)
    if ((word >>> 17 & 0x03) == 0) {
      return false;
    }
    // Check version (reserved)
    if ((word >>> 19 & 0x03) == 1) {
      return false;
    }

    // Version and sample-rate index are set only once; later headers must match them through
    // headerMask.
    if (firstHeader) {
      // Extract version and sample rate from first header
      version = word >>> 19 & 0x1;
      // Bits 19-20: 11 gives 1 (MPEG-1), 10 gives 0 (MPEG-2), 00 gives 2 (MPEG-2.5), matching the
      // table rows.
      if ((word >>> 20 & 0x1) == 0) {
        version = 2;
      }
      sampleRateIndex = word >>> 10 & 0x3;
      firstHeader = false;
    } else {
      // Validate against previous header
      if ((word & ~0x7F3FF) != headerMask) {
        return false;
      }
      // Channel mode 3 (mono) must agree with the previous header, since the side-info size
      // depends on it.
      if ((word & 0xC0) == 192 != lastChannelFlag) {
        return false;
      }
    }

    // Parse all fields
    layer = 4 - (word >>> 17) & 0x3;
    protection = word >>> 16 & 0x1;
    bitrateIndex = word >>> 12 & 0xF;
    padding = word >>> 9 & 0x1;
    lastChannelFlag = (word & 0xC0) == 192;
    // Keeps bits 10-11 and 19-31 (sync, version, sample rate); layer, bitrate, padding and the
    // rest may change between frames.
    headerMask = word & ~0x7F3FF;

    // Calculate frame length
    if (layer == 1) {
      frameLength = 12 * BITRATES[version][0][bitrateIndex]
          / SAMPLE_RATES[version][sampleRateIndex];
      if (padding != 0) {
        frameLength++;
      }
      frameLength <<= 2;
    } else {
      // e.g. MPEG-1 Layer III at 128000 bps and 44100 Hz: 144 * 128000 / 44100 = 417 bytes, 418
      // when padded.
      frameLength = 144 * BITRATES[version][layer - 1][bitrateIndex]
          / SAMPLE_RATES[version][sampleRateIndex];
      // MPEG-2 and 2.5 Layer III frames hold 576 samples, half of Layer II's 1152.
      if ((version == 0 || version == 2) && layer == 3) {
        frameLength >>= 1;
      }
      if (padding != 0) {
        frameLength++;
      }
    }

    // Minus 4 for header, minus 2 for CRC when the protection bit is 0
    frameLength -= 4;
    // The result is the frame body after header and CRC, e.g. 417 - 4 - 2 = 411 with a CRC.
    // Bitrate index 0 or 15 maps to 0 bps and leaves a length of 0 or less.
    frameLength -= protection != 0 ? 0 : 2;

    return true;
  }

  public final int getFrameLength() {
    return frameLength;
  }

  public final int getSampleRate() {
    return SAMPLE_RATES[version][sampleRateIndex];
  }

  public final int getProtection() {
    return protection;
  }

  public final int getSamplesPerFrame() {
    // layer is 1..3 here, so column 0 is never used; Layer III gives 1152 for MPEG-1 and 576
    // otherwise.
    return SAMPLES_PER_FRAME[version][layer];
  }
}
