/*
 * Tests uploads over HTTPS to a local server whose certificate is self-signed. Once per class, the
 * running JDK's keytool writes a PKCS12 keystore into a temporary folder. Before each test, the
 * shared server from UploadTestSupport is replaced by one serving TLS with that keystore, and the
 * https protocol registration is cleared. Two tests set the weakssl parameter, to "true" and to
 * "dummy", and expect the file stored and one completion. The third sets nothing and expects one
 * failure caused by an SSLException, with nothing stored.
 */
package javazoom.transfer.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.net.ssl.SSLException;

import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Uploads to the stand-in serving HTTPS with a self-signed certificate made by keytool. */
public class WeakSSLTest extends UploadTestSupport
{
	private static File keystore;

	@BeforeClass
	public static void makeKeystore() throws Exception
	{
		keystore = new File(Files.createTempDirectory("weakssl").toFile(), "server.p12");
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
		// An exit code other than 0 means no keystore was written; failing here in the class setup
		// stops every test in the class from running.
		assertEquals(0, p.waitFor());
	}

	@AfterClass
	public static void dropKeystore()
	{
		// Clears the factory that the last weakssl test registered, so test classes run later in
		// the same JVM get the default https handling.
		Protocol.unregisterProtocol("https");
		keystore.delete();
		// The folder can only be removed once it is empty, so the keystore is deleted first.
		keystore.getParentFile().delete();
	}

	@Before
	public void serveHttps() throws Exception
	{
		server.close();
		server = startServer(null, keystore, "changeit");
		// weakssl registers its factory for the whole JVM: each test starts from the default one.
		Protocol.unregisterProtocol("https");
	}

	protected String url()
	{
		return "https://localhost:" + server.getPort() + "/upload";
	}

	@Test
	public void weakSslTrueAcceptsTheSelfSignedServer() throws Exception
	{
		params.put("weakssl", "true");
		upload(url(), local("a.txt", "alpha"));
		assertServerFiles("a.txt");
		assertDone(1);
	}

	@Test
	public void weakSslDummyAcceptsTheSelfSignedServer() throws Exception
	{
		params.put("weakssl", "dummy");
		upload(url(), local("a.txt", "alpha"));
		assertServerFiles("a.txt");
		assertDone(1);
	}

	@Test
	public void withoutWeakSslTheUploadFails() throws Exception
	{
		upload(url(), local("a.txt", "alpha"));
		assertEquals(events.toString(), 1, events.failures.size());
		// The recorded failure wraps the handshake's SSLException, because the default factory
		// does not accept the self-signed certificate.
		assertTrue(events.toString(), ((Exception) events.failures.get(0)).getCause() instanceof SSLException);
		assertServerFiles();
	}
}
