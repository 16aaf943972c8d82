/*
 * Robolectric tests of ANRWatchDogUnity that use a proxy returning fixed strings and counting
 * timer callbacks. The first test blocks the main thread past a 500 ms timeout, polls the external
 * files directory for a report folder and checks each file's content. The second test advances the
 * main looper's clock to show the delay timer fires exactly at its delay. Any watchdog threads
 * still running are interrupted after each test.
 */
package com.github.anrwatchdog

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ANRWatchDogUnityTest {

    private var timerCalls = 0
    /**
     * These fixed strings are what the first test expects to find in report.txt and
     * controller_tree_dump.txt.
     */
    private val proxy = object : ANRWatchDogProxy {
        override fun GetAnrReport() = "report of the game"
        override fun GetControllerTreeDump() = "controller tree"
        override fun InvokeTimerCallback() { timerCalls++ }
    }

    @After
    fun stopWatchDog() {
        // the watchdog thread ends when interrupted
        Thread.getAllStackTraces().keys.filter { it is ANRWatchDog }.forEach { it.interrupt() }
    }

    @Test
    fun aMainThreadBlockedPastTheTimeoutWritesTheErrorReportAndTreeDump() {
        val context = RuntimeEnvironment.getApplication()
        val watchDog = ANRWatchDogUnity.instance()
        watchDog.initialize(context, "anr_test", 500, proxy)
        assertEquals(500, watchDog.getTimeoutInterval())
        watchDog.startWatchDog()

        // the main looper runs nothing while the test thread sleeps: the main thread is blocked
        val root = context.getExternalFilesDir("anr_test")!!
        // Polls for up to 15 seconds in 100 ms steps. The search stops at the first folder that
        // holds controller_tree_dump.txt.
        val deadline = System.currentTimeMillis() + 15000
        var folder: File? = null
        while (System.currentTimeMillis() < deadline) {
            folder = root.listFiles()?.firstOrNull { File(it, "controller_tree_dump.txt").exists() }
            if (folder != null) break
            Thread.sleep(100)
        }

        // If no folder appeared before the deadline, folder!! throws and the test fails.
        assertTrue(folder!!.name.startsWith("anr_"))
        assertTrue(File(folder, "error.txt").readText().contains("Application Not Responding"))
        assertEquals("report of the game", File(folder, "report.txt").readText())
        assertEquals("controller tree", File(folder, "controller_tree_dump.txt").readText())
    }

    @Test
    fun theDelayTimerCallsTheProxyOnTheMainThreadAfterTheDelay() {
        // Initialized but never started, with a 5000 ms timeout and no folder name, so only the
        // delay timer is exercised.
        ANRWatchDogUnity.instance().initialize(RuntimeEnvironment.getApplication(), null, 5000, proxy)

        ANRWatchDogUnity.instance().setDelayTimer(200)
        // Robolectric's main looper runs posted work only when its clock is advanced. At 199 ms
        // the 200 ms delay has not passed, so the count stays 0. The next 1 ms reaches the delay
        // and runs the callback once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199))
        assertEquals(0, timerCalls)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, timerCalls)
    }
}
