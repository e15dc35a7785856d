/*
 * Shows and dismisses one progress dialog and one alert dialog at a time, keeping its state in
 * static fields that every caller shares and guarding them with a single lock. Most show and close
 * requests are posted to the main thread through UiThreadManager, so they take effect in posting
 * order, while closeAllProgressDialog acts at once on the calling thread. Nested progress requests
 * are counted, so the dialog closes only when the last requester closes it, or earlier through a
 * close-all, an alert helper or the optional timeout. The alert helpers first close whatever is
 * open and then post the new dialog.
 */
package com.ixlalix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.webkit.JsResult;
import android.widget.Toast;

import com.ixlalix.IdLog;
import com.ixlalix.common.UiThreadManager;
import com.ixlalix.util.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class DialogManager {

    private static final String TAG = "DialogManager";

    /**
     * Single monitor for every static field below; Java monitors are reentrant, so methods that
     * hold it can still call closeAllProgressDialog, which takes it again.
     */
    private static final Object lock = new Object[0];
    /**
     * Used when a caller passes no click listener, so the button still dismisses the dialog.
     */
    private static final OnClickListener dummyListener = new DummyListener();
    /**
     * Alert last shown through showAlertDialog or showAlertDialogWithOkButton, and the one that
     * closeAlertDialog dismisses.
     */
    private static AlertDialog mAlertDialog;
    private static ProgressDialog mProgressDialog;
    private static Timer progressTimer = null;
    /**
     * Show requests not yet matched by a close; e.g. three shows followed by two closes leave 1,
     * and the third close resets it to 0 through closeAllProgressDialog.
     */
    private static int progressDialogCount = 0;
    /**
     * Set by a close-all and cleared when a show is requested; a posted show that finds it set
     * does nothing.
     */
    private static boolean allProgressDialogCloseRequest = false;
    private static final long PROGRESS_TIMER_DELAY_TIME = 5 * 1000;

    private DialogManager() {
    }

    public static void closeDialog() {
        // Progress dialogs are cleared synchronously, while the alert close is posted and runs
        // later on the main thread.
        closeAllProgressDialog();
        closeAlertDialog();
    }

    public static void closeProgressDialog() {
        UiThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    IdLog.v(TAG, "closeProgressDialog() START: " + progressDialogCount);
                    // A count above one means another requester still wants the dialog, so only
                    // the count drops.
                    if (progressDialogCount > 1) {
                        progressDialogCount--;
                    } else {
                        // This close ran in posting order, so shows posted after it must still run,
                        // while a close-all requested elsewhere stays pending.
                        boolean closeRequestPending = allProgressDialogCloseRequest;
                        closeAllProgressDialog();
                        allProgressDialogCloseRequest = closeRequestPending;
                    }
                    IdLog.v(TAG, "closeProgressDialog() END: " + progressDialogCount);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread without posting and sets the close-all flag, so any show posted
     * before this call is skipped when it runs.
     */
    public static void closeAllProgressDialog() {
        synchronized (lock) {
            allProgressDialogCloseRequest = true;
            IdLog.v(TAG, "closeAllProgressDialog() START: " + progressDialogCount);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                IdLog.v(TAG, "closeAllProgressDialog() : close progress dialog");
                try {
                    // Any exception from dismiss is swallowed so the state below is still reset.
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            mProgressDialog = null;
            progressDialogCount = 0;
            // Cancelling the timeout keeps an old timer from closing a dialog that opens later.
            if(progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            IdLog.v(TAG, "closeAllProgressDialog() END: " + progressDialogCount);
        }
    }

    public static void closeAlertDialog() {
        UiThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    IdLog.v(TAG, "closeAlertDialog() START");
                    if (mAlertDialog != null && mAlertDialog.isShowing()) {
                        IdLog.v(TAG, "closeAlertDialog() : close alser dialog");
                        try {
                            mAlertDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    mAlertDialog = null;
                    IdLog.v(TAG, "closeAlertDialog() END");
                }
            }
        });
    }

    public static void showProgressDialog(Activity activity, String title, String message) {
        showProgressDialog(activity, title, message, true);
    }

    public static void showProgressDialog(Activity activity, String title, String message, boolean cancelable) {
        showProgressDialog(activity, title, message, cancelable, 0);
    }

    public static void showProgressDialog(final Activity activity, final String title, final String message, final boolean cancelable, long timerDelay) {
        synchronized (lock) {
            // Cleared before posting so that only a close-all made after this point, not an
            // earlier one, cancels this show.
            allProgressDialogCloseRequest = false;
            UiThreadManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        IdLog.v(TAG, "showProgressDialog() START: " + progressDialogCount);
                        // a close-all request issued before this ran cancels the show
                        if (allProgressDialogCloseRequest) {
                            return;
                        }

                        // Counted even when an alert hides the progress dialog or the activity is
                        // null, so each show still needs a matching close.
                        progressDialogCount++;
                        boolean isShowing = false;
                        if (mAlertDialog != null && mAlertDialog.isShowing()) {
                            isShowing = true;
                        }

                        // While an alert is showing, neither a progress dialog nor a timer is
                        // started.
                        if (isShowing == false) {
                            // Each show restarts the timeout; e.g. a show with 3000 ms followed by
                            // one with 0 leaves no timer, because the old one is cancelled and
                            // none is scheduled.
                            if (progressTimer != null) {
                                progressTimer.cancel();
                                progressTimer = null;
                            }
                            if (timerDelay > 0) {
                                progressTimer = new Timer();
                                progressTimer.schedule(new ProgressTimerTask(), timerDelay);
                            }

                            isShowing = false;
                            // A progress dialog that is already visible is kept, so a nested show
                            // changes neither its title nor its message.
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                isShowing = true;
                            }

                            if (isShowing == false && activity != null) {
                                mProgressDialog = new ProgressDialog(activity);
                                if (title != null) {
                                    mProgressDialog.setTitle(title);
                                }
                                if (message != null) {
                                    mProgressDialog.setMessage(message);
                                }
                                mProgressDialog.setCancelable(cancelable);
                                try {
                                    mProgressDialog.show();
                                } catch (Exception e) {
                                }
                            }
                        }
                        IdLog.v(TAG, "showProgressDialog() END: " + progressDialogCount);
                    }
                }
            });
        }
    }

    /**
     * Timeout task that runs on the Timer's own thread after timerDelay ms; it clears
     * progressTimer first so closeAllProgressDialog does not cancel the timer it is running on.
     */
    private static class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (lock) {
                IdLog.d(TAG, "ProgressTimerTask.run(): " + progressDialogCount);
                progressTimer = null;
                closeAllProgressDialog();
            }
        }
    }

    public static void showAlertDialog(AlertDialog.Builder builder) {
        UiThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IdLog.v(TAG, "showAlertDialog()");
                try {
                    // Stored so closeAlertDialog can dismiss it later; unlike the other alert
                    // helpers, this one closes nothing first.
                    mAlertDialog = builder.show();
                } catch (Exception e) {
                }
                IdLog.v(TAG, "showAlertDialog() END");
            }
        });
    }

    public static void showAlertDialogWithOkButton(final Activity activity, String message, OnClickListener listener) {
        showAlertDialogWithOkButton(activity, null, message, null, listener);
    }

    public static void showAlertDialogWithOkButton(final Activity activity, String title, String message, OnClickListener listener) {
        showAlertDialogWithOkButton(activity, title, message, null, listener);
    }

    public static void showAlertDialogWithOkButton(final Activity activity, String title, String message, String positiveText, OnClickListener positive) {
        synchronized (lock) {
            IdLog.v(TAG, "showAlertDialogWithOkButton()");

            // The alert close is posted before the show below, so it dismisses the previous alert
            // and not the new one.
            closeDialog();

            if (activity != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                if (title != null) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                // A null listener falls back to dummyListener, and a null label to the platform's
                // OK text.
                if (positive == null) {
                    positive = dummyListener;
                }
                if (positiveText == null) {
                    positiveText = ResourceUtil.getString(activity, android.R.string.ok);
                }
                builder.setPositiveButton(positiveText, positive);
                // Not cancelable, so the back key cannot close it and the button must be used.
                builder.setCancelable(false);
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            try {
                                mAlertDialog = builder.show();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        }
    }

    public static void showAlertDialogWithOkCancelButton(final Activity activity, String message, OnClickListener positive, OnClickListener negative, final JsResult result) {
        showAlertDialogWithOkCancelButton(activity, null, message, null, positive, null, negative, result);
    }

    public static void showAlertDialogWithOkCancelButton(final Activity activity, String message, OnClickListener positive, OnClickListener negative) {
        showAlertDialogWithOkCancelButton(activity, null, message, null, positive, null, negative, null);
    }

    public static void showAlertDialogWithOkCancelButton(final Activity activity, String title, String message, OnClickListener positive, OnClickListener negative) {
        showAlertDialogWithOkCancelButton(activity, title, message, null, positive, null, negative, null);
    }

    public static void showAlertDialogWithOkCancelButton(final Activity activity, String message, String positiveText, OnClickListener positive, String negativeText, OnClickListener negative) {
        showAlertDialogWithOkCancelButton(activity, null, message, positiveText, positive, negativeText, negative, null);
    }

    public static void showAlertDialogWithOkCancelButton(final Activity activity, String title, String message, String positiveText, OnClickListener positive, String negativeText, OnClickListener negative, final JsResult result) {
        synchronized (lock) {
            IdLog.v(TAG, "showAlertDialogWithOkCancelButton()");

            closeDialog();

            if (activity != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Cancelable only when the caller gave no negative label; this is checked before
                // the default Cancel label is filled in below.
                if (negativeText == null) {
                    builder.setCancelable(true);
                } else {
                    builder.setCancelable(false);
                }
                if (title != null) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                if (positive == null) {
                    positive = dummyListener;
                }
                if (negative == null) {
                    negative = dummyListener;
                }
                if (positiveText == null) {
                    positiveText = ResourceUtil.getString(activity, android.R.string.ok);
                }
                if (negativeText == null) {
                    negativeText = ResourceUtil.getString(activity, android.R.string.cancel);
                }
                builder.setPositiveButton(positiveText, positive);
                builder.setNegativeButton(negativeText, negative);
                // A cancel either reports cancel to the pending JavaScript dialog through its
                // JsResult or, when there is none, closes all dialogs.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (result == null) {
                            closeDialog();
                        } else {
                            result.cancel();
                        }
                    }
                });
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            builder.show();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }

    public static void showToast(final Activity activity, final String message) {
        UiThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted so callers on any thread can show it, using the long duration.
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static class DummyListener implements OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            synchronized (lock) {
                try {
                    // The only action is to dismiss, done under the lock so it does not interleave
                    // with the manager's own show and close steps.
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }
}
