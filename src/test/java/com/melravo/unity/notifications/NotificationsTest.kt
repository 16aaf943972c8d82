/*
 * Exercises the push-notification plugin under Robolectric: messages are fed to
 * CompositeFirebaseMessagingService as Firebase messaging intents, and the tests check what
 * reaches the plugin's listener, which notifications get posted and which analytics requests hit a
 * local HttpServer. Before each test, setUp marks the app as not in the foreground in both the
 * wrapper and the presentation manager and starts the server. Configuration is read from manifest
 * meta-data, which setMeta rewrites by reinstalling the package; config edits the manifest's JSON
 * by plain text replacement, so the search strings must match the manifest exactly.
 */
package com.melravo.unity.notifications

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.melravo.unity.notifications.models.PermissionStatus
import com.melravo.unity.notifications.presentation.MelravoNotificationsPresentationManager
import com.melravo.unity.notifications.presentation.base.PushNotificationPresenter
import com.melravo.unity.notifications.presentation.base.RichPushNotificationPresenter
import com.melravo.unity.notifications.tokenProviders.IPushTokenProvider
import com.melravo.unity.plugincomposition.CompositeActivity
import com.melravo.unity.plugincomposition.CompositeFirebaseMessagingService
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * Records each callback as "kind:payload" in a thread-safe list, since the tests read it while
 * background work may still be calling in.
 */
class RecordingListener : IPushNotificationListener {
    val events = CopyOnWriteArrayList<String>()
    /**
     * Token and error are joined by "|", so a success reads like "token:new-token|" with an empty
     * error part.
     */
    override fun onTokenReceived(token: String?, error: String) { events += "token:$token|$error" }
    override fun onMessageReceived(notification: String) { events += "received:$notification" }
    override fun onMessageOpened(notification: String) { events += "opened:$notification" }
    override fun onPermissionResponse(status: Int) { events += "permission:$status" }
}

/** Runs the main looper until condition holds, for 10 s at most. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
    }
    assertTrue(condition())
}

/** Waits until the presentation manager has handled each push it was handed; it reads the app state in its own coroutine. */
fun waitForPresentation() {
    // Reads the manager's private static scope by reflection, hence get(null); renaming that field
    // breaks this helper.
    val scope = MelravoNotificationsPresentationManager::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(null) as CoroutineScope
    // Done once the scope's job has no children; with nothing pending it passes at once, so it
    // only helps after a delivery.
    waitFor { scope.coroutineContext.job.children.none() }
}

/**
 * A provider that is always available and always registers "fixed-token"; the context is accepted
 * and ignored.
 */
class FixedTokenProvider(@Suppress("UNUSED_PARAMETER") context: Context) : IPushTokenProvider {
    override fun isAvailable() = true
    override suspend fun register() = "fixed-token"
    override suspend fun unregister() {}
}

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val listener = RecordingListener()
    private val requests = CopyOnWriteArrayList<String>()
    private val posted = CopyOnWriteArrayList<String>()
    /**
     * Volatile because the server thread reads it while the test thread changes it.
     */
    @Volatile private var analyticsStatus = 200
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun setUp() {
        // Both objects keep their own foreground flag, and they persist across tests, so each test
        // starts in the background.
        MelravoNotificationsUnityWrapper.handleAppStateChanged(false)
        MelravoNotificationsPresentationManager.handleAppStateChanged(false)
        // A 4×4 PNG built with the JVM's ImageIO, served for every .png path.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // One catch-all context: .png paths are images answered with 200, every other path is
            // an analytics post whose body is kept.
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                requests += path
                val isImage = path.endsWith(".png")
                if (!isImage) posted += exchange.requestBody.readBytes().decodeToString()
                val body = if (isImage) png else "{}".toByteArray()
                // Only non-image requests get the adjustable analyticsStatus.
                exchange.sendResponseHeaders(if (isImage) 200 else analyticsStatus, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() = server.stop(0)

    private fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // do-while, so the looper is idled at least once even for a zero duration.
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } while (System.currentTimeMillis() < end)
    }

    /** Reinstalls the package with the meta-data entry; that drops the launcher's intent filter. */
    private fun setMeta(key: String, value: String) {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_META_DATA)
        // The meta-data bundle is changed in place on the fetched info; installPackage then makes
        // it visible to later lookups.
        info.applicationInfo!!.metaData.putString(key, value)
        shadowOf(app.packageManager).installPackage(info)
    }

    /** The manifest's config with some values replaced. */
    private fun config(vararg changes: Pair<String, String>): String =
        changes.fold(app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData.getString(CONFIG)!!) { json, (from, to) -> json.replace(from, to) }

    private fun deliver(vararg data: Pair<String, String>) {
        val extras = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }
        // startCommand(0, 1) hands the intent to the service as a start with no flags and start id
        // 1.
        Robolectric.buildService(CompositeFirebaseMessagingService::class.java,
            Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(extras)).create().startCommand(0, 1)
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * With a null intent the activity is built with Robolectric's default launch intent.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(CompositeActivity::class.java, intent).setup()

    @Test
    fun pushGoesToUnityInForegroundAndIsPostedInBackgroundAndTracked() {
        val controller = launch()
        MelravoNotificationsUnityWrapper.setListener(listener)
        MelravoNotificationsUnityWrapper.setAnalyticsUrl("$base/analytics")
        ShadowBuild.setManufacturer("Wellphone")
        ShadowBuild.setModel("WellphoneX1")
        val data = arrayOf("push_source" to "game", "ppt" to "promo", "t" to "Title", "a" to "Text", "ab_li" to "$base/icon.png")

        // First delivery while the activity is resumed: it must go to the listener, not the status
        // bar.
        deliver(*data)
        waitForPresentation()
        // After pause the app counts as background, so the same push is posted; both deliveries
        // are tracked, hence two posts.
        controller.pause()
        deliver(*data)
        waitFor { notifications().isNotEmpty() && posted.size == 2 }

        // single: only the foreground push reached the listener; rawDataType comes from "ppt" and
        // rawData holds the original data as a JSON string.
        val received = JSONObject(listener.events.single().removePrefix("received:"))
        assertEquals("promo", received.getString("rawDataType"))
        assertEquals("Title", JSONObject(received.getString("rawData")).getString("t"))
        val notification = notifications().single()
        assertEquals("default", notification.channelId)
        // The "default" channel exists after the post.
        assertTrue(NotificationManagerCompat.from(app).getNotificationChannelCompat("default") != null)
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT))
        // The large icon comes from the "ab_li" URL, downloaded from the local server.
        assertTrue(notification.getLargeIcon() != null && "/icon.png" in requests)
        val tap = shadowOf(notification.contentIntent).savedIntent
        // Tapping the notification carries the original data under "<package>.DataPayload".
        assertEquals("Title", tap.getBundleExtra("${app.packageName}.DataPayload")!!.getString("t"))
        for (body in posted) {
            val event = JSONArray(body).getJSONObject(0)
            assertEquals("push_delivered", event.getString("event_name"))
            assertEquals("promo", event.getString("raw_data_type"))
            // The manufacturer prefix is stripped from the model: "WellphoneX1" with manufacturer
            // "Wellphone" is reported as "X1".
            assertEquals("X1", event.getString("device_model"))
        }
    }

    @Test
    fun showRulesSkipThirdPartyForegroundAndEmptyPushes() {
        // Without push_source "game" the push counts as third party and is not shown by default.
        deliver("t" to "third party")
        // A game push with neither "t" nor "a" is not shown either.
        deliver("push_source" to "game", "s" to "neither title nor body")
        deliver("push_source" to "game", "t" to "marker")
        waitForPresentation()
        // waitForPresentation has let all three pushes be handled, so exactly one title proves the
        // other two were skipped.
        assertEquals(listOf("marker"), notifications().map { it.extras.getString(Notification.EXTRA_TITLE) })

        // the config may ask for third-party pushes and pushes in the foreground; the plain presenter
        // shows them (the manifest's Braze presenter leaves them to Braze)
        setMeta("com.melravo.unity.notifications.NOTIFICATION_PRESENTER", PushNotificationPresenter::class.java.name)
        setMeta(CONFIG, config("\"showNotificationsInForeground\":false" to "\"showNotificationsInForeground\":true",
            "\"showNotificationsForThirdPartyProviders\":false" to "\"showNotificationsForThirdPartyProviders\":true"))
        // Launching puts the app in the foreground, so this push is third party and foreground at
        // once; it is shown only because both flags are now true.
        launch()
        deliver("t" to "third party in foreground", "uri" to "solitaire://promo")
        waitFor { notifications().size == 2 }
    }

    @Test
    fun analyticsRetriesServerErrorsUntilItsTimeBudgetEnds() {
        // Shrinks the retry timing so the budget fits the test: 10–20 ms between retries, 50 ms
        // per request, 500 ms in total.
        setMeta(CONFIG, config("\"analyticsMinRetryDelayMs\":1000" to "\"analyticsMinRetryDelayMs\":10",
            "\"analyticsMaxRetryDelayMs\":30000" to "\"analyticsMaxRetryDelayMs\":20",
            "\"analyticsRequestTimeoutMs\":5000" to "\"analyticsRequestTimeoutMs\":50",
            "\"analyticsRetriesTimeoutMs\":60000" to "\"analyticsRetriesTimeoutMs\":500"))
        launch()
        MelravoNotificationsUnityWrapper.setAnalyticsUrl("$base/analytics")
        analyticsStatus = 500
        deliver("push_source" to "game")
        // Server errors are retried: at least three posts for one push.
        waitFor { posted.size >= 3 }
        // Well past the 500 ms budget, then a further 300 ms with no new post shows the retries
        // have stopped.
        idleFor(700)
        val attempts = posted.size
        idleFor(300)
        assertEquals(attempts, posted.size)

        // a client error is not retried
        analyticsStatus = 400
        deliver("push_source" to "game")
        // A 400 gets exactly one post.
        waitFor { posted.size == attempts + 1 }
        idleFor(300)
        assertEquals(attempts + 1, posted.size)
    }

    @Test
    fun tokenReachesListenerFromServiceFirebaseAndNamedProvider() {
        launch()
        MelravoNotificationsUnityWrapper.setListener(listener)
        // A new-token intent from Firebase reaches the listener as the first event.
        Robolectric.buildService(CompositeFirebaseMessagingService::class.java,
            Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "new-token"))
            .create().startCommand(0, 1)
        MelravoNotificationsUnityWrapper.registerForRemoteNotifications()
        assertEquals("token:new-token|", listener.events[0])
        // Without POST_NOTIFICATIONS, registration answers synchronously with an empty token and a
        // permission error.
        assertTrue(listener.events[1].startsWith("token:|Required notifications permissions"))

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        MelravoNotificationsUnityWrapper.registerForRemoteNotifications()
        waitFor { listener.events.size == 3 }
        // With the permission granted, the token is the one FirebaseMessaging itself returns.
        assertEquals("token:${FirebaseMessaging.getInstance().token.result}|", listener.events[2])

        // Naming a provider class in meta-data changes the token source on the next registration,
        // with no relaunch.
        setMeta("com.melravo.unity.notifications.NOTIFICATION_PUSH_PROVIDER", FixedTokenProvider::class.java.name)
        MelravoNotificationsUnityWrapper.registerForRemoteNotifications()
        waitFor { listener.events.size == 4 }
        assertEquals("token:fixed-token|", listener.events[3])
    }

    @Test
    fun permissionRequestedAtStartupThenDeniedThenGranted() {
        // Base64 config asking for the request at start-up
        setMeta(CONFIG, Base64.encodeToString(config("\"requestPermissionOnAppStartup\":false" to "\"requestPermissionOnAppStartup\":true").toByteArray(), Base64.NO_WRAP))
        MelravoNotificationsUnityWrapper.setListener(listener)
        val activity = launch().get()
        // The start-up request happens after launch, so the test waits for it.
        waitFor { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // While the request is unanswered the status is still NOT_REQUESTED.
        assertEquals(PermissionStatus.NOT_REQUESTED.value, MelravoNotificationsUnityWrapper.getPermissionStatus())

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        // A denial while the system would show a rationale is reported as RATIONALE.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { listener.events.size == 1 }
        assertEquals("permission:${PermissionStatus.RATIONALE.value}", listener.events[0])

        // denied for good: no rationale any more, the stored flag tells
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, false)
        // With the rationale gone, the earlier denial stored by the plugin makes the status DENIED
        // instead of NOT_REQUESTED.
        assertEquals(PermissionStatus.DENIED.value, MelravoNotificationsUnityWrapper.getPermissionStatus())
        MelravoNotificationsUnityWrapper.requestPermission()
        waitFor { listener.events.size == 2 }
        assertEquals("permission:${PermissionStatus.DENIED.value}", listener.events[1])

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        MelravoNotificationsUnityWrapper.requestPermission()
        waitFor { listener.events.size == 3 }
        // Once granted, requestPermission reports GRANTED.
        assertEquals("permission:${PermissionStatus.GRANTED.value}", listener.events[2])
    }

    @Test
    fun tappedNotificationOpensTheGameWithItsOwnPayload() {
        MelravoNotificationsUnityWrapper.setListener(listener)
        deliver("push_source" to "game", "t" to "Older: gift", "ppt" to "gift")
        waitFor { notifications().size == 1 }
        deliver("push_source" to "game", "t" to "Newer: tournament", "ppt" to "tournament")
        waitFor { notifications().size == 2 }
        val older = notifications().single { it.extras.getString(Notification.EXTRA_TITLE) == "Older: gift" }
        // Launches from the older notification's own tap intent, with the newer one still posted.
        launch(shadowOf(older.contentIntent).savedIntent)

        // The opened payload must be the tapped, older one, and the listener hears exactly this
        // one open with the same JSON.
        val json = MelravoNotificationsUnityWrapper.getLastOpenedNotification()!!
        assertEquals(listOf("opened:$json"), listener.events)
        assertEquals("gift", JSONObject(json).getString("rawDataType"))
        assertEquals("Older: gift", JSONObject(JSONObject(json).getString("rawData")).getString("t"))
    }

    @Test
    fun notificationsStatusJson() {
        launch()
        val manager = NotificationManagerCompat.from(app)
        // HIGH importance counts as enabled and NONE as disabled in channelsState.
        manager.createNotificationChannel(NotificationChannelCompat.Builder("on", NotificationManagerCompat.IMPORTANCE_HIGH).setName("on").build())
        manager.createNotificationChannel(NotificationChannelCompat.Builder("off", NotificationManagerCompat.IMPORTANCE_NONE).setName("off").build())
        // Notifications are turned off for the whole app, independent of the channels.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)

        // channelsState maps each channel id to whether it is enabled.
        val status = JSONObject(MelravoNotificationsUnityWrapper.getNotificationsStatus())
        assertFalse(status.getBoolean("areNotificationsEnabled"))
        assertTrue(status.getJSONObject("channelsState").getBoolean("on"))
        assertFalse(status.getJSONObject("channelsState").getBoolean("off"))
    }

    @Test
    fun richPresenterNamedByMetaDataShowsCollapsedAndExpandedViews() {
        setMeta("com.melravo.unity.notifications.NOTIFICATION_PRESENTER", RichPushNotificationPresenter::class.java.name)
        // The "extra" value is itself JSON, carrying the collapsed-view and expanded-view image
        // URLs.
        deliver("push_source" to "game", "t" to "Rich", "a" to "Text", "uri" to "solitaire://promo",
            "extra" to """{"ab_sbg":"$base/collapsed.png","appboy_image_url":"$base/expanded.png"}""")
        waitFor { notifications().isNotEmpty() }

        val notification = notifications().single()
        assertEquals(R.layout.push_collapsed, notification.contentView.layoutId)
        assertEquals(R.layout.push_expanded, notification.bigContentView.layoutId)
        // Inflates the RemoteViews into real views under a throwaway parent so their contents can
        // be checked.
        val collapsed = notification.contentView.apply(app, FrameLayout(app))
        assertEquals("Rich", collapsed.findViewById<TextView>(R.id.collapsed_title)!!.text.toString())
        assertEquals(View.VISIBLE, collapsed.findViewById<View>(R.id.collapsed_image)!!.visibility)
        val expanded = notification.bigContentView.apply(app, FrameLayout(app))
        assertEquals(View.VISIBLE, expanded.findViewById<View>(R.id.expanded_image)!!.visibility)
        // Both images were fetched from the local server.
        assertTrue("/collapsed.png" in requests && "/expanded.png" in requests)
    }

    private companion object {
        /**
         * Meta-data key holding the notification config, as plain JSON or Base64.
         */
        const val CONFIG = "com.melravo.unity.notifications.NOTIFICATION_CONFIG"
    }
}
