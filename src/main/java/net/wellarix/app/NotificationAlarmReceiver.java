/*
 * Posts a notification when its scheduled broadcast arrives. NotificationControl stores a fully
 * built Notification and an integer id in the intent extras, under the two keys declared here, and
 * onReceive takes them out and hands them to the NotificationManager.
 */
package net.wellarix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.ixrelix.murl.MurlLog;

public class NotificationAlarmReceiver extends BroadcastReceiver
{
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // A missing id falls back to 0, and posting with an id that is already showing replaces
        // that notification.
        final int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
        MurlLog.logError("Murl", "NotificationAlarmReceiver::onReceive() notificationId: " + notificationId);

        if(notification != null)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) notificationManager.notify(notificationId, notification);
        }
    }
}
