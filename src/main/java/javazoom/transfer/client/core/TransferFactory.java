package javazoom.transfer.client.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TransferFactory.
 * 
 */
public class TransferFactory
{
    private static final Log log = LogFactory.getLog(TransferFactory.class);
    private static TransferFactory instance = null;
    
    /**
     * Default Constructor (hidden).
     */
    private TransferFactory()
    {
        super();
    }

    /**
     * Get the instance of TransferFactory.
     * @return Instance of TransferFactory (Singleton).
     */
    public static synchronized TransferFactory getInstance()
    {
        if (instance == null)
        {
            instance = new TransferFactory();
        }
        return instance;
    }

    /**
     * Get a TransferController instance from a FQN class name.
     * @param fqn Full Qualified Name of a TransferController class.
     * @return TransferController instance. null if not found.
     */
    public TransferController getTransferController(String fqn)
    {
        TransferController tc = null;
        try
        {
            if (fqn != null)
            {
                // Any failure to load, cast or construct is logged and swallowed, so callers must
                // check for a null result.
                Class fc = Class.forName(fqn);
                // Needs a public no-argument constructor; a class that does not implement
                // TransferController fails the cast and also yields null.
                tc = (TransferController) fc.getConstructor().newInstance(null);
            }
        } catch (Exception e)
        {
            log.error(e);
        }
        return tc;
    }
}
