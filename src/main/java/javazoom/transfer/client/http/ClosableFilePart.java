package javazoom.transfer.client.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpConstants;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A FilePart that keeps the output stream its data was sent to,
 * so that stream can be closed when the data is no longer required.
 *
 */
public class ClosableFilePart extends FilePart
{
	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(ClosableFilePart.class);
	
	
	/**
	 * The stream passed to the last sendData call; stays null until the part has been sent.
	 */
	private OutputStream output = null;

	/**
	 * Creates a new file part with the given name by parent class.
	 *
	 * @param name      the name for this part
	 * @param partSource the source for this part
	 */
	public ClosableFilePart(String name, PartSource partSource)
	{
		// Every constructor leaves output null, so close() does nothing until sendData has run.
		super(name, partSource);
		output = null;
	}

	/**
	 * Creates a new file part with the given name, source, and char set.
	 *
	 * @param name     the name for this part
	 * @param partSource   the source for this part
	 * @param contentType
	 * @param charset      the character encoding (i.e. the charset) to use for
	 *                     this part.
	 */
	public ClosableFilePart(String name, PartSource partSource, String contentType, String charset)
	{
		super(name, partSource, contentType, charset);
		output = null;
	}

	/**
	 * Creates a new file part with the given name and file.
	 *
	 * @param name the name for this part
	 * @param file the file to post
	 *
	 * @throws java.io.FileNotFoundException if the <code>name</code> can't be read
	 */
	public ClosableFilePart(String name, File file) throws FileNotFoundException
	{
		super(name, file);
		output = null;
	}

	/**
	 * Creates a new file part with the given name, file, and char set.
	 *
	 * @param name     the name for this part
	 * @param file     the file to post
	 * @param contentType
	 * @param charset  the character encoding (i.e. the charset) to use for this
	 *                 part.
	 *
	 * @throws java.io.FileNotFoundException if the <code>name</code> can't be read
	 */
	public ClosableFilePart(String name, File file, String contentType, String charset) throws FileNotFoundException
	{
		super(name, file, contentType, charset);
		output = null;
	}

	/**
	 * Creates a new file part with the given name and file.
	 *
	 * @param name     the name for this part
	 * @param fileName
	 * @param file     the file to post
	 *
	 * @throws java.io.FileNotFoundException if the <code>name</code> can't be read
	 */
	public ClosableFilePart(String name, String fileName, File file) throws FileNotFoundException
	{
		super(name, fileName, file);
		output = null;
	}

	/**
	 * Creates a new file part with the given name, file, and char set.
	 *
	 * @param name     the name for this part
	 * @param fileName
	 * @param file     the file to post
	 * @param contentType
	 * @param charset  the character encoding (i.e. the charset) to use for this
	 *                 part.
	 *
	 * @throws java.io.FileNotFoundException if the <code>name</code> can't be read
	 */
	public ClosableFilePart(String name, String fileName, File file, String contentType, String charset) throws FileNotFoundException
	{
		super(name, fileName, file, contentType, charset);
		output = null;
	}

	/**
	 * Write the disposition header to the output stream
	 *
	 *
	 * @param out The output stream
	 * @throws java.io.IOException If an IO problem occurs
	 * @see Part#sendDispositionHeader(OutputStream)
	 */
	protected void sendDispositionHeader(OutputStream out) throws IOException
	{
		// Writes the quoted part name, then a quoted filename attribute only when the source gives
		// a non-null file name.
		out.write(CONTENT_DISPOSITION_BYTES);
		out.write(QUOTE_BYTES);
		// The part name is written as ASCII bytes while the file name below uses the part's
		// charset, so non-ASCII file names depend on getCharSet().
		out.write(HttpConstants.getAsciiBytes(getName()));
		out.write(QUOTE_BYTES);
		PartSource source = getSource();
		String filename = source.getFileName();
		// A null name drops the filename attribute entirely rather than writing an empty one.
		if (filename != null)
		{
			out.write(FILE_NAME_BYTES);
			out.write(QUOTE_BYTES);
			out.write(HttpConstants.getContentBytes(filename, getCharSet()));
			out.write(QUOTE_BYTES);
		}
	}

	/**
	 * Write the data to the specified output stream.
	 *
	 *
	 * @param out The output stream
	 * @throws java.io.IOException If an IO problem occurs
	 * @see Part#sendData(OutputStream)
	 */
	protected void sendData(OutputStream out) throws IOException
	{
		// Recorded before delegating so close() can still reach the stream if sending fails
		// partway.
		this.output = out;
		super.sendData(out);
	}

	/**
	 * Closes down the output stream if present.
	 * @throws java.io.IOException Any IO problem
	 */
	public void close() throws IOException
	{
		// This closes the stream the data was written to, not the source file.
		if (output != null)
		{
    		output.close();
		}
	}
}
