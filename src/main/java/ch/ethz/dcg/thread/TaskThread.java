package ch.ethz.dcg.thread;

/**
 * A thread of a thread pool: it runs the pool's tasks one after the other, for as long as the
 * program runs. A task that fails is reported and the next one runs.
 */
public class TaskThread extends Thread {
	private final ThreadPool pool;

	public TaskThread(ThreadPool pool) {
		this.pool = pool;
	}

	public void run() {
		while (true) {
			try {
				pool.nextTask().doTask();
			} catch (InterruptedException e) {
				// The only way out: an interrupt during a task makes the next wait throw.
				return;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
