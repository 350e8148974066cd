/*
 * Exercises controller helpers that run without a server. These cover renaming the remote file by
 * template or overwrite mode, counting chunks, and computing CRC32 and MD5 over a file prefix,
 * plus the hex dump. Expected checksums come from the JDK's CRC32 and MessageDigest applied to the
 * same bytes, read by head().
 */
package javazoom.transfer.client.core;

import static javazoom.transfer.client.core.FileRulesTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javazoom.transfer.client.http.HTTPUploadTransfer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Renaming of the remote file, chunk counts and the checksums that resume compares. */
public class RenameChunkChecksumTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void templateFields() throws Exception
	{
		HTTPUploadTransfer c = FileRulesTest.controller();
		// With no template the name comes back unchanged; the second argument is the index that
		// overwrite renaming uses.
		assertEquals("a.txt", c.rename("a.txt", 0));
		c.getRawConf().getProperties().setProperty("template", "x_:name:[:extension:]|:filename:");
		// :name: is everything before the last dot, :extension: is the last dot and what follows,
		// and :filename: is the whole name; $ and inner dots pass through as they are.
		assertEquals("x_pri$ce.tar[.gz]|pri$ce.tar.gz", c.rename("pri$ce.tar.gz", 0));
		// A leading dot alone does not start an extension, so .profile stays whole in :name: and
		// :extension: is empty.
		assertEquals("x_.profile[]|.profile", c.rename(".profile", 0));
		c.getRawConf().getProperties().setProperty("template", ":timestamp:-:timestamp:-:name:");
		String name = c.rename("r.txt", 0);
		// The backreference requires both :timestamp: fields to hold the same 13-digit value
		// within one rename.
		assertTrue(name, name.matches("(\\d{13})-\\1-r"));
	}

	@Test
	public void overwriteRenaming() throws Exception
	{
		HTTPUploadTransfer c = FileRulesTest.controller();
		final List failures = new ArrayList();
		c.addTransferListener(new TransferListener()
		{
			public void transferTriggered(List sources, int id) {}
			public void transferStarted(Object source, long size) {}
			public void dataRead(long size) {}
			public void transferCompleted(Object obj, byte[] array) {}
			public void transferCancelled() {}
			public void transferDone(List list) {}
			public void transferFailed(ClientException error)
			{
				failures.add(error.getMessage());
			}
		});
		// The overwrite mode matches without case. IndexRename puts _index before the last
		// extension, so a.tar.gz with 2 gives a.tar_2.gz.
		c.setOverwrite("IndexRename");
		assertEquals("a.tar_2.gz", c.rename("a.tar.gz", 2));
		c.setOverwrite("timerename");
		// timerename puts a 13-digit timestamp in the same place and ignores the index.
		String name = c.rename("a.tar.gz", 1);
		assertTrue(name, name.matches("a\\.tar_\\d{13}\\.gz"));
		assertTrue(failures.isEmpty());
		c.setOverwrite("false");
		// Overwrite false returns null and reports overwrite not allowed to the transfer
		// listeners.
		assertNull(c.rename("a.tar.gz", 1));
		assertEquals("[overwrite not allowed]", failures.toString());
	}

	@Test
	public void chunkCounts() throws Exception
	{
		HTTPUploadTransfer c = FileRulesTest.controller();
		File f = file(tmp.getRoot(), "f", 10000);
		File exact = file(tmp.getRoot(), "e", 8192);
		File empty = file(tmp.getRoot(), "z", 0);
		// Before a chunk size is set, a file counts as one chunk with a last chunk size of 0.
		assertEquals(1, c.getChunks(f));
		assertEquals(0, c.getLastChunkSize(f));
		c.setChunkSize(4096);
		assertEquals(3, c.getChunks(f));
		// 10000 = 2 * 4096 + 1808, so there are three chunks and 1808 bytes in the last.
		assertEquals(1808, c.getLastChunkSize(f));
		assertEquals(2, c.getChunks(exact));
		// 8192 divides evenly into two full chunks, and the last size reads 0.
		assertEquals(0, c.getLastChunkSize(exact));
		// An empty file has no chunks, while a folder counts as one.
		assertEquals(0, c.getChunks(empty));
		assertEquals(1, c.getChunks(tmp.getRoot()));
	}

	/**
	 * Loops until exactly n bytes are read from the start; every n used is at most the 3000-byte
	 * file length.
	 */
	private static byte[] head(File f, int n) throws Exception
	{
		byte[] b = new byte[n];
		FileInputStream in = new FileInputStream(f);
		int done = 0;
		while (done < n)
		{
			done += in.read(b, done, n - done);
		}
		in.close();
		return b;
	}

	@Test
	public void checksumsOfPrefixAndHexDump() throws Exception
	{
		HTTPUploadTransfer c = FileRulesTest.controller();
		File f = file(tmp.getRoot(), "data", 3000);
		// Prefix lengths: one off a 1024 boundary, one on it, zero, and the whole file.
		int[] sizes = { 1500, 1024, 0, 3000 };
		for (int i = 0; i < sizes.length; i++)
		{
			byte[] b = head(f, sizes[i]);
			CRC32 crc = new CRC32();
			crc.update(b);
			assertEquals("crc " + sizes[i], crc.getValue(), c.getCRC32(f, sizes[i]));
			assertEquals("md5 " + sizes[i], c.hexDump(MessageDigest.getInstance("MD5").digest(b)),
					c.hexDump(c.getMD5(f, sizes[i])));
		}
		// -1 and a size past the end both mean the whole file.
		assertEquals(c.getCRC32(f, 3000), c.getCRC32(f, -1));
		assertEquals(c.getCRC32(f, 3000), c.getCRC32(f, 5000));
		File abc = new File(tmp.getRoot(), "abc");
		FileOutputStream out = new FileOutputStream(abc);
		out.write("abc".getBytes("US-ASCII"));
		out.close();
		// The MD5 of abc is the standard test vector, and hexDump writes upper case.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", c.hexDump(c.getMD5(abc, -1)));
		// Each byte becomes two digits with leading zeros kept, so 0 gives 00 and 0x0F gives 0F.
		assertEquals("00A7F00F80", c.hexDump(new byte[] { 0, (byte) 0xA7, (byte) 0xF0, 0x0F, (byte) 0x80 }));
		assertNull(c.hexDump(new byte[0]));
	}
}
