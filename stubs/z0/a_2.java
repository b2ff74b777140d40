/*
 * Stand-in for the Play Billing library's logger: a logs, b warns.
 */
package z0;

import android.util.Log;

/**
 * Both methods write straight to android.util.Log.
 */
public class a_2 {
    public static void a(String tag, String message) {
        Log.v(tag, message);
    }

    public static void b(String tag, String message) {
        Log.w(tag, message);
    }
}
