/*
 * Reads device facts (model, locale country, large-screen check) and writes text to the clipboard
 * through a task handed to UiThreadManager.
 */
package com.ixlalix.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.ixlalix.IdLog;
import com.ixlalix.common.UiThreadManager;

import java.util.Locale;

public final class DeviceUtil {

    /**
     * TAG of this class.
     */
    private static final String TAG = DeviceUtil.class.getSimpleName();

    /**
     * Prevent the instantiation of general utility class
     */
    private DeviceUtil() {
        super();
    }

    /**
     * Returns the model of Device.
     * 
     * @return
     */
    public static String getDeviceModel() {

        return android.os.Build.MODEL;
    }

    public static String getCountry() {
        String country = Locale.getDefault().getCountry();
        IdLog.v(TAG, "getCountry: " + country);

        // Only null maps to "ZZ"; a locale with no country gives an empty string, which is
        // returned as is.
        if (country == null) {
            country = "ZZ";
        }
        return country;
    }

    public static void setClipboardText(final Context context, final String lable, final String text) {
        Runnable run = new Runnable() {
        
            @SuppressWarnings("deprecation")
        @Override
            public void run() {
                // API levels above 10 use the content ClipboardManager, which keeps the label;
                // older levels use the text clipboard, which keeps only the text.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                    ClipboardManager clipboard = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(lable, text);
                    clipboard.setPrimaryClip(clip);
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
            }
        };
        UiThreadManager.runOnUiThread(run);
    }
    
    public static boolean isTablet(Context context) {
        // The masked size values run small, normal, large, xlarge in ascending order, so both
        // large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
