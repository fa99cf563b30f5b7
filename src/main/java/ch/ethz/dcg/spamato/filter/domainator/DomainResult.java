package ch.ethz.dcg.spamato.filter.domainator;

public interface DomainResult {

    /**
     * Marks an absent or rejected result. It is below every storable value, because setResult
     * keeps only values of zero or more.
     */
    public static final int RESULT_UNKNOWN = -1;

    public static final double RESULT_NEUTRAL = 0;

    public String getDomain();

    /**
     * Get a specific result for a domain identified by the passed
     * <code>key</code>.
     * 
     * @param key
     *        The key that identifies the result-value.
     * @return the result-value requested or
     *         <code>DomainResult.RESULT_UNKNOWN</code> if this
     *         result is not available.
     */
    public int getIntResult(String key);

    /**
     * Set a specific int result-value. The value will only be set if the
     * result-value equals or is greater than zero.
     * 
     * @param key
     *        The key identifying this result-value
     * @param result
     *        The result-value
     */
    public void setResult(final String key, final int result);
}
