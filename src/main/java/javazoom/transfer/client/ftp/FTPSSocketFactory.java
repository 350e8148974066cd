package javazoom.transfer.client.ftp;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the SSLFactory registered for FTPS (weakssl); without one the JVM's default SSL context is
 * used.
 */
public class FTPSSocketFactory
{
	private static final Log log = LogFactory.getLog(FTPSSocketFactory.class);

	private static SSLFactory sslfactory = null;

	public static synchronized void registerSSLFactory(SSLFactory factory)
	{
		sslfactory = factory;
	}

	/**
	 * @return the context of the registered SSLFactory, null when none is registered or it fails.
	 */
	public static synchronized SSLContext getSSLContext()
	{
		SSLContext context = null;
		if (sslfactory != null)
		{
			try
			{
				context = sslfactory.getSSLContext();
			} catch (Exception e)
			{
				log.error("Cannot get SSL context", e);
			}
		}
		return context;
	}
}
