package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper that can push back blocks of bytes in front of the unread data.
 */
public final class PushbackStream {

  private InputStream input;
  private byte[] buffer;
  private int bufferPos;
  private int lastRead;

  public PushbackStream(InputStream in, int bufSize) {
    input = in;
    buffer = new byte[bufSize];
    // Unread bytes are buffer[bufferPos..end]; pushes fill from the end toward 0.
    bufferPos = buffer.length; // indicates empty
  }

  /**
   * Reads bytes from buffer first, then delegates to underlying stream.
   */
  public final int read(byte[] buf, int off, int len) throws IOException {
    // Buffered bytes come first; -1 is returned only when nothing was buffered and the stream has
    // ended.
    lastRead = buffer.length - bufferPos;
    if (lastRead > 0) {
      if (len < lastRead) {
        lastRead = len;
      }
      System.arraycopy(buffer, bufferPos, buf, off, lastRead);
      bufferPos += lastRead;
      off += lastRead;
      len -= lastRead;
    }
    if (len > 0) {
      int n = input.read(buf, off, len);
      if (n == -1) {
        return lastRead == 0 ? -1 : lastRead;
      }
      return lastRead + n;
    }
    return lastRead;
  }

  /**
   * Pushes length bytes of src, from offset on, back in front of the unread buffered data.
   */
  public final void unread(byte[] src, int offset, int length) throws IOException {
    // The buffer holds what was pushed back and not read yet.
    if (length > bufferPos) {
      throw new IOException("Push back buffer is full");
    } else {
      bufferPos -= length;
      // The newest block goes in front, so it is read before earlier pushed blocks.
      System.arraycopy(src, offset, buffer, bufferPos, length);
    }
  }
}
