package javazoom.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import javazoom.transfer.client.util.Conf;

/**
 * A generic <code>JFileChooser</code> accessory allowing to set a special preview.
 */
public class FileAccessory extends JPanel implements ItemListener
{
    private FilePreview preview = null;
    private JCheckBox enableBox = null;

    /**
     * Init <code>JComponent</code> with a titled border and, if configured, a checkbox
     * enabling or disabling the preview.
     *
     * @param conf Configuration providing the labels.
     */
    public FileAccessory(Conf conf)
    {
        super();
        setLayout(new BorderLayout());
        String dtitle = conf.getResource("filechooser.preview.image.title");
        setBorder(new TitledBorder(dtitle));
        String label = conf.getResource("filechooser.preview.image.enabled");
        // The checkbox is created only when its label resource exists; without one the preview
        // cannot be switched off.
        if (label != null)
        {
            enableBox = new JCheckBox(label, true);
            enableBox.addItemListener(this);
            add(enableBox, BorderLayout.SOUTH);
        }
    }

    /**
     * Turns the preview on or off following the checkbox state.
     */
    public void itemStateChanged(ItemEvent e)
    {
        // Events from other sources are ignored, and the state change has no effect until a
        // preview is set.
        if (e.getItemSelectable() == enableBox)
        {
            if (e.getStateChange() == ItemEvent.DESELECTED)
            {
                if (preview != null)
                {
                    preview.setPreviewState(false);
                }
            }
            else if (e.getStateChange() == ItemEvent.SELECTED)
            {
                if (preview != null)
                {
                    preview.setPreviewState(true);
                }
            }
        }
    }

    /**
     * Retrieves FilePreview component.
     *
     * @return FilePreview component
     */
    public FilePreview getFilePreview()
    {
        return preview;
    }

    /**
     * Sets FilePreview component.
     *
     * @param fp FilePreview component
     */
    public void setFilePreview(FilePreview fp)
    {

        // A new preview is added without removing the one before; only a null argument removes the
        // current preview.
        if (fp != null)
        {
            add(fp, BorderLayout.CENTER);
        }
        else if (preview != null)
        {
            remove(preview);
        }
        preview = fp;
    }
}
