/*
 * Posts work to the Android main thread through one Handler bound to the main Looper. Both
 * overloads wrap the task so any error, including OutOfMemoryError, is logged and not thrown on
 * the main thread. Tasks posted without delay run in posting order, and DialogManager relies on
 * that order.
 */
package com.ixlalix.common;

import android.os.Handler;
import android.os.Looper;

import com.ixlalix.IdLog;

public final class UiThreadManager {

    private static final String TAG = "UiThreadManager";

    private static final Handler handler;

    static {
        // Binding to the main looper, not the caller's, makes posts from any thread run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    private UiThreadManager() {
    }

    public static void runOnUiThread(final Runnable runnable) {
        handler.post(new Runnable() {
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
        });
    }

    public static void runOnUiThread(final Runnable runnable, long delayMillis) {
        // Handler adds delayMillis to the current uptime, so a delay of 0 behaves like an
        // immediate post.
        handler.postDelayed(new Runnable() {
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
        }, delayMillis);
    }
}
