/*
 * Turns an infusion volume and duration, typed as text, into a rate. The rate is in drops per
 * minute when a drop rate is given and in mL per hour when it is not. Everything runs once in
 * init: validate, parse, calculate, then tidy the strings. The results are resultString and
 * resultExpressionString, which shows the working and ends in "=". If validation fails, isValid is
 * false and both strings stay empty.
 */
package com.eltano.mdziuba.medscalculator.Models

import com.eltano.mdziuba.medscalculator.Constants.Unit
import java.util.Locale

class PrescribedInfusion(var amount: String, var amountUnit: String, var timeNumber: String,
                         var timeUnit: String, var dropRate: String) {
    private var volumeAmount: Double
    private var timeAmount: Double
    private var result: Double
    private var resultUnit: String
    /**
     * Stays 0 when no drop rate is given, and only the drops branch reads it.
     */
    private var dropsPerML : Int
    var isValid : Boolean

    var resultString: String
    var resultExpressionString: String


    /**
     * Same pattern as in PatientDose: the whole string must be up to six digits with up to four
     * decimals.
     */
    private val numberRegExp = Regex("((\\d{1,6})(\\.\\d{1,4})?){1}")
    /**
     * Matches ".0" followed by whitespace. So "1000.0 mL/hour" becomes "1000 mL/hour", and a raw
     * "2.0 L" input shows as "2 L".
     */
    private val replaceRegex = Regex("(\\.0\\s)")
    private val intRegex = Regex("\\d+")

    init {
        volumeAmount = 0.0
        timeAmount = 0.0
        result = 0.0
        resultUnit = ""

        dropsPerML = 0

        isValid = true

        resultString = ""
        resultExpressionString = ""

        // validate data
        checkValidity()
        // The order matters. Parsing needs strings that have already passed validation, and the
        // cleanup needs the strings that calculateDropsPerMinute builds.
        if (isValid) {
            convertStringsToNumbers()
            calculateDropsPerMinute()
            resultString = replaceRegex.replace(resultString, " ")
            resultExpressionString = replaceRegex.replace(resultExpressionString, " ")
        }
    }

    /**
     * Chooses the formula from three inputs: whether a drop rate is given, L or mL, and hour or
     * min. An amountUnit other than L or mL leaves result at 0.0 and both strings empty.
     */
    fun calculateDropsPerMinute() {
        if (dropRate != Unit.blank) {
            if (amountUnit == Unit.L) {
                var timeInMinutes = timeAmount
                if (timeUnit == Unit.hour) {
                    timeInMinutes *= 60
                }
                var amountInMilliliters = volumeAmount * 1000
                // 1 L over 8 hour at 20 drops/mL gives 1000 x 20 / 480 ≈ 41.67 drops/min. A zero
                // time never gets here, since checkValidity rejects it.
                result = amountInMilliliters * dropsPerML / timeInMinutes
                result = formatDoubleTwoDecimalPlaces(result)
                resultUnit = "drops/min"
                resultString = "$result $resultUnit"
                if (timeUnit == Unit.hour) {
                    resultExpressionString = "$amount $amountUnit " +
                            "x 1000 mL/L\n" +
                            "/ ($timeNumber $timeUnit x 60 min/hour)\n" +
                            "x $dropRate drops/mL ="
                } else {
                    resultExpressionString = "$amount $amountUnit " +
                            "x 1000 mL/L\n" +
                            "/ $timeNumber min\n" +
                            "x $dropRate drops/mL ="
                }
            } else if (amountUnit == Unit.mL) {
                var timeInMinutes = timeAmount
                if (timeUnit == Unit.hour) {
                    timeInMinutes *= 60
                }
                var amountInMilliliters = volumeAmount
                // For example, 100 mL over 1 hour at 20 drops/mL gives 100 x 20 / 60 = 33.33
                // drops/min.
                result = amountInMilliliters * dropsPerML / timeInMinutes
                result = formatDoubleTwoDecimalPlaces(result)
                resultUnit = "drops/min"
                resultString = "$result $resultUnit"
                if (timeUnit == Unit.hour) {
                    resultExpressionString = "$amount $amountUnit " +
                            "/ ($timeNumber $timeUnit x 60 min/hour)\n" +
                            "x $dropRate drops/mL ="
                } else {
                    resultExpressionString = "$amount $amountUnit " +
                            "/ $timeNumber min\n" +
                            "x $dropRate drops/mL ="
                }
            }
        } else {
            if (amountUnit == Unit.L) {
                if (timeUnit == Unit.hour) {
                    result = volumeAmount * 1000 / timeAmount
                } else {
                    // Minutes are scaled up to hours: 2 L over 30 min gives 2000 / 30 x 60 = 4000
                    // mL/hour.
                    result = volumeAmount * 1000 / timeAmount * 60
                }
                result = formatDoubleTwoDecimalPlaces(result)
                resultUnit = "mL/hour"
                resultString = "${formatDoubleTwoDecimalPlaces(result)} $resultUnit"
                if (timeUnit == Unit.hour) {
                    resultExpressionString = "$amount $amountUnit " +
                            "x 1000 mL/L / $timeNumber $timeUnit ="
                } else {
                    resultExpressionString = "$amount $amountUnit " +
                            "x 1000 mL/L / $timeNumber min x 60 min/hour ="
                }
            } else if (amountUnit == Unit.mL) {
                if (timeUnit == Unit.hour) {
                    result = volumeAmount / timeAmount
                } else {
                    // For example, 500 mL over 30 min gives 500 / 30 x 60 = 1000.0, which shows as
                    // 1000 mL/hour after the ".0" cleanup.
                    result = volumeAmount / timeAmount * 60
                }
                result = formatDoubleTwoDecimalPlaces(result)
                resultUnit = "mL/hour"
                resultString = "${formatDoubleTwoDecimalPlaces(result)} $resultUnit"
                if (timeUnit == Unit.hour) {
                    resultExpressionString = "$amount $amountUnit / $timeNumber $timeUnit ="
                } else {
                    resultExpressionString = "$amount $amountUnit / $timeNumber min x 60 min/hour ="
                }
            }
        }
    }

    /**
     * Rounds to two places by formatting the number and parsing it back, so 41.666 becomes 41.67.
     */
    fun formatDoubleTwoDecimalPlaces(numberToFormat: Double): Double {
        // fixed locale so the formatted text always parses back as a number
        val decimalFormat = "%.2f".format(Locale.US, numberToFormat)
        return decimalFormat.toDouble()
    }

    fun convertStringsToNumbers() {
        volumeAmount = amount.toDouble()
        timeAmount = timeNumber.toDouble()

        if (dropRate != Unit.blank) {
            // dropRate is parsed as a whole number, so when it is not blank it must be an integer
            // string.
            dropsPerML = dropRate.toInt()
        }
    }

    fun checkValidity() {
        if (!numberRegExp.matches(amount) || !numberRegExp.matches(timeNumber) || timeNumber.toDouble() == 0.0) {
            isValid = false
        }
    }

}
