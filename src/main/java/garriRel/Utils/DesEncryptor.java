/*
 * Each call builds the key and the cipher afresh from the passphrase, so one instance can encrypt
 * any number of texts.
 */
package garriRel.Utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Deterministic DES (ECB, PKCS5 padding) of a text, for tokens sent to the server. The key is
 * the first 8 UTF-8 bytes of the passphrase; the result is Base64 on one line.
 */
public class DesEncryptor {
	private final String key;

	public DesEncryptor(String key) {
		this.key = key;
	}

	/**
	 * @return the encrypted text, or "" when it cannot be encrypted (never null)
	 */
	public String encrypt(String plain) {
		try {
			// DESKeySpec needs at least 8 key bytes; a shorter passphrase throws, and encrypt then
			// returns an empty string.
			DESKeySpec spec = new DESKeySpec(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
			// PKCS5 pads to a multiple of 8 bytes: a 5-byte text gives 8 bytes, which is 12 Base64
			// characters; an 8-byte text gives 16 bytes, which is 24 characters.
			return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			// This also covers a null key or a null text.
			return "";
		}
	}
}
