package com.eltano.mdziuba.medscalculator

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.util.Locale

/**
 * These keys are private to this file, so only code in this file can read them.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] instnce.
 *
 * This fragment is used to display program information.
 *
 * @constructor Creates a new aboutFragment
 */
class AboutFragment : Fragment(), AppFragment
{
    /**
     * The listener interface for this fragment
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * getter / setter for the associated fragment id
     *
     * This id wil be compared to the fragment's
     * id when the action and key bars are set up
     */
    override var fragmentId : Int = R.id.navigation_about

    /**
     * Implementation of the Fragment functionls onCreate() method
     *
     * @param savedInstanceState A Bundle containing the activity's prevoiusly saved state
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    /**
     * Instantiates the fragments UI
     *
     * @param inflater My LayoutInflater object that can be used to inflate any views in the fragment
     * @param container If non-null, this is the parent view that the fragment's UI
     * should be attached to. The fragment should not add the view itself, but this can be used to
     * generate the LayoutParams of the view.
     * @param savedInstanceState  A Bundle containing the activity's previously saved state
     *
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_about, container, false)

        // Return the inflated view
        return view
    }

    /**
     * Method called immediately after onCreateView() completes.
     *
     * @param view The View returned by onCreateView()
     * @param savedInstanceState A Bundle containing the activity's previously saved state
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // This throws if the fragment has no host activity; it is attached by the time its view is
        // created.
        val activity = this.activity!!

        // Set the title in our custom action bar to "Meds Calculator"
        val appBarTitle = activity.findViewById<TextView>(R.id.appBarTitle)

        // The title view lives in the host activity's layout, not in this fragment's view, so it
        // is looked up through the activity.
        appBarTitle.text = "Meds Calculator"
    }

    /**
     * Disables the soft keyboard whenever a Fragment is resumed.
     */
    override fun onResume()
    {
        // Run the parent class's onResume() method
        super.onResume()

        // This throws if the fragment is not attached to an activity.
        val activity = this.activity!!

        // Hide the software keyboard if it is visible
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    /**
     * Ensures that the system locale is set to US whenever
     * this language uses this functioinality.
     */
    override fun onStart()
    {
        super.onStart()

        // Set the system locale to ensure that the numerical processing
        // will be performed in align with US standards.
        Locale.setDefault(Locale.US)
    }

    /**
     * Provides a convenience method that passes the listener a URI value.
     *
     * @param uri The URI passed to the listener.
     */
    fun onButtonPressed(uri: Uri)
    {
        // This does nothing when the fragment is detached, because the listener is cleared in
        // onDetach.
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Assigns the context to the fragement when this activity is loaded
     *
     * @param context The context assigned to this fragment.
     */
    override fun onAttach(context: Context)
    {
        // Run the parent class's due diligence method
        super.onAttach(context)

        // Make sure that the context (ie, the containing activity) implements
        // the fragment's listener interface before continuing
        if (context is OnFragmentInteractionListener)
            // The host activity must implement the listener interface; any other host fails on
            // attach with a RuntimeException.
            listener = context
        else
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
    } /* End of onAttach() method */

    /**
     * Closes out this fragment and frees resourses
     */
    override fun onDetach()
    {
        // Run the parent class's due diligence method
        super.onDetach()

        // Remove this listener entirely
        listener = null
    }  /* End of onDetach() method */

    /**
     * Hides the keyboard whenever this fragment is stopped.
     */
    override fun onStop()
    {
        // This hides the keyboard when the fragment leaves the screen; it has no effect until
        // CalcFunctions holds both the activity and the input manager.
        super.onStop()

        // Hide the keyboard if it is visible
        CalcFunctions.hideKeyBoard()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the containing activity and potentially other fragments contained
     * in tha activity.
     */
    interface OnFragmentInteractionListener
    {
        // The host activity receives this callback with the URI passed to onButtonPressed.
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Static components of the AboutFragment class
     */
    companion object {
        /**
         * Shared Preferences variable
         */
        var sharedPreferences: SharedPreferences? = null

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param sharedPreferences The shared preferences stored for all instances.
         * @return A new instance of fragment AboutFragment.
         */
        @JvmStatic
        fun newInstance(sharedPreferences: SharedPreferences) =
                AboutFragment().apply {
                    // This sets the companion property, not a field of the new instance, so the
                    // preferences from the latest call are seen by every AboutFragment.
                    Companion.sharedPreferences = sharedPreferences
                }
    }
}
