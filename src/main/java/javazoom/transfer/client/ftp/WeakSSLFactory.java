/*
 * Wraps the JVM's default X509 trust manager. Client checks and the accepted issuers go straight
 * to it, and so do server checks, except for a chain of exactly one certificate whose subject
 * equals its issuer: that chain passes if its signature verifies with its own public key and it is
 * within its validity dates. A new TLS context is built on each call.
 */
package javazoom.transfer.client.ftp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSLFactory that accepts a self-signed server certificate; any other chain goes to the default
 * trust manager. Registered for weakssl=true.
 */
public class WeakSSLFactory implements SSLFactory
{
	public SSLContext getSSLContext() throws Exception
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the default trust store, and the first manager it
		// returns is cast to X509TrustManager.
		factory.init((KeyStore) null);
		final X509TrustManager standard = (X509TrustManager) factory.getTrustManagers()[0];
		TrustManager weak = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				standard.checkClientTrusted(chain, authType);
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				// Chains of two or more certificates, or a single certificate issued by someone
				// else, skip this branch and go to the default manager.
				if ((chain != null) && (chain.length == 1) && (chain[0].getSubjectX500Principal().equals(chain[0].getIssuerX500Principal())))
				{
					try
					{
						// Self-signed: the certificate verifies with its own key.
						chain[0].verify(chain[0].getPublicKey());
					}
					catch (GeneralSecurityException e)
					{
						// Wrapping the error keeps the method within its declared
						// CertificateException.
						throw new CertificateException(e);
					}
					// This throws when the certificate is expired or not yet valid, so a correctly
					// signed but out-of-date certificate still fails.
					chain[0].checkValidity();
					return;
				}
				standard.checkServerTrusted(chain, authType);
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return standard.getAcceptedIssuers();
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { weak }, null);
		return context;
	}
}
