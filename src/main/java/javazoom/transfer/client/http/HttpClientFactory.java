/*
 * Provides one process-wide factory that hands out commons-httpclient clients, sharing a single
 * client on a multi-threaded connection manager once a positive concurrency has been set.
 * getInstance lazily builds the factory, whose constructor creates the manager and the shared
 * client bound to it. setConcurrency parses a numeric string and passes positive changes to the
 * manager's per-host connection limit. getClient returns the shared client only while that value
 * is positive, and otherwise a new default client on each call.
 */
package javazoom.transfer.client.http;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HttpClientFactory generally use to control http client resources.
 */
public class HttpClientFactory
{
    private static final Log log = LogFactory.getLog(HttpClientFactory.class);
    private static HttpClientFactory instance = null;
    /**
     * Stays -1 until setConcurrency parses a value; while it is 0 or below, getClient returns a
     * fresh client per call instead of the shared one.
     */
    private int concurrency = -1;
    private HttpClient client = null;
    private MultiThreadedHttpConnectionManager manager = null;

    /**
     * Inits HttpClientFactory.
     */
    private HttpClientFactory()
    {
        manager = new MultiThreadedHttpConnectionManager();
        client = new HttpClient(manager);
    }

    /**
     * Retrieves <code>HttpClientFactory</code> instance.
     *
     * @return Instance of <code>HttpClientFactory</code>.
     */
    public static synchronized HttpClientFactory getInstance()
    {
        if (instance == null)
        {
            instance = new HttpClientFactory();
        }
        return instance;
    }

    /**
     * Retrieves <code>HttpClient</code> instance.
     *
     * @return Instance of <code>HttpClient</code>.
     */
    public HttpClient getClient()
    {
        if (concurrency > 0)
        {
            return client;
        }
        return new HttpClient();
    }

    /**
     * Use to update Http max allowed simultaneous connections.
     *
     * @param value Concurrency.
     */
    public void setConcurrency(String value)
    {
        int previous = concurrency;
        if ((value != null) && (value.equals("") == false))
        {
            try
            {
                // A non-numeric string throws before this assignment, so concurrency keeps its
                // previous value; null or empty input is ignored the same way.
                concurrency = Integer.parseInt(value);
                log.info("Http simultaneous connections = " + concurrency);
                // Only a positive value that differs from the previous one reaches the manager;
                // e.g. "4" then "4" sets the per-host limit once, while a later "0" is stored but
                // leaves the manager's limit as it was.
                if (concurrency > 0 && concurrency != previous)
                {
                    manager.setMaxConnectionsPerHost(concurrency);
                }
            }
            catch (NumberFormatException nfe)
            {
                log.info("Cannot parse concurrency" + nfe.getMessage());
            }
        }
    }
}
