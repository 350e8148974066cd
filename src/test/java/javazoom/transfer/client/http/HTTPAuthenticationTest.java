/*
 * Tests that HTTPUploadTransfer authenticates against an upload server started with required
 * credentials. Before each test the unauthenticated server from UploadTestSupport is replaced by
 * this one. Configured Base64 credentials must arrive as a Basic Authorization header, and wrong
 * ones end the run with a 401 failure and nothing stored. With authentication "auto", the
 * controller shows an AuthenticationPane, and the Answer thread fills it in and confirms. The
 * proxy case points the proxy settings at the same server and checks the proxy headers it
 * recorded.
 */
package javazoom.transfer.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import javazoom.transfer.client.mdesign.AuthenticationModel;
import javazoom.transfer.client.mdesign.AuthenticationPane;

import org.apache.commons.httpclient.Header;

import org.junit.Before;
import org.junit.Test;

public class HTTPAuthenticationTest extends UploadTestSupport
{
	/**
	 * The expected header: the scheme name followed by the Base64 of user, colon and password,
	 * which is how Basic authentication encodes credentials.
	 */
	private static final String BASIC = "Basic " + base64("joe:s3cret");

	@Before
	public void askForCredentials() throws Exception
	{
		// The first server is closed before the new one starts; both store into serverDir, and
		// url() reads the new server's port.
		server.close();
		server = startServer("joe:s3cret", null, null);
	}

	@Test
	public void sendsTheConfiguredCredentials() throws Exception
	{
		conf.getProperties().setProperty("username", base64("joe"));
		conf.getProperties().setProperty("password", base64("s3cret"));
		upload(url(), local("a.txt", "alpha"));
		assertServerFiles("a.txt");
		assertEquals(BASIC, request("POST").get("authorization"));
		assertDone(1);
	}

	@Test
	public void wrongCredentialsFail() throws Exception
	{
		conf.getProperties().setProperty("username", base64("joe"));
		conf.getProperties().setProperty("password", base64("wrong"));
		upload(url(), local("a.txt", "alpha"));
		// The failure detail is the HTTP status line, and the server keeps no file.
		assertFailed("server error", "HTTP/1.1 401 Unauthorized");
		assertServerFiles();
	}

	@Test(timeout = 30000)
	public void autoAsksForCredentialsOn401() throws Exception
	{
		controller.setAuthentication("auto");
		// The Answer thread is started before upload, because upload blocks this thread until the
		// run ends and something else has to answer the dialog.
		Answer answer = new Answer("joe", "s3cret");
		upload(url(), local("a.txt", "alpha"));
		// Stops the watcher so it cannot answer a dialog from a later test; a count of 1 shows the
		// controller asked exactly once.
		answer.interrupt();
		assertEquals(1, answer.count);
		assertServerFiles("a.txt");
		assertEquals(BASIC, request("POST").get("authorization"));
		assertDone(1);
	}

	/** A controller set up with no transfer parameters at all. */
	@Test(timeout = 30000)
	public void autoAsksForCredentialsWithoutParameters() throws Exception
	{
		controller.setAuthentication("auto");
		// Sets params to null, so init passes null to setParameters; the run must still ask for
		// credentials and finish.
		params = null;
		Answer answer = new Answer("joe", "s3cret");
		upload(url(), local("a.txt", "alpha"));
		answer.interrupt();
		assertEquals(1, answer.count);
		assertServerFiles("a.txt");
		assertDone(1);
	}

	/** A plain NTLM challenge has no realm: the dialog must still ask for the NTLM domain and host. */
	@Test
	public void ntlmChallengeWithoutRealm()
	{
		AuthenticationModel model = new AuthenticationModel();
		controller.parseAuthenticateHeader(new Header("Proxy-Authenticate", "NTLM"), model);
		assertTrue(model.isNTLM());
		assertEquals("NTLM", model.getScheme());
	}

	@Test(timeout = 30000)
	public void autoAsksForProxyCredentialsOn407() throws Exception
	{
		controller.setAuthentication("auto");
		// The proxy is the same test server, so both the proxy challenge and the proxied request
		// reach it and are recorded there.
		params.put("httpproxyhost", "localhost");
		params.put("httpproxyport", String.valueOf(server.getPort()));
		Answer answer = new Answer("joe", "s3cret");
		upload(url(), local("a.txt", "alpha"));
		answer.interrupt();
		assertEquals(1, answer.count);
		assertServerFiles("a.txt");
		// The recorded "proxy" entry shows the request came through the proxy path, and
		// proxy-authorization carries the same Basic value.
		assertEquals("true", request("POST").get("proxy"));
		assertEquals(BASIC, request("POST").get("proxy-authorization"));
		assertDone(1);
	}

	/** Answers each AuthenticationPane dialog that shows up, as a user typing and confirming. */
	static class Answer extends Thread
	{
		private final String user, password;
		/**
		 * Written by this thread and read by the test thread, so it is volatile.
		 */
		volatile int count = 0;

		Answer(String user, String password)
		{
			this.user = user;
			this.password = password;
			// A daemon thread cannot keep the JVM alive if a test ends without interrupting it.
			setDaemon(true);
			// Starts in the constructor, so watching begins before the test triggers any dialog.
			start();
		}

		public void run()
		{
			while (true)
			{
				// getWindows also returns windows that were hidden or disposed, so the check below
				// keeps only dialogs on screen.
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++)
				{
					if (!(windows[i] instanceof JDialog) || !windows[i].isShowing()) continue;
					final JDialog dialog = (JDialog) windows[i];
					// Expects the dialog's first content component to be the AuthenticationPane,
					// and its message to be the panel holding the text fields.
					final AuthenticationPane pane = (AuthenticationPane) dialog.getContentPane().getComponent(0);
					final AuthenticationPane.AuthenticationPanel panel = (AuthenticationPane.AuthenticationPanel) pane.getMessage();
					count++;
					try
					{
						// The text fields and the button are changed on the Swing event thread;
						// invokeAndWait returns only after the first option button has been
						// clicked.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								panel.getUsernameTextField().setText(user);
								panel.getPasswordTextField().setText(password);
								((JButton) pane.getOptions()[0]).doClick();
							}
						});
						// Waits until the dialog closes, so the next scan does not count and
						// answer the same dialog a second time.
						while (dialog.isShowing())
							Thread.sleep(10);
					} catch (Exception e)
					{
						// Any failure, including an interrupt during this wait, ends the thread
						// with a RuntimeException.
						throw new RuntimeException(e);
					}
				}
				try
				{
					Thread.sleep(20);
				} catch (InterruptedException e)
				{
					// An interrupt during the pause between scans is the normal way this thread
					// ends.
					return;
				}
			}
		}
	}
}
