/*
 * Stand-in for HttpClient's contrib class org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory,
 * which no registry serves. Written from its caller, HTTPTransfer.registerSSLSocketFactory (weakssl=true):
 * an HTTPS socket factory, made with its no-argument constructor, that also accepts a server whose
 * certificate is self-signed. Other certificates are checked as usual, by the JVM's trust store.
 */
package org.apache.commons.httpclient.contrib.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import javazoom.transfer.client.ftp.WeakSSLFactory;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory
{
	private SSLSocketFactory factory = null;

	public EasySSLProtocolSocketFactory() throws Exception
	{
		// The project's own weakssl trust rule, as FTPS uses it.
		factory = new WeakSSLFactory().getSSLContext().getSocketFactory();
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException
	{
		return factory.createSocket(host, port, clientHost, clientPort);
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return factory.createSocket(socket, host, port, autoClose);
	}
}
