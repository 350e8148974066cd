package javazoom.transfer.client.ftp;

import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * FtpClientFactory hands out FTP clients (FTPS for ftps:// urls) and keeps their session flags.
 */
public class FtpClientFactory
{
	private static final Log log = LogFactory.getLog(FtpClientFactory.class);

	private static FtpClientFactory instance = null;

	private int concurrency = -1;

	private HashMap sessions = null;

	private FtpClientFactory()
	{
		sessions = new HashMap();
	}

	public static synchronized FtpClientFactory getInstance()
	{
		if (instance == null)
		{
			instance = new FtpClientFactory();
		}
		return instance;
	}

	public FTPClient getClient()
	{
		return new FTPClient();
	}

	/**
	 * @param ftpsmode "implicit", else explicit (AUTH TLS).
	 * @param ftpsprot data channel protection level (C or P) sent once connected, none when null.
	 */
	public FTPClient getClient(String ftpsmode, final String ftpsprot)
	{
		boolean implicit = (ftpsmode != null) && (ftpsmode.equalsIgnoreCase("implicit"));
		SSLContext context = FTPSSocketFactory.getSSLContext();
		FTPSClient client = new FTPSClient(implicit, context)
		{
			protected void _connectAction_() throws IOException
			{
				super._connectAction_();
				if ((ftpsprot != null) && (ftpsprot.length() > 0))
				{
					execPBSZ(0);
					execPROT(ftpsprot.toUpperCase());
				}
			}
		};
		// Without a registered SSLFactory the context is null: a null trust manager gives the JVM's
		// default one, where the client's own checks only the certificate dates.
		if (context == null)
			client.setTrustManager(null);
		log.info("FTPS client : " + (implicit ? "implicit" : "explicit"));
		return client;
	}

	public void setConcurrency(String value)
	{
		if ((value != null) && (!value.equals("")))
		{
			try
			{
				concurrency = Integer.parseInt(value);
				log.info("FTP simultaneous connections = " + concurrency);
			} catch (NumberFormatException nfe)
			{
				log.info("Cannot parse concurrency" + nfe.getMessage());
			}
		}
	}

	public synchronized boolean isSessionOpened(FTPClient client)
	{
		return Boolean.TRUE.equals(sessions.get(client));
	}

	public synchronized void setSessionOpened(FTPClient client, boolean opened)
	{
		sessions.put(client, Boolean.valueOf(opened));
	}
}
