package com.eltano.mdziuba.medscalculator

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the screen tests do as a user would: start MainActivity, tap a navigation item, type,
 * pick spinner items and tap buttons, letting the main looper run after each step.
 */
fun launch(navigationId: Int): MainActivity {
    val activity = Robolectric.setupActivity(MainActivity::class.java)
    activity.tap(navigationId)
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun MainActivity.tap(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun MainActivity.type(id: Int, text: String) {
    findViewById<EditText>(id).setText(text)
    idle()
}

fun MainActivity.pick(id: Int, item: String) {
    val spinner = findViewById<Spinner>(id)
    spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == item })
    idle()
}

fun MainActivity.selected(id: Int): Any = findViewById<Spinner>(id).selectedItem

fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.visibility(id: Int): Int = findViewById<View>(id).visibility

fun latestPopup(): PopupWindow? = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

/** The warning popup is showing, with its message, and OK dismisses it. */
fun assertWarningUntilOk() {
    val popup = latestPopup()!!
    assertTrue(popup.isShowing)
    assertEquals("Invalid input.\nPlease enter all\nnumbers in the form.",
        popup.contentView.findViewById<TextView>(R.id.popupTextView).text.toString())
    popup.contentView.findViewById<Button>(R.id.popupOKButton).performClick()
    assertFalse(popup.isShowing)
}
