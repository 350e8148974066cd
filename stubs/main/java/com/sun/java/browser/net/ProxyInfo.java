/*
 * Stand-in for the Java plug-in's com.sun.java.browser.net.ProxyInfo, which no registry serves:
 * the host and port of one proxy, as ProxyService returns them.
 */
package com.sun.java.browser.net;

public class ProxyInfo
{
	private String host = null;

	private int port = -1;

	public ProxyInfo(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}
}
