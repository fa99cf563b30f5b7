package ch.ethz.dcg.spamato.base.common.util.security;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA key pairs in their stored form: the private key (PKCS#8) and the public key (X.509), each
 * Base64 encoded.
 */
public class KeyUtil {

	/** The key pair of the two encoded keys; null when either is missing. */
	public static KeyPair decodeKeyPair(String encodedPrivateKey, String encodedPublicKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Null and empty count alike as missing, so the two empty strings encodeKeyPair writes for
		// no key pair decode back to null.
		if (encodedPrivateKey == null || encodedPublicKey == null || encodedPrivateKey.isEmpty() || encodedPublicKey.isEmpty())
			return null;
		try {
			KeyFactory factory = KeyFactory.getInstance("RSA");
			return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedPublicKey))),
					factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encodedPrivateKey))));
		} catch (IllegalArgumentException e) {
			// Base64 decoding reports bad input as an unchecked IllegalArgumentException, so it is
			// wrapped in the checked key exception callers already handle.
			throw new InvalidKeySpecException("The keys are not Base64.", e);
		}
	}

	/** {private key, public key} encoded; two empty strings for no key pair. */
	public static String[] encodeKeyPair(KeyPair keyPair) {
		if (keyPair == null)
			return new String[] {"", ""};
		// Private key first, then public key, the same order decodeKeyPair takes its arguments.
		return new String[] {Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()),
				Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded())};
	}
}
