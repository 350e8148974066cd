package javazoom.transfer.client.util;

import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class ReadGuardSecurityManagerTest
{
	/** The listed files are read without the check; any other file still meets it. */
	@Test
	public void listedFilesPassOthersAreChecked()
	{
		String listed = new File("/tmp/upload/list.txt").getPath();
		ReadGuardSecurityManager guard = new ReadGuardSecurityManager(Arrays.asList(new String[] { "/tmp/upload/other.txt", "/tmp/upload/list.txt" }));
		guard.checkRead(listed);
		try
		{
			guard.checkRead(new File("/tmp/upload/secret.txt").getPath());
			fail("an unlisted file passed");
		} catch (SecurityException e)
		{
		}
	}
}
