/*
 * Provides a one-shot gate: a lock starts closed, threads in lock() wait on a monitor until
 * unlock() opens it or the timeout passes, and nothing closes it again. A key-value map guarded by
 * the same monitor carries results from the unlocking thread to the waiters.
 */
package com.ixlalix.util;

import com.ixlalix.IdLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MutexLock {
    
    private static final AtomicInteger LOCK_ID = new AtomicInteger();

    /**
     * Each instance gets a distinct number, e.g. MutexLock#0, MutexLock#1, to tell their logs
     * apart.
     */
    private final String TAG = "MutexLock#" + LOCK_ID.getAndIncrement();

    private final Object lock;

    private boolean lockFlag;

    private Map<String, Object> dataMap = new HashMap<String, Object>();

    private MutexLock(final Object lock) {
        this.lock = lock;
        this.lockFlag = true;
    }

    public static MutexLock createLock() {
        return new MutexLock(new Object[0]);
    }

    /**
     * Locks built on the same object share its monitor, so one unlock's notifyAll also wakes the
     * waiters of the others.
     */
    public static MutexLock createLock(final Object lock) {
        return new MutexLock(lock);
    }

    public void lock() {
        lock(Long.MAX_VALUE);
    }

    public void lock(final long timeout) {
        IdLog.d(TAG, "lock IN: " + timeout);

        synchronized (lock) {
            if (lockFlag) {
                try {
                    // Waits once and returns on unlock, timeout, interruption or a spurious wake,
                    // so check isLock() afterwards; a timeout of 0 waits without limit and a
                    // negative one throws.
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                    IdLog.e(TAG, e.toString(), e);
                }
            } else {
                IdLog.w(TAG, "Lock is aleardy unlocked");
            }
        }

        IdLog.d(TAG, "lock OUT: " + timeout);
    }

    public void unlock() {
        IdLog.d(TAG, "unlock IN");

        synchronized (lock) {
            if (lockFlag) {
                lockFlag = false;
                lock.notifyAll();

            } else {
                IdLog.w(TAG, "Lock is aleardy unlocked");
            }
        }

        IdLog.d(TAG, "unlock OUT");
    }

    public boolean isLock() {
        synchronized (lock) {
            return lockFlag;
        }
    }

    public void setData(String key, Object data) {
        IdLog.d(TAG, "setData: " + key + " = " + data);

        synchronized (lock) {
            dataMap.put(key, data);
        }
    }

    public Object getData(String key) {
        synchronized (lock) {
            Object data = dataMap.get(key);
            IdLog.d(TAG, "getData: " + key + " = " + data);
            return data;
        }
    }

}
