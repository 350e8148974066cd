/*
 * Tests the checks a transfer runs on source files before sending anything. In the filter these
 * are the whitelist, blacklist, size limits and hidden files; in the controller they are the abort
 * and skip policies, the depth limit and the file-count limit. The class also supplies static
 * helpers that the other core tests import: controller() for a configured controller, file() for
 * pattern-filled files, and names() and set() for order-free comparison. Controller tests set
 * rules, call init(), then ask for allowed files; some setters are changed again after init and
 * still take effect.
 */
package javazoom.transfer.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javazoom.transfer.client.http.HTTPUploadTransfer;
import javazoom.transfer.client.util.Conf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The allowed-file rules a transfer runs through before sending anything. */
public class FileRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a controller with an empty Conf and one target equal to the server URL; callers add
	 * their rules and call init themselves.
	 */
	static HTTPUploadTransfer controller() throws Exception
	{
		HTTPUploadTransfer c = new HTTPUploadTransfer();
		c.setRawConf(new Conf(null));
		c.setServerUrl(new URL("http://localhost:9/upload"));
		c.setTarget(Arrays.asList(new String[] { "http://localhost:9/upload" }));
		return c;
	}

	/**
	 * Creates parent folders as needed and writes size bytes, where byte i is i % 251, so offsets
	 * can be checked, e.g. offset 1000 holds 247.
	 */
	static File file(File dir, String path, int size) throws IOException
	{
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		for (int i = 0; i < size; i++)
		{
			out.write(i % 251);
		}
		out.close();
		return f;
	}

	/**
	 * Keeps only file names, so results from different folders compare as a sorted set; two files
	 * with the same name collapse to one.
	 */
	static TreeSet names(List files)
	{
		TreeSet set = new TreeSet();
		for (Iterator it = files.iterator(); it.hasNext();)
		{
			set.add(((File) it.next()).getName());
		}
		return set;
	}

	static TreeSet set(String[] s)
	{
		return new TreeSet(Arrays.asList(s));
	}

	@Test
	public void filterListsSizesAndHidden() throws Exception
	{
		File dir = tmp.newFolder("f");
		File txt = file(dir, "a.TXT", 10);
		File doc = file(dir, "ab.doc", 10);
		File abc = file(dir, "abc.doc", 10);
		File exact = file(dir, "notes.md", 10);
		File hidden = file(dir, ".secret.txt", 10);
		// "*.ext", "base.*" and whole names, case ignored.
		TransferFileFilter white = new TransferFileFilter(null, "*.txt,ab.*,NOTES.MD", -1, -1, null);
		assertTrue(white.accept(txt));
		assertTrue(white.accept(doc));
		// ab.* matches only the base name ab, so abc.doc fails.
		assertFalse(white.accept(abc));
		assertTrue(white.accept(exact));
		assertTrue(white.accept(hidden));
		// Folders pass whatever their name.
		assertTrue(white.accept(dir));
		// A blacklist match wins over the whitelist.
		TransferFileFilter both = new TransferFileFilter("ab.doc", "*.doc", -1, -1, "accept");
		assertFalse(both.accept(doc));
		// abc.doc matches the whitelist pattern but not the exact blacklisted name.
		assertTrue(both.accept(abc));
		// Size limits are inclusive; hidden files go unless "accept".
		File big = file(dir, "big.bin", 100);
		// 100 bytes passes a maximum and minimum of 100, fails a maximum of 99 and fails a minimum
		// of 101.
		assertTrue(new TransferFileFilter(null, null, 100, 100, null).accept(big));
		assertFalse(new TransferFileFilter(null, null, 99, -1, null).accept(big));
		assertFalse(new TransferFileFilter(null, null, -1, 101, null).accept(big));
		// reject drops hidden files only; ordinary files still pass.
		assertFalse(new TransferFileFilter(null, null, -1, -1, "reject").accept(hidden));
		assertTrue(new TransferFileFilter(null, null, -1, -1, "reject").accept(txt));
	}

	/**
	 * Points the controller at one file and expects getAllowedSourceFiles to throw, with the
	 * broken rule as message and the file's absolute path as ext message.
	 */
	private void assertAbort(HTTPUploadTransfer c, File f, String message) throws Exception
	{
		c.setSource(Arrays.asList(new String[] { f.getAbsolutePath() }));
		try
		{
			c.getAllowedSourceFiles();
			fail("no exception for " + f);
		} catch (ClientException e)
		{
			assertEquals(message, e.getMessage());
			assertEquals(f.getAbsolutePath(), e.getExtMessage());
		}
	}

	@Test
	public void abortPolicyThrowsOnFirstBrokenRule() throws Exception
	{
		File dir = tmp.newFolder("d");
		HTTPUploadTransfer c = controller();
		// Allowed sizes are 5 to 50 bytes. .txt is allowed, and .exe is whitelisted but also
		// blacklisted. No policy is set yet, so the throws below come from the default.
		c.setMaxSize(50);
		c.setMinSize(5);
		c.setWhiteList("*.txt,*.exe");
		c.setBlackList("*.exe");
		c.setHidden("reject");
		c.init();
		assertAbort(c, file(dir, "big.txt", 51), "max size exceeded");
		assertAbort(c, file(dir, "small.txt", 4), "min size no reached");
		assertAbort(c, file(dir, "a.doc", 10), "extension not allowed");
		// A file on both lists gets the same message as one on neither.
		assertAbort(c, file(dir, "a.exe", 10), "extension not allowed");
		// .h.txt passes size and extension, so only the hidden rule can stop it.
		assertAbort(c, file(dir, ".h.txt", 10), "hidden file not allowed");
		// Explicit ABORT behaves as the default did.
		c.setPolicy("ABORT");
		assertAbort(c, file(dir, "b.doc", 10), "extension not allowed");
		File ok = file(dir, "ok.txt", 50);
		// Exactly 50 bytes is inside the inclusive maximum, and isAllowed answers without
		// throwing.
		assertTrue(c.isAllowed(ok));
	}

	@Test
	public void otherPolicySkipsBrokenFiles() throws Exception
	{
		File dir = tmp.newFolder("s");
		file(dir, "big.txt", 51);
		file(dir, "small.txt", 4);
		file(dir, "a.doc", 10);
		file(dir, "a.exe", 10);
		file(dir, ".h.txt", 10);
		File ok = file(dir, "ok.txt", 10);
		HTTPUploadTransfer c = controller();
		c.setMaxSize(50);
		c.setMinSize(5);
		c.setWhiteList("*.txt,*.exe");
		c.setBlackList("*.exe");
		c.setHidden("reject");
		// With policy ignore, broken files are dropped instead of throwing.
		c.setPolicy("ignore");
		c.init();
		c.setSource(Arrays.asList(new String[] { dir.getAbsolutePath() }));
		List allowed = c.getAllowedSourceFiles();
		// Scanning the folder leaves only ok.txt, in a one-element list.
		assertEquals(Arrays.asList(new File[] { ok }), allowed);
		// isAllowed still returns false for a blacklisted file under this policy.
		assertFalse(c.isAllowed(new File(dir, "a.exe")));
	}

	@Test
	public void maxDepthAndMaxFiles() throws Exception
	{
		File root = tmp.newFolder("r");
		file(root, "a.txt", 1);
		file(root, "sub/b.txt", 1);
		file(root, "sub/deeper/c.txt", 1);
		File single = file(tmp.getRoot(), "single.txt", 1);
		List source = Arrays.asList(new String[] { root.getAbsolutePath(), single.getAbsolutePath() });
		HTTPUploadTransfer c = controller();
		c.init();
		c.setSource(source);
		// With no depth limit, files at every level are listed, plus the file given directly as a
		// source.
		assertEquals(set(new String[] { "a.txt", "b.txt", "c.txt", "single.txt" }), names(c.getAllowedSourceFiles()));
		// Depth 0 keeps only files directly inside a source folder; a file source is unaffected.
		c.setMaxDepth(0);
		assertEquals(set(new String[] { "a.txt", "single.txt" }), names(c.getAllowedSourceFiles()));
		c.setMaxDepth(1);
		assertEquals(set(new String[] { "a.txt", "b.txt", "single.txt" }), names(c.getAllowedSourceFiles()));
		// Depth 1 finds exactly three files, which meets a limit of 3, so the call passes.
		c.setMaxFiles(3);
		assertEquals(3, c.getAllowedSourceFiles().size());
		// A limit of 2 is below the three found, so the call throws, with the limit as ext
		// message.
		c.setMaxFiles(2);
		try
		{
			c.getAllowedSourceFiles();
			fail("max files not enforced");
		} catch (ClientException e)
		{
			assertEquals("max files exceeded", e.getMessage());
			assertEquals("2", e.getExtMessage());
		}
		// An empty source list gives an empty result, not an error.
		c.setSource(new ArrayList());
		assertTrue(c.getAllowedSourceFiles().isEmpty());
	}
}
