/*
 * Turns the Base64 key into an RSA public key, then checks the Base64 signature over the UTF-8
 * bytes of the signed data with SHA1withRSA. A bad key is raised as an IOException, while a bad or
 * mismatched signature only yields false.
 */
package GarleNo.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature: an RSA/SHA1 signature (Base64) of the purchase JSON, against the
 * app's public key (Base64 of its X.509 encoding).
 */
public class Security {

	/**
	 * @return true only when the signature is the key's signature of signedData; false when any is
	 *         empty or the signature does not verify
	 * @throws IOException when the key is not a Base64 X.509 RSA public key
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		PublicKey key;
		try {
			// Base64.decode throws IllegalArgumentException on malformed input, which is why that
			// exception is caught beside the key errors.
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
		} catch (GeneralSecurityException e) {
			throw new IOException("Invalid public key: " + e);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid public key: " + e);
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// Fixed to UTF-8 so the bytes match those that were signed.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			// Reached when the signature is not valid Base64.
			return false;
		}
	}
}
