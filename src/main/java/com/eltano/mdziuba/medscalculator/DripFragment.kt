/*
 * Turns an infusion's volume and duration, with their units and an optional drop factor, into a
 * flow rate. onViewCreated sets up three spinners, the calculate button and the keyboard toggles.
 * calculateDripResult then reads the fields into a PrescribedInfusion, which checks the input and
 * supplies the expression and result text. Showing and hiding the keyboard goes through
 * CalcFunctions.
 */
package com.eltano.mdziuba.medscalculator

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.eltano.mdziuba.medscalculator.Models.PrescribedInfusion

/**
 * Calculates the flow rate of an infusion from its volume and time, the twin of
 * [ReverseDripFragment].
 * Use the [DripFragment.newInstance] factory method to create an instance of this fragment.
 */
class DripFragment : Fragment(), AppFragment {
    /**
     * MainActivity attaches this fragment's navigation click listener to the view with this id.
     */
    override var fragmentId: Int = R.id.navigation_drip
    /**
     * Each spinner's position indexes straight into its list, so reordering a list changes what
     * the selected position means.
     */
    val volumeUnitList: List<String> = listOf("mL", "L")
    val timeUnitList: List<String> = listOf("hour", "min")
    val dropRateList: List<String> = listOf("-", "10", "15", "20", "60")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_drip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title lives in the activity's layout, not in this fragment's view.
        requireActivity().findViewById<TextView>(R.id.appBarTitle).text = "Flow Rate from Volume"

        setUpSpinner(R.id.spinnerAmountUnit, volumeUnitList)
        setUpSpinner(R.id.spinnerTimeUnit, timeUnitList)
        setUpSpinner(R.id.spinnerDropRate, dropRateList)

        requireView().findViewById<Button>(R.id.calculateDripButton).setOnClickListener {
            calculateDripResult()
        }

        // Tapping empty space in the fragment closes the keyboard.
        requireView().setOnClickListener {
            CalcFunctions.hideKeyBoard()
        }

        requireView().findViewById<ImageView>(R.id.keyboardButton).setOnClickListener {
            CalcFunctions.showKeyBoard()
        }

        // The volume field gets focus and the keyboard opens, so typing can start at once.
        requireView().findViewById<EditText>(R.id.volumeNumber).requestFocus()
        CalcFunctions.showKeyBoard()
    }

    /**
     * The adapter shows the same list that calculateDripResult indexes. Selection starts at
     * position 0, for example "mL", "hour" or "-".
     */
    fun setUpSpinner(spinnerId: Int, items: List<String>) {
        val adapter = HintAdapter(requireContext(), items, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(spinnerId).adapter = adapter
        requireView().findViewById<Spinner>(spinnerId).setSelection(0)
    }

    fun calculateDripResult() {
        CalcFunctions.hideKeyBoard()

        // The raw text is passed on unparsed; PrescribedInfusion decides whether it is valid.
        val volume = requireView().findViewById<EditText>(R.id.volumeNumber).text.toString()
        val amountUnit = volumeUnitList[requireView().findViewById<Spinner>(R.id.spinnerAmountUnit).selectedItemPosition]
        val time = requireView().findViewById<EditText>(R.id.timeNumber).text.toString()
        val timeUnit = timeUnitList[requireView().findViewById<Spinner>(R.id.spinnerTimeUnit).selectedItemPosition]
        // Position 0 is "-", a pump rate in mL/hour; the others give drops/min.
        val dropRate = dropRateList[requireView().findViewById<Spinner>(R.id.spinnerDropRate).selectedItemPosition]
        val prescribedInfusion = PrescribedInfusion(volume, amountUnit, time, timeUnit, dropRate)

        // On invalid input the earlier expression and result stay on screen.
        if (!prescribedInfusion.isValid) {
            CalcFunctions.showWarningPopup("Invalid input.\nPlease enter all\nnumbers in the form.")
            return
        }

        requireView().findViewById<TextView>(R.id.dripExpression).text = prescribedInfusion.resultExpressionString
        requireView().findViewById<TextView>(R.id.dripResult).text = prescribedInfusion.resultString
    }

    override fun onStop() {
        super.onStop()
        // The keyboard is hidden when the fragment leaves the screen.
        CalcFunctions.hideKeyBoard()
    }

    companion object {
        /**
         * Every instance shares this one field.
         */
        var sharedPreferences: SharedPreferences? = null

        /**
         * Creates a new instance of this fragment and stores the given shared preferences.
         *
         * @return A new instance of fragment DripFragment.
         */
        @JvmStatic
        fun newInstance(sharedPreferences: SharedPreferences): DripFragment {
            val fragment = DripFragment()
            // Each call overwrites the shared field, so the last preferences passed in are the
            // ones kept.
            DripFragment.sharedPreferences = sharedPreferences
            return fragment
        }
    }
}
