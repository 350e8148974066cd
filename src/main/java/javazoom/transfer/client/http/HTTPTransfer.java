/*
 * Sets up a shared Apache Commons HTTP client for HTTP uploads and downloads that concrete
 * subclasses run through begin, cancel and execute. init must run first: it may register another
 * HTTPS socket factory, gets the client, points it at the server URL, applies the timeout and
 * detects a proxy from JVM properties or the browser plugin. It then walks the configured
 * parameters to override the proxy, build a cookie, extend the mimetype map and keep the rest as
 * custom parameters. authenticate probes the server and, on a 401 or 407 challenge, asks for
 * credentials and installs them on the client state. headInfo sends a HEAD request and returns the
 * response headers as a map.
 */
package javazoom.transfer.client.http;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javazoom.transfer.client.core.AbstractTransferController;
import javazoom.transfer.client.core.ClientException;
import javazoom.transfer.client.mdesign.AuthenticationModel;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This abstract <code>HTTPTransfer</code> class handles HTTP based upload or download. HTTP authentication, proxy,
 * custom mimetypes properties are configured and loaded
 * 
 */
public abstract class HTTPTransfer extends AbstractTransferController {

	/**
	 * Apache Commons Logging
	 */
	private static final Log log = LogFactory.getLog(HTTPTransfer.class);

	// Specific configuration properties
	public static String COOKIENAME = "cookiename"; // Cookie name
	public static String COOKIEPATH = "cookiepath"; // Cookie path
	public static String COOKIEVALUE = "cookievalue"; // Cookie value
	public static String COOKIEOVERWRITE = "cookieoverwrite"; // Cookie overwrite
	/**
	 * These keys are matched case-insensitively against configuration parameter names in init,
	 * registerSSLSocketFactory, authenticate and setProxyAuthentication.
	 */
	public static String MIMETYPES = "mimetypes";
	public static String ERRORHEADER = "errorheader";
	public static String HTTPPROXYHOST = "httpproxyhost";
	public static String HTTPPROXYPORT = "httpproxyport";
	public static String HTTPPROXYUSERNAME = "httpproxyusername";
	public static String HTTPPROXYPASSWORD = "httpproxypassword";
	public static String HTTPPROXYNTLMHOST = "httpproxyntlmhost";
	public static String HTTPPROXYNTLMDOMAIN = "httpproxyntlmdomain";
	public static String HTTPAUTHMETHOD = "httpauthmethod";
	public static String WEAKSSL = "weakssl"; // Weak SSL mode for HTTPS.

	/**
	 * Filled from the "mimetypes" parameter during init through updateMap.
	 */
	private CustomFileNameMap filenamemap = null;

	// Custom configuration parameters
	private HashMap customparameters = null;

	// Apache Commons HTTP Client
	private HttpClient client = null;

	// Cookie overwrite
	private boolean cookieoverwrite = false;

	// HTTP Proxy
	private String proxyhost = null;

	/**
	 * -1 means no port is known; the proxy is applied only when the port differs from -1 and the
	 * host is non-empty.
	 */
	private int proxyport = -1;

	/**
	 * Both holders are created here, so getCustomFilenameMap and getCustomParameters return
	 * non-null objects even before init runs.
	 */
	public HTTPTransfer() {
		super();
		filenamemap = new CustomFileNameMap();
		customparameters = new HashMap();
	}

	public void init() throws ClientException {
		super.init();
		// Register Weak SSL Factory if required
		registerSSLSocketFactory();
		// Get Apache Commons HTTP Client
		HttpClientFactory factory = HttpClientFactory.getInstance();
		// HTTPS registration has already happened by the time the client is fetched, so https
		// requests go through the chosen socket factory.
		factory.setConcurrency(getRawConf().getProperty("concurrency"));
		this.client = factory.getClient();
		// Dynamically set http host & port.
		HostConfiguration hostconf = new HostConfiguration();
		// URL.getPort returns -1 when the server URL has no explicit port.
		hostconf.setHost(this.getServerUrl().getHost(), this.getServerUrl().getPort(), this.getServerUrl().getProtocol());
		this.client.setHostConfiguration(hostconf);
		// Set socket timeout
		long timeout = getTimeOut();
		// A zero or negative timeout leaves the client default in place; a positive long is
		// narrowed to int milliseconds.
		if (timeout > 0)
			this.client.setTimeout((int) timeout);
		// Set default user-agent
		try {
			// Under a security manager, setting a system property can throw
			// AccessControlException, which is only logged so init goes on.
			System.setProperty("httpclient.useragent", "jClientUpload");
		} catch (AccessControlException ace) {
			log.debug(ace);
		}
		// Auto-detect proxy settings
		autoDetectProxy(getServerUrl());
		// HTTP proxy authentication
		// (typically: realm can be empty, username/password can be null)
		String realm = null, host = null, username = null, password = null;
		// Cookie 
		Cookie cookie = null;
		// Custom parameters
		String name = null, param = null;
		// autoDetectProxy has already filled proxyhost and proxyport, so explicit proxy parameters
		// read in this loop override the detected values.
		if (super.getParameters(null) != null) {
			Set keys = super.getParameters(null).keySet();
			Iterator it = keys.iterator();
			while (it.hasNext()) {
				name = (String) it.next();
				param = (String) super.getParameters(null).get(name);
				// The proxy password is masked in debug output; every other value is logged as is.
				if (log.isDebugEnabled())
					log.debug(name + ":" + (name.equalsIgnoreCase(HTTPPROXYPASSWORD) ? "********" : param));
				// Set custom cookie.
				if (name.equalsIgnoreCase(COOKIENAME) || name.equalsIgnoreCase(COOKIEVALUE) || name.equalsIgnoreCase(COOKIEPATH) || name.equalsIgnoreCase(COOKIEOVERWRITE)) {
					// The cookie is built on the first cookie key met, with the domain set to the
					// server host and the path to "/", so a cookiepath parameter replaces the path
					// whatever order the map yields.
					if (cookie == null) {
						cookie = new Cookie();
						// Initialize default cookie path and domain.
						cookie.setDomain(getServerUrl().getHost());
						cookie.setPath("/");
					}
					if (name.equalsIgnoreCase(COOKIENAME))
						cookie.setName(param);
					if (name.equalsIgnoreCase(COOKIEVALUE))
						cookie.setValue(param);
					if (name.equalsIgnoreCase(COOKIEPATH))
						cookie.setPath(param);
					// Any value other than "true" (ignoring case) leaves overwrite off.
					if (name.equalsIgnoreCase(COOKIEOVERWRITE) && param.equalsIgnoreCase("true"))
						cookieoverwrite = true;
				}
				// Set HTTP proxy host/port
				else if (name.equalsIgnoreCase(HTTPPROXYHOST) || name.equalsIgnoreCase(HTTPPROXYPORT) || name.equalsIgnoreCase(HTTPPROXYUSERNAME) || name.equalsIgnoreCase(HTTPPROXYPASSWORD) || name.equalsIgnoreCase(HTTPPROXYNTLMHOST) || name.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN)) {
					if (name.equalsIgnoreCase(HTTPPROXYUSERNAME))
						username = param;
					if (name.equalsIgnoreCase(HTTPPROXYPASSWORD))
						password = param;
					if (name.equalsIgnoreCase(HTTPPROXYNTLMHOST))
						host = param;
					if (name.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN))
						realm = param;
					if (name.equalsIgnoreCase(HTTPPROXYHOST))
						proxyhost = param;
					// An unparseable port is logged and proxyport keeps its earlier value, either
					// the auto-detected one or -1.
					if (name.equalsIgnoreCase(HTTPPROXYPORT)) {
						try {
							proxyport = Integer.parseInt(param);
						} catch (NumberFormatException nfe) {
							log.info("Cannot load proxy port", nfe);
						}
					}
				}
				// Set custom mimetypes.
				else if (name.equalsIgnoreCase(MIMETYPES)) {
					getCustomFilenameMap().updateMap(param);
				} else if (name.equalsIgnoreCase(WEAKSSL)) {
					// Handled by registerSSLSocketFactory().
				} else if (name.equalsIgnoreCase(HTTPAUTHMETHOD)) {
					// Handled by authenticate().
				} else {
					// Put all field values into the custom parameters map.
					customparameters.put(name, param);
				}
			}
		}
		// Both parts are needed: a host with port -1, or a port with an empty host, enables no
		// proxy.
		if (proxyhost != null && proxyport != -1 && !proxyhost.equals("")) {
			log.info("HTTP proxy enabled : " + proxyhost + ":" + proxyport);
			this.client.getHostConfiguration().setProxy(proxyhost, proxyport);
		}
		// Add HTTP cookie with current HTTP client
		if (cookie != null) {
			// The client's existing state is reused so cookies already held are kept; a new state
			// is made only if there is none.
			HttpState state = this.client.getState();
			if (state == null)
				state = new HttpState();
			boolean cookieexists = false;
			Cookie[] hcookies = state.getCookies();
			if (hcookies != null && hcookies.length > 0) {
				for (int i = 0; i < hcookies.length; i++) {
					// Names compare case-insensitively: if the state holds "SESSION" and
					// cookiename is "session", the new cookie is added only when cookieoverwrite
					// is true.
					if (hcookies[i].getName().equalsIgnoreCase(cookie.getName())) {
						cookieexists = true;
						break;
					}
				}
			}
			if (!cookieexists || cookieoverwrite)
				state.addCookie(cookie);
			state.setCookiePolicy(CookiePolicy.COMPATIBILITY);
			this.client.setState(state);
		}
	}

	/**
	 * Register SSL Socket Factory.
	 */
	public void registerSSLSocketFactory() {
		// Without parameters no protocol is registered and the default HTTPS handling stays.
		if (super.getParameters(null) == null) return;
		String weakssl = (String) super.getParameters(null).get(WEAKSSL);
		// Only "true" or "dummy", ignoring case, pick a factory: "dummy" loads
		// DummySSLProtocolSocketFactory from this package and "true" loads
		// EasySSLProtocolSocketFactory. Loading by reflection means a missing class ends up in the
		// logged exception instead of failing init.
		if ((weakssl != null) && (weakssl.equalsIgnoreCase("true") || weakssl.equalsIgnoreCase("dummy"))) {
			try {
				SecureProtocolSocketFactory sf = null;
				Class cl = null;
				if (weakssl.equalsIgnoreCase("dummy")) cl = Class.forName("javazoom.transfer.client.http.DummySSLProtocolSocketFactory");
				else cl = Class.forName("org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory");
				Constructor cons = cl.getConstructor((Class[]) null);
				sf = (SecureProtocolSocketFactory) cons.newInstance((Object[]) null);
				// Registering under "https" replaces the protocol globally, with 443 as the
				// default port.
				Protocol easyhttps = new Protocol("https", sf, 443);
				Protocol.registerProtocol("https", easyhttps);
				log.info("WeakSSL registered for HTTPS");
			} catch (Exception e) {
				log.error("Cannot register WeakSSL for HTTPS", e);
			}
		}
	}

	/**
	 * Auto-Detect JVM or HTMLPage proxy settings to find HTTP proxy and port.
	 * @param url current URL.
	 */
	protected void autoDetectProxy(URL url) {
		// JVM proxy setting.
		proxyhost = System.getProperty("http.proxyHost");
		// Both fields are reset on each call, so values from any earlier call never carry over.
		proxyport = -1;
		if (System.getProperty("http.proxyPort") != null) {
			try {
				proxyport = Integer.parseInt(System.getProperty("http.proxyPort"));
			} catch (NumberFormatException nfe) {
				log.info("Cannot load system proxy port", nfe);
			}
		}
		log.debug("Auto-detect proxy settings : http.proxyHost = " + proxyhost);
		log.debug("Auto-detect proxy settings : http.proxyPort = " + proxyport);
		// HTMLPage proxy setting.
		if (proxyhost == null || proxyhost.equals("")) {
			try {
				// Probes for the browser plugin proxy API, which is consulted only when the JVM
				// gives no proxy host; outside a plugin this throws ClassNotFoundException, which
				// is logged. Only the first ProxyInfo entry is used.
				Class.forName("com.sun.java.browser.net.ProxyService");
				ProxyInfo[] proxyinfos = ProxyService.getProxyInfo(url);
				if ((proxyinfos != null) && (proxyinfos.length > 0) && (proxyinfos[0] != null)) {
					proxyhost = proxyinfos[0].getHost();
					proxyport = proxyinfos[0].getPort();
				}
			} catch (ClassNotFoundException ce) {
				log.debug("Auto-detect proxy settings : " + ce.getMessage());
			} catch (IOException e) {
				log.debug("Auto-detect proxy settings : " + e.getMessage());
			}
		}
		log.info("Auto-detect proxy settings : host = " + proxyhost);
		log.info("Auto-detect proxy settings : port = " + proxyport);
	}

	/**
	 * Get local hostname.
	 * @return hostname.
	 */
	public String getHostname() {
		// Returns null when the local host name cannot be resolved, so callers must allow for
		// null.
		String host = null;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			log.info("Cannot get hostname", uhe);
		}
		return host;
	}

	/**
	 * Issue http head request in order to get http header info.
	 * @param location HTTP location to be requested with header 'method'.
	 * @param properties HTTP headers to send along the request.
	 * @return headInfo map containing HTTP header info (content-length,content-type).
	 * @throws ClientException
	 */
	public Map headInfo(String location, Map properties) throws ClientException {
		Map headInfo = new HashMap();
		int status = -1;
		// Get HTTP HEAD method.
		HttpMethod method = new HeadMethod(location);
		try {
			// Add request headers.
			if (properties != null) {
				Set keys = properties.keySet();
				for (Iterator it = keys.iterator(); it.hasNext();) {
					String name = (String) it.next();
					method.setRequestHeader(name, (String) properties.get(name));
				}
			}
			// Each entry of properties is sent as a request header, with values cast to String,
			// before the HEAD request is executed.
			status = getClient().executeMethod(method);
		} catch (HttpException e) {
			log.error(e);
			// The connection is released before rethrowing, since the normal release at the end is
			// skipped on this path.
			method.releaseConnection();
			throw new ClientException(e);
		} catch (IOException e) {
			log.error(e);
			method.releaseConnection();
			throw new ClientException(e);
		}
		log.info("Head Status code = " + status);
		// 200 and 204 copy every named header with a non-null value into the map; 404 returns an
		// empty map; any other status, e.g. 500, throws ClientException carrying the status line.
		if ((status != HttpStatus.SC_OK) && (status != HttpStatus.SC_NOT_FOUND) && (status != HttpStatus.SC_NO_CONTENT)) {
			// Unexpected status.
			method.releaseConnection();
			throw new ClientException("server error", method.getStatusLine().toString());
		} else if (status != HttpStatus.SC_NOT_FOUND) {
			// Found.
			Header[] headers = method.getResponseHeaders();
			if (headers != null && headers.length > 0) {
				for (int i = 0; i < headers.length; i++) {
					Header header = headers[i];
					String name = header.getName();
					String value = header.getValue();
					if (name != null && value != null)
						headInfo.put(name, value);
				}
			}
		}
		// Release the connection.
		method.releaseConnection();
		method = null;
		return headInfo;
	}

	/**
	 * HTTP, PROXY, NTLM authentication.
	 */
	public void authenticate() {
		// Runs only when the authentication mode is "auto", ignoring case; otherwise the client
		// keeps whatever credentials it has.
		if ((getAuthentication() == null) || !getAuthentication().equalsIgnoreCase("auto")) return;
		boolean authenticated = false;
		int retry = 0;
		// retry is post-incremented, so the first pass passes 1 to authenticate(authmodel, retry).
		// A pass whose status is neither 407 nor 401 returns, so a probe that gets through ends
		// the loop.
		while (!authenticated && retry++ < MAX_AUTH_ATTEMPTS) {
			HttpMethod method = null;
			// Get HTTP method to authenticate with. 
			String param = (super.getParameters(null) != null) ? (String) super.getParameters(null).get(HTTPAUTHMETHOD) : null;
			// The "httpauthmethod" parameter set to "get" probes with GET; any other value, or
			// none, uses HEAD.
			if (param != null && param.equalsIgnoreCase("get")) method = new GetMethod(getServerUrl().toExternalForm());
			else method = new HeadMethod(getServerUrl().toExternalForm());
			try {
				int status = getClient().executeMethod(method);
				AuthenticationModel authmodel = new AuthenticationModel();
				if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
					authmodel.setHttp(true);
					authmodel.setProxy(true);
					// The server label is proxyhost with ":port" appended only when the port is
					// positive, e.g. "proxy:8080".
					String server = proxyhost;
					if (proxyport > 0) server += ":" + proxyport;
					authmodel.setServer(server);
					String username = (String) super.getParameters(null).get(HTTPPROXYUSERNAME);
					// Without a configured proxy user name, the JVM "user.name" property is
					// offered as the default.
					if (username == null) username = System.getProperty("user.name");
					authmodel.setUsername(username);
					String passwd = (String) super.getParameters(null).get(HTTPPROXYPASSWORD);
					if (passwd != null) authmodel.setPassword(passwd.toCharArray());
					// Parse Proxy-Authenticate header.
					parseAuthenticateHeader(method.getResponseHeader("Proxy-Authenticate"), authmodel);
					if (authmodel.isNTLM()) {
						authmodel.setDomain((String) super.getParameters(null).get(HTTPPROXYNTLMDOMAIN));
						String host = (String) super.getParameters(null).get(HTTPPROXYNTLMHOST);
						if (host == null) host = getHostname();
						authmodel.setHost(host);
					}
					// Call the authenticate() method.
					PasswordAuthentication pa = authenticate(authmodel, retry);
					// A null result means no credentials were given, so the loop stops without
					// retrying.
					if (pa == null) return;
					// Set HTTP proxy authentication.
					super.getParameters(null).put(HTTPPROXYUSERNAME, pa.getUserName());
					super.getParameters(null).put(HTTPPROXYPASSWORD, new String(pa.getPassword()));
					if (authmodel.isNTLM()) {
						super.getParameters(null).put(HTTPPROXYNTLMDOMAIN, authmodel.getDomain());
						super.getParameters(null).put(HTTPPROXYNTLMHOST, authmodel.getHost());
					}
					setProxyAuthentication();
				} else if (status == HttpStatus.SC_UNAUTHORIZED) {
					String server = getServerUrl().getHost();
					if (getServerUrl().getPort() > 0) server += ":" + getServerUrl().getPort();
					authmodel.setServer(server);
					authmodel.setUsername(getUsername());
					if (getPassword() != null) authmodel.setPassword(getPassword().toCharArray());
					authmodel.setHttp(true);
					authmodel.setProxy(false);
					// Parse WWW-Authenticate header.
					parseAuthenticateHeader(method.getResponseHeader("WWW-Authenticate"), authmodel);
					// Call the authenticate() method.
					PasswordAuthentication pa = authenticate(authmodel, retry);
					if (pa == null) return;
					// Set HTTP authentication.              
					getRawConf().getProperties().setProperty("username", Base64.getEncoder().encodeToString(pa.getUserName().getBytes()));
					getRawConf().getProperties().setProperty("password", Base64.getEncoder().encodeToString(new String(pa.getPassword()).getBytes()));
					setWWWAuthentication();
				} else return;
			} catch (Exception e) {
				// Any failure is logged and the loop moves to the next attempt; the finally block
				// releases the connection on every pass.
				log.error(e);
			} finally {
				method.releaseConnection();
			}
		}
	}

	/**
	 * Parse WWW-Authenticate or Proxy-Authenticate header and set Scheme/Realm
	 */
	protected void parseAuthenticateHeader(Header header, AuthenticationModel model) {
		if (header != null) {
			String wwwAuthenticate = header.getValue();
			if (wwwAuthenticate != null) {
				// For a header `Basic realm="files"`, realmIndex is 6, the realm is the text from
				// index 13 up to the last character, "files", and the scheme is "Basic". The +7
				// and the -1 skip the opening and closing quote.
				int realmIndex = wwwAuthenticate.indexOf("realm=");
				// A header that begins with "realm=" at index 0 sets neither realm nor scheme.
				if (realmIndex > 0) {
					String realm = wwwAuthenticate.substring(realmIndex + 7, wwwAuthenticate.length() - 1);
					String scheme = wwwAuthenticate.substring(0, realmIndex).trim();
					model.setRealm(realm);
					model.setScheme(scheme);
					if (scheme.toLowerCase().startsWith("ntlm")) model.setNTLM(true);
				} else if (wwwAuthenticate.toLowerCase().startsWith("ntlm")) {
					// A plain NTLM challenge carries no realm.
					model.setScheme(wwwAuthenticate.trim());
					// With no realm, the whole trimmed header becomes the scheme.
					model.setNTLM(true);
				}
			}
		}
	}

	/**
	 * Set HTTP authentication with current HTTP client
	 */
	protected void setWWWAuthentication() {
		String username = getUsername();
		String password = getPassword();
		if ((username != null) && (password != null)) {
			// Preemptive mode sends the credentials without waiting for a challenge.
			getClient().getState().setAuthenticationPreemptive(true);
			Credentials cred = new UsernamePasswordCredentials(username, password);
			// The credentials are keyed by the server host with a null realm.
			getClient().getState().setCredentials(null, getServerUrl().getHost(), cred);
			log.info("HTTP credentials set");
		}
	}

	/**
	 * Set HTTP proxy authentication with current HTTP client
	 */
	protected void setProxyAuthentication() {
		if (super.getParameters(null) == null) return;
		// Apache Commons HTTP Client - Proxy authentication
		String username = (String) super.getParameters(null).get(HTTPPROXYUSERNAME);
		String password = (String) super.getParameters(null).get(HTTPPROXYPASSWORD);
		String domain = (String) super.getParameters(null).get(HTTPPROXYNTLMDOMAIN);
		String host = (String) super.getParameters(null).get(HTTPPROXYNTLMHOST);
		if ((username != null) && (password != null)) {
			this.client.getState().setAuthenticationPreemptive(true);
			Credentials proxyCred = null;
			// A domain selects NT credentials, with the host defaulting to the local host name,
			// which may be null; without a domain plain user name and password credentials are
			// used.
			if (domain != null) {
				// NT password
				if (host == null) host = getHostname();
				log.info("Hostname for NTLM : " + host);
				proxyCred = new NTCredentials(username, password, host, domain);
			} else {
				proxyCred = new UsernamePasswordCredentials(username, password);
			}
			// The proxy credentials are keyed by the proxyhost field, which holds the
			// auto-detected or configured proxy.
			this.client.getState().setProxyCredentials(null, proxyhost, proxyCred);
			log.info("HTTP proxy credentials set");
		}
	}

	/**
	 * Returns custom parameters.
	 * @return customparameters map.
	 */
	public HashMap getCustomParameters() {
		// Holds every parameter whose name init did not match to a cookie, proxy, mimetype, SSL or
		// auth-method key.
		return customparameters;
	}

	/**
	 * Returns Custom Filename Map.
	 * @return filenamemap Custom filename map.
	 */
	public CustomFileNameMap getCustomFilenameMap() {
		return filenamemap;
	}

	/**
	 * Get Apache Commons HTTP client.
	 * @return HTTP client.
	 */
	public HttpClient getClient() {
		return client;
	}

	// Abstract methods definition.
	public abstract void begin();

	/**
	 * Subclasses provide start, cancellation and the transfer itself; execute reports failures as
	 * ClientException.
	 */
	public abstract void cancel();

	public abstract Object execute() throws ClientException;
}
