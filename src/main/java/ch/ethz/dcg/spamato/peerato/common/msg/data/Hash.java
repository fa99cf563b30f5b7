/*
 * Identifies a shared file by the SHA-1 digest of its bytes in hex, and compares and hashes by
 * that string alone, so two ids made from the same content are equal.
 */
package ch.ethz.dcg.spamato.peerato.common.msg.data;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The id of a shared file: the SHA-1 of its content, in hex.
 */
public class Hash implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String value;

	public Hash(String value) {
		// Lower case makes "AB" and "ab" the same id, matching the lower case hex that fromFile
		// produces.
		this.value = value.toLowerCase();
	}

	public static Hash fromFile(File file) throws IOException {
		try {
			return new Hash(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	public boolean equals(Object other) {
		return other instanceof Hash && ((Hash) other).value.equals(value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
