/*
 * Runs background work on one shared static thread pool and lets callers drop tasks that are still
 * waiting in its queue. run wraps each task so any Throwable it throws is logged rather than
 * reaching the worker thread. The wrapper's equals matches the original runnable, and stop relies
 * on that match to find and remove queued wrappers using the caller's own reference.
 */
package com.ixlalix.common;

import com.ixlalix.IdLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolManager {

    private static final String TAG = "ThreadPoolManager";

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 10;
    /**
     * A keep-alive of zero releases idle threads above the core size at once, and tasks that find
     * every thread busy wait in an unbounded FIFO queue.
     */
    private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private ThreadPoolManager() {
    }

    public static void run(final Runnable runnable) {
        IdLog.v(TAG, "run: " + runnable);
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (OutOfMemoryError e) {
                    IdLog.e(TAG, "OutOfMemoryError", e);
                } catch (Throwable e) {
                    IdLog.e(TAG, e.toString(), e);
                }
            }

            @Override
            public boolean equals(Object o) {
                // Matching on the wrapped runnable lets stop find this wrapper with the reference
                // the caller still holds.
                return o == this || o == runnable;
            }
        });
    }

    public static void stop(Runnable runnable) {
        // Only tasks still waiting are removed, including every queued copy of the same runnable,
        // and a task already running is not interrupted. Removing while iterating is allowed
        // because this queue's iterator is weakly consistent.
        for (Runnable queued : threadPool.getQueue()) {
            if (queued.equals(runnable)) {
                threadPool.remove(queued);
            }
        }
    }
}
