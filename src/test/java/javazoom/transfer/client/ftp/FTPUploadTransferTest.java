/*
 * Drives FTP uploads against the embedded server from FtpTestSupport and checks the recorded
 * events and the server's home folder. The tests cover folder recursion with a depth limit, login
 * failure and the interactive retry, account folders, overwrite handling, protocol logging, ASCII
 * mode, zip on the fly with name templates, rule checks before connecting, cancelling and session
 * reuse. A plain server is started before each test. Several tests call begin after upload to run
 * again on the same controller once parameters have changed.
 */
package javazoom.transfer.client.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import javazoom.transfer.client.mdesign.AuthenticationPane;

import org.junit.Before;
import org.junit.Test;

public class FTPUploadTransferTest extends FtpTestSupport
{
	@Before
	public void start() throws Exception
	{
		// With no keystore, the server speaks plain FTP.
		startServer(null, false);
	}

	@Test
	public void uploadsFilesAndFolderDownToMaxDepth() throws Exception
	{
		File a = local("a.txt", "alpha");
		local("dir/b.txt", "bravo");
		local("dir/sub/c.txt", "charlie");
		local("dir/sub/deep/d.txt", "delta");
		// Depth 1 reaches dir/sub/c.txt but not dir/sub/deep/d.txt, and the folder structure is
		// recreated on the server.
		controller.setMaxDepth(1);
		// The upload must also succeed without the pasv parameter.
		params.remove("pasv");
		upload(url(), a, new File(localDir, "dir"));
		// triggered counts the three allowed files, not the two sources.
		assertEquals(Arrays.asList("triggered 3", "started a.txt", "completed a.txt", "started b.txt", "completed b.txt",
				"started c.txt", "completed c.txt", "done 3"), events.transfer());
		assertEquals("alpha", remote("a.txt"));
		assertEquals("bravo", remote("dir/b.txt"));
		assertEquals("charlie", remote("dir/sub/c.txt"));
		assertFalse(new File(home, "dir/sub/deep").exists());
		// Bytes read sum the three uploaded files: alpha 5, bravo 5, charlie 7.
		assertEquals(5 + 5 + 7, events.read);
	}

	@Test
	public void wrongPasswordFailsWithInvalidCredentials() throws Exception
	{
		// The password property holds Base64 text, so the wrong value is encoded the same way.
		conf.getProperties().setProperty("password", base64("wrong"));
		upload(url(), local("a.txt", "alpha"));
		// A login failure follows triggered directly, with no started or done event, and nothing
		// is stored.
		assertEquals(Arrays.asList("triggered 1", "failed Invalid credentials"), events.transfer());
		assertEquals(0, home.list().length);
	}

	@Test
	public void authenticationAutoAsksAndRetriesWithWhatWasTyped() throws Exception
	{
		conf.getProperties().setProperty("password", base64("wrong"));
		// auto shows a login dialog after the wrong password; the helper thread finds it and
		// answers it.
		controller.setAuthentication("auto");
		final AuthenticationPane[] asked = new AuthenticationPane[1];
		Thread answer = new Thread(() -> {
			try
			{
				// Polls the open windows every 20 ms until a visible dialog holding an
				// AuthenticationPane appears.
				while (asked[0] == null)
				{
					for (Window w : Window.getWindows())
						if ((w instanceof JDialog) && w.isShowing() && (((JDialog) w).getContentPane().getComponent(0) instanceof AuthenticationPane))
							asked[0] = (AuthenticationPane) ((JDialog) w).getContentPane().getComponent(0);
					Thread.sleep(20);
				}
				// Swing components are changed on the event thread; setting the password and
				// clicking the first option submits the dialog.
				SwingUtilities.invokeAndWait(() -> {
					((AuthenticationPane.AuthenticationPanel) asked[0].getMessage()).getPasswordTextField().setText("secret");
					((JButton) asked[0].getOptions()[0]).doClick();
				});
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// Daemon, so a dialog that never appears cannot keep the JVM alive.
		answer.setDaemon(true);
		answer.start();
		upload(url(), local("a.txt", "alpha"));
		assertEquals(Arrays.asList("triggered 1", "started a.txt", "completed a.txt", "done 1"), events.transfer());
		// The dialog arrives already filled with the configured user name.
		assertEquals("user", asked[0].getAuthenticationModel().getUsername());
		assertEquals("alpha", remote("a.txt"));
	}

	@Test
	public void accountChangesIntoFolderAndAccountCreationCreatesIt() throws Exception
	{
		// The deprecated plain username and password parameters come before the Base64 ones.
		conf.getProperties().clear();
		params.put("username", "user");
		params.put("password", "secret");
		new File(home, "existing").mkdir();
		// account names a folder on the server that the upload changes into before storing.
		params.put("account", "existing");
		upload(url(), local("a.txt", "alpha"));
		assertEquals("alpha", remote("existing/a.txt"));

		params.put("account", "new/folder");
		// A missing nested account folder makes the run fail with Cannot change directory.
		begin(local("b.txt", "bravo"));
		assertTrue(events.transfer().contains("failed Cannot change directory"));
		// accountcreation creates the missing folders, here two levels deep.
		params.put("accountcreation", "true");
		begin(local("b.txt", "bravo"));
		assertEquals("bravo", remote("new/folder/b.txt"));
	}

	@Test
	public void overwriteFalseRefusesAndIndexRenameNumbers() throws Exception
	{
		// The ../home paths place old a.txt and a_1.txt straight into the server home.
		local("../home/a.txt", "old");
		local("../home/a_1.txt", "old");
		controller.setOverwrite("false");
		upload(url(), local("a.txt", "alpha"));
		// The refusal comes after started and leaves zero files done.
		assertEquals(Arrays.asList("triggered 1", "started a.txt", "failed overwrite not allowed", "done 0"), events.transfer());
		assertEquals("old", remote("a.txt"));

		controller.setOverwrite("indexrename");
		begin(local("a.txt", "alpha"));
		// a_1.txt is taken, so indexrename moves on to a_2.txt and the old file stays.
		assertTrue(events.transfer().contains("completed a_2.txt"));
		assertEquals("alpha", remote("a_2.txt"));
		assertEquals("old", remote("a.txt"));
	}

	@Test
	public void protocolLinesReachTheListener() throws Exception
	{
		upload(url(), local("a.txt", "alpha"));
		String lines = events.list.toString();
		// Each command is logged as a > line followed by its reply as a < line; USER and PASS
		// share one line with the password masked.
		assertTrue(lines, lines.contains("> CONNECT 127.0.0.1\n, < 220 "));
		assertTrue(lines, lines.contains("> USER user PASS ******\n, < 230 "));
		assertTrue(lines, lines.contains("> STOR a.txt\n, < 226 "));
		assertTrue(lines, lines.contains("> DISCONNECT\n"));
		// The real password never appears in any logged line.
		assertFalse(lines, lines.contains("secret"));
	}

	@Test
	public void asciiTransferTypeConvertsLineEnds() throws Exception
	{
		// In ascii mode the server stores CRLF line ends as LF.
		params.put("transfertype", "ascii");
		upload(url(), local("a.txt", "a\r\nb"));
		assertEquals("a\nb", remote("a.txt"));
	}

	@Test
	public void zipOnFlyAndTemplateNameTheStoredFile() throws Exception
	{
		// The file is zipped on the fly and named by the template. The server gets up_a.txt.zip,
		// and no zip is left beside the local file.
		conf.getProperties().setProperty("ziponfly", "true");
		conf.getProperties().setProperty("template", "up_:filename:");
		upload(url(), local("a.txt", "alpha"));
		ZipFile zip = new ZipFile(new File(home, "up_a.txt.zip"));
		assertEquals("a.txt", zip.entries().nextElement().getName());
		zip.close();
		assertFalse(new File(localDir, "a.txt.zip").exists());
	}

	@Test
	public void disallowedFileFailsBeforeConnecting() throws Exception
	{
		// A 3-byte maximum against a 5-byte file fails the rule check before any protocol line, so
		// the failure is the only event.
		controller.setMaxSize(3);
		upload(url(), local("a.txt", "alpha"));
		assertEquals(Collections.singletonList("failed max size exceeded"), events.list);
	}

	@Test
	public void cancelClosesTheStreamAndReportsNoFailure() throws Exception
	{
		// 200000 bytes, so the transfer is still running when the first progress callback cancels
		// it.
		char[] big = new char[200000];
		Arrays.fill(big, 'x');
		controller.setTimeOut(5000);
		init(url());
		controller.addTransferListener(new Events()
		{
			public void dataRead(long size)
			{
				// Cancels on the first progress report only; the cancelled flag stops repeat
				// calls.
				if (!controller.cancelled) controller.cancel();
			}
		});
		begin(local("a.txt", new String(big)));
		// A cancel shows as cancelled alone, with no failure or done event, and DISCONNECT is
		// still logged.
		assertEquals(Arrays.asList("triggered 1", "started a.txt", "cancelled"), events.transfer());
		assertTrue(events.list.toString(), events.list.contains("> DISCONNECT\n"));
	}

	@Test
	public void ftpSessionKeepsTheConnectionForTheNextRun() throws Exception
	{
		// ftpsession keeps the connection open after a run for the next one.
		params.put("ftpsession", "true");
		upload(url(), local("a.txt", "alpha"));
		begin(local("b.txt", "bravo"));
		assertEquals("bravo", remote("b.txt"));
		List lines = events.list;
		// Two runs log one CONNECT and a single NOOP, and no DISCONNECT.
		assertEquals(lines.toString(), 1, Collections.frequency(lines, "> CONNECT 127.0.0.1\n"));
		assertEquals(lines.toString(), 1, Collections.frequency(lines, "> NOOP\n"));
		assertFalse(lines.toString(), lines.contains("> DISCONNECT\n"));
	}
}
