/*
 * Maps each mass unit to how many of it make one gram.
 */
package com.eltano.mdziuba.medscalculator.Constants

object UnitFactors {
    val hashMap: HashMap<String, Int> =
        hashMapOf(Unit.g to 1, Unit.mg to 1_000, Unit.mcg to 1_000_000, Unit.ng to 1_000_000_000)
}
