/*
 * Takes a prescribed volume, its unit, a flow rate and an optional drop factor as text, and works
 * out how long the infusion lasts. All work runs in the constructor: the inputs are checked,
 * parsed, then turned into rounded hours and a matching expression string. With a drop factor the
 * flow rate is read as drops per minute; without one it is read as mL per hour. Only L and mL
 * produce a result; other units leave both strings empty.
 */
package com.eltano.mdziuba.medscalculator.Models

import com.eltano.mdziuba.medscalculator.Constants.Unit
import java.util.Locale

class ReversePrescribedInfusion(amount: String, amountUnit: String, flowRate: String, dropRate: String) {

    var amount = "0.0"
    /**
     * Accepts 1 to 6 digits with an optional fraction of 1 to 4 digits, so "250" and "0.5" pass
     * but ".5", "-1" or "1e3" do not.
     */
    private val numberRegExp = Regex("((\\d{1,6})(\\.\\d{1,4})?){1}")
    /**
     * Matches ".0" followed by whitespace, so "30.0 min" becomes "30 min", while "0.5 hour" is
     * left alone.
     */
    private val replaceRegex = Regex("(\\.0\\s)")

    var isValid = true
    var amountUnit: String
    var flowRate: String
    var dropRate: String

    private var volumeNumber = 0.0

    private var flowRateNumber = 0.0
    private var dropsPerML = 0

    var resultString = ""
    var resultExpressionString = ""

    init {

        this.amount = amount
        this.amountUnit = amountUnit
        this.flowRate = flowRate
        this.dropRate = dropRate
        checkValidity()



        if (isValid) {
            convertStringsToNumbers()
            calculateHoursFromDripRate()
            resultString = replaceRegex.replace(resultString, " ")
            resultExpressionString = replaceRegex.replace(resultExpressionString, " ")

        }
    }


    fun calculateHoursFromDripRate() {
        val hours: Double
        if (dropRate != Unit.blank) {
            if (amountUnit == Unit.L) {
                // Example: 1 L at 20 drops/min with 20 drops/mL gives 1000 / 1 / 60 = 16.67 hours.
                hours = (volumeNumber * 1000) / (flowRateNumber / dropsPerML) / 60

                resultExpressionString = "(" + volumeNumber + " L x 1000 mL/L)\n"+"x (" + dropsPerML + " drops/mL / " + flowRateNumber + " drops/min)\n"+"/  60 min/hour ="
                resultString = formatDoubleTwoDecimalPlaces(hours).toString() + " hour"

                // Below one hour the minutes are added, e.g. "0.5 hour or 30 min" once the ".0" is
                // stripped.
                if (hours < 1) {
                    resultString += " or \n" + formatDoubleTwoDecimalPlaces(hours * 60) + " min"
                }

            } else if (amountUnit == Unit.mL) {
                hours = (volumeNumber) / (flowRateNumber / dropsPerML) / 60

                resultExpressionString = "(" + volumeNumber + " mL x " + dropsPerML + " drops/mL)\n"+"/ (" + flowRateNumber + " drops/min x  60 min/hour) ="
                resultString = formatDoubleTwoDecimalPlaces(hours).toString() + " hour"

                if (hours < 1) {

                    resultString += " or \n" + formatDoubleTwoDecimalPlaces(hours * 60) + " min"
                }
            }
        } else  { //when drop rate is blank

            if (amountUnit == Unit.L) {
                hours = (volumeNumber * 1000) / (flowRateNumber)
                resultString = formatDoubleTwoDecimalPlaces(hours).toString() + " hour"
                if (hours < 1) {
                    resultString += " or \n" + formatDoubleTwoDecimalPlaces(hours * 60) + " min"
                }
                resultExpressionString = volumeNumber.toString() + " " + amountUnit + " x 1000 mL/L / " + flowRateNumber + " mL/hour ="

            } else if (amountUnit == Unit.mL) {
                // Here the flow rate is mL per hour, so 250 mL at 500 mL/hour gives 0.5 hour.
                hours = (volumeNumber) / (flowRateNumber)
                resultString = formatDoubleTwoDecimalPlaces(hours).toString() + " hour"
                if (hours < 1) {
                    resultString += " or \n" + formatDoubleTwoDecimalPlaces(hours * 60) + " min"
                }
                resultExpressionString = volumeNumber.toString() + " " + amountUnit + " / " + flowRateNumber + " mL/hour ="
            }
        }



    }

    fun formatDoubleTwoDecimalPlaces(numberToFormat: Double): Double {
        return ("%.2f".format(Locale.US, numberToFormat)).toDouble()
    }

    fun convertStringsToNumbers() {
        volumeNumber = amount.toDouble();
        flowRateNumber = flowRate.toDouble();
        if (dropRate != Unit.blank) {
            dropsPerML = dropRate.toInt();
        }

    }

    fun checkValidity() {
        if (!numberRegExp.matches(amount) ||  !numberRegExp.matches(flowRate) || flowRate.toDouble() == 0.0) {
            isValid = false
        }
    }

}
