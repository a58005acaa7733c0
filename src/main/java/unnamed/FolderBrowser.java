package unnamed;

import com.elvonia.ringtonecreator.RingtoneMidlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 *  The browser component for exploring directories
 * to select a start folder.
 *  
 *
 */
final class FolderBrowser extends List implements 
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
     * Receives errors, messages and prompts from this list.
     */
    private final FolderSelectionController controller;
    
    private final Command openCommand = new Command("Open", Command.ITEM, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command selectFolderCommand = new Command("Select Folder", 
            Command.ITEM, 4);
    private final Command createFolderCommand = new Command("Create Folder", 
            Command.ITEM, 5);
    private Vector roots = new Vector();
    private FileConnection connection = null;
    /**
     * Set when a folder is chosen or Back is pressed. Every later command is ignored.
     */
    private boolean finished;
    
    /**
     * Constructor of the folder browser.
     */
    FolderBrowser(FolderSelectionController controller) {
        super("", List.IMPLICIT);
        
        this.controller = controller;
        
        // add ordinary commands
        addCommand(openCommand);
        addCommand(backCommand);
        addCommand(selectFolderCommand);
        addCommand(createFolderCommand);
        // IMPLICIT mode makes choosing an entry fire openCommand.
        setSelectCommand(openCommand);
        setCommandListener(this);
    }
    
    /**
     * Opens a new instance of this component.
     */
    final void open() {
        loadLocation();
        FileSystemRegistry.addFileSystemListener(this);
    }
    
    /**
     * Open the location on connection.
     */
    private void loadLocation() {
        String location = RingtoneMidlet.getInstance().getPrefs().getMusicDirectory();
        
        try {
            // copies the root directories
            if (!roots.isEmpty()) {
                roots.removeAllElements();
            }
            Enumeration en = FileSystemRegistry.listRoots();
            while (en.hasMoreElements()) {
                String nextRoot = (String) en.nextElement();
                try {
                    // The same drive-letter root rule as FileBrowser: "C:/" is stored as "/C:/",
                    // to match getURL().substring(7).
                    if (nextRoot.charAt(1) == ':') {
                        roots.addElement("/" + nextRoot);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // open the current location
            if (location != null) {
                // If the start folder fails to open, the error is reported and the roots are
                // shown. Unlike FileBrowser, a permission failure here is not retried.
                try {
                    closeConnection();
                    connection = (FileConnection) Connector.open(location, 
                            Connector.READ);
                    refresh();
                } catch (Exception io) {
                    controller.showError(io);
                    io.printStackTrace();
                    showRoots();
                }
            } else {
                showRoots();
            }
        } catch(Exception ex) {
            controller.showError(ex);
            ex.printStackTrace();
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
     * @param name Name of the folder to create.
     * @param mode Current folder selection mode.
     */
    final void handleInput(String name, int mode) {
        // Kept outside the try so finally can close it even when mkdir throws.
        Connection conn = null;
        
        switch(mode) {
            // create folder
            case 3:
                if (connection != null) {
                    try {
                        // The connection URL ends with '/', so the name is appended directly. The
                        // name is used exactly as typed.
                        name = connection.getURL() + name;
                        conn = Connector.open(name, Connector.WRITE);
                        FileConnection file = (FileConnection) conn;
                        file.mkdir();
                    } catch (Exception io) {
                        controller.showError(io);
                    } finally {
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (Exception ioe) {}
                        }
                    }
                    
                    // Runs even after a failure, so the list shows what actually exists.
                    refresh();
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
        if (finished) {
            return;
        }
        
        if (c == openCommand) {
            final int index = getSelectedIndex();
            String selected = null;

            if (index >= 0) {
                selected = getString(index);
                // Folder entries end with the platform separator; it is turned back into '/' for
                // the URL.
                if (selected.endsWith(fileSeparator)) {
                    // folder item was chosen. Show its folders
                    try {
                        selected = selected.replace(fileSeparator.charAt(0), '/');
                        
                        if (connection == null) {
                            connection = (FileConnection) Connector.open(
                                    "file:///" + selected, Connector.READ);
                        } else {
                            connection.setFileConnection(selected);
                        }
                        
                        refresh();    
                    } catch (IOException ioe) {
                        controller.showError(ioe);
                    } catch (SecurityException s) {
                       controller.showError(s);
                    }
                } else if (selected.equals("..")) {
                    // At a root, ".." returns to the list of roots instead of going above it.
                    if (roots.contains(connection.getURL().substring(7))) {
                        showRoots();
                    } else {
                        try {
                            // parent item was chosen. Sets the current folder
                            // to the parent of the current folder
                            connection.setFileConnection("..");
                            refresh();
                        } catch (IOException e) {
                            controller.showError(e);
                        }
                    }
                }
            }
        } else if (c == selectFolderCommand) {
            final int index = getSelectedIndex();
            String selected = null;

            if (index >= 0) {
                selected = getString(index);
                
                // Set before navigating so no further command is processed.
                finished = true;
                // ".." selects the current folder itself; any other entry is appended to the
                // current URL, or in the roots view to "file:///".
                if (selected.equals("..")) {
                    RingtoneMidlet.getInstance().goTo((byte) 7, 
                            connection.getURL());
                } else {
                    RingtoneMidlet.getInstance().goTo((byte) 7, 
                            (connection == null ? "file:///" : connection.getURL()) + selected);
                }
            }
        } else if (c == createFolderCommand) {
            // A null connection means the roots view, where no folder can be created.
            if (connection != null) {
                controller.promptName("New folder name", "", 3);
            } else {
                controller.showMessage("Is not possible to create a new root");
            }
        } else if (c == backCommand) {
            finished = true;
            RingtoneMidlet.getInstance().navigate((byte) 7);
        }
    }
    
    /**
     * Called by the platform when a root is added or removed.
     * @param event The FileSystemEvent constant describing the root change.
     * @param rootName The name of the root path that was changed (e.g. SDCard).
     */
    public final void rootChanged(int event, String rootName) {
        // Any root change reloads from the start folder, and the current position is lost.
        loadLocation();
    }
    
    /**
     * Populates the list with the names of all the
     * available roots.
     */
    private void showRoots() {
        setTitle("[Roots]");
        deleteAll();
        
        // add root entries
        Enumeration en = roots.elements();
        while(en.hasMoreElements()) {
            String nextElem = (String) en.nextElement();
            
            // "/C:/" becomes "C:/" with the platform separator, keeping the trailing separator
            // that marks a folder.
            nextElem = nextElem.replace('/', fileSeparator.charAt(0)).substring(1);
            append(nextElem, rootIcon);
        }
        // A null connection marks the roots view for ".." handling, Select Folder and Create
        // Folder.
        closeConnection();
        connection = null;
    }
    
    /**
     * Attempts to show the folders of a particular
     * directory on the file system browser.
     */
    private void refresh() {
        
        try {
            // title is the name of the current directory
            final String path = connection.getURL().substring(connection.getURL()
                    .lastIndexOf('/',connection.getURL().length()-2) + 1);
            
            setTitle(path);
            deleteAll();
            
            // add the parent entry
            append("..", folderIcon);
            
            // get the items properly
            Enumeration en = connection.list("*", false);
            while (en.hasMoreElements()) {
                String fName = (String) en.nextElement();
                // add directory/file name
                if (fName.endsWith("/")) {
                    // directory entry
                    append(fName.replace('/', fileSeparator.charAt(0)), folderIcon);
                }
            }
            
            // Index 0 is always the ".." entry added above.
            setSelectedIndex(0, true);
        } catch (IOException ioe) {
            controller.showError(ioe);
        } catch (SecurityException s) {
           controller.showError(s);
        }
    }
}
