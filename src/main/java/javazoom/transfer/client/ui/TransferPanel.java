/*
 * A Swing panel that shows a scrolling, read-only log of transfer progress and lets the user start
 * uploads by dropping or pasting files onto it. It listens for transfer, split, compress and
 * filter events and turns each into text built with MessageFormat from configured resource
 * strings. Upload messages depend on the mode recorded by transferTriggered. Split and compress
 * messages can be turned off through the splitinfo and zipinfo resources. Drops and Ctrl/Meta+V
 * pastes both go through handleDropped, which turns file lists or newline-separated path text into
 * absolute paths and passes them to the TransferController given by setManager. The busy flag,
 * raised by transferTriggered, refuses new drags and pastes while a transfer runs.
 */
package javazoom.transfer.client.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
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

import javazoom.transfer.client.core.ClientException;
import javazoom.transfer.client.core.CompressListener;
import javazoom.transfer.client.core.FilterListener;
import javazoom.transfer.client.core.SplitListener;
import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.core.TransferListener;
import javazoom.transfer.client.mdesign.ImageViewport;
import javazoom.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TransferPanel is an output panel. 
 */
public class TransferPanel extends JPanel implements TransferListener, SplitListener, CompressListener, FilterListener, DropTargetListener, KeyListener
{
    private static final Log log = LogFactory.getLog(TransferPanel.class);
    private JTextArea outputArea = null;
    private TransferController manager = null;
    private Conf config = null;
    /**
     * Value of the splitinfo resource. Split messages are shown when it is missing or equals
     * enabled in any case, and hidden for any other value.
     */
    private String splitState = null;
    /**
     * Same rule as splitState, applied to compress messages through the zipinfo resource.
     */
    private String compressState = null;
    /**
     * Original file size recorded by compressStarted and used as the denominator of the ratio in
     * compressCompleted.
     */
    private long compressTotal = 0;
    // Transfer type given at start; upload messages are shown only for UPLOAD.
    private int mode = UPLOAD;
    /**
     * Set by transferStarted and cleared by transferDone, or by cancel and failure in UPLOAD mode. While it
     * is set, drags are rejected and the paste shortcut is ignored.
     */
    private boolean busy = false;

    /**
     * Creates a new <code>TransferPanel</code> instance.
     * @param conf configuration
     */
    public TransferPanel(Conf conf)
    {
        super(new BorderLayout());
        config = conf;
        outputArea = new JTextArea();
        splitState = config.getResource("splitinfo");
        compressState = config.getResource("zipinfo");
        // A color named in the configuration properties wins over the one in the resources; if
        // neither resolves, the text area keeps its look-and-feel color.
        Color fg = config.getColor(config.getProperty("taskoutput.color.foreground"));
        if (fg == null) fg = config.getColor(config.getResource("taskoutput.color.foreground"));
        Color bg = config.getColor(config.getProperty("taskoutput.color.background"));
        if (bg == null) bg = config.getColor(config.getResource("taskoutput.color.background"));
        if (fg != null) outputArea.setForeground(fg);
        if (bg != null) outputArea.setBackground(bg);
        // Output area defaults.
        outputArea.setMargin(new Insets(5, 5, 5, 5));
        outputArea.setEditable(false);
        // Passing null makes the area inherit its parent's cursor instead of showing the text
        // cursor.
        outputArea.setCursor(null);
        // Usage text and a separator open the log only when a usage resource exists.
        if ((config.getResource("taskoutput.usage")) != null)
        {
            outputArea.append(config.getResource("taskoutput.usage") + Conf.CR);
            outputArea.append(config.getResource("taskoutput.separator") + Conf.CR);
        }
        JScrollPane scrollPane = new JScrollPane(outputArea);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Set background image if available.
        if (config.getResource("taskoutput.image.background") != null)
        {
            // The image name is looked up on the classpath from its root, hence the leading slash.
            URL url = getClass().getResource("/" + config.getResource("taskoutput.image.background"));
            if (url != null)
            {
                ImageIcon icon = new ImageIcon(url);
                log.debug("Background image : " + icon + " width=" + icon.getIconWidth() + " height=" + icon.getIconHeight());
                // The text area is made transparent so the image painted by the viewport shows
                // behind the text.
                outputArea.setOpaque(false);
                ImageViewport vp = new ImageViewport(icon);
                vp.setView(outputArea);
                // The custom viewport replaces the default one, so the image lies behind the
                // scrolled text.
                scrollPane.setViewport(vp);
            }
            else log.info("Cannot load background image");
        }
        add(scrollPane, BorderLayout.CENTER);

        // Drop handler...
        new DropTarget(outputArea, DnDConstants.ACTION_COPY, this, true);
        // Keyhandler...
        outputArea.addKeyListener(this);
    }

    /**
     * Defines <code>TransferController</code>.
     * @param controller <code>TransferController</code>
     */
    public void setManager(TransferController controller)
    {
        manager = controller;
    }

    /**
     * Get <code>outputArea</code>.
     * @return JTextArea.
     */
    public JTextArea getOutputArea()
    {
        return outputArea;
    }

    /**
     * Records the transfer type that the other transfer callbacks check before writing, and raises
     * busy. Drags and pastes are then refused until transferDone clears the flag, or cancel or
     * failure clears it in UPLOAD mode.
     */
    public void transferTriggered(List files, int type)
    {
        mode = type;
        busy = true;
    }

    /**
     * Invoked when all uploads have been completed.
     * @param files list of uploaded files.
     */
    public void transferDone(List files)
    {
        // Cleared in every mode, unlike cancel and failure, which clear it only in UPLOAD mode.
        busy = false;
        if (mode == UPLOAD)
        {
            String text = config.getResource("taskoutput.upload.done");
            // Nothing is written when the done text is missing or the file list is null.
            if ((text != null) && (files != null))
            {
                MessageFormat mf = new MessageFormat(text);
                // {0} is the file count; for example, three uploaded files give 3.
                String info = mf.format(new Object[] { new Integer(files.size()) });
                outputArea.append(info + Conf.CR);
                outputArea.append(config.getResource("taskoutput.separator") + Conf.CR);
                outputArea.setCaretPosition(outputArea.getDocument().getLength());
            }
        }
    }

    /**
     * Invoked when file upload is starting.
     * @param o File. 
     * @param size file size.
     */
    public void transferStarted(Object o, long size)
    {
        // Other transfer types write nothing here; they only change busy through transferTriggered
        // and transferDone.
        if (mode == UPLOAD)
        {
            String text = config.getResource("taskoutput.upload.info");
            String sizetext = config.getResource("taskoutput.upload.size");
            // Name and size lines appear only for File objects, while the started text below is
            // written for any object.
            if ((o != null) && (o instanceof File))
            {
                File uploadFile = (File) o;
                MessageFormat mf = new MessageFormat(text);
                String info = mf.format(new Object[] { uploadFile.getName() });
                outputArea.append(info + Conf.CR);
                mf = new MessageFormat(sizetext);
                info = mf.format(new Object[] { new Long(size) });
                outputArea.append(info + Conf.CR);
            }
            // Moving the caret to the document end scrolls the area to the newest text.
            outputArea.setCaretPosition(outputArea.getDocument().getLength());
            // Appended without a line break, so the next message continues on the same line.
            outputArea.append(config.getResource("taskoutput.upload.started"));
            outputArea.setCaretPosition(outputArea.getDocument().getLength());
        }
    }

    /**
     * Invoked when upload is in progress.
     * @param size size in bytes.
     */
    public void dataRead(long size)
    {
    }

    /**
     * Invoked when file upload is completed.
     * @param o File.
     * @param response server response (unused).
     */
    public void transferCompleted(Object o, byte[] response)
    {
        if (mode == UPLOAD)
        {
            outputArea.append(config.getResource("taskoutput.upload.completed") + Conf.CR);
            outputArea.append(config.getResource("taskoutput.separator") + Conf.CR);
            outputArea.setCaretPosition(outputArea.getDocument().getLength());
        }
    }

    /**
     * Invoked when upload is cancelled.
     */
    public void transferCancelled()
    {
        // In other modes busy stays set here until transferDone runs.
        if (mode == UPLOAD)
        {
            busy = false;
            outputArea.append(config.getResource("taskoutput.upload.cancelled") + Conf.CR);
            outputArea.append(config.getResource("taskoutput.separator") + Conf.CR);
            outputArea.setCaretPosition(outputArea.getDocument().getLength());
        }
    }

    /**
     * Invoked when upload failed.
     * @param e Transfer exception.
     */
    public void transferFailed(ClientException e)
    {
        if (mode == UPLOAD)
        {
            busy = false;
            Object[] arr = new Object[1];
            MessageFormat mf = null;
            String str = config.getResource("taskoutput.upload.failed");
            // The exception message selects a specific resource text and the value for its {0}.
            // Any other message falls back to the generic failed text, with the message itself as
            // {0}.
            if (e.getMessage().equals("server error"))
            {
                str = config.getResource("taskoutput.upload.failed.server.error");
                arr[0] = e.getExtMessage();
            }
            else if (e.getMessage().equals("max size exceeded"))
            {
                str = config.getResource("taskoutput.upload.failed.maxsize.error");
                // Here {0} is the configured maxsize property as text, not a value carried by the
                // exception.
                arr[0] = config.getProperty("maxsize");
            }
            else if (e.getMessage().equals("extension not allowed"))
            {
                str = config.getResource("taskoutput.upload.failed.whitelist.error");
                arr[0] = e.getExtMessage();
            }
            else if (e.getMessage().equals("hidden file not allowed"))
            {
                str = config.getResource("taskoutput.upload.failed.hidden.error");
                arr[0] = e.getExtMessage();
            }
            else if (e.getMessage().equals("max files exceeded"))
            {
                str = config.getResource("taskoutput.upload.failed.maxfiles.error");
                arr[0] = e.getExtMessage();
            }
            else if (e.getMessage().equals("overwrite not allowed"))
            {
                str = config.getResource("taskoutput.upload.failed.overwrite.error");
                arr[0] = e.getExtMessage();
            }
            else arr[0] = e.getMessage();
            mf = new MessageFormat(str);
            String info = mf.format(arr);
            outputArea.append(info + Conf.CR);
            outputArea.append(config.getResource("taskoutput.separator") + Conf.CR);
            outputArea.setCaretPosition(outputArea.getDocument().getLength());
        }
    }

    /**
     * Invoked when a single file is starting to split.
     * @param o File.
     * @param size Total file size in bytes.
     * @param chunksize Chunk size in bytes.
     * @param nbchunk Number of chunk.
     * @param criteria Splitting criteria.
     */
    public void splitTriggered(Object o, long size, long chunksize, long nbchunk, String criteria)
    {
        if ((splitState == null) || (splitState.equalsIgnoreCase("enabled")))
        {
            String text = config.getResource("taskoutput.split.info");
            String sizetext = config.getResource("taskoutput.split.size");
            if ((o != null) && (o instanceof File))
            {
                File uploadFile = (File) o;
                MessageFormat mf = new MessageFormat(text);
                String info = mf.format(new Object[] { uploadFile.getName() });
                outputArea.append(info + Conf.CR);
                mf = new MessageFormat(sizetext);
                // {0} is the number of chunks and {1} the chunk size in bytes.
                info = mf.format(new Object[] { new Long(nbchunk), new Long(chunksize) });
                outputArea.append(info + Conf.CR);
            }
            outputArea.append(config.getResource("taskoutput.separator") + Conf.CR);
            outputArea.setCaretPosition(outputArea.getDocument().getLength());
        }
    }

    /**
     * Invoked when a single chunk is starting to upload.
     * @param index Current chunk index.
     * @param size Chunk size.
     */
    public void splitStarted(int index, long size)
    {
        if ((splitState == null) || (splitState.equalsIgnoreCase("enabled")))
        {
            String text = config.getResource("taskoutput.split.chunk.started");
            MessageFormat mf = new MessageFormat(text);
            String info = mf.format(new Object[] { new Integer(index) });
            // No line break is added, so splitCompleted or splitFailed finishes the same line for
            // this chunk.
            outputArea.append(info);
        }
    }

    /**
     * Invoked when a chunk uploading is in progress.
     * @param size upload progression in bytes.
     */
    public void dataSplit(long size)
    {
    }

    /**
     * Invoked when a single chunk uploading just completed.
     * @param chunkid Current chunk index.
     */
    public void splitCompleted(int chunkid)
    {
        if ((splitState == null) || (splitState.equalsIgnoreCase("enabled")))
        {
            String text = config.getResource("taskoutput.split.chunk.completed");
            MessageFormat mf = new MessageFormat(text);
            String info = mf.format(new Object[] { new Integer(chunkid) });
            outputArea.append(info + Conf.CR);
        }
    }

    /**
     * Invoked when a single chunk fails to upload.
     * @param chunkid Current chunk index.
     * @param reason Transfer exception.
     */
    public void splitFailed(int chunkid, ClientException reason)
    {
        if ((splitState == null) || (splitState.equalsIgnoreCase("enabled")))
        {
            String text = config.getResource("taskoutput.split.chunk.failed");
            MessageFormat mf = new MessageFormat(text);
            // The failure reason's message fills {0}.
            String info = mf.format(new Object[] { reason.getMessage() });
            outputArea.append(info + Conf.CR);
        }
    }

    /**
     * Invoked when a file compress is started.
     * @param o File object.
     * @param size Current file size.
     */
    public void compressStarted(Object o, long size)
    {
        if ((compressState == null) || (compressState.equalsIgnoreCase("enabled")))
        {
            if ((o != null) && (o instanceof File))
            {
                File uploadFile = (File) o;
                // Stored only when the object is a File, so compressCompleted divides by the size
                // from the last File seen.
                compressTotal = size;
                String text = config.getResource("taskoutput.compress.started");
                MessageFormat mf = new MessageFormat(text);
                String info = mf.format(new Object[] { uploadFile.getName() });
                // Left without a line break; compressCompleted or compressFailed ends the line.
                outputArea.append(info);
            }
        }
    }

    /**
     * Invoked when file compress is in progress.
     * @param currentsize Compressed file size.
     */
    public void dataCompressed(long currentsize)
    {
    }

    /**
     * Invoked when file compress is completed.
     * @param o File object.
     * @param currentsize Compressed file size.
     */
    public void compressCompleted(Object o, long currentsize)
    {
        if ((compressState == null) || (compressState.equalsIgnoreCase("enabled")))
        {
            String text = config.getResource("taskoutput.compress.completed");
            MessageFormat mf = new MessageFormat(text);
            // Percentage saved by compression. For example, compressTotal 1000 and currentsize 250
            // give 1 - 0.25 = 0.75, rounded to 75. An output larger than the input gives a
            // negative value.
            String info = mf.format(new Object[] { new Integer((int) Math.round(100 * (1 - (currentsize * 1.0 / compressTotal)))) });
            outputArea.append(info + Conf.CR);
        }
    }

    /**
     * Invoked when file compress is cancelled.
     */
    public void compressCancelled()
    {
    }

    /**
     * Invoked when file compress failed.
     * @param e Transfer Exception.
     */
    public void compressFailed(ClientException e)
    {
        if ((compressState == null) || (compressState.equalsIgnoreCase("enabled")))
        {
            String text = config.getResource("taskoutput.compress.failed");
            MessageFormat mf = new MessageFormat(text);
            String info = mf.format(new Object[] { e.getMessage() });
            outputArea.append(info + Conf.CR);
        }
    }

    /**
     * Invoked when a filter starts.
     * @param o File object.
     * @param filtertype Filter type.
     * @param str not used.
     */
    public void filterStarted(Object o, String filtertype, Object str)
    {
        // Filter messages have no on/off switch; they are skipped only when the resource text is
        // missing.
        String text = config.getResource("taskoutput.filter.started");
        if (text != null)
        {
            MessageFormat mf = new MessageFormat(text);
            String info = mf.format(new Object[] { filtertype });
            outputArea.append(info);
        }
    }

    /**
     * Invoked when filtering is in progress.
     * @param currentsize Current size in bytes.
     */
    public void dataFiltered(long currentsize)
    {
    }

    /**
     * Invoked when a filter ends.
     * @param o File object.
     * @param filtertype Filter type.
     */
    public void filterCompleted(Object o, String filtertype)
    {
        String text = config.getResource("taskoutput.filter.completed");
        if (text != null)
        {
            MessageFormat mf = new MessageFormat(text);
            String info = mf.format(new Object[] { filtertype });
            outputArea.append(info + Conf.CR);
        }
    }

    /**
     * Invoked when a filter failed.
     * @param e Transfer Exception.
     */
    public void filterFailed(ClientException e)
    {
        String text = config.getResource("taskoutput.filter.failed");
        if (text != null)
        {
            MessageFormat mf = new MessageFormat(text);
            String info = mf.format(new Object[] { e.getMessage() });
            outputArea.append(info + Conf.CR);
        }
    }

    // Drop handler.
    public void dragEnter(DropTargetDragEvent event)
    {
        // A drag is rejected while busy, or when neither a file list nor text is offered with copy
        // allowed; otherwise the event is left unchanged.
        if (!acceptsDrag(event)) event.rejectDrag();
        else return;
    }

    public void dragOver(DropTargetDragEvent event)
    {
        if (!acceptsDrag(event)) event.rejectDrag();
        else return;
    }

    /**
     * Nothing to undo, since no state is kept during a drag.
     */
    public void dragExit(DropTargetEvent event)
    {
    }

    public void dropActionChanged(DropTargetDragEvent event)
    {
        if (!acceptsDrag(event)) event.rejectDrag();
        else return;
    }

    public void drop(DropTargetDropEvent event)
    {
        // The first flavor, in the event's own order, that is a file list or plain text is used. A
        // source that lists text before its file list is therefore read as text.
        DataFlavor[] dataFlavors = event.getCurrentDataFlavors();
        DataFlavor filesFlavor = null;
        for (int i = 0; i < dataFlavors.length; i++)
        {
            if (DataFlavor.javaFileListFlavor.equals(dataFlavors[i]))
            {
                filesFlavor = dataFlavors[i];
                break;
            }
            else if (DataFlavor.stringFlavor.equals(dataFlavors[i]))
            {
                filesFlavor = dataFlavors[i];
                break;
            }
        }
        if (filesFlavor != null)
        {
            int dropAction = event.getSourceActions();
            // Without copy permission the method returns without accepting, rejecting or
            // completing the drop.
            if ((dropAction & DnDConstants.ACTION_COPY) == 0) return;
            else
            {
                // The drop is accepted before getTransferData is called.
                event.acceptDrop(DnDConstants.ACTION_COPY);
                Object transferObj = null;
                try
                {
                    Transferable transferable = event.getTransferable();
                    transferObj = transferable.getTransferData(filesFlavor);
                    // Any exception, including one raised while starting the upload, is reported
                    // to the source as a failed drop.
                    handleDropped(transferObj);
                }
                catch (IOException ioe)
                {
                    log.info("Drop error", ioe);
                    event.dropComplete(false);
                    return;
                }
                catch (UnsupportedFlavorException ufe)
                {
                    log.info("Drop error", ufe);
                    event.dropComplete(false);
                    return;
                }
                catch (Exception ufe)
                {
                    log.info("Drop error", ufe);
                    event.dropComplete(false);
                    return;
                }
                // Reached only after handleDropped returned normally.
                event.dropComplete(true);
            }
        }
    }

    /**
     * Same flavor search as drop, plus the busy check and a copy-action test. It returns true only
     * for a file list or text offered with copy allowed while no transfer is running.
     */
    protected boolean acceptsDrag(DropTargetDragEvent e)
    {
        if (busy) return false;
        DataFlavor[] dataFlavors = e.getCurrentDataFlavors();
        DataFlavor filesFlavor = null;
        for (int i = 0; i < dataFlavors.length; i++)
        {
            if (DataFlavor.javaFileListFlavor.equals(dataFlavors[i]))
            {
                filesFlavor = dataFlavors[i];
                break;
            }
            else if (DataFlavor.stringFlavor.equals(dataFlavors[i]))
            {
                filesFlavor = dataFlavors[i];
                break;
            }
        }
        if (filesFlavor != null)
        {
            int dropAction = e.getSourceActions();
            if ((dropAction & DnDConstants.ACTION_COPY) != 0) return true;
            else return false;
        }
        return false;
    }

    // KeyEventHandler for keyPressed.
    public void keyPressed(KeyEvent e)
    {
        // Ctrl+V, or Meta+V, pastes unless a transfer is running. Other keys do nothing, because
        // the area is not editable.
        if ((e.getKeyCode() == KeyEvent.VK_V) && (e.isControlDown() || e.isMetaDown()) && !busy) pasteFromClipboard();
    }

    // KeyEventHandler for keyReleased.
    public void keyReleased(KeyEvent e)
    {
    }

    // KeyEventHandler for keyTyped.
    public void keyTyped(KeyEvent e)
    {
    }

    // Upload files.
    public void handleDropped(Object o)
    {
        // Each element of a list is cast to File. A null or empty list starts nothing, and a null
        // object falls through to the unknown branch.
        if (o instanceof java.util.List)
        {
            java.util.List files = (java.util.List) o;
            if ((files != null) && (files.size() > 0))
            {
                ArrayList list = new ArrayList();
                ListIterator li = files.listIterator();
                while (li.hasNext())
                {
                    list.add(((File) li.next()).getAbsolutePath());
                }
                // The path list is set before begin is called, the same order chooseFiles uses.
                manager.setSource(list);
                manager.begin();
            }
        }
        else if (o instanceof String)
        {
            String text = (String) o;
            if (text.length() > 0)
            {
                ArrayList list = new ArrayList();
                // StringTokenizer treats each character of the separator as a delimiter, so with a
                // CR LF separator both characters split tokens and empty lines are skipped.
                StringTokenizer st = new StringTokenizer(text, System.getProperty("line.separator"));
                while (st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    if (token.startsWith("file://"))
                    {
                        token = token.substring(7, token.length());
                        if (token.endsWith("\r")) token = token.substring(0, token.length() - 1);
                    }
                    File file = new File(token);
                    // Only existing, readable paths are kept, so text that names no file starts
                    // nothing.
                    if ((file.exists()) && (file.canRead())) list.add(file.getAbsolutePath());
                }
                if (list.size() > 0)
                {
                    manager.setSource(list);
                    manager.begin();
                }
            }
        }
        else log.info("Unknown dropped objects");
    }

    // Upload files from clipboard.
    public void pasteFromClipboard()
    {
        log.info("Paste from clipboard");
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transferable = clipboard.getContents(this);
        if (transferable != null)
        {
            try
            {
                Object transferObj = null;
                // Unlike drop, a file list is preferred over text whenever both are offered.
                if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) transferObj = transferable.getTransferData(DataFlavor.javaFileListFlavor);
                else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) transferObj = transferable.getTransferData(DataFlavor.stringFlavor);
                // Paste and drop both lead into handleDropped, so the same conversion and start
                // rules apply.
                if (transferObj != null) handleDropped(transferObj);
                else log.info("Unsupported Flavor");
            }
            catch (UnsupportedFlavorException ufe)
            {
                // Errors are only logged; nothing is written to the output area.
                log.info("Paste error", ufe);
            }
            catch (IOException ioe)
            {
                log.info("Paste error", ioe);
            }
        }

    }

}
