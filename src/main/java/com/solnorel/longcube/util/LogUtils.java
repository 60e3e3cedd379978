/*
 * Writes a debug message only when the tag is enabled at DEBUG level.
 */
package com.solnorel.longcube.util;

import android.util.Log;

public class LogUtils {
    public static void LOGD(String tag, String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }
}
