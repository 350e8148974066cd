/*
 * Builds the application's menu bar from Conf resources: an optional File menu whose open item
 * calls browse(true) on a FileBrowser, and an optional Help menu whose about item shows a message
 * dialog. Colors come from a property first and then from a resource. actionPerformed tells items
 * apart by comparing the action command with the configured labels. As a TransferListener it
 * disables the open item while a transfer runs and enables it again on completion, cancellation or
 * failure. setController passes the controller on to the file browser.
 */
package javazoom.transfer.client.mdesign;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import javazoom.transfer.client.core.ClientException;
import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.core.TransferListener;
import javazoom.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This class build the default MenuBar.
 * 
 */
public class MenuBar extends JMenuBar implements ActionListener, TransferListener 
{
    private static final Log log = LogFactory.getLog(MenuBar.class);
    
    /**
     * Stored and also forwarded to the file browser by setController.
     */
    private TransferController controller = null;
        
    private JMenuItem open = null;

    private JMenu file = null;

    private Conf conf = null;

    /**
     * Created in the constructor with this menu bar set as its parent.
     */
    private FileBrowser fbrowser = null;

    /**
     * Constructor for MenuBar.
     * @param conf Conf
     */
    public MenuBar(Conf conf)
    {
        super();
        this.conf = conf;
        // File browser initialization.
        fbrowser = new FileBrowser(this.conf);
        fbrowser.setParent(this);
        // Colors
        Color fgMenu = this.conf.getColor(this.conf.getProperty("menu.color.foreground"));
        if (fgMenu == null)
        {
            fgMenu = this.conf.getColor(this.conf.getResource("menu.color.foreground"));
        }
        Color bgMenu = this.conf.getColor(this.conf.getProperty("menu.color.background"));
        if (bgMenu == null)
        {
            bgMenu = this.conf.getColor(this.conf.getResource("menu.color.background"));
        }
        // File menu
        file = null;
        open = null;
        // Without a menu.file resource, neither a File menu nor an open item is built.
        String fileStr = this.conf.getResource("menu.file");
        if (fileStr != null)
        {
            // file menu
            file = new JMenu(fileStr);
            String openStr = this.conf.getResource("menu.file.open");
            if (openStr != null)
            {
                // open submenu
                open = new JMenuItem(openStr);
                open.addActionListener(this);
                file.add(open);
                add(file);
            }
            else
            {
                // With no open label, the file label itself becomes a clickable item placed
                // directly on the bar; actionPerformed matches it through menu.file.
                open = new JMenuItem(fileStr);
                open.addActionListener(this);
                add(open);
            }
        }
        // Help menu
        JMenu help = null;
        JMenuItem about = null;
        String helpStr = this.conf.getResource("menu.help");
        if (helpStr != null)
        {
            help = new JMenu(helpStr);
            // About submenu
            String aboutStr = this.conf.getResource("menu.help.about");
            if (aboutStr != null)
            {
                about = new JMenuItem(aboutStr);
                about.addActionListener(this);
                help.add(about);
            }
            // The Help menu is added even when it has no about item.
            add(help);
        }
        // Set colors
        if (fgMenu != null)
        {
            this.setForeground(fgMenu);
            if (file != null)
                file.setForeground(fgMenu);
            if (help != null)
                help.setForeground(fgMenu);
            if (open != null)
                open.setForeground(fgMenu);
            if (about != null)
                about.setForeground(fgMenu);
        }
        if (bgMenu != null)
        {
            this.setBackground(bgMenu);
            if (file != null)
                file.setBackground(bgMenu);
            if (help != null)
                help.setBackground(bgMenu);
            if (open != null)
                open.setBackground(bgMenu);
            if (about != null)
                about.setBackground(bgMenu);
        }
    }

    /**
     * Callback for the menu items.
     * @param evt ActionEvent
     */
    public void actionPerformed(ActionEvent evt)
    {
        // Open file browser
        if ((evt.getActionCommand().equals(conf.getResource("menu.file.open"))) || (evt.getActionCommand().equals(conf.getResource("menu.file"))))
        {
            fbrowser.browse(true);
        }
        // Display about dialog.
        else if (evt.getActionCommand().equals(conf.getResource("menu.help.about")))
        {
            String aboutmsg = conf.getResource("menu.help.about.msg");
            // A missing or empty about message falls back to built-in text.
            if ((aboutmsg == null) || (aboutmsg.length() == 0))
            {
                aboutmsg = "jClientUpload 1.9" + Conf.CR + "http://www.upload-vendor.example";
            }
            JOptionPane.showMessageDialog(this, aboutmsg);
        }
    }

    // TransferListener interface
    public void transferTriggered(List paths, int type)
    {
    }

    public void transferDone(List paths)
    {
    }

    public void transferStarted(Object coll, long size)
    {
        // Disabling open while a transfer runs prevents starting a new selection in the middle of
        // an upload.
        if (open != null)
            open.setEnabled(false);
    }

    public void dataRead(long size)
    {
    }

    public void transferCompleted(Object coll, byte[] response)
    {
        // Completion, cancellation and failure each re-enable the item; transferDone leaves it
        // unchanged.
        if (open != null)
            open.setEnabled(true);
    }

    public void transferCancelled()
    {
        if (open != null)
            open.setEnabled(true);
    }

    public void transferFailed(ClientException cex)
    {
        if (open != null)
            open.setEnabled(true);
    }
    
    public void setController(TransferController controller)
    {
        this.controller = controller;
        fbrowser.setController(controller);
    }
}
