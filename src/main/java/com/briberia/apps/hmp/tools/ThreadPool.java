package com.briberia.apps.hmp.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * Runs the program's background work on pooled daemon threads named after
 * the work they do.
 */
public class ThreadPool {

	private static final Logger log = Logger.getLogger(ThreadPool.class);

	private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}
	});

	private ThreadPool() {
	}

	/**
	 * Runs a task on a pooled thread that carries the given name while it runs.
	 */
	public static void start(final Runnable r, final String threadName) {
		pool.execute(new Runnable() {
			public void run() {
				Thread current = Thread.currentThread();
				String oldName = current.getName();
				current.setName(threadName);
				try {
					r.run();
				}
				catch (RuntimeException e) {
					log.error("Error in thread " + threadName, e);
				}
				finally {
					current.setName(oldName);
				}
			}
		});
	}
}
