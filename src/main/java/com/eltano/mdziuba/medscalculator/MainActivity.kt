package com.eltano.mdziuba.medscalculator

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * The app's one activity: a title bar, the container that shows one calculator fragment at a
 * time, and a navigation row whose item ids match each fragment's fragmentId.
 */
class MainActivity : FragmentActivity(),
    PrescriptionCalcFragment.OnFragmentInteractionListener,
    ReverseRxFragment.OnFragmentInteractionListener,
    ReverseDripFragment.OnFragmentInteractionListener,
    AboutFragment.OnFragmentInteractionListener {

    private lateinit var fragments: List<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CalcFunctions reads both through !! as soon as the first fragment's view is created.
        CalcFunctions.mainActivity = this
        CalcFunctions.inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        setContentView(R.layout.activity_main)

        val sharedPreferences = getPreferences(Context.MODE_PRIVATE)
        fragments = listOf(
            PrescriptionCalcFragment.newInstance(sharedPreferences),
            ReverseRxFragment.newInstance(sharedPreferences),
            DripFragment.newInstance(sharedPreferences),
            ReverseDripFragment.newInstance(sharedPreferences),
            AboutFragment.newInstance(sharedPreferences))

        for (fragment in fragments) {
            findViewById<View>((fragment as AppFragment).fragmentId).setOnClickListener { showFragment(fragment) }
        }
        showFragment(fragments[0])
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    override fun onFragmentInteraction(uri: Uri) {
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
