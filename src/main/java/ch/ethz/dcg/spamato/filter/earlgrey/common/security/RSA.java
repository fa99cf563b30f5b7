package ch.ethz.dcg.spamato.filter.earlgrey.common.security;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Texts sent encrypted for an RSA key pair: "[AES key]:[IV]:[text]", each part Base64, the AES
 * key encrypted with the public key (RSA/ECB/PKCS1Padding), the text with the AES key
 * (AES/CBC/PKCS5Padding).
 */
public class RSA {

	/**
	 * The text encrypted for the key pair; null when it cannot be decrypted with its private key.
	 */
	public static String decode(String encoded, PrivateKey privateKey, PublicKey publicKey) {
		// Any failure returns null: a wrong private key, bad Base64, a bad padding, or fewer than
		// three parts.
		try {
			// Base64 contains no ':', so a well-formed text splits into exactly three parts.
			String[] parts = encoded.split(":");
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, privateKey);
			// The length of the decrypted key, 16, 24 or 32 bytes, selects AES-128, -192 or -256.
			byte[] key = rsa.doFinal(Base64.getDecoder().decode(parts[0]));
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Base64.getDecoder().decode(parts[1])));
			return new String(aes.doFinal(Base64.getDecoder().decode(parts[2])), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
