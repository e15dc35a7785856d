package com.ixlalix.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.ixlalix.IdLog;

import java.util.Locale;

public final class LocaleUtil {

    /**
     * TAG of this class.
     */
    private static final String TAG = LocaleUtil.class.getSimpleName();

    /**
     * Prevent the instantiation of general utility class.
     */
    private LocaleUtil() {
        super();
    }

    /**
     * Get the country code of the network. If it is empty or "ZZ", the country
     * of the default locale is returned instead.
     * 
     * @param context
     * @return country code
     */
    public static String getCountry(Context context) {
        String country;

        String networkCountry = TelephonyUtil.getNetworkCountryCode(context);
        // The network value is used unless it is empty or "ZZ" in any case. The fallback is the
        // default locale's country, which may itself be empty or "ZZ".
        if (TextUtils.isEmpty(networkCountry) || "ZZ".equalsIgnoreCase(networkCountry)) {

            networkCountry = DeviceUtil.getCountry();
            country = networkCountry;
        } else {
            country = networkCountry;
        }

        return country;
    }

    /**
     * Sets the language of the default locale and of the context's resources; the country stays.
     *
     * @param context
     * @param language language code, e.g. "ko"
     */
    public static void setLanguage(Context context, String language) {
        Locale locale = new Locale(language, Locale.getDefault().getCountry());
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static String getLanguageCode() {
        // Comes from the default locale only, not from the network.
        String languagecode = Locale.getDefault().getLanguage();
        IdLog.v(TAG, "getLanguageCode: " + languagecode);
        return languagecode;
    }

}
