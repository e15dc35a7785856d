/*
 * Reads the line number, network operator name and network country code from the system
 * TelephonyManager, fetched afresh on each call. The operator and country methods replace a null
 * result or a missing manager with the fixed fallbacks unknown and ZZ, and they log what they
 * found.
 */
package com.ixlalix.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixlalix.IdLog;

public final class TelephonyUtil {

    private static final String TAG = "TelephonyUtil";

    private TelephonyUtil() {
    }

    /**
     * get phone number
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The number is passed back exactly as the manager gives it, with no fallback applied.
        return telephonyManager.getLine1Number();
    }

    /**
     * get telecom Operator Name
     */
    public static String getNetworkOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returned unchanged when no TelephonyManager is available.
        String networkOperatorName = "unknown";
        if (telephonyManager != null) {
            networkOperatorName = telephonyManager.getNetworkOperatorName();
            if (networkOperatorName == null) {
                IdLog.e(TAG, "[getNetworkOperatorName] networkOperatorName is null");
                networkOperatorName = "unknown";
            }
            IdLog.d(TAG, "[getNetworkOperatorName] networkOperatorName: " + networkOperatorName);
        } else {
            IdLog.d(TAG, "[getNetworkOperatorName] TelephonyManager is null");
        }
        return networkOperatorName;
    }

    /**
     * get network country ISO code
     */
    public static String getNetworkCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Fallback country code kept when the manager or its value is missing; an empty string
        // from the manager is returned as it is.
        String networkCountryIso = "ZZ";
        if (telephonyManager != null) {
            // Reports the code of the network the device is currently registered on, not the SIM's
            // code.
            networkCountryIso = telephonyManager.getNetworkCountryIso();
            if (networkCountryIso == null) {
                IdLog.e(TAG, "[getNetworkCountryCode] getNetworkCountryIso is null");
                networkCountryIso = "ZZ";
            } else {
                IdLog.d(TAG, "[getNetworkCountryCode] getNetworkCountryIso : " + networkCountryIso);
            }
        } else {
            IdLog.e(TAG, "[getNetworkCountryCode] getNetworkCountryIso is null");
        }
        return networkCountryIso;
    }
}
