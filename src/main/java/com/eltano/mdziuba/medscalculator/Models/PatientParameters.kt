package com.eltano.mdziuba.medscalculator.Models

import java.util.Locale
import kotlin.math.sqrt

class PatientParameters(var weight: Double, var height: Double, var bsa: Double)  {
    var isValid: Boolean = true
    var bsaFormatted: Double = 0.0

    init {
        // validate data
        validateData()

        // calculate bsa if valid
        if (isValid) {
            calculateBSA()
            bsaFormatted = formatDoubleTwoDecimalPlaces(bsa)
        }
    }

    fun validateData() {
        // Bounds are inclusive and zero passes, so a BSA can be given alone with weight and height
        // left at zero.
        if (weight < 0 || weight > 500 || height < 0 || height > 300 || bsa < 0 || bsa > 3) {
            isValid = false
        }
    }

    fun calculateBSA() {
        // use Mosteller formula to calculate BSA in m^2
        if (weight > 0 && height > 0) {
            bsa = sqrt((weight * height) / 3600)
        }
    }

    fun formatDoubleTwoDecimalPlaces(numberToFormat: Double): Double {
        // fixed locale so the formatted text always parses back as a number
        val decimalFormat = "%.2f".format(Locale.US, numberToFormat)
        return decimalFormat.toDouble()
    }

}
