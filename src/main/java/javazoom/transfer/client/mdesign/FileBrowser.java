/*
 * Lets the user pick files or directories in a JFileChooser and returns their absolute paths,
 * optionally handing them straight to a TransferController. browse lazily creates one chooser and
 * reuses it, but reapplies configuration on every call: start directory, preview accessory, title,
 * size, hidden-file handling, multiple selection, selection mode and filters. The file filter is
 * built once from the whitelist and blacklist properties and kept for later calls. The dialog
 * opens on the stored parent, or on a new frame that is then kept as the parent. When asked to
 * submit, a controller must have been set first, since it is used without a null check.
 */
package javazoom.transfer.client.mdesign;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.core.TransferFileFilter;
import javazoom.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FileBrowser allows to browse filesystems with <code>JFileChooser</code>
 * and to apply the selected files or directories to a TransferController component.
 * FileBrowser is Internationalizable and depends on Configuration resources and
 * properties.
 */
public class FileBrowser
{
    private static final Log log = LogFactory.getLog(FileBrowser.class);
    private TransferController controller = null;
    private Conf conf = null;
    /**
     * Created on the first browse call and kept, so state such as the last directory the user
     * visited carries into later calls.
     */
    private JFileChooser browse = null;
    /**
     * Built once from the configured lists and sizes; later calls reuse it even if those
     * properties change.
     */
    private TransferFileFilter tff = null;
    private Component parent = null;
    /**
     * Either given by the caller or, when none is set and the image preview is enabled, built on
     * the first call and kept for later calls.
     */
    private JComponent accessory = null;

    /**
     * FileBrowser constructor.
     */
    public FileBrowser(Conf conf)
    {
        this.conf = conf;
    }


    public JComponent getAccessory()
    {
        return accessory;
    }

    public void setAccessory(JComponent acc)
    {
        this.accessory = acc;
    }

    /**
     * Lets user browse directories or files from filesystem.
     *
     * @param submit Boolean value (true if transfer will start just after the selection).
     * @return List of selected files.
     */
    public List browse(boolean submit)
    {
        // Stays null when the dialog is cancelled or nothing is selected, so browse returns null
        // rather than an empty list in those cases.
        File[] files = null;
        ArrayList tmpList = null;
        if (browse == null)
        {
            browse = new JFileChooser();
        }
        String whitelist = conf.getProperty("whitelist");
        String blacklist = conf.getProperty("blacklist");
        String smaxsize = conf.getProperty("maxsize");
        String sminsize = conf.getProperty("minsize");
        String hidden = conf.getProperty("hiddenfile");
        String startDir = conf.getProperty("startdir");
        String preview = conf.getResource("filechooser.preview.image");
        long maxsize = conf.getLong(smaxsize);
        long minsize = conf.getLong(sminsize);
        if (startDir != null)
        {
            File dir = new File(startDir);
            // An unreadable or non-directory start directory is ignored and the chooser keeps its
            // current directory.
            if ((dir.isDirectory()) && (dir.canRead()))
            {
                browse.setCurrentDirectory(dir);
            }
        }
        // Apply accessory (if any).
        if (accessory != null)
        {
            browse.setAccessory(accessory);
        }
        else if ((preview != null) && (preview.equalsIgnoreCase("enabled")))
        {
            // Wraps an image preview in a FileAccessory; assigning it to the field means later
            // calls take the first branch and reuse this accessory.
            FilePreview jfp = new ImagePreview(browse, conf);
            accessory = new FileAccessory(conf);
            ((FileAccessory) accessory).setFilePreview(jfp);
            browse.setAccessory(accessory);
        }
        String dtitle = conf.getResource("filechooser.dialog.title");
        if (dtitle != null)
        {
            browse.setDialogTitle(dtitle);
        }
        // Apply preferred size to JFileChooser dialog.
        String swidth = conf.getResource("filechooser.dialog.width");
        String sheight = conf.getResource("filechooser.dialog.height");
        // A preferred size is applied only when both values are present and positive after
        // conversion; e.g. width "600" with height "0" leaves the chooser at its default size.
        if ((swidth != null) && (sheight != null))
        {
            int width = (int) conf.getLong(swidth);
            int height = (int) conf.getLong(sheight);
            if ((width > 0) && (height > 0))
            {
                Dimension dimension = new Dimension(width, height);
                browse.setPreferredSize(dimension);
            }
        }
        // A missing value or "accept" shows hidden files; any other value hides them, and the same
        // value is also passed to the file filter.
        if ((hidden == null) || (hidden.equalsIgnoreCase("accept")))
        {
            browse.setFileHidingEnabled(false);
        }
        else
        {
            browse.setFileHidingEnabled(true);
        }
        String smultiselection = conf.getResource("filechooser.dialog.multipleselection");
        // Only "disabled" turns multiple selection off; a missing or any other value allows
        // selecting several entries.
        if ((smultiselection != null) && (smultiselection.equalsIgnoreCase("disabled") == true))
        {
            browse.setMultiSelectionEnabled(false);
        }
        else
        {
            browse.setMultiSelectionEnabled(true);
        }
        browse.setDialogType(JFileChooser.OPEN_DIALOG);
        // Apply selection mode: File, Directory or both
        String selectionmode = conf.getResource("filechooser.dialog.selectionmode");
        // "filesonly" and "directoriesonly" restrict the choice; any other value, or none, allows
        // both files and directories.
        if (selectionmode != null)
        {
            if (selectionmode.equalsIgnoreCase("filesonly"))
            {
                browse.setFileSelectionMode(JFileChooser.FILES_ONLY);
            }
            else if (selectionmode.equalsIgnoreCase("directoriesonly"))
            {
                browse.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            }
            else
            {
                browse.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            }
        }
        else
        {
            browse.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }
        // Apply filtering
        browse.setEnabled(true);
        // With neither list configured no custom filter is installed and the accept-all filter is
        // offered.
        if ((whitelist == null) && (blacklist == null))
        {
            browse.setAcceptAllFileFilterUsed(true);
        }
        else if (tff == null)
        {
            // The accept-all filter is offered next to the custom one only when this resource is
            // "true".
            String alluse = conf.getResource("filechooser.dialog.allfilefilter");
            if ((alluse != null) && (alluse.equalsIgnoreCase("true")))
            {
                browse.setAcceptAllFileFilterUsed(true);
            }
            else
            {
                browse.setAcceptAllFileFilterUsed(false);
            }
            tff = new TransferFileFilter(blacklist, whitelist, maxsize, minsize, hidden);
            String label = conf.getResource("filechooser.dialog.filefilter.label");
            if (label != null)
            {
                tff.setDescription(label);
            }
            else if (blacklist != null)
            {
                // Without an explicit label, a blacklist filter's description can be wrapped by
                // this pattern, with the filter's own description as {0}.
                String blfilter = conf.getResource("filechooser.dialog.filefilter.blacklist");
                if (blfilter != null)
                {
                    Object[] args = {tff.getDescription()};
                    tff.setDescription(MessageFormat.format(blfilter, args));
                }
            }
            browse.setFileFilter(tff);
            browse.addChoosableFileFilter(tff);
        }
        // Without a parent an invisible frame is created and kept, so the dialog always has an
        // owner.
        if (parent == null)
        {
            parent = new JFrame();
        }
        int result = browse.showOpenDialog(parent);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            // In single-selection mode the chosen file is read through getSelectedFile, since
            // getSelectedFiles would not return it there.
            if ((smultiselection != null) && (smultiselection.equalsIgnoreCase("disabled") == true))
            {
                File singleFile = browse.getSelectedFile();
                if (singleFile != null)
                {
                    files = new File[1];
                    files[0] = singleFile;
                }
            }
            else
            {
                files = browse.getSelectedFiles();
            }
            // Paths are collected as absolute strings; e.g. choosing two files yields a list of
            // two path strings in the order the chooser returned them.
            if ((files != null) && (files.length > 0))
            {
                tmpList = new ArrayList();
                for (int i = 0; i < files.length; i++)
                {
                    tmpList.add(files[i].getAbsolutePath());
                }
                // Submitting needs a controller set beforehand; the list is handed over as the
                // source before the transfer is started.
                if (submit)
                {
                    controller.setSource(tmpList);
                    controller.begin();
                }
            }
        }
        return tmpList;
    }

    /**
     * Retrieves FileBrowser parent <code>Component</code>
     *
     * @return FileBrowser parent <code>Component</code>
     */
    public Component getParent()
    {
        return parent;
    }

    /**
     * Sets FileBrowser parent <code>Component</code>
     *
     * @param parent Parent <code>Component</code>
     */
    public void setParent(Component parent)
    {
        this.parent = parent;
    }

    /**
     * Retrieves TransferController.
     *
     * @return <code>TransferController</code> instance.
     */
    public TransferController getController()
    {
        return controller;
    }

    /**
     * Sets TransferController.
     *
     * @param controller <code>TransferController</code> instance.
     */
    public void setController(TransferController controller)
    {
        this.controller = controller;
    }
}
