/*
 * Parses a dose typed as text and normalises it in init. If the number passes the regex, litres
 * become millilitres, any mass unit becomes grams, and doseUnitString is built as unit1/unit2.
 * Otherwise isValid is false and every field keeps its default.
 */
package com.eltano.mdziuba.medscalculator.Models

import com.eltano.mdziuba.medscalculator.Constants.Unit
import com.eltano.mdziuba.medscalculator.Constants.UnitFactors

class PatientDose(var doseNumber: String, var doseUnit1: String, var doseUnit2: String) {
    var doseNumberDouble: Double
    var isValid : Boolean

    var doseUnitString: String
    /**
     * The whole string must be 1 to 6 digits, optionally followed by a dot and 1 to 4 digits, so
     * signs, commas and spaces fail.
     */
    private val numberRegExp = Regex("((\\d{1,6})(\\.\\d{1,4})?){1}")

    init {
        doseNumberDouble = 0.0
        isValid = true

        doseUnitString = ""

        checkValidity()
        if (isValid) {
            convertStringsToNumbers()
            convertLiterToML()
            convertWeightToGrams()

            doseUnitString = doseUnit1
            if (doseUnit2 != Unit.blank) {
                doseUnitString += "/$doseUnit2"
            }
        }
    }

    fun convertLiterToML() {
        if (doseUnit1 == Unit.L) {
            doseNumberDouble *= 1000
            doseNumber = doseNumberDouble.toString()
            doseUnit1 = Unit.mL
        }
    }

    fun convertStringsToNumbers() {
        doseNumberDouble = doseNumber.toDouble()
    }

    fun checkValidity() {
        if (!numberRegExp.matches(doseNumber)) {
            isValid = false
        }
    }

    fun convertWeightToGrams() {
        if (UnitFactors.hashMap.containsKey(doseUnit1)) {
            val scaleFactor = (UnitFactors.hashMap[doseUnit1])
            if (scaleFactor != null) {
                // For example, 2500 mg divided by 1000 gives 2.5 g.
                doseNumberDouble /= scaleFactor
                doseNumber = doseNumberDouble.toString()
                doseUnit1 = Unit.g
            }
        }
    }
}
