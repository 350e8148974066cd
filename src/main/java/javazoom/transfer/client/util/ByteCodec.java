package javazoom.transfer.client.util;

import java.util.Base64;

/**
 * Codec used by RegistrationVerifier.
 */
public class ByteCodec
{
	/**
	 * Decodes a Base64 string, as the registration file holds it.
	 * @return the decoded bytes, null for null or undecodable.
	 */
	public byte[] decodeString(String s)
	{
		if (s == null)
		{
			return null;
		}
		try
		{
			return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/**
	 * Only ever given the code's own hidden literals: it is no decoder and returns the bytes
	 * unchanged.
	 */
	public byte[] decodeBytes(byte[] data)
	{
		return data;
	}
}
