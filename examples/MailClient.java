/*
 * Drives the Spamato API the way a mail client would. It gets a Spamato from the factory, sets the
 * user address and lists the filters. It then checks each mail file named after the third
 * argument: a mail judged spam is reported, any other is checked again and then revoked.
 * Afterwards it turns each filter off and back on, prints the short statistics, waits for Enter
 * and disposes the factory. read() builds each Mail from a raw file.
 */
import ch.ethz.dcg.spamato.base.common.filter.AbstractSpamFilter;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.Spamato;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;

import java.io.File;
import java.nio.file.Files;

/**
 * Does a mail client's part: starts Spamato on a profile, reads RFC 822 mail files into Mail
 * objects and calls the Spamato API with them, printing what comes back. The program runs on
 * (with its web configuration) until Enter is pressed.
 *
 * Usage: MailClient <profile dir> <default plugins dir> <user address> <mail file>...
 */
public class MailClient {
	public static void main(String[] args) throws Exception {
		SpamatoFactory factory = new SpamatoFactory(args[0], args[1], "s4x_0.99");
		Spamato spamato = factory.getInstance();

		// The address is set before any mail is checked because SpamatoCore sends statistics only
		// when an address is known, and it also hands the address to every filter.
		spamato.setUserMailAddress(args[2]);
		System.out.println("user address: " + spamato.getUserMailAddress());
		System.out.println("client id: " + spamato.getClientIdentifier());
		// getFilters() returns a Collection<?>, so each element is cast to AbstractSpamFilter here
		// and in name().
		for (Object filter : spamato.getFilters()) {
			System.out.println("filter: " + name(filter) + " (" + ((AbstractSpamFilter) filter).getID() + "), enabled: "
					+ spamato.isFilterEnabled(name(filter)));
		}

		// Mail files start at index 3; with only three arguments no mail is checked.
		for (int i = 3; i < args.length; i++) {
			Mail mail = read(new File(args[i]));
			boolean spam = spamato.requestMessage(mail);
			System.out.println(args[i] + ": " + (spam ? "spam" : "no spam"));
			if (spam) {
				spamato.reportMessage(mail);
				System.out.println(args[i] + ": reported");
			} else {
				// rerequestMessage() checks with firstCheck false, so SpamatoCore does not count
				// this check in the statistics.
				System.out.println(args[i] + " checked again: " + (spamato.rerequestMessage(mail) ? "spam" : "no spam"));
				spamato.revokeMessage(mail);
				System.out.println(args[i] + ": revoked");
			}
		}

		// Each filter ends up enabled, whatever its state was before, and each change is saved to
		// the configuration.
		for (Object filter : spamato.getFilters()) {
			spamato.disableFilter(name(filter));
			System.out.println("disabled " + name(filter) + ", enabled: " + spamato.isFilterEnabled(name(filter)));
			spamato.enableFilter(name(filter));
			System.out.println("enabled " + name(filter) + ", enabled: " + spamato.isFilterEnabled(name(filter)));
		}

		System.out.println("checked: " + spamato.getShortStatistics().getChecked()
				+ ", spam: " + spamato.getShortStatistics().getSpam()
				+ ", reported: " + spamato.getShortStatistics().getReported());
		System.out.println("The web configuration is at http://127.0.0.1:"
				+ factory.getContainer().getHandler("webconfig").getPluginContext().getDefaultConfiguration().get("port")
				+ "/ until you press Enter.");
		System.in.read();
		factory.dispose(true);
	}

	private static String name(Object filter) {
		return ((AbstractSpamFilter) filter).getName();
	}

	/** Reads a mail file: the header up to the first empty line, then the body. */
	static Mail read(File file) throws Exception {
		// ISO-8859-1 maps every byte to one char, so any file decodes. Turning CRLF into LF lets a
		// single "\n\n" search find the blank line.
		String source = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").replace("\r\n", "\n");
		// For "From: a\n\nHi", end is 7, so the header is "From: a" and the body starts at 9 with
		// "Hi". Without a blank line, the whole file is the header and the body is empty.
		int end = source.indexOf("\n\n");
		String header = (end < 0 ? source : source.substring(0, end));
		Mail mail = new Mail();
		mail.setID(file.getName());
		mail.setHeader(header);
		mail.setBody(end < 0 ? "" : source.substring(end + 2));
		mail.setSourceCode(source);
		mail.setEncoding("text/plain");
		// Folded lines (a newline followed by spaces or tabs) are joined with one space, so a
		// wrapped Subject becomes one field. If a field name appears twice, the later value wins.
		// A Message-ID replaces the file-name ID, and a Content-Type replaces the default
		// encoding.
		for (String field : header.replaceAll("\n[ \t]+", " ").split("\n")) {
			int colon = field.indexOf(':');
			if (colon < 0)
				continue;
			// The name is lowercased so "SUBJECT" and "Subject" match alike.
			String name = field.substring(0, colon).trim().toLowerCase(), value = field.substring(colon + 1).trim();
			if (name.equals("from"))
				mail.setFrom(value);
			else if (name.equals("to"))
				mail.setTo(value);
			else if (name.equals("subject"))
				mail.setSubject(value);
			else if (name.equals("date"))
				mail.setSentOn(value);
			else if (name.equals("message-id"))
				mail.setID(value);
			else if (name.equals("content-type"))
				mail.setEncoding(value);
		}
		return mail;
	}
}
