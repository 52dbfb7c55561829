/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text "null"
 * instead of passing null on.
 */
package log;

import android.util.Log;

public final class Log2 {

    public static final String TAG = "printer";

    public static void log(int priority, String msg, String tag) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
