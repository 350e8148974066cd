package javazoom.transfer.client.util;

import java.applet.Applet;
import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration: properties set at run time, then the applet's parameters, and the UI texts from
 * the resources file.
 */
public class Conf
{
	private static final Log log = LogFactory.getLog(Conf.class);

	public static String CR = "\n";

	public static String RESOURCES = "/javazoom/transfer/client/resources.properties";

	private Applet applet = null;

	private Properties properties = null;

	private Properties resources = null;

	public Conf(Applet applet)
	{
		this.applet = applet;
		properties = new Properties();
		resources = new Properties();
		InputStream in = Conf.class.getResourceAsStream(RESOURCES);
		if (in != null)
		{
			try
			{
				resources.load(in);
				in.close();
			} catch (IOException e)
			{
				log.error("Cannot load " + RESOURCES, e);
			}
		}
	}

	/**
	 * A value set in getProperties() first, else the applet's parameter of that name.
	 */
	public String getProperty(String key)
	{
		String value = properties.getProperty(key);
		if ((value == null) && (applet != null))
		{
			value = applet.getParameter(key);
		}
		return value;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public String getResource(String key)
	{
		return resources.getProperty(key);
	}

	/**
	 * @return the colour of a #RRGGBB value, null for null or unparsable.
	 */
	public Color getColor(String s)
	{
		Color color = null;
		if (s != null)
		{
			try
			{
				color = Color.decode(s.trim());
			} catch (NumberFormatException e)
			{
				log.debug("Cannot parse color " + s);
			}
		}
		return color;
	}

	/**
	 * @return the number, -1 for null or unparsable.
	 */
	public long getLong(String s)
	{
		long result = -1;
		if (s != null)
		{
			try
			{
				result = Long.parseLong(s.trim());
			} catch (NumberFormatException e)
			{
				log.debug("Cannot parse " + s);
			}
		}
		return result;
	}

	/**
	 * @return the decoded Base64 text, null for null or undecodable.
	 */
	public String decodeBase64(String s)
	{
		byte[] data = new ByteCodec().decodeString(s);
		return (data == null) ? null : new String(data);
	}
}
