/*
 * Turns a prescription, an optional stock ("what you have") and the patient's weight or body
 * surface area into a dose, plus readable working for display. All the work happens in the
 * constructor. checkValidation gates the run, the amounts are rescaled to the prescription's
 * original mass unit and getPrescriptionUnit builds the prescribed unit label. calculateRequest
 * then picks one branch by patient unit and time unit to fill the result, its unit and an
 * expression string. Finally the result and its companion rate are stepped to a neater mass unit,
 * and the text fields are tidied for callers to read.
 */
package com.eltano.mdziuba.medscalculator.Models

import com.eltano.mdziuba.medscalculator.Constants.Unit
import java.util.Locale

class CalculationRequest (
    var prescription: Prescription,
    var whatYouHave: WhatYouHave,
    var patientParameters: PatientParameters) {

    /**
     * Set once in init from checkValidation; when false, none of the calculation or text fields
     * below are filled and they keep their defaults.
     */
    var isValid: Boolean = false
    /**
     * True only when calculateRequest matched one of its patient-unit and time-unit combinations;
     * an unmatched combination leaves calcResult at 0.0.
     */
    var isCalculated: Boolean = false
    private var calcResult: Double = 0.0
    /**
     * Companion rate: for per-minute prescriptions it holds the amount per hour (x 60), for
     * per-hour prescriptions the amount per minute (/ 60), and it stays 0.0 when the prescription
     * has no time unit.
     */
    var perHourResult: Double = 0.0
    var perHourResultUnit: String = ""
    var perHourExpression: String = ""

    /**
     * Only the keys are consulted, by convertToSameWeightUnits, to decide whether a target unit is
     * one it rescales to.
     */
    private val weightUnitsHashMap = hashMapOf(
        "g" to 1, "mg" to 1000,
        "mcg" to 1000000, "ng" to 1000000000,
        "unit" to 1, "%" to 1)
    /**
     * Units normalizeDecimalPoint may step between; any other unit, such as a volume unit, passes
     * through unchanged.
     */
    private val weightUnits = arrayOf("kg", "g", "mg", "mcg", "ng")

    /**
     * Matches ".0" followed by one whitespace character, turning Double.toString output like
     * "300.0 mg" into "300 mg"; a ".0" at the very end of a string has nothing after it and is
     * kept.
     */
    private val replaceRegex = "(\\.0\\s)".toRegex()
    /**
     * Matches from the first slash to the end, so "mg/min" reduces to its mass part "mg" before
     * normalisation.
     */
    private val replaceRegex2 = "(\\/.+)".toRegex()


    /**
     * Prescribed unit label built by getPrescriptionUnit; calculateRequest uses it as the first
     * term of calcExpression.
     */
    private var prescUnit: String = ""
    var calcExpression: String = ""
    var calcResultString: String = ""
    var perHourCalcResultString: String = ""
    /**
     * Unit of calcResult, possibly with a "/min" or "/hour" suffix that init keeps when it swaps
     * the mass part.
     */
    private var calcUnit: String = ""


    init {
        // Validation runs first so the arithmetic below only sees the non-zero inputs
        // checkValidation demands; when it fails, every later step is skipped.
        isValid = checkValidation()

        if (isValid) {
            //Convert whatYouHave  and prescription amounts to same mass units as prescription units
            val convertedWhatYouHave = convertToSameWeightUnits(prescription.originalAmountUnit,
                Pair(whatYouHave.amount, whatYouHave.amountUnit))
            val convertedPrescription = convertToSameWeightUnits(prescription.originalAmountUnit,
                Pair(prescription.amount, prescription.amountUnit))

            // The converted pairs are written back onto the passed-in objects, not onto copies, so
            // reusing the same Prescription or WhatYouHave for another request starts from already
            // converted amounts and units.
            whatYouHave.amount = convertedWhatYouHave.first
            whatYouHave.amountUnit = convertedWhatYouHave.second
            prescription.amount = convertedPrescription.first
            prescription.amountUnit = convertedPrescription.second

            // Must follow the write-back above, because the label uses the converted
            // prescription.amountUnit, and must precede calculateRequest, which starts
            // calcExpression with it.
            prescUnit = this.getPrescriptionUnit()
            // The normalisation below runs whatever this returns.
            isCalculated = this.calculateRequest()

            //reformat units if calc result is >= 1000 or <1
            val calcResultPair = normalizeDecimalPoint(Pair(calcResult, replaceRegex2.replace(calcUnit, "")))
            calcResult = calcResultPair.first
            // Only the original mass unit is swapped, so the time suffix survives; a unit string
            // that doesn't contain it, such as a stock volume unit, stays as it is.
            calcUnit = calcUnit.replace(prescription.originalAmountUnit, calcResultPair.second)

            //reformat perHour units if calc result is >= 1000 or <1
            calcResultString = calcResult.toString() + " " + calcUnit
            // Same treatment for the companion rate: 8400.0 with "mg/hour" becomes 8.4 with
            // "g/hour".
            val perHourCalcResultPair = normalizeDecimalPoint(Pair(perHourResult,
                replaceRegex2.replace(perHourResultUnit, "")))
            perHourResult = perHourCalcResultPair.first
            perHourResultUnit = perHourResultUnit.replace(prescription.originalAmountUnit, perHourCalcResultPair.second)


            //remove ".0 " on double values (ending values 300.0 -> 300)
            calcResultString = calcResultString.replace(replaceRegex, " ")
            calcExpression = calcExpression.replace(replaceRegex, " ")
            perHourExpression = perHourExpression.replace(replaceRegex, " ")
            // Assembled after the ".0 " cleanup above, so this string keeps whatever
            // Double.toString produced.
            perHourCalcResultString = perHourResult.toString() + " " + perHourResultUnit

        }

    }


    fun calculateRequest(): Boolean {
        // Every branch starts from this prefix, the converted prescribed amount and its full unit
        // label, then appends the factors it used and ends with " = ".
        calcExpression = prescription.amount.toString() + " " + prescUnit + " "

        // for calculations without "what you have"
        if (!whatYouHave.isVisible) {

            if (prescription.patientUnit == Unit.kg && prescription.timeUnit == Unit.blank) {
                // Rounding happens here, before init normalises units, so 0.1234 mg becomes 0.12
                // and then 120.0 mcg, not 123.4 mcg.
                calcResult = prescription.amount * patientParameters.weight
                calcResult = formatDoubleTwoDecimalPlaces(calcResult)

                calcUnit = prescription.amountUnit

                calcExpression += "x " + patientParameters.weight + " kg = "
                return true
            }

            if (prescription.patientUnit == Unit.kg && prescription.timeUnit == Unit.min) {
                calcResult = prescription.amount * patientParameters.weight
                // Worked example: 0.05 mg/kg/min for 70 kg gives 3.5 mg/min and 210.0 mg/hour; the
                // hourly figure comes from the unrounded calcResult.
                perHourResult = calcResult * 60
                perHourResult = formatDoubleTwoDecimalPlaces(perHourResult)


                calcResult = formatDoubleTwoDecimalPlaces(calcResult)

                calcUnit = prescription.amountUnit + "/min"
                perHourResultUnit = prescription.amountUnit + "/hour"

                calcExpression += "x " + patientParameters.weight + " kg = "
                perHourExpression = calcResult.toString() + " " + calcUnit + " x 60 min/hour ="

                return true
            }

            if (prescription.patientUnit == Unit.kg && prescription.timeUnit == Unit.hour) {
                calcResult = prescription.amount * patientParameters.weight
                // For per-hour doses the companion field holds the per-minute rate, e.g. 140
                // mg/hour gives 2.33 mg/min after rounding.
                perHourResult = calcResult / 60
                perHourResult = formatDoubleTwoDecimalPlaces(perHourResult)

                calcResult = formatDoubleTwoDecimalPlaces(calcResult)

                calcUnit = prescription.amountUnit + "/hour"
                perHourResultUnit = prescription.amountUnit + "/min"

                calcExpression += "x " + patientParameters.weight + " kg = "
                perHourExpression = calcResult.toString() + " " + calcUnit + " / 60 min/hour ="
                return true
            }

            if (prescription.patientUnit == Unit.mSquared && prescription.timeUnit == Unit.blank) {
                // The calculation uses bsa unrounded while the expression prints it rounded to two
                // places, so a result recomputed from the shown text can differ slightly.
                calcResult = prescription.amount * patientParameters.bsa
                calcResult = formatDoubleTwoDecimalPlaces(calcResult)

                calcUnit = prescription.amountUnit

                calcExpression += "x " + formatDoubleTwoDecimalPlaces(patientParameters.bsa) + " m^2 = "
                return true
            }

            if (prescription.patientUnit == Unit.mSquared && prescription.timeUnit == Unit.min) {
                calcResult = prescription.amount * patientParameters.bsa
                perHourResult = calcResult * 60
                perHourResult = formatDoubleTwoDecimalPlaces(perHourResult)

                calcResult = formatDoubleTwoDecimalPlaces(calcResult)

                calcUnit = prescription.amountUnit + "/min"
                perHourResultUnit = prescription.amountUnit + "/hour"

                calcExpression += "x " + formatDoubleTwoDecimalPlaces(patientParameters.bsa) + " m^2 = "
                perHourExpression = calcResult.toString() + " " + calcUnit + " x 60 min/hour ="
                return true
            }

            if (prescription.patientUnit == Unit.mSquared && prescription.timeUnit == Unit.hour) {
                calcResult = prescription.amount * patientParameters.bsa
                perHourResult = calcResult / 60
                perHourResult = formatDoubleTwoDecimalPlaces(perHourResult)

                calcResult = formatDoubleTwoDecimalPlaces(calcResult)

                calcUnit = prescription.amountUnit + "/hour"
                perHourResultUnit = prescription.amountUnit + "/min"

                calcExpression += "x " + formatDoubleTwoDecimalPlaces(patientParameters.bsa) + " m^2 = "
                perHourExpression = calcResult.toString() + " " + calcUnit + " / 60 min/hour ="
                return true
            }
        }

        // for calculations with "what you have"
        if (prescription.patientUnit == Unit.blank && prescription.timeUnit == Unit.blank) {
            // Prescribed amount over stock amount gives the number of stock portions, times the
            // volume each comes in. E.g. 500 mg prescribed with 250 mg in 5 ml gives (500 / 250) x
            // 5 = 10.0 ml, and "500.0 mg / 250.0 mg\nx 5.0 ml = " is later shown as "500 mg / 250
            // mg\nx 5 ml = ".
            calcResult = (prescription.amount / whatYouHave.amount) * whatYouHave.inAmount
            calcResult = formatDoubleTwoDecimalPlaces(calcResult)

           // The result takes the stock's in-amount unit; when that isn't a listed mass unit,
           // init's normalisation leaves it alone.
           calcUnit = whatYouHave.inAmountUnit

            calcExpression += "/ " + whatYouHave.amount + " " + whatYouHave.amountUnit + "\n" +
                    "x " + whatYouHave.inAmount + " " + whatYouHave.inAmountUnit + " = "
            return true
        }

       if (prescription.patientUnit == Unit.kg && prescription.timeUnit == Unit.blank) {
            // The per-kg dose is scaled by weight first, then converted to stock volume exactly as
            // in the branch above.
            calcResult = ((prescription.amount * patientParameters.weight) / whatYouHave.amount) * whatYouHave.inAmount
            calcResult = formatDoubleTwoDecimalPlaces(calcResult)

           calcUnit = whatYouHave.inAmountUnit

            calcExpression += "x " + patientParameters.weight + " kg\n/ " +
                    whatYouHave.amount + " " + whatYouHave.amountUnit + " x " + whatYouHave.inAmount + " " + whatYouHave.inAmountUnit + " = "
            return true
        }

        if (prescription.patientUnit == Unit.mSquared && prescription.timeUnit == Unit.blank) {
            calcResult = ((prescription.amount * patientParameters.bsa) / whatYouHave.amount) * whatYouHave.inAmount
            calcResult = formatDoubleTwoDecimalPlaces(calcResult)

           calcUnit = whatYouHave.inAmountUnit

            // Branches with a stock print bsaFormatted, while those without print bsa through
            // formatDoubleTwoDecimalPlaces; the arithmetic uses bsa in both.
            calcExpression += "x " + patientParameters.bsaFormatted + " m^2 / " +
                    whatYouHave.amount + " " + whatYouHave.amountUnit + "\n" + "x " + whatYouHave.inAmount + " " + whatYouHave.inAmountUnit + " = "
            return true
        }

        if (prescription.patientUnit == Unit.blank && prescription.timeUnit == Unit.min) {
            calcResult = ((prescription.amount / whatYouHave.amount) * whatYouHave.inAmount)
            // Rate branches with a stock mirror the ones without: the stock volume per minute is
            // multiplied by 60 for the hourly companion.
            perHourResult = calcResult * 60
            perHourResult = formatDoubleTwoDecimalPlaces(perHourResult)

            calcResult = formatDoubleTwoDecimalPlaces(calcResult)

           calcUnit = whatYouHave.inAmountUnit + "/min"
            perHourResultUnit = whatYouHave.inAmountUnit + "/hour"

            calcExpression += "/ " + whatYouHave.amount + " " + whatYouHave.amountUnit + "\n" +
                    "x " + whatYouHave.inAmount + " " + whatYouHave.inAmountUnit + " = "
            perHourExpression = calcResult.toString() + " " + calcUnit + " x 60 min/hour ="
            return true
        }

        if (prescription.patientUnit == Unit.blank && prescription.timeUnit == Unit.hour) {
            calcResult = ((prescription.amount / whatYouHave.amount) * whatYouHave.inAmount)
            perHourResult = calcResult / 60
            perHourResult = formatDoubleTwoDecimalPlaces(perHourResult)

            calcResult = formatDoubleTwoDecimalPlaces(calcResult)

           calcUnit = whatYouHave.inAmountUnit + "/hour"
            perHourResultUnit = whatYouHave.inAmountUnit + "/min"

            calcExpression += "/ " + whatYouHave.amount + " " + whatYouHave.amountUnit + "\n" +
                    "x " + whatYouHave.inAmount + " " + whatYouHave.inAmountUnit + " = "
            perHourExpression = calcResult.toString() + " " + calcUnit + " / 60 min/hour ="
            return true
        }

        if (prescription.patientUnit == Unit.kg && prescription.timeUnit == Unit.min) {
            calcResult = ((prescription.amount * patientParameters.weight) / whatYouHave.amount) * whatYouHave.inAmount
            perHourResult = calcResult * 60
            perHourResult = formatDoubleTwoDecimalPlaces(perHourResult)

            calcResult = formatDoubleTwoDecimalPlaces(calcResult)

            calcUnit = whatYouHave.inAmountUnit + "/min"
            perHourResultUnit = whatYouHave.inAmountUnit + "/hour"

            calcExpression += "x " + patientParameters.weight + " kg\n/ " +
                    whatYouHave.amount + " " + whatYouHave.amountUnit + " x " + whatYouHave.inAmount + " " + whatYouHave.inAmountUnit + " = "
            perHourExpression = calcResult.toString() + " " + calcUnit + " x 60 min/hour ="

            return true
        }

        if (prescription.patientUnit ==  Unit.kg && prescription.timeUnit == Unit.hour) {
            calcResult = ((prescription.amount * patientParameters.weight) / whatYouHave.amount) * whatYouHave.inAmount
            perHourResult = calcResult / 60
            perHourResult = formatDoubleTwoDecimalPlaces(perHourResult)

            calcResult = formatDoubleTwoDecimalPlaces(calcResult)

            calcUnit = whatYouHave.inAmountUnit + "/hour"
            perHourResultUnit = whatYouHave.inAmountUnit + "/min"

            calcExpression += "x " + patientParameters.weight + " kg\n/ " +
                    whatYouHave.amount + " " + whatYouHave.amountUnit + " x " + whatYouHave.inAmount + " " + whatYouHave.inAmountUnit + " = "
            perHourExpression = calcResult.toString() + " " + calcUnit + " / 60 min/hour ="
            return true
        }

        if (prescription.patientUnit ==  Unit.mSquared && prescription.timeUnit == Unit.min) {
            calcResult = ((prescription.amount * patientParameters.bsa) / whatYouHave.amount) * whatYouHave.inAmount
            perHourResult = calcResult * 60
            perHourResult = formatDoubleTwoDecimalPlaces(perHourResult)

            calcResult = formatDoubleTwoDecimalPlaces(calcResult)

            calcUnit = whatYouHave.inAmountUnit + "/min"
            perHourResultUnit = whatYouHave.inAmountUnit + "/hour"

            calcExpression += "x " + patientParameters.bsaFormatted + " m^2\n/ " +
                    whatYouHave.amount + " " + whatYouHave.amountUnit + " x " + whatYouHave.inAmount + " " + whatYouHave.inAmountUnit + " = "
            perHourExpression = calcResult.toString() + " " + calcUnit + " x 60 min/hour ="
            return true
        }

        // Last handled combination; the ordering of branches doesn't matter because each tests a
        // distinct pair of units.
        if (prescription.patientUnit == Unit.mSquared && prescription.timeUnit == Unit.hour) {
            calcResult = ((prescription.amount * patientParameters.bsa) / whatYouHave.amount) * whatYouHave.inAmount
            perHourResult = calcResult / 60
            perHourResult = formatDoubleTwoDecimalPlaces(perHourResult)

            calcResult = formatDoubleTwoDecimalPlaces(calcResult)

            calcUnit = whatYouHave.inAmountUnit + "/hour"
            perHourResultUnit = whatYouHave.inAmountUnit + "/min"

            calcExpression += "x " + patientParameters.bsaFormatted + " m^2\n/ " +
                    whatYouHave.amount + " " + whatYouHave.amountUnit + " x " + whatYouHave.inAmount + " " + whatYouHave.inAmountUnit + " = "
            perHourExpression = calcResult.toString() + " " + calcUnit + " / 60 min/hour ="
            return true
        }
        // Reached only for combinations no branch handles; calcExpression keeps just its prefix
        // and calcUnit stays unset.
        return false
    }


    fun checkValidation(): Boolean {
        // Only exact zeros are rejected. For per-m² dosing the request passes if bsa is non-zero,
        // or if weight and height are both non-zero, and the stock amounts are checked only when
        // whatYouHave is visible.
        return if (prescription.amount == 0.0) false
        else if (whatYouHave.isVisible && (whatYouHave.amount == 0.0 || whatYouHave.inAmount == 0.0)) false
        else if (prescription.patientUnit == Unit.kg && patientParameters.weight == 0.0) false
        else if (prescription.patientUnit == Unit.mSquared && ((patientParameters.weight == 0.0 || patientParameters.height == 0.0) && patientParameters.bsa == 0.0)) false
        else true
    }


    fun getPrescriptionUnit(): String {
        // Also stores the label in the prescUnit field as a side effect; each non-blank patient or
        // time unit is appended after a slash, so with both blank the label is the amount unit
        // alone.
        prescUnit = prescription.amountUnit

        if (prescription.patientUnit != Unit.blank) {
            prescUnit += "/" + prescription.patientUnit
        }
        if (prescription.timeUnit != Unit.blank) {
            prescUnit += "/" + prescription.timeUnit
        }

        return prescUnit
    }


    //converts valueToConvert to same mass units as prescription convertToUnit (mg, g, mcg etc.)
    fun convertToSameWeightUnits(convertToUnit: String, valueToConvert: Pair<Double,String>): Pair<Double,String> {
        // The factor depends only on the target unit, and valueToConvert.second is not read:
        // target "mg" with 0.5 gives (500.0, "mg"), while "g", "%" and "unit" keep the number and
        // only relabel it.
        if (weightUnitsHashMap.containsKey(convertToUnit)) {
            when (convertToUnit) {
                "g" -> {
                    return Pair(valueToConvert.first, "g")
                }
                "mg" -> {
                    return Pair(valueToConvert.first * 1000, "mg")
                }
                "mcg" -> {
                    return Pair(valueToConvert.first * 1000000, "mcg")
                }
                "ng" -> {
                    return Pair(valueToConvert.first * 1000000000, "ng")
                }
                "%" -> {
                    return Pair(valueToConvert.first, "%")
                }
                "unit" -> {
                    return Pair(valueToConvert.first, "unit")
                }
            }
        }
        // Targets outside the map keys return the input pair unchanged, number and unit.
        return valueToConvert
    }

    fun formatDoubleTwoDecimalPlaces(numberToFormat: Double): Double {
        return String.format(Locale.US, "%.2f", numberToFormat).toDouble()
    }

    //reformat calcUnits in cases like 1200 mg -> 1,2 g
    fun normalizeDecimalPoint(pair: Pair<Double,String>): Pair<Double,String> {
        // Steps at most one unit per call, so 1200000.0 mcg becomes 1200.0 mg, not 1.2 g. Values
        // from 1 up to below 1000, and values already at the largest listed unit (kg, >= 1000) or
        // the smallest (ng, < 1), are returned unchanged.
        if (pair.second in weightUnits) {
            if (pair.first >= 1000) {
                when (pair.second) {
                    Unit.g -> {
                        return Pair(pair.first / 1000, "kg")
                    }
                    Unit.mg -> {
                        return Pair(pair.first / 1000, "g")
                    }
                    Unit.mcg -> {
                        return Pair(pair.first / 1000, "mg")
                    }
                    Unit.ng -> {
                        return Pair(pair.first / 1000, "mcg")
                    }
                }
            }
            else if (pair.first < 1) {
                // Zero and negative values also take this branch, so 0.0 g becomes 0.0 mg.
                when (pair.second) {
                    Unit.kg -> {
                        return Pair(pair.first * 1000, "g")
                    }
                    Unit.g -> {
                        return Pair(pair.first * 1000, "mg")
                    }
                    Unit.mg -> {
                        return Pair(pair.first * 1000, "mcg")
                    }
                    Unit.mcg -> {
                        return Pair(pair.first * 1000, "ng")
                    }
                }
            }
        }
        return pair
    }
}
