package com.ixlalix.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.ixlalix.IdLog;
import com.ixlalix.common.UiThreadManager;

import java.util.concurrent.CountDownLatch;

public final class DialogUtil {

    /**
     * TAG of this class.
     */
    private static final String TAG = DialogUtil.class.getSimpleName();

    /**
     * DialogUtil constructor.
     */
    private DialogUtil() {
        super();
    }

    /**
     * Display AlertDialog and block until it is dismissed
     * 
     * @param builder
     */
    public static void showAlertDialog(final AlertDialog.Builder builder) {
        // Blocks the calling thread until the dialog is dismissed. It must not be called on the UI
        // thread, because the dialog is shown there and its dismiss is delivered there.
        final CountDownLatch signal = new CountDownLatch(1);

        UiThreadManager.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final Dialog dialog = builder.create();
                // Replaces any dismiss listener set through the builder. Cancelling also
                // dismisses, so a cancel releases the wait too.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        signal.countDown();
                    }
                });
                dialog.show();
            }
        });

        try {
            // An interrupt ends the wait while the dialog is still on screen.
            signal.await();
        } catch (InterruptedException e) {
            IdLog.e(TAG, e.toString(), e);
        }
    }

    /**
     * Display toast
     * @param context the application context to use for display
     * @param message the content of display
     * @param duration the duration, use constant Toast.LENGTH_LONG, Toast.LENGTH_SHORT
     */
    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
    
}
