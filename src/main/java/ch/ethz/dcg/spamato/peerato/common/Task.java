package ch.ethz.dcg.spamato.peerato.common;

import java.util.TimerTask;

/**
 * Work a server does on its timer. It runs under the server's lock, so it never runs while a
 * message is handled.
 */
public abstract class Task extends TimerTask {
	private final ConnectionManager manager;

	public Task(ConnectionManager manager) {
		this.manager = manager;
	}

	public void run() {
		// The same object Connection.receive locks while it handles a message.
		synchronized (manager) {
			perform();
		}
	}

	public abstract void perform();
}
