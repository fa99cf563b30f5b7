/*
 * Matcher whose matches method returns true for every token, so nothing is excluded.
 */
package ch.ethz.dcg.spamato.filter.nubay;

import ch.ethz.dcg.spamato.filter.nubay.bayes.NuBayToken;

class DefaultDBTokenMatcher implements DBTokenMatcher {
    @Override
    public boolean matches(NuBayToken token){
        return true;
    }
}
