package javazoom.transfer.client.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javazoom.transfer.client.core.ClientException;
import javazoom.transfer.client.core.TransferListener;
import javazoom.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;

public class FTPUploadTransfer extends FTPTransfer implements Runnable
{
	private final static Log log = LogFactory.getLog(FTPUploadTransfer.class);

	protected volatile boolean cancelled = false;
	protected FileInputStream fin = null;
	protected ArrayList uploadedfiles = null;
	protected File zip = null;
	protected File processed = null;

	/**
	 * Initializes the transfer; FTPTransfer reads the url from the target list.
	 */
	public void init() throws ClientException
	{
		super.init();
		setStatus(WAITING_STATUS);
	}

	/**
	 * Starts the upload, in a new thread when threaded.
	 */
	public void begin()
	{
		setStatus(WAITING_STATUS);
		if (isThreaded())
		{
			Thread kicker = new Thread(this);
			kicker.start();
		}
		else
		{
			log.info("Not threaded");
			run();
		}
	}

	/**
	 * Uploads all allowed source files in one FTP session.
	 */
	public void run()
	{
		setStatus(RUNNING_STATUS);
		cancelled = false;
		ClientException exception = null;
		uploadedfiles = new ArrayList();
		// Get list of allowed files and check requirements
		ArrayList allowedfiles = null;
		try
		{
			allowedfiles = getAllowedSourceFiles();
			// Notify registered TransferListener (Filtered files).
			Iterator it = getTransferListeners().iterator();
			while (it.hasNext())
			{
				TransferListener item = (TransferListener) it.next();
				item.transferTriggered(allowedfiles, TransferListener.UPLOAD);
			}
		}
		catch (ClientException e1)
		{
			log.debug(e1);
			// Notify registered TransferListener (Exception).
			Iterator it2 = getTransferListeners().iterator();
			while (it2.hasNext())
			{
				TransferListener item = (TransferListener) it2.next();
				item.transferFailed(e1);
			}
			log.info("Upload failed - Files requirements");
		}
		// Process files.
		if ((!cancelled) && (allowedfiles != null) && (allowedfiles.size() > 0))
		{
			HashMap params = getParameters(null);
			zip = null;
			processed = null;
			fin = null;
			try
			{
				FTPConnect(params);
				// Transfer type: ascii or binary (default).
				String type = (String) params.get(TRANSFERTYPE);
				boolean ascii = (type != null) && (type.equalsIgnoreCase("ascii"));
				notifyProtocolListeners(new String[] { ascii ? "TYPE A" : "TYPE I" }, false);
				boolean typed = getClient().setFileType(ascii ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
				notifyProtocolListeners(getClient().getReplyStrings(), true);
				if (!typed)
					throw new ClientException("server error", getClient().getReplyString());
				long maxdepth = getMaxDepth();
				Iterator it = getSource().iterator();
				while (it.hasNext() && !cancelled)
				{
					File file = new File((String) it.next());
					setRootDir(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - file.getName().length()));
					String zipone = getZipFolder();
					// Directories are recreated on the server unless zipfolder is "true".
					if ((file.isDirectory()) && ((zipone == null) || (!zipone.equalsIgnoreCase("true"))))
					{
						this.recurseProcess(file, 0, maxdepth);
					}
					else
					{
						this.process(file);
					}
				}
				// Notify registered TransferListener (Done).
				Iterator it3 = getTransferListeners().iterator();
				while (it3.hasNext())
				{
					TransferListener item = (TransferListener) it3.next();
					item.transferDone(uploadedfiles);
				}
			}
			catch (Exception e)
			{
				// Exceptions caused by cancel closing the streams are not reported as failures.
				if (!cancelled)
				{
					if (e instanceof ClientException) exception = (ClientException) e;
					else exception = new ClientException(e);
					// Notify registered TransferListener (Exception).
					Iterator it2 = getTransferListeners().iterator();
					while (it2.hasNext())
					{
						TransferListener item = (TransferListener) it2.next();
						item.transferFailed(exception);
					}
					log.info("Upload failed");
				}
			}
			finally
			{
				// A failed or cancelled session is not kept.
				FTPDisconnect(params, (exception != null) || cancelled);
				if (zip != null)
				{
					zip.delete();
				}
				if (processed != null)
				{
					this.cleanFilter();
				}
			}
		}
		setStatus(COMPLETED_STATUS);
	}

	/**
	 * Filter / Compress / Transfer a file.
	 * @param file
	 */
	protected void process(File file) throws ClientException, IOException
	{
		if (!this.isAllowed(file)) return;
		processed = (File) executeFilter(file);
		if (processed != null)
		{
			file = processed;
		}
		// Any zip-on-fly value except "false" turns on compression.
		String zipfly = this.getZipOnFly();
		if ((zipfly != null) && (!zipfly.equalsIgnoreCase("false")))
		{
			zip = compress(file, zipfly);
			if (zip != null)
				file = zip;
		}
		// A folder left unzipped has nothing to store.
		if (file.isFile())
		{
			this.transfer(file);
		}
		if (zip != null)
		{
			log.debug("Deleting : " + zip.getAbsolutePath());
			zip.delete();
			zip = null;
		}
		if (processed != null)
		{
			this.cleanFilter();
			processed = null;
		}
	}

	/**
	 * Recreates a directory on the server and processes its files, recursing into subdirectories
	 * up to maxdepth (no limit when negative).
	 * @param file
	 * @param depth
	 * @param maxdepth
	 */
	protected void recurseProcess(File file, long depth, long maxdepth) throws ClientException, IOException
	{
		makeAndChangeDirectory(getClient(), file.getName(), true);
		File listfiles[] = file.listFiles();
		for (int i = 0; (listfiles != null) && (i < listfiles.length) && (!cancelled); i++)
		{
			File sfile = listfiles[i];
			if (sfile.isDirectory())
			{
				if ((maxdepth < 0) || (depth + 1 <= maxdepth))
					this.recurseProcess(sfile, depth + 1, maxdepth);
			}
			else
			{
				this.process(sfile);
			}
		}
		notifyProtocolListeners(new String[] { "CDUP" }, false);
		boolean up = getClient().changeToParentDirectory();
		notifyProtocolListeners(getClient().getReplyStrings(), true);
		if (!up)
			throw new ClientException("Cannot change directory");
	}

	/**
	 * Stores a file in the current remote directory.
	 * @param file Source file to transfer.
	 */
	protected void transfer(File file) throws ClientException, IOException
	{
		// Notify registered TransferListener (Started)
		Iterator it = getTransferListeners().iterator();
		while (it.hasNext())
		{
			TransferListener item = (TransferListener) it.next();
			item.transferStarted(file, file.length());
		}
		String filename = file.getName();
		// Rename at start
		if (this.getTemplate() != null)
		{
			filename = rename(filename, 0);
		}
		String basefilename = filename;
		// Overwrite support
		if ((this.getOverwrite() != null) && (!this.getOverwrite().equalsIgnoreCase("true")))
		{
			int count = 1;
			while (true)
			{
				notifyProtocolListeners(new String[] { "NLST " + filename }, false);
				String[] names = getClient().listNames(filename);
				notifyProtocolListeners(getClient().getReplyStrings(), true);
				if ((names == null) || (names.length == 0))
					break;
				// A null name from rename ends the transfer of this file.
				filename = rename(basefilename, count);
				if (filename == null) return;
				count++;
			}
		}
		log.info("Upload (STOR) started : " + file.getAbsolutePath() + " (" + filename + ")");
		boolean stored = false;
		try
		{
			fin = new FileInputStream(file);
			TriggeredInputStream tfin = new TriggeredInputStream(fin, getTransferListeners());
			notifyProtocolListeners(new String[] { "STOR " + filename }, false);
			stored = getClient().storeFile(filename, tfin);
			notifyProtocolListeners(getClient().getReplyStrings(), true);
		}
		finally
		{
			if (fin != null)
			{
				fin.close();
				fin = null;
			}
		}
		if (!stored)
		{
			throw new ClientException("server error", getClient().getReplyString());
		}
		// Notify registered TransferListener (Completed).
		File ufile = new File(file.getParentFile(), filename);
		uploadedfiles.add(ufile);
		Iterator it4 = getTransferListeners().iterator();
		while (it4.hasNext())
		{
			TransferListener item = (TransferListener) it4.next();
			item.transferCompleted(ufile, null);
		}
		log.info("Upload completed");
	}

	/**
	 * Cancels the upload and closes the open stream.
	 */
	public void cancel()
	{
		try
		{
			cancelled = true;
			if (fin != null)
				fin.close();
		}
		catch (IOException e)
		{
			log.debug(e);
		}
		Iterator it = getTransferListeners().iterator();
		while (it.hasNext())
		{
			TransferListener item = (TransferListener) it.next();
			item.transferCancelled();
		}
		log.info("Upload Cancelled");
	}

	/**
	 * Not supported for uploads.
	 */
	public Object execute() throws ClientException
	{
		throw new ClientException("Not implemented");
	}
}
