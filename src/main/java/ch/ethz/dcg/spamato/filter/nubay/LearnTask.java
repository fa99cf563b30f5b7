/*
 * Background job that has NuBay's brain learn one mail with a fixed spam or ham label; NuBay
 * queues it on its update worker, which calls doTask.
 */
package ch.ethz.dcg.spamato.filter.nubay;

import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.thread.AbstractTask;

class LearnTask extends AbstractTask {
    NuBay nuBay;
    Mail mail;
    boolean spam;
    
    LearnTask(NuBay nuBay, Mail mail, boolean spam){
        this.nuBay = nuBay;
        this.mail = mail;
        this.spam = spam;
    }

    @Override
    public void doTask() {
        nuBay.getBrain().learnMail(mail, spam);
    }
}
