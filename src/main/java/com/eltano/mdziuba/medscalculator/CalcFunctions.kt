package com.eltano.mdziuba.medscalculator

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView
import java.util.Locale

/**
 * An object whose sole purpose is to to storing functions that may be needed
 * globally throughout the application
 */
object CalcFunctions
{
    /**
     * Read/write reference to the application's main activity
     */
    var mainActivity : MainActivity? = null

    /**
     * Read/write reference to the application's main inputMethodManager
     */
    var inputMethodManager : InputMethodManager? = null

    /**
     * The units of measure displayed in our UI
     */
    val units : Array<String> = arrayOf( "ng", "mcg", "mg", "g", "kg")

    /**
     * If numerical calucation results require formatting to a prectise sidgits afetr the decimal point,
     * this function will ensure that input to and output from UI doubles are displayed with two
     * charcaters afetr the decimal point.
     */
    fun formatDoubleTwoDecimalPlaces(numberToFormat :  Double) : Double
    {
        // Init local vars
        val numberAsDouble : Double

        // Format the number as a string
        val numberFormattedAsString = String.format(Locale.US, "%.2f", numberToFormat)

        // Convert the formatted result to a Double
        numberAsDouble = numberFormattedAsString.toDouble()

        // Pass back the numettic value - if the formatting effort resulted in a change
        // that can all be properly accounted for numericaly as a Double.
        return numberAsDouble
    }

    /**
     * Ensures that the main acitvity is available in order to print an alert
     * then creates a PopupWindow suitable for delivering the OK button
     * that dismisses it.
     *
     * @param message The warning that will be displayed in the popup
     */
    fun showWarningPopup(message: String)
    {
        // Hide the keyboard to make sure the entire view can be seen
        CalcFunctions.hideKeyBoard()

        // Get the inflater ready to render a new popup window
        val inflater = mainActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Populate the warning_popup.xml layout
        val popupView = inflater.inflate(R.layout.warning_popup, null)

        // Failures from here on are printed and swallowed, but inflation and the mainActivity
        // lookup above still throw to the caller.
        try
        {
            // Set the size of the custom popup window
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            // With both sizes set to MATCH_PARENT, the popup covers the whole window.
            val height = ViewGroup.LayoutParams.MATCH_PARENT

            // Create the popup window
            val focusable = true // lets taps outside the popup also dismiss it
            // Setting focusable to true lets the popup take input focus away from the activity
            // while it is shown.
            val popupWindow = PopupWindow(popupView, width, height, focusable)

            // Show the popup window.
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0) // View outside your layout, X offset, Y offset

            // Add a click listener to the OK button
            val closeButton = popupWindow.contentView.findViewById<Button>(R.id.popupOKButton)

            // Wirte a lambda expression so that the popup gets dismissed when the Ok button is pressed
            closeButton.setOnClickListener { dismissWarningPopup(popupWindow) }

            // Pass the warning to the user along for them to consider
            val textView = popupWindow.contentView.findViewById<TextView>(R.id.popupTextView)

            // Display the warning message that we were passed
            textView.text = message
        }
        catch (exception: Exception)
        {
            // Log any errors that occur
            exception.printStackTrace()
        }
    }

    /**
     * Here we dismiss the popup if and as it is brought onto the screen.
     *
     * @param popupWindow The popup window to be dismissed when the OK button is pressed
     */
    internal fun dismissWarningPopup(popupWindow : PopupWindow)
    {
        // Dismiss the popup window
        popupWindow.dismiss()

        // Ensure that the keyboard isn't stuck offscreen after the popup window is dismissed
        CalcFunctions.showKeyBoard()
    }

    /**
     * Hides the keyboard whenever this fragment is paused, ie when a different
     * fragment is loaded.
     */
    fun hideKeyBoard()
    {
        // Declare a  "non-null" var for the inputMethodManagger
        val imm = CalcFunctions.inputMethodManager

        // Both references are copied into locals once, so the null checks below smart-cast them to
        // non-null.
        val mainActivity = CalcFunctions.mainActivity

        // The method silently does nothing until both the input manager and the activity have been
        // assigned.
        if (imm != null && mainActivity != null )
        {
            if (mainActivity.currentFocus != null)
            {
                // The keyboard is hidden only while a view is accepting text; otherwise the call
                // is skipped.
                if (imm.isAcceptingText)  // verify if the soft keyboard is open
                {
                    // The focused view's window token selects the window whose keyboard is hidden,
                    // and flags 0 requests no special behaviour.
                    imm.hideSoftInputFromWindow(mainActivity.currentFocus!!.windowToken, 0)
                }
            }
        }

    }

    /**
     * Ensures that keyboard appears whenever this activity is resumed, the software keyboard is invisible.
     * If this doesn't register, the user couldn't input any data.
     */
    fun showKeyBoard()
    {
        // Force the display of the soft keyboard on resume
        CalcFunctions.inputMethodManager!!.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        // Keep the soft keyboard visible
        CalcFunctions.mainActivity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    //region Html Helper

    /**
     * Formats text with html formatting charcaters so that it disaplys correctyl on devices
     * running Android API Level 24 or higher as well as on older builds
     *
     * @param html An HTML encoded string to be passed to the android.text.Html.fromHtml method
     */
    @Suppress("DEPRECATION")
    @SuppressLint("NewApi")
    fun fromHtml(html: String): Spanned {
        val result: Spanned

        // The call that takes a flags argument exists only from API 24 (N), so older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY keeps the same block spacing as the one-argument call, so the
            // output matches on every API level.
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            // This form is deprecated on newer APIs, and the @Suppress annotation above silences
            // that warning.
            result = Html.fromHtml(html)
        }
        return result

    } /* End of fromHtml() method */
    //endregion Html Helper


}
