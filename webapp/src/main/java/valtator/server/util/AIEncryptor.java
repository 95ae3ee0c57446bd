/*
 * Derives two key bytes from an integer and transforms data one byte at a time: encrypt XORs each
 * byte with the first and subtracts the second, while decrypt adds the second and XORs with the
 * first, so decrypt undoes encrypt byte for byte. The static URL helpers share one default
 * instance and swap three characters after encoding.
 */
package valtator.server.util;

import java.io.UnsupportedEncodingException;

/**
 * 키에서 도출한 두 바이트로 XOR 와 덧셈/뺄셈을 하는 바이트 단위 암호화엔진.
 */
public final class AIEncryptor
{
	private final String charset;
	private final byte encCell1;
	private final byte encCell2;

	private static final String defaultCharset = "UTF-8";

	private final static AIEncryptor defaultEncryptor = new AIEncryptor(82707763);


	public AIEncryptor(final String charset, int a)
	{
		// Encoding a sample string checks the charset name, so a bad name fails here rather than
		// on first use.
		try {
			("abc").getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("UnsupportedEncoding <"+charset+">");		
		}
		this.charset = charset;
		
		// Zero is replaced by one before the key search.
		if (a == 0)
			a = 1;
		int i = 0;
		byte c1;
		byte c2;
		// 0 이 아니고 서로 다른 두 바이트가 나올 때까지 기준값을 바꾼다.
		for (;;) {
			// Each pass moves the base up by one until both bytes are non-zero and differ.
			byte base = (byte)(25264664 + i);
			c1 = (byte)(a + base);
			c2 = (byte)((a+1) ^ base);
			if (c1 != 0 && c2 != 0 && c1 != c2)
				break;
			else
				i++;
		}
		encCell1 = c1;
		encCell2 = c2;
	}
	
	
	public AIEncryptor(int a)
	{
		this(defaultCharset, a);
	}


	public byte[] encrypt(final byte[] bytesIn) {
		// Example with key bytes 0x10 and 0x03: 0x41 becomes (0x41^0x10)-3 = 0x4E, and decrypt
		// gives (0x4E+3)^0x10 = 0x41.
		int len = bytesIn.length;
		final byte[] bytesOut = new byte[len];
		for (int i = 0; i < len; i++)
			bytesOut[i] = (byte)((bytesIn[i] ^ encCell1) - encCell2);
		return bytesOut;
	}
	
	
	public byte[] decrypt(final byte[] bytesIn) {
		int len = bytesIn.length;
		final byte[] bytesOut = new byte[len];
		for (int i = 0; i < len; i++)
			bytesOut[i] = (byte)((bytesIn[i] + encCell2) ^ encCell1);
		return bytesOut;
	}
	
	
	/**
	 * encrypt 와 같지만 0 바이트는 그대로 둔다.
	 */
	public byte[] encryptAr5(final byte[] bytesIn) {
		int len = bytesIn.length;
		final byte[] bytesOut = new byte[len];
		for (int i = 0; i < len; i++) {
			// Zero bytes are copied as they are; decrypt has no matching zero case.
			if (bytesIn[i] == 0)
				bytesOut[i] = bytesIn[i];
			else
				bytesOut[i] = (byte)((bytesIn[i] ^ encCell1) - encCell2);
		}
		return bytesOut;
	}


	public String decryptLicense(final String key)
	{
		try {
			byte[] bb = decrypt(Base64.decode(key.getBytes("euc-kr")));
			return new String(bb, "euc-kr");
		} catch (Exception e) {
			// Any failure, including a decoding error, surfaces as this one exception without its
			// cause.
			throw new IllegalArgumentException("Decryption failed");
		}
	}
	
	
	/**
	 * DefaultEncryptor 를 사용한다.
	 */
	public static String encryptURLSafe(final String key)
	{
		try {
			byte[] bb = key.getBytes(defaultCharset);
			bb = defaultEncryptor.encrypt(bb);
			bb = Base64.encode(bb);
			// '+', '/' and '=' become '-', '_' and '~'; decryptURLSafe reverses this mapping
			// before decoding.
			for (int i = 0; i < bb.length; i++) {
				if (bb[i] == (byte)'+')
					bb[i] = (byte)'-';
				else if (bb[i] == (byte)'/')
					bb[i] = (byte)'_';
				else if (bb[i] == (byte)'=')
					bb[i] = (byte)'~';
			}
			return new String(bb, defaultCharset);	
		} catch (Exception e) {
			throw new IllegalArgumentException("Encryption failed");
		}
	}
	
	
	/**
	 * DefaultEncryptor 를 사용한다. encryptURLSafe 의 반대역.
	 */
	public static String decryptURLSafe(final String key)
	{
		try {
			byte[] bb = key.getBytes(defaultCharset);
			for (int i = 0; i < bb.length; i++) {
				if (bb[i] == (byte)'-')
					bb[i] = (byte)'+';
				else if (bb[i] == (byte)'_')
					bb[i] = (byte)'/';
				else if (bb[i] == (byte)'~')
					bb[i] = (byte)'=';
			}
			bb = Base64.decode(bb);
			bb = defaultEncryptor.decrypt(bb);
			return new String(bb, defaultCharset);	
		} catch (Exception e) {
			throw new IllegalArgumentException("Decryption failed");
		}
	}
}
