package ch.ethz.dcg.spamato.factory.common.main;

import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.stats.ShortStatResult;

import java.util.Collection;

/**
 * This is the Spamato interface. All <code>Spamato</code> instances are
 * different classes implementing this interface. A call to
 * <code>SpamatoFactory.getInstance()</code> will return a Spamato instance.
 *
 */
public interface Spamato {

    /**
     * Returns a collection of all filters available.
     *
     * @return all available filters
     */
    public Collection<?> getFilters();

    /**
     * Request a mail for spam-filtering.
     *
     * @param mail
     *            Mail to be checked
     * @return True if message is spam, false if not
     */
    public boolean requestMessage(Mail mail);

    /**
     * This method will request a message again, because you consider the
     * result wrong.
     *
     * @param mail
     *            Mail to be checked
     * @return True if message is spam, false if not
     */
    public boolean rerequestMessage(Mail mail);

    /**
     * Report a message to be spam.
     */
    public void reportMessage(Mail mail);

    /**
     * Revoke a submitted report.
     *
     * @param mail
     *            the reported mail
     * @see #reportMessage(Mail)
     */
    public void revokeMessage(Mail mail);

    /**
     * Returns short statistics about the spam-filtering.
     *
     * @return Short statistics about spam-filtering.
     */
    public ShortStatResult getShortStatistics();

    /**
     * Sets the primary mail address of the current user. Useful in case a
     * client can't retrieve its mail address automatically.
     */
    public void setUserMailAddress(String validMailAddress);

    /**
     * Returns the primary mail address of the current user.
     *
     * @return Mail address of the current user
     */
    public String getUserMailAddress();

    /**
     * Returns an unique identifier for the current client.
     *
     * @return Unique identifier for the current client
     */
    public String getClientIdentifier();

    /**
     * Checks the named filter's state. Through SpamatoProxy, this and the two calls below run
     * under the factory's read lock.
     */
    public boolean isFilterEnabled(String filterName);

    /**
     * Turns the named filter off. Through SpamatoProxy it waits while another thread holds the
     * write lock.
     */
    public void disableFilter(String filterName);

    /**
     * Turns the named filter on. It is the counterpart of disableFilter and is locked the same
     * way.
     */
    public void enableFilter(String filterName);
}
