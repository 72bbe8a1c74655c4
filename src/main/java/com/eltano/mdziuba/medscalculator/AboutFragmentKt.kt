@file:JvmName("AboutFragmentKt")

package com.eltano.mdziuba.medscalculator

/**
 * These keys are private to this file, so only code in this file can read them.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
