/*
 * Checks that a native alert reports each of its three buttons and a cancel to its
 * DialogEventListener, and that a null label leaves its button out. A CompositeActivity is set up
 * before each test.
 */
package com.melravo.unity.nativealerts

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import com.melravo.unity.plugincomposition.CompositeActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertTest {

    private val events = mutableListOf<String>()
    private val listener = object : DialogEventListener {
        override fun onClicked(which: Int) { events += "clicked $which" }
        override fun onCanceled() { events += "canceled" }
    }

    @Before
    fun startUnity() {
        Robolectric.buildActivity(CompositeActivity::class.java).setup()
    }

    @Test
    fun eachButtonAndCancelReachTheListener() {
        val alert = Alert("Quit?", "Your game is saved.", "Yes", "Later", "No", true, listener)
        alert.show()
        // The loop order positive, neutral, negative fixes the order expected in the event list.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)) {
            alert.alertDialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // show() is called again after each click so the next button belongs to a showing
            // dialog.
            alert.show()
        }
        alert.alertDialog.cancel()
        shadowOf(Looper.getMainLooper()).idle()

        // The numbers are DialogInterface's constants, positive -1, neutral -3, negative -2,
        // passed unchanged to onClicked.
        assertEquals(listOf("clicked -1", "clicked -3", "clicked -2", "canceled"), events)
    }

    @Test
    fun aNullLabelLeavesItsButtonOut() {
        val alert = Alert("Saved", "Your game is saved.", "OK", null, null, false, listener)
        alert.show()

        // Buttons with a null label still exist on the dialog but are GONE.
        assertEquals(View.GONE, alert.alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        assertEquals(View.GONE, alert.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertEquals("OK", alert.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
    }
}
