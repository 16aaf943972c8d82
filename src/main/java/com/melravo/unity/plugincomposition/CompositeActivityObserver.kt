/*
 * Fans each activity callback out to a list of IActivityObserver objects that getObjects returns
 * for the activity-observer metadata key prefix. The list is loaded once, in the constructor, from
 * the given context. Each method hands the same arguments to every listed observer through
 * forEachCatch, in the list's order. The class sets no other state, so it relies on the activity
 * creating it before any callback arrives.
 */
package com.melravo.unity.plugincomposition

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.melravo.unity.plugincomposition.ManifestObjectsProvider.getObjects
import com.melravo.unity.plugincomposition.ObserversExtensions.forEachCatch

class CompositeActivityObserver(context: Context) : IActivityObserver {

    companion object {
        /**
         * Prefix passed to getObjects to pick out the metadata entries for activity observers.
         */
        private const val ACTIVITY_OBSERVER_META_DATA_KEY_PREFIX = "com.melravo.unity.plugincomposition.ACTIVITY_OBSERVER"
    }

    /**
     * Read only at construction; observers declared later are not seen until a new composite is
     * built.
     */
    private var activityObservers: List<IActivityObserver> = getObjects(context, ACTIVITY_OBSERVER_META_DATA_KEY_PREFIX)

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        activityObservers.forEachCatch { it.onCreate(activity, savedInstanceState) }
    }

    override fun onStart(activity: Activity) {
        activityObservers.forEachCatch { it.onStart(activity) }
    }

    override fun onResume(activity: Activity) {
        activityObservers.forEachCatch { it.onResume(activity) }
    }

    override fun onPause(activity: Activity) {
        activityObservers.forEachCatch { it.onPause(activity) }
    }

    override fun onStop(activity: Activity) {
        activityObservers.forEachCatch { it.onStop(activity) }
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        activityObservers.forEachCatch { it.onNewIntent(activity, intent) }
    }

    /**
     * The activity passes Array<String>, which the covariant Array<out String> parameter accepts
     * unchanged.
     */
    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
        activityObservers.forEachCatch { it.onRequestPermissionsResult(activity, requestCode, permissions, grantResults) }
    }
}
