/*
 * Spam filter that pulls the links out of a mail body, reduces them to distinct domains and scores
 * each domain by web search hit counts. For each domain it reuses a cached SearchResult or builds
 * one from seven searches, then adds up the scores of its analyzers. The first domain with a
 * positive sum marks the mail as spam. The aggressiveness setting lives in the plugin's default
 * configuration: SearchAnalyzer reads it back through getConfig, and it is copied onto every
 * scored result.
 */
package ch.ethz.dcg.spamato.filter.domainator;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.base.common.filter.AbstractSpamFilter;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.base.common.util.search.GoogleDomainSearch;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.Spamato;
import ch.ethz.dcg.spamato.filter.domainator.search.SearchAnalyzer;
import ch.ethz.dcg.spamato.filter.domainator.search.SearchResult;
import ch.ethz.dcg.spamato.filter.domainator.util.Cache;
import ch.ethz.dcg.spamato.filter.domainator.util.LimitedCache;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.DomainParserExtended;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.IDomainParser;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.IURLExtractor;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.URLExtract;
import ch.ethz.dcg.spamato.stats.server.search.IDomainSearcher;

import java.net.URL;
import java.util.Vector;

public class Domainator extends AbstractSpamFilter {

    /**
     * Passed to LimitedCache as its size limit for the SearchResults, which are keyed by domain.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * SearchAnalyzer multiplies the configured aggressiveness (0 to 1) by this. Even at 1, the ham
     * side keeps a relative weight of 0.1/0.9 against the spam side.
     */
    public static final double MAX_AGGRESSIVNESS = 0.9;

    /**
     * Configuration key for aggressiveness. It is also the property name on score results and the
     * form field name in DomainPageHandler.
     */
    public static final String AGGRESSIVNESS = "aggressivness";

    public interface ErrorStrings {
        public static final String NO_LINKS = "No links in mail";

        public static final String NO_RESULTS = "Search could not be performed, probably no network connection exists.";
    }

    private DomainAnalyzer[] analyzers = null;

    private IURLExtractor urlExtractor = null;

    private IDomainSearcher searcher = null;

    private IDomainParser urlParser = null;

    private Cache searchResultCache = null;

    /**
     * checkMail reads the searcher's counts by position, assuming this order: 0 quoted domain, 1
     * site, 2 www link, 3 related, 4 spam, 5 blacklist, 6 blacklist and spam.
     */
    private String[] searchPatterns = { "\"(domain)\"", "site:(domain)",
            "link:www.(domain)", "related:(domain)", "(domain)+spam",
            "(domain)+blacklist", "(domain)+blacklist+spam" };

    private Configuration config = null;
    

    private final Spamato spamato;

    public Domainator(PluginContext context, Spamato spamato) {
        super(context);
        this.spamato = spamato;
        this.config = context.getDefaultConfiguration();
        // The analyzer gets this filter so that it can read aggressiveness from the live
        // configuration on each analysis.
        this.analyzers = new DomainAnalyzer[] { new SearchAnalyzer(this) };
        this.urlExtractor = new URLExtract();
        this.urlParser = new DomainParserExtended();
        this.searcher = new GoogleDomainSearch(this.searchPatterns);
        this.searchResultCache = new LimitedCache(MAX_CACHE_SIZE);
         setDefaults();
    }

    private void setDefaults() {
        // Registers 0.5 as the default aggressiveness value.
        this.config.setDefault(AGGRESSIVNESS, "0.5");
    }

    public Configuration getConfig() {
        return config;
    }
    
    public FilterResult checkMail(final Mail mail, boolean isFirstCheck) {
        final Vector<URL> urls = this.urlExtractor.getURLs(mail.getBody());
        final Vector<String> domains = this.urlParser
                .getDistinctDomains(urls);

        // A mail with no domains gets UNKNOWN rather than a ham score. The reason is also stored
        // under the ERROR property.
        if (domains.size() == 0) {
            FilterResult filterResult = new FilterResult(
                this.getID(),
                this.getName(),
                FilterResult.ResultType.UNKNOWN,
                ErrorStrings.NO_LINKS);
            filterResult.addProperty(FilterResult.Properties.ERROR.getText(), ErrorStrings.NO_LINKS);
            return filterResult;

        }

        for (String domain : domains) {

            // Links to spamato.net or spamato.org, in any letter case, are skipped: they are never
            // searched or scored.
            if (!domain.equalsIgnoreCase("spamato.net") &&
                    !domain.equalsIgnoreCase("spamato.org")) {
                SearchResult searchResult = (SearchResult) this.searchResultCache.get(domain);

                if (searchResult == null) {
                    
                    int[] results = this.searcher.doSearch(domain);
                    // A failed search ends the whole check with ERROR, even if earlier domains
                    // were already scored. Nothing is cached for this domain, so it is searched
                    // again on the next mail.
                    if (results == null) {
                        // the search could not be performed, report an error
                        FilterResult filterResult = new FilterResult(
                                this.getID(),
                                this.getName(),
                                FilterResult.ResultType.ERROR,
                                ErrorStrings.NO_RESULTS);
                        filterResult.addProperty(FilterResult.Properties.ERROR.getText(), ErrorStrings.NO_RESULTS);
                        return filterResult;
                    }
                    
                    // Any negative count is dropped by setResult and later reads back as
                    // RESULT_UNKNOWN, which the analyzer scores as 0.
                    searchResult = new SearchResult(domain);
                    searchResult.setResult(SearchResult.Types.DOMAIN, results[0]);
                    searchResult.setResult(SearchResult.Types.SITE, results[1]);
                    searchResult.setResult(SearchResult.Types.WWW_LINK, results[2]);
                    searchResult.setResult(SearchResult.Types.RELATED, results[3]);
                    searchResult.setResult(SearchResult.Types.DOMAIN_SPAM, results[4]);
                    searchResult.setResult(SearchResult.Types.DOMAIN_BLACKLIST,
                            results[5]);
                    searchResult.setResult(SearchResult.Types.DOMAIN_SPAM_BLACKLIST,
                            results[6]);

                    // Added to the cache only after all seven counts arrived.
                    this.searchResultCache.add(domain, searchResult);
                }

                // Each analyzer returns a value from -1 to 1. With the single SearchAnalyzer built
                // in the constructor, the sum stays in that range.
                double score = 0;
                for (int i = 0; i < analyzers.length; i++) {
                    score += analyzers[i].analyzeDomain(searchResult);
                }
                // One domain scoring above 0 makes the whole mail spam (1.0) and stops the loop.
                // Negative scores from other domains never offset it.
                if (score > 0.0) {
                    final FilterResult result = new FilterResult(this.getID(), this.getName(), 1.0);
                    result.addProperty(AGGRESSIVNESS, this.config.get(AGGRESSIVNESS));
                    
                    return result;
                }
            }
        }

        // Reached when no domain scored above 0, including when every domain was skipped.
        final FilterResult result = new FilterResult(this.getID(), this.getName(), 0.0);
        result.addProperty(AGGRESSIVNESS, this.config.get(AGGRESSIVNESS));
        
        return result;
    }
}
