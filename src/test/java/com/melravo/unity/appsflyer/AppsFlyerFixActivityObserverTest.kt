/*
 * Checks that a new intent reaching the composite activity is handed to AppsFlyer's deep-link
 * resolution, and that the observer skips a null intent. It counts queued tasks from AppsFlyer's
 * debug log as captured by ShadowLog, so debug logging must be on before the activity is built.
 */
package com.melravo.unity.appsflyer

import android.content.Intent
import android.net.Uri
import com.appsflyer.AppsFlyerLib
import com.melravo.unity.plugincomposition.CompositeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppsFlyerFixActivityObserverTest {

    /** AppsFlyer's own log of the deep-link tasks it queued, waiting a little for its worker thread. */
    private fun deepLinkTasks(expected: Int): Int {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            // ShadowLog keeps every line, so this count is cumulative over the whole test.
            val count = ShadowLog.getLogs().count { it.tag.startsWith("AppsFlyer_") && it.msg.contains("new task added: RESOLVE_ESP") }
            // Returning on timeout instead of failing turns a missing task into an assertEquals
            // mismatch rather than a hang.
            if (count >= expected || System.currentTimeMillis() > deadline) return count
            Thread.sleep(20)
        }
    }

    @Test
    fun aNewIntentIsHandedToAppsFlyerDeepLinkingAndANullOneIsSkipped() {
        AppsFlyerLib.getInstance().setDebugLog(true)
        val controller = Robolectric.buildActivity(CompositeActivity::class.java).setup()

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("solitaire://open?deep_link_value=daily")))
        assertEquals(1, deepLinkTasks(1))

        AppsFlyerFixActivityObserver().onNewIntent(controller.get(), null)
        // deepLinkTasks(1) would return at once, so this fixed pause gives a wrongly queued task
        // time to appear in the log.
        Thread.sleep(200)
        assertEquals(1, deepLinkTasks(1))
    }
}
