package ch.ethz.dcg.thread;

/**
 * Hands out the tasks its threads run.
 */
public interface ThreadPool {
	/**
	 * The next task to run; waits until there is one.
	 */
	public AbstractTask nextTask() throws InterruptedException;
}
