package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adjusts MP3 gain by rewriting the global_gain fields in the bitstream.
 * Gain ramps start from a floor factor of 1/4096 (0.000244).
 */
public final class Mp3GainApplier {

  // Bit masks for writing bytes across bit boundaries
  private static final byte[] bitMasksLeft =
      {(byte) 0x00, (byte) 0x80, (byte) 0xc0, (byte) 0xe0, (byte) 0xf0, (byte) 0xf8, (byte) 0xfc, (byte) 0xfe};
  /**
   * Indexed by bitPos: bitMasksLeft keeps the bitPos high bits of the first byte and bitMasksRight
   * keeps the 8 - bitPos low bits of the second, so only the 8 written bits change.
   */
  private static final byte[] bitMasksRight =
      {(byte) 0xff, (byte) 0x7f, (byte) 0x3f, (byte) 0x1f, (byte) 0x0f, (byte) 0x07, (byte) 0x03, (byte) 0x01};

  private byte[] frameBuffer;
  private int bitPos;
  private int bytePos;

  // Pre-computed decay factor: 1.0 / 4096.0
  private float decayFactor = 1.0F / 4096.0F;

  /**
   * Adjusts a frame's side info bytes by adding the gain value.
   */
  private void adjustFrame(byte[] frame, int gain) {
    // Zero means no change, so the frame, including its CRC, stays byte for byte as read.
    if (gain == 0) return;

    int bitrateIdx = frame[2] >>> 4 & 0x0F;
    if (bitrateIdx == 0) {
      // Bitrate index 0 marks free format, whose frame length the header does not give.
      throw new IllegalArgumentException("free format mp3 is not currently supported");
    }

    // Protection bit 0 means a 16-bit CRC follows the header; 1 means there is none.
    int crcProtected = frame[1] & 0x01;
    // Version field 3 is MPEG-1; any other value takes the MPEG-2/2.5 side-info layout below.
    int version = frame[1] >>> 3 & 0x03;
    int channelMode = frame[3] >>> 6 & 0x03;
    int numChannels = channelMode == 3 ? 1 : 2;

    frameBuffer = frame;
    bytePos = 0;
    bitPos = 0;
    skipBits(32); // frame header (4 bytes)
    if (crcProtected == 0) skipBits(16); // CRC (2 bytes)

    if (version == 3) {
      // MPEG-1
      skipBits(9); // main_data_begin

      // Skip private bits and scfsi
      if (channelMode == 3) {
        skipBits(5);
      } else {
        skipBits(3);
      }
      // scfsi takes 4 bits per channel.
      skipBits(numChannels << 2);

      // Adjust global_gain in each granule
      for (int gr = 0; gr < 2; gr++) {
        for (int ch = 0; ch < numChannels; ch++) {
          skipBits(21); // part2_3_length (12), big_values (9)
          // peekByte reads global_gain without moving the cursor.
          int gainByte = peekByte();
          // A global_gain of 0 stays 0; any other value is clamped to 0..255 after adding gain,
          // e.g. 250 + 10 gives 255.
          if (gainByte != 0) {
            gainByte += gain;
            if (gainByte > 255) gainByte = 255;
            else if (gainByte < 0) gainByte = 0;
          }
          // writeBits does not advance the cursor either, so the next skip also covers these 8
          // bits.
          writeBits(gainByte);
          // 8 global_gain bits plus the 30 remaining bits of the 59-bit MPEG-1 granule side info.
          skipBits(38); // rest of granule_channel
        }
      }

      // Bit set means the frame has no CRC to update.
      if (crcProtected != 0) return;

      // Update CRC
      if (numChannels != 1) {
        // The CRC covers bytes 6 up to len: 32 bytes of stereo side info end at 38, 17 bytes of
        // mono at 23.
        writeCrc(38, frame);
      } else {
        writeCrc(23, frame);
      }
    } else {
      // MPEG-2/2.5
      skipBits(8); // main_data_begin

      // Skip private bits
      if (channelMode == 3) {
        skipBits(1);
      } else {
        skipBits(2);
      }

      // Adjust global_gain
      for (int ch = 0; ch < numChannels; ch++) {
        skipBits(21); // part2_3_length (12), big_values (9)
        int gainByte = peekByte();
        if (gainByte != 0) {
          gainByte += gain;
          if (gainByte > 255) gainByte = 255;
          else if (gainByte < 0) gainByte = 0;
        }
        writeBits(gainByte);
        // 8 global_gain bits plus the 34 remaining bits of the 63-bit MPEG-2 granule side info.
        skipBits(42); // rest
      }

      if (crcProtected != 0) return;

      // Update CRC
      if (numChannels == 1) {
        // Side info is 9 bytes mono and 17 bytes stereo, ending at 15 and 23.
        writeCrc(15, frame);
      } else {
        writeCrc(23, frame);
      }
    }
  }

  /**
   * Updates a CRC-16 checksum with one data byte.
   */
  private static int updateCrc(int data, int crc) {
    int mask = (data & 0xFF) << 8;
    for (int i = 0; i < 8; i++) {
      mask <<= 1;
      // Bit 7 - i of data lines up with bit 16 of the shifted crc; where they differ the
      // polynomial 0x8005 is applied. Bits above 16 are never cleared, but only bit 16 is tested
      // and only the low 16 bits are stored.
      if ((((crc <<= 1) ^ mask) & 0x10000) != 0) {
        crc ^= 0x8005;
      }
    }
    return crc;
  }

  /**
   * Computes and writes CRC-16 into the frame.
   */
  private void writeCrc(int len, byte[] frame) {
    // Starts at 0xffff and covers header bytes 2 and 3, then the side info; bytes 0-1 and the CRC
    // slot 4-5 are left out.
    int crc = updateCrc(frame[2], 0xffff);
    crc = updateCrc(frame[3], crc);
    for (int i = 6; i < len; i++) {
      crc = updateCrc(frame[i], crc);
    }
    frame[4] = (byte) (crc >>> 8);
    frame[5] = (byte) crc;
  }

  /**
   * Writes a byte at the current bit position, handling byte boundary crossing.
   */
  private void writeBits(int value) {
    value = value & 0xFF;
    int shifted = value << 8 - bitPos;
    frameBuffer[bytePos] &= bitMasksLeft[bitPos];
    // The high byte of shifted holds the top 8 - bitPos bits of value and the low byte the rest,
    // e.g. at bitPos 3, 5 bits go into bytePos and 3 into bytePos + 1.
    frameBuffer[bytePos] |= shifted >> 8;
    frameBuffer[bytePos + 1] &= bitMasksRight[bitPos];
    frameBuffer[bytePos + 1] |= shifted & 0xFF;
  }

  /**
   * Advances the bit position cursor.
   */
  private void skipBits(int n) {
    bitPos += n;
    // Carries whole bytes into bytePos and keeps bitPos in 0..7, e.g. bitPos 5 plus 21 moves 3
    // bytes forward and leaves bitPos 2.
    bytePos += bitPos >> 3;
    bitPos &= 0x07;
  }

  /**
   * Reads a byte at the current bit position.
   */
  private int peekByte() {
    int val = (frameBuffer[bytePos] & 0xFF) << 8 | frameBuffer[bytePos + 1] & 0xFF;
    // Returns the 8 bits starting at bitPos across two bytes; bytePos + 1 must lie inside the
    // frame.
    return val >> 8 - bitPos & 0xFF;
  }

  /**
   * Computes the global_gain change for frame idx of a ramp over total frames.
   */
  private int computeGain(int idx, int total) {
    int gain = 0;
    if (total > 0) {
      // Only when decayFactor is 0 or less and idx is 0 would the log be undefined; -255 is the
      // lowest allowed change.
      if (idx <= 0 && !(decayFactor > 0.0F)) {
        gain = -255;
      } else {
        // Each global_gain step scales amplitude by 2^(1/4), so the step count is 4 * log2 of the
        // factor: idx 0 gives 4 * log2(1/4096) = -48 before flooring, idx = total gives 0, idx =
        // total / 2 gives about -4.
        double factor = 4.0 * naturalLog(decayFactor + idx * (1.0F - decayFactor) / total)
            / naturalLog(2.0);
        gain = (int) factor;
        // The cast truncates toward zero; the decrement turns it into a floor for negative values,
        // e.g. -3.2 becomes -4.
        if ((float) gain > factor) gain--;
      }
    }
    if (gain < -255) gain = -255;
    return gain;
  }

  /**
   * Computes ceiling division: (numerator * a + b - 1) / b.
   */
  private static int divCeil(int a, int b, int numerator) {
    // Rounds a * numerator / b up; the product is computed in int.
    return (a * numerator + b - 1) / b;
  }

  /**
   * Ramps the gain up over the first frames and down over the last frames;
   * fadeInSeconds and fadeOutSeconds are turned into frame counts with divCeil.
   */
  public final void applyGainRange(InputStream in, OutputStream out,
      int fadeInSeconds, int fadeOutSeconds) throws IOException {
    Mp3Reader reader = new Mp3Reader(in);
    if (reader.id3Size() > 0) {
      out.write(reader.getId3Tag());
    }
    FrameHeader frame = reader.nextFrame();
    if (reader.headerLength() > 0) {
      byte[] header = new byte[reader.headerLength()];
      reader.copyHeader(header, 0);
      out.write(header);
    }
    // Without an audio frame there is nothing to ramp.
    if (frame == null) {
      out.flush();
      return;
    }

    int sampleRate = frame.getSampleRate();
    int samplesPerFrame = frame.getSamplesPerFrame();
    int fadeInFrames = divCeil(sampleRate, samplesPerFrame, fadeInSeconds);
    int fadeOutFrames = divCeil(sampleRate, samplesPerFrame, fadeOutSeconds);

    // Ring buffer holding the last fadeOutFrames frames until the end of the stream is known
    int bufSize = fadeOutFrames + 1;
    byte[][] frameBufs = new byte[bufSize][1736];
    int[] frameLengths = new int[bufSize];
    int writeIdx = 0;  // position where next frame will be stored
    int readIdx = 0;   // position of oldest buffered frame

    int position = 0;
    do {
      try {
        if (reader.headerLength() > 0) {
          // Trailing data ends the loop; a header after the first frame throws, and the catch
          // below turns that into a plain stop.
          if (reader.isAudioFrame()) break;
          if (position > 0) {
            throw new IllegalArgumentException("corrupted mp3");
          }
        }
        frameLengths[writeIdx] = reader.frameSize();
        reader.copyFrame(frameBufs[writeIdx], 0);

        // Rising gain for the first frames
        if (position < fadeInFrames) {
          int gain = computeGain(position, fadeInFrames);
          // On a stream shorter than both spans, a frame can get the rising change here and the
          // falling change later.
          adjustFrame(frameBufs[writeIdx], gain);
        }

        writeIdx++;
        if (writeIdx == bufSize) writeIdx = 0;
        // Once more than fadeOutFrames frames are held, the oldest leaves without a falling change,
        // so the last fadeOutFrames frames of the stream are still buffered when the loop ends.
        if (position >= fadeOutFrames) {
          // Write the oldest buffered frame unchanged
          out.write(frameBufs[readIdx], 0, frameLengths[readIdx]);
          readIdx++;
          if (readIdx == bufSize) readIdx = 0;
        }

        frame = reader.nextFrame();
      } catch (Exception e) {
        // Stop at the first frame that cannot be read
        break;
      }
      // Counts only iterations that finished; a break leaves position at the failing frame.
      position++;
    } while (frame != null);

    // Falling gain for the frames still buffered
    if (fadeOutFrames > position) fadeOutFrames = position;
    for (int i = 0; i < fadeOutFrames; i++) {
      // The index runs down to 0, so the last frame gets the lowest gain and the first frame of
      // the tail nearly none.
      int gain = computeGain(fadeOutFrames - 1 - i, fadeOutFrames);
      adjustFrame(frameBufs[readIdx], gain);
      out.write(frameBufs[readIdx], 0, frameLengths[readIdx]);
      readIdx++;
      if (readIdx >= bufSize) readIdx = 0;
    }

    // Write any trailing data
    if (reader.isAudioFrame()) {
      out.write(reader.getFrameData());
    } else if (reader.headerLength() > 0) {
      byte[] header = new byte[reader.headerLength()];
      reader.copyHeader(header, 0);
      out.write(header);
    }
    out.flush();
  }

  /**
   * Applies gain to all frames in the MP3 stream.
   */
  public final void applyGain(InputStream in, OutputStream out, int gain) throws IOException {
    if (gain > 255 || gain < -255) return;  // out of range: nothing is written

    Mp3Reader reader = new Mp3Reader(in);
    if (reader.id3Size() > 0) {
      out.write(reader.getId3Tag());
    }
    FrameHeader frame = reader.nextFrame();
    if (reader.headerLength() > 0) {
      byte[] header = new byte[reader.headerLength()];
      reader.copyHeader(header, 0);
      out.write(header);
    }

    byte[] frameBuf = new byte[1736];
    int position = 0;
    // Any exception, including the corruption one below, ends copying; trailing data and flush
    // still run.
    try {
      do {
        if (reader.headerLength() > 0) {
          if (reader.isAudioFrame()) break;
          if (position > 0) {
            throw new IllegalArgumentException("corrupted mp3");
          }
        }
        int len = reader.frameSize();
        reader.copyFrame(frameBuf, 0);
        // With gain 0 adjustFrame returns at once, so frames pass unchanged.
        adjustFrame(frameBuf, gain);
        out.write(frameBuf, 0, len);
        frame = reader.nextFrame();
      } while (frame != null && position++ >= 0);
    } catch (Exception e) {
      // Stop at the first frame that cannot be read
    }

    if (reader.isAudioFrame()) {
      out.write(reader.getFrameData());
    } else if (reader.headerLength() > 0) {
      byte[] header = new byte[reader.headerLength()];
      reader.copyHeader(header, 0);
      out.write(header);
    }
    out.flush();
  }

  /**
   * Manual natural logarithm implementation.
   */
  private static double naturalLog(double x) {
    if (!(x > 0.0)) return Double.NaN;
    if (x == 1.0) return 0.0;
    // ln(x) = -ln(1/x) keeps the series argument within (0, 1).
    if (x > 1.0) return -naturalLogSeries(1.0 / x);
    return naturalLogSeries(x);
  }

  /**
   * Series expansion of the natural log for 0 < x <= 1.
   */
  private static double naturalLogSeries(double x) {
    if (!(x > 0.0)) return Double.NaN;
    double term = 0.0;
    int k = 0;
    // Doubling until x passes 1 and then halving once leaves x in (0.5, 1] after k doublings, e.g.
    // 0.25 gives x = 1.0 and k = 2.
    while (x > 0.0 && x <= 1.0) {
      x *= 2.0;
      k++;
    }
    x /= 2.0;
    k--;
    // ln(x) = 2 * atanh((x - 1) / (x + 1)); 25 odd terms up to power 49 suffice because |arg| is
    // at most 1/3.
    double arg = (x - 1.0) / (x + 1.0);
    double sq = arg * arg;
    for (long j = 1L; j < 50L; j += 2L) {
      term += arg / j;
      arg *= sq;
    }
    term *= 2.0;
    for (int i = 0; i < k; i++) {
      // Undoes the k doublings by subtracting k * ln 2.
      term += -0.6931471805599453;
    }
    return term;
  }
}
