/*
 * Derives trust-list keys, as strings, from a mail or from plain text.
 */
package ch.ethz.dcg.spamato.trustlist;

import ch.ethz.dcg.spamato.factory.common.Mail;

public interface TrustKeyGenerator {
	
	public Iterable<String> getKeysFromMail(Mail mail);
	public Iterable<String> getKeysFromText(String text);
}
