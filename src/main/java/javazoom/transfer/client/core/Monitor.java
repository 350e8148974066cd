package javazoom.transfer.client.core;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides partial upload/download resume.
 * Use it with TransferController for preventive/corrective resume upload/download.
 * <pre>
 * TransferController tc = new DTransfer();
 * // Init tc attributes.
 * Monitor m = new Monitor(tc ,30);
 * tc.init();
 * Thread monitor = new Thread(m);
 * // Run monitor thread (check every 30 seconds)
 * monitor.start();
 * // Stop monitor
 * m.setAbort(true);
 * </pre>
 */
public class Monitor implements TransferListener, Runnable
{
    private static final Log log = LogFactory.getLog(Monitor.class);
    private volatile boolean cancelled = false;
    private volatile boolean failed = false;
    private volatile boolean abort = false;
    private TransferController controller = null;
    // Time is miliseconds.
    private long time = 15*1000;
    
    /**
     * Constructor.
     * @param ctrl associated TransferController.
     * @param sec Number of seconds to wait between controller check.
     */
    public Monitor(TransferController ctrl, int sec)
    {
        super();
        // Seconds become milliseconds here; for example, 30 gives a 30000 ms sleep between checks.
        time = sec * 1000;
        controller = ctrl;
        // Registering here is what lets the flags below track the controller's failures and
        // cancellations.
        controller.addTransferListener(this);
    }

     /**
     * @see TransferListener#dataRead(long)
     */
    public void dataRead(long size)
    {
    }

    /**
     * Controller has been explicitly cancelled.
     */    
    public void transferCancelled()
    {
        cancelled = true;
    }

    /**
     * Finished to download/upload a not splitted object.
     */
    public void transferCompleted(Object object, byte[] content)
    {
    }

    /**
     * Finished to download/upload a list of objects (splitted or not).
     * @param objects The list of objects downloaded/uploaded.
     */
    public void transferDone(List objects)
    {
        // A finished run clears both flags so that a later check does not restart it.
        cancelled = false;
        failed = false;
    }

    /**
     * Download/Upload failed.
     * @param ce The exception thrown.
     */
    public void transferFailed(ClientException ce)
    {
        // Only a failure, not a completion, makes run restart the controller.
        failed = true;
    }

    /**
     * Download/Upload has started.
     * @param object The source object to download/upload.
     */
      public void transferStarted(Object object, long length)
    {
    }

    /**
     * A Download/Upload has been triggered.
     */
    public void transferTriggered(List sources, int op_type)
    {
        // Each new run starts with the flags cleared.
        cancelled = false;
        failed = false;
    }
 
   /**
     * @see Runnable#run()
     */
    public void run()
    {
       log.info("Monitor running (" + (time/1000) + "s)");
        while (!abort)
        {
           // A restart happens only when the controller has completed, was not cancelled, and
           // reported a failure.
           if ((controller.getStatus() == TransferController.COMPLETED_STATUS) && (!cancelled))
            {
                if (failed)
                {
                     log.info("Failure detected, restarting");
                     // Restart controller (no need to init it).
                     controller.begin();
                }
           }
            try
            {
                // The interrupt is swallowed, so interrupting the thread only shortens one wait
                // and never ends the loop.
                Thread.sleep(time);
            } catch (InterruptedException ie)
            {
            }
        }
    }
    
    /**
     * Set to true to Abort monitor.
     */
    public void setAbort(boolean b)
    {
        abort = b;
    }
}
