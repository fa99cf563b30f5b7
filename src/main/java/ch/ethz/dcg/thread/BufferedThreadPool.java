package ch.ethz.dcg.thread;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A fixed number of threads, made by the factory, that run the tasks handed in, in the order they
 * come; handing in never blocks. With one thread the tasks run strictly one after the other.
 */
public class BufferedThreadPool implements ThreadPool {
	/**
	 * Shared by all threads of the pool, so each task goes to exactly one of them.
	 */
	private final LinkedBlockingQueue<AbstractTask> tasks = new LinkedBlockingQueue<AbstractTask>();

	/**
	 * The threads start here. Nothing in the pool stops them, and with size 0 no task ever runs.
	 */
	public BufferedThreadPool(TaskThreadFactory factory, int size) {
		for (int i = 0; i < size; i++)
			factory.createThread(this).start();
	}

	public void handleTask(AbstractTask task) {
		tasks.add(task);
	}

	public AbstractTask nextTask() throws InterruptedException {
		return tasks.take();
	}
}
