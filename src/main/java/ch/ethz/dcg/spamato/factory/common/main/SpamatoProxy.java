/*
 * Forwards every Spamato call to the first Spamato implementation found in a plugin container,
 * each call holding the read side of a lock shared with SpamatoFactory. The delegate is looked up
 * anew on each call rather than cached, so each call uses whatever the container holds at that
 * moment. Many calls may run at once, while a holder of the write side of the same lock keeps all
 * of them out.
 */
package ch.ethz.dcg.spamato.factory.common.main;

import ch.ethz.dcg.plugin.PluginContainer;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.stats.ShortStatResult;

import java.util.Collection;
import java.util.concurrent.locks.ReadWriteLock;

public class SpamatoProxy implements Spamato {

    /**
     * The same lock object that SpamatoFactory creates and exposes through getUpdateLock; only its
     * read side is taken here.
     */
    private final ReadWriteLock lock;
    private final PluginContainer container;

    public SpamatoProxy(final ReadWriteLock updateLock, final PluginContainer container){
        this.lock = updateLock;
        this.container = container;
    }

    /**
     * Finds the delegate by the Spamato interface type and casts it; it is only called inside a
     * read-locked section, so the lookup and the delegated call that follows happen within one
     * locked span.
     */
    private Spamato getInstance() {
        return (Spamato) container.findFirst(Spamato.class);
    }

    @Override
    public Collection<?> getFilters() {
        // The lock is taken before the try, so finally only unlocks a lock that was actually
        // acquired; every method below repeats this pattern.
        lock.readLock().lock();
        try {
            return getInstance().getFilters();
        }finally {
            // Unlocking in finally keeps an exception from the delegate from leaving the read lock
            // held, which would block any write-lock request indefinitely.
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean requestMessage(final Mail mail) {
        lock.readLock().lock();
        try {
            return getInstance().requestMessage(mail);
        }finally {
            lock.readLock().unlock();
        }

    }

    @Override
    public boolean rerequestMessage(final Mail mail) {
        lock.readLock().lock();
        try {
            return getInstance().rerequestMessage(mail);
        }finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void reportMessage(final Mail mail) {
        lock.readLock().lock();
        try {
            getInstance().reportMessage(mail);
        }finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void revokeMessage(final Mail mail) {
        lock.readLock().lock();
        try {
            getInstance().revokeMessage(mail);
        }finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ShortStatResult getShortStatistics() {
        lock.readLock().lock();
        try {
            return getInstance().getShortStatistics();
        }finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void setUserMailAddress(final String validMailAddress) {
        // Even this setter takes only the read lock, so concurrent setters are not serialized
        // here; the delegate's own state is left to the delegate.
        lock.readLock().lock();
        try {
            getInstance().setUserMailAddress(validMailAddress);
        }finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public String getUserMailAddress() {
        lock.readLock().lock();
        try {
            return getInstance().getUserMailAddress();
        }finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public String getClientIdentifier() {
        lock.readLock().lock();
        try {
            return getInstance().getClientIdentifier();
        }finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean isFilterEnabled(final String filterName) {
        lock.readLock().lock();
        try {
            return getInstance().isFilterEnabled(filterName);
        }finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void disableFilter(final String filterName) {
        lock.readLock().lock();
        try {
            getInstance().disableFilter(filterName);
        }finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void enableFilter(final String filterName) {
        lock.readLock().lock();
        try {
            getInstance().enableFilter(filterName);
        }finally {
            lock.readLock().unlock();
        }
    }

}
