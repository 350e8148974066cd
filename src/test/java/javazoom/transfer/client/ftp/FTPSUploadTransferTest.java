/*
 * Runs FTPS uploads against the embedded server from FtpTestSupport, in explicit and implicit
 * mode, to pin down which server certificates each weakssl value accepts. Keystores are built once
 * for the class by running the JDK's keytool. Each test starts the server with one keystore, sets
 * parameters, uploads, then checks either the stored file or a single handshake failure with an
 * empty server home.
 */
package javazoom.transfer.client.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;

import javazoom.transfer.client.core.ClientException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FTPS against the embedded server, with keystores made by keytool: a self-signed certificate, and
 * one signed by a test CA that the JVM does not trust.
 */
public class FTPSUploadTransferTest extends FtpTestSupport
{
	/**
	 * Class-level folder, so the keystores outlive each test and are built only once.
	 */
	@ClassRule
	public static TemporaryFolder keys = new TemporaryFolder();

	static File selfsigned;
	static File casigned;

	@BeforeClass
	public static void makeKeystores() throws Exception
	{
		selfsigned = new File(keys.getRoot(), "self.p12");
		casigned = new File(keys.getRoot(), "signed.p12");
		File ca = new File(keys.getRoot(), "ca.p12");
		File csr = new File(keys.getRoot(), "server.csr");
		File crt = new File(keys.getRoot(), "server.crt");
		// The certificate's CN is the address the tests connect to.
		keytool("-genkeypair", "-alias", "ftp", "-dname", "CN=127.0.0.1", "-keystore", selfsigned.getPath());
		// bc:c marks this key as a CA so it can sign the server certificate.
		keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", ca.getPath());
		keytool("-genkeypair", "-alias", "ftp", "-dname", "CN=127.0.0.1", "-keystore", casigned.getPath());
		keytool("-certreq", "-alias", "ftp", "-file", csr.getPath(), "-keystore", casigned.getPath());
		keytool("-gencert", "-alias", "ca", "-infile", csr.getPath(), "-outfile", crt.getPath(), "-keystore", ca.getPath());
		// The CSR file is reused to hold the exported CA certificate.
		keytool("-exportcert", "-alias", "ca", "-file", csr.getPath(), "-keystore", ca.getPath());
		// The CA certificate is imported before the signed reply so keytool can link the reply
		// into a chain.
		keytool("-importcert", "-alias", "ca", "-file", csr.getPath(), "-noprompt", "-keystore", casigned.getPath());
		keytool("-importcert", "-alias", "ftp", "-file", crt.getPath(), "-keystore", casigned.getPath());
	}

	/**
	 * Runs keytool from the running JVM, adding RSA and one shared store password to every call;
	 * all output goes to a log whose path is the failure message on a non-zero exit.
	 */
	private static void keytool(String... args) throws Exception
	{
		String[] command = new String[args.length + 5];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		System.arraycopy(new String[] { "-keyalg", "RSA", "-storepass", "secret" }, 0, command, args.length + 1, 4);
		File log = new File(keys.getRoot(), "keytool.log");
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// Closing stdin makes any prompt read end of input instead of waiting.
		p.getOutputStream().close();
		assertEquals(log.getPath(), 0, p.waitFor());
	}

	private void uploadAndCheck() throws Exception
	{
		upload("ftps://127.0.0.1:" + port + "/", local("a.txt", "alpha"));
		assertEquals(Arrays.asList("triggered 1", "started a.txt", "completed a.txt", "done 1"), events.transfer());
		assertEquals("alpha", remote("a.txt"));
	}

	private void assertRefused()
	{
		// Exactly one failure, caused by the TLS handshake, and nothing stored in the server's
		// home folder.
		assertEquals(events.list.toString(), 1, events.failures.size());
		assertTrue(((ClientException) events.failures.get(0)).getCause() instanceof SSLHandshakeException);
		assertEquals(0, home.list().length);
	}

	@Test
	public void explicitWithWeakSslTrueAcceptsSelfSigned() throws Exception
	{
		startServer(selfsigned, false);
		params.put("weakssl", "true");
		// PROT P protects the data channel as well as the control channel.
		params.put("ftpsprot", "P");
		uploadAndCheck();
	}

	@Test
	public void implicitWithWeakSslDummyAcceptsSelfSigned() throws Exception
	{
		startServer(selfsigned, true);
		params.put("ftpsmode", "implicit");
		params.put("weakssl", "dummy");
		uploadAndCheck();
	}

	/**
	 * With no weakssl set, the self-signed certificate is refused.
	 */
	@Test
	public void withoutWeakSslSelfSignedIsRefused() throws Exception
	{
		startServer(selfsigned, false);
		upload("ftps://127.0.0.1:" + port + "/", local("a.txt", "alpha"));
		assertRefused();
	}

	@Test
	public void weakSslTrueRefusesAnUntrustedChainThatDummyAccepts() throws Exception
	{
		// true accepts a self-signed certificate but refuses this CA-signed chain; dummy accepts
		// both.
		startServer(casigned, false);
		params.put("weakssl", "true");
		upload("ftps://127.0.0.1:" + port + "/", local("a.txt", "alpha"));
		assertRefused();

		params.put("weakssl", "dummy");
		// init() is called again so the new weakssl value applies to the next run.
		controller.init();
		begin(local("a.txt", "alpha"));
		assertEquals("alpha", remote("a.txt"));
	}
}
