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
public class CustomFilePart extends FilePart
{
	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(CustomFilePart.class);
	
	
	/**
	 * Holds the stream the data was last written to; null until sendData runs.
	 */
	private OutputStream output = null;

	/**
	 * Creates a new file part with the given name by parent class.
	 *
	 * @param name      the name for this part
	 * @param source the source for this part
	 */
	public CustomFilePart(String name, PartSource source)
	{
		// Constructors only delegate and reset output, so close() is a no-op for an unsent part.
		super(name, source);
		output = null;
	}

	/**
	 * Creates a new file part with the given name, source, and char set.
	 *
	 * @param name     the name for this part
	 * @param source   the source for this part
	 * @param contentType
	 * @param charset      the character encoding (i.e. the charset) to use for
	 *                     this part.
	 */
	public CustomFilePart(String name, PartSource source, String contentType, String charset)
	{
		super(name, source, contentType, charset);
		output = null;
	}

	/**
	 * Creates a new file part with the given name and file.
	 *
	 * @param name the name for this part
	 * @param file the file to post
	 *
	 * @throws FileNotFoundException if the <code>name</code> can't be read
	 */
	public CustomFilePart(String name, File file) throws FileNotFoundException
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
	 * @throws FileNotFoundException if the <code>name</code> can't be read
	 */
	public CustomFilePart(String name, File file, String contentType, String charset) throws FileNotFoundException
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
	 * @throws FileNotFoundException if the <code>name</code> can't be read
	 */
	public CustomFilePart(String name, String fileName, File file) throws FileNotFoundException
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
	 * @throws FileNotFoundException if the <code>name</code> can't be read
	 */
	public CustomFilePart(String name, String fileName, File file, String contentType, String charset) throws FileNotFoundException
	{
		super(name, fileName, file, contentType, charset);
		output = null;
	}

	/**
	 * Writes the quoted part name followed, only for a non-null source file name, by a quoted
	 * filename attribute.
	 */
	protected void sendDispositionHeader(OutputStream out) throws IOException
	{
		out.write(CONTENT_DISPOSITION_BYTES);
		out.write(QUOTE_BYTES);
		// The name goes out as ASCII while the file name uses the part's charset, so non-ASCII
		// file names are encoded per getCharSet().
		out.write(HttpConstants.getAsciiBytes(getName()));
		out.write(QUOTE_BYTES);
		PartSource source = getSource();
		String filename = source.getFileName();
		// No filename attribute at all is written when the source has no name.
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
	 * @throws IOException If an IO problem occurs
	 * @see Part#sendData(OutputStream)
	 */
	protected void sendData(OutputStream out) throws IOException
	{
		// Stored before delegating so the stream can still be closed if writing the data throws.
		this.output = out;
		super.sendData(out);
	}

	/**
	 * Closes down the output stream if present.
	 * @throws IOException Any IO problem
	 */
	public void close() throws IOException
	{
		// Closes the request stream the data was written to, not the file being read.
		if (output != null)
		{
    		output.close();
		}
	}
}
