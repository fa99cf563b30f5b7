package ch.ethz.dcg.spamato.base.common.util;

import java.security.SecureRandom;

/**
 * String helpers of the filters.
 */
public class StringUtils {
	private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random letter or digit. */
	public static char getRandomChar() {
		return CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length()));
	}

	/** A string of the given length of random letters and digits, e.g. for a password. */
	public static String getRandomString(int length) {
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			text.append(getRandomChar());
		return text.toString();
	}
}
