package ch.ethz.dcg.spamato.base.common.util;

import java.awt.GraphicsEnvironment;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Messages and questions to the user: Swing dialogs, or the console where there is no screen.
 */
public class Dialogs {

	public static void showInformationDialog(String title, String message) {
		show(title, message, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showErrorDialog(String title, String message) {
		show(title, message, JOptionPane.ERROR_MESSAGE);
	}

	private static void show(String title, String message, int type) {
		// Without a screen a dialog cannot open, so the message goes to the console.
		if (GraphicsEnvironment.isHeadless())
			System.out.println("[" + title + "]\n" + message);
		else
			JOptionPane.showMessageDialog(null, message, title, type);
	}

	/**
	 * Whether the user chose the yes answer; on the console, answering "y" chooses it.
	 */
	public static boolean showYesNoDialog(String title, String message, String yesText, String noText) {
		if (!GraphicsEnvironment.isHeadless()) {
			Object[] options = {yesText, noText};
			// Closing the dialog counts as the no answer.
			return JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					options, options[0]) == JOptionPane.YES_OPTION;
		}
		String answer = ask("[" + title + "]\n" + message + "\n y: " + yesText + "\n n: " + noText + "\n> ");
		// Only "y" in any case, spaces around it ignored, means yes; the end of the input means
		// no.
		return answer != null && answer.trim().equalsIgnoreCase("y");
	}

	/**
	 * A line typed on the console after the prompt; null at the end of the input.
	 */
	public static String ask(String prompt) {
		System.out.print(prompt);
		System.out.flush();
		StringBuilder line = new StringBuilder();
		try {
			// Reads byte by byte and makes each byte one char, so a byte above 127 is not decoded
			// as a multi-byte character.
			for (int c = System.in.read(); c != '\n'; c = System.in.read()) {
				// At the end of the input a partial line is still returned; only an empty one
				// gives null.
				if (c < 0)
					return (line.length() == 0 ? null : line.toString());
				// Drops the carriage return of a CRLF line end.
				if (c != '\r')
					line.append((char) c);
			}
		} catch (IOException e) {
			// A read failure counts as the end of the input.
			return null;
		}
		return line.toString();
	}
}
