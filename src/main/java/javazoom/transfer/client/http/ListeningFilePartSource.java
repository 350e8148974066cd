package javazoom.transfer.client.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javazoom.transfer.client.core.TriggeredInputStream;

import org.apache.commons.httpclient.methods.multipart.PartSource;

/**
 * A PartSource that reads from a File.
 * @see Part
 */
public class ListeningFilePartSource implements PartSource
{

	/**
	 * Static, so flipping it affects every instance; when true the absolute path is used and the
	 * alias is ignored.
	 */
	public static boolean USE_FULL_NAME = false;
    /**
     * File part file.
     */
    private File file = null;
    /**
     * File part file name.
     */
    private String fileName = null;
    
    private String altFileName = null;
    
    private String fullName = null;
    
    private List listeners = null;
    
    private InputStream in = null;
    
    private long offset = -1;

    /**
     * FilePartSource Constructor.
     * @param file the file for this part
     * @throws java.io.FileNotFoundException if the file is not a normal
     * file or if it does not exist or if it cannot be read
     */
    public ListeningFilePartSource(File file, List listeners, String valias, long offset) throws FileNotFoundException
    {
    	in = null;
    	this.file = file;
    	this.listeners = listeners;
    	// With a null file the source reports length 0, yields an empty stream and names itself
    	// "noname". Both checks throw before names or offset are assigned.
    	if (this.file != null)
    	{
    		if (!this.file.isFile())
    		{
    			throw new FileNotFoundException("Not a file");
    		}
    		if (!this.file.canRead())
    		{
    			throw new FileNotFoundException("File is not readable.");
    		}
    		this.fileName = this.file.getName();
    		this.fullName = this.file.getAbsolutePath();
    		this.altFileName = valias;
    		// Only an offset with 0 < offset < file length has any effect; the default -1 reads
    		// from the start.
    		this.offset = offset;
    	}
    }

    public ListeningFilePartSource(File file, List listeners, String valias) throws FileNotFoundException
    {
    	this(file, listeners, valias, -1);
    }
    
    public ListeningFilePartSource(File file, List listeners) throws FileNotFoundException
    {
    	this(file, listeners, null);
    }

    /**
     * FilePartSource Constructor.
     * @param fileName the file name for this part
     * @param file the file for this part
     * @throws java.io.FileNotFoundException if the file is not a normal
     * file or if it does not exist or if it cannot be read
     */
    public ListeningFilePartSource(String fileName, File file) throws FileNotFoundException
    {
        // No listeners are attached here, and a null fileName falls back to the file's own name.
        this(file, null);
    	if (fileName != null)
    	{
    		this.fileName = fileName;
    	}
    }

    /**
     * Return the length of the file
     * @return the length of the file.
     */
    public long getLength()
    {
    	long length = 0;
        if (file != null)
        {
        	length = file.length();
        	// Matches the skip rule in createInputStream, keeping the reported length equal to the
        	// bytes read: 1000 bytes with offset 300 gives 700, and offset 1000 or more gives the
        	// full 1000.
        	if ((offset > 0) && (offset < length))
        	{
        		length = length - offset;
        	}
        }
        return length;
    }

    /**
     * Return the current filename
     * @return the filename.
     */
    public String getFileName()
    {
        String fileName = "noname";
    	if (USE_FULL_NAME)
    	{
            if (this.fullName != null)
            {
                fileName = fullName;
            }
    	}
    	else
    	{
            if (this.altFileName != null)
            {
                fileName = this.altFileName;
            }
            else if (this.fileName != null)
            {
                fileName = this.fileName;
            }
    	}
        return fileName;
    }

    /**
     * Return a new FileInputStream for the current filename
     * @return the new input stream.
     * @throws java.io.IOException If an IO problem occurs.
     */
    public InputStream createInputStream() throws IOException
    {
    	// A fresh stream is opened per call and overwrites in, so close() only closes the most
    	// recent one.
    	if (file != null)
    	{
    		in = new TriggeredInputStream(new FileInputStream(file),listeners);
    		if ((offset > 0) && (offset < file.length()))
    		{
    			in.skip(offset);
    		}
    		
    	}
    	else
    	{
    		in = new ByteArrayInputStream(new byte[] {});
    	}
        return in;
    }

    /**
     * Closes the input stream.
     */
    public void close() throws IOException
    {
   		if (in != null)
   		{
   			in.close();
   		}
   	}
}
