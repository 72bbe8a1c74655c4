/*
 * Drives a screen that calculates a dose from a prescription. onViewCreated wires six numeric
 * inputs and six unit spinners. calculateResult reads them into Prescription, WhatYouHave and
 * PatientParameters models and shows the strings a CalculationRequest derives from them. The three
 * dose-unit choices live in local variables that every spinner listener captures, and together
 * they decide which of two volume spinners and which patient fields are visible. That visibility
 * is itself state, because calculateResult picks the volume unit from whichever volume spinner is
 * visible. Every input edit or spinner change blanks the four result views, so a shown result only
 * reflects the inputs at the last calculate press.
 */
package com.eltano.mdziuba.medscalculator

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.eltano.mdziuba.medscalculator.Constants.Unit
import com.eltano.mdziuba.medscalculator.Models.CalculationRequest
import com.eltano.mdziuba.medscalculator.Models.PatientParameters
import com.eltano.mdziuba.medscalculator.Models.Prescription
import com.eltano.mdziuba.medscalculator.Models.WhatYouHave
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 * Use the [PrescriptionCalcFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class PrescriptionCalcFragment : Fragment(), AppFragment {
    /**
     * Set to the prescription navigation item id and exposed through AppFragment.
     */
    override var fragmentId: Int = R.id.navigation_prescription

    /**
     * Prescribed dose amount units. Their positions match the first five entries of spinnerItems3,
     * so the listeners can copy a dose 1 position straight into spinnerWhatYouHave1 and land on
     * the same unit.
     */
    val spinnerItems1 = listOf("mg", "mcg", "g", "ng", "unit")
    /**
     * Per-patient divisor for the dose. Choosing kg or m^2 opens the patient fields; the dash
     * hides them.
     */
    val spinnerItems2 = listOf("-", "kg", "m^2")
    /**
     * Per-time divisor for the dose. A choice that differs from Unit.blank switches the volume
     * spinner to spinnerItems5.
     */
    val spinnerItems2a = listOf("-", "min", "hour")
    /**
     * Strength units for what you have. The order is the same as spinnerItems1, with a trailing
     * percent entry that only this list offers.
     */
    val spinnerItems3 = listOf("mg", "mcg", "g", "ng", "unit", "%")
    /**
     * Volume units for spinnerWhatYouHave2, the only list with tablet. It is shown only for a
     * plain amount dose: no divisor and not in units.
     */
    val spinnerItems4 = listOf("tablet", "mL", "L", "vial")
    /**
     * Volume units for spinnerWhatYouHave2a, the same list without tablet. It is used for
     * per-patient, per-time or unit-based doses.
     */
    val spinnerItems5 = listOf("mL", "L", "vial")

    /**
     * Used with matches, so the whole text must fit: one to six digits, then optionally a dot and
     * one to four digits. For example 12.5 and 250 pass, while 1234567, .5, 5. and -3 fail, and
     * calculateResult reads any failing text as 0.0.
     */
    val numberRegExp = Regex("((\\d{1,6})(\\.\\d{1,4})?){1}")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_prescription_calc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //START INITIALIZATION
        val activity = requireActivity()
        // The title view belongs to the host activity's layout, not to this fragment's.
        activity.findViewById<TextView>(R.id.appBarTitle).text = "Dose from Prescription"

        // Current choices of the three dose spinners, captured by the listener closures below.
        // Each listener updates its own value and reads the others to choose the visible volume
        // spinner. calculateResult ignores these and re-reads the spinners.
        var dose2Selection: String = Unit.blank
        var dose3Selection: String = Unit.blank
        var dose1Selection: String = Unit.mg

        // any edit of an input clears the previous results
        val clearResultsWatcher = object : TextWatcher {
            // Fires for programmatic setText as well as typing. So the touch resets, the dose 1
            // and dose 2 field resets and the BSA update in calculateResult all blank these views.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                requireView().findViewById<TextView>(R.id.calcExpression).text = ""
                requireView().findViewById<TextView>(R.id.calcResult).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcExpression).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcResult).text = ""
            }

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        }

        // touching an input empties it
        requireView().findViewById<EditText>(R.id.prescribedNumber).addTextChangedListener(clearResultsWatcher)
        // Runs on every motion event of a touch, not just the first. It returns false so the event
        // is not consumed and the EditText still handles focus, cursor and keyboard. Emptying the
        // field also fires the watcher added just above.
        requireView().findViewById<EditText>(R.id.prescribedNumber).setOnTouchListener { _, _ ->
            requireView().findViewById<EditText>(R.id.prescribedNumber).setText("")
            false
        }
        requireView().findViewById<EditText>(R.id.whatYouHaveNumber1).addTextChangedListener(clearResultsWatcher)
        requireView().findViewById<EditText>(R.id.whatYouHaveNumber1).setOnTouchListener { _, _ ->
            requireView().findViewById<EditText>(R.id.whatYouHaveNumber1).setText("")
            false
        }
        requireView().findViewById<EditText>(R.id.whatYouHaveNumber2).addTextChangedListener(clearResultsWatcher)
        requireView().findViewById<EditText>(R.id.whatYouHaveNumber2).setOnTouchListener { _, _ ->
            requireView().findViewById<EditText>(R.id.whatYouHaveNumber2).setText("")
            false
        }
        requireView().findViewById<EditText>(R.id.patientWeight).addTextChangedListener(clearResultsWatcher)
        requireView().findViewById<EditText>(R.id.patientWeight).setOnTouchListener { _, _ ->
            requireView().findViewById<EditText>(R.id.patientWeight).setText("")
            false
        }
        requireView().findViewById<EditText>(R.id.patientHeight).addTextChangedListener(clearResultsWatcher)
        requireView().findViewById<EditText>(R.id.patientHeight).setOnTouchListener { _, _ ->
            requireView().findViewById<EditText>(R.id.patientHeight).setText("")
            false
        }
        requireView().findViewById<EditText>(R.id.patientBSA).addTextChangedListener(clearResultsWatcher)
        requireView().findViewById<EditText>(R.id.patientBSA).setOnTouchListener { _, _ ->
            requireView().findViewById<EditText>(R.id.patientBSA).setText("")
            false
        }

        // Position 0 is selected before the listener is attached, so the spinner starts on the
        // first entry of its list.
        val spinnerDose1Adapter = HintAdapter(requireContext(), spinnerItems1, android.R.layout.simple_spinner_item)
        spinnerDose1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDose1).adapter = spinnerDose1Adapter
        requireView().findViewById<Spinner>(R.id.spinnerDose1).setSelection(0)

        // Clears the results and both what-you-have numbers, then keeps spinnerWhatYouHave1 in
        // step with the dose unit. A unit dose forces the unit entry and the volume list without
        // tablet. Any other dose copies the same position, which names the same unit because
        // spinnerItems3 starts with spinnerItems1.
        requireView().findViewById<Spinner>(R.id.spinnerDose1).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                requireView().findViewById<TextView>(R.id.calcExpression).text = ""
                requireView().findViewById<TextView>(R.id.calcResult).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcExpression).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcResult).text = ""
                requireView().findViewById<EditText>(R.id.whatYouHaveNumber1).setText("")
                requireView().findViewById<EditText>(R.id.whatYouHaveNumber2).setText("")

                // The dose 2 and dose 3 listeners test it for Unit.unit.
                dose1Selection = spinnerItems1[position]

                if (spinnerItems1[position] == "unit") { //user selected unit in first dose spinner
                    var indexOfUnitInWhatHave1Items = 0
                    // Keeps the last index whose element equals Unit.unit, or 0 if none does.
                    spinnerItems3.forEachIndexed { index, element -> if (element == Unit.unit) indexOfUnitInWhatHave1Items = index }
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).setSelection(indexOfUnitInWhatHave1Items)
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).visibility = View.GONE
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).visibility = View.VISIBLE
                } else { //user selected anything other than unit in first dose spinner
                    // Checked before the selection is overwritten, so leaving a unit dose can also
                    // bring back the volume list with tablet.
                    val whatHave1CurrentSelectionIsUnits = (spinnerItems3[requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).selectedItemPosition] == "unit")
                    if (whatHave1CurrentSelectionIsUnits) {
                        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).setSelection(position)
                        // The tablet list returns only while both the dose 2 and dose 3 choices
                        // equal Unit.blank; otherwise the list without tablet stays.
                        if (dose2Selection == Unit.blank && dose3Selection == Unit.blank) {
                            requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).visibility = View.VISIBLE
                            requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).visibility = View.GONE
                        }
                    } else {
                        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).setSelection(position) //only set 'whatYouHave1' selection if selected units are not "unit"
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

        val spinnerDose2Adapter = HintAdapter(requireContext(), spinnerItems2, android.R.layout.simple_spinner_item)
        spinnerDose2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDose2).adapter = spinnerDose2Adapter
        requireView().findViewById<Spinner>(R.id.spinnerDose2).setSelection(0)

        // Patient-section views looked up once and captured by the dose 2 listener, which shows or
        // hides them as a group.
        val allPatientInfo = requireView().findViewById<LinearLayout>(R.id.allPatientInfo)
        val patientHeightInfo = requireView().findViewById<LinearLayout>(R.id.patientHeightInfo)
        val patientsLabel = requireView().findViewById<TextView>(R.id.patientsLabel)
        val cmLabel = requireView().findViewById<TextView>(R.id.cmLabel)
        val orLabel = requireView().findViewById<TextView>(R.id.orLabel)
        val bsaInfo = requireView().findViewById<LinearLayout>(R.id.bsaInfo)
        val bsaLabel = requireView().findViewById<TextView>(R.id.bsaLabel)

        // The dash hides the patient section, kg shows only weight, and m^2 shows weight, height
        // and BSA.
        requireView().findViewById<Spinner>(R.id.spinnerDose2).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dose2Selection = spinnerItems2[position]
                requireView().findViewById<TextView>(R.id.calcExpression).text = ""
                requireView().findViewById<TextView>(R.id.calcResult).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcExpression).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcResult).text = ""

                // With no patient divisor, the what-you-have form is forced open and its toggle
                // button hidden, so it cannot be collapsed. Weight, height and BSA are emptied, so
                // calculateResult reads 0.0 for them.
                if (dose2Selection == "-") {
                    patientsLabel.visibility = View.GONE
                    allPatientInfo.visibility = View.GONE
                    // Restores the tablet list only if there is no time divisor and the dose is
                    // not in units. The dose 1 and dose 3 listeners apply the same three-way test.
                    if (dose3Selection == Unit.blank && dose1Selection != Unit.unit) {
                        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).visibility = View.VISIBLE
                        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).visibility = View.GONE
                    }
                    requireView().findViewById<ImageView>(R.id.whatYouHaveImageButton).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.whatYouHaveForm).visibility = View.VISIBLE
                    requireView().findViewById<EditText>(R.id.patientWeight).setText("")
                    requireView().findViewById<EditText>(R.id.patientHeight).setText("")
                    requireView().findViewById<EditText>(R.id.patientBSA).setText("")

                } else if (dose2Selection == "m^2") {
                    patientsLabel.visibility = View.VISIBLE
                    allPatientInfo.visibility = View.VISIBLE
                    patientHeightInfo.visibility = View.VISIBLE
                    cmLabel.visibility = View.VISIBLE
                    orLabel.visibility = View.VISIBLE
                    bsaInfo.visibility = View.VISIBLE
                    bsaLabel.visibility = View.VISIBLE
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).visibility = View.GONE
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).visibility = View.VISIBLE
                    // The toggle button reappears, so toggleWhatYouHave can collapse the form for
                    // per-patient doses.
                    requireView().findViewById<ImageView>(R.id.whatYouHaveImageButton).visibility = View.VISIBLE

                } else if (dose2Selection == "kg") {
                    patientsLabel.visibility = View.VISIBLE
                    allPatientInfo.visibility = View.VISIBLE
                    patientHeightInfo.visibility = View.GONE
                    cmLabel.visibility = View.GONE
                    orLabel.visibility = View.GONE
                    bsaInfo.visibility = View.GONE
                    bsaLabel.visibility = View.GONE
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).visibility = View.GONE
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.whatYouHaveImageButton).visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

        val spinnerDose3Adapter = HintAdapter(requireContext(), spinnerItems2a, android.R.layout.simple_spinner_item)
        spinnerDose3Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDose3).adapter = spinnerDose3Adapter
        requireView().findViewById<Spinner>(R.id.spinnerDose3).setSelection(0)

        requireView().findViewById<Spinner>(R.id.spinnerDose3).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dose3Selection = spinnerItems2a[position]
                requireView().findViewById<TextView>(R.id.calcExpression).text = ""
                requireView().findViewById<TextView>(R.id.calcResult).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcExpression).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcResult).text = ""

                // Uses the tablet list only for a plain amount dose: no time divisor, no patient
                // divisor and a non-unit dose. Every other combination shows spinnerWhatYouHave2a.
                if (dose3Selection == Unit.blank && dose2Selection == Unit.blank && dose1Selection != Unit.unit) {
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).visibility = View.VISIBLE
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).visibility = View.GONE
                } else {
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).visibility = View.GONE
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).visibility = View.VISIBLE
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

        val spinnerWhatHave1Adapter = HintAdapter(requireContext(), spinnerItems3, android.R.layout.simple_spinner_item)
        spinnerWhatHave1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).adapter = spinnerWhatHave1Adapter
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).setSelection(0)

        // Keeps the strength unit consistent with dose 1. Under a unit dose it snaps back to the
        // unit entry whatever was picked. Otherwise a pick of unit is replaced by the dose 1
        // position. For example, with a mg dose, picking unit at position 4 moves back to position
        // 0, mg, while percent stays allowed.
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                requireView().findViewById<TextView>(R.id.calcExpression).text = ""
                requireView().findViewById<TextView>(R.id.calcResult).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcExpression).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcResult).text = ""

                val dose1SelectedPosition = requireView().findViewById<Spinner>(R.id.spinnerDose1).selectedItemPosition
                val dose1SpinnerSelectionIsUnits = (spinnerItems1[dose1SelectedPosition] == "unit")

                if (dose1SpinnerSelectionIsUnits) { //user selected unit in first dose spinner
                    var indexOfUnitInWhatHave1Items = 0
                    spinnerItems3.forEachIndexed { index, element -> if (element == Unit.unit) indexOfUnitInWhatHave1Items = index }
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).setSelection(indexOfUnitInWhatHave1Items)
                } else if (spinnerItems3[position] == Unit.unit) {
                    // "unit" is only allowed here when the prescribed dose is in units
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).setSelection(dose1SelectedPosition)
                }

            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

        val spinnerWhatHave2Adapter = HintAdapter(requireContext(), spinnerItems4, android.R.layout.simple_spinner_item)
        spinnerWhatHave2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).adapter = spinnerWhatHave2Adapter
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).setSelection(0)

        // A volume unit change only blanks the results; calculateResult reads the selected unit
        // later.
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                requireView().findViewById<TextView>(R.id.calcExpression).text = ""
                requireView().findViewById<TextView>(R.id.calcResult).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcExpression).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcResult).text = ""
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

        val spinnerWhatHave2aAdapter = HintAdapter(requireContext(), spinnerItems5, android.R.layout.simple_spinner_item)
        spinnerWhatHave2aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).adapter = spinnerWhatHave2aAdapter
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).setSelection(0)

        // Same as the other volume spinner: results are blanked and the unit is read later by
        // calculateResult.
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                requireView().findViewById<TextView>(R.id.calcExpression).text = ""
                requireView().findViewById<TextView>(R.id.calcResult).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcExpression).text = ""
                requireView().findViewById<TextView>(R.id.perMinuteCalcResult).text = ""
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }

        //START FUNCTIONAL INITIALIZATION

        requireView().findViewById<Button>(R.id.calculateDoseButton).setOnClickListener {
            // All computation happens on this click; nothing is recalculated while typing.
            calculateResult()
        }

        requireView().findViewById<FrameLayout>(R.id.containerRxFragment).setOnClickListener {
            // Tapping the container background hides the soft keyboard.
            CalcFunctions.hideKeyBoard()
        }

        //START BUTTON LISTENERS
        requireView().findViewById<ImageView>(R.id.whatYouHaveImageButton).setOnClickListener {
            // Opens or collapses the what-you-have form and resets its inputs when collapsing.
            toggleWhatYouHave()

        }

        requireView().findViewById<ImageView>(R.id.keyboardImageButton).setOnClickListener {
            CalcFunctions.showKeyBoard()
        }
        //END BUTTON LISTENERS

        requireView().findViewById<EditText>(R.id.prescribedNumber).requestFocus()
        // The prescribed amount takes focus and the keyboard opens as soon as the view is set up.
        CalcFunctions.showKeyBoard()
    }

    override fun onStart() {
        super.onStart()
        // Sets the default locale for the whole process, not just this screen, each time the
        // fragment starts. Locale-sensitive formatting that uses the default then writes a dot as
        // the decimal separator.
        Locale.setDefault(Locale.US)
    }

    /**
     * Reads every input, builds a CalculationRequest, then either warns or writes its expression
     * and result strings. Text that fails numberRegExp, including an empty field, becomes 0.0, and
     * CalculationRequest.isValid judges the result.
     */
    fun calculateResult() {
        CalcFunctions.hideKeyBoard()

        val pDoseInputText = requireView().findViewById<EditText>(R.id.prescribedNumber).text.toString()
        val pDose: Double = if (pDoseInputText.matches(numberRegExp)) pDoseInputText.toDouble() else 0.0
        // Selections are re-read from the spinners by position rather than taken from the listener
        // variables in onViewCreated.
        val dose1Selection = spinnerItems1[requireView().findViewById<Spinner>(R.id.spinnerDose1).selectedItemPosition]
        val dose2Selection = spinnerItems2[requireView().findViewById<Spinner>(R.id.spinnerDose2).selectedItemPosition]
        val dose3Selection = spinnerItems2a[requireView().findViewById<Spinner>(R.id.spinnerDose3).selectedItemPosition]

        var pDoseSelections = dose1Selection
        if (dose2Selection != Unit.blank) pDoseSelections += ("/$dose2Selection")
        if (dose3Selection != Unit.blank) pDoseSelections += ("/$dose3Selection")


        val whatYouHaveAmountInputText = requireView().findViewById<EditText>(R.id.whatYouHaveNumber1).text.toString()
        val whatYouHaveAmount: Double = if (whatYouHaveAmountInputText.matches(numberRegExp)) whatYouHaveAmountInputText.toDouble() else 0.0
        val whatYouHaveAmountSelection = spinnerItems3[requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).selectedItemPosition]

        val solutionVolumeInputText = requireView().findViewById<EditText>(R.id.whatYouHaveNumber2).text.toString()
        val solutionVolume: Double = if (solutionVolumeInputText.matches(numberRegExp)) solutionVolumeInputText.toDouble() else 0.0

        // The volume unit comes from whichever volume spinner the listeners left visible, so that
        // visibility must match the list it indexes. Position 0 means tablet in spinnerItems4 but
        // mL in spinnerItems5.
        val solutionVolumeUnit: String = if (requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).visibility == View.VISIBLE)
            spinnerItems4[requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).selectedItemPosition]
        else
            spinnerItems5[requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).selectedItemPosition]

        val weightString = requireView().findViewById<EditText>(R.id.patientWeight).text.toString()
        val weight: Double = if (weightString.matches(numberRegExp)) weightString.toDouble() else 0.0

        val patientHeightString = requireView().findViewById<EditText>(R.id.patientHeight).text.toString()
        val patientHeightCM:Double = if (patientHeightString.matches(numberRegExp)) patientHeightString.toDouble() else 0.0

        val bsaString = requireView().findViewById<EditText>(R.id.patientBSA).text.toString()
        val patientBSAM2: Double = if (bsaString.matches(numberRegExp)) bsaString.toDouble() else 0.0

        // Tells WhatYouHave whether the form is open. A form collapsed by toggleWhatYouHave has
        // empty fields, so 0.0 is passed for both of its numbers.
        val whatYouHaveIsVisible = requireView().findViewById<LinearLayout>(R.id.whatYouHaveForm).visibility == View.VISIBLE

        val prescription = Prescription(pDose, dose1Selection, dose2Selection, dose3Selection)
        val whatYouHave = WhatYouHave(whatYouHaveAmount, whatYouHaveAmountSelection, solutionVolume, solutionVolumeUnit, whatYouHaveIsVisible)
        val patientParameters = PatientParameters(weight, patientHeightCM, patientBSAM2)
        val request = CalculationRequest(prescription, whatYouHave, patientParameters)
        val requestIsValid = request.isValid



        when {
            // An invalid request only shows the popup and leaves the result views as they are.
            !requestIsValid -> CalcFunctions.showWarningPopup("Invalid input.\nPlease enter all\nnumbers in the form.")
            else -> {

                // BSA is derived only when both height and weight are positive, as sqrt(weight ×
                // height / 3600). For 70 kg and 170 cm: sqrt(11900 / 3600) = sqrt(3.306) ≈ 1.818,
                // written after two-decimal formatting by CalcFunctions.
                if (patientHeightCM > 0 && weight > 0) {
                    val newBSAM2 = Math.sqrt((weight * patientHeightCM) / 3600)
                    // Writing this field fires clearResultsWatcher, which blanks the result views,
                    // so it must come before the result text is set below.
                    requireView().findViewById<EditText>(R.id.patientBSA).setText("" + CalcFunctions.formatDoubleTwoDecimalPlaces(newBSAM2))
                }

                requireView().findViewById<TextView>(R.id.calcExpression).text = request.calcExpression
                requireView().findViewById<TextView>(R.id.calcResult).text = request.calcResultString

                // The per-hour lines are written only for a non-zero per-hour result; otherwise
                // these views are left as they were.
                if (request.perHourResult != 0.0) {
                    requireView().findViewById<TextView>(R.id.perMinuteCalcExpression).text = request.perHourExpression
                    requireView().findViewById<TextView>(R.id.perMinuteCalcResult).text = request.perHourCalcResultString
                }
            }
        }

    }

    /**
     * Collapsing the form empties both numbers and resets the three what-you-have spinners to
     * position 0, so calculateResult then receives 0.0 amounts. Under a unit dose, the
     * spinnerWhatYouHave1 listener moves that spinner back to the unit entry. Expanding only shows
     * the form. The results are blanked either way.
     */
    fun toggleWhatYouHave() {

        requireView().findViewById<TextView>(R.id.calcExpression).text = ""
        requireView().findViewById<TextView>(R.id.calcResult).text = ""
        requireView().findViewById<TextView>(R.id.perMinuteCalcExpression).text = ""
        requireView().findViewById<TextView>(R.id.perMinuteCalcResult).text = ""

        if (requireView().findViewById<LinearLayout>(R.id.whatYouHaveForm).visibility == View.VISIBLE) {
            requireView().findViewById<LinearLayout>(R.id.whatYouHaveForm).visibility = View.GONE
            // The drop-down icon marks the collapsed state and the cancel icon below marks the
            // open state.
            requireView().findViewById<ImageView>(R.id.whatYouHaveImageButton).setBackgroundResource(R.drawable.ic_arrow_drop_down_black_24dp)

            requireView().findViewById<EditText>(R.id.whatYouHaveNumber1).setText("")
            requireView().findViewById<EditText>(R.id.whatYouHaveNumber2).setText("")
            requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1).setSelection(0)
            requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2).setSelection(0)
            requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2a).setSelection(0)
        } else {
            requireView().findViewById<LinearLayout>(R.id.whatYouHaveForm).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.whatYouHaveImageButton).setBackgroundResource(R.drawable.ic_cancel_black_24dp)
        }
    }

    fun onButtonPressed(uri: Uri) {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnFragmentInteractionListener; attaching to any other
        // context throws at once.
        if (context !is OnFragmentInteractionListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Hides the soft keyboard whenever the fragment stops.
        CalcFunctions.hideKeyBoard()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Kept in the companion, so one reference is shared by every instance of this fragment and
         * replaced by each newInstance call.
         */
        var sharedPreferences: SharedPreferences? = null

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment PrescriptionCalcFragment.
         */
        @JvmStatic
        fun newInstance(sharedPreferences: SharedPreferences) =
                PrescriptionCalcFragment().apply {
                    // The Companion qualifier is needed because the parameter has the same name.
                    // The value goes to the shared companion field, not to the new instance.
                    Companion.sharedPreferences = sharedPreferences
                }
    }

}
