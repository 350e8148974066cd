package javazoom.transfer.client.mdesign;

import javax.swing.JComponent;

/**
 * Base class for a preview component shown in a <code>JFileChooser</code> accessory.
 */
public abstract class FilePreview extends JComponent
{
    /**
     * Turns rendering of the preview on or off.
     */
    abstract public void setPreviewState(boolean preview);

    abstract public boolean getPreviewState();
}
