package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds a seek table mapping MP3 frame offsets to timestamps at 100ms intervals.
 */
public final class FrameIndex {
  public int[][][] table; // [second][tenth][0=offset, 1=timestamp_ms]
  /**
   * Holds at most 100000 frames; one more raises an index exception, which the outer catch turns
   * into an invalid index. frameCount then stays at the frames stored.
   */
  private int[] frameOffsets = new int[100000]; // byte offsets of each frame
  private int frameCount = 0;
  private int samplesPerFrame;
  private int sampleRate;
  private int baseOffset = -1105; // initial sample offset
  private boolean invalid;

  /**
   * Scans the MP3 stream and builds a frame position index.
   */
  private void scanFrames(InputStream in) {
    try {
      invalid = true;
      Mp3Reader reader = new Mp3Reader(in);
      FrameHeader header = reader.nextFrame();
      if (header == null) return;

      invalid = false;
      sampleRate = header.getSampleRate();
      samplesPerFrame = header.getSamplesPerFrame();

      int position = 0;
      // Offsets count from the file start, past the ID3 tag.
      position += reader.id3Size();
      int invalidCount = 0;
      try {
        do {
          position += reader.headerLength();
          frameOffsets[frameCount] = position;
          frameCount++;
          position += reader.frameSize();
          header = reader.nextFrame();
          // Each frame followed by header bytes adds to invalidCount.
          if (reader.headerLength() > 0) {
            invalidCount++;
          }
        } while (header != null);
      } catch (IOException e) {
        // End of stream reached
      }

      // Validate frame count
      if (frameCount > 1) {
        // Allows up to 100, and at most a tenth of the frames, e.g. 500 frames allow 50.
        if (invalidCount <= 100 && invalidCount <= frameCount / 10) {
          return; // valid
        }
        invalid = true;
      } else if (reader.headerLength() > 0 && !reader.isAudioFrame()) {
        invalid = true;
      }
    } catch (Exception e) {
      invalid = true;
    }
  }

  /**
   * Builds the seek table from the scanned frame offsets.
   */
  private void buildIndex() {
    if (frameCount <= 0) return;

    // e.g. 1000 frames of 1152 samples at 44100 Hz: 1152000 - 1105 = 1150895, rounded up to 27
    // entries.
    int totalSamples = baseOffset + frameCount * samplesPerFrame;
    int entries = totalSamples / sampleRate;
    if (totalSamples % sampleRate > 0) entries++;

    table = new int[entries][10][2]; // 10 sub-entries per second

    for (int sec = 0; sec < entries; sec++) {
      for (int sub = 0; sub < 10; sub++) {
        // Target sample position: (sec*10 + sub) * sampleRate / 10
        int targetSample = (sec * 10 + sub) * sampleRate / 10;
        // Picks the first frame starting at or after the target, e.g. target 0: 1105 / 1152 rounds
        // up to frame 1.
        int frameIdx = (targetSample - baseOffset) / samplesPerFrame;
        if ((targetSample - baseOffset) % samplesPerFrame > 0) {
          frameIdx++;
        }
        // Compute actual timestamp at that frame
        int exactSample = baseOffset + frameIdx * samplesPerFrame;
        // Widened to long before scaling and rounded up to whole ms, e.g. frame 1 at 44100 Hz
        // starts at sample 47, giving 2 ms.
        int timeMs = (int) (exactSample * 1000L / sampleRate);
        if ((long) exactSample * 1000L % sampleRate > 0L) {
          timeMs++;
        }
        if (frameIdx < frameCount) {
          table[sec][sub][0] = frameOffsets[frameIdx];
          table[sec][sub][1] = timeMs;
        } else {
          // Tenths past the last frame are marked -1.
          table[sec][sub][0] = -1;
          table[sec][sub][1] = -1;
        }
      }
    }
  }

  /**
   * Constructs a FrameIndex by scanning the MP3 input stream.
   */
  public FrameIndex(InputStream in) {
    // Stays -1 when no frame is found; buildIndex then returns before dividing by it.
    sampleRate = -1;
    scanFrames(in);
    buildIndex();
    frameOffsets = null; // free memory
  }

  /**
   * Returns the exact timestamp (ms) of the first entry in the given second.
   */
  public final long offsetAtMillis(long millis) {
    // Truncates to whole seconds; millis must fall within the table.
    return table[(int) (millis / 1000L)][0][1];
  }

  /**
   * Returns the file offset for index [second][tenth][0].
   */
  public final long getOffset(int second, int tenth) {
    return table[second][tenth][0];
  }

  /**
   * Returns the file offset at (second + delta) in the index, clamped to last entry.
   */
  public final long getOffsetAhead(int second, int delta) {
    if (second + delta >= table.length) {
      return table[table.length - 1][0][0];
    }
    return table[second + delta][0][0];
  }

  /**
   * Returns whether the index was successfully built (no fatal errors).
   */
  public final boolean isValid() {
    return !invalid;
  }
}
