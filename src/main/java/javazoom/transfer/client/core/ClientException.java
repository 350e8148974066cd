package javazoom.transfer.client.core;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Classical exception extension supporting nested Exception.
 */
public class ClientException extends Exception
{
    // Defined constants describing errors.
    public static final String TRANSFERFAILED= "Transfer failed";
    public static final String INVALIDCREDENTIALS = "Invalid credentials";
    public static final String CANNOTCHANGEDIR = "Cannot change directory";
    public static final String CANNOTMAKEDIR = "Cannot make directory";
    public static final String CONNECTIONDENIED = "Connection denied";
    public static final String SERVERERROR = "server error";
    public static final String SIZENOTALLOWED = "max size exceeded";
    public static final String MINSIZENOTALLOWED = "min size no reached";
    public static final String EXTNOTALLOWED = "extension not allowed";
    public static final String HIDDENNOTALLOWED = "hidden file not allowed";
    public static final String TOOMANYFILES = "max files exceeded";
    public static final String OVERWRITENOTALLOWED = "overwrite not allowed";
    public static final String CANNOTCREATEARCHIVE = "Cannot create archive";
    public static final String CANNOTACCESSLOCALFOLDER = "Cannot access local folder";
    public static final String NOTIMPLEMENTED = "Not implemented";

    /**
     * Kept in its own field rather than passed to the superclass, so getCause, getMessage and
     * printStackTrace all read this field.
     */
    private Throwable cause = null;
    private String ext = null;

	public ClientException()
	{
		super();
	}

	/**
	 * The second argument is an extra detail string, returned only by getExtMessage and never part
	 * of getMessage.
	 */
	public ClientException(String message, String ext)
	{
		super(message);
        this.ext = ext;
    }

	public ClientException(String message)
	{
		super(message);
    }

    public ClientException(Throwable cause)
    {
        super();
        this.cause = cause;
	}

    public ClientException(String message, Throwable cause)
    {
        super(message);
        this.cause = cause;
	}

	/**
	 * Returns the nested exception. 
	 */
    public Throwable getCause()
    {
        return cause;
	}

    public String getExtMessage()
    {
        return ext;
    }
        
	/**
	 * Returns the detail message of the Exception. 
	 */
    public String getMessage()
    {
        // The explicit message wins; the cause's toString is used only when no message was given,
        // and null results when neither exists.
        if (super.getMessage() != null)
        {
            return super.getMessage();
		}
        else if (cause != null)
        {
            // Return the nested exception message.
            return cause.toString();
        }
		else
		{
			return null;
		}
	}

	/**
	 * Prints the composite message to System.err. 
	 */
	public void printStackTrace()
	{
		printStackTrace(System.err);
	}

	/**
	 * Prints the composite message and the embedded stack trace to the specified stream. 
	 * @param ps The print stream.
	 */
	public void printStackTrace(PrintStream ps)
	{
		// Locks the stream so output from other threads is not interleaved with this trace.
		synchronized(ps) 
		{
			// Autoflush is off, so the explicit flush below is what makes the output appear.
			PrintWriter pw = new PrintWriter(ps, false);
			printStackTrace(pw);
			pw.flush();
		}
	}

	/**
	 * Prints the embedded stack trace to the specified print writer. 
	 * @param pw The print writer.
	 */
	public void printStackTrace(PrintWriter pw)
	{
        // The nested exception's trace when there is one, else this exception's own trace.
        if (cause != null)
		{
            cause.printStackTrace(pw);
		}
        else super.printStackTrace(pw);
    	}
}
