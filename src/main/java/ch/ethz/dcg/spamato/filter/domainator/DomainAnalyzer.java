package ch.ethz.dcg.spamato.filter.domainator;

/**
 * Turns a DomainResult into a spam score. Domainator sums the scores of all its analyzers and
 * flags the mail when the sum is above zero.
 */
public interface DomainAnalyzer {

    /**
     * Calculates a "spam-score" (between -1 and 1) that represents the degree
     * of spam-possibility of a given domain. The higher the value and the
     * closer it is to 1, the higher is the possibility that the domain is used
     * by a spammer. The other way round, a value lower than 0 means that the
     * domain will be judged genuine and, the closer the value is to -1, the
     * more genuine will that domain be for the analyzer.
     * 
     * @param domainRes
     *        The domain-specific result-object.
     * @return The spam-score, ranging from -1 to 1.
     */
    public double analyzeDomain(DomainResult domainRes);

}
