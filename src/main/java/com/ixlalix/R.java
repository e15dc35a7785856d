package com.ixlalix;

public final class R {
    private R() {}

    public static final class string {
        public static final int com_crashlytics_android_build_id = 2131755067;

        private string() {
        }
    }
}
