/*
 * Calls NotificationAlarmReceiver directly with two intents and checks, through the shadow
 * NotificationManager, that only the one carrying a Notification is posted, under the id from its
 * NOTIFICATION_ID extra.
 */
package net.wellarix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationAlarmReceiverTest {

    @Test
    fun postsTheNotificationInItsIntentAndIgnoresAnIntentWithoutOne() {
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = Notification.Builder(context, "daily").setContentTitle("Daily challenge").build()

        NotificationAlarmReceiver().onReceive(context, Intent()
            .putExtra(NotificationAlarmReceiver.NOTIFICATION, notification)
            .putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, 7))
        // This intent carries an id but no notification, so it must post nothing.
        NotificationAlarmReceiver().onReceive(context, Intent().putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, 8))

        assertEquals(1, manager.size())
        // The lookup uses 7, the id from the intent extra, which shows the receiver posts under
        // that id.
        assertEquals("Daily challenge", manager.getNotification(7).extras.getString(Notification.EXTRA_TITLE))
    }
}
