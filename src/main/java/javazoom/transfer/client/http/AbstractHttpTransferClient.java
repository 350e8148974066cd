/*
 * Builds and configures a Commons HttpClient for a transfer controller from the inherited
 * configuration and parameters. It sets an optional lenient HTTPS socket factory, the connection
 * concurrency, the target host, the timeout, a proxy, one cookie, and proxy and server
 * credentials. The proxy comes from JVM properties, the browser plug-in or explicit parameters.
 * Parameters not recognised as cookie, proxy, MIME-type or weakssl keys are kept as extra headers,
 * available through getExtraHeaders. configureClient must run before fetchHeaders or getHttpClient
 * are used, because the client field starts null. fetchHeaders sends a HEAD request and returns
 * the response headers as a map.
 */
package javazoom.transfer.client.http;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javazoom.transfer.client.core.AbstractTransferController;
import javazoom.transfer.client.core.ClientException;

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
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractHttpTransferClient extends AbstractTransferController {
   private static final Log log = LogFactory.getLog(AbstractHttpTransferClient.class);
   /**
    * These keys are matched case-insensitively in configureClient; they are public and not final,
    * so reassigning one changes which parameter name is recognised.
    */
   public static String cookieNameKey = "cookiename";
   public static String cookiePathKey = "cookiepath";
   public static String cookieValueKey = "cookievalue";
   public static String cookieOverwriteKey = "cookieoverwrite";
   public static String mimeTypesKey = "mimetypes";
   public static String errorHeaderKey = "errorheader";
   public static String proxyHostKey = "httpproxyhost";
   public static String proxyPortKey = "httpproxyport";
   public static String proxyUsernameKey = "httpproxyusername";
   public static String proxyPasswordKey = "httpproxypassword";
   public static String proxyNtlmHostKey = "httpproxyntlmhost";
   public static String proxyNtlmDomainKey = "httpproxyntlmdomain";
   public static String weakSslKey = "weakssl";
   private MimeTypeRegistry mimeTypeRegistry = null;
   private HashMap extraHeaders = null;
   private HttpClient httpClient = null;
   /**
    * Set to true only by a cookieoverwrite parameter of "true", and nothing here resets it.
    */
   private boolean overwriteCookie = false;
   /**
    * Written first by detectSystemProxy and then possibly overridden by proxy parameters; a port
    * of -1 means no usable port and disables the proxy setup.
    */
   private String proxyHost = null;
   private int proxyPort = -1;

   public AbstractHttpTransferClient() {
      this.mimeTypeRegistry = new MimeTypeRegistry();
      this.extraHeaders = new HashMap();
   }

   public void configureClient() throws ClientException {
      // The inherited init runs before any parameter, server URL or timeout is read below.
      super.init();
      // Must precede the host configuration, because setHost resolves the "https" scheme through
      // the global Protocol registry that registerWeakSsl may replace.
      this.registerWeakSsl();
      HttpClientFactory factory = HttpClientFactory.getInstance();
      factory.setConcurrency(this.getRawConf().getProperty("concurrency"));
      this.httpClient = factory.getClient();
      HostConfiguration hostConfiguration = new HostConfiguration();
      hostConfiguration.setHost(this.getServerUrl().getHost(), this.getServerUrl().getPort(), this.getServerUrl().getProtocol());
      this.httpClient.setHostConfiguration(hostConfiguration);
      long timeout = this.getTimeOut();
      // The long is narrowed to int, so only values up to Integer.MAX_VALUE keep their meaning;
      // zero or a negative value leaves the client's timeout unchanged.
      if (timeout > 0L) {
         this.httpClient.setTimeout((int)timeout);
      }

      // A security manager may refuse to set system properties; the exception is only logged so
      // configuration carries on.
      try {
         System.setProperty("httpclient.useragent", "jClientUpload");
      } catch (AccessControlException e) {
         log.debug(e);
      }

      // Runs before the parameter loop so explicit proxy parameters override the detected values
      // one by one; for example, a detected host with port 8080 plus a httpproxyport of 3128 ends
      // as that host on 3128.
      this.detectSystemProxy(this.getServerUrl());
      String proxyUsername = null;
      String proxyPassword = null;
      String proxyNtlmHost = null;
      String proxyNtlmDomain = null;
      Cookie cookie = null;
      if (super.getParameters(null) != null) {
         Iterator iterator = super.getParameters(null).keySet().iterator();

         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            String value = (String)super.getParameters(null).get(key);
            // the proxy password is masked so it never reaches the log
            log.debug(key + ":" + (key.equalsIgnoreCase(proxyPasswordKey) ? "****" : value));
            // Keys are routed in order: cookie keys, proxy keys, mimetypes, then weakssl, which
            // was already consumed by registerWeakSsl; every other key becomes an extra header.
            if (!key.equalsIgnoreCase(cookieNameKey) && !key.equalsIgnoreCase(cookieValueKey) && !key.equalsIgnoreCase(cookiePathKey) && !key.equalsIgnoreCase(cookieOverwriteKey)) {
               if (!key.equalsIgnoreCase(proxyHostKey) && !key.equalsIgnoreCase(proxyPortKey) && !key.equalsIgnoreCase(proxyUsernameKey) && !key.equalsIgnoreCase(proxyPasswordKey) && !key.equalsIgnoreCase(proxyNtlmHostKey) && !key.equalsIgnoreCase(proxyNtlmDomainKey)) {
                  if (key.equalsIgnoreCase(mimeTypesKey)) {
                     this.getMimeTypes().updateMap(value);
                  } else if (!key.equalsIgnoreCase(weakSslKey)) {
                     this.extraHeaders.put(key, value);
                  }
               } else {
                  if (key.equalsIgnoreCase(proxyUsernameKey)) {
                     proxyUsername = value;
                  }

                  if (key.equalsIgnoreCase(proxyPasswordKey)) {
                     proxyPassword = value;
                  }

                  if (key.equalsIgnoreCase(proxyNtlmHostKey)) {
                     proxyNtlmHost = value;
                  }

                  if (key.equalsIgnoreCase(proxyNtlmDomainKey)) {
                     proxyNtlmDomain = value;
                  }

                  if (key.equalsIgnoreCase(proxyHostKey)) {
                     this.proxyHost = value;
                  }

                  if (key.equalsIgnoreCase(proxyPortKey)) {
                     try {
                        // An unparsable port is logged and the previously detected value, possibly
                        // -1, stays in place.
                        this.proxyPort = Integer.parseInt(value);
                     } catch (NumberFormatException e) {
                        log.info("Cannot load proxy port", e);
                     }
                  }
               }
            } else {
               // The cookie is created on the first cookie key, with the server host as domain and
               // "/" as path, so a later cookiepath replaces that path; if only cookieoverwrite is
               // given, the cookie has no name.
               if (cookie == null) {
                  cookie = new Cookie();
                  cookie.setDomain(this.getServerUrl().getHost());
                  cookie.setPath("/");
               }

               if (key.equalsIgnoreCase(cookieNameKey)) {
                  cookie.setName(value);
               }

               if (key.equalsIgnoreCase(cookieValueKey)) {
                  cookie.setValue(value);
               }

               if (key.equalsIgnoreCase(cookiePathKey)) {
                  cookie.setPath(value);
               }

               // Any value other than "true", ignoring case, leaves the flag as it was.
               if (key.equalsIgnoreCase(cookieOverwriteKey) && value.equalsIgnoreCase("true")) {
                  this.overwriteCookie = true;
               }
            }
         }
      }

      // Needs both a non-empty host and a parsed port; a host whose port never parsed is ignored.
      if (this.proxyHost != null && this.proxyPort != -1 && !this.proxyHost.equals("")) {
         log.info("HTTP proxy enabled : " + this.proxyHost + ":" + this.proxyPort);
         this.httpClient.getHostConfiguration().setProxy(this.proxyHost, this.proxyPort);
      }

      HttpState state;
      if (cookie != null) {
         state = this.httpClient.getState();
         // When the client has no state, a fresh one is made here and installed on the client
         // below.
         if (state == null) {
            state = new HttpState();
         }

         boolean found = false;
         Cookie[] foundCookies = state.getCookies();
         if (foundCookies != null && foundCookies.length > 0) {
            for(int c = 0; c < foundCookies.length; ++c) {
               // Names are compared ignoring case; a cookie with a null name matches nothing, so
               // it is always added.
               if (foundCookies[c].getName().equalsIgnoreCase(cookie.getName())) {
                  found = true;
                  break;
               }
            }
         }

         // A same-named cookie already in the state is left alone unless overwrite was requested.
         if (!found || this.overwriteCookie) {
            state.addCookie(cookie);
         }

         state.setCookiePolicy(CookiePolicy.COMPATIBILITY);
         this.httpClient.setState(state);
      }

      // Proxy credentials need both username and password; NTLM credentials are used only when the
      // NTLM host and domain are also given, and basic credentials otherwise.
      if (proxyUsername != null && proxyPassword != null) {
         // Preemptive mode sends credentials with the first request instead of waiting for an
         // authentication challenge.
         this.httpClient.getState().setAuthenticationPreemptive(true);
         Credentials creds = null;
         if (proxyNtlmHost != null && proxyNtlmDomain != null) {
            creds = new NTCredentials(proxyUsername, proxyPassword, proxyNtlmHost, proxyNtlmDomain);
         } else {
            creds = new UsernamePasswordCredentials(proxyUsername, proxyPassword);
         }

         // A null realm applies the credentials to any realm on the configured proxy host.
         this.httpClient.getState().setProxyCredentials(null, this.proxyHost, creds);
         log.info("HTTP proxy credentials set");
      }

      // Server credentials are scoped to the server host for any realm, again sent preemptively.
      if (this.getUsername() != null && this.getPassword() != null) {
         this.httpClient.getState().setAuthenticationPreemptive(true);
         UsernamePasswordCredentials creds = new UsernamePasswordCredentials(this.getUsername(), this.getPassword());
         this.httpClient.getState().setCredentials(null, this.getServerUrl().getHost(), creds);
      }

   }

   /**
    * Only acts when the weakssl parameter is "true", ignoring case. The factory class is loaded by
    * name, so it is needed on the classpath only in that case. Registration replaces "https" on
    * port 443 in the JVM-wide Protocol registry, and any failure is logged, leaving the earlier
    * registration in place.
    */
   public void registerWeakSsl() {
      if (super.getParameters(null) != null) {
         String weakssl = (String)super.getParameters(null).get(weakSslKey);
         if (weakssl != null && weakssl.equalsIgnoreCase("true")) {
            try {
               Class easySSLProtocolSocketFactoryClass = Class.forName("org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory");
               Constructor easySSLProtocolSocketFactoryConstructor = easySSLProtocolSocketFactoryClass.getConstructor(null);
               SecureProtocolSocketFactory factory = (SecureProtocolSocketFactory)easySSLProtocolSocketFactoryConstructor.newInstance((Object[])null);
               Protocol.registerProtocol("https", new Protocol("https", factory, 443));
               log.info("WeakSSL registered for HTTPS");
            } catch (Exception e) {
               log.error("Cannot register WeakSSL for HTTPS", e);
            }

         }
      }
   }

   /**
    * Both proxy fields are reset on each call. JVM properties are read first; a missing or
    * unparsable port leaves -1, which later disables the proxy unless a parameter supplies a port.
    * The browser plug-in is asked only when no host property is set.
    */
   protected void detectSystemProxy(URL url) {
      this.proxyHost = System.getProperty("http.proxyHost");
      this.proxyPort = -1;
      if (System.getProperty("http.proxyPort") != null) {
         try {
            this.proxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));
         } catch (NumberFormatException e) {
            log.info("Cannot load system proxy port", e);
         }
      }

      log.debug("Auto-detect proxy settings : http.proxyHost = " + this.proxyHost);
      log.debug("Auto-detect proxy settings : http.proxyPort = " + this.proxyPort);
      if (this.proxyHost == null || this.proxyHost.equals("")) {
         try {
            // Checks for the plug-in class first so a JVM without it logs a ClassNotFoundException
            // and keeps the property values.
            Class.forName("com.sun.java.browser.net.ProxyService");
            ProxyInfo[] infos = ProxyService.getProxyInfo(url);
            if (infos != null && infos.length > 0) {
               // Only the first proxy entry returned for the URL is used.
               this.proxyHost = infos[0].getHost();
               this.proxyPort = infos[0].getPort();
            }
         } catch (ClassNotFoundException e) {
            log.debug("Auto-detect proxy settings : " + e.getMessage());
         } catch (IOException e) {
            log.debug("Auto-detect proxy settings : " + e.getMessage());
         }
      }

      log.info("Auto-detect proxy settings : host = " + this.proxyHost);
      log.info("Auto-detect proxy settings : port = " + this.proxyPort);
   }

   /**
    * A status of 200 or 204 returns every response header that has both a name and a value; 404
    * returns an empty map; any other status throws with the status line. The connection is
    * released on each path. Repeated header names keep only the last value, so two Set-Cookie
    * headers yield one entry.
    */
   public Map fetchHeaders(String url, Map reqHeaders) throws ClientException {
      HashMap resHeaders = new HashMap();
      int status = -1;
      HttpMethod method = new HeadMethod(url);

      try {
         if (reqHeaders != null) {
            Iterator keysit = reqHeaders.keySet().iterator();

            while(keysit.hasNext()) {
               String name = (String)keysit.next();
               // Each request header value is cast to String, so the map must hold String values.
               String value = (String)reqHeaders.get(name);
               method.setRequestHeader(name, value);
            }
         }

         status = this.getHttpClient().executeMethod(method);
      } catch (HttpException e) {
         log.error(e);
         method.releaseConnection();
         throw new ClientException(e);
      } catch (IOException e) {
         log.error(e);
         method.releaseConnection();
         throw new ClientException(e);
      }

      log.info("Head Status code = " + status);
      if (status != HttpStatus.SC_OK && status != HttpStatus.SC_NOT_FOUND && status != HttpStatus.SC_NO_CONTENT) {
         method.releaseConnection();
         throw new ClientException("server error", method.getStatusLine().toString());
      } else {
         if (status != HttpStatus.SC_NOT_FOUND) {
            Header[] headers = method.getResponseHeaders();
            if (headers != null && headers.length > 0) {
               for(int h = 0; h < headers.length; ++h) {
                  Header header = headers[h];
                  String name = header.getName();
                  String value = header.getValue();
                  if (name != null && value != null) {
                     resHeaders.put(name, value);
                  }
               }
            }
         }

         method.releaseConnection();
         method = null;
         return resHeaders;
      }
   }

   /**
    * Returns the live map, so a caller's changes affect the headers this client holds.
    */
   public HashMap getExtraHeaders() {
      return this.extraHeaders;
   }

   public MimeTypeRegistry getMimeTypes() {
      return this.mimeTypeRegistry;
   }

   public HttpClient getHttpClient() {
      return this.httpClient;
   }

   /**
    * Lifecycle hooks left to subclasses; nothing in this class calls them.
    */
   public abstract void prepareTransfer();

   public abstract void finishTransfer();

   public abstract Object createPayload() throws ClientException;
}
