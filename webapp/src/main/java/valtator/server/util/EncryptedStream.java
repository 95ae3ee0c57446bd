package valtator.server.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class EncryptedStream
{
	/**
	 * 항상 null 을 돌려준다.
	 */
	public static OutputStream getEncryptedOutputStream(final OutputStream eos, final String key)
	{
		return null;
	}
	
	
	// "POLLUTED_FILE" 헤더를 건너뛰고 압축해제, 복호화, Base64 디코딩을 차례로 한다.
	public static byte[] decryptConfigStream(byte[] b) throws IOException
	{
		byte[] m = "POLLUTED_FILE".getBytes("US-ASCII");
		b = AICompressor.decompress(
				new ByteArrayInputStream(b, m.length, b.length),
				AICompressor.COMP_DEFLATE);
		AIEncryptor enc = new AIEncryptor(56378903);	// default charset
		b = enc.decrypt(b);
		b = Base64.decode(b);
		return b;
	}

}
