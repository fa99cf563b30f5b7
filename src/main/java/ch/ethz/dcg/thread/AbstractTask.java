package ch.ethz.dcg.thread;

/**
 * A piece of work that a worker thread or a thread pool runs later.
 */
public abstract class AbstractTask {
	/**
	 * Runs on the worker's or the pool's thread. An exception it throws is printed there, and the
	 * next task runs.
	 */
	public abstract void doTask();
}
