package ch.ethz.dcg.spamato.base.common.util.mail;

import ch.ethz.dcg.spamato.base.common.util.Dialogs;

import java.awt.GraphicsEnvironment;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Asks the user for a mail address until a valid one is given, in a Swing dialog or on the
 * console where there is no screen.
 */
public class MailAddressChecker {
	private static final Pattern ADDRESS = Pattern.compile("[^@\\s<>]+@[^@\\s<>]+\\.[^@\\s<>.]+");

	/**
	 * The address the user gave; null (after the cancel message) when the user gave none.
	 */
	public static String askForCorrectEMailAddress(String title, String message, String invalidTitle, String invalidMessage,
			String cancelTitle, String cancelMessage) {
		while (true) {
			String address = ask(title, message);
			// Cancel (null) and a blank answer both end the asking.
			if (address == null || address.trim().isEmpty()) {
				Dialogs.showInformationDialog(cancelTitle, cancelMessage);
				return null;
			}
			// The trimmed address is checked and returned.
			if (ADDRESS.matcher(address.trim()).matches())
				return address.trim();
			// The bad address is shown after the message, then the user is asked again.
			Dialogs.showErrorDialog(invalidTitle, invalidMessage + address);
		}
	}

	private static String ask(String title, String message) {
		if (!GraphicsEnvironment.isHeadless())
			return JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
		return Dialogs.ask("[" + title + "]\n" + message + "> ");
	}
}
