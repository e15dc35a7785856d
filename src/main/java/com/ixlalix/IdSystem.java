/*
 * Collects device and system information: OS version, MAC address, Android ID, a device key hashed
 * from those two, a persistent random UUID and foreground state. MAC address and UUID are cached
 * in the "IdSystem" preferences, so later calls return the stored value. getDeviceKey ties the
 * pieces together by calling the MAC retry path, then reading the Android ID, then hashing both.
 */
package com.ixlalix;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixlalix.util.AppUtil;
import com.ixlalix.util.NetworkUtil;
import com.ixlalix.util.PreferenceUtil;
import com.ixlalix.util.VersionUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * IdSystem class which is for system information
 */

public final class IdSystem {
    private static final String TAG = "IdSystem";

    private static final String PREF_NAME = "IdSystem";

    private IdSystem() {}


    public static String getOSVersion() {
        String osVersion = VersionUtil.getOSVersion();
        IdLog.d(TAG, "getOSVersion: " + osVersion);
        return osVersion;
    }

    public static String getOSMajorVersion() {
        return VersionUtil.getOSMajorVersion();
    }

    /**
     * Tries getMacAddress up to five times, 100 ms apart, switching Wi-Fi on if it is off while
     * the lookup returns empty; at worst about half a second passes before "" is returned.
     */
    public static String getMacAddressWithRetry(Context context) {
        String macAddr = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean isWifiEabledByUs = false;

        try {
            for (int count = 1; count <= 5; count++) {
                macAddr = getMacAddress(context);
                if (TextUtils.isEmpty(macAddr)) {
                    if (wifiManager.isWifiEnabled() == false) {
                        wifiManager.setWifiEnabled(true);
                        isWifiEabledByUs = true;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ignored
                    }
                } else {
                    return macAddr;
                }
            }
        } finally {
            // Wi-Fi is switched back off only when this method turned it on, on both the early
            // return and the fall-through path.
            if (isWifiEabledByUs == true) {
                wifiManager.setWifiEnabled(false);
            }
        }

        return "";
    }


    public static String getMacAddress(Context context) {
        // Cached in preferences, where "" means not cached yet. An empty lookup is not stored,
        // so it is tried again on the next call.
        String macAddress = PreferenceUtil.getString(context, PREF_NAME, "MAC_ADDRESS");
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = NetworkUtil.getMacAddress(context);
            if (!TextUtils.isEmpty(macAddress))
                PreferenceUtil.setString(context, PREF_NAME, "MAC_ADDRESS", macAddress);
        }

        IdLog.d(TAG, "getMacAddress: " + macAddress);

        return macAddress;
    }

    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        IdLog.d(TAG, "getAndroidId: " + androidId);

        return androidId;
    }

    public static String getDeviceKey(Context context) {
        // May toggle Wi-Fi and block for up to about half a second through the retry loop.
        String macAddr = getMacAddressWithRetry(context);

        IdLog.d(TAG, "macAddress: " + macAddr);
        if ( TextUtils.isEmpty(macAddr) ) {
            IdLog.e(TAG, "Failed to get Mac Address in getDeviceKey");
            // An empty key is returned, not null, when no MAC address is found.
            return "";
        }

        String androidId = getAndroidId(context);
        IdLog.d(TAG, "androidId: " + androidId);

        // A null Android ID becomes empty, so the key then depends on the MAC address alone.
        if ( androidId == null ) {
            androidId = "";
        }

        try
        {
			String source = macAddr + androidId;
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(source.getBytes("UTF-8"));

            // Signum 1 keeps the number positive; toString(16) drops leading zero digits, so a
            // 20-byte SHA-1 hash starting with byte 0x0a gives 39 hex characters instead of 40.
            BigInteger bi = new BigInteger(1, hash);
            String deviceKey = bi.toString(16).toLowerCase();
            IdLog.d(TAG, "getDeviceKey: " + deviceKey);
            return deviceKey;
        }
        catch (Exception e)
        {
            IdLog.e(TAG, "Failed to generate device key", e);
            return "";
        }
    }

    public static String generateUUID(Context context) {
        // Created once and stored, so the same UUID returns on each call until the preferences are
        // cleared.
        String uuid = PreferenceUtil.getString(context, PREF_NAME, "UUID");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PreferenceUtil.setString(context, PREF_NAME, "UUID", uuid);
        }

        IdLog.d(TAG, "generateUUID: " + uuid);

        return uuid;
    }


    public static boolean isAppForeground(Context context) {
        boolean result = AppUtil.isAppForeground(context);
        IdLog.d(TAG, "isAppForeground: " + result);

        return result;
    }
}
