package com.mirerix.injectorbridge;

import android.util.Log;

/**
 * Debug log of the injector bridge.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
