/*
 * A plain mutable holder with one getter and one setter per field and no checks: setters store
 * exactly what they receive, unset strings stay null and flags stay false.
 */
package javazoom.transfer.client.mdesign;

/**
 * What AuthenticationPane shows and fills: server, realm, scheme, credentials, and the NTLM host
 * and domain.
 */
public class AuthenticationModel
{
	private String server = null;
	private String realm = null;
	private String scheme = null;
	private String username = null;
	/**
	 * Kept as char[] rather than String.
	 */
	private char[] password = null;
	private String host = null;
	private String domain = null;
	private boolean http = false;
	private boolean proxy = false;
	/**
	 * http, proxy and ntlm are separate flags, and nothing here keeps them consistent with each
	 * other or with scheme.
	 */
	private boolean ntlm = false;

	public String getServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public String getScheme()
	{
		return scheme;
	}

	public void setScheme(String scheme)
	{
		this.scheme = scheme;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public char[] getPassword()
	{
		return password;
	}

	/**
	 * The array is stored by reference, and getPassword returns that same array, so a caller that
	 * clears its copy also clears the model's value.
	 */
	public void setPassword(char[] password)
	{
		this.password = password;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public boolean isHttp()
	{
		return http;
	}

	public void setHttp(boolean http)
	{
		this.http = http;
	}

	public boolean isProxy()
	{
		return proxy;
	}

	public void setProxy(boolean proxy)
	{
		this.proxy = proxy;
	}

	public boolean isNTLM()
	{
		return ntlm;
	}

	public void setNTLM(boolean ntlm)
	{
		this.ntlm = ntlm;
	}
}
