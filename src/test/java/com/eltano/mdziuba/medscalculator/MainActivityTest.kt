package com.eltano.mdziuba.medscalculator

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun eachNavigationItemShowsItsScreen() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val title = activity.findViewById<TextView>(R.id.appBarTitle)
        assertEquals("Dose from Prescription", title.text.toString())

        val titles = mapOf(
            R.id.navigation_reverse_rx to "Prescription from Dose",
            R.id.navigation_drip to "Flow Rate from Volume",
            R.id.navigation_reverse_drip to "Hours from Flow Rate",
            R.id.navigation_about to "Meds Calculator",
            R.id.navigation_prescription to "Dose from Prescription")
        for ((item, expected) in titles) {
            activity.findViewById<TextView>(item).performClick()
            activity.supportFragmentManager.executePendingTransactions()
            assertEquals(expected, title.text.toString())
        }
    }
}
