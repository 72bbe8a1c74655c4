/*
 * Holds a prescribed amount and, in init, converts a mass amount to grams unless it is negative. A
 * negative amount sets isValid to false and skips the conversion, and patientUnit and timeUnit
 * stay as given.
 */
package com.eltano.mdziuba.medscalculator.Models

import com.eltano.mdziuba.medscalculator.Constants.Unit
import com.eltano.mdziuba.medscalculator.Constants.UnitFactors

class Prescription(var amount: Double, var amountUnit: String, var patientUnit: String, var timeUnit: String) {

    /**
     * Keeps the unit as entered, because the conversion overwrites amountUnit: 500 mcg becomes
     * 0.0005 g.
     */
    val originalAmountUnit: String

    var isValid : Boolean

    init {
        isValid = true
        originalAmountUnit = amountUnit
        validateData()
        if (isValid) {
            convertWeightToGrams()
        }
    }

    fun validateData() {
        if (amount < 0) {
            isValid = false
        }
    }

    fun convertWeightToGrams() {
        if (UnitFactors.hashMap.containsKey(amountUnit)) {
            val scaleFactor = UnitFactors.hashMap[amountUnit]
            if (scaleFactor != null) {
                amount /= scaleFactor
                amountUnit = Unit.g
            }
        }
    }

}
