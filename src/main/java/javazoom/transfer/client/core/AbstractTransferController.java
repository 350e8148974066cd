/*
 * Base for transfer controllers: it turns configured source paths into a checked file list, packs
 * files or folders into zip or gzip archives, computes checksums, builds target file names and
 * sends events to five listener lists. Settings come from the setters and from a Conf object,
 * which must be set before init(). init() builds the file filters, may resize the shared buffer
 * and can load a TransferFilter by class name. Subclasses supply execute, begin and cancel and use
 * the protected helpers. The getters for template, resume, ziponfly, username and password reread
 * the Conf on each call, replacing whatever the matching setter stored.
 */
package javazoom.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javazoom.transfer.client.mdesign.AuthenticationModel;
import javazoom.transfer.client.mdesign.AuthenticationPane;
import javazoom.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractTransferController implements TransferController
{
	private static final Log log = LogFactory.getLog(AbstractTransferController.class);

	/**
	 * Static, so when init() changes it from the "buffersize" property, the new size applies to
	 * every controller in the JVM.
	 */
	public static int BUFFERSIZE = 4096;

	public static String ZIPEXTENSION = "zip";

	public static String GZIPEXTENSION = "gz";

	/**
	 * Listener lists for split, transfer, compress, filter and protocol events. The constructor
	 * creates all five, so they are never null.
	 */
	private ArrayList slisteners = null;

	private ArrayList tlisteners = null;

	private ArrayList clisteners = null;

	private ArrayList flisteners = null;

	private ArrayList plisteners = null;

	private List source = null;

	private List target = null;

	/**
	 * Held only for subclasses through getExt and setExt. It is unrelated to the local ext
	 * variables that hold archive extensions in compress and rename.
	 */
	private Object ext = null;

	private String tmpDir = null;

	/**
	 * These limits start at -1, meaning no limit. maxfiles is applied only when it is >= 0,
	 * maxdepth only when it is > -1, and chunksize only when it is > 0.
	 */
	private long maxsize = -1;

	private long minsize = -1;

	private long maxfiles = -1;

	private long maxdepth = -1;

	private long chunksize = -1;

	private long timeout = -1;

	private String whitelist = null;

	private String blacklist = null;

	private String zipignorelist = null;

	private String zipfolder = null;

	private String template = null;

	private String overwrite = null;

	private String resume = null;

	private String authentication = null;

	private String policy = null;

	private HashMap parameters = null;

	private HashMap extraparameters = null;

	private String encoding = null;

	private String paramFile = null;

	private String rootdir = null;

	private String hidden = null;

	private String ziponfly = null;

	private String username = null;

	private String password = null;

	private URL serverurl = null;

	private String filterimpl = null;

	private TransferFilter filter = null;

	private Conf rawconf = null;

	private TransferFileFilter tff = null;

	private TransferFileFilter zipff = null;

	/**
	 * Flag and status code only stored and returned here, for subclasses and callers to read.
	 */
	private boolean threaded = true;

	private int status = 0;

	/**
	 * Sets the defaults: ISO-8859-1 encoding and "uploadfile" as the file parameter name. The
	 * filters stay null until init() runs.
	 */
	public AbstractTransferController()
	{
		source = null;
		target = null;
		serverurl = null;
		tmpDir = null;
		policy = null;
		template = null;
		overwrite = null;
		resume = null;
		authentication = null;
		hidden = null;
		ziponfly = null;
		username = null;
		password = null;
		filterimpl = null;
		filter = null;
		tlisteners = new ArrayList();
		slisteners = new ArrayList();
		clisteners = new ArrayList();
		flisteners = new ArrayList();
		plisteners = new ArrayList();
		encoding = "ISO-8859-1";
		paramFile = "uploadfile";
		tff = null;
		zipff = null;
	}

	/**
	 * Must run after setRawConf and the limit and list setters, because it reads their current
	 * values. Settings changed later do not reach the filters already built.
	 */
	public void init() throws ClientException
	{
		tff = new TransferFileFilter(blacklist, whitelist, maxsize, minsize, hidden);
		if ((zipignorelist != null) && (zipignorelist.length() > 0))
		{
			// The zip ignore list is passed as a blacklist, so compress() skips single files whose
			// names match it. No whitelist applies there.
			zipff = new TransferFileFilter(zipignorelist, null, maxsize, minsize, hidden);
		}
		// A missing or non-positive buffersize leaves BUFFERSIZE unchanged.
		int bsize = (int) rawconf.getLong(rawconf.getProperty("buffersize"));
		if (bsize > 0)
		{
			BUFFERSIZE = bsize;
			log.debug("buffersize=" + BUFFERSIZE);
		}
		// A filter supplied through setFilter takes precedence, and no class is loaded by name.
		if (filter == null)
		{
			if (filterimpl != null)
			{
				try
				{
					// The named class needs a public constructor taking a Conf. Any reflection or
					// constructor failure is logged and leaves the filter null, so the controller
					// runs without one.
					Constructor constructor = Class.forName(filterimpl).getConstructor(new Class[] { Conf.class });
					filter = (TransferFilter) constructor.newInstance(new Object[] { rawconf });
				} catch (Exception ex)
				{
					log.error(ex);
					filter = null;
				}
				if (filter != null)
				{
					log.info("Filter instantiated : " + filterimpl);
					filter.init(this);
				}
			}
		}
	}

	public abstract Object execute() throws ClientException;

	public abstract void begin();

	public abstract void cancel();

	/**
	 * Expands each source path, treated as a String: a folder contributes its files up to
	 * maxdepth, and any other path is added as is. A null or empty source yields an empty list.
	 */
	protected ArrayList getAllowedSourceFiles() throws ClientException
	{
		ArrayList list = new ArrayList();
		if ((source != null) && (source.size() > 0))
		{
			Iterator it = source.iterator();
			while (it.hasNext())
			{
				File ftmp = new File((String) it.next());
				if (ftmp.isDirectory())
				{
					recurse(ftmp, list, 0, maxdepth);
				} else
				{
					list.add(ftmp);
				}
			}
			// The count limit is checked on the expanded list before filtering. With maxfiles 100
			// and 150 found files, the call throws even if only 50 would pass isAllowed.
			if ((maxfiles >= 0) && (list.size() > maxfiles))
			{
				throw new ClientException(ClientException.TOOMANYFILES, String.valueOf(maxfiles));
			}
			ArrayList allowed = new ArrayList();
			it = list.iterator();
			while (it.hasNext())
			{
				File file = (File) it.next();
				if (isAllowed(file))
				{
					allowed.add(file);
				}
			}
			list = allowed;
		}
		return list;
	}

	/**
	 * Checks run in a fixed order: max size, min size, whitelist, blacklist, hidden.
	 * checkBlacklist returns true for a banned file, which is why its result is inverted.
	 */
	public boolean isAllowed(File file) throws ClientException
	{
		boolean allowed = true;
		// With no policy or "abort", the first failed check throws a ClientException naming the
		// file. Any other policy value only returns false, so the file is silently dropped.
		if ((getPolicy() == null) || (getPolicy().equalsIgnoreCase("abort")))
		{
			if (!tff.checkSize(file))
			{
				throw new ClientException(ClientException.SIZENOTALLOWED, file.getAbsolutePath());
			}
			if (!tff.checkMinSize(file))
			{
				throw new ClientException(ClientException.MINSIZENOTALLOWED, file.getAbsolutePath());
			}
			if (!tff.checkWhitelist(file))
			{
				throw new ClientException(ClientException.EXTNOTALLOWED, file.getAbsolutePath());
			}
			if (tff.checkBlacklist(file))
			{
				throw new ClientException(ClientException.EXTNOTALLOWED, file.getAbsolutePath());
			}
			if (!tff.checkHidden(file))
			{
				throw new ClientException(ClientException.HIDDENNOTALLOWED, file.getAbsolutePath());
			}
			return true;
		} else
		{
			allowed = ((tff.checkSize(file)) && (tff.checkMinSize(file)) && (tff.checkWhitelist(file))
					&& (!tff.checkBlacklist(file)) && (tff.checkHidden(file)));
		}
		return allowed;
	}

	/**
	 * Adds only files, never folders. depth counts levels below the starting folder. With maxdepth
	 * 0 only its direct files are added; with 1, the files one subfolder down are included too; -1
	 * means no limit.
	 */
	protected void recurse(File file, ArrayList list, long depth, long maxdepth)
	{
		File[] subdir = file.listFiles();
		if ((subdir != null) && (subdir.length > 0))
		{
			for (int i = 0; i < subdir.length; i++)
			{
				File f = subdir[i];
				if (f.isDirectory())
				{
					if (maxdepth > -1)
					{
						if (depth + 1 <= maxdepth)
						{
							recurse(f, list, depth + 1, maxdepth);
						}
					} else
					{
						recurse(f, list, depth + 1, maxdepth);
					}
				} else
				{
					list.add(f);
				}
			}
		}
	}

	/**
	 * Number of chunksize pieces, rounded up. For example, length 10000 with chunksize 4096 gives
	 * remainder 1808, then 8192/4096 = 2 full chunks, and the leftover 1808 > 0 makes it 3. When
	 * chunking is off or the path is not a file, the result is 1.
	 */
	protected long getChunks(File file)
	{
		if ((chunksize > 0) && (file.isFile()))
		{
			long length = file.length();
			long size = chunksize;
			long remainder = length % size;
			long chunks = (length - remainder) / size;
			if ((length - size * chunks) > 0)
			{
				chunks++;
			}
			return chunks;
		}
		return 1;
	}

	/**
	 * Size of the final partial chunk. 10000 with 4096 gives 1808. An exact multiple such as 8192
	 * gives 0, meaning the last chunk is full.
	 */
	protected long getLastChunkSize(File file)
	{
		if ((chunksize > 0) && (file.isFile()))
		{
			long length = file.length();
			long size = chunksize;
			return length % size;
		}
		return 0;
	}

	/**
	 * Returns the filter's result, or null when no filter is loaded.
	 */
	protected Object executeFilter(Object object) throws ClientException
	{
		if (filter != null)
		{
			return filter.execute(object);
		} else
		{
			return null;
		}
	}

	protected void cleanFilter()
	{
		if (filter != null)
		{
			filter.clean();
		}
	}

	protected File compress(File file)
	{
		return compress(file, "zip");
	}

	/**
	 * Any format other than "gzip" (case ignored) gives a zip. Returns the archive, or null when
	 * the file is skipped or packing fails.
	 */
	protected File compress(File file, String format)
	{
		File archive = null;
		String ext = ZIPEXTENSION;
		if ((format != null) && (format.equalsIgnoreCase("gzip")))
		{
			ext = GZIPEXTENSION;
		}
		// A folder always becomes a zip beside it (folder path + ".zip"), whatever the format or
		// temp folder. A file matching the zip ignore list returns null without notifying any
		// listener.
		if (file.isDirectory())
		{
			File path = new File(file.getAbsoluteFile() + "." + ZIPEXTENSION);
			archive = compressFolder(file, path);
			return archive;
		} else if ((zipff != null) && (zipff.checkBlacklist(file.getName())))
		{
			return archive;
		}
		DeflaterOutputStream out = null;
		FileInputStream in = null;
		// Listeners get compressStarted with the input length, dataCompressed for each buffer
		// written, then compressCompleted with the archive length, or compressFailed.
		Iterator it = getCompressListeners().iterator();
		while (it.hasNext())
		{
			CompressListener listener = (CompressListener) it.next();
			listener.compressStarted(file, file.length());
		}
		String tmp = null;
		// Without a usable temp folder the archive is written next to the source, for example
		// /data/a.txt becomes /data/a.txt.zip.
		String tmpDir = getTmpFolder();
		if (tmpDir != null)
		{
			tmp = tmpDir + "/" + file.getName() + "." + ext;
		} else
		{
			tmp = file.getAbsoluteFile() + "." + ext;
		}
		File path = new File(tmp);
		// An existing archive is never overwritten; the caller gets null and the listeners get
		// CANNOTCREATEARCHIVE.
		if (path.exists())
		{
			log.info("Cannot compress : " + file.getAbsolutePath());
			compressionFailedNotification(new ClientException(ClientException.CANNOTCREATEARCHIVE));
		} else
		{
			log.debug("Compressing : " + file.getAbsolutePath() + " (" + ext + ")");

			byte[] data = new byte[BUFFERSIZE];
			try
			{
				in = new FileInputStream(file);
				// Gzip holds one unnamed stream, while zip needs an entry named after the source
				// file opened before data is written.
				if (ext.equalsIgnoreCase(GZIPEXTENSION))
				{
					out = new GZIPOutputStream(new FileOutputStream(path));
				} else
				{
					out = new ZipOutputStream(new FileOutputStream(path));
					((ZipOutputStream) out).putNextEntry(new ZipEntry(file.getName()));
				}
				int count = -1;
				while ((count = in.read(data)) != -1)
				{
					out.write(data, 0, count);
					compressingNotification(count);
				}
				// The zip entry is closed before the stream so the archive is complete before its
				// length is reported.
				out.flush();
				if (ext.equalsIgnoreCase(ZIPEXTENSION))
				{
					((ZipOutputStream) out).closeEntry();
				}
				out.close();
				// Streams closed here are nulled so the finally block does not close them again.
				// The finally block only cleans up after an exception.
				out = null;
				in.close();
				in = null;
				archive = new File(tmp);
				it = getCompressListeners().iterator();
				while (it.hasNext())
				{
					CompressListener listener = (CompressListener) it.next();
					listener.compressCompleted(archive, archive.length());
				}
			} catch (Exception ioe)
			{
				log.info("Cannot create archive : ", ioe);
				compressionFailedNotification(new ClientException(ioe));
			} finally
			{
				if (out != null)
				{
					try
					{
						out.close();
					} catch (IOException e)
					{
					}
				}
				if (in != null)
				{
					try
					{
						in.close();
					} catch (IOException e)
					{
					}
				}
			}
			log.debug("Compression completed");
		}
		return archive;
	}

	/**
	 * Zips a whole folder tree into the given archive file. Returns that file on success, or null
	 * if the folder is a plain file (with no notification), the archive already exists, or writing
	 * fails.
	 */
	protected File compressFolder(File folder, File archive)
	{
		File path = null;
		if (folder.isFile())
		{
			return path;
		}
		// The size is reported as -1 at both start and completion, because the folder total is not
		// computed.
		Iterator it = getCompressListeners().iterator();
		while (it.hasNext())
		{
			CompressListener listener = (CompressListener) it.next();
			listener.compressStarted(folder, -1);
		}
		if (!archive.exists())
		{
			log.debug("Compressing folder : " + folder.getAbsolutePath());
			// Creates missing parent folders so the FileOutputStream below can open the archive.
			if (!archive.getParentFile().exists())
			{
				archive.getParentFile().mkdirs();
			}
			ZipOutputStream out = null;
			try
			{
				byte data[] = new byte[BUFFERSIZE];
				out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archive)));
				// The folder is also its own root, so every entry name starts with the folder's
				// own name. Depth limits use the same maxdepth as the source listing.
				recursiveCompress(out, folder, folder, data, 0, getMaxDepth());
				path = archive;
				it = getCompressListeners().iterator();
				while (it.hasNext())
				{
					CompressListener listener = (CompressListener) it.next();
					listener.compressCompleted(path, -1);
				}
			} catch (Exception ioe)
			{
				log.info("Cannot create folder archive : ", ioe);
				compressionFailedNotification(new ClientException(ioe));
			} finally
			{
				try
				{
					if (out != null)
					{
						out.close();
					}
				} catch (IOException e)
				{
				}
			}
			log.debug("Folder compression completed");
		} else
		{
			log.info(
					"Cannot compress folder : " + folder.getAbsolutePath() + "to : " + archive.getAbsolutePath());
			compressionFailedNotification(new ClientException(ClientException.CANNOTCREATEARCHIVE));
		}
		return path;
	}

	/**
	 * Writes each file under folder as an entry in out, reusing the caller's buffer. A null
	 * listFiles result adds nothing. Folders beyond maxdepth are skipped whole, with no directory
	 * entry.
	 */
	protected void recursiveCompress(ZipOutputStream out, File folder, File root, byte[] data, long depth,
			long maxdepth) throws IOException
	{
		File[] content = folder.listFiles();
		String entryName = null;
		if (content != null)
		{
			if (content.length > 0)
			{
				for (int i = 0; i < content.length; i++)
				{
					File f = content[i];
					if (f.isFile())
					{
						BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
						String name = f.getAbsolutePath();
						// Strips the root path and its separator. Root /home/u/docs and file
						// /home/u/docs/a/b.txt give "a/b.txt", then the entry "docs/a/b.txt".
						String dirName = name.substring(root.getAbsolutePath().length() + 1);
						entryName = root.getName() + "/" + dirName;
						// Zip entry names use forward slashes, so Windows separators are
						// converted.
						entryName = entryName.replace('\\', '/');
						ZipEntry entry = new ZipEntry(entryName);
						try
						{
							out.putNextEntry(entry);
							int count = 0;
							while ((count = bis.read(data)) != -1)
							{
								out.write(data, 0, count);
							}
							out.flush();
							out.closeEntry();
						} finally
						{
							// The file is closed when reading or writing it fails too.
							bis.close();
							bis = null;
						}
					} else if (maxdepth > -1)
					{
						if (depth + 1 <= maxdepth)
						{
							recursiveCompress(out, f, root, data, depth + 1, maxdepth);
						}
					} else
					{
						recursiveCompress(out, f, root, data, depth + 1, maxdepth);
					}
				}
			} else
			{
				// Empty folder: store a directory entry so it is kept in the archive
				String name = folder.getAbsolutePath();
				String rootDir = root.getAbsolutePath();
				// An empty subfolder /home/u/docs/a gives "docs/a/". An empty root itself gives
				// just "docs/". The trailing slash marks a directory entry.
				if (name.length() > rootDir.length())
				{
					String dirName = name.substring(rootDir.length() + 1) + "/";
					entryName = root.getName() + "/" + dirName;
				} else
				{
					entryName = root.getName() + "/";
				}
				entryName = entryName.replace('\\', '/');
				ZipEntry entry = new ZipEntry(entryName);
				out.putNextEntry(entry);
				out.closeEntry();
			}
		}
	}

	/**
	 * Called once for each buffer written during single-file compression, with that buffer's byte
	 * count.
	 */
	protected void compressingNotification(int count)
	{
		Iterator it = getCompressListeners().iterator();
		while (it.hasNext())
		{
			CompressListener listener = (CompressListener) it.next();
			listener.dataCompressed(count);
		}
	}

	protected void compressionFailedNotification(ClientException cex)
	{
		Iterator it = getCompressListeners().iterator();
		while (it.hasNext())
		{
			CompressListener listener = (CompressListener) it.next();
			listener.compressFailed(cex);
		}
	}

	/**
	 * Picks the target name. When count > 0 (a name clash), the overwrite setting decides.
	 * Otherwise the template, if any, builds the name. A name whose only dot is at index 0, such
	 * as ".profile", is treated as having no extension.
	 */
	public String rename(String filename, int count)
	{
		String newName = null;
		String ext = "";
		String noExt = "";
		int index = filename.lastIndexOf(".");
		if (index > 0)
		{
			noExt = filename.substring(0, index);
			ext = filename.substring(index, filename.length());
		} else
		{
			noExt = filename;
		}
		if (count > 0)
		{
			// Needs overwrite to be set whenever count > 0. An overwrite value other than the
			// three handled here leaves the result null.
			if (getOverwrite().equalsIgnoreCase("false"))
			{
				// With "false", every transfer listener is told OVERWRITENOTALLOWED and null is
				// returned, so the caller knows not to upload.
				Iterator it = getTransferListeners().iterator();
				while (it.hasNext())
				{
					TransferListener listener = (TransferListener) it.next();
					listener.transferFailed(new ClientException(ClientException.OVERWRITENOTALLOWED));
				}
				log.info("Upload failed : Overwrite not allowed");
				newName = null;
			} else if (getOverwrite().equalsIgnoreCase("indexrename"))
			{
				// For example, "photo.jpg" with count 2 becomes "photo_2.jpg".
				newName = noExt + "_" + count + ext;
			} else if (getOverwrite().equalsIgnoreCase("timerename"))
			{
				newName = noExt + "_" + System.currentTimeMillis() + ext;
			}
		} else
		{
			// The template comes fresh from the Conf here, so a value given to setTemplate is
			// replaced. Placeholders: ":timestamp:" becomes the current milliseconds, ":filename:"
			// the full name, ":extension:" the part from the last dot including the dot, and
			// ":name:" the part before it.
			String template = getTemplate();
			if ((template != null) && (template.length() > 0))
			{
				newName = template;
				// Escape '$' so it is taken literally by replaceAll
				if (filename.indexOf("$") > -1)
				{
					// Without the escape, replaceAll would read "$" in a name such as "a$1.txt" as
					// a group reference and fail or insert the wrong text.
					filename = filename.replaceAll("\\$", "\\\\\\$");
				}
				if (ext.indexOf("$") > -1)
				{
					ext = ext.replaceAll("\\$", "\\\\\\$");
				}
				if (noExt.indexOf("$") > -1)
				{
					noExt = noExt.replaceAll("\\$", "\\\\\\$");
				}
				if (newName.indexOf(":timestamp:") > -1)
				{
					newName = newName.replaceAll(":timestamp:", String.valueOf(System.currentTimeMillis()));
				}
				if (newName.indexOf(":filename:") > -1)
				{
					newName = newName.replaceAll(":filename:", filename);
				}
				if (newName.indexOf(":extension:") > -1)
				{
					newName = newName.replaceAll(":extension:", ext);
				}
				if (newName.indexOf(":name:") > -1)
				{
					newName = newName.replaceAll(":name:", noExt);
				}
			} else
			{
				newName = filename;
			}
		}
		return newName;
	}

	/**
	 * CRC32 of the first size bytes, or of the whole file when size is negative. Read errors are
	 * only logged, so the value then covers the bytes read so far.
	 */
	public long getCRC32(File file, long size)
	{
		CRC32 crc32 = new CRC32();
		computeChecksum(file, size, crc32);
		return crc32.getValue();
	}

	/**
	 * Returns null only when the MD5 algorithm is unavailable.
	 */
	public byte[] getMD5(File file, long size)
	{
		byte[] md = null;
		MessageDigest md5 = null;
		try
		{
			md5 = MessageDigest.getInstance("MD5");
			computeChecksum(file, size, md5);
			md = md5.digest();
		} catch (NoSuchAlgorithmException e)
		{
			log.error(e);
		}
		return md;
	}

	/**
	 * Two uppercase hex digits per byte, so 16 bytes give 32 characters. A null or empty array
	 * gives null.
	 */
	public String hexDump(byte[] digest)
	{
		String md = null;
		if ((digest != null) && (digest.length > 0))
		{
			String base[] =
					{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
			StringBuffer hex = new StringBuffer(digest.length * 2);
			for (int i = 0; i < digest.length; i++)
			{
				// Java bytes are signed and >>> widens to a sign-extended int, so the final & 15
				// is what brings the value back to 0..15. For 0xA7: & 0xF0 gives 0xA0, which
				// becomes -96 as a byte; shifting yields 0x0FFFFFFA, cast to -6; & 15 gives 10,
				// which is "A".
				byte high = (byte) (digest[i] & 0xF0);
				high = (byte) (high >>> 4);
				high = (byte) (high & 15);
				hex.append(base[high]);
				// The low nibble needs only one mask. 0xA7 & 15 gives 7.
				byte low = (byte) (digest[i] & 15);
				hex.append(base[low]);
			}
			md = new String(hex);
		}
		return md;
	}

	// Feeds the first size bytes of the file into the checksum; a negative size covers the whole file
	private void computeChecksum(File file, long size, Object digest)
	{
		InputStream in = null;
		// length + 1 can never be reached, so every buffer goes through the full-update branch
		// until end of file.
		if (size < 0)
		{
			size = file.length() + 1;
		}
		try
		{
			in = new BufferedInputStream(new FileInputStream(file));
			byte buffer[] = new byte[1024];
			int read = -1;
			long done = 0;
			// Once done reaches size, only the part of the buffer inside the limit is fed in. With
			// size 1500: the first read adds 1024 in full; the second brings done to 2048, so 1024
			// - 548 = 476 bytes are fed, making exactly 1500.
			while ((read = in.read(buffer)) > 0)
			{
				done += read;
				// Accepts only a CRC32 or a MessageDigest; any other object is read without being
				// updated. Size 0 feeds zero bytes and stops after the first read.
				if (done < size)
				{
					if (digest instanceof CRC32)
					{
						((CRC32) digest).update(buffer, 0, read);
					} else if (digest instanceof MessageDigest)
					{
						((MessageDigest) digest).update(buffer, 0, read);
					}
				} else
				{
					if (digest instanceof CRC32)
					{
						((CRC32) digest).update(buffer, 0, (int) (read - (done - size)));
					} else if (digest instanceof MessageDigest)
					{
						((MessageDigest) digest).update(buffer, 0, (int) (read - (done - size)));
					}
					break;
				}
			}
		} catch (IOException e)
		{
			log.error(e);
		} finally
		{
			try
			{
				if (in != null)
				{
					in.close();
					in = null;
				}
			} catch (IOException e)
			{
			}
		}
	}

	/**
	 * Resolves the temp folder. The keyword "javatmpdir" maps to the java.io.tmpdir property; any
	 * other path is created if missing. If it cannot be created, null is returned, which makes
	 * compress() write beside the source file.
	 */
	protected String getTmpFolder()
	{
		String tmpFolder = getTmpDir();
		if (tmpFolder != null)
		{
			if (tmpFolder.equals("javatmpdir"))
			{
				tmpFolder = System.getProperty("java.io.tmpdir");
			} else
			{
				File path = new File(tmpFolder);
				if (!path.exists())
				{
					if (!path.mkdirs())
					{
						tmpFolder = null;
					}
				}
			}
			log.debug("Temporary folder : " + tmpFolder);
		}
		return tmpFolder;
	}

	/**
	 * Shows the login dialog configured from the Conf. count is passed in so the dialog knows
	 * which attempt this is.
	 */
	public PasswordAuthentication authenticate(AuthenticationModel model, int count)
	{
		PasswordAuthentication result = null;
		AuthenticationPane pane = new AuthenticationPane(getRawConf());
		pane.setAuthenticationModel(model);
		pane.setAttempt(count);
		int state = pane.popup();
		// Credentials are built only when the popup is confirmed. Any other state returns null.
		if (state == AuthenticationPane.AUTH_OK_OPTION)
		{
			result = new PasswordAuthentication(model.getUsername(), model.getPassword());
		}
		return result;
	}

	/**
	 * Null listeners are ignored. The same listener added twice is notified twice, and each remove
	 * call removes one copy.
	 */
	public void addTransferListener(TransferListener listener)
	{
		if (listener != null)
		{
			tlisteners.add(listener);
		}
	}

	public void removeTransferListener(TransferListener listener)
	{
		if (listener != null)
		{
			tlisteners.remove(listener);
		}
	}

	/**
	 * Each list getter returns the live internal list, so changes made through it affect who is
	 * notified.
	 */
	public List getTransferListeners()
	{
		return tlisteners;
	}

	public void addSplitListener(SplitListener listener)
	{
		if (listener != null)
		{
			slisteners.add(listener);
		}
	}

	public void removeSplitListener(SplitListener listener)
	{
		if (listener != null)
		{
			slisteners.remove(listener);
		}
	}

	public List getSplitListeners()
	{
		return slisteners;
	}

	public void addCompressListener(CompressListener listener)
	{
		if (listener != null)
		{
			clisteners.add(listener);
		}
	}

	public void removeCompressListener(CompressListener listener)
	{
		if (listener != null)
		{
			clisteners.remove(listener);
		}
	}

	public List getCompressListeners()
	{
		return clisteners;
	}

	public void addFilterListener(FilterListener listener)
	{
		if (listener != null)
		{
			flisteners.add(listener);
		}
	}

	public void removeFilterListener(FilterListener listener)
	{
		if (listener != null)
		{
			flisteners.remove(listener);
		}
	}

	public List getFilterListeners()
	{
		return flisteners;
	}

	public void addProtocolListener(ProtocolListener listener)
	{
		if (listener != null)
		{
			plisteners.add(listener);
		}
	}

	public void removeProtocolListener(ProtocolListener listener)
	{
		if (listener != null)
		{
			plisteners.remove(listener);
		}
	}

	public List getProtocolListeners()
	{
		return plisteners;
	}

	public List getSource()
	{
		return source;
	}

	public String getTmpDir()
	{
		return tmpDir;
	}

	public List getTarget()
	{
		return target;
	}

	public void setSource(List list)
	{
		source = list;
	}

	public void setMaxSize(long size)
	{
		maxsize = size;
	}

	public long getMaxSize()
	{
		return maxsize;
	}

	public void setMinSize(long size)
	{
		minsize = size;
	}

	public long getMinSize()
	{
		return minsize;
	}

	public void setMaxFiles(long max)
	{
		maxfiles = max;
	}

	public long getMaxFiles()
	{
		return maxfiles;
	}

	public void setPolicy(String policy)
	{
		this.policy = policy;
	}

	public String getPolicy()
	{
		return policy;
	}

	public void setHidden(String hidden)
	{
		this.hidden = hidden;
	}

	public String getHidden()
	{
		return hidden;
	}

	public void setZipOnFly(String fly)
	{
		this.ziponfly = fly;
	}

	/**
	 * Always returns the Conf's "ziponfly" value and stores it in the field, replacing any value
	 * from setZipOnFly.
	 */
	public String getZipOnFly()
	{
		ziponfly = rawconf.getProperty("ziponfly");
		return ziponfly;
	}

	public void setMaxDepth(long depth)
	{
		maxdepth = depth;
	}

	public long getMaxDepth()
	{
		return maxdepth;
	}

	public void setTimeOut(long timeout)
	{
		this.timeout = timeout;
	}

	public long getTimeOut()
	{
		return timeout;
	}

	public void setWhiteList(String list)
	{
		whitelist = list;
	}

	public String getWhiteList()
	{
		return whitelist;
	}

	public void setBlackList(String list)
	{
		blacklist = list;
	}

	public String getBlackList()
	{
		return blacklist;
	}

	public void setZipIgnoreList(String list)
	{
		zipignorelist = list;
	}

	public String getZipIgnoreList()
	{
		return zipignorelist;
	}

	public void setZipFolder(String folder)
	{
		zipfolder = folder;
	}

	public String getZipFolder()
	{
		return zipfolder;
	}

	public void setTemplate(String template)
	{
		this.template = template;
	}

	public String getTemplate()
	{
		template = rawconf.getProperty("template");
		return template;
	}

	public void setOverwrite(String overwrite)
	{
		this.overwrite = overwrite;
	}

	public String getOverwrite()
	{
		return overwrite;
	}

	public void setResume(String resume)
	{
		this.resume = resume;
	}

	public String getResume()
	{
		// Like the template and ziponfly getters, this takes the value from the Conf and replaces
		// what setResume stored.
		resume = rawconf.getProperty("resume");
		return resume;
	}

	public void setAuthentication(String auth)
	{
		this.authentication = auth;
	}

	public String getAuthentication()
	{
		return authentication;
	}

	public void setTmpDir(String dir)
	{
		this.tmpDir = dir;
	}

	public void setTarget(List list)
	{
		target = list;
	}

	/**
	 * The target argument is not used; every target gets the same map.
	 */
	public HashMap getParameters(String target)
	{
		return parameters;
	}

	public void setParameters(HashMap map)
	{
		this.parameters = map;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public String getParamFile()
	{
		return paramFile;
	}

	public void setEncoding(String enc)
	{
		encoding = enc;
	}

	public void setParamFile(String param)
	{
		paramFile = param;
	}

	public long getChunkSize()
	{
		return chunksize;
	}

	public void setChunkSize(long size)
	{
		this.chunksize = size;
	}

	public String getRootDir()
	{
		return rootdir;
	}

	public void setRootDir(String dir)
	{
		rootdir = dir;
	}

	/**
	 * Passes the Conf's "password" property through decodeBase64, falling back to the "password"
	 * resource when that yields null. The result replaces any value from setPassword. getUsername
	 * follows the same steps for "username".
	 */
	public String getPassword()
	{
		password = rawconf.decodeBase64(rawconf.getProperty("password"));
		if (password == null)
		{
			password = rawconf.decodeBase64(rawconf.getResource("password"));
		}
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getUsername()
	{
		username = rawconf.decodeBase64(rawconf.getProperty("username"));
		if (username == null)
		{
			username = rawconf.decodeBase64(rawconf.getResource("username"));
		}
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public URL getServerUrl()
	{
		return serverurl;
	}

	public void setServerUrl(URL url)
	{
		serverurl = url;
	}

	public TransferFilter getFilter()
	{
		return filter;
	}

	public void setFilter(TransferFilter filter)
	{
		this.filter = filter;
	}

	public String getFilterImpl()
	{
		return filterimpl;
	}

	public void setFilterImpl(String impl)
	{
		filterimpl = impl;
	}

	public Conf getRawConf()
	{
		return rawconf;
	}

	public void setRawConf(Conf raw)
	{
		rawconf = raw;
	}

	public Object getExt()
	{
		return ext;
	}

	public void setExt(Object ext)
	{
		this.ext = ext;
	}

	public boolean isThreaded()
	{
		return threaded;
	}

	public void setThreaded(boolean threaded)
	{
		this.threaded = threaded;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Returns -1 for null or text that is not a number, matching the -1 meaning no limit used by
	 * the size and count fields.
	 */
	public long getLong(String str)
	{
		long result = -1;
		if (str != null)
		{
			try
			{
				result = Long.parseLong(str);
			} catch (NumberFormatException ex)
			{
				log.debug("Cannot parse " + str, ex);
			}
		}
		return result;
	}

}
