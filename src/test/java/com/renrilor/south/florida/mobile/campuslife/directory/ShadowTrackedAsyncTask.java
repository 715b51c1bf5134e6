package com.renrilor.south.florida.mobile.campuslife.directory;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The harness's part: counts the AsyncTasks handed to an executor that have not finished their
 * background work, for AppTestSupport.runTasks. A thread pool's active count and queue miss a task
 * handed to a pool thread that has not started running it yet, which on a busy machine can last
 * long enough for the pools to look idle. Registered for every run in robolectric.properties.
 */
@Implements(AsyncTask.class)
public class ShadowTrackedAsyncTask<Params, Progress, Result> extends ShadowPausedAsyncTask<Params, Progress, Result> {

    private static final AtomicInteger unfinished = new AtomicInteger();

    /** The tasks started and not yet past their background work (their result is then posted). */
    public static int unfinished() {
        return unfinished.get();
    }

    @Implementation
    @Override
    @SafeVarargs
    protected final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        return super.executeOnExecutor(work -> {
            unfinished.incrementAndGet();
            try {
                executor.execute(() -> {
                    try {
                        work.run();
                    } finally {
                        unfinished.decrementAndGet();
                    }
                });
            } catch (RuntimeException rejected) {
                unfinished.decrementAndGet();
                throw rejected;
            }
        }, params);
    }
}
