/*
 * Robolectric tests that CompositeActivity builds the observers named in its application meta-data
 * and forwards each lifecycle call to them in call order, even when another observer throws on
 * every call. setUp installs meta-data naming ThrowingObserver and RecordingObserver and clears
 * the recorded calls. RecordingObserver stores into a companion list because the activity, not the
 * test, creates the instance. The second test checks that AmazonActivity registers the Amazon
 * purchasing listener singleton and also passes onCreate to the observers.
 */
package com.melravo.unity.plugincomposition

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.content.pm.PackageManager
import com.amazon.device.iap.PurchasingService
import com.melravo.unity.amazon.AmazonActivity
import com.melravo.unity.purchasing.amazon.AmazonPurchasingListener
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records every lifecycle call it gets. */
class RecordingObserver : IActivityObserver {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) { calls += "onCreate" }
    override fun onStart(activity: Activity) { calls += "onStart" }
    override fun onResume(activity: Activity) { calls += "onResume" }
    override fun onPause(activity: Activity) { calls += "onPause" }
    override fun onStop(activity: Activity) { calls += "onStop" }
    override fun onNewIntent(activity: Activity, intent: Intent?) { calls += "onNewIntent" }
    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        calls += "onRequestPermissionsResult"
    }

    companion object {
        /**
         * This list is shared by every instance and kept between tests, so setUp must clear it
         * before each test.
         */
        val calls = mutableListOf<String>()
    }
}

/** Fails on every call. */
class ThrowingObserver : IActivityObserver {
    /**
     * Each body is a throw expression, whose type Nothing fits every override's return type.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) = throw IllegalStateException("onCreate")
    override fun onStart(activity: Activity) = throw IllegalStateException("onStart")
    override fun onResume(activity: Activity) = throw IllegalStateException("onResume")
    override fun onPause(activity: Activity) = throw IllegalStateException("onPause")
    override fun onStop(activity: Activity) = throw IllegalStateException("onStop")
    override fun onNewIntent(activity: Activity, intent: Intent?) = throw IllegalStateException("onNewIntent")
    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        throw IllegalStateException("onRequestPermissionsResult")
}

@RunWith(RobolectricTestRunner::class)
class CompositeActivityTest {

    @Before
    fun nameTestObservers() {
        // a throw that escaped CompositeActivityObserver would end the lifecycle call and the test
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        val packageInfo = packageManager.getPackageInfo(RuntimeEnvironment.getApplication().packageName, PackageManager.GET_META_DATA)
        // Both observers are named in the same meta-data, so the recording list can be complete
        // only if the throwing observer's exceptions stay contained.
        packageInfo.applicationInfo!!.metaData.putString("com.melravo.unity.plugincomposition.ACTIVITY_OBSERVER_0_THROWING", ThrowingObserver::class.java.name)
        packageInfo.applicationInfo!!.metaData.putString("com.melravo.unity.plugincomposition.ACTIVITY_OBSERVER_1_RECORDING", RecordingObserver::class.java.name)
        // Reinstalling the package makes the edited meta-data visible to the activity built later
        // in each test.
        shadowOf(packageManager).installPackage(packageInfo)
        RecordingObserver.calls.clear()
    }

    @Test
    fun everyObserverNamedInTheManifestGetsEachLifecycleCall() {
        // setup creates, starts and resumes the activity, which gives the first three expected
        // calls.
        val controller = Robolectric.buildActivity(CompositeActivity::class.java).setup()
        val activity = controller.get()
        assertSame(activity, UnityPlayer.currentActivity)

        controller.newIntent(Intent("test"))
        activity.onRequestPermissionsResult(1, arrayOf("p"), intArrayOf(0))
        controller.pause().stop()

        // The list holds seven entries, one per call made, in the order the calls were made.
        assertEquals(
            listOf("onCreate", "onStart", "onResume", "onNewIntent", "onRequestPermissionsResult", "onPause", "onStop"),
            RecordingObserver.calls
        )
    }

    @Test
    fun amazonActivityRegistersThePurchasingListener() {
        Robolectric.buildActivity(AmazonActivity::class.java).setup()

        // PurchasingService keeps the last registered listener, so this checks that AmazonActivity
        // registered the AmazonPurchasingListener singleton.
        assertSame(AmazonPurchasingListener.getInstance(), PurchasingService.getListener())
        // Only the first entry is checked, which shows that AmazonActivity's creation also reaches
        // the observers named in the manifest.
        assertEquals("onCreate", RecordingObserver.calls.first())
    }
}
