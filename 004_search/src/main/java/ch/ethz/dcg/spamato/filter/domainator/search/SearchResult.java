/*
 * Holds per-domain hit counts keyed by search type, stamped with the creation time, and derives
 * the spam, blacklist and spam+blacklist counts as ratios of the plain domain count. Counts go in
 * through setResult and come out through getResult, which reports RESULT_UNKNOWN for any type
 * never set. The ratio methods and toString are built on getResult.
 */
package ch.ethz.dcg.spamato.filter.domainator.search;

import java.util.HashMap;

public class SearchResult {

	private String domain;
	/**
	 * Milliseconds since the epoch, taken in the constructor and never changed afterwards.
	 */
	private long updateTime;

	public enum SearchType {
		DOMAIN("domain"), WWW_LINK("link"), RELATED("related"), SITE("site"), DOMAIN_SPAM("domain (spam)"), DOMAIN_BLACKLIST("domain (bl)"), DOMAIN_SPAM_BLACKLIST(
				"domain (spam+bl)");

		/**
		 * Display label for the search type; toString does not use it.
		 */
		String niceName;

		private SearchType(String n) {
			niceName = n;
		}

		public String getNiceName() {
			return niceName;
		}
	};

	/**
	 * Holds only non-negative counts; a missing key means the count is unknown.
	 */
	protected HashMap<SearchType, Integer> results = new HashMap<SearchType, Integer>();

	public static final int RESULT_UNKNOWN = -1;

	public SearchResult(String domain) {
		this.domain = domain;

		updateTime = System.currentTimeMillis();
	}

	public String getDomain() {
		return domain;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	/**
	 * 
	 * @param type
	 * @param result
	 *            RESULT_UNKNOWN for no result
	 */
	public void setResult(SearchType type, int result) {
		// Negative values, including RESULT_UNKNOWN, are ignored, so an earlier stored count for
		// that type stays in place rather than being cleared.
		if (result >= 0)
			results.put(type, new Integer(result));
	}

	public int getResult(SearchType type) {
		Integer result = results.get(type);
		return (result != null) ? result.intValue() : RESULT_UNKNOWN;
	}

	public double getDomainSpamRelation() {
		int domain = getResult(SearchType.DOMAIN);
		int spam = getResult(SearchType.DOMAIN_SPAM);

		return getRatio(spam, domain);
	}

	public double getDomainBlacklistRelation() {
		int domain = getResult(SearchType.DOMAIN);
		int blacklist = getResult(SearchType.DOMAIN_BLACKLIST);

		return getRatio(blacklist, domain);
	}

	public double getDomainSpamBlacklistRelation() {
		int domain = getResult(SearchType.DOMAIN);
		int spam_blacklist = getResult(SearchType.DOMAIN_SPAM_BLACKLIST);

		return getRatio(spam_blacklist, domain);
	}

	private double getRatio(int numerator, int denominator) {
		// Example: spam 5 and domain 20 gives 0.25. Either count unknown, or a domain count of
		// zero, gives -1.0, which callers cannot tell apart.
		if (numerator == RESULT_UNKNOWN || denominator == RESULT_UNKNOWN)
			return RESULT_UNKNOWN;
		else {
			if (denominator == 0)
				return RESULT_UNKNOWN;
			else
				return (double) numerator / (double) denominator;
		}
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();

		buffer.append(String.format("*Domain: %1$s\n", domain));

		buffer.append(String.format("domain: %1$d\n",
				getResult(SearchType.DOMAIN)));
		buffer.append(String.format("link: %1$d\n",
				getResult(SearchType.WWW_LINK)));
		buffer.append(String.format("related: %1$d\n",
				getResult(SearchType.RELATED)));
		buffer.append(String.format("site: %1$d\n",
				getResult(SearchType.SITE)));
		buffer.append(String.format("spam: %1$d\n",
				getResult(SearchType.DOMAIN_SPAM)));
		buffer.append(String.format("blacklist: %1$d\n",
				getResult(SearchType.DOMAIN_BLACKLIST)));
		buffer.append(String.format("spam_blacklist: %1$d\n",
				getResult(SearchType.DOMAIN_SPAM_BLACKLIST)));

		int domain = getResult(SearchType.DOMAIN);
		int spam = getResult(SearchType.DOMAIN_SPAM);
		int blacklist = getResult(SearchType.DOMAIN_BLACKLIST);
		int spam_blacklist = getResult(SearchType.DOMAIN_SPAM_BLACKLIST);

		// Unknown ratios print as -1.000000 through %f, while unknown counts above print as -1.
		buffer.append(String.format("spam': %1$f\n", getRatio(spam, domain)));
		buffer.append(String.format("blacklist': %1$f\n",
				getRatio(blacklist, domain)));
		buffer.append(String.format("spam_blacklist': %1$f\n",
				getRatio(spam_blacklist, domain)));

		return buffer.toString();
	}

}
