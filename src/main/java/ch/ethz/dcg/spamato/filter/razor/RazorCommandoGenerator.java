package ch.ethz.dcg.spamato.filter.razor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The requests of the Razor line protocol. A request is a line of key=value pairs joined by
 * '&amp;' (a= names the action); several go in a block from a line "-" to a line ".".
 *
 * <pre>
 * a=c&amp;e=[engine]&amp;s=[signature]          check a signature
 * a=l&amp;user=[user]                      log in; the server answers a challenge achal=[c]
 * a=l&amp;cr=[answer]                      the answer to the challenge
 * a=reg&amp;user=[user]&amp;pass=[password]    register
 * a=r|revoke&amp;e=[engine]&amp;s=[signature]  report or revoke a signature
 * a=rm|revokem&amp;len=[n], then the mail   report or revoke a whole mail
 * </pre>
 */
public class RazorCommandoGenerator {

	public static String getCheckSingleString(String hash, String engine) {
		// Engine and hash are inserted without URL encoding, unlike user and password.
		return "a=c&e=" + engine + "&s=" + hash;
	}

	public static String getMultiCheckString(String[] hashes, String[] engines) {
		StringBuilder block = new StringBuilder("-");
		// Pairs by index over hashes.length, so engines needs at least as many entries.
		for (int i = 0; i < hashes.length; i++)
			block.append('\n').append(getCheckSingleString(hashes[i], engines[i]));
		return block.append("\n.").toString();
	}

	/** The password is not sent: the server answers with a challenge for it. */
	public static String getLoginRequestString(String user, String password) {
		return "a=l&user=" + encode(user);
	}

	/** HMAC-SHA1 of the challenge, keyed with the password, in hex. */
	public static String calculateChallengeAnswer(String password, String challenge) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The UTF-8 password bytes form the key and the challenge is the message; any failure
			// becomes IllegalStateException.
			mac.init(new SecretKeySpec(password.getBytes("UTF-8"), "HmacSHA1"));
			return HexFormat.of().formatHex(mac.doFinal(challenge.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getChallengeAnswerString(String answer) {
		return "a=l&cr=" + answer;
	}

	public static String getRegisterString(String user, String password) {
		return "a=reg&user=" + encode(user) + "&pass=" + encode(password);
	}

	/** mode "r" reports the signatures, "revoke" revokes them. */
	public static String getNominateSigsString(String[] engines, String[] sigs, String mode) {
		StringBuilder block = new StringBuilder("-");
		for (int i = 0; i < sigs.length; i++)
			block.append("\na=").append(mode).append("&e=").append(engines[i]).append("&s=").append(sigs[i]);
		return block.append("\n.").toString();
	}

	public static String getReportFullMailActionString() {
		return "rm";
	}

	public static String getRevokeFullMailActionString() {
		return "revokem";
	}

	/**
	 * A block with the action and the mail, cut to bqs KB (all of it when bqs is 0); lines of the
	 * mail that start with '.' get another '.' in front, so none ends the block.
	 */
	public static StringBuffer getNominateFullMailMessage(String action, RazorMail mail, int bqs) {
		String text = mail.getOrigMail().toString();
		// Counts characters, not bytes: bqs 4 keeps the first 4096 characters.
		if (bqs > 0 && text.length() > bqs * 1024)
			text = text.substring(0, bqs * 1024);
		// len is the length of the cut text before dots are added and before line ends become
		// '\n'.
		StringBuffer block = new StringBuffer("-\na=" + action + "&len=" + text.length());
		// split drops trailing empty strings, so blank lines at the end are not sent.
		for (String line : text.split("\r?\n"))
			block.append('\n').append(line.startsWith(".") ? "." + line : line);
		return block.append("\n.");
	}

	private static String encode(String text) {
		try {
			// UTF-8 is always supported, so the catch only satisfies the checked exception.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
