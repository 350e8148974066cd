/*
 * Shows a multi-select Swing open dialog for files and folders, set up from Conf properties and
 * resources, and returns the chosen absolute paths. The chooser, its whitelist filter and the
 * parent frame are created on first use and kept for later calls. When asked to upload, the paths
 * go to the TransferController, so setManager must be called before chooseFiles(true).
 */
package javazoom.transfer.client.ui;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.core.TransferFileFilter;
import javazoom.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FileSelector shows a JFileChooser 
 * (Filtering can be activated with <i>whitelist</i> setting.)
 */
public class FileSelector
{
    private static final Log log = LogFactory.getLog(FileSelector.class);
    private TransferController manager = null;
    private Conf config = null;
    private JFileChooser fileChooser = null;
    /**
     * Created once and then reused by every later dialog.
     */
    private TransferFileFilter filter = null;
    private Component parentComponent = null;

    /**
     * Creates a new <code>FileSelector</code> instance.
     */
    public FileSelector(Conf conf)
    {
        config = conf;
    }

    /**
     * Choose files.
     */
    public List chooseFiles(boolean upload)
    {
        // Stays null when the dialog is cancelled or nothing is selected, and callers receive that
        // null.
        ArrayList files = null;
        // Create an instance of a file chooser.
        if (fileChooser == null) fileChooser = new JFileChooser();
        // Configuration is read on every call. However, whitelist and maxsize only take effect
        // when the filter is first built. The hiddenfile setting also drives file hiding on each
        // call.
        String whitelist = config.getProperty("whitelist");
        String maxsize = config.getProperty("maxsize");
        String hiddenfile = config.getProperty("hiddenfile");
        // Stays -1 when maxsize is missing or not a number, since Long.parseLong throws
        // NumberFormatException for both null and malformed text.
        long maxfilesize = -1;
        try
        {
            maxfilesize = Long.parseLong(maxsize);
        }
        catch (NumberFormatException nfe)
        {
        }
        if (config.getResource("filechooser.dialog.title") != null)
        {
            fileChooser.setDialogTitle(config.getResource("filechooser.dialog.title"));
        }
        // Hidden files are shown unless hiddenfile holds something other than accept, compared
        // without case. For example, null or ACCEPT shows them, while reject hides them.
        if ((hiddenfile == null) || (hiddenfile.equalsIgnoreCase("accept"))) fileChooser.setFileHidingEnabled(false);
        else fileChooser.setFileHidingEnabled(true);
        // Files and folders can be picked together, several at once; a folder is returned as its
        // own path.
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.setEnabled(true);
        if (whitelist != null)
        {
            // The all-files choice is decided only here, together with the filter, on the first
            // call that finds a whitelist.
            if (filter == null)
            {
                String acceptAllFileFilter = config.getResource("filechooser.dialog.allfilefilter");
                if ((acceptAllFileFilter != null) && (acceptAllFileFilter.equalsIgnoreCase("true"))) fileChooser.setAcceptAllFileFilterUsed(true);
                else fileChooser.setAcceptAllFileFilterUsed(false);
                filter = new TransferFileFilter(whitelist, maxfilesize, hiddenfile);
                fileChooser.setFileFilter(filter);
                fileChooser.addChoosableFileFilter(filter);
            }
        }
        else fileChooser.setAcceptAllFileFilterUsed(true);
        // A new, never-shown JFrame becomes the dialog owner unless setParentComponent supplied
        // one, and it is kept for later dialogs.
        if (parentComponent == null) parentComponent = new JFrame();
        int returnVal = fileChooser.showOpenDialog(parentComponent);
        // Cancel, close or a dialog error leave files null.
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File[] selectedFiles = fileChooser.getSelectedFiles();
            if ((selectedFiles != null) && (selectedFiles.length > 0))
            {
                files = new ArrayList();
                for (int i = 0; i < selectedFiles.length; i++)
                {
                    files.add(selectedFiles[i].getAbsolutePath());
                }
                // The source list is set before begin is called, so the transfer starts with these
                // paths.
                if (upload)
                {
                    manager.setSource(files);
                    manager.begin();
                }
            }
        }
        return files;
    }

    /**
     * Get parent component (default type javax.swing.JFrame). 
     * @return parent component
     */
    public Component getParentComponent()
    {
        return parentComponent;
    }

    /**
     * Set parent component (default type javax.swing.JFrame).
     * @param comp parent component
     */
    public void setParentComponent(Component comp)
    {
        parentComponent = comp;
    }

    /**
     * Get <code>TransferController</code>.
     * @return <code>TransferController</code>
     */
    public TransferController getManager()
    {
        return manager;
    }

    /**
     * Set <code>TransferController</code>.
     * @param um <code>TransferController</code>
     */
    public void setManager(TransferController um)
    {
        manager = um;
    }
}
