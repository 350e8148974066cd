/*
 * Base class for FTP upload tests, run against an embedded Apache FtpServer. Before each test it
 * creates temporary home and local folders, a configuration holding the Base64-encoded login, and
 * an FTPUploadTransfer obtained from TransferFactory. A test then calls startServer, with a
 * keystore for explicit or implicit TLS if it needs one, and then upload. upload runs init, which
 * points the controller at the URL and attaches the Events recorder, and then begin, which hands
 * over the source paths and polls until the controller reports completion. local writes inputs and
 * remote reads what arrived in the server home, both as ISO-8859-1, so contents compare character
 * for character.
 */
package javazoom.transfer.client.ftp;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javazoom.transfer.client.core.ProtocolListener;
import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.core.TransferFactory;
import javazoom.transfer.client.http.UploadTestSupport;
import javazoom.transfer.client.util.Conf;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Embeds Apache FtpServer (user "user", password "secret", a temporary home) on a free localhost
 * port and sets up FTPUploadTransfer as the applet does; records the listener events.
 */
public abstract class FtpTestSupport
{
	/**
	 * JUnit creates a new folder tree for each test and deletes it afterwards, so home and
	 * localDir never carry files between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stays null until a test calls startServer; stopServer relies on that.
	 */
	protected FtpServer server;
	/**
	 * The port the server actually bound, read back after start because the listener asks for port
	 * 0.
	 */
	protected int port;
	protected File home;
	protected File localDir;
	protected Conf conf;
	/**
	 * Raw map handed to the controller in init; tests may add entries before calling upload.
	 */
	protected HashMap params;
	protected FTPUploadTransfer controller;
	/**
	 * Registered as both transfer and protocol listener, so transfer events and protocol lines
	 * share one ordered list.
	 */
	protected Events events;

	@Before
	public void setUpController() throws Exception
	{
		// The FTP user's home directory, so files that reach the server appear here for remote()
		// to read.
		home = tmp.newFolder("home");
		localDir = tmp.newFolder("local");
		conf = new Conf(null);
		// The login goes into the configuration Base64-encoded, the same form the HTTP tests use.
		conf.getProperties().setProperty("username", base64("user"));
		conf.getProperties().setProperty("password", base64("secret"));
		params = new HashMap();
		// Passive mode is on by default; a test can change params before init reads them.
		params.put("pasv", "true");
		events = new Events();
		// The controller is created by class name through the factory and cast to
		// FTPUploadTransfer so the tests can reach its concrete methods.
		controller = (FTPUploadTransfer) TransferFactory.getInstance().getTransferController("javazoom.transfer.client.ftp.FTPUploadTransfer");
		controller.setRawConf(conf);
		FTPSSocketFactory.registerSSLFactory(null);
	}

	@After
	public void stopServer()
	{
		// The null check covers tests that never start a server.
		if (server != null) server.stop();
	}

	/** Starts the server, with TLS (explicit or implicit) when a keystore is given. */
	protected void startServer(File keystore, boolean implicit) throws Exception
	{
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port, so parallel or repeated runs do not collide;
		// the real port is read back once the server has started.
		listener.setPort(0);
		if (keystore != null)
		{
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keystore);
			ssl.setKeystorePassword("secret");
			listener.setSslConfiguration(ssl.createSslConfiguration());
			// The same keystore serves both modes; implicit TLS handshakes as soon as the
			// connection opens, while explicit TLS waits for the client to ask for it.
			listener.setImplicitSsl(implicit);
		}
		factory.addListener("default", listener.createListener());
		ConnectionConfigFactory connection = new ConnectionConfigFactory();
		// No delay after a failed login, so tests of wrong credentials fail quickly instead of
		// waiting.
		connection.setLoginFailureDelay(0);
		factory.setConnectionConfig(connection.createConnectionConfig());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// Passwords are stored and compared as plain text, so the password set on the user below
		// is the one a client must send.
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		factory.setUserManager(users.createUserManager());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// Without WritePermission the user could log in but could not store uploads.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		// This must run after start(), because only then has the listener bound its port.
		port = factory.getListener("default").getPort();
	}

	/** Configures the controller for the url as the applet does and uploads the files; waits for the end. */
	protected void upload(String url, File... files) throws Exception
	{
		init(url);
		begin(files);
	}

	protected void init(String url) throws Exception
	{
		controller.setTarget(new ArrayList(Collections.singletonList(url)));
		// java.net.URL has no built-in handler for an ftps scheme and would throw
		// MalformedURLException, so the server URL uses ftp while the target list keeps the URL as
		// given.
		controller.setServerUrl(new URL(url.replaceFirst("^ftps:", "ftp:")));
		controller.setParameters(params);
		controller.init();
		controller.addTransferListener(events);
		controller.addProtocolListener(events);
	}

	protected void begin(File... files) throws Exception
	{
		// The controller receives absolute path strings, not File objects.
		List sources = new ArrayList();
		for (int i = 0; i < files.length; i++)
			sources.add(files[i].getAbsolutePath());
		controller.setSource(sources);
		controller.begin();
		// Polls every 20 ms for up to 20 seconds; if the run hangs, the assertion below fails with
		// the last status in its message instead of blocking the build.
		long end = System.currentTimeMillis() + 20000;
		while ((controller.getStatus() != TransferController.COMPLETED_STATUS) && (System.currentTimeMillis() < end))
			Thread.sleep(20);
		assertTrue("status " + controller.getStatus(), controller.getStatus() == TransferController.COMPLETED_STATUS);
	}

	protected String url()
	{
		return "ftp://127.0.0.1:" + port + "/";
	}

	protected File local(String path, String content) throws IOException
	{
		File f = new File(localDir, path);
		f.getParentFile().mkdirs();
		// ISO-8859-1 gives one byte per character for the ASCII contents the tests use, so byte
		// counts equal string lengths.
		Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	protected String remote(String path) throws IOException
	{
		return new String(Files.readAllBytes(new File(home, path).toPath()), StandardCharsets.ISO_8859_1);
	}

	protected static String base64(String s)
	{
		// getBytes() uses the platform default charset, which gives the same bytes as UTF-8 for
		// these ASCII values.
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	/** Events in order: transfer events by name, protocol lines as "> request" and "< response". */
	public static class Events extends UploadTestSupport.Events implements ProtocolListener
	{
		public void requestSent(Object o)
		{
			// The prefixes let transfer() tell protocol lines apart from transfer events.
			list.add("> " + o);
		}

		public void responseReceived(Object o)
		{
			list.add("< " + o);
		}

		/** The transfer events, without the protocol lines. */
		public List transfer()
		{
			List result = new ArrayList();
			// The list is a Collections.synchronizedList, and iterating it requires holding its
			// lock by hand while listener threads may still be appending.
			synchronized (list)
			{
				// (?s) lets the dot match line breaks, so a multi-line server response is still
				// recognised as a protocol line and dropped.
				for (int i = 0; i < list.size(); i++)
					if (!((String) list.get(i)).matches("(?s)[<>] .*")) result.add(list.get(i));
			}
			return result;
		}
	}
}
