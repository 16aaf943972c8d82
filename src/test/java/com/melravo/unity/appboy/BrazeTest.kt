/*
 * Robolectric tests of the Braze wiring through the composite Firebase service and composite
 * activity. The first test checks that a new token is registered with Braze only while the Braze
 * settings provide an API key. The second checks that Braze pushes from Firebase and ADM are built
 * by the presenter and tapped through Braze's trampoline into the game, while a game push opens
 * CompositeActivity directly. The third checks that the activity lifecycle and BrazeHelper reach
 * Braze.
 */
package com.melravo.unity.appboy

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.braze.Braze
import com.braze.events.SessionStateChangedEvent
import com.braze.push.NotificationTrampolineActivity
import com.braze.support.PackageUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.melravo.unity.notifications.MelravoNotificationsUnityWrapper
import com.melravo.unity.notifications.RecordingListener
import com.melravo.unity.notifications.presentation.MelravoNotificationsPresentationManager
import com.melravo.unity.notifications.waitFor
import com.melravo.unity.plugincomposition.CompositeActivity
import com.melravo.unity.plugincomposition.CompositeFirebaseMessagingService
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrazeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // the configured endpoint is this machine; keep Braze from trying it at all
        Braze.outboundNetworkRequestsOffline = true
        // Before every test, both the wrapper and the presentation manager get the app state set
        // to false. Both are reached statically and are shared across tests in the process.
        MelravoNotificationsUnityWrapper.handleAppStateChanged(false)
        MelravoNotificationsPresentationManager.handleAppStateChanged(false)
    }

    @After
    fun tearDown() = PackageUtils.setResourcePackageName(app.packageName)

    /**
     * Creates the service and runs one start command for the intent, with flags 0 and start id 1,
     * the way the system delivers a Firebase event.
     */
    private fun startService(intent: Intent) =
        Robolectric.buildService(CompositeFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)

    private fun newToken(token: String) =
        startService(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, token))

    /**
     * Each pair becomes one string extra, the same form the push data keys and values take in the
     * intent.
     */
    private fun extras(vararg data: Pair<String, String>) = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }

    /**
     * Reads the notifications that the shadow NotificationManager recorded as posted.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun title(notification: Notification) = notification.extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun aNewTokenIsRegisteredWithBrazeOnlyWhenAnApiKeyIsConfigured() {
        newToken("first")
        // The token reaches Braze asynchronously, so the test polls until Braze reports it.
        waitFor { Braze.getInstance(app).registeredPushToken == "first" }

        // Braze settings read from a package that holds none: no API key
        PackageUtils.setResourcePackageName("com.example.none")
        // With the settings read from a package that has no API key, this token must not replace
        // "first".
        newToken("second")
        PackageUtils.setResourcePackageName(app.packageName)
        // Gives a registration that must not happen 300 ms to show up before the assertion.
        Thread.sleep(300)
        assertEquals("first", Braze.getInstance(app).registeredPushToken)
    }

    @Test
    fun brazePushesAreBuiltByTheFactoryAndOthersLeftToTheNotificationsModule() {
        // Two pushes carrying "_ab" arrive, one as a Firebase messaging event and one as the ADM
        // receive broadcast. The third push also carries push_source "game".
        startService(Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(extras("_ab" to "true", "t" to "From Firebase", "a" to "Text")))
        waitFor { notifications().size == 1 }
        app.sendBroadcast(Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.packageName)
            .putExtras(extras("_ab" to "true", "t" to "From ADM", "a" to "Text")))
        waitFor { notifications().size == 2 }
        startService(Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(extras("push_source" to "game", "t" to "Game push", "_ab" to "true")))
        waitFor { notifications().size == 3 }
        // The extra wait gives any unexpected notification time to be posted, so the later count
        // of 3 shows that each push posted exactly one notification.
        Thread.sleep(300)

        // Each notification is picked by its title, and single fails if a title is missing or
        // appears twice.
        val (firebase, adm, game) = notifications().sortedBy { it.`when` }.let { list -> listOf("From Firebase", "From ADM", "Game push").map { t -> list.single { title(it) == t } } }
        for (braze in listOf(firebase, adm)) {
            // built by the presenter (its status-bar icon), tapped through Braze with the data payload copied into its extras
            assertEquals(net.wellarix.solitaire.R.drawable.icon_notification, braze.smallIcon.resId)
            // savedIntent is the intent the shadow PendingIntent was created with, so the tap
            // target can be checked without sending it.
            val tap = shadowOf(braze.contentIntent).savedIntent
            assertEquals("com.braze.push.NotificationTrampolineActivity", tap.component!!.className)
            // The push's own data must be copied under the package-named DataPayload bundle inside
            // the "extra" bundle, with the same title.
            assertEquals(title(braze), tap.getBundleExtra("extra")!!.getBundle("${app.packageName}.DataPayload")!!.getString("t"))
        }
        val gameTap = shadowOf(game.contentIntent).savedIntent
        assertEquals(CompositeActivity::class.java.name, gameTap.component!!.className)
        assertEquals(3, notifications().size)

        // a tap goes through Braze's trampoline, then Braze opens the game with the data payload
        val listener = RecordingListener()
        MelravoNotificationsUnityWrapper.setListener(listener)
        // Replays the Firebase push's tap by building the trampoline activity with its saved
        // intent. Braze then starts the next activity, and waitFor detects it.
        Robolectric.buildActivity(NotificationTrampolineActivity::class.java, shadowOf(firebase.contentIntent).savedIntent).setup()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(CompositeActivity::class.java.name, opened.component!!.className)
        Robolectric.buildActivity(CompositeActivity::class.java, opened).setup()
        // The listener's single event is "opened:" followed by JSON whose rawData is itself the
        // push data as a JSON string, so it is parsed twice to reach "t".
        assertEquals("From Firebase", JSONObject(JSONObject(listener.events.single().removePrefix("opened:")).getString("rawData")).getString("t"))
    }

    @Test
    fun theActivityObserverAndTheHelperReachBrazesUnityBridge() {
        // A CopyOnWriteArrayList lets Braze's callback add session events while the test thread
        // reads them in waitFor.
        val sessions = CopyOnWriteArrayList<SessionStateChangedEvent.ChangeType>()
        Braze.getInstance(app).subscribeToSessionUpdates { event: SessionStateChangedEvent -> sessions += event.eventType }
        Robolectric.buildActivity(CompositeActivity::class.java).setup()
        // Setting up CompositeActivity must lead Braze to start a session, which shows that its
        // lifecycle callbacks reach Braze.
        waitFor { SessionStateChangedEvent.ChangeType.SESSION_STARTED in sessions }

        // The helper's call must start Braze's content cards activity, which is taken from the
        // app's queue of started activities.
        BrazeHelper.getInstance().launchContentCardsActivity()
        assertEquals("com.braze.ui.activities.ContentCardsActivity",
            shadowOf(app).nextStartedActivity.component!!.className)
    }
}
