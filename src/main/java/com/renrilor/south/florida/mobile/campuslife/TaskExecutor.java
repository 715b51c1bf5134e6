/*
 * Sends tasks to one lazily built, process-wide pool of 100 threads that every instance shares.
 */
package com.renrilor.south.florida.mobile.campuslife;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskExecutor<T> {
    private static ThreadPoolExecutor executor;

	public TaskExecutor() {
        // make sure the shared pool exists before anything is submitted
        getExecutor();
	}

    /**
     * Synchronized so that concurrent first calls create only one pool.
     */
    public synchronized static ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(100);
        }
        return executor;
    }

	public Future<?> submit(Runnable task) {
		// Relies on the constructor having created the pool.
		return executor.submit(task);
	}
	
	public Future<T> submit(Callable<T> task) {
		return executor.submit(task);
	}
}
