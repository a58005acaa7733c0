package unnamed;

import com.elvonia.ringtonecreator.RingtoneMidlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The browser component for exploring directories
 * and selecting files.
 *
 */
final class FileBrowser extends List implements 
        FileSystemListener, CommandListener {
    
    /** Icon displayed in root entries. */
    private static final Image rootIcon 
            = FileSelectionController.loadImage("/root_1.png");
    
    /** Icon displayed in folder entries. */
    private static final Image folderIcon 
            = FileSelectionController.loadImage("/folder1.png");
    
    /** Character used to separate file/folder entries. */
    private static final String fileSeparator
            = (System.getProperty("file.separator") != null) 
                ? System.getProperty("file.separator") : "/";
    
    /**
     * Receives every error so it can show it over this list.
     */
    private final FileSelectionController controller;
    
    /** Opens the selected folder or selects the selected file. */
    private final Command selectCommand = new Command("Select", Command.ITEM, 1);
    /** Goes back to the previous screen. */
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    /** Allows to find files whose name contains a specified string. */
    private final Command findCommand = new Command("Find", Command.ITEM, 4);
    /** Shows all the files of the current folder again. */
    private final Command showAllCommand = new Command("Show All", Command.ITEM, 4);
    
    /** Stores the root directories from the file system. */
    private Vector roots = new Vector();
    /** Connection object to the current explored file/directory. */
    private FileConnection connection = null;
    /** Number of retrys to set the location. */
    private int retryCount;
    /**
     * Set once a file or Back is chosen. From then on every command is ignored, so a second press
     * cannot start another navigation.
     */
    private boolean busy;
    
    /**
     * Constructor of the FileBrowser object.
     * @param owner Object controller of this component.
     */
    FileBrowser(FileSelectionController owner) {
        // IMPLICIT mode plus setSelectCommand makes choosing an entry fire selectCommand.
        super("", List.IMPLICIT);
        
        this.controller = owner;
        
        // adds commands and listeners
        addCommand(selectCommand);
        addCommand(backCommand);
        // findCommand and showAllCommand are never shown together; updateCommands swaps them.
        addCommand(findCommand);
        setSelectCommand(selectCommand);
        setCommandListener(this);
    }
    
    /**
     * Opens a new instance of this component.
     */
    final void open() {
        loadLocation();
        // The listener is registered after the first load, so rootChanged only reloads a list that
        // has already been built.
        FileSystemRegistry.addFileSystemListener(this);
    }
    
    /**
     *  Load the current directory on the user defined location.
     */
    private void loadLocation() {
        // A null start folder means the list of roots is shown. Otherwise the value goes straight
        // to Connector.open, so it must be a full file URL.
        String location = RingtoneMidlet.getInstance().getPrefs().getMusicDirectory();
        
        try {
            // copies the root directories
            if (!roots.isEmpty())   {
                roots.removeAllElements();
            }
            
            Enumeration en = FileSystemRegistry.listRoots();
            while (en.hasMoreElements()) {
                String nextRoot = (String) en.nextElement();
                try {
                    // Only drive-letter style roots such as "C:/" are kept. A name shorter than
                    // two characters throws here, and that root is skipped.
                    if (nextRoot.charAt(1)==':') {
                        roots.addElement("/" + nextRoot);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // open the current location
            if (location != null) {
                closeConnection();
                connection = (FileConnection) Connector.open(location, Connector.READ);
                refresh();
            } else {
                showRoots();
            }
            // Reset only when the load finishes without throwing.
            retryCount = 0;
        } catch (SecurityException se) {
            se.printStackTrace();
            new PermissionAlertThread(this).start();
            return;
        } catch (Exception ex) {
            // Any other failure is reported, and the list falls back to the roots.
            controller.showError(ex);
            ex.printStackTrace();
            showRoots();
        }
    }
    
    /**
     * Closes this component.
     */
    final void close() {
        FileSystemRegistry.removeFileSystemListener(this);
        closeConnection();
    }

    /**
     * Closes the connection to the folder shown, if there is one; the roots view has none.
     */
    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            connection = null;
        }
    }
    
    /**
     * Handle the input of the nameForm.
     * @param name   Text entered in the name form.
     * @param mode   Current file selection mode.
     */
    final void handleInput(String name, int mode) {
        // Only mode 2 (find) is handled. A null or empty name leaves the list unchanged.
        switch (mode) {
            // find
            case 2:
                if (name != null && !name.equals("")) {
                    listFiles(name);
                }
                break;
        }
    }
    
    /**
     * Reponds to a command issued on this component.
     * @param c A command object identifying the command.
     * @param disp The Displayable on which this command was invoked.
     */
    public final void commandAction(Command c, Displayable disp) {
        if (busy) {
            return;
        }
        // This comes from the permission alert, which uses this browser as its listener. After
        // four alerts (retryCount 4) the midlet exits instead of retrying.
        if (c == Alert.DISMISS_COMMAND) {
            disp.setCommandListener(null);
            if (retryCount > 3) {
                RingtoneMidlet.getInstance().notifyDestroyed();
            } else {
                loadLocation();
            }
            return;
        }
        if (c == selectCommand) {
            try {
                int index = getSelectedIndex();
                if (index >= 0) {
                    // are there any items to select ? 
                    String selected = getString(index);
                    // Folder entries end with the separator because listFiles builds them that
                    // way. They are converted back to '/' here to form a URL.
                    if (selected.endsWith(fileSeparator)) {
                        // Selected item is folder
                        selected=selected.replace(fileSeparator.charAt(0), 
                                '/');
                        
                        if (connection == null) {
                            connection = (FileConnection) Connector.open(
                                    "file:///" + selected, Connector.READ);
                        } else {
                            connection.setFileConnection(selected);
                        }
                        
                        refresh();
                    } else if (selected.equals(".."))  {
                        // Selected item is parent directory
                        if (roots.contains(connection.getURL().substring(7))) {
                            showRoots();
                        } else {
                            connection.setFileConnection("..");
                            refresh();
                        }
                    } else { 
                        // selected item is file
                        String file = connection.getURL() + selected;
                        // Set before navigating so no further command is handled.
                        busy = true;
                        RingtoneMidlet.getInstance().goTo((byte) 1, file);
                    }
                }
            } catch (SecurityException s) {
                s.printStackTrace();
                controller.showError(s);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                controller.showError(ioe);
            } catch (Exception ex) {
                ex.printStackTrace();
                controller.showError(ex);
            }
        // asks the user for the file name to find
        } else if (c == findCommand)    {
            // Find is offered only inside a folder; the roots view has no connection.
            if (connection != null) {
                controller.promptName("Find: ", "", 2);
            }
        // shows all the files
        } else if (c == showAllCommand) {
            refresh();
        // goes back to the previous screen
        } else if (c == backCommand) {
            busy = true;
            RingtoneMidlet.getInstance().navigate((byte) 1);
        }
    }
    
    /**
     * Called by the platform when a root is added or removed.
     * @param event The FileSystemEvent constant describing the root change.
     * @param rootName The name of the root path that was changed (e.g. SDCard).
     */
    public final void rootChanged(int event, String rootName) {
        // Any root added or removed reloads from the start folder, and the current position is
        // lost.
        loadLocation();
    }
    
    /**
     * Sets the File.Browser to show all the available roots.
     */
    private void showRoots() {
        setTitle("[Roots]");
        deleteAll();
        
        // add root entries
        Enumeration en = roots.elements();
        while (en.hasMoreElements()) {
            String nextElem = (String) en.nextElement();
            // "/C:/" becomes "C:/" (with the platform separator). It still ends with the
            // separator, so selecting it is treated as opening a folder.
            nextElem = nextElem.replace('/', fileSeparator.charAt(0)).substring(1);
            append(nextElem, rootIcon);
        }
        // A null connection marks the roots view; the select, find and ".." handling depend on
        // this.
        closeConnection();
        connection = null;
    }
    
    /**
     * Updates the specified commands according
     * to the semantics of the current entry point.
     * @param show True if the showAll command should
     * be shown; false if the find command should be shown.
     */
    private void updateCommands(boolean show) {
        // Both are removed first so neither command is ever added twice.
        removeCommand(findCommand);
        removeCommand(showAllCommand);
        if (show) {
            addCommand(showAllCommand);
        } else {
            addCommand(findCommand);
        }
    }
    
    /**
     * Refresh the content of the file browser.
     */
    private void refresh()  {
        listFiles(null);
    }
    
    /**
     * Populates the list with the folders and the mp3 files
     * placed inside the current directory.
     * @param pattern Text that the file names must contain (ignoring case),
     * or null to show all the files.
     */
    private void listFiles(String pattern) {
        try  {
            // title is the name of the current directory
            final String path = connection.getURL().substring(connection.getURL()
                    .lastIndexOf('/',connection.getURL().length()-2) + 1);
            setTitle(path);
            deleteAll();
            // add the parent entry
            append("..", folderIcon);
            // get the items properly
            if (pattern != null) {
                // The pattern is lowercased once here and each file name at comparison time, so
                // the match ignores case.
                pattern=pattern.toLowerCase();
                updateCommands(true);
            } else {
                updateCommands(false);
            }
            
            // The first pass adds only directories, never filtered by the pattern. The second pass
            // adds only "*.mp3" files, including hidden ones.
            Enumeration en = connection.list("*", false);
            while (en.hasMoreElements()) {
                String fName = (String) en.nextElement();
                // add directory/file name
                if (fName.endsWith("/")) {
                    // directory entry
                    append(fName.replace('/', fileSeparator.charAt(0)), folderIcon);
                }
            }
            
            en = connection.list("*.mp3", true);
            while (en.hasMoreElements()) {
                String fName = (String) en.nextElement();
                
                // file entry
                if (pattern == null) {
                    // no filter: show every file
                    append(fName, null);
                } else {
                    // show only the files whose name contains the pattern
                    // string, ignoring the case
                    if (fName.toLowerCase().indexOf(pattern) != -1) {
                        append(fName, null);
                    }
                }
            }
            setSelectedIndex(0, true);
            
        } catch (SecurityException s) {
            s.printStackTrace();
            controller.showError(s);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            controller.showError(ioe);
        } catch (Exception ex) {
            ex.printStackTrace();
            controller.showError(ex);
        }
    }

    /**
     * PermissionAlertThread reads and changes the retry count.
     */
    final int getRetryCount() {
        return retryCount;
    }

    final void setRetryCount(int i) {
        retryCount = i;
    }
    
}
