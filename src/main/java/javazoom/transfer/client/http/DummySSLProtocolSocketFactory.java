/*
 * Builds one SSLSocketFactory from DummySSLFactory's context when it is constructed, and passes
 * each of the three createSocket calls of commons-httpclient's SecureProtocolSocketFactory
 * straight to it; the constructor throws whatever building that context throws.
 */
package javazoom.transfer.client.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import javazoom.transfer.client.ftp.DummySSLFactory;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS socket factory for weakssl=dummy: accepts any server certificate, unchecked.
 */
public class DummySSLProtocolSocketFactory implements SecureProtocolSocketFactory
{
	private SSLSocketFactory factory = null;

	public DummySSLProtocolSocketFactory() throws Exception
	{
		// The context is built once per instance, so every socket from this instance shares it.
		factory = new DummySSLFactory().getSSLContext().getSocketFactory();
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
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes the underlying one.
		return factory.createSocket(socket, host, port, autoClose);
	}
}
