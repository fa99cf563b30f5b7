package ch.ethz.dcg.thread;

/**
 * Makes the threads of a thread pool.
 */
public interface TaskThreadFactory {
	/**
	 * The pool starts the returned thread, so it must not have been started already.
	 */
	public TaskThread createThread(ThreadPool pool);
}
