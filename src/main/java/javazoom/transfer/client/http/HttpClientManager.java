/*
 * Holds one lazily created, process-wide manager that owns a multi-threaded connection manager and
 * the HttpClient built on it. The shared client is handed out only after setMaxConnections has
 * stored a positive limit; until then every getHttpClient call returns a fresh, unshared client.
 */
package javazoom.transfer.client.http;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>HttpClientManager</b> manages HTTP clients.
 */
public class HttpClientManager
{
	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(HttpClientManager.class);
	
    /**
     * Created on the first getInstance call, which is synchronized so concurrent first calls
     * cannot build two managers.
     */
    private static HttpClientManager instance = null;
	/**
	 * Starts at -1 and takes any parsed value, so zero or a negative number also routes callers to
	 * fresh clients.
	 */
	private int maxConnections = -1;
	private HttpClient httpClient = null;
	private MultiThreadedHttpConnectionManager connectionManager = null;

    private HttpClientManager()
    {
        connectionManager = new MultiThreadedHttpConnectionManager();
        httpClient = new HttpClient(connectionManager);
    }
    
    public static synchronized HttpClientManager getInstance()
    {
    	if (instance == null)
    	{
    		instance = new HttpClientManager();
    	}
    	return instance;
    }
    
	public HttpClient getHttpClient()
	{
		if (maxConnections > 0)
		{
		    return httpClient;
		}
		else
		{
		    // No concurrency limit.
		    return new HttpClient(); 
		}
	}
    
    public void setMaxConnections(String maxConnections)
    {
    	int oldMaxConnections = this.maxConnections;
        if ((maxConnections != null) && (!maxConnections.equals("")))
        {
            try
            {
            	this.maxConnections = Integer.parseInt(maxConnections);
                log.info("Http simultaneous connections = " + this.maxConnections);
                // The per-host limit is only pushed when positive and changed: "4" followed by "4"
                // configures it once.
                if ( (this.maxConnections > 0) && (this.maxConnections != oldMaxConnections))
                {
                    connectionManager.setMaxConnectionsPerHost(this.maxConnections);
                }
            }
            catch (NumberFormatException nfe)
            {
                log.info("Cannot parse concurrency" + nfe.getMessage());
            }
        }
    }
}
