package ch.ethz.dcg.thread;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One background thread that runs the added tasks one after the other, in the order they were
 * added. Adding never blocks.
 */
public class BufferedTaskWorker extends Thread {
	/**
	 * Unbounded, so add never blocks and the queue grows while tasks come faster than they run.
	 */
	private final LinkedBlockingQueue<AbstractTask> tasks = new LinkedBlockingQueue<AbstractTask>();

	/** Queued by stopWorker: the tasks added before it still run, then the worker ends. */
	private final AbstractTask stop = new AbstractTask() {
		public void doTask() {
		}
	};

	public BufferedTaskWorker() {
		// A daemon, so it does not keep the program alive. Tasks still queued at exit may never
		// run.
		setDaemon(true);
	}

	public void add(AbstractTask task) {
		tasks.add(task);
	}

	public void run() {
		try {
			// The stop marker is compared by identity and is private, so no other task can end the
			// loop.
			for (AbstractTask task = tasks.take(); task != stop; task = tasks.take()) {
				try {
					task.doTask();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/**
	 * Runs the tasks already added, then ends the worker; returns when it has ended.
	 */
	public void stopWorker() {
		tasks.add(stop);
		try {
			join();
		} catch (InterruptedException e) {
			// Interrupts the worker itself; it then ends at its next wait, leaving the remaining
			// tasks undone.
			interrupt();
		}
	}
}
