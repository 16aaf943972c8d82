/*
 * Robolectric tests of the Amazon Device Messaging path. The first test checks that registration
 * through the Amazon token provider reports the ADM registration id to the Unity listener. The
 * second checks that a second register call fails while one is pending. The third checks that a
 * received message reaches the listener while the activity is resumed, and that a broadcast
 * without extras yields nothing. Both the Unity wrapper and the presentation manager are static
 * singletons, so setUp calls handleAppStateChanged(false) on each and installs a fresh
 * RecordingListener before every test.
 */
package com.melravo.unity.notifications.amazon

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import com.amazon.device.messaging.ADM
import com.melravo.unity.notifications.MelravoNotificationsUnityWrapper
import com.melravo.unity.notifications.RecordingListener
import com.melravo.unity.notifications.presentation.MelravoNotificationsPresentationManager
import com.melravo.unity.notifications.waitFor
import com.melravo.unity.notifications.waitForPresentation
import com.melravo.unity.notifications.tokenProviders.AmazonPushTokenProvider
import com.melravo.unity.plugincomposition.CompositeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val listener = RecordingListener()

    @Before
    fun setUp() {
        MelravoNotificationsUnityWrapper.handleAppStateChanged(false)
        MelravoNotificationsPresentationManager.handleAppStateChanged(false)
        MelravoNotificationsUnityWrapper.setListener(listener)
    }

    private fun receive(extras: Bundle?) {
        // Limiting the broadcast to this package reaches only the app's own receivers; a null
        // bundle leaves the intent with no extras at all, which is the dropped case in the third
        // test.
        val intent = Intent(ADM.ACTION_RECEIVE).setPackage(app.packageName)
        if (extras != null) intent.putExtras(extras)
        app.sendBroadcast(intent)
        // Robolectric runs broadcast receivers through the main looper, so idling it handles the
        // broadcast before receive returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun theNamedAmazonProviderAnswersTheAdmRegistrationId() {
        // The meta-data key names the push provider class, and the package is reinstalled with it
        // before the activity is built and registration begins.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_META_DATA)
        info.applicationInfo!!.metaData.putString("com.melravo.unity.notifications.NOTIFICATION_PUSH_PROVIDER", AmazonPushTokenProvider::class.java.name)
        shadowOf(app.packageManager).installPackage(info)
        Robolectric.buildActivity(CompositeActivity::class.java).setup()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)

        MelravoNotificationsUnityWrapper.registerForRemoteNotifications()
        // Registration completes asynchronously, so the test polls until the first listener event
        // arrives.
        waitFor { listener.events.isNotEmpty() }

        val registrationId = ADM(app).registrationId
        assertTrue(registrationId != null)
        // There must be exactly one event, the token line for the id ADM now holds: for id abc it
        // is token:abc| with nothing after the bar.
        assertEquals(listOf("token:$registrationId|"), listener.events)
    }

    @Test
    fun aSecondRegistrationWhileOneIsPendingFails() {
        val provider = AmazonPushTokenProvider(app)
        val first = GlobalScope.async(Dispatchers.IO) { provider.register() }
        // Spins until the first call has made this provider the handler's registration listener
        // while no id is stored yet, that is, while that registration is still pending.
        while (AdmRegistrationHandler.registrationListener !== provider || ADM(app).registrationId != null) Thread.sleep(10)
        Thread.sleep(50)

        val second = runCatching { runBlocking { provider.register() } }
        assertEquals("You can't call register twice", second.exceptionOrNull()!!.message)

        // The rejected second call must not disturb the first, which still finishes with the id
        // ADM stored.
        waitFor { first.isCompleted }
        assertEquals(ADM(app).registrationId, runBlocking { first.await() })
    }

    @Test
    fun anAdmMessageReachesUnityAndThePresentationManagerAndOneWithoutExtrasIsDropped() {
        val controller = Robolectric.buildActivity(CompositeActivity::class.java).setup()
        val message = Bundle().apply { putString("push_source", "game"); putString("t", "From ADM"); putString("ppt", "daily") }

        receive(message)
        waitFor { listener.events.size == 1 }
        assertTrue(listener.events[0].startsWith("received:") && "From ADM" in listener.events[0])
        waitForPresentation()

        // Once the activity is paused, neither the extras-less broadcast nor the repeated message
        // may add a listener event, and only one notification titled From ADM exists in total.
        controller.pause()
        receive(null)
        receive(message)
        waitForPresentation()
        assertEquals(listOf("From ADM"), notifications().map { it.extras.getString(Notification.EXTRA_TITLE) })
        assertEquals(1, listener.events.size)
    }
}
