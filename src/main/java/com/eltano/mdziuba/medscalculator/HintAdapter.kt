package com.eltano.mdziuba.medscalculator

import android.content.Context
import android.widget.ArrayAdapter

/**
 * The spinners' adapter: every item of the list is shown and can be selected.
 */
class HintAdapter(context: Context, items: List<String>, layoutResource: Int) :
    ArrayAdapter<String>(context, layoutResource, items)
