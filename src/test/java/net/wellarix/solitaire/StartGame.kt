package net.wellarix.solitaire

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import com.melravo.unity.notifications.MelravoNotificationsUnityWrapper
import com.melravo.unity.plugincomposition.CompositeActivity
import com.unity3d.player.UnityPlayer
import com.wellarix.solitaire.SghPerformanceUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the program: the launcher activity under Robolectric, brought to resumed, then does what
 * the game's Unity scripts do with it and prints the answers. Not part of the test run; the README
 * gives the command (mvn -B -q test -Dtest=StartGame).
 */
@RunWith(RobolectricTestRunner::class)
class StartGame {

    @Test
    fun start() {
        Robolectric.buildActivity(CompositeActivity::class.java).setup()
        val activity = UnityPlayer.currentActivity
        println("${activity.javaClass.name}: ${ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)}")

        val plist = PlistProvider(activity)
        plist.SetValue("games_won", "3")
        println("PlistProvider GetValue(games_won) = ${plist.GetValue("games_won")}")
        println("SghPerformanceUtils.isFrameRateControllerEnabledByIntent() = ${SghPerformanceUtils.isFrameRateControllerEnabledByIntent()}")
        println("notifications permission status = ${MelravoNotificationsUnityWrapper.getPermissionStatus()}")
        println("notifications status = ${MelravoNotificationsUnityWrapper.getNotificationsStatus()}")
    }
}
