package com.eltano.mdziuba.medscalculator

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's view, as the framework's requireView() gives it; support-fragment 28.0.0 lacks
 * that method.
 */
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
