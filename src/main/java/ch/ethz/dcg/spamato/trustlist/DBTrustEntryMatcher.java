/*
 * Predicate deciding whether an entry read from a row is kept.
 */
package ch.ethz.dcg.spamato.trustlist;

interface DBTrustEntryMatcher {

	boolean matches(TrustEntry entry);
}
