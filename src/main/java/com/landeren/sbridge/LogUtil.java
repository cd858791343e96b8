package com.landeren.sbridge;

import android.util.Log;

/**
 * Debug log of the bridge, written only in debug builds.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
