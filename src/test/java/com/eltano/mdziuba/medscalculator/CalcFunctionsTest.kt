/*
 * Checks the shared helpers in CalcFunctions under Robolectric: number rounding and HTML parsing
 * on their own, then the keyboard and warning popup through a launched MainActivity.
 * MainActivity's onCreate sets the helpers' activity and input-method manager before any fragment
 * calls them. The last test clears that activity reference, so it needs hideKeyBoard to return
 * quietly when there is no activity.
 */
package com.eltano.mdziuba.medscalculator

import android.content.Context
import android.text.style.StyleSpan
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalcFunctionsTest {

    @Test
    fun formatsNumbersAndHtml() {
        // 1.456 rounds up to 1.46 and 2/3 to 0.67; the zero delta means the result must be exactly
        // that double, not merely close to it.
        assertEquals(1.46, CalcFunctions.formatDoubleTwoDecimalPlaces(1.456), 0.0)
        assertEquals(0.67, CalcFunctions.formatDoubleTwoDecimalPlaces(2.0 / 3), 0.0)

        val html = CalcFunctions.fromHtml("<b>10</b> mL")
        assertEquals("10 mL", html.toString())
        // The <b> tag adds no text of its own but leaves one bold span over "10".
        assertEquals(1, html.getSpans(0, html.length, StyleSpan::class.java).size)
    }

    @Test
    fun keyboardAndWarningThroughMainActivity() {
        val activity = launch(R.id.navigation_prescription)
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // each screen opens the keyboard and keeps it open
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible)
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE,
            activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)

        // The keyboard is hidden first, so the last assertion can pass only if the popup's OK
        // button shows it again.
        inputMethodManager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        CalcFunctions.showWarningPopup("Check the dose")
        val popup = latestPopup()!!
        assertEquals("Check the dose", popup.contentView.findViewById<TextView>(R.id.popupTextView).text.toString())
        popup.contentView.findViewById<Button>(R.id.popupOKButton).performClick()
        assertFalse(popup.isShowing)
        // OK brings the keyboard back
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible)
    }

    @Test
    fun hidingTheKeyboardWaitsForTheActivity() {
        // With no activity set, hiding the keyboard must return without throwing and must not set
        // an activity.
        CalcFunctions.mainActivity = null
        CalcFunctions.hideKeyBoard()
        assertNull(CalcFunctions.mainActivity)
    }
}
