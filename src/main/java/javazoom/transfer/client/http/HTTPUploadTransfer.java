/*
 * Uploads local files and directories to the HTTP URL taken from the first target, filtering,
 * zipping or splitting each one into chunks first when configured, and sending each piece as a
 * multipart POST, as a PUT with headers, or not at all when httpmethod is none. run drives the
 * job: it fetches the allowed files, walks each source through process or recurseProcess, and ends
 * with transferDone. process runs one file through filter, compression and chunking, then hands it
 * to splitAndTransfer or transfer. Before sending, transfer asks the server for the remote size to
 * resume or rename the upload. Per-file state lives in shared fields that process sets and clears,
 * and cancel closes whichever streams are open.
 */
package javazoom.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.transfer.client.core.ClientException;
import javazoom.transfer.client.core.SplitListener;
import javazoom.transfer.client.core.TransferListener;
import javazoom.transfer.client.core.TriggeredInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements Runnable so begin can pass the instance itself to a new thread.
 */
public class HTTPUploadTransfer extends HTTPTransfer implements Runnable
{
	private final static Log log = LogFactory.getLog(HTTPUploadTransfer.class);
	/**
	 * Keys looked up in getCustomParameters(). When their value is true, transfer replaces the
	 * value it sends with a computed file name. CHUNKID, CHUNKAMOUNT and CHUNKBASE are not custom
	 * parameters: they go in the per-chunk map that splitAndTransfer passes to transfer.
	 */
	public static String RELATIVEFILENAME="relativefilename";
	public static String FULLFILENAME="fullfilename";
	public static String SELECTEDFULLFILENAME="selectedfullfilename";
	public static String EMPTYDIRECTORY="emptydirectory";
	public static String CHUNKID="chunkid";
	public static String CHUNKAMOUNT="chunkamount";
	public static String CHUNKBASE="chunkbase";
	public static String HTTPMETHOD="httpmethod";
	public static String ACCOUNT="account";
  
	/**
	 * Volatile because cancel may run on a different thread from run; run checks it between source
	 * files and before reporting a failure.
	 */
	protected volatile boolean cancelled = false;
	/**
	 * Hold the multipart file part of the latest POST so cancel can close it during a send.
	 */
	protected CustomFilePartSource source = null;
	protected CustomFilePart param = null;
  /**
   * fout is the chunk temp file being written and pfin is the PUT body stream. Both are fields so
   * cancel can close them from another thread.
   */
  protected FileOutputStream fout = null;
  protected FileInputStream pfin = null;
	protected String uploadurl = null;
  /**
   * Absolute path of the file as selected, before filtering or zipping. process sets it and clears
   * it, and getRelativeFilename and the selectedfullfilename value depend on it.
   */
  protected String sfullfilename = null;
  /**
   * Created anew on each run; transfer appends one entry per successful request, so a chunked file
   * adds one entry per chunk.
   */
  protected ArrayList  uploadedfiles = null;
  /**
   * Compressed and filtered outputs of the file being processed, kept as fields so run's finally
   * can clean them up when process throws before its own cleanup.
   */
  protected File zip = null;
  protected File processed = null;

	/**
	 * Constructor.
	 */
	public HTTPUploadTransfer()
	{
		super();
		cancelled = false;
		source = null;
		param = null;
    uploadurl = null;
	}

	/**
	 * Initializes the transfer and reads the upload url from the target list.
	 */
	public void init() throws ClientException
	{
		super.init();
		setStatus(WAITING_STATUS);
		List targets =  this.getTarget();
		if ((targets != null)&&(targets.size() > 0))
		{
      // Only the first target is used; any others are ignored.
      uploadurl = (String) targets.get(0); 
		}
		else
		{
			// A null or empty target list makes init fail, so init must succeed before begin has a
			// URL to send to.
			throw new ClientException("HTTP upload url is missing");
		}
	}

	/**
	 * Starts the upload, in a new thread when threaded.
	 */
	public void begin()
	{
		setStatus(WAITING_STATUS);
		// Set authentication.
		setProxyAuthentication();
		// Credentials are set on the caller's thread before the worker starts.
		setWWWAuthentication();
		if (isThreaded())
		{
			// begin returns at once here; results reach the caller only through the listeners.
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
   * Uploads all allowed source files.
   */
  public void run()
	{
		setStatus(RUNNING_STATUS);
    cancelled = false;
    // New list per run, handed to transferDone at the end.
    uploadedfiles = new ArrayList(); 
    // Check transfer requirements (allowed files)
    ArrayList allowedfiles = null;
    // Get list of allowed files and check requirements
    try {
      // If this throws, allowedfiles stays null and no file is processed, but the status still
      // ends as COMPLETED.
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
    if ((!cancelled)&&(allowedfiles!=null)&&(allowedfiles.size()>0))
    {
      // Reset per run. An empty allowed list skips this block, so transferDone is not sent.
      zip = null;
      processed = null;
      pfin = null;
      try
      {
        // Depth 0 is the level of a selected directory's direct children; a negative maxdepth
        // means no limit in recurseProcess.
        long maxdepth = getMaxDepth();
        long depth = 0;
        // Walks the raw source list rather than allowedfiles; process applies isAllowed to each
        // file itself.
        Iterator it = getSource().iterator();
    
        while (it.hasNext() && !cancelled)
        {
          File file = new File((String) it.next());
          // Root dir is the parent path with its trailing separator: for /home/u/docs the path
          // length is 12 and the name length is 4, giving /home/u/. getRelativeFilename strips
          // this prefix.
          setRootDir(file.getAbsolutePath().substring(0, file.getAbsolutePath()
              .length()
              - file.getName().length()));
          // Transfer
          if (file.isDirectory())
          {
            // With zipfolder true the directory goes to process as a single item instead of being
            // walked file by file.
            String zipone = getZipFolder();
            if ((zipone == null)||(!zipone.equalsIgnoreCase("true")))
            {
              this.recurseProcess(file,depth,maxdepth);
            }
            else
            {
              this.process(file);
            }
          }
          else
          {
            this.process(file);
          }
        }
         // Notify registered TransferListener (Done).
        Iterator it3 = getTransferListeners().iterator();
        // Also reached when cancel stops the loop between files without an exception.
        while (it3.hasNext())
        {
          TransferListener item = (TransferListener) it3.next();
          item.transferDone(uploadedfiles);
        }
      }
      catch (ClientException e)
      {
        // After a cancel, the resulting failure is not reported because cancel has already sent
        // transferCancelled.
        if (!cancelled)
        {
          // Notify registered TransferListener (Exception).
          Iterator it2 = getTransferListeners().iterator();
          while (it2.hasNext())
          {
            TransferListener item = (TransferListener) it2.next();
            item.transferFailed(e);
          }
          log.info("Upload failed");
        }
      }
      finally
      {
        // Delete zip file.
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
    // Set on every path, including failure and cancellation.
    setStatus(COMPLETED_STATUS);
	}

  /**
   * Compress / Filter / Split / Transfer a file (called while recursing directory).
   * @param file
   */
  protected void process(File file) throws ClientException
  {
    // Check file exceptions
    if (!this.isAllowed(file)) return;
    // Recorded before the filter or zip can replace the file.
    sfullfilename = file.getAbsolutePath();
    // When the filter returns a file, that file is sent instead of the original.
    processed = (File) executeFilter(file);
    if (processed != null)
    {
      file = processed;
    }
    // Compress when enabled.   
    String zipfly = this.getZipOnFly();
    // Any value other than false turns compression on and is passed to compress.
    if ((zipfly != null)&&(!zipfly.equalsIgnoreCase("false")))
    {
      zip = compress(file,zipfly);
      if (zip != null)
        file = zip;
    }
    // Compute number of chunks
    long chunks = getChunks(file);
    // splitAndTransfer checks the size again and may still send the file whole.
    if (chunks > 1)
    {
      // Split and Transfer chunks
      this.splitAndTransfer(file);
    }
    else
    {
      // Transfer
      this.transfer(file,null);
    }
    // Delete zip file.
    if (zip != null)
    {
      // Cleanup here resets zip and processed for the next file; if a step above throws, run's
      // finally performs it instead.
      log.debug("Deleting : "+zip.getAbsolutePath());
      zip.delete();
      zip = null;
    }
    // Clean filtered file.
    if (processed != null)
    {
      this.cleanFilter();
      processed = null;
    }
    sfullfilename = null;
  }

  /**
   * Processes the files of a directory, recursing into subdirectories up to maxdepth (no limit when negative).
   * @param file
   * @param depth
   * @param maxdepth
   * @throws ClientException
   */
	protected void recurseProcess(File file, long depth, long maxdepth) throws ClientException
	{
		// listFiles returns null for a path it cannot list, which is treated the same as an empty
		// directory.
		File listfiles[] = file.listFiles();
		if ((listfiles == null)||(listfiles.length <= 0)) 
		{
			// An empty directory is only uploaded, as itself, when emptydirectory is true;
			// transfer then marks the request with directory=true.
			String emptydir = (String) getCustomParameters().get(EMPTYDIRECTORY);
			if ((emptydir != null)&&(emptydir.equalsIgnoreCase("true")))
			{
				this.process(file);
			}
			return;
		}
		else
		{
			for (int i = 0; i < listfiles.length; i++)
			{
				File sfile = listfiles[i];
				if (sfile.isDirectory())
				{
					// With maxdepth 1, files directly inside the selected directory (depth 0) and
					// inside its subdirectories (depth 1) are sent, and deeper levels are skipped.
					// With maxdepth 0, only the files directly inside it are sent.
					if (maxdepth > -1)
					{
						if (depth + 1 <= maxdepth)
							this.recurseProcess(sfile, depth + 1, maxdepth);
					}
					else
						this.recurseProcess(sfile, depth + 1, maxdepth);
				}
				else
				{
					// Files are filtered by isAllowed inside process; directories are entered
					// without that check.
					this.process(sfile);
				}
			}
		}
	}

	/**
	 * Split and Transfer file into chunks.
	 * @param file Source file to transfer.
	 * @throws ClientException Exception thrown if transfer goes wrong.
	 */
	protected void splitAndTransfer(File file) throws ClientException
	{
    long filesize = file.length();
    FileInputStream fin = null;
    File tmp = null;
    // Compute chunk size
    long chunksize = getChunkSize();
    try
    {
      // A positive max size is checked on the whole file before any chunk is written.
      if ((getMaxSize()>0)&&(filesize > getMaxSize())) throw new ClientException("max size exceeded", file.getAbsolutePath());
      // With no chunk size, or a file that fits in one chunk, the file is sent whole.
      if ((chunksize > 0)&&(filesize > chunksize))
      {
        // Compute number of chunks
        long numchunks = getChunks(file);
        // Passed to splitStarted only for the final chunk; earlier chunks report the full chunk
        // size.
        long lastchunksize=getLastChunkSize(file);
        int i = 0;
        // Split and Upload chunk
        String filename = file.getName();
        // Notify registered SplitListener (Triggered).
        Iterator it = getSplitListeners().iterator();
        while (it.hasNext())
        {
          SplitListener item = (SplitListener) it.next();
          item.splitTriggered(file,filesize,chunksize,numchunks,filename);
        }
        log.info("Split triggered");
        // Process
        byte[] data = new byte[BUFFERSIZE];
        int rc=0;
        fin = new FileInputStream(file);
        // For each chunk
        while (i < numchunks)
        {
          // Loop through chunk ids
          i++;
          // Notify registered SplitListener (Started).
          Iterator it2 = getSplitListeners().iterator();
          while (it2.hasNext())
          {
            SplitListener item = (SplitListener) it2.next();
            if (i<numchunks)
            {
              item.splitStarted(i,chunksize);
            }
            else
            {
              item.splitStarted(i,lastchunksize);
            }
          }
          log.info("Split started "+i+"/"+numchunks);
          // Temp file for the chunk
          String tmpfolder = getTmpFolder();
          if (tmpfolder != null)
          {
            // Chunk temp files are named after the file plus the 1-based chunk id, placed in the
            // temp folder or next to the source.
            tmp = new File(tmpfolder+"/"+file.getName()+"."+i);
          }
          else
          {
            tmp = new File(file.getAbsolutePath() + "." + i);
          }
          fout = new FileOutputStream(tmp);
          rc=0;
          long cursize = 0;
          // for each chunk
          while (cursize < chunksize)
          {
            cursize = cursize + rc;
            if ((cursize + data.length) > chunksize)
            {
              rc = fin.read(data, 0, (int) (chunksize - cursize));
            }
            else
            {
              rc = fin.read(data);
            }         
	          if (rc > 0)
	          {
              fout.write(data,0,rc);
              // Notify registered SplitListener (Split).
              Iterator it3 = getSplitListeners().iterator();
              while (it3.hasNext())
              {
                SplitListener item = (SplitListener) it3.next();
                item.dataSplit(rc);
              }
	          }
	          else break;
          }
          // Close temp file
          fout.close();
          fout = null;
          // Notify registered SplitListener (Completed).
          Iterator it4 = getSplitListeners().iterator();
          while (it4.hasNext())
          {
            SplitListener item = (SplitListener) it4.next();
            item.splitCompleted(i);
          }
          log.info("Split completed "+i+"/"+numchunks);
          // Call transfer
          // Hashmap of chunks parameters
          HashMap details = new HashMap();
          // Ids count from 1 to numchunks; CHUNKBASE is the name of the file being split, which
          // may be the zip or filter output.
          details.put(CHUNKID,String.valueOf(i));
          details.put(CHUNKAMOUNT,String.valueOf(numchunks));
          details.put(CHUNKBASE,filename);
          // Transfer chunck
          this.transfer(tmp,details);
          // Delete temp file
          tmp.delete();
          tmp = null;
        }
        fin.close();
        fin = null;
      }
      else
      {
        // Transfer
        this.transfer(file,null);
      }
    }
    catch (Exception e)
    {
      log.error(e);
      // Non-client errors are wrapped so callers see only ClientException.
      if (e instanceof ClientException) throw (ClientException)e;
      else throw new ClientException(e);
    }
    finally
    {
      try
      {
        if (fin != null)
          fin.close();
      }
      catch (IOException e1)
      {
        log.error(e1);
      }
      try
      {
        if (fout != null)
          fout.close();
      }
      catch (IOException e1)
      {
        log.error(e1);
      }
      // On failure, the chunk in progress is removed here because the loop's own delete was
      // skipped.
      if (tmp != null)
        tmp.delete();
    }
  }

	/**
	 * Transfer File.
	 * @param file Source file to transfer.
	 * @throws ClientException Exception thrown if transfer goes wrong.
	 */
  protected void transfer(File file, HashMap additionalparams) throws ClientException
	{
		MultipartPostMethod post = null;
		PutMethod put = null;
		int sc = -1;
		try
		{
			// Validate upload url
			new URL(uploadurl);
		}
		catch (MalformedURLException e)
		{
			log.error(e);
			throw new ClientException(e);
		}
		// Notify registered TransferListener (Started) 
		Iterator it = getTransferListeners().iterator();
		while (it.hasNext())
		{
			TransferListener item = (TransferListener) it.next();
      // Directories get no transferStarted event.
      if (file.isFile()) item.transferStarted(file, file.length());
		}
    // Perform Login 
    super.authenticate();
		// File name and resume support
    String filename = file.getName();
		
    // Rename at start
    if (this.getTemplate() != null)
    {
      // The template renames with index 0 before any remote check.
      filename = rename(filename,0);
    }
    // Kept so overwrite renames are always derived from the template name, not from an earlier
    // rename.
    String basefilename = filename;
		
    // resumepos -1 means send from byte 0. resumesize -1 means the remote state is unknown, and
    // -404 means the resume query returned no usable size. That last value makes the overwrite
    // check below skip another query.
    long resumepos = -1;
    long resumesize = -1;
		// Resume support
		if ((this.getResume() != null)&&(!this.getResume().equalsIgnoreCase("false")))
		{
      String checksum = null;      
      // try to get remote file size
      HashMap params = new HashMap();
      params.put("filename",filename);
      // Request checksum
      if (this.getResume().equalsIgnoreCase("md5")) checksum = "md5";
      else if (this.getResume().equalsIgnoreCase("crc")) checksum = "crc";
      else if (this.getResume().equalsIgnoreCase("true")) checksum = null;
      if (checksum != null) params.put("checksum",checksum);
      // Relative filename support
      String rel = (String) getCustomParameters().get(RELATIVEFILENAME);
      if ((rel != null)&&(rel.equalsIgnoreCase("true")))
      {
        params.put(RELATIVEFILENAME,getRelativeFilename(file,filename));
      }
      // Account support
      String account = (String) getCustomParameters().get(ACCOUNT);
      if (account != null)
      {
        params.put(ACCOUNT,account);
      }
      // Directory support
      if (file.isDirectory()) params.put("directory","true");
      // Query for file size
      Map sizeinfo = headInfo(uploadurl,params);
      String size = (String)sizeinfo.get("size");
      if ((size != null)&&((resumesize = this.getLong(size)) >= 0))
      {
          // Resume happens only when the remote copy is shorter. An equal or larger remote copy
          // leaves resumepos -1 with resumesize at least 0, which the overwrite loop treats as an
          // existing file.
          if (resumesize < file.length())
          {
            resumepos = resumesize;
            // Checksum support
            if (checksum != null)
            {
              String remotecs = (String)sizeinfo.get("checksum");
              if ((remotecs != null)&&(!remotecs.equals("")))
              {
                if (checksum.equalsIgnoreCase("crc"))
                {
                  long lrcs = this.getLong(remotecs);
                  long lcs = this.getCRC32(file,resumepos);
                  log.debug("CRC32 : Remote="+lrcs+" Local="+lcs+" ResumeOffset="+resumepos);
                  // A checksum mismatch on the first resumepos bytes restarts from zero.
                  // resumesize keeps the remote size, so the overwrite loop renames the upload.
                  if (lrcs != lcs)
                  {
                    resumepos = -1;
                  }
                }
                else if (checksum.equalsIgnoreCase("md5"))
                {
                  String lcs = hexDump(getMD5(file,resumepos)).toLowerCase();
                  log.debug("MD5 : Remote="+remotecs+" Local="+lcs+" ResumeOffset="+resumepos);
                  if (!remotecs.equals(lcs))
                  {
                    resumepos = -1;
                  }
                }
              }
            }
          }
      }
    else resumesize=-404;
		}
		// Overwrite support
    if (((this.getOverwrite() != null)&&(!this.getOverwrite().equalsIgnoreCase("true"))) && (resumepos == -1) && (resumesize != -404) )
		{
			// Runs when overwrite is set and is not true, no resume is planned, and the resume
			// query did not report the file missing. A known remote size from the resume step
			// forces one rename without a new query. Each later name rename(basefilename, 1),
			// rename(basefilename, 2), and so on is queried until one has no size.
			int count = 1;
      HashMap params = new HashMap();
			while (true)
			{
        String size = null;
				if (resumesize < 0)
				{
					// try to get remote file size
          params.put("filename",filename);
          // Relative filename support
          String rel = (String) getCustomParameters().get(RELATIVEFILENAME);
          if ((rel != null)&&(rel.equalsIgnoreCase("true")))
          {
            params.put(RELATIVEFILENAME,getRelativeFilename(file,filename));
          }
          // Account support
          String account = (String) getCustomParameters().get(ACCOUNT);
          if (account != null)
          {
            params.put(ACCOUNT,account);
          }
          // Directory support
          if (file.isDirectory()) params.put("directory","true");
					Map details = headInfo(uploadurl,params);
					size = (String)details.get("size");
				}
        if ((size != null) && (getLong(size) >= 0))
				{
          filename = rename(basefilename,count);
          // A null name ends transfer quietly: nothing is sent, recorded or reported as completed.
          if (filename == null) return;
          count++;
          resumesize = -1;
				}
        else if ((resumesize >= 0))
        {
          filename = rename(basefilename,count);
          if (filename == null) return;
          count++;
          resumesize = -1;          
        }
				else
					break;
			}
		}
    // Set method
    HttpMethod method = null;
    String meth = null;
    // httpmethod selects PUT or none; any other value, or none given, means multipart POST.
    if (this.getCustomParameters() != null)	meth = (String)this.getCustomParameters().get(HTTPMETHOD);
		if ((meth != null)&&(meth.equalsIgnoreCase("put")))
		{
			// Create method instance
      String uploadurlname = uploadurl;
      // A PUT URL ending in / gets the upload name appended; otherwise it is the full target. If
      // encoding fails, the unencoded URL is used.
      if (uploadurlname.endsWith("/")) uploadurlname = uploadurlname+filename;
      try {
        uploadurlname = URIUtil.encodePathQuery(uploadurlname,getEncoding());
      } catch (URIException e) {
        log.error(e);
      }
      method = put = new PutMethod(uploadurlname);
      log.info("Upload (PUT) started : "+file.getAbsolutePath()+" ("+uploadurlname+")");
		}
    else if ((meth != null)&&(meth.equalsIgnoreCase("none")))
    {
      // No request is built, so execution and the status check are skipped, yet the file is still
      // recorded and reported as completed.
      log.info("Upload (NONE) started : "+file.getAbsolutePath());
    }
		else
		{
			// Create method instance
      method = post = new MultipartPostMethod(uploadurl);
			log.info("Upload (POST) started : "+file.getAbsolutePath());
		}
    // Attaches custom parameters
    String error = null;
		// Every custom parameter is sent as a POST part or a PUT header, except ERRORHEADER. Its
		// value names the response header used for error messages.
		if (this.getCustomParameters() != null)
		{
			Iterator it2 = this.getCustomParameters().keySet().iterator();
			while (it2.hasNext())
			{
				String key = String.valueOf(it2.next());
				String val = (String) this.getCustomParameters().get(key);
        log.debug(key + ":" + val);
        if (key.equalsIgnoreCase(ERRORHEADER)) error = val;
        else
        {
          if ((key.equalsIgnoreCase(RELATIVEFILENAME))&&(val.equalsIgnoreCase("true")))
          {
            val = getRelativeFilename(file,filename);
          }
          if ((key.equalsIgnoreCase(FULLFILENAME))&&(val.equalsIgnoreCase("true")))
          {
            String pathfilename = file.getAbsolutePath();
            int pos = pathfilename.lastIndexOf(java.io.File.separator);
            // For /data/a.zip sent under the name b.zip, the value becomes /data/b.zip.
            if (pos>-1) val = pathfilename.substring(0,pos+1)+filename;
            else val=filename;
          }
          if ((key.equalsIgnoreCase(SELECTEDFULLFILENAME))&&((val.equalsIgnoreCase("true"))||(val.equalsIgnoreCase("initial"))))
          {
            val = sfullfilename;
          }
          if ((key.equalsIgnoreCase(EMPTYDIRECTORY))&&(val.equalsIgnoreCase("true"))&&(file.isDirectory()))
          {
            val = getRelativeFilename(file,filename);
          }
				if (method != null)
					{
						if ((post != null)&&(post instanceof MultipartPostMethod))
						{
							StringPart part = new StringPart(key, val, this.getEncoding());
							post.addPart(part);
						}
						else if ((put != null)&&(put instanceof PutMethod))
						{
							put.setRequestHeader(key,val);
						}
					}
				}
			}
		}
    // Additional parameters (Chunks).
    if (additionalparams != null)
    {
      // Chunk parameters are added after the custom ones and use the same part-or-header choice.
      Iterator it2 = additionalparams.keySet().iterator();  
      while (it2.hasNext())
      {
        String key = String.valueOf(it2.next());
        String val = (String)additionalparams.get(key);
        if (method != null)
          {
            if ((post != null)&&(post instanceof MultipartPostMethod))
            {
              StringPart part = new StringPart(key, val, this.getEncoding());
              post.addPart(part);
            } 
            else if ((put != null)&&(put instanceof PutMethod))
            {
              put.setRequestHeader(key,val);
            }
          }
      }
    }
		try
		{
      // Content type
      String contentType = getCustomFilenameMap().getContentTypeFor(file.getName());
			if ((meth != null)&&(meth.equalsIgnoreCase("put")))
			{
        if (contentType!=null) put.setRequestHeader("Content-Type",contentType);        
        put.setRequestHeader("filename", filename);
				long upsize = file.length();
				if ((file.isFile()))
				{
					pfin = new FileInputStream(file);
					// Wrapping the stream lets the listeners follow the bytes as the request body
					// is read.
					TriggeredInputStream tfin = new TriggeredInputStream(pfin,getTransferListeners());
					// Resume support
					if ((resumepos > 0)&&(resumepos < file.length()))
					{
						// With a 1000-byte file and resumepos 400, the header reads bytes
						// 400-999/1000, 400 bytes are skipped, and Content-Length becomes 600.
						put.setRequestHeader("Content-Range","bytes "+ resumepos + "-" + (file.length()-1) + "/" +file.length());
						tfin.skip(resumepos);
						upsize = upsize - resumepos;
					}
          put.setRequestBody(tfin);          
				}
        put.setRequestContentLength(-3);
				put.setRequestHeader("Content-Length",String.valueOf(upsize));
			}
      else if ((meth != null)&&(meth.equalsIgnoreCase("none")))
      {
      }
      else 
      {
        if (file.isFile())
        {
          // Resume support
          if ((resumepos > 0)&&(resumepos < file.length()))
          {
            post.setRequestHeader("Content-Range","bytes "+ resumepos + "-" + (file.length()-1) + "/" +file.length());      
          }
          // Source file.
          source = new CustomFilePartSource(file,getTransferListeners(),filename,resumepos);
          param = new CustomFilePart(getParamFile(), source, contentType,getEncoding());
          post.addPart(param);
        }
      }
      // sc stays -1 when httpmethod is none.
      if (method!=null) sc = getClient().executeMethod(method);
			if (pfin != null)
			{
				pfin.close();
				pfin = null;
			}
		}
		catch (HttpException e)
		{
			log.error(e);
			if (method != null) method.releaseConnection();
			throw new ClientException(e);
		}
		catch (IOException e2)
		{
			log.error(e2);
			if (method != null) method.releaseConnection();
			throw new ClientException(e2);
		}
		finally
		{
			// The PUT body stays open when the request fails.
			if (pfin != null) try { pfin.close(); } catch (IOException e3) { log.debug(e3); }
		}
		log.info("Upload Status code = " + sc);
		// Only 200 and 201 count as success. When an error header is configured and present in the
		// response, its value becomes the message; otherwise the status line is used.
		if ((method != null)&&(sc != HttpURLConnection.HTTP_OK)&&(sc != HttpURLConnection.HTTP_CREATED))
		{
      method.releaseConnection();
      if (error != null)
      {
        Header errorheader = method.getResponseHeader(error);
        if (errorheader != null) throw new ClientException("server error",errorheader.getValue());
        else throw new ClientException("server error",method.getStatusLine().toString());
      }
      else throw new ClientException("server error",method.getStatusLine().toString());
		}
    // Get raw bytes from response
    byte raw[] = null;
    // The body is read before the connection is released and is handed to transferCompleted.
    if (method!=null) raw = method.getResponseBody();  
    if (method != null) method.releaseConnection();
    // Notify registered TransferListener (Completed).
    File ufile = null;
    // Selected file name
    String sfufile = (String) getCustomParameters().get(SELECTEDFULLFILENAME);
    if ((sfufile != null)&&((sfufile.equalsIgnoreCase("true"))||(sfufile.equalsIgnoreCase("initial"))))
    {
      log.debug("selectedfullfilename : "+sfufile);
      if ((sfufile.equalsIgnoreCase("initial"))&&(sfullfilename!= null))
        ufile = new File(sfullfilename);
      else ufile = file;
    }
    else
    {
      if (file.isFile())
      {
        String upath = file.getParent();
        // Avoids a doubled separator when the parent is a filesystem root.
        if (upath.endsWith(File.separator))   ufile = new File(file.getParent()+filename);
        else ufile = new File(file.getParent()+File.separator+filename);
      }
      else ufile = null;
    }
    if (ufile != null) uploadedfiles.add(ufile);
		Iterator it4 = getTransferListeners().iterator();
		while (it4.hasNext())
		{
			TransferListener item = (TransferListener) it4.next();
      if (ufile != null) item.transferCompleted(ufile, raw);
		}
		log.info("Upload completed");
	}

	/**
	 * Cancels the upload and closes open streams.
	 */
	public void cancel()
	{
		try
		{
			// The flag is set before the streams close, so the exceptions that follow in run are
			// seen as part of the cancel and not reported as failures.
			cancelled = true;
			if (param != null)
				param.close();
			if (pfin != null)
				pfin.close();
			if (fout != null)
				fout.close();
		}
		catch (IOException e)
		{
			log.debug(e);
		}
		// Listeners are told even when no upload is running.
		Iterator it = getTransferListeners().iterator();
		while (it.hasNext())
		{
			TransferListener item = (TransferListener) it.next();
			item.transferCancelled();
		}
		log.info("Upload Cancelled");
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

  private String getRelativeFilename(File file, String filename)
  {
    // Strips the root dir from the selected path, keeps its folder part and appends the upload
    // name. With root /home/u/ and path /home/u/docs/sub/a.txt, the result is docs/sub/a.txt. It
    // needs run to have set the root dir and process to have set sfullfilename.
    String rootname = sfullfilename.substring(getRootDir().length(),sfullfilename.length());
    int pos = rootname.lastIndexOf(java.io.File.separator);
    String relname = null;
    if (pos>-1) relname = rootname.substring(0,pos+1)+filename;
    else relname=filename;
    return relname;
  }
  
	/**
	 * Not supported for uploads.
	 */
	public Object execute() throws ClientException
	{
		// Uploads start through begin; this entry point only fails.
		throw new ClientException("Not implemented");
	}

	/**
	 * @return Returns the url.
	 */
	public String getUploadurl()
	{
		return uploadurl;
	}

	/**
	 * @param url The url to set.
	 */
	public void setUploadurl(String url)
	{
		this.uploadurl = url;
	}

  /**
   * Returns transfer parameters.
   */
  public HashMap getParameters(String type)
  {
    // dynamic returns the custom parameter map itself; any other type falls back to the superclass
    // result.
    if ((type != null)&&(type.equalsIgnoreCase("dynamic"))) return getCustomParameters();
    return super.getParameters(null);
  }

}
