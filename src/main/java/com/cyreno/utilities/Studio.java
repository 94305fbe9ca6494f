/*
 * Writes debug-level messages to the Android log under the caller's tag.
 */
package com.cyreno.utilities;

import android.util.Log;

public class Studio {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
