/*
 * Provides one shared BrazeUnityActivityWrapper to Unity-side callers through a lazily created
 * singleton whose methods forward to the wrapper.
 */
package com.melravo.unity.appboy

import com.braze.unity.BrazeUnityActivityWrapper
import com.unity3d.player.UnityPlayer
import kotlin.jvm.JvmStatic

class BrazeHelper
private constructor() {

    private val unityActivityWrapper = BrazeUnityActivityWrapper()

    fun onNewUnityInAppMessageManagerAction(actionEnumValue: Int) {
        unityActivityWrapper.onNewUnityInAppMessageManagerAction(actionEnumValue)
    }

    fun launchContentCardsActivity() {
        // Uses the activity that Unity reports as current at the time of the call.
        unityActivityWrapper.launchContentCardsActivity(UnityPlayer.currentActivity)
    }

    fun setInAppMessageListener() {
        unityActivityWrapper.setInAppMessageListener()
    }

    companion object {
        @Volatile
        private var _instance: BrazeHelper? = null
        @JvmStatic
        fun getInstance(): BrazeHelper =
            _instance ?: synchronized(this) {
                _instance ?: BrazeHelper()
                    .also { _instance = it }
            }
    }
}
