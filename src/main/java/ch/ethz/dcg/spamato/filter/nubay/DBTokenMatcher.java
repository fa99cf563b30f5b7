/*
 * Contract for deciding whether a single Bayesian token is accepted by a matcher.
 */
package ch.ethz.dcg.spamato.filter.nubay;

import ch.ethz.dcg.spamato.filter.nubay.bayes.NuBayToken;

interface DBTokenMatcher {
    boolean matches(NuBayToken token);
}
