/*
 * Launches CompositeActivity with different enable-performance-monitoring extras and checks the
 * static frame-rate flag after each launch. The flag is true for cpu,fps and false for cpu alone
 * or no extra, so it follows the latest launch instead of staying set.
 */
package com.wellarix.solitaire

import android.content.Intent
import com.melravo.unity.plugincomposition.CompositeActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SghPerformanceUtilsTest {

    private fun launch(extra: String?) {
        val intent = Intent(RuntimeEnvironment.getApplication(), CompositeActivity::class.java)
        // A null argument leaves the extra out entirely.
        if (extra != null) intent.putExtra("enable-performance-monitoring", extra)
        Robolectric.buildActivity(CompositeActivity::class.java, intent).setup()
    }

    @Test
    fun frameRateControllerIsEnabledOnlyByAnFpsExtra() {
        launch("cpu,fps")
        assertTrue(SghPerformanceUtils.isFrameRateControllerEnabledByIntent())

        launch("cpu")
        assertFalse(SghPerformanceUtils.isFrameRateControllerEnabledByIntent())

        launch(null)
        assertFalse(SghPerformanceUtils.isFrameRateControllerEnabledByIntent())
    }
}
