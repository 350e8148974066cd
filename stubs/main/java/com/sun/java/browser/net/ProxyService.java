/*
 * Stand-in for the Java plug-in's com.sun.java.browser.net.ProxyService, which no registry serves:
 * the browser's proxy look-up, done here through java.net.ProxySelector.
 */
package com.sun.java.browser.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProxyService
{
	/**
	 * @return the HTTP proxies to use for the url, an empty array for a direct connection.
	 */
	public static ProxyInfo[] getProxyInfo(URL url) throws IOException
	{
		ProxySelector selector = ProxySelector.getDefault();
		List infos = new ArrayList();
		if (selector != null)
		{
			try
			{
				Iterator it = selector.select(url.toURI()).iterator();
				while (it.hasNext())
				{
					Proxy proxy = (Proxy) it.next();
					if ((proxy.type() == Proxy.Type.HTTP) && (proxy.address() instanceof InetSocketAddress))
					{
						InetSocketAddress address = (InetSocketAddress) proxy.address();
						infos.add(new ProxyInfo(address.getHostString(), address.getPort()));
					}
				}
			} catch (URISyntaxException e)
			{
				throw new IOException(e.getMessage());
			}
		}
		return (ProxyInfo[]) infos.toArray(new ProxyInfo[infos.size()]);
	}
}
