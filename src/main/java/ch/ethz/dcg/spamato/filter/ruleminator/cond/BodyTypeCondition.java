package ch.ethz.dcg.spamato.filter.ruleminator.cond;

import ch.ethz.dcg.spamato.factory.common.Mail;

/**
 * Matches mails whose body is HTML, or plain text.
 */
public class BodyTypeCondition extends Condition {
	protected boolean html;

	public BodyTypeCondition(boolean html) {
		this.html = html;
	}

	public boolean isHtml() {
		return html;
	}

	public boolean matches(Mail mail) {
		// true matches HTML-encoded mails only; false matches all other mails.
		return mail.isHTMLEncoding() == html;
	}
}
