package com.jalreza.bluetooth;

import android.util.Log;

/**
 * Holds the logging that the meter link uses.
 */
public class ACSUtilityService {

    public static class LogCat {
        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static void e(String tag, String msg) {
            Log.e(tag, msg);
        }
    }
}
