/*
 * Stores the seven search hit counts for one domain under the Types keys. It derives three ratios
 * of the spam, blacklist and blacklist-plus-spam counts to the plain domain count. SearchAnalyzer
 * feeds these ratios to its first three curves.
 */
package ch.ethz.dcg.spamato.filter.domainator.search;

import ch.ethz.dcg.spamato.filter.domainator.AbstractDomainResult;
import ch.ethz.dcg.spamato.filter.domainator.DomainResult;

public class SearchResult extends AbstractDomainResult {
    
    public interface Types {
        public static final String DOMAIN = "domain";

        public static final String WWW_LINK = "www_link";

        public static final String RELATED = "related";
        
        public static final String SITE = "site";
        
        public static final String DOMAIN_SPAM = "domain_spam";
        
        public static final String DOMAIN_BLACKLIST = "domain_blacklist";
        
        public static final String DOMAIN_SPAM_BLACKLIST = "domain_spam_blacklist";
    }
    
    public SearchResult(final String domain) {
        super(domain);
    }

    public double getDomainSpamRelation() {
        final int domainRes = getIntResult(Types.DOMAIN);
        final int domainSpamRes = getIntResult(Types.DOMAIN_SPAM);

        return this.getRelation(domainSpamRes, domainRes);
    }
    
    public double getDomainBlacklistRelation() {
        final int domainRes = getIntResult(Types.DOMAIN);
        final int domainBlRes = getIntResult(Types.DOMAIN_BLACKLIST);
        
        return this.getRelation(domainBlRes, domainRes);
    }
    
    public double getDomainSpamBlacklistRelation() {
        final int domainRes = getIntResult(Types.DOMAIN);
        final int domainSpamBlRes = getIntResult(Types.DOMAIN_SPAM_BLACKLIST);
        
        return this.getRelation(domainSpamBlRes, domainRes);
    }
    
    /**
     * Returns RESULT_UNKNOWN (-1) when either count is missing or the domain count is 0, and
     * Data.getScore scores -1 as nothing. Example: 30 spam hits over 600 domain hits give 0.05.
     */
    private double getRelation(int numerator, int denominator) {
        if (numerator != DomainResult.RESULT_UNKNOWN &&
                denominator != DomainResult.RESULT_UNKNOWN &&
                denominator != 0) {
            return (double)numerator / (double)denominator;
        }
        else { return DomainResult.RESULT_UNKNOWN; }
    }
    
    /**
     * Appends the three derived ratios to the raw counts; an unknown ratio prints as -1.0.
     */
    public String toString() {
        String res = super.toString();
        res += "\tspam_verh: " + this.getDomainSpamRelation() + "\n";
        res += "\tblacklist_verh: " + this.getDomainBlacklistRelation() + "\n";
        res += "\tspam_bl_verh: " + this.getDomainSpamBlacklistRelation() + "\n";
        
        return res;
    }
}
