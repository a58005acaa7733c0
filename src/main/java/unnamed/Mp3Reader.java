package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an MP3 stream frame by frame.
 */
public final class Mp3Reader {

   /**
    * Holds the bytes scanned while looking for a sync word. The search gives up after
    * buffer.length bytes.
    */
   private final byte[] buffer     = new byte[1742];
   private final byte[] pad        = new byte[2]; // 2 bytes to pad mp3 if frame has no protection.

   private byte[] frameData  = new byte[1732];    // 1732 is largest mp3 frame length in bytes.
   private byte[] id3Tag     = null;
   private byte[] output = null;

   private int headerPos = 0;
   private int frameLength;

   private final FrameHeader   frameHeader = new FrameHeader();
   private final PushbackStream input;
   
   /**
    * Creates a new MP3 reader.
    * @param in       The stream to read data from.
    */
   public Mp3Reader(InputStream in) throws IOException {
      if (in == null) {
         throw new NullPointerException("in");
      }
      // The pushback capacity covers the 10 header bytes unread just below.
      this.input = new PushbackStream(in, 1732);

      // check if file has ID3v2 tag
      byte[] tenBytes = new byte[10];
      int read = readFully(tenBytes, 0, 10);
      // The bytes read, fewer only in a stream that short, are pushed back so readTag reads the
      // tag from its first byte.
      input.unread(tenBytes, 0, read); // push back the bytes

      int v2Size = -10;
      if (tenBytes[0] == 'I' && tenBytes[1] == 'D' && tenBytes[2] == '3') {
         // A syncsafe size with 7 bits per byte: bytes 00 00 02 01 give (2 << 7) | 1 = 257. That
         // size excludes the 10-byte header, so 267 bytes are read.
         v2Size = ((tenBytes[6] & 0x7F) << 21) | ((tenBytes[7] & 0x7F) << 14)
               | ((tenBytes[8] & 0x7F) << 7) | (tenBytes[9] & 0x7F);
      }

      // With no tag, -10 + 10 = 0, so nothing is consumed.
      int size = v2Size + 10;
      if (size > 0){
         // A failed tag read leaves id3Tag null, and id3Size() then returns 0.
         try {
            // read the first part of the file, wich will contain the ID3v2 tag
            this.id3Tag = readTag(size);
         } catch (IOException e) {
         }
      }
  }

   /**
    * Reads at most size bytes. It stops early at end of stream, so the result can be shorter.
    */
   private byte[] readTag(int size) throws IOException {
      ByteArrayOutputStream tag = new ByteArrayOutputStream();
      byte[] chunk = new byte[buffer.length];
      int remaining = size;
      while (remaining > 0) {
         int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
         if (n == -1) {
            break;
         }
         tag.write(chunk, 0, n);
         remaining -= n;
      }
      return tag.toByteArray();
   }
   /**
    * Read the next frame header.
    * @return The next frame header, or null if the EOF has been reached.
    */
   public final FrameHeader nextFrame() throws IOException {
      FrameHeader frameHeader = null;
      try {
         // -1 tells headerLength that no frame header was found.
         frameLength = -1; //reset
         if (findSync()) {
            frameLength = this.frameHeader.getFrameLength();

            // For protection 0, two more bytes follow the header. They are kept in pad, and
            // copyFrame writes them back.
            if (this.frameHeader.getProtection() == 0) {
               // read the pad bytes.
               readFully(pad, 0, 2);
            }
            
            int count;
            // At end of stream the partial frame is kept and frameLength shrinks to what was read.
            if ((count = readFully(frameData, 0, frameLength)) < frameLength) {
               // couldn't read full frame.
               frameLength = count;
            }
            // Returns the shared header object, which the next call overwrites.
            frameHeader = this.frameHeader;
         }
      } catch (IOException e) {
         frameHeader = null; // eof.
      }
      return frameHeader;
   }

   private boolean findSync() {
      // The window starts with three bytes; each loop pass shifts in one more byte and tests the
      // 32-bit value.
      int sync = 0;
      boolean found = false;
      headerPos = -4;
      try{
         int count;
         if ((count = readFully(buffer, 0, 4)) == 4){
            // Masking stops sign extension of negative bytes.
            sync = ((buffer[0] << 16) & 0x00FF0000) | ((buffer[1] << 8) & 0x0000FF00) | (buffer[2] & 0x000000FF);
            for (count = 4; count < buffer.length; count++) {
               sync=(sync << 8) | (buffer[count-1] & 0x000000FF);
               // check sysnc word.
               if ((found = frameHeader.parseHeader(sync))) {
                  break; // done.
               }
               // Each non-matching byte extends buffer, so buffer[0..count) holds every byte
               // scanned. A header found at count sits in buffer[count-4..count).
               if (readFully(buffer, count, 1) != 1) {
                  break; // no bytes read, end of file.
               }
            }
         }
         // This is the number of bytes skipped before the header. If fewer than 4 bytes were read,
         // it is negative (bytes read minus 4).
         headerPos = count - 4; // this should be the position of the sync header.
      } catch (IOException e) {
      }
      return found;
   }

   /**
    * Loops until len bytes are read; it returns fewer only at end of stream.
    */
   private int readFully(byte[] buffer, int off, int len) throws IOException {
      int totalBytesRead = 0;
      int numBytesRead;
      while (len > 0) {
         numBytesRead = input.read(buffer, off, len);
         if (numBytesRead == -1) {
            break;
         }
         totalBytesRead += numBytesRead;
         off += numBytesRead;
         len -= numBytesRead;
      }
      return totalBytesRead;
   }

   /**
    * Returns the size of the current audio frame (including the header and
    * sub block data).
    * @return  The size of the frame, in bytes.
    */
   public final int frameSize() {
      int length = 0;
      if (frameLength > 0) {
         // 4 header bytes, plus 2 extra bytes when protection is 0, plus the frame data.
         length = 4 + frameLength + (frameHeader.getProtection() == 0 ? 2 : 0);
      }
      return length;
   }

   /**
    * Returns the length of the current frame header (including any 
    * bytes skipped before the sync word).
    * @return  The size of current frame header.
    */
   public final int headerLength() {
      int length;
      // With no frame, all bytes consumed are returned (headerPos + 4). Otherwise only the bytes
      // skipped before the sync word are returned.
      if (frameLength < 0) {
         // if no audio fram found, we'll still return bytes read.
         length = headerPos+4;
      } else {
         length = headerPos;
      }
      return length;
   }

   /**
    * Returns the size of the ID3v2 tag.
    * @return  The size of the ID3v2 tag, in bytes, or 0 if there is no tag.
    */
   public final int id3Size() {
      int length;
      if (id3Tag != null){
          length = id3Tag.length;
      } else {
          length = 0;
      }
      return length;
   }

   /**
    * Gets the ID3v2 tag.
    * @return The ID3v2 tag bytes, or null if there is no tag.
    */
   public final byte[] getId3Tag() {
       return this.id3Tag;
   }

   /**
    * Copies the header bytes to the start of the provided buffer.
    * @param array The array to copy data into.
    * @param offset Unused; the data is always copied to index 0.
    * @return The number of bytes copied, 0 if there is no 
    *   header, or -1 if there's not enough space in the 
    *   output buffer.
    */
   public final int copyHeader(byte[] array, int offset) {
      int headerLength   = headerLength();
      if (headerLength > array.length) {
         return -1;
      }
      if (headerLength <= 0) {
         return 0;
      }
      if (headerLength>0){
         // Copies the bytes scanned before the sync word, always to index 0.
         System.arraycopy(buffer,0,array,0,headerLength);
          }
      return headerLength;
   }
   
   /**
    * Copies the entire current audio frame (header + data) into the provided buffer. 
    * @param array The array to copy data into.
    * @param offset Startindex for the data.
    * @return The size of the frame, or -1 if there's not enough space
    *   in the output buffer.
    */
   public final int copyFrame(byte[] array, int offset) {
      int frameSize = frameSize();
      // Space is counted from offset, not from the start of the array.
      if (frameSize > (array.length - offset)) {
         return -1;
      }
      if (frameLength>0){
         if (headerPos>=0){
            // The 4 header bytes sit in buffer at headerPos.
            System.arraycopy(buffer,headerPos,array,offset,4);
            offset+=4;
         }
         if (frameHeader.getProtection()==0){
            array[offset++] = pad[0]; // if frame has no protection, includ the pad
            array[offset++] = pad[1]; // bytes.
         }
         System.arraycopy(frameData,0,array,offset,frameLength);
      }
      return frameSize;
   }

    public final boolean isAudioFrame() {
        // Returns false whenever no bytes were skipped before the sync word.
        if (headerLength()<=0){
            return false; // no header!
        }
        int totalLength = headerLength(); // number of skipped bytes
        if (frameLength >= 0) {
            totalLength += frameSize(); // bytes read
        }
        
        // Runs of 128 bytes or more (skipped bytes plus frame) pass only if they start with a TAG
        // or APE marker. Shorter runs, for example 20 + 100 = 120, always pass.
        if(totalLength >= 128 ){
 
        // long data runs are accepted only when they start
        // with a TAG or APE marker
        if( headerLength()> 2 
                && ( (buffer[0]=='T' 
                        && buffer[ 1 ] =='A' 
                        && buffer[ 2 ]=='G' )
                | ((buffer[ 0 ]=='A' 
                        && buffer[ 1 ] =='P' 
                        && buffer[ 2 ]=='E' )) 
             )){
            return true;
        } else {
            return false;
        }
        
      }//end if len>=128         
    
      return true;
   }    

    public final byte[] getFrameData() {
        
        if (isAudioFrame()){
                // A new array on each call, holding the skipped bytes and then the frame. A
                // rejected frame gives an empty array, never null.
                output = new byte[headerLength()+frameSize()];
                int outputOffset = 0;
                if (headerLength() > 0){
                    outputOffset += copyHeader(output, outputOffset);
                }
                if (frameSize() > 0){
                    outputOffset += copyFrame(output, outputOffset);
                }
        } else
            output = new byte[0];
        return output;
    }

}
