/*
 * Encrypts and decrypts short texts with a passphrase, through Encryptor's AES helpers. decrypt
 * accepts a result only when encrypting it again gives back the same text, so it returns null
 * rather than a garbled value.
 */
package GarleNo;

import garriRel.Utils.Encryptor;

/**
 * AES encryption of short texts (the user id) with a passphrase, through Encryptor.
 */
public class Cypher {
	private final String key;

	public Cypher(String key) {
		// The passphrase is held as given and used for both directions.
		this.key = key;
	}

	/**
	 * @return the Base64 text, or null for a null input
	 */
	public String encrypt(String plain) {
		return plain == null ? null : Encryptor.encryptAes(plain, key);
	}

	/**
	 * @return the plain text, or null when the input is not a text encrypted with this key
	 */
	public String decrypt(String encrypted) {
		if (encrypted == null)
			return null;
		// Encryptor returns null on failure. A real result encrypts back to the input, which also
		// rejects garbage that happens to pass the padding check.
		String plain = Encryptor.decryptAes(encrypted, key);
		if (plain == null)
			return null;
		String again = Encryptor.encryptAes(plain, key);
		// Whitespace is ignored on both sides, so a Base64 text broken over lines still matches.
		return again.replaceAll("\\s", "").equals(encrypted.replaceAll("\\s", "")) ? plain : null;
	}
}
