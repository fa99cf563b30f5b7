package ch.ethz.dcg.spamato.filter.ruleminator.cond;

import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.filter.ruleminator.Ruleminator;
import ch.ethz.dcg.spamato.filter.ruleminator.SenderManager;

/**
 * "Sender is trusted" (the veto condition) or "sender is not trusted", by the known senders of
 * the filter. "Not trusted" matches only once trust.minsenders senders are known.
 */
public class SenderCondition extends Condition {
	protected boolean conditionType;

	public SenderCondition(boolean trusted) {
		this.conditionType = trusted;
	}

	public boolean isVetoCondition() {
		return conditionType;
	}

	public void setConditionType(boolean trusted) {
		this.conditionType = trusted;
	}

	public boolean matches(Mail mail) {
		SenderManager senders = Ruleminator.getSenderManager();
		// Without a sender manager, neither form matches.
		if (senders == null)
			return false;
		boolean trusted = senders.isTrusted(SenderManager.getSender(mail));
		// "Not trusted" also needs enough known senders, so a filter that knows only a few senders
		// calls no one untrusted.
		return conditionType ? trusted : !trusted && senders.hasEnoughSenders();
	}
}
