/*
 * Each test starts an UploadServer on a free port that stores into a temporary folder. It then
 * builds an applet whose stub answers parameters from a map and gives the server root as both base
 * URLs, calls init and start, and searches the component tree recursively. The first test checks
 * how parameters map onto the controller, how the listeners are wired and that the licence label
 * appears. The second hands a file drop to the output area and waits for the done message and for
 * the bytes stored on the server.
 */
package javazoom.transfer.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import javazoom.transfer.client.core.TransferController;
import javazoom.transfer.client.http.HTTPUploadTransfer;
import javazoom.transfer.client.mdesign.InfoPanel;
import javazoom.transfer.client.mdesign.MenuBar;
import javazoom.transfer.client.mdesign.ProgressPanel;
import javazoom.transfer.client.util.Conf;
import javazoom.transfer.client.util.RegistrationVerifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uploadserver.UploadServer;

/**
 * The applet started as the host starts it (a stub AppletStub giving the parameters), under Xvfb.
 */
public class UploadAppletTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private UploadServer server;

	private String url;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the server pick a free port, read back with getPort; stored files land in
		// tmp/server, which the drop test reads.
		server = new UploadServer(0, tmp.newFolder("server"), null, null, null).start();
		url = "http://localhost:" + server.getPort() + "/upload";
	}

	@After
	public void stopServer() throws Exception
	{
		server.close();
	}

	private UploadApplet start(final Map<String, String> params) throws Exception
	{
		final URL base = new URL("http://localhost:" + server.getPort() + "/");
		UploadApplet applet = new UploadApplet();
		applet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			// A key missing from the map yields null, which Conf treats as unset.
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// init runs before start, the same order the host uses.
		applet.init();
		applet.start();
		return applet;
	}

	/**
	 * Searches depth-first in component order and returns the first match, or null when there is
	 * none.
	 */
	private static <T> T find(Container c, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * The label text must match exactly.
	 */
	private static boolean hasLabel(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if ((child instanceof JLabel) && text.equals(((JLabel) child).getText())) return true;
			if ((child instanceof Container) && hasLabel((Container) child, text)) return true;
		}
		return false;
	}

	@Test
	public void startConfiguresControllerAndShowsUiAndLicenceStatus() throws Exception
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("url", url);
		params.put("maxsize", "5000");
		params.put("chunksize", "1024");
		params.put("whitelist", "*.txt");
		params.put("overwrite", "false");
		params.put("param1", "cookiename=id");
		// Split at the first '=', so the expected value is "a=b".
		params.put("param2", "note=a=b");
		// There is no param3, so the loop stops after param2 and this entry never reaches the map.
		params.put("param4", "skipped=after the gap");
		UploadApplet applet = start(params);

		TransferController c = applet.controller;
		assertTrue(c instanceof HTTPUploadTransfer);
		assertEquals(Collections.singletonList(url), c.getTarget());
		assertEquals(new URL(url), c.getServerUrl());
		assertEquals(5000, c.getMaxSize());
		assertEquals(1024, c.getChunkSize());
		// maxfiles is not given, so getLong(null) yields -1.
		assertEquals(-1, c.getMaxFiles());
		assertEquals("*.txt", c.getWhiteList());
		assertEquals("false", c.getOverwrite());
		// No encoding parameter is set, so this value is the controller's own default.
		assertEquals("ISO-8859-1", c.getEncoding());
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("cookiename", "id");
		expected.put("note", "a=b");
		assertEquals(expected, c.getParameters(null));

		InfoPanel info = find(applet.getContentPane(), InfoPanel.class);
		ProgressPanel progress = find(applet.getContentPane(), ProgressPanel.class);
		MenuBar menu = find(applet.getContentPane(), MenuBar.class);
		assertNotNull(menu);
		// Conf(null) has no applet, but its resources file still loads, so getResource works.
		assertTrue(info.getTaskOutput().getText().startsWith(new Conf(null).getResource("taskoutput.usage")));
		assertTrue(c.getTransferListeners().containsAll(Arrays.asList(menu, info, progress)));
		assertTrue(c.getSplitListeners().containsAll(Arrays.asList(info, progress)));
		assertTrue(c.getCompressListeners().containsAll(Arrays.asList(info, progress)));
		assertTrue(c.getFilterListeners().containsAll(Arrays.asList(info, progress)));
		assertTrue(c.getProtocolListeners().contains(info));

		RegistrationVerifier verifier = new RegistrationVerifier();
		// A null regfile matches the applet run with no "regfile" parameter, so this status should
		// equal the label the applet shows.
		verifier.loadRegFiles(null);
		assertTrue(verifier.getStatus().length() > 0);
		assertTrue(hasLabel(applet.getContentPane(), verifier.getStatus()));
	}

	@Test
	public void fileDroppedOnOutputAreaUploadsToServer() throws Exception
	{
		final File file = tmp.newFile("dropped.txt");
		byte[] content = "dropped on the output area\n".getBytes("UTF-8");
		Files.write(file.toPath(), content);
		// Only url is given, so every other setting takes its default.
		UploadApplet applet = start(Collections.singletonMap("url", url));
		InfoPanel info = find(applet.getContentPane(), InfoPanel.class);

		// The drop as the output area's drop target hands it on, with the file list the desktop gives.
		final Transferable files = new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
			public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
			public Object getTransferData(DataFlavor f) { return Collections.singletonList(file); }
		};
		DropTarget target = info.getTaskOutput().getDropTarget();
		// A one-element array lets the anonymous event subclass record the result.
		final boolean[] completed = new boolean[1];
		// drop is called directly on the output area's target, and the overridden event supplies
		// the file list, ignores acceptDrop and records what dropComplete reports.
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY)
		{
			public DataFlavor[] getCurrentDataFlavors() { return files.getTransferDataFlavors(); }
			public Transferable getTransferable() { return files; }
			public void acceptDrop(int action) { }
			public void dropComplete(boolean success) { completed[0] = success; }
		});
		assertTrue(completed[0]);

		// The resource pattern is filled with 1, the number of uploaded files.
		String done = MessageFormat.format(new Conf(null).getResource("taskoutput.upload.done"), 1);
		File stored = new File(tmp.getRoot(), "server/dropped.txt");
		// Polls for up to 200 × 100 ms = 20 s, because the upload may finish on another thread
		// after drop returns.
		for (int i = 0; (i < 200) && !info.getTaskOutput().getText().contains(done); i++)
			Thread.sleep(100);
		// On failure the assertion message is the whole output text.
		assertTrue(info.getTaskOutput().getText(), info.getTaskOutput().getText().contains(done));
		assertArrayEquals(content, Files.readAllBytes(stored.toPath()));
	}
}
