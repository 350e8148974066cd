/*
 * Base class for the HTTP upload tests. Before each test it creates temporary server and local
 * folders and starts an UploadServer on a free port; the server stores into serverDir and records
 * each request. It then builds a controller through fresh. After each test it resets the shared
 * client factory and closes the server. upload goes through init, which points the controller at
 * the URL, hands it params and registers the current Events, and then sets the sources and calls
 * begin. With threading off, the tests read their results as soon as upload returns. The helpers
 * compare serverDir contents, the last recorded request of a method and the Events record.
 */
package javazoom.transfer.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.transfer.client.core.ClientException;
import javazoom.transfer.client.core.CompressListener;
import javazoom.transfer.client.core.SplitListener;
import javazoom.transfer.client.core.TransferFactory;
import javazoom.transfer.client.core.TransferListener;
import javazoom.transfer.client.util.Conf;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import uploadserver.UploadServer;

/**
 * Starts the upload server stand-in on a free localhost port and sets up HTTPUploadTransfer as the
 * applet does; records the listener events.
 */
public abstract class UploadTestSupport
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected UploadServer server;
	protected File serverDir;
	protected File localDir;
	protected Conf conf;
	protected HashMap params;
	protected HTTPUploadTransfer controller;
	protected Events events;

	@Before
	public void setUpServer() throws Exception
	{
		serverDir = tmp.newFolder("server");
		localDir = tmp.newFolder("local");
		// No credentials and no keystore: a plain HTTP server on a free port that accepts every
		// upload.
		server = startServer(null, null, null);
		conf = new Conf(null);
		fresh();
	}

	/** A new controller and event record, as for another applet page. */
	protected void fresh()
	{
		params = new HashMap();
		events = new Events();
		controller = (HTTPUploadTransfer) TransferFactory.getInstance().getTransferController("javazoom.transfer.client.http.HTTPUploadTransfer");
		controller.setRawConf(conf);
		// Keeps begin in the calling thread, so results are ready when upload returns; the cancel
		// test turns threading back on.
		controller.setThreaded(false);
	}

	@After
	public void stopServer() throws IOException
	{
		// concurrency stays set in the factory for the whole JVM: back to a client per controller.
		HttpClientFactory.getInstance().setConcurrency("0");
		server.close();
	}

	protected UploadServer startServer(String credentials, File keystore, String pass) throws Exception
	{
		// Port 0 picks a free port; url() reads the real one from the returned server.
		return new UploadServer(0, serverDir, credentials, keystore, pass).start();
	}

	protected String url()
	{
		// Reads the port each time, so a server replaced within a test is picked up.
		return "http://localhost:" + server.getPort() + "/upload";
	}

	/** Configures the controller for url as the applet does, then uploads the paths, in this thread. */
	protected void upload(String url, File... files) throws Exception
	{
		init(url);
		List sources = new ArrayList();
		for (int i = 0; i < files.length; i++)
			sources.add(files[i].getAbsolutePath());
		controller.setSource(sources);
		controller.begin();
	}

	protected void init(String url) throws Exception
	{
		controller.setTarget(new ArrayList(Collections.singletonList(url)));
		// Unlike the FTP support, the URL is used as given, since http is a scheme java.net.URL
		// supports.
		controller.setServerUrl(new URL(url));
		controller.setParameters(params);
		controller.init();
		// The listeners registered are the objects in the fields when init runs, so a test must
		// replace events before calling upload.
		controller.addTransferListener(events);
		controller.addSplitListener(events);
		controller.addCompressListener(events);
	}

	protected File local(String path, String content) throws IOException
	{
		File f = new File(localDir, path);
		f.getParentFile().mkdirs();
		// ISO-8859-1 matches text(), so the contents read back equal the strings written.
		Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	protected static String text(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	protected static String base64(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	protected static String repeat(String s, int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(s).append(i % 10);
		return sb.toString();
	}

	/** The server's files, relative, sorted. */
	protected List serverFiles()
	{
		List names = new ArrayList();
		// Directories end in "/" and the list is sorted, so "folder/" comes before "folder/b.txt",
		// the order the assertions expect.
		collect(serverDir, "", names);
		Collections.sort(names);
		return names;
	}

	private static void collect(File dir, String prefix, List names)
	{
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			names.add(prefix + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
			// Recurses with the grown prefix, so nested entries read as folder/sub/c.txt.
			if (files[i].isDirectory()) collect(files[i], prefix + files[i].getName() + "/", names);
		}
	}

	/** The last request the server took with that method. */
	protected Map request(String method)
	{
		Map last = null;
		// Scans under the list's lock; the last match wins, and null comes back when no request
		// used that method.
		synchronized (server.requests)
		{
			for (int i = 0; i < server.requests.size(); i++)
				if (method.equals(server.requests.get(i).get("method"))) last = server.requests.get(i);
		}
		return last;
	}

	protected void assertFailed(String message, String detail)
	{
		// Exactly one failure must be recorded; the whole event record is the assertion message,
		// so a mismatch shows what happened.
		assertEquals(events.toString(), 1, events.failures.size());
		ClientException e = (ClientException) events.failures.get(0);
		assertEquals(message, e.getMessage());
		// A null detail skips the check of the extended message.
		if (detail != null) assertEquals(detail, e.getExtMessage());
	}

	protected void assertServerFiles(String... names)
	{
		assertEquals(Arrays.asList(names), serverFiles());
	}

	protected void assertDone(int completed)
	{
		// Succeeds only with no failures, the given number of completions, and a done event
		// reporting the same count.
		assertTrue(events.toString(), events.failures.isEmpty());
		assertEquals(events.toString(), completed, events.completed.size());
		assertTrue(events.toString(), events.list.contains("done " + completed));
	}

	public static class Events implements TransferListener, SplitListener, CompressListener
	{
		/**
		 * Listener calls can come from transfer threads while the test thread reads, so all three
		 * lists are synchronized; iterating one still needs its lock.
		 */
		public final List list = Collections.synchronizedList(new ArrayList());
		public final List failures = Collections.synchronizedList(new ArrayList());
		public final List completed = Collections.synchronizedList(new ArrayList());
		/**
		 * Sums only positive sizes.
		 */
		public volatile long read = 0;

		public void transferTriggered(List sources, int id)
		{
			list.add("triggered " + sources.size());
		}

		public void transferStarted(Object o, long size)
		{
			list.add("started " + ((File) o).getName());
		}

		public void dataRead(long size)
		{
			if (size > 0) read += size;
		}

		public void transferCompleted(Object o, byte[] content)
		{
			completed.add(o);
			list.add("completed " + ((File) o).getName());
		}

		public void transferCancelled()
		{
			list.add("cancelled");
		}

		public void transferFailed(ClientException e)
		{
			failures.add(e);
			list.add("failed " + e.getMessage());
		}

		public void transferDone(List done)
		{
			list.add("done " + done.size());
		}

		public void splitTriggered(Object name, long size, long chunksize, long numchunks, String param)
		{
			// Records the number of chunks a file was split into, e.g. "split 3".
			list.add("split " + numchunks);
		}

		public void splitStarted(int index, long size)
		{
		}

		public void dataSplit(long size)
		{
		}

		public void splitCompleted(int index)
		{
			// Records the index of each finished chunk.
			list.add("split completed " + index);
		}

		public void splitFailed(int index, ClientException e)
		{
			list.add("split failed " + index);
		}

		public void compressStarted(Object source, long size)
		{
		}

		public void dataCompressed(long size)
		{
		}

		public void compressCompleted(Object source, long size)
		{
			list.add("compressed " + ((File) source).getName());
		}

		public void compressCancelled()
		{
		}

		public void compressFailed(ClientException e)
		{
			list.add("compress failed " + e.getMessage());
		}

		public String toString()
		{
			// The event list followed by the failures, used as the message of the assertions.
			return list.toString() + failures;
		}
	}
}
