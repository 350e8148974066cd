package javazoom.transfer.client.ftp;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javazoom.transfer.client.core.AbstractTransferController;
import javazoom.transfer.client.core.ClientException;
import javazoom.transfer.client.core.ProtocolListener;
import javazoom.transfer.client.mdesign.AuthenticationModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public abstract class FTPTransfer extends AbstractTransferController {
	private static final Log log = LogFactory.getLog(FTPTransfer.class);
	/**
	 * These strings are keys looked up in the parameter maps given to FTPConnect and connect, or
	 * in the map returned by getParameters(null).
	 */
	public static String PASV = "pasv";
	public static String FTPSMODE = "ftpsmode";
	public static String FTPSPROT = "ftpsprot";
	public static String FTPSESSION = "ftpsession";
	public static String WEAKSSL = "weakssl";
	public static String DEPRECATEDUSERNAME = "username";
	public static String DEPRECATEDPASSWORD = "password";
	public static String ACCOUNT = "account";
	public static String SITECOMMAND = "sitecommand";
	public static String DISABLEAUTH = "disableauth";
	public static String ACCOUNTCREATION = "accountcreation";
	public static String TRANSFERTYPE = "transfertype";
    /**
     * Null until init runs; getClient returns it and every connect, login and command below goes
     * through it.
     */
    private FTPClient client = null;
    /**
     * First entry of getTarget; connect parses host and port from it, and log messages quote it.
     */
    protected String targetURL = null;

    public void init() throws ClientException {
		super.init();
		registerSSLSocketFactory();
        FtpClientFactory factory = FtpClientFactory.getInstance();
        // The raw configuration property is passed as a string and may be null when it is not
        // configured.
        factory.setConcurrency(this.getRawConf().getProperty("concurrency"));

        targetURL = null;
        List targets = this.getTarget();
        // Only the first target is used; a null or empty target list makes init fail.
        if ((targets!=null) && (targets.size()>0)) {
            targetURL = (String)targets.get(0);
        } else {
            throw new ClientException("FTP url parameter is missing");
        }
        if (targetURL.toLowerCase().startsWith("ftps://"))
        {
        	// The mode and protection values are taken as they stand and are null when those
        	// parameters are absent.
        	client = factory.getClient((String)getParameters(null).get(FTPSMODE),(String)getParameters(null).get(FTPSPROT));
        }
        else
        	client = factory.getClient();
        
        // Set encoding for FTP session.
        if (this.getEncoding()!=null)
        	client.setControlEncoding(this.getEncoding());

        // Set session timeout.
        long timeout = this.getTimeOut();
        // Zero or a negative timeout keeps the client default; the cast keeps only the low 32
        // bits, so the value has to fit in an int.
        if (timeout > 0)
        {
        	client.setDefaultTimeout((int) timeout);
        }
    }

    // Called in init to allow registering before connection is established.
    public void registerSSLSocketFactory() {
		if (super.getParameters(null)!=null)
		{
	    	String weakssl = (String)super.getParameters(null).get(WEAKSSL);
	    	// Only "true" or "dummy", in any case, take effect; any other value, "false" included,
	    	// leaves the SSL factory as it is.
	    	if ((weakssl!=null) && ((weakssl.equalsIgnoreCase("true") || (weakssl.equalsIgnoreCase("dummy")))))
	    	{
	    		try
	    		{
	    			Class weakClass = null; 
	    			// "dummy" selects DummySSLFactory and "true" selects WeakSSLFactory; either is
	    			// loaded by name, built with its no-argument constructor and cast to
	    			// SSLFactory.
	    			if (weakssl.equalsIgnoreCase("dummy"))
	    				weakClass = Class.forName("javazoom.transfer.client.ftp.DummySSLFactory");
	    			else
	    				weakClass = Class.forName("javazoom.transfer.client.ftp.WeakSSLFactory");
	    			Constructor weakConst = weakClass.getConstructor(new Class[]{});
	    			SSLFactory factory = (SSLFactory)weakConst.newInstance(new Object[]{});
	    			FTPSSocketFactory.registerSSLFactory(factory);
	    			log.info("WeakSSL registered for FTPS");
	    		}
	    		catch(Exception e)
	    		{
	    			// Any failure here, such as a missing class, a missing constructor or a failed
	    			// cast, is only logged, and init goes on.
	    			log.error("Cannot register WeakSSL for FTPS",e);
	    		}
	    	}
		}
    }
    
    public FTPClient getClient()
    {
    	return client;
    }

    /**
     * Connect to FTP server.
     * @param params
     * @throws ClientException
     */
    protected void FTPConnect(HashMap params) throws ClientException
    {
        // Session mode needs the exact string "true"; it lets several calls share one client that
        // the factory tracks as opened or not.
        if ((params.get(FTPSESSION)!=null) && (params.get(FTPSESSION).equals("true")))
        {
        	// In session mode with no client, nothing is done and no connection is made.
        	if (getClient()!=null)
        	{
	        	// Join an existing session        	
	        	if (!FtpClientFactory.getInstance().isSessionOpened(getClient()))
	        	{
	        		connect(params);
	        		FtpClientFactory.getInstance().setSessionOpened(getClient(),true);
	        	}
	        	else
	        	{
	        		try
	        		{
	            		// NOOP checks that the shared connection is still alive before it is
	            		// reused.
	            		notifyProtocolListeners(new String[]{"NOOP"},false);
	        			getClient().noop();
	        			notifyProtocolListeners(getClient().getReplyStrings(),true);
	        		}
	        		catch(FTPConnectionClosedException closed)
	        		{
	        			// Clean up existing session.
	        			try
	        			{
	        				// A closed connection is disconnected first to reset the client, then
	        				// connect runs again on the same client.
	        				notifyProtocolListeners(new String[]{"DISCONNECT"},false);
	        				getClient().disconnect();
	        				notifyProtocolListeners(getClient().getReplyStrings(),true);
	        			}
	        			catch(IOException ioe)
	        			{
	        				log.error("Cannot clean up",ioe);
	        			}
	                	// Create a new connection.
	        			connect(params);
	            		FtpClientFactory.getInstance().setSessionOpened(getClient(),true);        		        			
	        		}
	        		catch(IOException e)
	        		{
	        			// Any other I/O error from NOOP is not retried and is wrapped in a
	        			// ClientException.
	        			log.error("NOOP failed",e);
	        			throw new ClientException(e);
	        		}
	        	}
        	}
        }
        else
        {
        	// Create a new connection
        	connect(params);
        	// The opened flag is set here as well, so FTPDisconnect and a later session join see
        	// the same state.
        	FtpClientFactory.getInstance().setSessionOpened(getClient(),true);
        }
    }
    /**
     * Disconnect from FTP server.
     */
    protected void FTPDisconnect(HashMap params, boolean force)
    {
    	// Disconnects when session mode is off or force is true, and only if the client exists and
    	// is connected. For example, with ftpsession "true" and force false, the connection stays
    	// open for the next FTPConnect.
    	if (((params.get(FTPSESSION)==null) || (!params.get(FTPSESSION).equals("true")) || (force))
    		&& (getClient() != null) && (getClient().isConnected()))
        {
            try
            {
            	// Disconnect FTP server (if needed).
        		notifyProtocolListeners(new String[]{"DISCONNECT"},false);
                getClient().disconnect();
        		notifyProtocolListeners(getClient().getReplyStrings(),true);
                // Clearing the flag makes the next session join run connect instead of NOOP.
                FtpClientFactory.getInstance().setSessionOpened(getClient(),false);
                log.info("Disconnected from " + targetURL);
            }
            catch (IOException ioe)
            {
                // Disconnect errors are logged and swallowed; the opened flag is then left
                // unchanged, because the exception skips the reset above.
                log.error(ioe);
            }
        }
    }

    /**
     * Disconnect from FTP server.
     */
    protected void FTPDisconnect(HashMap params)
    {
    	// Same as calling the two-argument form with force set to false, so a shared session is
    	// kept.
    	FTPDisconnect(params, false);
    }

    /**
     * Connect to FTP server and get authentication.
     * @throws ClientException
     */
    protected void connect(HashMap params) throws ClientException
    {
    	try
        {
    		// Parse FTP url and get mandatory information (remote host and port).
    		String url = targetURL;
    		if (url.toLowerCase().startsWith("ftps://"))
    		{
    			url = "ftp://" + url.substring(7,url.length());
    		}
    		URL ftpUrl = new URL(url);
            String host = ftpUrl.getHost();
            // getPort returns -1 when the URL names no port, and the client's default port is then
            // used below.
            int port = ftpUrl.getPort();
        	// Username and password parameters take precedence over getUsername and getPassword,
        	// which only fill a null value.
        	String login = (String)params.get(DEPRECATEDUSERNAME);
        	String password = (String)params.get(DEPRECATEDPASSWORD);
            if (login==null)
            	login = getUsername();
            if (password==null)
            	password = getPassword();

            // Parse other configuration parameters (account & sitecommand).
            String account = 	(String)params.get(ACCOUNT);
            String pasv =       (String)params.get(PASV);
            String sitecommand =(String)params.get(SITECOMMAND);
            String disableAuth =(String)params.get(DISABLEAUTH);
            String accountcreation = (String)params.get(ACCOUNTCREATION);
        	notifyProtocolListeners(new String[]{"CONNECT "+host},false);
            if (port>0)
            	getClient().connect(host,port);
            else
                getClient().connect(host);
            log.info("Connected to " + targetURL);
            log.info(getClient().getReplyString());
            notifyProtocolListeners(getClient().getReplyStrings(),true);
            int reply = getClient().getReplyCode();

            // Only a 2xx reply counts as accepted; anything else disconnects and throws with the
            // reply code attached.
            if (!FTPReply.isPositiveCompletion(reply))
            {
        		notifyProtocolListeners(new String[]{"DISCONNECT"},false);
                getClient().disconnect();
        		notifyProtocolListeners(getClient().getReplyStrings(),true);
                log.info("FTP server refused connection.");
                throw new ClientException("Connection denied",String.valueOf(reply));
            }

            // Configure Active/Passive Mode
            if (pasv != null)
            {
            	// A null pasv leaves the client's mode unchanged; the local mode calls only choose
            	// how later data connections are opened.
            	if (pasv.equalsIgnoreCase("true"))
            	{
	        		notifyProtocolListeners(new String[]{"PASV"},false);
            		getClient().enterLocalPassiveMode();
            		log.info("PASV enabled");
            	}
            	else
            	{
            		getClient().enterLocalActiveMode();
            		log.info("PASV disabled");
            	}
            }

            // The first login is skipped when either credential is missing, or when disableauth is
            // present with any value.
            boolean logged = false;
            // Log using username+password parameter (if any).
            if ((login != null)&&(password!=null)&&(disableAuth==null))
            {
        		// Listeners see the password masked; the real one is given only to login, together
        		// with account for servers that ask for one.
        		notifyProtocolListeners(new String[]{"USER "+login+" PASS ******"},false);
                logged = getClient().login(login,password,account);
                log.debug(getClient().getReplyString());
                notifyProtocolListeners(getClient().getReplyStrings(),true);
            }
            
            if (!logged)
            {
            	// Only the authentication mode "auto" allows asking for new credentials; any other
            	// mode fails at once.
            	if ((this.getAuthentication()!=null) && (this.getAuthentication().equalsIgnoreCase("auto")))
            	{
	            	int attempt = 0;
	            	// attempt++ < 3 allows at most three tries, and authenticate receives attempt
	            	// as 1, 2 and 3.
	            	while ((!logged) && (attempt++ < 3))
	    			{
	    				AuthenticationModel auth = new AuthenticationModel();
	    				// The prompt names the host of getServerUrl, with ":port" added only when
	    				// a port is set, not the FTP target host.
	    				String serverUrl = this.getServerUrl().getHost();
	    				if (this.getServerUrl().getPort() > 0)
	    				{
	    					serverUrl = serverUrl+":"+this.getServerUrl().getPort(); 
	    				}
	    				auth.setServer(serverUrl);
	    				auth.setUsername(login);
	    				if (password!=null)
	    				auth.setPassword(password.toCharArray());
	
	    				PasswordAuthentication credentials = this.authenticate(auth,attempt);
	    				// A null result stops retrying and leads to "Invalid credentials".
	    				if (credentials == null)
	    				{
	    					break;
	    				}
	    				// Accepted credentials replace the current ones; since they are stored in
	    				// params, a later connect with the same map reads them first.
	    				login = credentials.getUserName();
	    				password = new String(credentials.getPassword());
	    		    	// Keep the new credentials in the parameters.
		                params.put(DEPRECATEDUSERNAME,login);
    					params.put(DEPRECATEDPASSWORD,password);
		    			// try new credentials
	            		notifyProtocolListeners(new String[]{"USER "+login+" PASS ******"},false);
		                logged = getClient().login(login,password,account);
		                log.debug(getClient().getReplyString());
		                notifyProtocolListeners(getClient().getReplyStrings(),true);
	    			}
	            	
		            if (!logged)
		            {
		                throw new ClientException("Invalid credentials");
		            }
            	}
            	else
            	{
            		throw new ClientException("Invalid credentials");
            	}
            }
           
            // Send custom configuration command (if needed).
            if (sitecommand != null)
            {
        		notifyProtocolListeners(new String[]{"SITE QUOTE "+sitecommand},false);
        		// A failed SITE command is only logged and does not stop the connection.
        		if (!getClient().sendSiteCommand(sitecommand))
                {
                    log.info("Custom SITE command failed : " + sitecommand + " (" + getClient().getReplyString() + ")");
                }
        		else
                    log.info("Custom SITE command succeeded : " + sitecommand);
        		notifyProtocolListeners(getClient().getReplyStrings(),true);
        			
        	    // Authenticate again after the SITE command.
                if ((login != null)&&(password!=null))
                {
            		// A fresh login follows the SITE command whenever both credentials are known,
            		// even with disableauth set; failure here is fatal.
            		notifyProtocolListeners(new String[]{"USER "+login+" PASS ******"},false);
                    logged = getClient().login(login,password,account);
                    notifyProtocolListeners(getClient().getReplyStrings(),true);
                    if (!logged)
                    {
                        log.info("Authentication after SITE failed : " + getClient().getReplyString());
                        throw new ClientException("Invalid credentials");
                    }                    
                }
            }

            // Change working directory if needed.
            if ((account!=null) && (!account.equals("")))
            {
        		// The account value is also used as the first working directory; an empty string
        		// skips this step.
        		notifyProtocolListeners(new String[]{"CWD "+account},false);
                boolean move = getClient().changeWorkingDirectory(account);
        		notifyProtocolListeners(getClient().getReplyStrings(),true);
        		
        		if (!move)
                {
                	// Directory doesn't exist - Try create it.
                	if ((accountcreation!=null) && (accountcreation.equalsIgnoreCase("true")))
                	{
                		log.debug("Creating initial directory : " + account);
                		// With force true, any missing part of the account path is created step by
                		// step.
                		this.makeAndChangeDirectory(getClient(),account,true);
                	}
                	else
                	{
                		throw new ClientException("Cannot change directory");
                	}
                }
            }
        }
        catch(MalformedURLException ex)
        {
        	// URL and I/O errors are logged and rethrown wrapped in ClientException.
        	log.error(ex);
            throw new ClientException(ex);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
            log.error(ex);
            throw new ClientException(ex);
        }
    }

    /**
     * Make a directory
     * @param client FTPClient
     * @param dir Remote Dir
     * @param force - true if create remote hierarchy if needed
     * @return result of the last MKD sent.
     * @throws IOException (jakarta ftp client api)
     * @throws ClientException
     */
    protected boolean makeAndChangeDirectory(FTPClient client, String dir, boolean force) throws IOException, ClientException
    {
    	boolean result = false;
    	
    	log.debug("Creating subfolder : " + dir);
		notifyProtocolListeners(new String[]{"MKD "+dir},false);
    	// One MKD of the whole path is tried first; on success the else branch moves into it.
    	result = client.makeDirectory(dir);
		notifyProtocolListeners(client.getReplyStrings(),true);
    	if (!result)
    	{
	    	// Without force, a failed MKD is fatal; with force, the path is walked one segment at
	    	// a time.
	    	if (!force)
	    		throw new ClientException("Cannot make directory");
	    	else
	    	{
        		// An absolute folder is made from the root.
        		if (dir.startsWith("/"))
        		{
        			// An absolute path is resolved from the root, so each segment below is taken
        			// relative to "/".
        			notifyProtocolListeners(new String[]{"CWD /"},false);
        			client.changeWorkingDirectory("/");
        			notifyProtocolListeners(client.getReplyStrings(),true);
        		}
        		// The tokenizer skips empty segments, so "a//b/" yields a and b.
        		StringTokenizer st = new StringTokenizer(dir,"/");
        		while(st.hasMoreTokens())
        		{
        			String aDir = st.nextToken();
        			notifyProtocolListeners(new String[]{"CWD "+aDir},false);
        			// Each existing segment is simply entered. For "/data/in" where only data
        			// exists: CWD /, CWD data succeeds, CWD in fails, then MKD in and CWD in.
        			boolean cdok = client.changeWorkingDirectory(aDir);
        			notifyProtocolListeners(client.getReplyStrings(),true);
        			if (!cdok)
        			{
	        			notifyProtocolListeners(new String[]{"MKD "+aDir},false);
        				result = client.makeDirectory(aDir);
        				notifyProtocolListeners(client.getReplyStrings(),true);
        				if (!result)
        		    		throw new ClientException("Cannot make directory");
        				notifyProtocolListeners(new String[]{"CWD "+aDir},false);
        				cdok = client.changeWorkingDirectory(aDir);
        				notifyProtocolListeners(client.getReplyStrings(),true);
        				if (!cdok)
        					throw new ClientException("Cannot change directory");
        			}
        		}
	    	}
    	}
    	else
    	{
            notifyProtocolListeners(new String[]{"CWD "+dir},false);
    		boolean cdok = client.changeWorkingDirectory(dir);
            notifyProtocolListeners(client.getReplyStrings(),true);
    		if (!cdok)
    			throw new ClientException("Cannot change directory");
    	}
    	// On the force path this stays false when every segment already existed, even though the
    	// working directory did change.
    	return result;
    }

    /**
     * Notify listeners with ftp commands.
     * @param requests
     */
    protected void notifyProtocolListeners(String[] requests, boolean response)
    {
    	// A null or empty array sends no notification.
    	if ((requests != null) && (requests.length > 0))
    	{
    		StringBuffer sb = new StringBuffer();
    		// Each line ends with a newline and all lines make one message; {"NOOP"} becomes
    		// "NOOP\n".
    		for (int i = 0; i < requests.length; i++) sb.append(requests[i] + "\n");
        	Iterator it = this.getProtocolListeners().iterator();
        	ProtocolListener listener = null;
        	
        	while(it.hasNext())
        	{
        		listener = (ProtocolListener)it.next();
        		
        		// The same text goes to every listener, through responseReceived for server
        		// replies and requestSent for commands.
        		if (response == true)
        		{
        			listener.responseReceived(sb.toString());
        		}
        		else
        		{
        			listener.requestSent(sb.toString());
        		}
        	}
    	}
    }
    
    /**
     * Concrete transfer controllers implement begin, cancel and execute.
     */
    public abstract void begin();

    public abstract void cancel();

    public abstract Object execute() throws ClientException;

}
