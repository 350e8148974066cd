/*
 * Checks the controller's compress step. A single file becomes a zip or gzip copy in the
 * configured tmp folder. A folder becomes a zip beside itself. An existing archive or a match on
 * the zip ignore list stops compression, and a depth limit trims folder archives. Each test builds
 * its controller through controller(), which writes compress callbacks into the shared events list
 * so their exact order can be asserted. read and entries decode the results, and each test sets
 * options, then calls init() before compressing.
 */
package javazoom.transfer.client.core;

import static javazoom.transfer.client.core.FileRulesTest.file;
import static javazoom.transfer.client.core.FileRulesTest.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javazoom.transfer.client.http.HTTPUploadTransfer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Zip and gzip on the fly, folder archives and the zip ignore list. */
public class CompressTest
{
	/**
	 * A fresh folder for each test method, removed afterwards, so archives left by one test never
	 * block another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Callback log shared by the listener and the assertions, kept in call order; tests clear it
	 * by hand when they need to check a second phase alone.
	 */
	private final List events = new ArrayList();

	/**
	 * Adds a listener to the shared base controller that logs start, completion and failure only;
	 * per-block progress and cancel are ignored so the whole log can be compared as one string.
	 */
	private HTTPUploadTransfer controller() throws Exception
	{
		HTTPUploadTransfer c = FileRulesTest.controller();
		c.addCompressListener(new CompressListener()
		{
			public void compressStarted(Object source, long size)
			{
				// Started receives the input file, so the log shows its name; completion logs its
				// own source, which the tests show is the archive, e.g. a.txt.zip.
				events.add("started " + ((File) source).getName());
			}

			public void dataCompressed(long size) {}

			public void compressCompleted(Object source, long size)
			{
				events.add("completed " + ((File) source).getName());
			}

			public void compressCancelled() {}

			public void compressFailed(ClientException error)
			{
				// Only the message is kept, e.g. Cannot create archive when the target zip already
				// exists.
				events.add("failed " + error.getMessage());
			}
		});
		return c;
	}

	/**
	 * Drains the stream until read returns -1, appending only the n bytes each call filled.
	 */
	static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1000];
		int n;
		while ((n = in.read(b)) != -1)
		{
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Collects entry names into a sorted set so assertions ignore the order entries were written
	 * in; folder entries keep their trailing slash, e.g. photos/empty/.
	 */
	static TreeSet entries(File zip) throws Exception
	{
		TreeSet names = new TreeSet();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		ZipEntry e;
		while ((e = in.getNextEntry()) != null)
		{
			names.add(e.getName());
		}
		in.close();
		return names;
	}

	@Test
	public void zipAndGzipIntoTmpFolder() throws Exception
	{
		File src = file(tmp.getRoot(), "src/a.txt", 10000);
		byte[] data = read(new FileInputStream(src));
		HTTPUploadTransfer c = controller();
		// This tmp path does not exist yet; the archive is then opened from made/tmp, so the
		// controller creates the folder.
		c.setTmpDir(new File(tmp.getRoot(), "made/tmp").getAbsolutePath());
		c.init();
		// Format "true" gives a zip named after the source plus .zip inside the tmp folder,
		// holding one entry with the original bytes.
		File zip = c.compress(src, "true");
		assertEquals(new File(tmp.getRoot(), "made/tmp/a.txt.zip").getAbsolutePath(), zip.getAbsolutePath());
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
		assertEquals("a.txt", zin.getNextEntry().getName());
		assertArrayEquals(data, read(zin));
		assertNull(zin.getNextEntry());
		zin.close();
		// Upper-case GZIP still selects gzip, written to the same folder with .gz added, and it
		// decodes back to the original bytes.
		File gz = c.compress(src, "GZIP");
		assertEquals(new File(tmp.getRoot(), "made/tmp/a.txt.gz").getAbsolutePath(), gz.getAbsolutePath());
		assertArrayEquals(data, read(new GZIPInputStream(new FileInputStream(gz))));
		// Each run logs the source name on start and the archive name on completion, in call
		// order.
		assertEquals("[started a.txt, completed a.txt.zip, started a.txt, completed a.txt.gz]", events.toString());
	}

	@Test
	public void existingArchiveAndIgnoreList() throws Exception
	{
		File src = file(tmp.getRoot(), "a.txt", 100);
		File jpg = file(tmp.getRoot(), "p.JPG", 100);
		// A 3-byte a.txt.zip already sits where the zip of a.txt would go.
		File old = file(tmp.getRoot(), "a.txt.zip", 3);
		HTTPUploadTransfer c = controller();
		// A lower-case pattern is set while the file is p.JPG, so the ignore list matches without
		// regard to case.
		c.setZipIgnoreList("*.jpg");
		c.init();
		// With no tmp folder set, compress targets the source's own folder; it returns null and
		// leaves the old 3-byte archive untouched.
		assertNull(c.compress(src));
		assertEquals(3, old.length());
		assertEquals("[started a.txt, failed Cannot create archive]", events.toString());
		events.clear();
		// An ignored file returns null without firing any event, unlike the failure above.
		assertNull(c.compress(jpg));
		assertFalse(new File(tmp.getRoot(), "p.JPG.zip").exists());
		assertEquals("[]", events.toString());
	}

	@Test
	public void folderArchive() throws Exception
	{
		// Files sit at depths 0, 1 and 2 below photos, and the empty folder must still appear as
		// its own entry.
		File photos = tmp.newFolder("photos");
		file(photos, "a.jpg", 10);
		file(photos, "2/b.jpg", 10);
		file(photos, "2/3/c.jpg", 10);
		new File(photos, "empty").mkdir();
		File bare = tmp.newFolder("bare");
		HTTPUploadTransfer c = controller();
		c.setTmpDir(tmp.newFolder("tmp").getAbsolutePath());
		c.setZipIgnoreList("*.jpg");
		c.init();
		// Folders go to a zip next to them, whatever the format, tmp folder or ignore list.
		File zip = c.compress(photos, "gzip");
		assertEquals(new File(tmp.getRoot(), "photos.zip").getAbsolutePath(), zip.getAbsolutePath());
		// Entry names start with the archived folder's name.
		assertEquals(set(new String[] { "photos/a.jpg", "photos/2/b.jpg", "photos/2/3/c.jpg", "photos/empty/" }),
				entries(zip));
		// A folder with nothing in it still yields one directory entry.
		assertEquals(set(new String[] { "bare/" }), entries(c.compress(bare)));
		assertEquals("[started photos, completed photos.zip, started bare, completed bare.zip]", events.toString());
		events.clear();
		// photos.zip from the first call still exists, so this run fails the same way as the
		// single-file case.
		assertNull(c.compress(photos));
		assertEquals("[started photos, failed Cannot create archive]", events.toString());
		// With the old archive deleted the next call succeeds; depth 1 keeps photos/2/b.jpg but
		// drops photos/2/3/c.jpg, while the empty folder at the top level stays.
		zip.delete();
		c.setMaxDepth(1);
		assertEquals(set(new String[] { "photos/a.jpg", "photos/2/b.jpg", "photos/empty/" }),
				entries(c.compress(photos)));
	}
}
