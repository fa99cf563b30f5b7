package ch.ethz.dcg.spamato.filter.earlgrey.client;

import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.thread.AbstractTask;

/**
 * Queued by revokeMail. Registration and disabled checks happen in revokeMailNow when the task
 * runs.
 */
class RevokeTask extends AbstractTask {

    /**
     * Set once by the constructor and read when the task runs.
     */
    EarlgreyClient earlgrey;
    Mail mail;

    public RevokeTask(EarlgreyClient earlgrey, Mail mail) {
        this.earlgrey = earlgrey;
        this.mail = mail;
    }

    /**
     * Runs later on the worker thread, not in the caller of revokeMail.
     */
    @Override
    public void doTask() {
        earlgrey.revokeMailNow(mail);
    }
}
