package ch.ethz.dcg.spamato.stats.server;

import ch.ethz.dcg.spamato.stats.server.process.LogError;

import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Helpers of the statistics handlers.
 */
public class Tools {

	/**
	 * The id the tables hold for a user: the MD5 of the mail address in lower case hex, as the
	 * MD5() of the database gives it.
	 */
	public static String getUserIDFromEmail(String email) throws LogError {
		try {
			// The result is always 32 hex characters from the 16-byte digest. The address is
			// hashed as given, so addresses that differ only in case get different ids. A null
			// address ends up as a LogError.
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(email.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new LogError("no user id for " + email, e);
		}
	}
}
