/*
 * Paints an optional icon at the viewport's top-left corner on top of the usual background, and
 * reports the view's background color once a view is set, so the surrounding area matches the
 * content.
 */
package javazoom.transfer.client.mdesign;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JViewport;

/**
 * Viewport that paints a background image behind its view.
 */
public class ImageViewport extends JViewport
{

    private ImageIcon img = null;

    /**
     * @param i ImageIcon to show.
     */
    public ImageViewport(ImageIcon i)
    {
        super();
        img = i;
    }

    public void paintComponent(Graphics g)
    {
        // The background is filled first, so the image drawn next stays visible above it.
        super.paintComponent(g);
        if (img != null)
        {
            g.drawImage(img.getImage(), 0, 0, this);
        }
    }

    public Color getBackground()
    {
        if (this.getView() == null)
        {
            return super.getBackground();
        } else
        {
            return this.getView().getBackground();
        }
    }

}
