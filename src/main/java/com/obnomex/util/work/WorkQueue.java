/*
 * Runs submitted work on one shared fixed-size thread pool, created on first use.
 */
package com.obnomex.util.work;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's background workers (downloads run here). threadCount is read when the queue is first
 * used, so it is set during startup.
 */
public class WorkQueue {

	public static int threadCount = 1;

	private static ExecutorService executor;

	public static synchronized Future<?> submit(Runnable work) {
		// The pool is created lazily under the class lock, so there is only one. Changes to
		// threadCount after the first submit have no effect.
		if (executor == null)
			executor = Executors.newFixedThreadPool(threadCount);
		return executor.submit(work);
	}
}
