/*
 * Worker task queued by the post-checker; when the worker runs it, it reports its mail through the
 * blocking reportMailNow.
 */
package ch.ethz.dcg.spamato.filter.earlgrey.client;

import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.thread.AbstractTask;

class PostCheckTask extends AbstractTask {

    EarlgreyClient earlgrey;
    Mail mail;

    public PostCheckTask(EarlgreyClient earlgrey, Mail mail) {
        this.earlgrey = earlgrey;
        this.mail = mail;
    }

    @Override
    public void doTask() {
        earlgrey.reportMailNow(mail);
    }
}
