/*
 * Implements a screen that works back from a dose to give to a prescription. The user enters the
 * dose and its units, picks the prescription units, and can add patient weight, height or BSA and
 * what is on hand. The calculate button packs all of these into a ReverseRxRequest and shows its
 * expression and result, or a warning. onViewCreated wires the spinners and fields, and many
 * listeners copy a selection position from one spinner to another, which only works because the
 * paired option lists share their order. Whether the what-you-have form is visible decides which
 * dose unit spinner is read and which spinners are kept in step.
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
import android.view.MotionEvent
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
import com.eltano.mdziuba.medscalculator.Models.PatientDose
import com.eltano.mdziuba.medscalculator.Models.PatientParameters
import com.eltano.mdziuba.medscalculator.Models.ReverseRxRequest
import com.eltano.mdziuba.medscalculator.Models.RxUnits
import com.eltano.mdziuba.medscalculator.Models.WhatYouHave
import java.util.Locale

/**
 * Screen fragment registered under fragmentId; onAttach requires the host activity to implement
 * OnFragmentInteractionListener and throws otherwise.
 */
class ReverseRxFragment : Fragment(), AppFragment {

    /**
     * Navigation resource id this fragment reports through AppFragment.
     */
    override var fragmentId: Int = R.id.navigation_reverse_rx

    /**
     * Also used as spinnerWhatYouHaveUnit2, so a position in spinnerWhatYouHave2R names the same
     * unit in spinnerDoseToGive1; the kg and m^2 branches rely on index 1 here when they preselect
     * a what-you-have unit.
     */
    val spinnerPtDose1 = listOf("tablet", "mL", "L", "vial")
    /**
     * Shared with spinnerRx1, and its first five entries match spinnerWhatYouHaveUnit1 in order,
     * so "unit" at index 4 can be copied by position between spinnerDose1R, spinnerDoseToGive1a
     * and spinnerWhatYouHave1R.
     */
    val spinnerPtDose1a = listOf("mg", "mcg", "g", "ng", "unit")
    val spinnerPtDose2 = listOf("-", "hour", "min")
    val spinnerPtDose2a = listOf("-", "kg", "m^2")
    /**
     * These three are the same list objects as the dose lists, so prescription spinners and dose
     * spinners index their options identically.
     */
    val spinnerRx1 = spinnerPtDose1a
    val spinnerRx2 = spinnerPtDose2a
    val spinnerRx3 = spinnerPtDose2
    /**
     * Used with matches(), so the whole text must be 1 to 6 digits with an optional 1 or 2 digit
     * decimal part: "12.5" and "250" pass, while "", ".5", "1,5", "12.345" and "1234567" fail.
     */
    val numberRegExp = Regex("""((\d{1,6})(\.\d{1,2})?){1}""")
    /**
     * Adds "%" at index 5, which has no counterpart in spinnerRx1, so a position from this spinner
     * is only copied to the prescription spinner where it names the unit entry.
     */
    val spinnerWhatYouHaveUnit1 = listOf("mg", "mcg", "g", "ng", "unit", "%")
    val spinnerWhatYouHaveUnit2 = spinnerPtDose1


    /**
     * Host activity callback, set in onAttach and cleared in onDetach, so it is null whenever the
     * fragment is detached.
     */
    private var listener: ReverseRxFragment.OnFragmentInteractionListener? = null

    companion object {
        /**
         * Held in the companion object, so a single value is shared by every instance and is
         * replaced by each newInstance call.
         */
        var sharedPreferences: SharedPreferences? = null
        /**
         * Stores the preferences in the shared companion field and returns a fragment with no
         * arguments bundle.
         */
        @JvmStatic
        fun newInstance(sharedPreferences: SharedPreferences): ReverseRxFragment {
            val fragment = ReverseRxFragment()
            this.sharedPreferences = sharedPreferences
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The layout is inflated with attachToRoot false because the fragment manager adds the
     * returned view to the container itself.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_reverse_rx, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Everything below looks views up through requireView(), which throws before the view
        // exists, so the wiring has to happen here and not in onCreate.
        super.onViewCreated(view, savedInstanceState)

        // set title at the top
        activity!!.findViewById<TextView>(R.id.appBarTitle).text = "Prescription from Dose"

        // let's create listeners for fields so we can clear calc result, prescription
        requireView().findViewById<EditText>(R.id.doseToGiveNumber).addTextChangedListener(object: TextWatcher {
            // Any edit to the dose clears the shown expression and result, so a result on screen
            // always belongs to the dose that was typed when it was calculated.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                requireView().findViewById<TextView>(R.id.reverseRxExpression).text = ""
                requireView().findViewById<TextView>(R.id.reverseRxResult).text = ""
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(s: Editable) {

            }
        })
        // Each touch event on the field empties it, and returning false lets the EditText still
        // take focus and place the cursor. Emptying the dose field also fires the watcher above
        // and clears the result. The numeric fields below follow the same touch pattern.
        requireView().findViewById<EditText>(R.id.doseToGiveNumber).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.doseToGiveNumber).setText("")
                return false
            }
        })

        requireView().findViewById<EditText>(R.id.whatYouHaveNumber1R).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(s: Editable) {

            }
        })
        requireView().findViewById<EditText>(R.id.whatYouHaveNumber1R).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.whatYouHaveNumber1R).setText("")
                return false
            }
        })

        requireView().findViewById<EditText>(R.id.whatYouHaveNumber2R).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(s: Editable) {

            }
        })        
        requireView().findViewById<EditText>(R.id.whatYouHaveNumber2R).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.whatYouHaveNumber2R).setText("")
                return false
            }
        })

        requireView().findViewById<EditText>(R.id.patientWeightR).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(s: Editable) {

            }
        })        
        requireView().findViewById<EditText>(R.id.patientWeightR).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.patientWeightR).setText("")
                return false
            }
        })

        requireView().findViewById<EditText>(R.id.patientHeightR).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(s: Editable) {

            }
        })        
        requireView().findViewById<EditText>(R.id.patientHeightR).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.patientHeightR).setText("")
                return false
            }
        })

        requireView().findViewById<EditText>(R.id.patientBSAR).addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun afterTextChanged(s: Editable) {

            }
        })        
        requireView().findViewById<EditText>(R.id.patientBSAR).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.patientBSAR).setText("")
                return false
            }
        })


        // PRESCRIPTION CALCULATOR SPINNERS
        // lets do spinner adapter setup so we can use hint adapter
        val spinnerRx1Adapter = HintAdapter(this.context!!, spinnerRx1, android.R.layout.simple_spinner_item)
        spinnerRx1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDose1R).adapter = spinnerRx1Adapter
        requireView().findViewById<Spinner>(R.id.spinnerDose1R).setSelection(0)
        // Keeps the "unit" choice in step with the other unit spinner that is in use: the
        // what-you-have strength unit while that form is shown, otherwise the mass-style dose
        // unit.
        requireView().findViewById<Spinner>(R.id.spinnerDose1R).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val whatYouHaveFormR = requireView().findViewById<LinearLayout>(R.id.whatYouHaveFormR)
                // Copying position works here because "unit" sits at index 4 in both spinnerRx1
                // and spinnerWhatYouHaveUnit1; for example choosing position 4 here selects "unit"
                // in spinnerWhatYouHave1R.
                if (whatYouHaveFormR.visibility == View.VISIBLE && spinnerRx1[position] == Unit.unit) {
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).setSelection(position)

                } else if (spinnerRx1[position] == Unit.unit) {
                    // spinnerDoseToGive1a uses the very same list as spinnerRx1, so the position
                    // maps to the same unit.
                    requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).setSelection(position)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val spinnerRx2Adapter = HintAdapter(this.context!!, spinnerRx2, android.R.layout.simple_spinner_item)
        spinnerRx2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDose2R).adapter = spinnerRx2Adapter
        requireView().findViewById<Spinner>(R.id.spinnerDose2R).setSelection(0)
        // The per-amount unit decides which patient fields appear: none for "-", weight only for
        // kg, and weight, height or BSA for m^2.
        requireView().findViewById<Spinner>(R.id.spinnerDose2R).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var spinnerSelection = spinnerRx2[position]
                // With no per-weight or per-area basis, the what-you-have form is forced open and
                // its toggle button hidden, so the dose is given in tablet, mL, L or vial through
                // spinnerDoseToGive1.
                if (spinnerSelection == Unit.blank) {
                    // hide patient info
                    requireView().findViewById<LinearLayout>(R.id.allPatientInfoR).visibility = View.GONE
                    // show needed spinner and button in prescription
                    requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1).visibility = View.VISIBLE
                    requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.whatYouHaveImageButtonR).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.whatYouHaveFormR).visibility = View.VISIBLE
                    // Resetting to index 0 ("tablet") also reaches spinnerWhatYouHave2R's
                    // listener, which copies the position into spinnerDoseToGive1 because the form
                    // is visible by this point.
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2R).setSelection(0)


                } else if (spinnerSelection == Unit.kg) {
                    // show patient info
                    requireView().findViewById<LinearLayout>(R.id.allPatientInfoR).visibility = View.VISIBLE
                    // show only needed space
                    requireView().findViewById<LinearLayout>(R.id.patientHeightInfoR).visibility = View.GONE
                    // The kg basis needs weight only, so the height entry, the "cm" and "or"
                    // labels and the BSA entry are all hidden.
                    requireView().findViewById<TextView>(R.id.cmLabelR).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.orLabelR).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.bsaInfoR).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.bsaLabelR).visibility = View.GONE
                    // show needed spinner and button in prescription
                    requireView().findViewById<ImageView>(R.id.whatYouHaveImageButtonR).visibility = View.VISIBLE
                    // The toggle icon reflects the current form state: cancel while the form is
                    // open, the drop-down arrow while it is closed, matching what
                    // toggleWhatYouHave sets.
                    if (requireView().findViewById<LinearLayout>(R.id.whatYouHaveFormR).visibility == View.VISIBLE) {
                        requireView().findViewById<ImageView>(R.id.whatYouHaveImageButtonR).setBackgroundResource(R.drawable.ic_cancel_black_24dp)
                    } else {
                        requireView().findViewById<ImageView>(R.id.whatYouHaveImageButtonR).setBackgroundResource(R.drawable.ic_arrow_drop_down_black_24dp)
                    }

                    // Preselects index 1 ("mL") as the what-you-have unit; if the form is visible,
                    // spinnerWhatYouHave2R's listener also moves spinnerDoseToGive1 to mL.
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2R).setSelection(1)

                } else if (spinnerSelection == Unit.mSquared) {
                    // show patient info
                    requireView().findViewById<LinearLayout>(R.id.allPatientInfoR).visibility = View.VISIBLE
                    // show all patient info options
                    requireView().findViewById<LinearLayout>(R.id.patientHeightInfoR).visibility = View.VISIBLE
                    // A per-m^2 basis shows every patient field, since BSA may be entered directly
                    // or come from weight and height.
                    requireView().findViewById<TextView>(R.id.cmLabelR).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.orLabelR).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.bsaInfoR).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.bsaLabelR).visibility = View.VISIBLE
                    // show needed spinner / buttons
                    requireView().findViewById<ImageView>(R.id.whatYouHaveImageButtonR).visibility = View.VISIBLE
                    if (requireView().findViewById<LinearLayout>(R.id.whatYouHaveFormR).visibility == View.VISIBLE) {
                        requireView().findViewById<ImageView>(R.id.whatYouHaveImageButtonR).setBackgroundResource(R.drawable.ic_cancel_black_24dp)
                    } else {
                        requireView().findViewById<ImageView>(R.id.whatYouHaveImageButtonR).setBackgroundResource(R.drawable.ic_arrow_drop_down_black_24dp)
                    }
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2R).setSelection(1)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val spinnerRx3Adapter = HintAdapter(this.context!!, spinnerRx3, android.R.layout.simple_spinner_item)
        spinnerRx3Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDose3R).adapter = spinnerRx3Adapter
        requireView().findViewById<Spinner>(R.id.spinnerDose3R).setSelection(0)
        requireView().findViewById<Spinner>(R.id.spinnerDose3R).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val spinnerSelection = spinnerRx3[position]
                // A rate ("hour" or "min") sets the dose rate spinner to the same position, which
                // is the same unit in spinnerPtDose2. A blank rate leaves it unchanged.
                if (spinnerSelection != Unit.blank) {
                    requireView().findViewById<Spinner>(R.id.spinnerDoseToGive2).setSelection(position)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val spinnerWhatYouHaveUnit1Adapter = HintAdapter(this.context!!, spinnerWhatYouHaveUnit1, android.R.layout.simple_spinner_item)
        spinnerWhatYouHaveUnit1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).adapter = spinnerWhatYouHaveUnit1Adapter
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).setSelection(0)
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // When the prescription is in units, this spinner is pinned to the same position
                // (index 4), so any other choice snaps back to "unit".
                if (spinnerRx1[requireView().findViewById<Spinner>(R.id.spinnerDose1R).selectedItemPosition] == Unit.unit) {
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).setSelection(requireView().findViewById<Spinner>(R.id.spinnerDose1R).selectedItemPosition)
                } else if (spinnerWhatYouHaveUnit1[requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).selectedItemPosition] == Unit.unit) {
                    // prescription is not in unit but what you have was changed to unit
                    requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).setSelection(requireView().findViewById<Spinner>(R.id.spinnerDose1R).selectedItemPosition)
                }

                // When the dose itself is entered in units, both the prescription and the
                // what-you-have unit are pulled to that same position.
                if (requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).visibility == View.VISIBLE) {
                    if (spinnerPtDose1a[requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).selectedItemPosition] == Unit.unit) {
                        requireView().findViewById<Spinner>(R.id.spinnerDose1R).setSelection(requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).selectedItemPosition)
                        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).setSelection(requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).selectedItemPosition)
                    }
                }

            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // what you have unit 2: tablet, mL, L, vial options
        val spinnerWhatYouHaveUnit2Adapter = HintAdapter(this.context!!, spinnerWhatYouHaveUnit2, android.R.layout.simple_spinner_item)
        spinnerWhatYouHaveUnit2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2R).adapter = spinnerWhatYouHaveUnit2Adapter
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2R).setSelection(0)
        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2R).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // While the form is open, the dose spinner follows what is on hand, for example
                // picking "vial" here makes the dose "vial", since both spinners share
                // spinnerPtDose1.
                if (requireView().findViewById<LinearLayout>(R.id.whatYouHaveFormR).visibility == View.VISIBLE) {
                    requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1).setSelection(position)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // DOSE TO GIVE SPINNERS
        val spinnerPtDose1Adapter = HintAdapter(this.context!!, spinnerPtDose1, android.R.layout.simple_spinner_item)
        spinnerPtDose1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1).adapter = spinnerPtDose1Adapter
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1).setSelection(0)
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val spinnerPtDose1aAdapter = HintAdapter(this.context!!, spinnerPtDose1a, android.R.layout.simple_spinner_item)
        spinnerPtDose1aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).adapter = spinnerPtDose1aAdapter
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).setSelection(0)
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // spinnerDoseToGive1a is the active dose spinner while the what-you-have form is
            // hidden; toggleWhatYouHave makes it visible when it closes the form.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // keep prescription and what you have units in sync when the dose is in units
                if (requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).visibility == View.VISIBLE) {
                    if (spinnerPtDose1a[position] == Unit.unit) {
                        requireView().findViewById<Spinner>(R.id.spinnerDose1R).setSelection(position)
                        requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).setSelection(position)
                    }
                }
                if (requireView().findViewById<LinearLayout>(R.id.whatYouHaveFormR).visibility == View.VISIBLE && spinnerWhatYouHaveUnit1[requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).selectedItemPosition] == Unit.unit) {
                    requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).setSelection(requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2R).selectedItemPosition)
                } else {
                    requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).setSelection(position)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val spinnerPtDose2Adapter = HintAdapter(this.context!!, spinnerPtDose2, android.R.layout.simple_spinner_item)
        spinnerPtDose2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive2).adapter = spinnerPtDose2Adapter
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive2).setSelection(0)
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive2).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val spinnerPtDose2aAdapter = HintAdapter(this.context!!, spinnerPtDose2a, android.R.layout.simple_spinner_item)
        spinnerPtDose2aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive2a).adapter = spinnerPtDose2aAdapter
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive2a).setSelection(0)
        requireView().findViewById<Spinner>(R.id.spinnerDoseToGive2a).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
            

        // The only path to a result; the result fields are otherwise only ever cleared.
        requireView().findViewById<Button>(R.id.calculatePrescriptionButton).setOnClickListener {
            calculatePrescriptionFromDose()
        }

        // Tapping outside the inputs hides the soft keyboard.
        requireView().findViewById<FrameLayout>(R.id.reverseRxContainer).setOnClickListener {
            CalcFunctions.hideKeyBoard()
        }

        // click to get keyboard when requested
        requireView().findViewById<ImageView>(R.id.keyboardImageButtonR).setOnClickListener {
            CalcFunctions.showKeyBoard()
        }

        // Opens or closes the what-you-have form and swaps which dose unit spinner is active; see
        // toggleWhatYouHave.
        requireView().findViewById<ImageView>(R.id.whatYouHaveImageButtonR).setOnClickListener {
            toggleWhatYouHave()
        }


        // Focuses the dose field and raises the keyboard, so the first thing the user types is the
        // dose.
        requireView().findViewById<EditText>(R.id.doseToGiveNumber).requestFocus()
        CalcFunctions.showKeyBoard()
    }

    override fun onStart() {
        super.onStart()
        // Sets the process-wide default locale to US each time the fragment starts, so any later
        // default-locale formatting uses a '.' decimal separator; it is not restored in onStop and
        // stays in effect for the rest of the process.
        Locale.setDefault(Locale.US)
    }

    /**
     * Reads every spinner and field into a ReverseRxRequest and shows its expression and result,
     * or a warning. Optional numeric fields that are empty or malformed become 0.0 and are left to
     * isValid.
     */
    fun calculatePrescriptionFromDose() {

        // Hides the keyboard first, so it does not cover the warning or the result.
        CalcFunctions.hideKeyBoard()

        // prescription units
        val prescriptionUnit1 = spinnerRx1[requireView().findViewById<Spinner>(R.id.spinnerDose1R).selectedItemPosition]
        // Each unit is the list entry at the spinner's selected position, so the lists must stay
        // in the order the adapters were built with.
        val prescriptionUnit2 = spinnerRx2[requireView().findViewById<Spinner>(R.id.spinnerDose2R).selectedItemPosition]
        val prescriptionUnit3 = spinnerRx3[requireView().findViewById<Spinner>(R.id.spinnerDose3R).selectedItemPosition]

        val whatYouHaveNumber1 = if (numberRegExp.matches(requireView().findViewById<EditText>(R.id.whatYouHaveNumber1R).text.toString())) requireView().findViewById<EditText>(R.id.whatYouHaveNumber1R).text.toString().toDouble() else 0.0
        val whatYouHaveUnit1 = spinnerWhatYouHaveUnit1[requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).selectedItemPosition]
        val whatYouHaveNumber2 = if (numberRegExp.matches(requireView().findViewById<EditText>(R.id.whatYouHaveNumber2R).text.toString())) requireView().findViewById<EditText>(R.id.whatYouHaveNumber2R).text.toString().toDouble() else 0.0
        val whatYouHaveUnit2 = spinnerWhatYouHaveUnit2[requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2R).selectedItemPosition]

        // Weight, height and BSA are read even when their rows are hidden; toggling the basis does
        // not clear them, so old values are still passed along.
        val patientWeight = if (numberRegExp.matches(requireView().findViewById<EditText>(R.id.patientWeightR).text.toString())) requireView().findViewById<EditText>(R.id.patientWeightR).text.toString().toDouble() else 0.0
        val patientHeight = if (numberRegExp.matches(requireView().findViewById<EditText>(R.id.patientHeightR).text.toString())) requireView().findViewById<EditText>(R.id.patientHeightR).text.toString().toDouble() else 0.0
        val patientBsa = if (numberRegExp.matches(requireView().findViewById<EditText>(R.id.patientBSAR).text.toString())) requireView().findViewById<EditText>(R.id.patientBSAR).text.toString().toDouble() else 0.0

        // The dose stays a string for PatientDose. Invalid text becomes "0", and the flag records
        // that it failed, so the request can still be built before the check below.
        var doseNumber = requireView().findViewById<EditText>(R.id.doseToGiveNumber).text.toString()
        var doseNumberFlag = 1
        if (!numberRegExp.matches(doseNumber)) {
            doseNumber = "0"
            doseNumberFlag = 0
        }

        // The visible spinner picks the list: with the what-you-have form open the dose is a
        // dosage form (tablet, mL, L, vial), otherwise a mass or "unit" from spinnerPtDose1a.
        val doseUnit1 =
            if (requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1).visibility == View.VISIBLE) {
                spinnerPtDose1[requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1).selectedItemPosition]
            } else {
                spinnerPtDose1a[requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).selectedItemPosition]
            }

        // The same visibility rule picks between the rate list ("-", hour, min) and the per-amount
        // list ("-", kg, m^2).
        val doseUnit2 =
            if (requireView().findViewById<Spinner>(R.id.spinnerDoseToGive2).visibility == View.VISIBLE) {
                spinnerPtDose2[requireView().findViewById<Spinner>(R.id.spinnerDoseToGive2).selectedItemPosition]
            } else {
                spinnerPtDose2a[requireView().findViewById<Spinner>(R.id.spinnerDoseToGive2a).selectedItemPosition]
            }

        val prescribedDose = PatientDose(doseNumber, doseUnit1, doseUnit2)
        val rxUnits = RxUnits(prescriptionUnit1, prescriptionUnit2, prescriptionUnit3)

        // Passes the form state along so the request can tell whether the what-you-have values
        // apply; a closed form has had its fields cleared by toggleWhatYouHave.
        val hasWhatYouHaveForm = requireView().findViewById<LinearLayout>(R.id.whatYouHaveFormR).visibility == View.VISIBLE
        val whatYouHave = WhatYouHave(whatYouHaveNumber1, whatYouHaveUnit1, whatYouHaveNumber2, whatYouHaveUnit2, hasWhatYouHaveForm)

        val patientInfo = PatientParameters(patientWeight, patientHeight, patientBsa)

        // Bundles the dose, prescription units, stock and patient parameters; the validity check
        // and the text shown both come from this object.
        val reverseRxRequest = ReverseRxRequest(prescribedDose, rxUnits, whatYouHave, patientInfo)


        // With || an invalid dose returns before isValid is read. Any earlier expression and
        // result stay on screen unless an edit cleared them.
        if (doseNumberFlag == 0 || !reverseRxRequest.isValid) {
            CalcFunctions.showWarningPopup("Invalid input.\nPlease enter all\nnumbers in the form.")
            return
        } else {
            // Only a valid request writes these fields, and each call overwrites the earlier
            // output.
            requireView().findViewById<TextView>(R.id.reverseRxExpression).text = reverseRxRequest.calcExpression
            requireView().findViewById<TextView>(R.id.reverseRxResult).text = reverseRxRequest.calcResult
        }
    }


    // toggle what You have section hide/show
    fun toggleWhatYouHave() {
        // The result is cleared first, because switching modes changes which dose unit spinner is
        // read.
        requireView().findViewById<TextView>(R.id.reverseRxExpression).text = ""
        requireView().findViewById<TextView>(R.id.reverseRxResult).text = ""
        if (requireView().findViewById<LinearLayout>(R.id.whatYouHaveFormR).visibility == View.VISIBLE) {
            // Closing the form: the fields are emptied and both spinners reset to index 0, so
            // stale stock values cannot reach the next calculation.
            requireView().findViewById<LinearLayout>(R.id.whatYouHaveFormR).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.whatYouHaveImageButtonR).setBackgroundResource(R.drawable.ic_arrow_drop_down_black_24dp)
            // lets clear those boxes so they dont get passed to computation
            requireView().findViewById<EditText>(R.id.whatYouHaveNumber1R).setText("")
            requireView().findViewById<EditText>(R.id.whatYouHaveNumber2R).setText("")
            // The form is already GONE here, so spinnerWhatYouHave2R's listener does not copy the
            // reset into spinnerDoseToGive1.
            requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave1R).setSelection(0)
            requireView().findViewById<Spinner>(R.id.spinnerWhatYouHave2R).setSelection(0)

            // The dose moves from dosage-form units to mass or "unit" units, which
            // calculatePrescriptionFromDose detects from this visibility.
            requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1).visibility = View.GONE
            requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).visibility = View.VISIBLE

            // If the prescription is in units, the newly shown dose spinner starts on "unit" too;
            // the shared list keeps the position valid.
            if (spinnerRx1[requireView().findViewById<Spinner>(R.id.spinnerDose1R).selectedItemPosition] == Unit.unit) {
                requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).setSelection(requireView().findViewById<Spinner>(R.id.spinnerDose1R).selectedItemPosition)
            }
        } else {
            // Opening the form does not restore earlier values: the stock fields and spinners stay
            // as the close branch left them.
            requireView().findViewById<LinearLayout>(R.id.whatYouHaveFormR).visibility = View.VISIBLE
            requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1).visibility = View.VISIBLE
            requireView().findViewById<Spinner>(R.id.spinnerDoseToGive1a).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.whatYouHaveImageButtonR).setBackgroundResource(R.drawable.ic_cancel_black_24dp)
        }

    }



    /**
     * Forwards the uri to the host activity; it does nothing when the fragment is detached and
     * listener is null.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The check runs at attach time, so a host without the interface fails at once rather than
        // later when onButtonPressed is called.
        if (context is ReverseRxFragment.OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference stops the fragment from holding on to an activity it has left.
        listener = null
    }

    override fun onStop() {
        super.onStop()
        // Hides the keyboard when the screen stops, since onViewCreated may have shown it.
        CalcFunctions.hideKeyBoard()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
