/*
 * Provides a hand-written Base64 codec and AES helpers built on it. encryptAes and decryptAes
 * derive the key the same way: the MD5 of the key string, written as 32 lowercase hex characters,
 * whose bytes form a 256-bit AES key used with ECB and PKCS5 padding. Ciphertext travels as Base64
 * from encode and is read back through decode.
 */
package garriRel.Utils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Encryptor {

	static public byte[] decode(String base64) {

		int i;
		byte [] buf = new byte[3];
		ByteArrayOutputStream bout = new ByteArrayOutputStream(base64.length());
		// state is the position, 1 to 4, of the next character within its four-character group;
		// every four 6-bit values become three bytes in buf.
		int state = 1;

		for (i = 0; i < base64.length(); i++) {
			int c = base64.charAt(i);
			byte value;

			// Whitespace, including the line breaks that encode inserts, is skipped. An '=' ends
			// the loop, and any other character is rejected.
			if (Character.isWhitespace ( (char) c) ) continue;
			else if (c >= 'A' && c <= 'Z') value = (byte) (c - 'A');
			else if (c >= 'a' && c <= 'z') value = (byte) (c - 'a' + 26);
			else if (c >= '0' && c <= '9') value = (byte) (c - '0' + 52);
			else if (c == '+') value = 62;
			else if (c == '/') value = 63;
			else if (c == '=') break;
			else throw new IllegalArgumentException("");

			// Example: "TWFu" gives the values 19, 22, 5 and 46, which pack into the bytes 0x4D,
			// 0x61 and 0x6E.
			switch (state) {

			case 1: {
				buf[0] = (byte) (value << 2);
				break;
			}

			case 2: {
				buf[0] |= (byte) (value >>> 4);
				buf[1] = (byte) ( (value & 0x0F) << 4);
				break;
			}

			case 3: {
				buf[1] |= (byte) (value >>> 2);
				buf[2] = (byte) ( (value & 0x03) << 6);
				break;
			}

			case 4: {
				buf[2] |= (byte) value;
				bout.write(buf, 0, buf.length);
				break;
			}
			}

			state = (state < 4) ? state + 1 : 1;
		}

		// Stopping at '=' in state 3 means one byte is complete and exactly two '=' must follow.
		// State 4 means two bytes are complete and one '=' must follow. Padding in state 1 or 2 is
		// invalid, and input that ends mid-group with no '=' is also rejected.
		if (i < base64.length()) {

			switch (state) {

			case 1:
			case 2: {
				throw new IllegalArgumentException("");
			}

			case 3: {
				bout.write(buf, 0, 1);
				if ( (base64.charAt(i++) != '=') ||  (base64.charAt(i) != '=') )
					throw new IllegalArgumentException("");
				break;
			}

			case 4: {
				bout.write(buf, 0, 2);
				if (base64.charAt(i) != '=')
					throw new IllegalArgumentException("");
				break;
			}
			}
		}

		else if (state > 1) throw new IllegalArgumentException("");

		return bout.toByteArray();
	}

	static public String encode(byte [] bin) {

		final String codes = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijk" +  
				"lmnopqrstuvwxyz0123456789+/";

		int i;
		int state = 1;
		StringBuffer base64 = new StringBuffer();
		char [] buf = new char[4];
		int carry = 0;
		int ii = 0;

		// Each three bytes become four characters; carry holds the low bits of the previous byte
		// for the next character.
		for (i = 0; i < bin.length; i++) {

			int value = (bin[i]);

			// Maps a negative byte into 128..255 (for example, -1 becomes 255), so the shifts
			// below see an unsigned value.
			if (value < 0) value = ((value & 0x7F) + 0x80);

			switch (state) {

			case 1: {
				buf[0] = codes.charAt(value >>> 2);
				carry = value & 0x03;
				break;
			}

			case 2: {
				buf[1] = codes.charAt( (carry << 4) | (value >>> 4) );
				carry = value & 0x0F;
				break;
			}

			case 3: {
				buf[2] = codes.charAt( (carry << 2) | (value >>> 6) );
				buf[3] = codes.charAt(value & 0x3F);
				base64.append(buf);
				ii++;
				// A CRLF follows every 19 full groups, which is every 76 characters; decode skips
				// it as whitespace.
				if ((ii % 19) == 0) { base64.append("\r\n"); }
				break;
			}
			}

			state = (state < 3) ? state + 1 : 1;
		}

		// Leftover bytes are handled here. State 2 means one byte was left over, giving one more
		// character plus "=="; state 3 means two were left over, giving two more plus "=".
		switch (state) {

		case 1: {
			break;
		}

		case 2: {
			buf[1] = codes.charAt(carry << 4);
			buf[2] = buf[3] = '=';
			base64.append(buf);
			break;
		}

		case 3: {
			buf[2] = codes.charAt(carry << 2);
			buf[3] = '=';
			base64.append(buf);
			break;
		}
		}

		return base64.toString();
	}

	static public String encryptAes(String s, String sKey)
	{
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes(), "AES");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sKey.getBytes());
			// Signum 1 keeps the digest non-negative, so toString(16) has no sign.
			BigInteger bi = new BigInteger(1,md.digest());
			String hashtext = bi.toString(16);
			// Now we need to zero pad it if you actually want the full 32 chars.
			while(hashtext.length() < 32 ){
				hashtext = "0"+hashtext;
			}

			skeySpec = new SecretKeySpec(hashtext.getBytes(), "AES");
			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// The plaintext is encoded with the platform default charset, while decryptAes decodes
			// the result as UTF-8.
			byte[] encrypted = cipher.doFinal(s.getBytes());
			
			return encode(encrypted);
		} catch (Exception ex) {
			return ex.toString();
		}
	}
	
	/**
	 * Returns the same padded lowercase-hex MD5 used for key derivation, or an empty string only
	 * if MD5 is unavailable.
	 */
	static public String MD5(String input){
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(input.getBytes());
			BigInteger bi = new BigInteger(1,md.digest());
			String hashtext = bi.toString(16);
			// Now we need to zero pad it if you actually want the full 32 chars.
			while(hashtext.length() < 32 ){
				hashtext = "0"+hashtext;
			}
			return hashtext;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	static public String decryptAes(String input, String sKey){
		try {
			// trim drops surrounding whitespace. Any Base64, key or padding failure lands in the
			// catch and yields null.
			byte [] output = decode(input.trim());
			
			SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes(), "AES");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sKey.getBytes());
			BigInteger bi = new BigInteger(1,md.digest());
			String hashtext = bi.toString(16);
			// Now we need to zero pad it if you actually want the full 32 chars.
			while(hashtext.length() < 32 ){
				hashtext = "0"+hashtext;
			}

			skeySpec = new SecretKeySpec(hashtext.getBytes(), "AES");
			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] original = cipher.doFinal(output);
			return new String(original,"UTF8");
		} catch (Exception e) {
			return null;
		}
	}
}
