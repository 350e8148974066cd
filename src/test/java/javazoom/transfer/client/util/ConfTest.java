/*
 * Tests Conf lookups. A value set in its Properties wins over the applet parameter of the same
 * name, an applet parameter fills in otherwise, and a missing name or a null applet gives null.
 * Bad or null input makes getLong return -1 and makes getColor and decodeBase64 return null.
 */
package javazoom.transfer.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.applet.Applet;
import java.awt.Color;

import org.junit.Test;

public class ConfTest
{
	@Test
	public void propertyBeforeAppletParameter()
	{
		Applet applet = new Applet()
		{
			public String getParameter(String name)
			{
				return name.equals("maxsize") || name.equals("url") ? "param-" + name : null;
			}
		};
		Conf conf = new Conf(applet);
		conf.getProperties().setProperty("maxsize", "42");
		assertEquals("42", conf.getProperty("maxsize"));
		assertEquals("param-url", conf.getProperty("url"));
		assertNull(conf.getProperty("template"));
		assertNull(new Conf(null).getProperty("url"));
	}

	@Test
	public void badValuesGiveMinusOneAndNull()
	{
		Conf conf = new Conf(null);
		assertEquals(4096, conf.getLong("4096"));
		assertEquals(-1, conf.getLong("4k"));
		assertEquals(-1, conf.getLong(null));
		// "#12ABEF" is read as three hex pairs, giving red 0x12, green 0xAB and blue 0xEF.
		assertEquals(new Color(0x12, 0xAB, 0xEF), conf.getColor("#12ABEF"));
		assertNull(conf.getColor("#12ABZZ"));
		assertNull(conf.getColor(null));
		assertEquals("user:pass", conf.decodeBase64("dXNlcjpwYXNz"));
		assertNull(conf.decodeBase64("not base64!"));
		assertNull(conf.decodeBase64(null));
	}
}
