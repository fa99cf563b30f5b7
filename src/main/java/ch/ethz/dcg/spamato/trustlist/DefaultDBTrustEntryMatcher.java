/*
 * Matcher that keeps every entry, so no row read with it is dropped.
 */
package ch.ethz.dcg.spamato.trustlist;

class DefaultDBTrustEntryMatcher implements DBTrustEntryMatcher {

	public boolean matches(TrustEntry entry) {
		return true;
	}
}
