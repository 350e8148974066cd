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
public class CustomFilePartSource implements PartSource
{

	/**
	 * Static, so it changes naming for every instance at once; when true the absolute path is sent
	 * and any alias is ignored.
	 */
	public static boolean FULLNAME =false;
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
     * @throws FileNotFoundException if the file is not a normal
     * file or if it does not exist or if it cannot be read
     */
    public CustomFilePartSource(File file, List listeners, String valias, long offset) throws FileNotFoundException
    {
    	in = null;
    	this.file = file;
    	this.listeners = listeners;
    	// A null file is accepted and gives length 0, an empty stream and the name "noname". The
    	// checks below throw before any name or offset is stored.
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
    		// The offset is honoured only when 0 < offset < file length; -1 means start at byte 0.
    		this.offset = offset;
    	}
    }

    public CustomFilePartSource(File file, List listeners, String valias) throws FileNotFoundException
    {
    	this(file, listeners, valias, -1);
    }
    
    public CustomFilePartSource(File file, List listeners) throws FileNotFoundException
    {
    	this(file, listeners, null);
    }

    /**
     * FilePartSource Constructor.
     * @param fileName the file name for this part
     * @param file the file for this part
     * @throws FileNotFoundException if the file is not a normal
     * file or if it does not exist or if it cannot be read
     */
    public CustomFilePartSource(String fileName, File file) throws FileNotFoundException
    {
        // Listeners are null here; a null fileName keeps the file's own name.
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
        	// Uses the same bound as createInputStream so the declared length matches the bytes
        	// sent: a 1000-byte file with offset 200 reports 800, while offset 1000 or more sends
        	// all 1000.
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
        String current = "noname";
    	if (FULLNAME)
    	{
            if (fullName != null)
            {
                current = fullName;
            }
    	}
    	else
    	{
            if (altFileName != null)
            {
                current = altFileName;
            }
            else if (fileName != null)
            {
                current = fileName;
            }
    	}
        return current;
    }

    /**
     * Return a new FileInputStream for the current filename
     * @return the new input stream.
     * @throws IOException If an IO problem occurs.
     */
    public InputStream createInputStream() throws IOException
    {
    	// Each call opens a new stream and replaces in, so close() reaches only the latest one.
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
