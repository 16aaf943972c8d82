package com.melravo.unity.notifications

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.util.Log

import com.melravo.unity.notifications.models.PermissionStatus
import com.melravo.unity.notifications.presentation.MelravoNotificationsPresentationManager
import com.melravo.unity.notifications.utils.NotificationsData

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class NotificationsPermissionService {

    /**
     * Non-null while a permission dialog awaits its result. It holds at most one pending request.
     */
    private var permissionContinuation: CancellableContinuation<PermissionStatus>? = null

    fun getPermissionStatus(activity: Activity): PermissionStatus = when {
        // Below Android 13 there is no runtime notifications permission.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> {
            PermissionStatus.GRANTED
        }

        // Checked before rationale so a granted permission is never reported as RATIONALE.
        activity.checkSelfPermission(POST_NOTIFICATIONS) == PERMISSION_GRANTED -> {
            PermissionStatus.GRANTED
        }

        // After one denial the system asks for a rationale, so this must come before the stored
        // denied flag.
        activity.shouldShowRequestPermissionRationale(POST_NOTIFICATIONS) -> {
            PermissionStatus.RATIONALE
        }

        // After a permanent denial the rationale check returns false, as it does before any
        // request. Only the stored flag tells DENIED from NOT_REQUESTED.
        permissionWasDeniedAtLeastOnce(activity, POST_NOTIFICATIONS) -> {
            PermissionStatus.DENIED
        }

        else -> {
            PermissionStatus.NOT_REQUESTED
        }
    }

    suspend fun requestPermission(activity: Activity): PermissionStatus =
        suspendCancellableCoroutine { continuation ->
            // For Android 12 and below, we always get the granted. The whole configuration is made be notifications channel.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                continuation.resume(PermissionStatus.GRANTED)
                return@suspendCancellableCoroutine
            }

            // For apps targeting below API 33, create the notifications channel before asking for permission.
            if (activity.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
                // The channel has to exist before the system will show the permission prompt to
                // such apps.
                val notificationConfig = NotificationsData.getNotificationConfig(activity)
                MelravoNotificationsPresentationManager.createNotificationChannel(activity, notificationConfig)
                // continue to ask for permission.
            }

            // Only one permission request may be pending at a time.
            if (permissionContinuation != null) {
                Log.w(
                    "MelravoNotifications",
                    "Permission already shown. You cannot request more than one at a time."
                )
                continuation.cancel()
                return@suspendCancellableCoroutine
            }

            // If the user already responded (accept/decline), return it immediately.
            getPermissionStatus(activity).takeIf { it != PermissionStatus.RATIONALE && it != PermissionStatus.NOT_REQUESTED }
                ?.let {
                    continuation.resume(it)
                    return@suspendCancellableCoroutine
                }

            // Set the continuation so that the onRequestPermissionsResult() can resume it after the user
            // answers the permission dialog.
            permissionContinuation = continuation
            Log.d("MelravoNotifications", "Request permission")
            activity.requestPermissions(
                arrayOf(POST_NOTIFICATIONS),
                NOTIFICATIONS_PERMISSION_REQUEST_CODE
            )
        }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int) {
        // Other request codes are ignored. Below API 33 no continuation is ever stored, since
        // requestPermission resumes at once.
        if (requestCode == NOTIFICATIONS_PERMISSION_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val status = getPermissionStatus(activity)
            Log.d("MelravoNotifications", "Permission requested: $status")

            // A RATIONALE result after the dialog means the user denied the permission; store that.
            if (status == PermissionStatus.RATIONALE) {
                permissionWasDenied(activity, POST_NOTIFICATIONS)
            }

            // Call after we stored that the user denied the permission.
            permissionContinuation?.resume(status)
            // Cleared so the next requestPermission call is not rejected as a duplicate.
            permissionContinuation = null
        }
    }

    // This value is based on what the user answered when the system permission popup will be called.
    private fun permissionWasDeniedAtLeastOnce(context: Context, permission: String): Boolean =
        getNotificationsPreferences(context).getBoolean(permission, false)

    private fun permissionWasDenied(context: Context, permission: String) {
        // apply() writes to disk asynchronously, but later reads in this process already see true.
        getNotificationsPreferences(context).edit().putBoolean(permission, true).apply()
    }

    private fun getNotificationsPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(NOTIFICATIONS_PREFERENCES, Context.MODE_PRIVATE)

    companion object {
        private const val NOTIFICATIONS_PREFERENCES = "NOTIFICATIONS_PREFERENCES"
        // Must match the code the Activity forwards to onRequestPermissionsResult, or the pending
        // request never resumes.
        private const val NOTIFICATIONS_PERMISSION_REQUEST_CODE = 79098
    }

}
