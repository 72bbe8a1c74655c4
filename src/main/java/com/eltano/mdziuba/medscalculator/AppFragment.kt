package com.eltano.mdziuba.medscalculator

/**
 * Custom interface missing from Android's Fragment class
 */
interface AppFragment
{
    /**
     * The var responsible for establishing and reporting identification number
     * associated with the current fragment
     */
    var fragmentId: Int
}
