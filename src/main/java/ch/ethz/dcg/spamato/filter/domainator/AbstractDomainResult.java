/*
 * Holds named integer results for one domain in a map. A value is stored only when it is zero or
 * more, and a missing key reads back as RESULT_UNKNOWN (-1), so callers can treat -1 as absent.
 */
package ch.ethz.dcg.spamato.filter.domainator;

import java.util.HashMap;

public class AbstractDomainResult implements DomainResult {
    
    protected String domain = null;
    
    protected HashMap<String, Integer> results = null;
    
    public AbstractDomainResult(String domain) {
        this.domain = domain;
        init();
    }
    
    private void init() {
        this.results = new HashMap<String, Integer>();
    }
    
    public int getIntResult(final String key) {
        // When the key is missing, get returns null and intValue throws; the catch turns that into
        // RESULT_UNKNOWN.
        try {
            return this.results.get(key).intValue();
        } catch (final Exception e) {
            return DomainResult.RESULT_UNKNOWN;
        }
    }

    public void setResult(final String key, final int result) {
        // Negative values, including RESULT_UNKNOWN itself, are dropped, so every stored value is
        // at least 0.
        if (result >= 0) {
            this.results.put(key, new Integer(result));
        }
    }

    public String getDomain() {
        return this.domain;
    }

    public String toString() {
        String res = this.domain + "\n";
        for (String key : this.results.keySet()) {
            final Integer value = this.results.get(key);
            res += "\t" + key + ": " + value + "\n";
        }
        return res;
    }
}
