package com.ixlalix.util;

public final class StringUtil {

    /**
     * Prevent the instantiation of general utility class
     */
    private StringUtil() {
        super();
    }

    /**
     * True when the string is not null and holds something other than white space.
     */
    public static boolean isValidString(String str) {
        return str != null && str.trim().length() > 0;
    }

    /**
     * Escapes a value for use inside a double-quoted JavaScript string argument. Null gives "".
     */
    public static String getDefaultEncodingString(String str) {
        if (str == null) {
            return "";
        }
        return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
