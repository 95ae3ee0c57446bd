package valtator.server.util;

/**
 * Base64 of the standard alphabet. Encoding writes no line breaks; decoding passes over line
 * breaks and other characters outside the alphabet, as licence text may hold them.
 */
public final class Base64
{
	private Base64() {}

	public static byte[] encode(final byte[] data)
	{
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(final byte[] data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
