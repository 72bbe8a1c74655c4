/*
 * Reads an infusion volume with its unit and a flow rate with a drop factor, builds a
 * ReversePrescribedInfusion from them when the calculate button is pressed, and shows its
 * expression and result strings or a warning popup. onViewCreated sets up the inputs: touching a
 * text field clears it, two spinners fed from fixed lists pick the unit and the drop factor, and
 * CalcFunctions shows or hides the keyboard. Spinner positions index straight back into
 * volumeUnitList and dropRateList, so each adapter and its list must stay in the same order. The
 * SharedPreferences passed to newInstance sit in a companion field that every instance shares.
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
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.eltano.mdziuba.medscalculator.Models.ReversePrescribedInfusion
import java.util.Locale

/**
 * Calculates the hours an infusion runs from its volume and flow rate.
 * Use the [ReverseDripFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ReverseDripFragment :
    Fragment(), AppFragment {
    /**
     * Navigation item id by which this screen is identified through AppFragment.
     */
    override var fragmentId: Int = R.id.navigation_reverse_drip
    /**
     * Order matters: calculateReverseDripResult maps the selected spinner position back into this
     * list, so position 0 means "mL".
     */
    val volumeUnitList: List<String> = listOf("mL", "L")
    /**
     * Entry 0 is "-", which the spinner selects at start; it is passed as is to
     * ReversePrescribedInfusion, whose isValid decides whether to accept it.
     */
    val dropRateList: List<String> = listOf("-", "10", "15", "20", "60")


    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onAttach only when the host implements the interface and cleared in onDetach, so it
     * is null whenever no such host is attached.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reverse_drip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title view belongs to the host activity's app bar, not to this fragment's layout, so
        // it is looked up through the activity; activity!! throws if no activity is attached.
        val titleBarText = activity!!.findViewById<TextView>(R.id.appBarTitle)
        titleBarText.text = "Hours from Flow Rate"
        view.findViewById<EditText>(R.id.volumeNumber2).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Touching a field clears its previous value
        view.findViewById<EditText>(R.id.volumeNumber2).setOnTouchListener(object : View.OnTouchListener {
            // Every touch event, not just the first, clears the field; returning false leaves the
            // event unconsumed, so the EditText still takes focus and places the cursor.
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.volumeNumber2).setText("")
                return false
            }
        })

        view.findViewById<EditText>(R.id.dropsPerMinuteNumber).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        view.findViewById<EditText>(R.id.dropsPerMinuteNumber).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.dropsPerMinuteNumber).setText("")
                return false
            }
        })

        val amountAdapter = HintAdapter(
            requireContext(),
            volumeUnitList,
            android.R.layout.simple_spinner_item
        )
        amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerAmountUnit2).adapter = amountAdapter
        // Starting at position 0 means an untouched unit spinner reads as "mL".
        requireView().findViewById<Spinner>(R.id.spinnerAmountUnit2).setSelection(0)
        requireView().findViewById<Spinner>(R.id.spinnerAmountUnit2).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {}

            override fun onNothingSelected(parent: AdapterView<*>?) {
                return
            }
        }

        val dropRateAdapter = HintAdapter(
            requireContext(),
            dropRateList,
            android.R.layout.simple_spinner_item
        )
        dropRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerDropRate2).adapter = dropRateAdapter
        // Starting at position 0 means an untouched drop factor spinner reads as "-".
        requireView().findViewById<Spinner>(R.id.spinnerDropRate2).setSelection(0)
        requireView().findViewById<Spinner>(R.id.spinnerDropRate2).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {}

            override fun onNothingSelected(parent: AdapterView<*>?) {
                return
            }
        }

        requireView().findViewById<Button>(R.id.calculateDripButton2).setOnClickListener {
            calculateReverseDripResult()
        }

        // Tapping the background outside the inputs hides the keyboard.
        requireView().setOnClickListener {
            CalcFunctions.hideKeyBoard()
        }

        requireView().findViewById<ImageView>(R.id.keyboardButton2).setOnClickListener {
            CalcFunctions.showKeyBoard()
        }

        // Focus moves to the volume field before the keyboard opens, so typing starts there.
        requireView().findViewById<EditText>(R.id.volumeNumber2).requestFocus()

        CalcFunctions.showKeyBoard()
    }

    override fun onStart() {
        super.onStart()

        // This changes the process-wide default locale on every start, which affects all later
        // default-locale formatting and parsing in the app, such as the decimal separator.
        Locale.setDefault(Locale.US)
    }

    /**
     * Passes the raw field text and the selected list entries unparsed, so all number checks are
     * left to ReversePrescribedInfusion; for example, entering 500 mL, 30 and drop factor 20
     * builds ReversePrescribedInfusion("500", "mL", "30", "20").
     */
    fun calculateReverseDripResult() {
        CalcFunctions.hideKeyBoard()

        val volume = requireView().findViewById<EditText>(R.id.volumeNumber2).text.toString()
        val amountUnit = volumeUnitList[requireView().findViewById<Spinner>(R.id.spinnerAmountUnit2).selectedItemPosition]
        val flowRate = requireView().findViewById<EditText>(R.id.dropsPerMinuteNumber).text.toString()
        val dropRate = dropRateList[requireView().findViewById<Spinner>(R.id.spinnerDropRate2).selectedItemPosition]
        val prescribedInfusion = ReversePrescribedInfusion(volume, amountUnit, flowRate, dropRate)

        // On invalid input the result views keep whatever they showed before.
        if (!prescribedInfusion.isValid) {
            CalcFunctions.showWarningPopup("Invalid input.\nPlease enter all\nnumbers in the form.")
            return
        }

        requireView().findViewById<TextView>(R.id.hoursExpression).text = prescribedInfusion.resultExpressionString
        requireView().findViewById<TextView>(R.id.hoursResult).text = prescribedInfusion.resultString
    }

    /**
     * Does nothing when no listener is attached.
     */
    fun onButtonPressed(uri: Uri) {
        if (listener != null) {
            listener!!.onFragmentInteraction(uri)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface is accepted too; the listener then stays
        // null.
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Closes the keyboard opened in onViewCreated once the fragment is no longer visible.
     */
    override fun onStop() {
        super.onStop()

        CalcFunctions.hideKeyBoard()
    }

    /**
     * Lets an interaction in this fragment be communicated to a listener.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Held on the companion, so it is shared by all instances, null until newInstance first
         * runs and replaced by each later call.
         */
        var sharedPreferences: SharedPreferences? = null

        /**
         * Creates a new instance of this fragment and stores the given
         * shared preferences.
         *
         * @return A new instance of fragment ReverseDripFragment.
         */
        @JvmStatic
        fun newInstance(sharedPreferences: SharedPreferences): ReverseDripFragment {
            val fragment = ReverseDripFragment()

            // The qualified name is needed because the parameter has the same name as the
            // companion field.
            ReverseDripFragment.sharedPreferences = sharedPreferences

            return fragment
        }
    }
}
