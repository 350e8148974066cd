package javazoom.transfer.client.mdesign;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import javazoom.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>ImagePreview</code> class is a simple component for previewing
 * image files.
 */
public class ImagePreview extends FilePreview implements PropertyChangeListener
{
    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(FilePreview.class);

    public static final String SUBSAMPLESCALE = "subsample";

    public static final String FASTSCALE = "fast";

    public static final String DEFAULTSCALE = "default";

    public static final String AVERAGESCALE = "average";

    public static final String SMOOTHSCALE = "smooth";

    public static int DEFAULTWIDTH = 120;

    public static int DEFAULTHEIGHT = 120;

    public static int SAFEBORDER = 10;

    public static int LEFTBORDER = 5;

    protected ImageIcon thumbnail = null;

    protected File file = null;

    protected String previewScale = SUBSAMPLESCALE;

    protected int scaleLevel = -1;

    protected int previewWidth = ImagePreview.DEFAULTWIDTH;

    protected int previewHeight = ImagePreview.DEFAULTHEIGHT;

    protected boolean enabled = true;

    /**
     * -1 means there is no size limit.
     */
    protected long maxsize = -1;

    /**
     * Stays -1 until a thumbnail has been attempted. Afterwards it holds the full image size.
     */
    protected int imageWidth = -1;

    protected int imageHeight = -1;

    /**
     * Constructor. By default, previewWidth=previewHeight=120.
     */
    public ImagePreview()
    {
        super();
    }

    /**
     * Constructor with parameterizable size.
     * 
     * @param chooser JFileChooser object.
     * @param conf Conf object.
     */
    public ImagePreview(JFileChooser chooser, Conf conf)
    {
        super();
        previewWidth = (int) conf.getLong(conf
                .getResource("filechooser.preview.image.width"));
        previewHeight = (int) conf.getLong(conf
                .getResource("filechooser.preview.image.height"));
        // Sizes of SAFEBORDER or less fall back to 120, because the border would leave no room for
        // the image.
        if (previewWidth <= SAFEBORDER) previewWidth = DEFAULTWIDTH;
        if (previewHeight <= SAFEBORDER) previewHeight = DEFAULTHEIGHT;
        this.setPreferredSize(new Dimension(previewWidth, previewHeight));
        setPreviewScale(conf.getResource("filechooser.preview.image.scale"));
        maxsize = conf.getLong(conf
                .getResource("filechooser.preview.image.maxsize"));
        if (chooser != null) chooser.addPropertyChangeListener(this);
        log.info("ImagePreview loaded - " + previewWidth + "x" + previewHeight
                + " - scaling=" + previewScale);
    }

    public int getImageHeight()
    {
        return imageHeight;
    }

    public int getImageWidth()
    {
        return imageWidth;
    }

    /**
     * To activate (true) or deactivate (false) the preview.
     * 
     * @param enabled Boolean to activate or not image preview.
     */
    public void setPreviewState(boolean enabled)
    {
        this.enabled = enabled;
        if (!this.enabled)
        {
            // The file is dropped, so re-enabling shows nothing until a new selection arrives.
            file = null;
            thumbnail = null;
            if (this.isShowing()) this.repaint();
        }
    }

    /**
     * To know if preview is active or deactive.
     * 
     * @return boolean Preview activation state.
     */
    public boolean getPreviewState()
    {
        return enabled;
    }

    /**
     * To set the image preview rendering scale. Possible values are
     * "default", "fast", "smooth", "subsample","average".
     * Default is "subsample". If scale is unknown scale is set to
     * "subsample".
     * 
     * @param s String rendering scale.
     */
    public void setPreviewScale(String s)
    {
        this.previewScale = s;
        // A null name means subsample. Any unrecognised name also subsamples but is kept as given.
        if (previewScale == null) previewScale = SUBSAMPLESCALE;
        if (previewScale.equalsIgnoreCase(ImagePreview.FASTSCALE))
        {
            scaleLevel = java.awt.Image.SCALE_FAST;
        } else if (previewScale.equalsIgnoreCase(ImagePreview.SMOOTHSCALE))
        {
            scaleLevel = java.awt.Image.SCALE_SMOOTH;
        } else if (previewScale.equalsIgnoreCase(ImagePreview.DEFAULTSCALE))
        {
            scaleLevel = java.awt.Image.SCALE_DEFAULT;
        } else if (previewScale.equalsIgnoreCase(ImagePreview.AVERAGESCALE))
        {
            scaleLevel = java.awt.Image.SCALE_AREA_AVERAGING;
        } else
        {
            scaleLevel = -1;
        }
    }

    /**
     * Gets image preview rendering scale.
     * 
     * @return String rendering scale.
     */
    public String getPreviewScale()
    {
        return previewScale;

    }

    /**
     * Loads the thumbnail of the current file.
     */
    public void loadImage()
    {
        // With no file selected, the thumbnail is cleared so nothing is painted.
        if (file == null)
        {
            thumbnail = null;
            return;
        }
        // Check image maxsize and skip if image is too large 
        if (maxsize > 0)
        {
            // Files larger than maxsize bytes are skipped without being read. A maxsize of zero or
            // less disables this check.
            if (file.length() > maxsize)
            {
                thumbnail = null;
                return;
            }
        }
        thumbnail = getThumbnail(file, previewWidth, previewHeight, scaleLevel);
    }

    /**
     * Returns a thumbnail for a file using Image I/O subsampling or AWT scaling.
     * 
     * @param file File object.
     * @param thumbWidth width of returned image.
     * @param thumbHeight height of returned image.
     * @param scaleLevel scaling algorithm.
     * @return ImageIcon Thumbnail icon.
     */
    protected ImageIcon getThumbnail(File file, int thumbWidth, int thumbHeight, int scaleLevel)
    {
        ImageIcon thumb = null;
        // A scaleLevel of -1 selects Image I/O subsampling. Any AWT hint instead loads the whole
        // image and then scales it.
        if (scaleLevel != -1)
        {
            ImageIcon ii = new ImageIcon(file.getPath());
            if (ii != null)
            {
                imageWidth = ii.getIconWidth();
                imageHeight = ii.getIconHeight();
                // The box is shrunk by SAFEBORDER on each axis, so a 120x120 preview fits images
                // into 110x110.
                double scale = getScale(ii.getIconWidth(), ii.getIconHeight(),
                        thumbWidth - SAFEBORDER, thumbHeight - SAFEBORDER);
                // When the image already fits, the loaded icon is shown at its own size.
                if (scale != 1.0)
                {
                    // Both axes use the same factor, so aspect ratio is kept. For example, 440x220
                    // gets scale 0.25 and becomes 110x55.
                    int w = Math.max(1, (int) (scale * ii.getIconWidth()));
                    int h = Math.max(1, (int) (scale * ii.getIconHeight()));
                    Image image = ii.getImage();
                    Image newimg = image.getScaledInstance(w, h, scaleLevel);
                    thumb = new ImageIcon(newimg);
                } else
                {
                    thumb = ii;
                }
            }
        } else
        {
            // Create the input stream
            ImageInputStream imageInput = null;
            ImageReader reader = null;
            try
            {
                imageInput = ImageIO.createImageInputStream(file);
                if (imageInput != null)
                {
                    Iterator it = ImageIO.getImageReaders(imageInput);
                    if (it.hasNext())
                    {
                        reader = (ImageReader) it.next();
                        reader.setInput(imageInput);
                        ImageReadParam imgRP = reader.getDefaultReadParam();
                        // Check target type
                        ImageTypeSpecifier target = null;
                        Iterator types = reader.getImageTypes(0);
                        while (types.hasNext())
                        {
                            ImageTypeSpecifier type = (ImageTypeSpecifier) types.next();
                            // If several sRGB types are offered, the last one in the list is used.
                            if (type.getColorModel().getColorSpace().isCS_sRGB())
                            {
                                target = type;
                            }
                        }
                        // Set image type to sRGB
                        if (target != null) imgRP.setDestinationType(target);
                        // Subsampling to reduce image size
                        int w = reader.getWidth(0);
                        int h = reader.getHeight(0);
                        imageWidth = w;
                        imageHeight = h;
                        // The step is 1/scale rounded up, so the image shrinks at least as much as
                        // the fit needs. For example, 1000x500 into 110x110 gives scale 0.11,
                        // 1/0.11 ≈ 9.09, so ss=10 and about 100x50 is read.
                        int ss = (int) Math.ceil(1 / getScale(w, h, thumbWidth - SAFEBORDER, thumbHeight
                                        - SAFEBORDER));
                        // An image that already fits has scale 1.0, which gives a step of 1, so it
                        // is read in full.
                        ss = Math.max(1, ss);
                        imgRP.setSourceSubsampling(ss, ss, 0, 0);
                        // Read image.
                        Image image = reader.read(0, imgRP);
                        thumb = new ImageIcon(image);
                    }
                }
            } catch (IOException ie)
            {
                // An unreadable file leaves the thumbnail null. A format with no registered reader
                // gives null without reaching this handler.
                log.debug("Unknown format", ie);
            }
            finally
            {
                // The reader and stream are released whether reading succeeded or failed.
                if (reader != null)
                {
                    reader.dispose();
                    reader = null;
                }
                try
                {
                    if (imageInput != null)
                    {
                        imageInput.close();
                        imageInput = null;
                    }
                } catch (IOException ie)
                {
                    log.debug("Cannot close image stream", ie);
                }

            }
        }
        return thumb;
    }

    /**
     * Set file to preview.
     * 
     * @param f File.
     */
    public void setFile(File f)
    {
        file = f;
    }

    /**
     * Get file to preview.
     * 
     * @return File.
     */
    public File getFile()
    {
        return file;
    }

    /********************************************************
     * Handler when filechooser gets files list to listen. *
     ********************************************************/
    public void propertyChange(PropertyChangeEvent evt)
    {
        // While disabled, chooser events are ignored entirely.
        if (enabled)
        {
            boolean update = false;
            String prop = evt.getPropertyName();
            // If the directory changed, don't show an image.
            if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop))
            {
                file = null;
                update = true;
                // If a file became selected, find out which one.
            } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop))
            {
                file = (File) evt.getNewValue();
                update = true;
            }
            // Update the preview accordingly.
            if (update)
            {
                // Clearing the thumbnail makes the next paint load the new file even when the
                // component is hidden now.
                thumbnail = null;
                if (this.isShowing())
                {
                    loadImage();
                    this.repaint();
                }
            }
        }
    }

    /**
     * Returns a factor of at most 1.0 that fits w x h inside the box, or exactly 1.0 when it
     * already fits. For example, 200x400 into 110x110: scaleX=0.55 gives a height of 220, which is
     * too tall, so 0.275 is returned and the result is 55x110.
     */
    protected double getScale(int w, int h, int thumbWidth, int thumbHeight)
    {
        double scaleX = 1.0;
        double scaleY = 1.0;
        if (w > thumbWidth)
        {
            scaleX = (thumbWidth * 1.0) / (w * 1.0);
            // Height is rechecked only after width has been fitted, so the smaller factor wins.
            if ((int) (h * scaleX) > thumbHeight)
            {
                scaleY = (thumbHeight * 1.0) / (h * 1.0);
            }
        } else if (h > thumbHeight)
        {
            scaleY = (thumbHeight * 1.0) / (h * 1.0);
        }
        if (scaleX < scaleY) return scaleX;
        return scaleY;

    }

    protected void paintComponent(Graphics g)
    {
        // Loading happens lazily here. If the result is null, the load is retried on every
        // repaint.
        if (thumbnail == null)
        {
            loadImage();
        }
        if (thumbnail != null)
        {
            // The image is centred, but it is never placed above the top or left of LEFTBORDER.
            int x = this.getWidth() / 2 - thumbnail.getIconWidth() / 2;
            int y = this.getHeight() / 2 - thumbnail.getIconHeight() / 2;
            if (y < 0)
            {
                y = 0;
            }
            if (x < LEFTBORDER)
            {
                x = LEFTBORDER;
            }
            thumbnail.paintIcon(this, g, x, y);
        }
    }
}
