package com.melvarel.sdk;

import android.util.Log;

/**
 * Logs the messages of the SDK through android.util.Log, only when SMManager.DEBUG is set.
 */
class SMLog {

    static void d(String tag, String message) {
        if (SMManager.DEBUG) {
            Log.d(tag, message);
        }
    }

    static void i(String tag, String message) {
        if (SMManager.DEBUG) {
            Log.i(tag, message);
        }
    }

    static void e(String tag, String message, Throwable throwable) {
        if (SMManager.DEBUG) {
            Log.e(tag, message, throwable);
        }
    }
}
