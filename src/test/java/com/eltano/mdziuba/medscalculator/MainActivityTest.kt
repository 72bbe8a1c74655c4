/*
 * Checks MainActivity's navigation and its fragment listener. Each navigation item must swap in
 * the fragment that sets the matching app bar title. A URI passed up from a fragment must go out
 * as an ACTION_VIEW intent.
 */
package com.eltano.mdziuba.medscalculator

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun eachNavigationItemShowsItsScreen() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val title = activity.findViewById<TextView>(R.id.appBarTitle)
        assertEquals("Dose from Prescription", title.text.toString())

        // The prescription item comes last, so the loop also checks navigation back to the screen
        // shown at start.
        val titles = mapOf(
            R.id.navigation_reverse_rx to "Prescription from Dose",
            R.id.navigation_drip to "Flow Rate from Volume",
            R.id.navigation_reverse_drip to "Hours from Flow Rate",
            R.id.navigation_about to "Meds Calculator",
            R.id.navigation_prescription to "Dose from Prescription")
        for ((item, expected) in titles) {
            activity.findViewById<TextView>(item).performClick()
            // replace() is committed asynchronously; running pending transactions lets the new
            // fragment set its title before the assertion.
            activity.supportFragmentManager.executePendingTransactions()
            assertEquals(expected, title.text.toString())
        }
    }

    @Test
    fun aFragmentsUriIsOpenedWithActionView() {
        val activity = launch(R.id.navigation_reverse_drip)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ReverseDripFragment
        val uri = Uri.parse("https://example.org/infusions")
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back from the activity's shadow.
        fragment.onButtonPressed(uri)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(uri, intent.data)
    }
}
