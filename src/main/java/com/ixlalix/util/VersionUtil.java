package com.ixlalix.util;

import android.os.Build;

public final class VersionUtil {

    /**
     * Prevent the instantiation of general utility class
     */
    private VersionUtil() {
        super();
    }

    /**
     * Returns the OS version name, such as "9" or "8.1.0".
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the part of the OS version before the first dot; "8.1.0" gives "8".
     */
    public static String getOSMajorVersion() {
        String version = getOSVersion();
        if (version == null) {
            return "";
        }
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }
}
