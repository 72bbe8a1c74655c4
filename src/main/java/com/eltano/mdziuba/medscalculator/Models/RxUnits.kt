/*
 * Joins up to three unit names into one slash-separated label, skipping any that equal Unit.blank.
 */
package com.eltano.mdziuba.medscalculator.Models

import com.eltano.mdziuba.medscalculator.Constants.Unit

class RxUnits(rxUnit1: String, rxUnit2: String, rxUnit3: String) {

    val rxUnit1: String = rxUnit1
    val rxUnit2: String = rxUnit2
    val rxUnit3: String = rxUnit3
    var rxUnitsString = this.rxUnit1

    init {

        // Example: "mg", "kg" and a blank third unit give "mg/kg".
        if(this.rxUnit2 != Unit.blank){
            rxUnitsString += "/" + this.rxUnit2
        }

        if (this.rxUnit3 != Unit.blank){
            rxUnitsString += "/" + this.rxUnit3
        }
    }
}
