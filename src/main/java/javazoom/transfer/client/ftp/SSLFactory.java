package javazoom.transfer.client.ftp;

import javax.net.ssl.SSLContext;

/**
 * Gives the SSL context that FTPS connections use; registered with FTPSSocketFactory.
 */
public interface SSLFactory
{
	SSLContext getSSLContext() throws Exception;
}
