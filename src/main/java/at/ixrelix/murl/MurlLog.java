package at.ixrelix.murl;

import android.util.Log;

/**
 * The one logging call of the old engine layer that NotificationAlarmReceiver still makes.
 */
public class MurlLog {
    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
