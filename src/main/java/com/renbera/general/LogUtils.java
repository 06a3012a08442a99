/*
 * Messages go to Android's log at info level under one fixed tag, and exceptions go at error level
 * under the caller's tag with their stack trace.
 */
package com.renbera.general;

import android.util.Log;

/** InsightOps, the remote log service, can't be reached from here: both calls write to the Android log. */
public class LogUtils {

    private static final String TAG = "InsightOps";

    public static void logToInsightOps(String message) {
        Log.i(TAG, message);
    }

    public static void logExceptionToLocalAndInsightOps(Exception e, String tag) {
        Log.e(tag, String.valueOf(e), e);
    }
}
