/*
 * A shared single instance that forwards info and debug messages to the Android log, using the tag
 * "OmLogger" when no tag is given.
 */
package opt.log;

import android.util.Log;

public class OmLogger {
    public static final OmLogger logger = new OmLogger();

    public void info(String message) {
        Log.i("OmLogger", message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
