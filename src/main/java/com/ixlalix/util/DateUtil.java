package com.ixlalix.util;

import android.text.TextUtils;

import com.ixlalix.IdLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {

    /**
     * Define TAG
     */
    public static String TAG = "DateUtils";

    /**
     * Prevent the instantiation of general utility class.
     */
    private DateUtil() {
        super();
    }

    /**
     * This method is used to convert String to Date with the format
     * "yyyyMMddHHmmss"
     * 
     * @param string
     *            the string need to be converted to Date object
     * @return Date after convert, or null if convert failed
     */
    public static Date convertString14ToDate(String string) {
        IdLog.d(TAG, "convertString14ToDate: " + string);
        return convertStringToDate(string, "yyyyMMddHHmmss");
    }

    /**
     * This method is used to convert String to Date with the format
     * "yyyy-MM-dd HH:mm:ss"
     * 
     * @param string
     *            the string need to be Formated to Date object
     * @return Date after convert, or null if convert failed
     */
    public static Date convertStringFormatToDate(String string) {
        IdLog.d(TAG, "convertStringFormatToDate: " + string);
        return convertStringToDate(string, "yyyy-MM-dd HH:mm:ss");
    }
    
    /**
     * This method is used to convert String to Date with the format
     * 
     * @param string
     *            the string need to be converted to Date object
     * @param format
     *            the date format to parse; must have the same length as string
     * @return Date after convert, or null if convert failed
     */
    public static Date convertStringToDate(String string, String format) {
        // Returns null for empty input, an empty format, or a length mismatch. For example,
        // "yyyyMMddHHmmss" needs a 14-character string. The check compares character counts only.
        IdLog.d(TAG, "convertStringToDate: " + string + " : " + format);
        
        if (TextUtils.isEmpty(string) || TextUtils.isEmpty(format)) {
            return null;
        }
        
        int string_length = string.length();
        int format_length = format.length();
        if (string_length != format_length) {
            return null;
        }
        
        // Uses the default locale and time zone. Parsing is lenient, so an out-of-range field such
        // as month 13 rolls into the next year instead of failing.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Date done = null;
        try {
            done = simpleDateFormat.parse(string);
        } catch (ParseException e) {
            IdLog.e(TAG, "convertString14ToDate", e);
            done = null;
        }
        return done;
    }
    
    public static String currentDateToString(String format) {
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat(format).format(new Date());
    }
    
}
