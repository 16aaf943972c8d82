/*
 * Schedules and cancels local notifications. onCreate registers the notification channel.
 * SetNotification builds the notification straight away, puts it in a broadcast intent aimed at
 * NotificationAlarmReceiver, and sets an alarm that fires it after a delay. CancelNotification
 * rebuilds a matching PendingIntent and removes that alarm. Each string id becomes an int through
 * hashCode, which serves as both the notification id and the PendingIntent request code, and the
 * id is also appended to the intent action, so each id has its own scheduled broadcast.
 */
package net.wellarix.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import at.ixrelix.murl.MurlActivityBase;
import at.ixrelix.murl.MurlAddon;
import at.ixrelix.murl.MurlLog;

import java.io.UnsupportedEncodingException;

import net.wellarix.solitaire.R;

public class NotificationControl implements MurlAddon
{
    public static NotificationControl sNotificationControl;

    private static String NOTIFICATION_CHANNEL_ID = "wellarix_notification_channel_1";
    private static final String ACTION_SHOW_NOTIFICATION = "net.wellarix.notification.show_";
    private static final String INTENT_ID_NAME = "net.wellarix.notification.id";

    private MurlActivityBase mActivity;

    public NotificationControl() {}

    public NotificationControl(Activity activity)
    {
        sNotificationControl = this;
        mActivity = (MurlActivityBase) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        MurlLog.log("Murl", "NotificationControl::onCreate()");

        NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Runs on every onCreate; creating a channel with an existing id keeps the user's
            // current settings for that channel.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Solitaire - Grand Harvest", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(true);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onStart() {}
    @Override
    public void onStop() {}
    @Override
    public void onRestart() {}
    @Override
    public void onResume() {}
    @Override
    public void onPause() {}
    @Override
    public void onDestroy() {}
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        MurlLog.log("Murl", "NotificationControl::onActivityResult()");
    }

    static int SetNotification(String id, double time, String title, byte[] message)
    {
        String textMessage;
        try
        {
            // The message arrives as bytes and is decoded as UTF-8 before it is logged and shown.
            textMessage = new String(message, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return 0;
        }
        MurlLog.log("Murl", "NotificationControl::SetNotification() id: " + id + " time: " + time + " title: " + title + " message: " + textMessage);

        if(sNotificationControl == null) return 0;
        final MurlActivityBase activity = sNotificationControl.mActivity;
        final int notificationId = id.hashCode();
        // The notification is built at scheduling time, so its title and text are fixed now, not
        // when it fires.
        final Notification notification = CreateNotification(title, textMessage, notificationId);

        final Intent notificationIntent = new Intent(activity, NotificationAlarmReceiver.class);
        // Including the id in the action makes intents for different ids distinct. Rescheduling
        // the same id updates the extras through FLAG_UPDATE_CURRENT, and set() with an equal
        // PendingIntent replaces the earlier alarm.
        notificationIntent.setAction(ACTION_SHOW_NOTIFICATION + id);
        notificationIntent.putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, notificationId);
        notificationIntent.putExtra(NotificationAlarmReceiver.NOTIFICATION, notification);

        final PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // time is in seconds; for example 90.5 becomes 90500 ms after elapsedRealtime.
        // ELAPSED_REALTIME_WAKEUP keeps counting during sleep, ignores wall-clock changes and
        // wakes the device.
        final long millies = (long)(time * 1000);
        if (alarmManager != null) alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millies, pendingIntent);
        return 1;
    }

    static int CancelNotification(String id)
    {
        MurlLog.log("Murl", "NotificationControl::CancelNotification() id: " + id);

        if(sNotificationControl == null) return 0;
        final MurlActivityBase activity = sNotificationControl.mActivity;
        final int notificationId = id.hashCode();
        // Matching uses the component, the action and the request code, not the extras, so a bare
        // intent with the same id finds the scheduled one.
        final Intent notificationIntent = new Intent(activity, NotificationAlarmReceiver.class);
        notificationIntent.setAction(ACTION_SHOW_NOTIFICATION + id);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(pendingIntent != null)
        {
            final AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // Only the pending alarm is removed; a notification that has already been posted stays
            // visible.
            if (alarmManager != null) alarmManager.cancel(pendingIntent);
            return 1;
        }
        return 0;
    }

    private static Notification CreateNotification(String title, String message, int id)
    {
        if(sNotificationControl == null) return null;

        final MurlActivityBase activity = sNotificationControl.mActivity;

        // The builder uses the channel id that onCreate registered.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, NOTIFICATION_CHANNEL_ID)
            .a((CharSequence) title)
            .a(new NotificationCompat.b().a(message))
            .b((CharSequence) message)
            .a(R.drawable.icon_notification)
            .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon))
            .c(message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder.a(NotificationCompat.CATEGORY_RECOMMENDATION);
        }

        builder.b(NotificationCompat.PRIORITY_DEFAULT);
        builder.setLights(Color.CYAN, 500, 4000);
        builder.c(0xFF0080FF);
        // Tapping the notification reopens the activity's own class with the numeric id as an
        // extra. Using the id as the request code keeps each notification's tap intent separate.
        final Intent notificationIntent = new Intent(activity, activity.getClass());
        notificationIntent.putExtra(INTENT_ID_NAME, id);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.a(pendingIntent);
        Notification notification = builder.a();
        // FLAG_AUTO_CANCEL dismisses the notification when it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }
}
