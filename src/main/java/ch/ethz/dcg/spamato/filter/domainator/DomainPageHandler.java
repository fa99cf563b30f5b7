/*
 * Web configuration page for the aggressiveness setting. It edits the filter's configuration
 * through a CommitableConfiguration wrapper, which getConfig hands out for any name. save keeps
 * the edit only when the value is a number between 0 and 1.
 */
package ch.ethz.dcg.spamato.filter.domainator;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.plugin.config.CommitableConfiguration;
import ch.ethz.dcg.spamato.webconfig.AbstractPageHandler;
import ch.ethz.dcg.spamato.webconfig.HtmlWriter;

import java.util.Hashtable;

public class DomainPageHandler extends AbstractPageHandler {

    private CommitableConfiguration config = null;

    public DomainPageHandler(PluginContext pluginContext, Configuration config) {
        super(pluginContext);
        this.config = new CommitableConfiguration(config);
    }

    public void renderPage(final String page,
            final Hashtable<String, String> parameters, final HtmlWriter writer) {
        writer.startPanel();
        writer.write("<p><b>Aggressivness</b></p>");
        writer.write("<table><tr><td>");
        // The field name comes from the same AGGRESSIVNESS key that Domainator and SearchAnalyzer
        // read, so the edited value lands under that key.
        writer.addTextField(writer.getPropertyName(Domainator.AGGRESSIVNESS),
                this.config.get(Domainator.AGGRESSIVNESS), "4");
        writer
                .write("</td><td>Enter a value between 0 and 1 to set the level of aggressivness. The closer to 1, the more aggressiv and the more domains, and hence emails, will be suspected to be spam and vice versa.</td></tr></table>");
        writer.endPanel();
    }

    public Configuration getConfig(String name) {
        return this.config;
    }

    public void save() {
        try {
            final double aggr = Double.parseDouble(this.config
                    .get(Domainator.AGGRESSIVNESS));
            // Both bounds are inclusive. Out-of-range values and non-numeric text (caught below)
            // are aborted rather than committed, so the stored value stays parseable for
            // SearchAnalyzer.getAggressivness.
            if (aggr >= 0 && aggr <= 1) {
                config.commit();
            } else {
                config.abort();
            }
        } catch (final NumberFormatException e) {
            this.config.abort();
        }
    }

    public void abort() {
        this.config.abort();
    }
}
