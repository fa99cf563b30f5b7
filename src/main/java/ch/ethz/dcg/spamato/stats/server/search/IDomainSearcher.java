/*
 * Contract for searching a text with a settable pattern array, returning an int array.
 */
package ch.ethz.dcg.spamato.stats.server.search;

public interface IDomainSearcher {
	public static final int NO_RESULT = -1;
	
	public String[] getSearchPatterns();
	public void setSearchPatterns(String[] searchPatterns);
	
	public int[] doSearch(String text);
}
