/*
 * Unity player activity that passes its lifecycle, new-intent and permission-result callbacks to a
 * composite observer. Each override calls the superclass first and then the observer, so observers
 * run after Unity has handled the event. The observer is built before super.onCreate and told of
 * creation only after it.
 */
package com.melravo.unity.plugincomposition

import android.content.Intent
import android.os.Bundle
import com.unity3d.player.UnityPlayerActivity

open class CompositeActivity : UnityPlayerActivity() {

    private lateinit var activityObserver: IActivityObserver

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned first because every other override reads this lateinit field and would throw if
        // it were still unset.
        activityObserver = CompositeActivityObserver(this)
        super.onCreate(savedInstanceState)
        activityObserver.onCreate(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        activityObserver.onStart(this)
    }

    override fun onResume() {
        super.onResume()
        activityObserver.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        activityObserver.onPause(this)
    }

    override fun onStop() {
        super.onStop()
        activityObserver.onStop(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        activityObserver.onNewIntent(this, intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        activityObserver.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
