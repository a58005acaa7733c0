/*
 * Cuts a section out of an MP3 file on the device file system and writes it as a ringtone.
 * openSource reads the source once into a FrameIndex that maps a (second, tenths) point to a byte
 * offset, and computeBounds turns the stored cut points into startOffset and endOffset.
 * writeRingtone copies that byte range to a file, then may run a fade pass and a gain pass over it
 * with Mp3GainApplier. Every offset calculation needs the index, so openSource must come first,
 * and the shared fc and is fields opened by openInput must be closed by closeInput.
 */
package com.elvonia.ringtonecreator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import unnamed.FrameIndex;
import unnamed.Mp3GainApplier;

public class RingtoneCreator {

    /**
     * Null until openSource succeeds and again after release; every getOffset and getOffsetAhead
     * call goes through it.
     */
    private FrameIndex index;
    /**
     * Shared by openInput and closeInput; each reader opens them and closes them in a finally
     * block.
     */
    private InputStream is;
    private FileConnection fc;
    private String path;
    /**
     * Whole seconds; the tenths fields hold the fine-tune step inside that second, and
     * normalizeTime carries them when they leave 0..9.
     */
    private int startSecond;
    private int startTenths;
    private int endSecond;
    private int endTenths;
    /**
     * When true the end comes from endSecond and endTenths; when false it comes from the preferred
     * ringtone length.
     */
    private boolean looped;
    /**
     * Parallel arrays filled by scanRoots: root URL and free bytes at the same index.
     */
    private String[] folders;
    private long[] sizes;
    
    /**
     * Byte offsets into the source taken from the index, not milliseconds. computeBounds sets
     * them.
     */
    private long startOffset;
    private long endOffset;
    /**
     * Set only by scanRoots when it returns 0; prepareOutput and deleteOutput work in this folder.
     */
    private String destFolder;
    /**
     * The fixed temporary name used by prepareOutput and deleteOutput; createRingtone takes its
     * own name instead.
     */
    private String fileName;
    /**
     * Applied as gain*3 by writeRingtone; 0 skips the gain pass.
     */
    private int gain;
    private boolean fadeIn;
    private boolean fadeOut;
    /**
     * Taken from the settings in the one-argument constructor; the no-argument constructor leaves
     * them 0 and fileName null.
     */
    private int fadeInLength;
    private int fadeOutLength;

    public RingtoneCreator() {

    }

    public RingtoneCreator(RingtoneSettings ringtoneSettings) {
        fileName = "process_9472.mp3";
        fadeInLength = ringtoneSettings.getFadeInDuration();
        fadeOutLength = ringtoneSettings.getFadeOutDuration();
    }

    /**
     * Clears cut points, options and scan results, but keeps index, path, fileName and the fade
     * lengths.
     */
    public final void reset() {
        startSecond = 0;
        startTenths = 0;
        endSecond = 0;
        endTenths = 0;
        looped = false;
        gain = 0;
        startOffset = 0;
        endOffset = 0;
        fadeIn = false;
        fadeOut = false;
        folders = null;
        sizes = null;
        destFolder = null;
    }

    /**
     * Measures free space on each file system root and picks a destination for the temporary file.
     * It returns 0 when destFolder was set, 1 when an opened root has no more free bytes than the
     * segment needs, and 2 when no root could be opened. It calls computeBounds, so the index must
     * exist.
     */
    public final byte scanRoots() {
        int folderCount = 0;
        FileConnection tmp = null;
        // Roots are enumerated twice: once to size the arrays, once to fill them.
        for(Enumeration rEnum = FileSystemRegistry.listRoots();rEnum.hasMoreElements();) {
            rEnum.nextElement();
            folderCount++;
        }
        folders = new String[folderCount];
        sizes = new long[folderCount];
        int ptr = 0;
        for(Enumeration rEnum = FileSystemRegistry.listRoots();rEnum.hasMoreElements();) {
            String path = (String)rEnum.nextElement();
            try {
                tmp = (FileConnection)Connector.open("file:///" + path,Connector.READ);
                folders[ptr] = "file:///" + path;
                sizes[ptr] = tmp.totalSize() - tmp.usedSize();
                // ptr advances only on success, so a root that fails to open is skipped, opened
                // roots fill from index 0, and unfilled tail slots keep a null folder and size 0.
                ptr++;
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if(tmp != null) {
                    try {
                        tmp.close();
                        tmp = null;
                    } catch(Exception e) {

                    }
                }
            }
        }

        computeBounds();

        // Bytes the segment will take: offsets 40,000 and 340,000 need 300,000.
        long space = endOffset - startOffset;

        // When the first entry has more free bytes than needed, the destination is the platform
        // tones directory from the fileconn.dir.tones property, not that root's URL.
        if(sizes[0] > space) {
            destFolder = System.getProperty("fileconn.dir.tones");
            return 0;
        }

        // Otherwise the first later root with more room than needed is used under its own URL.
        for(int i=1;i<sizes.length;i++) {
            if(sizes[i] > space) {
                destFolder = folders[i];
                return 0;
            }
        }

        // Reaching here means no entry had more free bytes than needed, so any non-null folder had
        // too little and gives 1; 2 remains only when every folder slot is null.
        for(int i=0;i<sizes.length;i++) {
            if(folders[i] == null) {
                continue;
            }
            if(sizes[i] <= space) {
                return 1;
            }
        }

        return 2;

    }

    /**
     * Builds the frame index once and always closes the file. Errors are only printed and leave
     * index null, so no index of an earlier file stays with the new path.
     */
    public final void openSource(String pathName) {
        this.path = pathName;
        index = null;
        try {
            openInput();
            index = new FrameIndex(is);
        } catch(SecurityException e) {
            e.printStackTrace();
        } catch(Exception e) {
            System.out.println(e.toString());
        } finally {
            closeInput();
        }
    }

    /**
     * Leaves fc and is open in the fields; every caller closes them with closeInput in a finally
     * block.
     */
    private void openInput() throws IOException {
        fc = (FileConnection)Connector.open(path);
        is = fc.openInputStream();
    }

    /**
     * Close failures are ignored, and a field is set to null only after its close succeeds, so a
     * second call after a clean close does nothing.
     */
    private void closeInput() {
        if(fc != null) {
            try {
                fc.close();
                fc = null;
            } catch(Exception e) {

            }
        }
        if(is != null) {
            try {
                is.close();
                is = null;
            } catch(Exception e) {

            }
        }
    }

    /**
     * Carries one step between tenths and seconds: (5,-3) becomes (4,7) and (5,10) becomes (6,0).
     * Only tenths from -10 to 10 end up in 0..9.
     */
    private static int[] normalizeTime(int second,int tenths) {
        if(tenths < 0) {
            return new int[] { second - 1, tenths + 10 };
        } else if(tenths == 10) {
            return new int[] { second + 1, 0 };
        } else {
            return new int[] { second, tenths };
        }
    }

    /**
     * The start comes from the start part and offset. In looped mode the end comes from the end
     * point; otherwise it is the preferred length ahead of startSecond.
     */
    private void computeBounds() {
        int[] start = normalizeTime(startSecond,startTenths);
        // Uses the normalized start, so second 5 with startTenths -3 resolves to (4,7).
        startOffset = index.getOffset(start[0],start[1]);
        if(looped) {
            int[] end = normalizeTime(endSecond,endTenths);
            endOffset = index.getOffset(end[0],end[1]);
        } else {
            int length = RingtoneMidlet.getInstance().getPrefs().getRingtoneLength();
            // The non-looped end counts from startSecond alone, so startTenths moves startOffset
            // but not endOffset.
            endOffset = index.getOffsetAhead(startSecond,length);
        }
    }

    /**
     * length >= 0 reads forward from the start point. A negative length reads back to the end
     * point, clamped at second 0: endSecond 12, tenths 3 and length -5 read (7,3) to (12,3).
     */
    public final ByteArrayInputStream extractSegment(int length, int tenths) throws Exception {
        long start = 0;
        long end = 0;
        if(length >= 0) {
            // The tenths argument replaces the stored startTenths or endTenths, so the segment can
            // be taken at a tenths value other than the stored one.
            int[] startTime = normalizeTime(startSecond,tenths);
            start = index.getOffset(startTime[0],startTime[1]);
            // As in computeBounds, the forward end ignores tenths.
            end = index.getOffsetAhead(startSecond,length);
        } else {
            int[] endTime = normalizeTime(endSecond,tenths);
            end = index.getOffset(endTime[0],endTime[1]);
            // Only the seconds move back; the tenths stay as at the end point.
            endTime[0] += length;
            if(endTime[0] < 0) {
                endTime[0] = 0;
            }
            start = index.getOffset(endTime[0],endTime[1]);
        }
        return readBytes(start,end);
    }

    private ByteArrayInputStream readBytes(long start, long end) throws Exception {
        // The whole segment is held in memory, its size cast to int. readFully throws EOFException
        // if the file ends before the buffer fills.
        byte[] bytes = new byte[(int)(end - start)];
        try {
            openInput();
            skipFully(is,start);
            new DataInputStream(is).readFully(bytes);
        } finally {
            closeInput();
        }
        return new ByteArrayInputStream(bytes);
    }

    /**
     * skip may pass over fewer bytes than asked, so it is called until n bytes are skipped or
     * the stream ends.
     */
    private static void skipFully(InputStream in, long n) throws IOException {
        long skipped;
        while(n > 0 && (skipped = in.skip(n)) > 0) {
            n -= skipped;
        }
    }

    /**
     * A missing file is not an error; open or delete failures are printed and rethrown.
     */
    public final void deleteOutput() throws Exception {
        String path = destFolder + fileName;
        FileConnection fc = null;
        try {
            fc = (FileConnection)Connector.open(path);
            if(fc.exists()) {
                fc.delete();
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(fc != null) {
                try {
                    fc.close();
                } catch(Exception e) {

                }
            }
        }
    }

    /**
     * Writes the segment to destFolder under the fixed temporary name, deleting any earlier copy
     * first, and returns the full URL. destFolder is set only when scanRoots returns 0, so that
     * call comes first.
     */
    public final String prepareOutput() throws Exception {
        deleteOutput();
        writeRingtone(destFolder,fileName);
        return destFolder + fileName;
    }

    /**
     * Recomputes the bounds so the check uses the current cut points. Free space equal to the size
     * counts as enough: 300,000 free for 300,000 needed returns true.
     */
    private boolean hasEnoughSpace(String folder) throws Exception {
        computeBounds();
        long size = endOffset - startOffset;
        long space = 0;
        FileConnection fc = null;
        try {
            fc = (FileConnection)Connector.open(folder,Connector.READ);
            space = fc.totalSize() - fc.usedSize();
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(fc != null) {
                try {
                    fc.close();
                } catch(Exception e) {

                }
            }
        }
        if(space < size) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Open failures are rethrown rather than read as an absent folder.
     */
    private static boolean folderExists(String folder) throws Exception {
        FileConnection fc = null;
        try {
            fc = (FileConnection)Connector.open(folder,Connector.READ);
            return fc.exists();
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(fc != null) {
                try {
                    fc.close();
                } catch(Exception e) {

                }
            }
        }
    }

    /**
     * Checks the name, then that the folder exists, then free space; each failure throws its own
     * message before anything is written.
     */
    public final void createRingtone(String folder, String name) throws Exception {
        if(name == null) {
            //No use in doing any writing -- the name is invalid
            throw new Exception("Error: Missing filename.");
        }
        //Check if the folder exists
        if(folderExists(folder)) {
            //Check if there's enough free space
            if(hasEnoughSpace(folder)) {
                //Remove extension if included
                name = name.trim();
                // Everything from the first ".mp3", in any case, is dropped and ".mp3" appended
                // again: " Song.MP3 " becomes "Song.mp3" and "a.mp3.bak" becomes "a.mp3".
                if(name.toLowerCase().indexOf(".mp3") != -1) {
                    name = name.substring(0,name.toLowerCase().indexOf(".mp3"));
                }
                //Finally, write ringtone
                writeRingtone(folder,name + ".mp3");
            } else {
                throw new Exception("Not enough space available.");
            }
        } else {
            throw new Exception("Destination folder does not exist.");
        }
    }

    /**
     * Copies source bytes startOffset to endOffset into folder plus name, creating the file if
     * needed, then runs an optional fade pass and an optional gain pass, each reopening the
     * written file. The offsets must already be set by computeBounds, which scanRoots and
     * hasEnoughSpace call.
     */
    private void writeRingtone(String folder, String name) throws Exception {
        FileConnection fc = null;
        OutputStream os = null;
        try
        {
            openInput();
            // Moves the source stream to startOffset before copying.
            skipFully(is,startOffset);
            fc = (FileConnection)Connector.open(folder + name);
            if(!fc.exists()) {
                fc.create();
            }
            fc.setWritable(true);
            os = fc.openOutputStream();
            int read = 0;
            byte[] buffer = new byte[1024];
            // total tracks the absolute source offset, because the skip already moved the stream
            // to startOffset.
            long total = startOffset;
            // Stops when the source ends or once the chunk that crosses endOffset has been
            // written.
            while((read = is.read(buffer)) > 0)
            {
                total += read;
                // With endOffset 5000, a read of 1024 that takes total from 4096 to 5120 writes
                // 1024 - 120 = 904 bytes, stopping exactly at 5000.
                if(total >= endOffset)
                {
                    // only the part of the last chunk that lies before endOffset
                    os.write(buffer,0,read - (int)(total - endOffset));
                    break;
                }
                os.write(buffer,0,read);
            }
        } catch(Exception e) {
            System.out.println(e.toString());
            // Any copy failure is rethrown wrapped with a message; the finally block still closes
            // the source.
            throw new Exception("Error creating Ringtone:\n" + e.toString());
        } finally {
            if(fc != null) {
                try {
                    fc.close();
                } catch(Exception e) {

                }
            }
            if(os != null) {
                try {
                    os.close();
                } catch(Exception e) {

                }
            }
            closeInput();
        }
        fc = null;
        InputStream fis = null;
        OutputStream fos = null;
        // The fade pass reads and writes the same file through one connection; a disabled side
        // passes length 0.
        if(fadeIn || fadeOut) {
            try {
                fc = (FileConnection)Connector.open(folder + name);
                fis = fc.openInputStream();
                fos = fc.openOutputStream();
                Mp3GainApplier applier = new Mp3GainApplier();
                applier.applyGainRange(fis,fos,fadeIn ? fadeInLength : 0,fadeOut ? fadeOutLength : 0);
            } catch(Exception e) {
                e.printStackTrace();
                throw new Exception("Problem adding Ringtone Fade:\n" + e.toString());
            } finally {
                if(fis != null) {
                    try {
                        fis.close();
                        fis = null;
                    } catch(Exception e) {

                    }
                }
                if(fos != null) {
                    try {
                        fos.close();
                        fos = null;
                    } catch(Exception e) {

                    }
                }
                if(fc != null) {
                    try {
                        fc.close();
                        fc = null;
                    } catch(Exception e) {

                    }
                }
            }
        }
        // Runs after the fade pass, on its output; a setting of 2 passes 6 to applyGain.
        if(gain != 0) {
            try {
                fc = (FileConnection)Connector.open(folder + name);
                fis = fc.openInputStream();
                fos = fc.openOutputStream();
                Mp3GainApplier applier = new Mp3GainApplier();
                applier.applyGain(fis,fos,gain*3);
            } catch(Exception e) {
                e.printStackTrace();
                throw new Exception("Problem adjusting Ringtone Volume:\n" + e.toString());
            } finally {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch(Exception e) {

                    }
                }
                if(fos != null) {
                    try {
                        fos.close();
                    } catch(Exception e) {

                    }
                }
                if(fc != null) {
                    try {
                        fc.close();
                    } catch(Exception e) {

                    }
                }
            }
        }
    }

    /**
     * After this getIndex returns null until openSource runs again.
     */
    public final void release() {
        closeInput();
        index = null;
    }

    public final FrameIndex getIndex() {
        return index;
    }

    public final String getPath() {
        return path;
    }

    public final String getFileName() {
        return path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
    }

    public final boolean hasPath() {
        return (path != null && !path.equals(""));
    }

    public final void setStartTime(long time) {
        // The cast comes before the division and the remainder is dropped: 12,345 ms stores 12,
        // and getStartTime then returns 12,000.
        startSecond = (int)time / 1000;
    }

    public final long getStartTime() {
        return startSecond * 1000;
    }

    public final void setStartTenths(int tenths) {
        // The fine-tune offset is kept in startTenths; startSecond holds whole seconds.
        startTenths = tenths;
    }

    public final int getStartTenths() {
        return startTenths;
    }

    public final void setEndTime(long time) {
        endSecond = (int)time / 1000;
    }

    public final long getEndTime() {
        return endSecond * 1000;
    }

    public final void setEndTenths(int tenths) {
        endTenths = tenths;
    }

    public final int getEndTenths() {
        return endTenths;
    }

    public final void setLooped(boolean looped) {
        this.looped = looped;
    }

    public final boolean isLooped() {
        return looped;
    }

    public final long getEndBound() {
        int[] start = normalizeTime(startSecond,startTenths);
        // Reads entry 1 of the index table cell at the normalized start point.
        return index.table[start[0]][start[1]][1];
    }

    public final int getVolumeAdjust() {
        return gain;
    }

    public final void setVolumeAdjust(int gain) {
        this.gain = gain;
    }

    public final boolean isFadeIn() {
        return fadeIn;
    }

    public final void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public final boolean isFadeOut() {
        return fadeOut;
    }

    public final void setFadeOut(boolean fadeOut) {
        this.fadeOut = fadeOut;
    }

    public final int getFadeInLength() {
        return fadeInLength;
    }

    public final void setFadeInLength(int fadeInLength) {
        this.fadeInLength = fadeInLength;
    }

    public final int getFadeOutLength() {
        return fadeOutLength;
    }

    public final void setFadeOutLength(int fadeOutLength) {
        this.fadeOutLength = fadeOutLength;
    }

    /**
     * Formats milliseconds as mm:ss with zero padding; minutes are not wrapped into hours, so
     * 3,723,000 ms gives "62:03".
     */
    public static String formatTime(long m) {
        int minutes = (int)(m / 1000 / 60);
        int seconds = (int)(m / 1000 % 60);
        StringBuffer sb = new StringBuffer();
        if(minutes < 10) {
            sb.append(0);
        }
        sb.append(minutes);
        sb.append(":");
        if(seconds < 10) {
            sb.append(0);
        }
        sb.append(seconds);
        return sb.toString();
    }

}
