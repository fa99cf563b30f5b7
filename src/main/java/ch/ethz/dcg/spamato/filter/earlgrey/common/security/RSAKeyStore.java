/*
 * Loads an RSA key pair from a Properties stream and writes one back, using the entries "private"
 * and "public" as encoded by KeyUtil; the getters return the two halves.
 */
package ch.ethz.dcg.spamato.filter.earlgrey.common.security;

import ch.ethz.dcg.spamato.base.common.util.security.KeyUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

/**
 * A key pair kept in a stream: the properties "private" and "public", encoded as KeyUtil does.
 */
public class RSAKeyStore {
	private final KeyPair keyPair;

	public RSAKeyStore(InputStream in) throws IOException {
		Properties keys = new Properties();
		keys.load(in);
		try {
			// Any exception while decoding, such as one caused by a missing entry, is rethrown as
			// an IOException.
			keyPair = KeyUtil.decodeKeyPair(keys.getProperty("private"), keys.getProperty("public"));
		} catch (Exception e) {
			throw new IOException("The key store holds no key pair.", e);
		}
		// A null pair is rejected here, so the getters never see a null keyPair.
		if (keyPair == null)
			throw new IOException("The key store holds no key pair.");
	}

	public PrivateKey getPrivateKey() {
		return keyPair.getPrivate();
	}

	public PublicKey getPublicKey() {
		return keyPair.getPublic();
	}

	public static void write(KeyPair keyPair, OutputStream out) throws IOException {
		String[] encoded = KeyUtil.encodeKeyPair(keyPair);
		Properties keys = new Properties();
		// Index 0 is taken as the private key and index 1 as the public key, the same order the
		// constructor decodes them in.
		keys.setProperty("private", encoded[0]);
		keys.setProperty("public", encoded[1]);
		keys.store(out, "temporary key pair");
	}
}
