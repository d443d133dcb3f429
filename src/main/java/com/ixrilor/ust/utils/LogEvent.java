/*
 * Writes message at debug level to the Android log under tag.
 */
package com.ixrilor.ust.utils;

public class LogEvent {

    public static void Log(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
