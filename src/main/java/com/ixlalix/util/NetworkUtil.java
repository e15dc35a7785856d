/*
 * Answers connectivity questions through the system ConnectivityManager and WifiManager: whether
 * the active network is connected, what type it is, and the Wi-Fi MAC address. Each call queries
 * the services afresh and logs what it finds. A missing connectivity service or active network
 * gives false or "unknown" instead of an error.
 */
package com.ixlalix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixlalix.IdLog;

public final class NetworkUtil {

    /**
     * TAG of this class.
     */
    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Prevent the instantiation of general utility class.
     */
    private NetworkUtil() {
        super();
    }

    /**
     * Check network connection
     * 
     * @param context
     * @return Return true if it has been connected to the network.<br>
     */
    public static boolean isNetworkConnected(Context context) {
        IdLog.d(TAG, "isNetworkConnected()");

        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing connectivity service is treated as no connection.
        if (connectMgr == null) {
            IdLog.e(TAG, "[isNetworkConnected] ConnectivityManager is null");
            return false;
        }

        NetworkInfo activeNetInfo = null;
        activeNetInfo = connectMgr.getActiveNetworkInfo();

        boolean connected = false;
        // With no active network the result stays false; an active network counts only when
        // isConnected() is true, so one that is still connecting gives false.
        if (activeNetInfo != null) {
            IdLog.d(TAG, "[isNetworkConnected] ActiveNetworkInfo: "
                    + activeNetInfo.toString());

            connected = activeNetInfo.isConnected();

            IdLog.d(TAG, "[isNetworkConnected] ActiveNetworkInfo: connected="
                    + connected);

        } else {
            IdLog.e(TAG, "[isNetworkConnected] getActiveNetworkInfo is null");
        }

        return connected;
    }

    /**
     * Returns a human-readable name describing the ActiveNetworkInfo type.
     * 
     * @param context
     * @return the ActiveNetworkInfo type.
     */
    public static String getNetworkTypeName(Context context) {
        // "unknown" is returned when the service, the active network or its type name is missing;
        // otherwise the result is the platform's name for the type, such as "WIFI" or "MOBILE".
        String networkTypeName = "unknown";

        ConnectivityManager conMng = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (conMng == null) {
            IdLog.e(TAG, "[getNetworkTypeName] ConnectivityManager is null");
            return networkTypeName;
        }
        
        NetworkInfo networkInfo = conMng.getActiveNetworkInfo();
        
        
        if(networkInfo == null){
            IdLog.e(TAG, "[getNetworkTypeName] getActiveNetworkInfo is null");
            return networkTypeName;
        }
        
        networkTypeName = networkInfo.getTypeName();

        IdLog.d(TAG, "[getNetworkTypeName] networkTypeName: "
                + networkTypeName);
        
        if(networkTypeName == null){
            networkTypeName = "unknown";
        }
        
        return networkTypeName;
    }

    /**
     * Return MacAddress
     * 
     * @param context
     * @return String MacAddress, or empty if unavailable
     */
    public static String getMacAddress(Context context) {
        String macAddress = "";

        WifiManager wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMng.getConnectionInfo();
        // The result is an empty string when Wi-Fi reports no connection info or no address, so
        // callers test for "" rather than null.
        if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
            macAddress = wifiInfo.getMacAddress();
        }

        IdLog.d(TAG, "getMacAddress: " + macAddress);
        
        return macAddress;
    }
    
}
