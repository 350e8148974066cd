/*
 * Shows upload progress in a read-only text area and starts uploads from files that are dropped
 * onto it or pasted with Ctrl+V or Cmd+V. Callbacks from the transfer, split, compress, filter and
 * protocol stages fill MessageFormat templates taken from Conf and append the result, then move
 * the caret to the end. The type recorded by transferTriggered decides whether transfer callbacks
 * print anything, and only UPLOAD does. The lock flag is set when an upload starts and cleared by
 * transferDone, a cancel or a failure; while it is set, drags are rejected and paste is ignored.
 * setController must be called before any drop or paste, because processDrop hands the collected
 * absolute paths to the controller and calls begin.
 */
package javazoom.transfer.client.mdesign;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import javazoom.transfer.client.core.ClientException;
import javazoom.transfer.client.core.CompressListener;
import javazoom.transfer.client.core.FilterListener;
import javazoom.transfer.client.core.ProtocolListener;
import javazoom.transfer.client.core.SplitListener;
import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.core.TransferListener;
import javazoom.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This class is used to display notifications and allow
 *  drag and drop on the JTextArea.
 */
public class InfoPanel extends JPanel implements TransferListener, ProtocolListener, SplitListener, CompressListener, FilterListener, DropTargetListener, KeyListener
{
    private static final Log log = LogFactory.getLog(InfoPanel.class);
    
    /**
     * The single output area: it is read-only, and it is also the drop target and the key listener
     * source for paste.
     */
    private JTextArea taskOutput = null;

    /**
     * Null until setController is called; processDrop dereferences it as soon as it has at least
     * one path.
     */
    private TransferController controller = null;

    private Conf conf = null;

    // Enables split and compress messages
    private String splitinfo = null;

    /**
     * A null value or "enabled" (in any case) turns compress messages on; any other value silences
     * them, and splitinfo works the same way for split messages.
     */
    private String zipinfo = null;

    /**
     * True only when the taskoutput.protocol resource equals "enabled" ignoring case; otherwise
     * request and response traffic is never echoed.
     */
    private boolean protocolinfo = false;

    /**
     * Original size recorded by compressStarted; compressCompleted divides by it to get the
     * compression ratio.
     */
    private long length = 0L;

    /**
     * Last transfer type reported by transferTriggered; it defaults to UPLOAD, so upload messages
     * appear even if that callback never fired.
     */
    private int type = UPLOAD;

    /**
     * True from an upload's start until it is done, cancelled or failed; it blocks new drags and
     * the paste shortcut so a second upload cannot start.
     */
    private boolean lock = false;

    public InfoPanel(Conf conf)
    {
        super(new BorderLayout());
        this.conf = conf;
        taskOutput = new JTextArea();
        splitinfo = this.conf.getResource("splitinfo");
        zipinfo = this.conf.getResource("zipinfo");
        // Line wrap
        if ((this.conf.getResource("taskoutput.linewrap") != null) && (this.conf.getResource("taskoutput.linewrap").equalsIgnoreCase("true")))
        {
            // Wrapping is turned on only when the resource equals "true" ignoring case; word-style
            // wrapping breaks lines at word boundaries instead of mid-word.
            taskOutput.setLineWrap(true);
            taskOutput.setWrapStyleWord(true);
        }
        if ((this.conf.getResource("taskoutput.protocol") != null) && (this.conf.getResource("taskoutput.protocol").equalsIgnoreCase("enabled")))
        {
            protocolinfo = true;
        }
        // A color property takes priority over the resource of the same key; if both resolve to
        // null, the Swing default color stays.
        Color fgTaskOutput = conf.getColor(this.conf.getProperty("taskoutput.color.foreground"));
        if (fgTaskOutput == null)
        {
            fgTaskOutput = conf.getColor(this.conf.getResource("taskoutput.color.foreground"));
        }
        Color bgTaskOutput = conf.getColor(this.conf.getProperty("taskoutput.color.background"));
        if (bgTaskOutput == null)
        {
            bgTaskOutput = conf.getColor(this.conf.getResource("taskoutput.color.background"));
        }
        if (fgTaskOutput != null)
        {
            taskOutput.setForeground(fgTaskOutput);
        }
        if (bgTaskOutput != null)
        {
            taskOutput.setBackground(bgTaskOutput);
        }
        taskOutput.setMargin(new Insets(5, 5, 5, 5));
        // Not editable, so users cannot type into the log, but key events still reach the key
        // listener that handles paste.
        taskOutput.setEditable(false);
        // A null cursor makes the text area use its parent's cursor instead of the usual text
        // I-beam.
        taskOutput.setCursor(null);
        if (this.conf.getResource("taskoutput.usage") != null)
        {
            // The usage text and a separator are printed once at startup, and only when a usage
            // resource exists.
            taskOutput.append(this.conf.getResource("taskoutput.usage") + Conf.CR);
            taskOutput.append(this.conf.getResource("taskoutput.separator") + Conf.CR);
        }
        JScrollPane ioPanel = new JScrollPane(taskOutput);
        ioPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Image background
        if (this.conf.getResource("taskoutput.image.background") != null)
        {
            // The leading "/" makes the name resolve from the classpath root instead of relative
            // to this class's package; a missing image only logs and keeps the plain viewport.
            URL img = getClass().getResource("/" + this.conf.getResource("taskoutput.image.background"));
            if (img != null)
            {
                ImageIcon icon = new ImageIcon(img);
                log.debug("Background image : " + icon + " width=" + icon.getIconWidth() + " height=" + icon.getIconHeight());
                // Made non-opaque so that what the ImageViewport paints behind the text stays
                // visible.
                taskOutput.setOpaque(false);
                ImageViewport vp = new ImageViewport(icon);
                vp.setView(taskOutput);
                ioPanel.setViewport(vp);
            }
            else
            {
                log.info("Cannot load background image");
            }
        }
        add(ioPanel, BorderLayout.CENTER);
        String dnd = this.conf.getResource("dnd");
        // Drag and drop is on unless the resource explicitly says "disabled"; a missing resource
        // enables it.
        if ((dnd != null) && (dnd.equalsIgnoreCase("disabled")))
        {
            // Drag & Drop disabled.
            log.info("DnD disabled");
        }
        else
        {
            // Constructing the DropTarget registers it on the text area, so no reference needs to
            // be kept; only copy drops are offered, with this panel as listener.
            new DropTarget(taskOutput, DnDConstants.ACTION_COPY, this, true);
        }
        // Lets the Ctrl/Cmd+V shortcut reach keyPressed.
        taskOutput.addKeyListener(this);
    }

    public void setController(TransferController controller)
    {
        this.controller = controller;
    }

    public JTextArea getTaskOutput()
    {
        return taskOutput;
    }

    /**
     * Force the caret to be at the end of the output area.
     */
    public void updateCaretPosition()
    {
        // Placing the caret at the document's length makes the scroll pane follow the newest
        // output line.
        taskOutput.setCaretPosition(taskOutput.getDocument().getLength());
    }

    // TransferListener interface
    public void transferTriggered(List paths, int type)
    {
        // Stored so that every later transfer callback can decide whether to print; non-upload
        // types silence them.
        this.type = type;
    }
    
    public void transferDone(List paths)
    {
        // Cleared whatever the type is, so the panel accepts input again after any finished batch.
        lock = false;
        if (type == UPLOAD)
        {
            String pn = conf.getResource("taskoutput.upload.done");
            if ((pn != null) && (paths != null))
            {
                MessageFormat mf = new MessageFormat(pn);
                // The number of paths fills {0}; with three dropped files, a template such as "{0}
                // file(s) uploaded" yields "3 file(s) uploaded".
                String info = mf.format(new Object[] { new Integer(paths.size()) });
                taskOutput.append(info + Conf.CR);
                taskOutput.append(conf.getResource("taskoutput.separator") + Conf.CR);
                updateCaretPosition();
            }
        }
    }

    public void transferStarted(Object coll, long size)
    {
        if (type == UPLOAD)
        {
            lock = true;
            String pi = conf.getResource("taskoutput.upload.info");
            String ps = conf.getResource("taskoutput.upload.size");
            // The file name and size lines appear only when the item is a single File; other items
            // get just the "started" text.
            if ((coll != null) && (coll instanceof File))
            {
                File src = (File) coll;
                MessageFormat mf = new MessageFormat(pi);
                String info = mf.format(new Object[] { src.getName() });
                taskOutput.append(info + Conf.CR);
                MessageFormat ms = new MessageFormat(ps);
                String sizeinfo = ms.format(new Object[] { new Long(size) });
                taskOutput.append(sizeinfo + Conf.CR);
            }
            updateCaretPosition();
            // Appended without a line break so that the completed, cancelled or failed text
            // finishes the same line.
            taskOutput.append(conf.getResource("taskoutput.upload.started"));
            updateCaretPosition();
        }
    }

    public void dataRead(long count)
    {
    }

    public void transferCompleted(Object coll, byte[] response)
    {
        if (type == UPLOAD)
        {
            // The lock is not cleared here; transferDone, which comes at the end of the batch,
            // does that.
            taskOutput.append(conf.getResource("taskoutput.upload.completed") + Conf.CR);
            taskOutput.append(conf.getResource("taskoutput.separator") + Conf.CR);
            updateCaretPosition();
        }
    }

    public void transferCancelled()
    {
        if (type == UPLOAD)
        {
            lock = false;
            taskOutput.append(conf.getResource("taskoutput.upload.cancelled") + Conf.CR);
            taskOutput.append(conf.getResource("taskoutput.separator") + Conf.CR);
            updateCaretPosition();
        }
    }

    public void transferFailed(ClientException cex)
    {
        if (type == UPLOAD)
        {
            lock = false;
            String pn = conf.getResource("taskoutput.upload.failed");
            MessageFormat mf = null;
            Object[] args = new Object[1];
            // Known error texts are mapped to their own templates, with either the exception's
            // extended message or a configured limit as {0}; any other message uses the generic
            // failed template, with the message itself as {0}.
            if (cex.getMessage().equals("server error"))
            {
                pn = conf.getResource("taskoutput.upload.failed.server.error");
                args[0] = cex.getExtMessage();
            }
            else if (cex.getMessage().equals("max size exceeded"))
            {
                pn = conf.getResource("taskoutput.upload.failed.maxsize.error");
                // The configured limit, not the exception's text, is shown for size errors, so the
                // user sees the allowed maximum; minsize is handled the same way.
                args[0] = conf.getProperty("maxsize");
            }
            else if (cex.getMessage().equals("min size no reached"))
            {
                pn = conf.getResource("taskoutput.upload.failed.minsize.error");
                args[0] = conf.getProperty("minsize");
            }
            else if (cex.getMessage().equals("extension not allowed"))
            {
                pn = conf.getResource("taskoutput.upload.failed.whitelist.error");
                args[0] = cex.getExtMessage();
            }
            else if (cex.getMessage().equals("hidden file not allowed"))
            {
                pn = conf.getResource("taskoutput.upload.failed.hidden.error");
                args[0] = cex.getExtMessage();
            }
            else if (cex.getMessage().equals("max files exceeded"))
            {
                pn = conf.getResource("taskoutput.upload.failed.maxfiles.error");
                args[0] = cex.getExtMessage();
            }
            else if (cex.getMessage().equals("overwrite not allowed"))
            {
                pn = conf.getResource("taskoutput.upload.failed.overwrite.error");
                args[0] = cex.getExtMessage();
            }
            else
            {
                args[0] = cex.getMessage();
            }
            mf = new MessageFormat(pn);
            taskOutput.append(mf.format(args) + Conf.CR);
            taskOutput.append(conf.getResource("taskoutput.separator") + Conf.CR);
            updateCaretPosition();
        }
    }

    // SplitListener interface
    public void splitTriggered(Object coll, long size, long chunksize, long numchunks, String partname)
    {
        // Split messages are shown when splitinfo is null or "enabled".
        if ((splitinfo == null) || (splitinfo.equalsIgnoreCase("enabled")))
        {
            String pi = conf.getResource("taskoutput.split.info");
            String ps = conf.getResource("taskoutput.split.size");
            if ((coll != null) && (coll instanceof File))
            {
                File src = (File) coll;
                MessageFormat mf = new MessageFormat(pi);
                String info = mf.format(new Object[] { src.getName() });
                taskOutput.append(info + Conf.CR);
                MessageFormat ms = new MessageFormat(ps);
                // {0} is the number of chunks and {1} is the chunk size, both as passed in by the
                // splitter.
                String sizeinfo = ms.format(new Object[] { new Long(numchunks), new Long(chunksize) });
                taskOutput.append(sizeinfo + Conf.CR);
            }
            taskOutput.append(conf.getResource("taskoutput.separator") + Conf.CR);
            updateCaretPosition();
        }
    }

    public void splitStarted(int num, long size)
    {
        if ((splitinfo == null) || (splitinfo.equalsIgnoreCase("enabled")))
        {
            String ps = conf.getResource("taskoutput.split.chunk.started");
            MessageFormat mf = new MessageFormat(ps);
            String info = mf.format(new Object[] { new Integer(num) });
            // No line break, so splitCompleted or splitFailed finishes this chunk's line.
            taskOutput.append(info);
        }

    }

    public void dataSplit(long size)
    {
    }

    public void splitCompleted(int num)
    {
        if ((splitinfo == null) || (splitinfo.equalsIgnoreCase("enabled")))
        {
            String ps = conf.getResource("taskoutput.split.chunk.completed");
            MessageFormat mf = new MessageFormat(ps);
            String info = mf.format(new Object[] { new Integer(num) });
            taskOutput.append(info + Conf.CR);
        }
    }

    public void splitFailed(int num, ClientException cex)
    {
        if ((splitinfo == null) || (splitinfo.equalsIgnoreCase("enabled")))
        {
            String ps = conf.getResource("taskoutput.split.chunk.failed");
            MessageFormat mf = new MessageFormat(ps);
            String info = mf.format(new Object[] { cex.getMessage() });
            taskOutput.append(info + Conf.CR);
        }
    }
    
    public void compressStarted(Object coll, long size)
    {
        if ((zipinfo == null) || (zipinfo.equalsIgnoreCase("enabled")))
        {
            if ((coll != null) && (coll instanceof File))
            {
                File src = ((File)coll);
                // Recorded only when the item is a File; otherwise the previous length stays and
                // is used by the next compressCompleted.
                length = size;
                String ps = conf.getResource("taskoutput.compress.started");
                MessageFormat mf = new MessageFormat(ps);
                String info = mf.format(new Object[] { src.getName() });
                taskOutput.append(info);
            }
        }
    }
    
    public void compressCancelled()
    {
    }
    
    public void dataCompressed(long size)
    {
    }
    
    public void compressCompleted(Object coll, long size)
    {
        if ((zipinfo == null) || (zipinfo.equalsIgnoreCase("enabled")))
        {
            String ps = conf.getResource("taskoutput.compress.completed");
            MessageFormat mf = new MessageFormat(ps);
            // Ratio is the fraction saved: a length of 1000 and a compressed size of 250 give 1 -
            // 0.25 = 0.75, shown as 75. A compressed size larger than the original gives a
            // negative value. With a length of zero the division is infinite or NaN, and
            // Math.round with the int cast turns that into 0.
            double ratio = 1 - (size*1.0)/(length*1.0);
            String info = mf.format(new Object[] { new Integer((int)Math.round(ratio*100)) });
            taskOutput.append(info + Conf.CR);
        }
    }
    
    public void compressFailed(ClientException cex)
    {
        if ((zipinfo == null) || (zipinfo.equalsIgnoreCase("enabled")))
        {
            String ps = conf.getResource("taskoutput.compress.failed");
            MessageFormat mf = new MessageFormat(ps);
            String info = mf.format(new Object[] { cex.getMessage() });
            taskOutput.append(info + Conf.CR);
        }
    }
    
    // FilterListener interface
    public void filterStarted(Object src, String filter, Object dest)
    {
        // Unlike split and compress, filter messages are controlled only by whether their template
        // resource exists.
        String ps = conf.getResource("taskoutput.filter.started");
        if (ps != null)
        {
            MessageFormat mf = new MessageFormat(ps);
            String info = mf.format(new Object[] { filter });
            // Left open-ended so filterCompleted or filterFailed ends the line.
            taskOutput.append(info);
        }
    }

    public void dataFiltered(long size)
    {
    }

    public void filterCompleted(Object src, String filter)
    {
        String ps = conf.getResource("taskoutput.filter.completed");
        if (ps != null)
        {
            MessageFormat mf = new MessageFormat(ps);
            String info = mf.format(new Object[] { filter });
            taskOutput.append(info + Conf.CR);
        }
    }

    public void filterFailed(ClientException cex)
    {
        String ps = conf.getResource("taskoutput.filter.failed");
        if (ps != null)
        {
            MessageFormat mf = new MessageFormat(ps);
            String info = mf.format(new Object[] { cex.getMessage() });
            taskOutput.append(info + Conf.CR);
        }
    }

    // ProtocolListener interface
    public void requestSent(Object request)
    {
        // Requests are echoed only when protocol output is enabled, the payload is a String and a
        // request template is configured.
        if ((protocolinfo) && (request != null) && (request instanceof String))
        {
            if (conf.getResource("taskoutput.protocol.request") != null)
            {
                Object[] params = { request };
                displayProtocolInfo(MessageFormat.format(conf.getResource("taskoutput.protocol.request"), params));
            }
        }
    }

    public void responseReceived(Object response)
    {
        if ((protocolinfo) && (response != null) && (response instanceof String))
        {
            Object[] params = { response };
            // Unlike requestSent, this does not check that the response template exists before
            // formatting.
            displayProtocolInfo(MessageFormat.format(conf.getResource("taskoutput.protocol.response"), params));
        }
    }

    private void displayProtocolInfo(String info)
    {
        // Adds the line break only when the formatted text lacks one, so no blank lines appear.
        if (info.endsWith(Conf.CR))
        {
            taskOutput.append(info);
        }
        else
        {
            taskOutput.append(info + Conf.CR);
        }
        updateCaretPosition();
    }

    // DnD interface.
    /**
     * Called when the drag enters the drop site.
     */
    public void dragEnter(DropTargetDragEvent dtde)
    {
        // Rejects drags during an upload, or when the data offers neither a file list nor text, or
        // when the source cannot copy.
        if (!isDragOk(dtde))
        {
            dtde.rejectDrag();
            return;
        }
    }

    /**
     *  Called while the drag is over the drop site.
     */
    public void dragOver(DropTargetDragEvent dtde)
    {
        if (!isDragOk(dtde))
        {
            dtde.rejectDrag();
            return;
        }
    }

    public void dragExit(DropTargetEvent dte)
    {
    }

    /**
     *  Called if user has changed drop actions.
     */
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
        if (!isDragOk(dtde))
        {
            dtde.rejectDrag();
            return;
        }
    }

    /**
     *  Called on drop.
     */
    public void drop(DropTargetDropEvent dtde)
    {
        // Which data flavor is acceptable
        DataFlavor[] flavors = dtde.getCurrentDataFlavors();
        DataFlavor useFlavor = null;
        // Takes the first flavor, in the order the source offers them, that is either a file list
        // or a string, so a string listed first wins over a file list.
        for (int i = 0; i < flavors.length; i++)
        {
            if (DataFlavor.javaFileListFlavor.equals(flavors[i]))
            {
                useFlavor = flavors[i];
                break;
            }
            else if (DataFlavor.stringFlavor.equals(flavors[i]))
            {
                useFlavor = flavors[i];
                break;
            }
        }
        if (useFlavor != null)
        {
            // Flavor found
            if ((dtde.getSourceActions() & DnDConstants.ACTION_COPY) == 0)
            {
                // A source that cannot copy is neither accepted nor rejected here.
                return;
            }
            // The drop must be accepted before getTransferData may be called.
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            try
            {
                // Process data
                Object data = dtde.getTransferable().getTransferData(useFlavor);
                // processDrop may call the controller, which starts the upload inside this drop
                // handler.
                this.processDrop(data);
            }
            catch (IOException ioe)
            {
                log.info("Drop error", ioe);
                dtde.dropComplete(false);
                return;
            }
            catch (UnsupportedFlavorException ufe)
            {
                log.info("Drop error", ufe);
                dtde.dropComplete(false);
                return;
            }
            catch (Exception e)
            {
                // Any other exception, including one from the controller, also marks the drop as
                // failed.
                log.info("Drop error", e);
                dtde.dropComplete(false);
                return;
            }
            // Reached only when the data was read and processed without any exception.
            dtde.dropComplete(true);
        }
    }

    /**
     * Validate Drag
     *
     * @param dtde a <code>DropTargetDragEvent</code> value
     * @return a <code>boolean</code> value
     */
    protected boolean isDragOk(DropTargetDragEvent dtde)
    {
        // If upload in progress don't accept a new Drag and Drop
        if (lock)
        {
            // The lock is checked first, so a drag during an upload is refused whatever its
            // flavor.
            return false;
        }        
        // Which data flavor is acceptable
        DataFlavor[] flavors = dtde.getCurrentDataFlavors();
        DataFlavor useFlavor = null;
        for (int i = 0; i < flavors.length; i++)
        {
            if (DataFlavor.javaFileListFlavor.equals(flavors[i]))
            {
                useFlavor = flavors[i];
                break;
            }
            else if (DataFlavor.stringFlavor.equals(flavors[i]))
            {
                useFlavor = flavors[i];
                break;
            }
        }
        if (useFlavor != null)
        {
            // Flavor found
            if ((dtde.getSourceActions() & DnDConstants.ACTION_COPY) != 0)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    // KeyListener interface
    public void keyPressed(KeyEvent ke)
    {
        // Only the V key together with Control or Meta (Cmd on macOS) triggers paste, and only
        // while no upload holds the lock.
        if ((ke.getKeyCode() == KeyEvent.VK_V) && ((ke.isControlDown()) || (ke.isMetaDown())))
            if (!lock)
                paste();
    }

    public void keyReleased(KeyEvent ke)
    {
    }

    public void keyTyped(KeyEvent ke)
    {
    }

    // Utility methods
    public void processDrop(Object data)
    {
        // A file-list flavor delivers a List whose entries are cast to File; an empty list starts
        // nothing.
        if (data instanceof java.util.List)
        {
            List list = (List) data;
            if ((list != null) && (list.size() > 0))
            {
                ArrayList paths = new ArrayList();
                ListIterator li = list.listIterator();
                while (li.hasNext())
                {
                    File f = (File) li.next();
                    paths.add(f.getAbsolutePath());
                }
                // The source must be set before begin, which uses it.
                controller.setSource(paths);
                controller.begin();
            }
        }
        else if (data instanceof String)
        {
            String str = (String) data;
            if (str.length() > 0)
            {
                ArrayList paths = new ArrayList();
                // StringTokenizer treats each character of the separator as a delimiter and skips
                // empty tokens, so with "\r\n" both characters split lines; with "\n" a trailing
                // "\r" remains on each token.
                StringTokenizer token = new StringTokenizer(str, System.getProperty("line.separator"));
                String tmp = null;
                while (token.hasMoreTokens())
                {
                    tmp = token.nextToken();
                    // Strip file:// prefix
                    if (tmp.startsWith("file://"))
                    {
                        tmp = tmp.substring(7, tmp.length());
                        if (tmp.endsWith("\r"))
                        {
                            tmp = tmp.substring(0, tmp.length() - 1);
                        }
                    }
                    File f = new File(tmp);
                    // Only existing, readable files are kept; other lines are silently dropped,
                    // and if none remain no upload starts.
                    if (f.exists() && f.canRead())
                    {
                        paths.add(f.getAbsolutePath());
                    }
                }
                if (paths.size() > 0)
                {
                    controller.setSource(paths);
                    controller.begin();
                }
            }
        }
        else
        {
            log.info("Unknown dropped objects");
        }
    }

    /**
     * Paste from clipboard.
     * File lists and strings.
     */
    public void paste()
    {
        log.info("Paste from clipboard");
        Transferable contents = null;
        // Passes this panel as the requestor when reading the system clipboard.
        contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
        if (contents != null)
        {
            try
            {
                Object data = null;
                // A file list is preferred over text when the clipboard offers both; if neither is
                // offered, only a log message results.
                if (contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                    data = contents.getTransferData(DataFlavor.javaFileListFlavor);
                else if (contents.isDataFlavorSupported(DataFlavor.stringFlavor))
                    data = contents.getTransferData(DataFlavor.stringFlavor);
                if (data != null)
                    processDrop(data);
                else
                    log.info("Unsupported Flavor");
            }
            catch (UnsupportedFlavorException e)
            {
                log.info("Paste error", e);
            }
            catch (IOException e)
            {
                log.info("Paste error", e);
            }
        }
    }

    /**
     * @return Returns the lock.
     */
    public boolean isLock()
    {
        return lock;
    }

    /**
     * @param lock
     *                The lock to set.
     */
    public void setLock(boolean lock)
    {
        // Lets other components block or free drag and paste input without a transfer callback.
        this.lock = lock;
    }
}
