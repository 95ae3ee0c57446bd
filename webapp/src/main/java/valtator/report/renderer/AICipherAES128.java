package valtator.report.renderer;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the AICipher parameter: the Base64 text of an AES-128 cipher of "k=v&amp;k=v". The key
 * is the server setting AES128parameter.
 */
public final class AICipherAES128 {
	public static volatile String key;

	private AICipherAES128() {}

	public static String decrypt(String encrypted) throws Exception {
		String k = key;
		if (k == null || k.isEmpty())
			throw new IllegalStateException("AES128parameter not set");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k.getBytes(StandardCharsets.UTF_8), "AES"));
		byte[] plain = cipher.doFinal(java.util.Base64.getDecoder().decode(encrypted.trim()));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
