/*
 * A process-wide singleton carries push events between Android and a Unity-side listener. Android
 * callbacks feed in received pushes, opened pushes, new tokens and permission results. Unity calls
 * the interface overrides to set the listener, request permission, register for a token and read
 * status. The foreground flag, the initialized flag, the last opened payload and the listener are
 * all held in this object. setListener must run first, because it is the only place that sets
 * initialized. Token loading and permission requests run on an IO coroutine scope, and every
 * received push is sent as a delivery analytics event whether or not a listener exists.
 */
package com.melravo.unity.notifications

import android.app.Activity
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.melravo.unity.notifications.analytics.AnalyticsEventMapper
import com.melravo.unity.notifications.analytics.AnalyticsTracker
import com.melravo.unity.notifications.models.NotificationPayload
import com.melravo.unity.notifications.models.NotificationsStatus
import com.melravo.unity.notifications.models.PermissionStatus
import com.melravo.unity.notifications.networking.VolleyNetworkService
import com.melravo.unity.notifications.tokenProviders.FirebasePushTokenProvider
import com.melravo.unity.notifications.tokenProviders.IPushTokenProvider
import com.melravo.unity.notifications.utils.AndroidMeta
import com.melravo.unity.notifications.utils.Extensions.toJson
import com.melravo.unity.notifications.utils.Extensions.toNotificationPayload
import com.melravo.unity.notifications.utils.NotificationsData
import com.melravo.unity.notifications.utils.ObjectCreator
import com.unity3d.player.UnityPlayer
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object MelravoNotificationsUnityWrapper : INotificationsUnityWrapper {

    private const val PUSH_DELIVERED = "push_delivered"

    /**
     * Only controls whether a received push reaches the listener. handleAppStateChanged keeps it
     * updated.
     */
    private var isForeground = false
    /**
     * Becomes true only in setListener and is never reset in this object. Until then, received and
     * opened pushes are not forwarded.
     */
    private var initialized = false
    private var deviceToken: String? = null
    /**
     * Holds the JSON of the most recently opened push. It is stored even before initialization, so
     * Unity can read it later through getLastOpenedNotification.
     */
    private var lastOpenedNotification: String? = null

    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the scope, so later token or
     * permission requests can still launch.
     */
    private var coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    internal val permissionService: NotificationsPermissionService by lazy { NotificationsPermissionService() }

    private var notificationListener: IPushNotificationListener? = null

    /**
     * Reads the current Unity activity on every access. Each method that uses it needs Unity to
     * have an active activity at that moment.
     */
    internal val activity: Activity
        get() = UnityPlayer.currentActivity

    fun handleAppStateChanged(isForeground: Boolean) {
        this.isForeground = isForeground
    }

    fun onReceiveNotification(context: Context, notification: Map<String, String>) {
        Log.d("MelravoNotifications", "onReceiveNotification: $notification")
        val data = notification.toNotificationPayload()
        val json = data.toJson()

        // Tracking runs before the initialized check, so deliveries are reported even when no
        // listener has been set.
        trackReceiveNotification(context, data)

        if (!initialized) return
        // Background pushes are tracked but never sent to the listener.
        if (isForeground) {
            notificationListener?.onMessageReceived(json)
        }
    }

    fun onOpenNotification(notification: Map<String, String>) {
        Log.d("MelravoNotifications", "onOpenNotification: $notification")
        val data = notification.toNotificationPayload()
        val json = data.toJson()
        lastOpenedNotification = json

        if (!initialized) return
        notificationListener?.onMessageOpened(json)
    }

    fun onNewToken(token: String?) {
        Log.d("MelravoNotifications", "onTokenReceived: $token")
        // Null tokens are ignored. An empty error string signals success, matching loadAppToken.
        if (token != null) {
            deviceToken = token
            notificationListener?.onTokenReceived(token, "")
        }
    }

    override fun setListener(listener: IPushNotificationListener) {
        this.notificationListener = listener
        this.initialized = true
    }

    override fun registerForRemoteNotifications() {
        val permissionStatus = permissionService.getPermissionStatus(activity)
        // A missing permission is reported through onTokenReceived with an empty token and an
        // error text, not by throwing.
        if (permissionStatus != PermissionStatus.GRANTED) {
            notificationListener?.onTokenReceived(
                token = "",
                error = "Required notifications permissions. Call requestNotificationsPermission first."
            )
            return
        }

        // register is a suspend call, so the token fetch runs on the IO scope instead of the
        // caller's thread.
        coroutineScope.launch {
            loadAppToken(activity)
        }
    }

    override fun setAnalyticsUrl(url: String) {
        Log.d("MelravoNotifications", "Set analytics url: $url")
        NotificationsData.setAnalyticsUrl(activity, url)
    }

    override fun getLastOpenedNotification(): String? = lastOpenedNotification

    override fun getNotificationsStatus(): String {
        val notificationManager = NotificationManagerCompat.from(activity)
        // A channel counts as enabled unless its importance is IMPORTANCE_NONE, and a group counts
        // as enabled unless it is blocked. For example, a muted channel "promo" becomes "promo" to
        // false in the JSON.
        val status = NotificationsStatus(
            areNotificationsEnabled = notificationManager.areNotificationsEnabled(),
            channelsState = notificationManager.notificationChannelsCompat.associate { channel ->
                channel.id to (channel.importance != NotificationManagerCompat.IMPORTANCE_NONE)
            },
            channelGroupsState = notificationManager.notificationChannelGroupsCompat.associate { group ->
                group.id to !group.isBlocked
            },
        )
        return status.toJson()
    }

    override fun requestPermission() {
        coroutineScope.launch {
            // Suspends until the permission service returns a status, then sends its integer value
            // to the listener.
            val status = permissionService.requestPermission(activity)
            Log.d("MelravoNotifications", "Permission status: $status")
            notificationListener?.onPermissionResponse(status.value)
        }
    }

    override fun getPermissionStatus(): Int {
        return permissionService.getPermissionStatus(activity).value
    }

    internal fun getPermissionStatusInternal(): PermissionStatus {
        return permissionService.getPermissionStatus(activity)
    }

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Passes only the activity and request code to the permission service.
        permissionService.onRequestPermissionsResult(activity, requestCode)
    }

    internal suspend fun loadAppToken(context: Context) {
        // Any exception, including a failed cast of a custom provider, becomes an empty token plus
        // its message (or "Unknown error"). A success always sends an empty error string.
        try {
            val tokenProvider = getTokenProvider(context)
            Log.d("MelravoNotifications", "Token provider: ${tokenProvider::class.java}")
            val token = tokenProvider.register()
            Log.d("MelravoNotifications", "onTokenReceived: $token")
            notificationListener?.onTokenReceived(token = token, error = "")
        } catch (e: Exception) {
            Log.e("MelravoNotifications", "Fail request push token: ${e.message}", e)
            notificationListener?.onTokenReceived(token = "", error = e.message ?: "Unknown error")
        }
    }

    private fun getTokenProvider(context: Context): IPushTokenProvider {
        // Manifest meta-data can name a custom provider class, and Firebase is used when the key
        // is absent. The named class needs a constructor taking a Context and must implement
        // IPushTokenProvider.
        val tokenProviderClassName = AndroidMeta.getString(
            context, "com.melravo.unity.notifications.NOTIFICATION_PUSH_PROVIDER"
        )

        return if (tokenProviderClassName != null) {
            ObjectCreator.createByClassName(
                className = tokenProviderClassName,
                argsTypes = arrayOf(Context::class.java),
                args = arrayOf(context)
            ) as IPushTokenProvider
        } else {
            FirebasePushTokenProvider(context)
        }
    }

    private fun trackReceiveNotification(context: Context, notificationPayload: NotificationPayload) {
        // A new tracker and network service are built for each push from the stored analytics URL
        // and notification config.
        val analyticsUrl = NotificationsData.getAnalyticsUrl(context)
        val notificationConfig = NotificationsData.getNotificationConfig(context)
        val networkService = VolleyNetworkService(context, notificationConfig)
        val tracker = AnalyticsTracker(analyticsUrl, notificationConfig, networkService)
        val analyticsEvent = AnalyticsEventMapper.toAnalyticsEvent(
            payload = notificationPayload,
            eventName = PUSH_DELIVERED,
            context = context,
        )
        tracker.send(analyticsEvent)
    }
}
