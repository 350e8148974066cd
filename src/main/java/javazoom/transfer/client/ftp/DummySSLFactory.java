/*
 * Builds a new TLS context on each call, with a single trust manager whose check methods have
 * empty bodies, so no chain is rejected and no issuers are listed; key managers and the random
 * source are null, so the JVM defaults apply.
 */
package javazoom.transfer.client.ftp;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSLFactory that accepts any server certificate. Registered for weakssl=dummy.
 */
public class DummySSLFactory implements SSLFactory
{
	public SSLContext getSSLContext() throws Exception
	{
		TrustManager dummy = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { dummy }, null);
		return context;
	}
}
