/*
 * Forwards debug messages to Android's log under the given tag.
 */
package com.velderen.utils;

import android.util.Log;

public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
