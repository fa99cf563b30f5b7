package ch.ethz.dcg.spamato.base.common.util;

import java.security.SecureRandom;

/**
 * String helpers of the filters.
 */
public class StringUtils {
	private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * SecureRandom, since the strings may serve as passwords.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random letter or digit. */
	public static char getRandomChar() {
		return CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length()));
	}

	/**
	 * The value of a snippet in a text, e.g. a mail body: what stands between the lines
	 * "-----BEGIN [name]-----" and "-----END [name]-----", without white space; null when the
	 * text holds no such snippet.
	 */
	public static String snippletParse(String text, String name) {
		if (text == null)
			return null;
		int begin = text.indexOf("-----BEGIN " + name + "-----");
		int end = text.indexOf("-----END " + name + "-----");
		// Null when either marker is missing or END stands before BEGIN; both are searched from
		// the start of the text.
		if (begin < 0 || end < begin)
			return null;
		// 16 is the length of "-----BEGIN " (11) plus "-----" (5); for name "KEY" this skips the
		// 19 chars of "-----BEGIN KEY-----".
		return text.substring(begin + name.length() + 16, end).replaceAll("\\s+", "");
	}

	/** A string of the given length of random letters and digits, e.g. for a password. */
	public static String getRandomString(int length) {
		// Length 0 gives "".
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			text.append(getRandomChar());
		return text.toString();
	}
}
