/*
 * Checks PlistProvider's key-value calls on one key: Exists answers 1 or 0, a missing key reads as
 * an empty string, and SetValue and Remove each return 1.
 */
package net.wellarix.solitaire

import com.melravo.unity.plugincomposition.CompositeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlistProviderTest {

    @Test
    fun setGetExistsRemoveAndAMissingKey() {
        val plist = PlistProvider(Robolectric.buildActivity(CompositeActivity::class.java).setup().get())

        assertEquals(0, plist.Exists("best_time"))
        assertEquals("", plist.GetValue("best_time"))

        assertEquals(1, plist.SetValue("best_time", "93"))
        assertEquals(1, plist.Exists("best_time"))
        assertEquals("93", plist.GetValue("best_time"))

        // After Remove the key reads as missing again, exactly as before SetValue.
        assertEquals(1, plist.Remove("best_time"))
        assertEquals(0, plist.Exists("best_time"))
        assertEquals("", plist.GetValue("best_time"))
    }
}
