/*
 * Stand-in for the phone's JSR-75 storage, loaded with --impl in place of
 * org.microemu.cldc.file.FileSystem. It registers MicroEmulator's file system and hands out its
 * file connections with the members that MicroEmulator has otherwise than JSR-75:
 * openOutputStream() writes over the file from its start and keeps its length, setWritable(true)
 * leaves the file writable, list(filter, includeHidden) matches files and folders against the
 * filter without regard to case (the phone's FAT names ignore it), and setFileConnection moves the
 * connection (MicroEmulator's does nothing). It makes sure that the storage holds the roots C: and
 * E:, with the phone's music and tones folders, and sets fileconn.dir.music and fileconn.dir.tones.
 */
package org.microemu.cldc.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class PhoneFileSystem implements ImplementationInitialization {

    private static final String MUSIC = "C:/Music/";
    private static final String TONES = "C:/Tones/";

    private final FileSystem fileSystem = new FileSystem();

    public void registerImplementation(Map parameters) {
        final File root = FileSystemFileConnection.getRoot((String) parameters.get(FileSystem.fsRootConfigProperty));
        new File(root, MUSIC).mkdirs();
        new File(root, TONES).mkdirs();
        new File(root, "E:").mkdirs();
        fileSystem.registerImplementation(parameters);
        final ConnectorDelegate connector = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return phoneConnection((FileConnection) connector.open(name, mode, timeouts), root, connector, mode);
            }
        });
        MIDletSystemProperties.setProperty("fileconn.dir.music", "file:///" + MUSIC);
        MIDletSystemProperties.setProperty("fileconn.dir.tones", "file:///" + TONES);
    }

    public void notifyMIDletStart() {
        fileSystem.notifyMIDletStart();
    }

    public void notifyMIDletDestroyed() {
        fileSystem.notifyMIDletDestroyed();
    }

    private static FileConnection phoneConnection(FileConnection connection, File root, ConnectorDelegate connector,
            int mode) {
        return (FileConnection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
                new Class[] { FileConnection.class }, new PhoneConnection(connection, root, connector, mode));
    }

    /**
     * One file connection of the phone over one of MicroEmulator's, which it replaces when
     * setFileConnection moves it.
     */
    private static final class PhoneConnection implements InvocationHandler {
        private FileConnection connection;
        private final File root;
        private final ConnectorDelegate connector;
        private final int mode;

        PhoneConnection(FileConnection connection, File root, ConnectorDelegate connector, int mode) {
            this.connection = connection;
            this.root = root;
            this.connector = connector;
            this.mode = mode;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            File file = new File(root, connection.getPath() + connection.getName());
            if (name.equals("openOutputStream") && args == null) {
                if (!file.isFile()) {
                    throw new IOException("File does not exist: " + connection.getURL());
                }
                return new OverwritingStream(file);
            } else if (name.equals("setWritable")) {
                file.setWritable(((Boolean) args[0]).booleanValue());
                return null;
            } else if (name.equals("list") && args != null) {
                return listMatching(connection.list((String) args[0], ((Boolean) args[1]).booleanValue()), (String) args[0]);
            } else if (name.equals("setFileConnection")) {
                moveTo((String) args[0]);
                return null;
            }
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        /**
         * JSR-75: to an entry of this directory, or to its parent with "..".
         */
        private void moveTo(String entry) throws IOException {
            String url = connection.getURL();
            if (!connection.isDirectory()) {
                throw new IOException("Not a directory: " + url);
            }
            String target = entry.equals("..") ? url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1) : url + entry;
            FileConnection moved = (FileConnection) connector.open(target, mode, false);
            if (!moved.exists()) {
                moved.close();
                throw new IllegalArgumentException("No such file or directory: " + target);
            }
            connection.close();
            connection = moved;
        }
    }

    private static Enumeration listMatching(Enumeration entries, String filter) {
        Vector matching = new Vector();
        while (entries.hasMoreElements()) {
            String entry = (String) entries.nextElement();
            String name = entry.endsWith("/") ? entry.substring(0, entry.length() - 1) : entry;
            if (matches(filter.toLowerCase(), name.toLowerCase())) {
                matching.addElement(entry);
            }
        }
        return matching.elements();
    }

    /**
     * JSR-75 filters: '*' stands for any run of characters. Case is ignored, as on the phone's
     * FAT storage.
     */
    private static boolean matches(String filter, String name) {
        if (filter.length() == 0) {
            return name.length() == 0;
        }
        if (filter.charAt(0) == '*') {
            return matches(filter.substring(1), name) || (name.length() > 0 && matches(filter, name.substring(1)));
        }
        return name.length() > 0 && filter.charAt(0) == name.charAt(0) && matches(filter.substring(1), name.substring(1));
    }

    /**
     * Writes from the start of the file and leaves what lies past the written bytes in place.
     */
    private static final class OverwritingStream extends OutputStream {
        private final RandomAccessFile file;

        OverwritingStream(File file) throws IOException {
            this.file = new RandomAccessFile(file, "rw");
        }

        public void write(int b) throws IOException {
            file.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            file.write(b, off, len);
        }

        public void close() throws IOException {
            file.close();
        }
    }
}
