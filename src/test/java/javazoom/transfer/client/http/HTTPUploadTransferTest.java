/*
 * Runs HTTPUploadTransfer end to end against the local upload server from UploadTestSupport. The
 * tests cover POST and PUT with fields, chunking, zip and gzip on the fly, resume, overwrite and
 * rename rules, file rules, error headers, cookies and MIME types, a shared pooled client,
 * timeouts, filters, cancelling and monitor restarts. Each test sets params, configuration
 * properties or controller setters, then calls upload, which runs in the calling thread unless
 * threading is turned on. It then checks the files under serverDir, the requests the server
 * recorded and the Events list. Tests that upload more than once call fresh in between, so each
 * run has its own controller and event record.
 */
package javazoom.transfer.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javazoom.transfer.client.core.ClientException;
import javazoom.transfer.client.core.Monitor;
import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.core.TransferFilter;
import javazoom.transfer.client.util.Conf;

import org.junit.Test;

public class HTTPUploadTransferTest extends UploadTestSupport
{
	@Test
	public void uploadsFilesAndFoldersByPostWithTheirFields() throws Exception
	{
		// Builds a tree three levels deep below folder, plus an empty subfolder, to test depth
		// limits and the reporting of empty folders.
		File a = local("a.txt", "alpha");
		local("folder/b.txt", "beta");
		local("folder/sub/c.txt", "gamma");
		local("folder/sub/deeper/d.txt", "delta");
		new File(localDir, "folder/empty").mkdirs();
		// The expected files show that depth 1 reaches folder/sub/c.txt but leaves out
		// folder/sub/deeper/d.txt.
		controller.setMaxDepth(1);
		params.put("note", "hello");
		params.put("relativefilename", "true");
		params.put("fullfilename", "true");
		params.put("selectedfullfilename", "true");
		params.put("emptydirectory", "true");
		upload(url(), a, new File(localDir, "folder"));
		assertServerFiles("a.txt", "folder/", "folder/b.txt", "folder/empty/", "folder/sub/", "folder/sub/c.txt");
		assertEquals("gamma", text(new File(serverDir, "folder/sub/c.txt")));
		// request returns the last POST, which is c.txt's, so the path fields are checked against
		// that file.
		Map post = request("POST");
		assertEquals("hello", post.get("note"));
		assertEquals("folder/sub/c.txt", post.get("relativefilename"));
		File c = new File(localDir, "folder/sub/c.txt");
		assertEquals(c.getAbsolutePath(), post.get("fullfilename"));
		assertEquals(c.getAbsolutePath(), post.get("selectedfullfilename"));
		// Two paths are selected, yet the trigger reports three sources: the files a, b and c.
		assertEquals("triggered 3", events.list.get(0));
		// selectedfullfilename=true reports the empty folder too
		assertDone(4);
	}

	@Test
	public void uploadsByPut() throws Exception
	{
		File a = local("a.txt", "alpha");
		params.put("httpmethod", "put");
		params.put("note", "hello");
		// With the trailing slash the PUT goes to /upload/a.txt, as the target assertion shows.
		upload(url() + "/", a);
		assertServerFiles("a.txt");
		assertEquals("alpha", text(new File(serverDir, "a.txt")));
		assertEquals("/upload/a.txt", request("PUT").get("target"));
		assertEquals("hello", request("PUT").get("note"));
		assertDone(1);
	}

	@Test
	public void sendsNothingWithMethodNone() throws Exception
	{
		params.put("httpmethod", "none");
		upload(url(), local("a.txt", "alpha"));
		assertServerFiles();
		// Method none still counts the file as completed, but the server records no request at
		// all.
		assertTrue(server.requests.isEmpty());
		assertDone(1);
	}

	@Test
	public void sendsChunksThatTheServerJoins() throws Exception
	{
		// Each copy of "chunk" is followed by a digit, so 500 copies make 3000 characters; at a
		// chunk size of 1000 that gives the 3 chunks and 3 completions checked below.
		String content = repeat("chunk", 500);
		local("folder/a.txt", content);
		controller.setChunkSize(1000);
		// Chunks are written into this folder, which must be empty again once the upload is over.
		controller.setTmpDir(tmp.newFolder("chunks").getAbsolutePath());
		params.put("relativefilename", "true");
		upload(url(), new File(localDir, "folder"));
		assertServerFiles("folder/", "folder/a.txt");
		assertEquals(content, text(new File(serverDir, "folder/a.txt")));
		assertTrue(events.list.contains("split 3"));
		assertTrue(events.list.contains("split completed 3"));
		assertEquals(0, new File(controller.getTmpDir()).list().length);
		assertDone(3);
	}

	@Test
	public void zipsOnTheFlyExceptIgnoredFiles() throws Exception
	{
		File a = local("a.txt", "alpha");
		File img = local("b.jpg", "jpeg");
		File tmpdir = tmp.newFolder("zip");
		conf.getProperties().setProperty("ziponfly", "zip");
		// Files matching the ignore list are sent unchanged, so b.jpg arrives as is and only a.txt
		// becomes an archive.
		controller.setZipIgnoreList("*.jpg");
		controller.setTmpDir(tmpdir.getAbsolutePath());
		upload(url(), a, img);
		assertServerFiles("a.txt.zip", "b.jpg");
		ZipInputStream zin = new ZipInputStream(new FileInputStream(new File(serverDir, "a.txt.zip")));
		assertEquals("a.txt", zin.getNextEntry().getName());
		assertEquals("alpha", new String(readAll(zin), StandardCharsets.ISO_8859_1));
		zin.close();
		// The archive built in tmpdir has been removed after sending.
		assertEquals(0, tmpdir.list().length);
		assertDone(2);
	}

	@Test
	public void gzipsOnTheFly() throws Exception
	{
		File a = local("a.txt", "alpha");
		conf.getProperties().setProperty("ziponfly", "gzip");
		upload(url(), a);
		assertServerFiles("a.txt.gz");
		GZIPInputStream gin = new GZIPInputStream(new FileInputStream(new File(serverDir, "a.txt.gz")));
		assertEquals("alpha", new String(readAll(gin), StandardCharsets.ISO_8859_1));
		gin.close();
		// With no tmpdir set, the .gz file must not be left next to the source.
		assertFalse(new File(localDir, "a.txt.gz").exists());
		assertDone(1);
	}

	@Test
	public void zipsAFolderAsOneArchive() throws Exception
	{
		local("folder/b.txt", "beta");
		local("folder/sub/c.txt", "gamma");
		conf.getProperties().setProperty("ziponfly", "zip");
		// The whole folder becomes one folder.zip, whose entry names keep the folder/ prefix.
		controller.setZipFolder("true");
		upload(url(), new File(localDir, "folder"));
		assertServerFiles("folder.zip");
		ZipInputStream zin = new ZipInputStream(new FileInputStream(new File(serverDir, "folder.zip")));
		StringBuilder names = new StringBuilder();
		for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry())
			names.append(e.getName()).append(' ');
		zin.close();
		assertTrue(names.toString(), names.indexOf("folder/b.txt") >= 0 && names.indexOf("folder/sub/c.txt") >= 0);
		assertFalse(new File(localDir, "folder.zip").exists());
		assertDone(1);
	}

	@Test
	public void resumesAPartialUploadWithTheRestOnly() throws Exception
	{
		// 400 copies of "resume" plus a digit make 2800 characters, and the server already holds
		// the first 1000.
		String content = repeat("resume", 400);
		File a = local("a.txt", content);
		Files.write(new File(serverDir, "a.txt").toPath(), content.substring(0, 1000).getBytes(StandardCharsets.ISO_8859_1));
		conf.getProperties().setProperty("resume", "md5");
		upload(url(), a);
		assertEquals(content, text(new File(serverDir, "a.txt")));
		assertEquals("md5", request("HEAD").get("checksum"));
		// The checksum matches the first 1000 bytes, so only the rest is sent, with the range
		// bytes 1000-2799/2800.
		assertEquals("bytes 1000-" + (content.length() - 1) + "/" + content.length(), request("POST").get("content-range"));
		assertDone(1);
	}

	@Test
	public void resumeSendsTheWholeFileOnAChecksumMismatch() throws Exception
	{
		String content = repeat("resume", 400);
		File a = local("a.txt", content);
		// The server holds 700 characters of other content, so the crc check fails and the whole
		// file goes out with no Content-Range.
		Files.write(new File(serverDir, "a.txt").toPath(), repeat("other!", 100).getBytes(StandardCharsets.ISO_8859_1));
		conf.getProperties().setProperty("resume", "crc");
		upload(url(), a);
		assertEquals(content, text(new File(serverDir, "a.txt")));
		assertEquals("crc", request("HEAD").get("checksum"));
		assertNull(request("POST").get("content-range"));
		assertDone(1);
	}

	@Test
	public void resumesByPut() throws Exception
	{
		String content = repeat("resume", 400);
		File a = local("a.txt", content);
		Files.write(new File(serverDir, "a.txt").toPath(), content.substring(0, 1000).getBytes(StandardCharsets.ISO_8859_1));
		conf.getProperties().setProperty("resume", "true");
		params.put("httpmethod", "put");
		upload(url(), a);
		assertEquals(content, text(new File(serverDir, "a.txt")));
		// Resuming by PUT sends only the missing part: 2800 - 1000 = 1800 bytes.
		assertEquals(String.valueOf(content.length() - 1000), request("PUT").get("content-length"));
		assertDone(1);
	}

	@Test
	public void overwriteRulesRefuseOrRenameAnExistingFile() throws Exception
	{
		File a = local("a.txt", "new");
		Files.write(new File(serverDir, "a.txt").toPath(), "old".getBytes());
		// a_1.txt is taken too, so index renaming has to move on to a_2.txt.
		Files.write(new File(serverDir, "a_1.txt").toPath(), "old".getBytes());
		controller.setOverwrite("false");
		upload(url(), a);
		// With overwrite off, the run fails and the old content stays.
		assertFailed("overwrite not allowed", null);
		assertEquals("old", text(new File(serverDir, "a.txt")));

		// New controller and events, so the failure above is not counted against the second run.
		fresh();
		controller.setOverwrite("indexrename");
		upload(url(), a);
		assertServerFiles("a.txt", "a_1.txt", "a_2.txt");
		assertEquals("new", text(new File(serverDir, "a_2.txt")));
		// Entries 0 and 1 are the trigger and start events; entry 2 reports the renamed file.
		assertEquals("completed a_2.txt", events.list.get(2));
		assertDone(1);
	}

	@Test
	public void renamesByTemplate() throws Exception
	{
		conf.getProperties().setProperty("template", "up-:name:-:timestamp::extension:");
		upload(url(), local("a.txt", "alpha"));
		assertEquals(1, serverFiles().size());
		// :name: gives the base name without extension, :timestamp: gives digits, and :extension:
		// brings its own dot.
		assertTrue(serverFiles().toString(), ((String) serverFiles().get(0)).matches("up-a-[0-9]+\\.txt"));
		assertDone(1);
	}

	@Test
	public void fileRulesFailWithTheirMessages() throws Exception
	{
		File txt = local("a.txt", "alpha");
		File jpg = local("b.jpg", "jpeg");
		File hidden = local(".hidden", "secret");
		// Each row holds a rule, its value and the expected failure message. The inputs are a.txt
		// (5 bytes) and either b.jpg (4 bytes) or .hidden. So maxsize 4 refuses a.txt, minsize 5
		// refuses b.jpg, and maxfiles 1 refuses the second file.
		String[][] rules = { { "whitelist", "*.txt", "extension not allowed" }, { "blacklist", "*.jpg", "extension not allowed" },
				{ "maxsize", "4", "max size exceeded" }, { "minsize", "5", "min size no reached" }, { "maxfiles", "1", "max files exceeded" },
				{ "hiddenfile", "reject", "hidden file not allowed" } };
		for (int i = 0; i < rules.length; i++)
		{
			fresh();
			String rule = rules[i][0], value = rules[i][1];
			if (rule.equals("whitelist")) controller.setWhiteList(value);
			if (rule.equals("blacklist")) controller.setBlackList(value);
			if (rule.equals("maxsize")) controller.setMaxSize(Long.parseLong(value));
			if (rule.equals("minsize")) controller.setMinSize(Long.parseLong(value));
			if (rule.equals("maxfiles")) controller.setMaxFiles(Long.parseLong(value));
			if (rule.equals("hiddenfile")) controller.setHidden(value);
			// Only the hidden-file rule is given .hidden; every other rule pairs a.txt with b.jpg.
			upload(url(), txt, rule.equals("hiddenfile") ? hidden : jpg);
			assertFailed(rules[i][2], null);
			// A refused file fails the whole run before anything is stored.
			assertServerFiles();
		}
	}

	@Test
	public void policySkipsWhatTheRulesRefuse() throws Exception
	{
		controller.setWhiteList("*.txt");
		// With policy ignore, a refused file is dropped instead of failing the run, and it is
		// already missing from the trigger count.
		controller.setPolicy("ignore");
		upload(url(), local("a.txt", "alpha"), local("b.jpg", "jpeg"));
		assertServerFiles("a.txt");
		assertEquals("triggered 1", events.list.get(0));
		assertDone(1);
	}

	@Test
	public void aServerErrorFailsWithTheErrorHeader() throws Exception
	{
		File a = local("a.txt", "alpha");
		// A directory where a.txt would go makes the store fail on the server, which answers 500.
		new File(serverDir, "a.txt").mkdir();
		upload(url(), a);
		assertFailed("server error", "HTTP/1.1 500 Internal Server Error");

		fresh();
		// With an error header named, the failure detail comes from that header, and the parameter
		// itself is not sent as a form field.
		params.put("errorheader", "X-Upload-Error");
		upload(url(), a);
		assertFailed("server error", null);
		assertTrue(((ClientException) events.failures.get(0)).getExtMessage().startsWith("cannot store"));
		assertNull(request("POST").get("errorheader"));
	}

	@Test
	public void sendsTheCookieAndCustomMimeType() throws Exception
	{
		params.put("cookiename", "session");
		params.put("cookievalue", "s3cr3t");
		params.put("cookiepath", "/");
		// The format is type:.extension pairs separated by semicolons; a.xyz matches the first
		// pair.
		params.put("mimetypes", "application/x-test:.xyz;text/x-other:.oth");
		params.put("httpmethod", "put");
		upload(url(), local("a.xyz", "xyz"));
		Map put = request("PUT");
		assertTrue(String.valueOf(put.get("cookie")), String.valueOf(put.get("cookie")).indexOf("session=s3cr3t") >= 0);
		assertEquals("application/x-test", put.get("content-type"));
		assertDone(1);
	}

	@Test(timeout = 20000)
	public void sharesOnePooledConnectionWithConcurrencyAlsoAfterAServerError() throws Exception
	{
		File blocker = new File(serverDir, "b.txt");
		blocker.mkdir();
		// One shared client for all controllers, with resume on; stopServer sets the factory back
		// afterwards.
		conf.getProperties().setProperty("concurrency", "1");
		conf.getProperties().setProperty("resume", "true");
		// The directory blocks b.txt, so the first run ends with a server error after a.txt.
		upload(url(), local("a.txt", "alpha"), local("b.txt", "beta"));
		assertFailed("server error", null);
		blocker.delete();
		events.failures.clear();
		// Runs begin again on the same controller and sources once the blocker is gone; the client
		// must still be the factory's shared instance, and both files must arrive.
		controller.begin();
		assertSame(HttpClientFactory.getInstance().getClient(), controller.getClient());
		assertServerFiles("a.txt", "b.txt");
		assertTrue(events.list.contains("done 2"));
	}

	@Test(timeout = 20000)
	public void timeoutEndsAnUploadToAServerThatDoesNotAnswer() throws Exception
	{
		// The socket accepts connections through its backlog but never reads or answers, so only
		// the 500 ms timeout can end the upload.
		ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		try
		{
			controller.setTimeOut(500);
			upload("http://localhost:" + silent.getLocalPort() + "/upload", local("a.txt", "alpha"));
		} finally
		{
			silent.close();
		}
		assertEquals(events.toString(), 1, events.failures.size());
		// The failure has to be a read timeout, not a refused connection.
		assertTrue(events.toString(), events.failures.get(0).toString().indexOf("Read timed out") > 0);
	}

	@Test
	public void sendsWhatTheFilterMade() throws Exception
	{
		File work = tmp.newFolder("filter");
		controller.setTmpDir(work.getAbsolutePath());
		// The filter is given by class name; its copy is sent in place of the source and then
		// removed from the work folder.
		controller.setFilterImpl(UpperCaseFilter.class.getName());
		upload(url(), local("a.txt", "alpha"));
		assertEquals("ALPHA", text(new File(serverDir, "a.txt")));
		assertEquals(0, work.list().length);
		assertDone(1);
	}

	@Test(timeout = 20000)
	public void cancelStopsTheUpload() throws Exception
	{
		final java.util.concurrent.CountDownLatch reading = new java.util.concurrent.CountDownLatch(1);
		final java.util.concurrent.CountDownLatch cancelled = new java.util.concurrent.CountDownLatch(1);
		// Replaced before upload because init registers whichever Events object is in the field at
		// that moment.
		events = new Events()
		{
			public void dataRead(long size)
			{
				// Blocks the upload thread at its first data read until the test has called
				// cancel, so the cancel lands in the middle of a.txt.
				reading.countDown();
				try
				{
					cancelled.await();
				} catch (InterruptedException e)
				{
				}
			}
		};
		// Threaded, so upload returns while the transfer is still running, and the test can cancel
		// it.
		controller.setThreaded(true);
		// a.txt is 2,000,000 characters, large enough that it is still being sent when cancel
		// arrives.
		upload(url(), local("a.txt", repeat("big", 500000)), local("b.txt", "beta"));
		reading.await();
		controller.cancel();
		cancelled.countDown();
		// Waits for the threaded run to finish before checking that b.txt was never started and
		// nothing was stored.
		while (controller.getStatus() != TransferController.COMPLETED_STATUS)
			Thread.sleep(20);
		assertEquals("[triggered 2, started a.txt, cancelled]", events.list.toString());
		assertServerFiles();
	}

	@Test(timeout = 20000)
	public void monitorRestartsAFailedUpload() throws Exception
	{
		File blocker = new File(serverDir, "a.txt");
		blocker.mkdir();
		// Created before the first run, which fails because of the blocker directory.
		Monitor monitor = new Monitor(controller, 1);
		upload(url(), local("a.txt", "alpha"));
		assertFailed("server error", null);
		blocker.delete();
		Thread t = new Thread(monitor);
		t.start();
		try
		{
			while (!events.list.contains("done 1"))
				Thread.sleep(20);
		} finally
		{
			// Stops the monitor in every case, so its thread cannot keep retrying after the test.
			monitor.setAbort(true);
		}
		assertEquals("alpha", text(new File(serverDir, "a.txt")));
	}

	/** A TransferFilter as a deployer hands it in: sends an upper-case copy, made in the tmpdir. */
	public static class UpperCaseFilter implements TransferFilter
	{
		/**
		 * Set by init, which has to run before execute reads the tmpdir from it.
		 */
		private TransferController ctrl;
		private File made;

		public UpperCaseFilter(Conf conf)
		{
		}

		public void init(TransferController ctrl)
		{
			this.ctrl = ctrl;
		}

		public Object execute(Object o) throws ClientException
		{
			try
			{
				File in = (File) o;
				// The copy keeps the source's file name, so the server stores it under the same
				// name.
				made = new File(ctrl.getTmpDir(), in.getName());
				Files.write(made.toPath(), text(in).toUpperCase().getBytes(StandardCharsets.ISO_8859_1));
				return made;
			} catch (IOException e)
			{
				throw new ClientException(e);
			}
		}

		public void clean()
		{
			// Deletes only the copy made by the latest execute call.
			made.delete();
		}
	}

	/**
	 * Drains the stream into a byte array in 4 KiB reads.
	 */
	private static byte[] readAll(java.io.InputStream in) throws IOException
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}
}
