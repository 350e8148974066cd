/*
 * Covers three small core pieces: the factory that builds a controller from a class name, the
 * input stream wrapper that reports progress to transfer listeners, and the exception's stack
 * trace when it has no cause. The tests are independent, and only the stream test touches disk,
 * through the temporary folder.
 */
package javazoom.transfer.client.core;

import static javazoom.transfer.client.core.FileRulesTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javazoom.transfer.client.http.HTTPUploadTransfer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FactoryAndStreamTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void factoryMakesControllersOnly()
	{
		TransferFactory factory = TransferFactory.getInstance();
		// A controller class yields an instance. A missing class and a class that exists but is
		// not a controller both give null rather than an exception.
		assertTrue(factory.getTransferController("javazoom.transfer.client.http.HTTPUploadTransfer") instanceof HTTPUploadTransfer);
		assertNull(factory.getTransferController("javazoom.transfer.client.http.NoSuchTransfer"));
		assertNull(factory.getTransferController("java.lang.String"));
	}

	/** Progress: every byte read or skipped reaches the transfer listeners, then -1 at the end. */
	@Test
	public void triggeredStreamReportsReadsAndSkips() throws Exception
	{
		File f = file(tmp.getRoot(), "f", 10000);
		final List counts = new ArrayList();
		TransferListener l = new TransferListener()
		{
			public void transferTriggered(List sources, int id) {}
			public void transferStarted(Object source, long size) {}
			public void transferCompleted(Object obj, byte[] array) {}
			public void transferCancelled() {}
			public void transferFailed(ClientException error) {}
			public void transferDone(List list) {}
			public void dataRead(long size)
			{
				counts.add(Long.valueOf(size));
			}
		};
		// The wrapper gets the listener list and reports each read or skip through dataRead as it
		// happens.
		TriggeredInputStream in = new TriggeredInputStream(new FileInputStream(f), Collections.singletonList(l));
		assertEquals(1000, in.skip(1000));
		// file() writes i % 251 at offset i, so after skipping 1000 bytes the next byte is 247;
		// this single read is reported as 1.
		assertEquals(1000 % 251, in.read());
		byte[] b = new byte[4096];
		while (in.read(b) != -1)
		{
		}
		// A read after the end still reports -1. The log therefore ends with two -1 entries, one
		// from the loop's last read and one from this call.
		assertEquals(-1, in.read());
		in.close();
		long total = 0;
		// Sums all but the two trailing -1 entries. The 1000 skipped, the 1 read and the buffered
		// reads must total the file's 10000 bytes.
		for (int i = 0; i < counts.size() - 2; i++)
		{
			total += ((Long) counts.get(i)).longValue();
		}
		assertEquals(10000, total);
		assertEquals(Arrays.asList(new Long[] { 1000L, 1L }), counts.subList(0, 2));
		assertEquals(Arrays.asList(new Long[] { -1L, -1L }), counts.subList(counts.size() - 2, counts.size()));
	}

	/** An error with no cause still prints its message and trace. */
	@Test
	public void exceptionWithoutCausePrintsItsOwnTrace()
	{
		StringWriter out = new StringWriter();
		// TRANSFERFAILED gives the message Transfer failed; with no cause, the trace must still
		// include this test method's frame.
		new ClientException(ClientException.TRANSFERFAILED).printStackTrace(new PrintWriter(out));
		assertTrue(out.toString(), out.toString().contains("ClientException: Transfer failed"));
		assertTrue(out.toString(), out.toString().contains("exceptionWithoutCausePrintsItsOwnTrace"));
	}
}
