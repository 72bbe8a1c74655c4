/*
 * Works backward from a patient dose to the prescribed rate in the requested rx units, producing a
 * numeric result string and a readable expression of the arithmetic. All the work runs in the
 * constructor: the inputs are validated, then calculateRxFromDose picks a formula from the second
 * and third rx unit, and both strings are tidied by a regex. The formulas scale the dose by the
 * stock strength, optionally divide by weight or body surface area, and switch a per-minute dose
 * to per-hour or back. The number then goes through convertToSameWeightUnits and, for per-kg and
 * per-m² rates, normalizeDecimalPoint. The time switch writes its results back into the shared
 * patientDose object.
 */
package com.eltano.mdziuba.medscalculator.Models

import com.eltano.mdziuba.medscalculator.Constants.Unit
import java.util.Locale

/**
 * Callers read isValid, calcResult and calcExpression after construction; the four inputs are
 * vars, but reassigning them later does not recompute the strings, since the calculation runs only
 * from init.
 */
class ReverseRxRequest(var patientDose: PatientDose,
                       var rxUnits: RxUnits,
                       var whatYouHave: WhatYouHave,
                       var patientParameters: PatientParameters) {

    /**
     * Starts true and is only ever cleared by checkValidation; when it is false,
     * calculateRxFromDose never runs and both strings below stay empty.
     */
    var isValid = true

    /**
     * Readable formula ending in "=", shown alongside calcResult; stays empty if no branch of
     * calculateRxFromDose matches the rx units.
     */
    var calcExpression = ""

    /**
     * Rounded number followed by its unit, e.g. "2.5 mg/kg"; empty when invalid or when no branch
     * matched.
     */
    var calcResult = ""

    /**
     * Only the keys are consulted, as the set of target units convertToSameWeightUnits recognises;
     * the multipliers it applies are written as literals in that method's when.
     */
    private val weightUnitsHashMap = hashMapOf(
        "g" to 1,
        "mg" to 1000,
        "mcg" to 1000000,
        "ng" to 1000000000,
        "unit" to 1,
        "%" to 1
    )

    //Weight units that normalizeDecimalPoint can rescale
    private val weightUnits = arrayOf("kg", "g", "mg", "mcg", "ng")

    //Used to remove "." and "0"'s from doses after calculation
    private val replaceRegex = "(\\.0\\s)".toRegex()

    //Used to remove first prefix before "/" (i.e. cm/ => blank)
    private val replaceRegex2 = "([a-z]+\\/)\\b".toRegex()

    /**
     * Kotlin runs initializers in declaration order, so this block has to stay below the maps and
     * regexes above, which the calculation and cleanup read.
     */
    init {

        // Validation comes first so that a zero weight or bsa never reaches the divisions in the
        // per-kg and per-m² branches.
        checkValidation()

        if (isValid){

            calculateRxFromDose()

            // Whole numbers come out of formatDoubleTwoDecimalPlaces as e.g. 125.0, so "125.0 mg"
            // becomes "125 mg"; the regex needs whitespace after ".0", so 2.05 is untouched and a
            // ".0" at the very end of a string stays.
            calcResult = calcResult.replace(replaceRegex, " ")
            calcExpression = calcExpression.replace(replaceRegex, " ")

        }

    }

 /*** Calculation Functions ***/

    fun calculateRxFromDose(){

        //Routes to the formula matching the rx units

        when {
            // With no body unit and no time unit the result is dose / inAmount × amount: a dose of
            // 5 with a stock of 250 in 10 gives 5 / 10 × 250 = 125. Combinations of rxUnit2 and
            // rxUnit3 not covered by any branch leave both strings empty.
            rxUnits.rxUnit2 == Unit.blank && rxUnits.rxUnit3 == Unit.blank -> {

                val rxResultValue = (this.patientDose.doseNumberDouble / this.whatYouHave.inAmount) * this.whatYouHave.amount

                // No normalizeDecimalPoint step here, so the plain and time-only branches keep the
                // unit of rxUnit1 whatever the magnitude.
                val calcs = convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.whatYouHave.amountUnit))

                this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}"

                this.calcExpression =
                    "${patientDose.doseNumber} ${patientDose.doseUnitString} / ${whatYouHave.inAmount} ${whatYouHave.inAmountUnit} x ${whatYouHave.amount} ${whatYouHave.amountUnit} ="

            }

            // Per-kg rx. isVisible chooses the input: with the stock shown, the dose is turned
            // into drug amount as in the plain branch and then divided by weight; otherwise the
            // dose is taken as a drug amount in doseUnit1 and divided by weight directly.
            rxUnits.rxUnit2 == Unit.kg && rxUnits.rxUnit3 == Unit.blank -> {

                if (whatYouHave.isVisible){

                    // Example: 5 / 10 × 250 = 125, and for a 50 kg patient 125 / 50 = 2.5.
                    val rxResultValue = ((this.patientDose.doseNumberDouble / this.whatYouHave.inAmount) * this.whatYouHave.amount) / this.patientParameters.weight

                    this.calcExpression =
                        "${patientDose.doseNumber} ${patientDose.doseUnitString} / ${whatYouHave.inAmount} ${whatYouHave.inAmountUnit} x ${whatYouHave.amount} ${whatYouHave.amountUnit} / ${patientParameters.weight} kg ="

                    // Normalising may move the unit one step, e.g. 1500 mcg becomes 1.5 mg, so the
                    // unit in the result can differ from rxUnit1.
                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.whatYouHave.amountUnit))
                    )

                    // replaceFirst drops the first lowercase prefix ending in "/", so a units
                    // string such as mg/kg leaves kg, which is appended after the number's own
                    // unit.
                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                } else{

                    // Without stock information the dose is already a drug amount: 100 for a 20 kg
                    // patient gives 100 / 20 = 5.
                    val rxResultValue = this.patientDose.doseNumberDouble / this.patientParameters.weight

                    // Converted only for the expression text; the result below divides the raw
                    // doseNumberDouble and converts the quotient separately.
                    val convertedDoseToSameUnit = convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(this.patientDose.doseNumberDouble, this.patientDose.doseUnit1))

                    this.calcExpression =
                        "${formatDoubleTwoDecimalPlaces(convertedDoseToSameUnit.first) } ${convertedDoseToSameUnit.second} / ${patientParameters.weight} kg ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.patientDose.doseUnit1))
                    )

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                }

            }

            // Same two paths as the per-kg branch, dividing by body surface area in square metres
            // instead of weight; checkValidation has already excluded a bsa of 0.0.
            rxUnits.rxUnit2 == Unit.mSquared && rxUnits.rxUnit3 == Unit.blank -> {

                if (whatYouHave.isVisible){

                    // Example: 125 with a bsa of 1.25 gives 125 / 1.25 = 100.
                    val rxResultValue = ((this.patientDose.doseNumberDouble / this.whatYouHave.inAmount) * this.whatYouHave.amount) / this.patientParameters.bsa

                    this.calcExpression =
                        "${patientDose.doseNumber} ${patientDose.doseUnitString} / ${whatYouHave.inAmount} ${whatYouHave.inAmountUnit} x ${whatYouHave.amount} ${whatYouHave.amountUnit} / ${patientParameters.bsa} m^2 ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.whatYouHave.amountUnit))
                    )

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                } else{

                    val rxResultValue = this.patientDose.doseNumberDouble / this.patientParameters.bsa

                    val convertedDoseToSameUnit =
                        convertToSameWeightUnits(
                        this.rxUnits.rxUnit1,
                        Pair(this.patientDose.doseNumberDouble, this.patientDose.doseUnit1
                        ))

                    // This expression prints bsaFormatted rather than the raw bsa double used in
                    // the division above.
                    this.calcExpression =
                        "${formatDoubleTwoDecimalPlaces(convertedDoseToSameUnit.first)} ${convertedDoseToSameUnit.second} / ${this.patientParameters.bsaFormatted} m^2 ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1,
                            Pair(rxResultValue, this.patientDose.doseUnit1)))

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                }

            }

            // Per-hour rx with no body unit; a per-minute dose is first rescaled so the dose and
            // the result share the hour as time base.
            rxUnits.rxUnit2 == Unit.blank && rxUnits.rxUnit3 == Unit.hour -> {

                if (patientDose.doseUnit2 == Unit.min){

                    // Mutates the caller's patientDose: 2 mg/min becomes 120 mg/hour. doseUnit2 is
                    // set to hour as well, so running the calculation again on the same object
                    // does not multiply a second time.
                    this.patientDose.doseNumberDouble *= 60
                    // Only this display string is rounded; doseNumberDouble keeps full precision
                    // for the arithmetic below.
                    this.patientDose.doseNumber = formatDoubleTwoDecimalPlaces(this.patientDose.doseNumberDouble).toString()
                    this.patientDose.doseUnit2 = Unit.hour
                    this.patientDose.doseUnitString = "${this.patientDose.doseUnit1}/${this.patientDose.doseUnit2}"

                }

                // Must follow the conversion, since it reads the updated doseNumberDouble; the
                // expression built below also reads the rewritten doseNumber and doseUnitString.
                val rxResultValue = (this.patientDose.doseNumberDouble / this.whatYouHave.inAmount) * this.whatYouHave.amount

                val calcs = convertToSameWeightUnits(rxUnits.rxUnit1, Pair(rxResultValue, whatYouHave.amountUnit))

                // The time suffix is the literal "/hour" rather than being taken from
                // rxUnitsString.
                this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/hour"

                this.calcExpression =
                    "${patientDose.doseNumber} ${patientDose.doseUnitString} / ${whatYouHave.inAmount} ${whatYouHave.inAmountUnit} x ${whatYouHave.amount} ${whatYouHave.amountUnit} ="

            }

            // Per-kg per-hour; the minute-to-hour switch runs before isVisible is checked, so both
            // paths work on the hourly dose.
            rxUnits.rxUnit2 == Unit.kg && rxUnits.rxUnit3 == Unit.hour -> {

                if (patientDose.doseUnit2 == Unit.min){

                    this.patientDose.doseNumberDouble *= 60
                    this.patientDose.doseNumber = formatDoubleTwoDecimalPlaces(this.patientDose.doseNumberDouble).toString()
                    this.patientDose.doseUnit2 = Unit.hour
                    this.patientDose.doseUnitString = "${this.patientDose.doseUnit1}/${this.patientDose.doseUnit2}"

                }

                if (whatYouHave.isVisible){

                    // Example: 0.5 per minute becomes 30 per hour, and 30 / 10 × 50 / 60 kg = 2.5.
                    val rxResultValue = ((this.patientDose.doseNumberDouble / this.whatYouHave.inAmount) * this.whatYouHave.amount) / this.patientParameters.weight

                    this.calcExpression =
                        "${patientDose.doseNumber} ${patientDose.doseUnitString} / ${whatYouHave.inAmount} ${whatYouHave.inAmountUnit} x ${whatYouHave.amount} ${whatYouHave.amountUnit} / ${patientParameters.weight} kg ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.whatYouHave.amountUnit))
                    )

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                } else{

                    val rxResultValue = this.patientDose.doseNumberDouble / this.patientParameters.weight

                    val convertedDoseToSameUnit = convertToSameWeightUnits(
                        this.rxUnits.rxUnit1, Pair(
                            this.patientDose.doseNumberDouble,
                            this.patientDose.doseUnit1
                        ))

                    this.calcExpression =
                        "${formatDoubleTwoDecimalPlaces(convertedDoseToSameUnit.first)} ${convertedDoseToSameUnit.second} / ${this.patientParameters.weight} kg ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(
                            this.rxUnits.rxUnit1,
                            Pair(rxResultValue, this.patientDose.doseUnit1)))

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                }

            }

            // Per-m² per-hour, the same shape as the per-kg per-hour branch with bsa as the
            // divisor.
            rxUnits.rxUnit2 == Unit.mSquared && rxUnits.rxUnit3 == Unit.hour -> {

                if (patientDose.doseUnit2 == Unit.min){

                    this.patientDose.doseNumberDouble *= 60
                    this.patientDose.doseNumber = formatDoubleTwoDecimalPlaces(this.patientDose.doseNumberDouble).toString()
                    this.patientDose.doseUnit2 = Unit.hour
                    this.patientDose.doseUnitString = "${this.patientDose.doseUnit1}/${this.patientDose.doseUnit2}"

                }

                if (whatYouHave.isVisible){

                    val rxResultValue = ((this.patientDose.doseNumberDouble / this.whatYouHave.inAmount) * this.whatYouHave.amount) / this.patientParameters.bsa

                    this.calcExpression =
                        "${patientDose.doseNumber} ${patientDose.doseUnitString} / ${whatYouHave.inAmount} ${whatYouHave.inAmountUnit} x ${whatYouHave.amount} ${whatYouHave.amountUnit} / ${patientParameters.bsa} m^2 ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.whatYouHave.amountUnit))
                    )

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                } else{

                    val rxResultValue = this.patientDose.doseNumberDouble / this.patientParameters.bsa

                    val convertedDoseToSameUnit = convertToSameWeightUnits(
                        this.rxUnits.rxUnit1, Pair(
                            this.patientDose.doseNumberDouble,
                            this.patientDose.doseUnit1
                        ))

                    this.calcExpression =
                        "${formatDoubleTwoDecimalPlaces(convertedDoseToSameUnit.first)} ${convertedDoseToSameUnit.second} / ${this.patientParameters.bsa} m^2 ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.patientDose.doseUnit1)))

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                }

            }

            // Per-minute rx, the reverse of the hour case: an hourly dose is divided by 60 before
            // use.
            rxUnits.rxUnit2 == Unit.blank && rxUnits.rxUnit3 == Unit.min -> {

                if (patientDose.doseUnit2 == Unit.hour){

                    // E.g. 1 mg/hour becomes 0.01666… mg/min internally; doseNumber shows 0.02
                    // while the calculation keeps the unrounded value.
                    this.patientDose.doseNumberDouble /= 60
                    this.patientDose.doseNumber = formatDoubleTwoDecimalPlaces(this.patientDose.doseNumberDouble).toString()
                    this.patientDose.doseUnit2 = Unit.min
                    this.patientDose.doseUnitString = "${this.patientDose.doseUnit1}/${this.patientDose.doseUnit2}"

                }

                val rxResultValue = (this.patientDose.doseNumberDouble / this.whatYouHave.inAmount) * this.whatYouHave.amount

                val calcs = convertToSameWeightUnits(rxUnits.rxUnit1, Pair(rxResultValue, whatYouHave.amountUnit))

                // The time suffix is the literal "/min" rather than being taken from
                // rxUnitsString.
                this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/min"

                this.calcExpression =
                    "${patientDose.doseNumber} ${patientDose.doseUnitString} / ${whatYouHave.inAmount} ${whatYouHave.inAmountUnit} x ${whatYouHave.amount} ${whatYouHave.amountUnit} ="

            }

            // Per-kg per-minute; the hour-to-minute switch precedes both the stock and the direct
            // path.
            rxUnits.rxUnit2 == Unit.kg && rxUnits.rxUnit3 == Unit.min -> {

                if (patientDose.doseUnit2 == Unit.hour){

                    this.patientDose.doseNumberDouble /= 60
                    this.patientDose.doseNumber = formatDoubleTwoDecimalPlaces(this.patientDose.doseNumberDouble).toString()
                    this.patientDose.doseUnit2 = Unit.min
                    this.patientDose.doseUnitString = "${this.patientDose.doseUnit1}/${this.patientDose.doseUnit2}"

                }

                if (whatYouHave.isVisible){

                    val rxResultValue = ((this.patientDose.doseNumberDouble / this.whatYouHave.inAmount) * this.whatYouHave.amount) / this.patientParameters.weight

                    this.calcExpression =
                        "${patientDose.doseNumber} ${patientDose.doseUnitString} / ${whatYouHave.inAmount} ${whatYouHave.inAmountUnit} x ${whatYouHave.amount} ${whatYouHave.amountUnit} / ${patientParameters.weight} kg ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.whatYouHave.amountUnit))
                    )

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                } else{

                    val rxResultValue = this.patientDose.doseNumberDouble / this.patientParameters.weight

                    val convertedDoseToSameUnit = convertToSameWeightUnits(
                        this.rxUnits.rxUnit1, Pair(
                            this.patientDose.doseNumberDouble,
                            this.patientDose.doseUnit1
                        ))

                    this.calcExpression =
                        "${formatDoubleTwoDecimalPlaces(convertedDoseToSameUnit.first)} ${convertedDoseToSameUnit.second} / ${this.patientParameters.weight} kg ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.patientDose.doseUnit1)))

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                }

            }

            // Per-m² per-minute, the same shape as the per-kg per-minute branch with bsa as the
            // divisor.
            rxUnits.rxUnit2 == Unit.mSquared && rxUnits.rxUnit3 == Unit.min -> {

                if (patientDose.doseUnit2 == Unit.hour){

                    this.patientDose.doseNumberDouble /= 60
                    this.patientDose.doseNumber = formatDoubleTwoDecimalPlaces(this.patientDose.doseNumberDouble).toString()
                    this.patientDose.doseUnit2 = Unit.min
                    this.patientDose.doseUnitString = "${this.patientDose.doseUnit1}/${this.patientDose.doseUnit2}"

                }

                if (whatYouHave.isVisible){

                    val rxResultValue = ((this.patientDose.doseNumberDouble / this.whatYouHave.inAmount) * this.whatYouHave.amount) / this.patientParameters.bsa

                    this.calcExpression =
                        "${patientDose.doseNumber} ${patientDose.doseUnitString} / ${whatYouHave.inAmount} ${whatYouHave.inAmountUnit} x ${whatYouHave.amount} ${whatYouHave.amountUnit} / ${patientParameters.bsa} m^2 ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.whatYouHave.amountUnit))
                    )

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                } else{

                    val rxResultValue = this.patientDose.doseNumberDouble / this.patientParameters.bsa

                    val convertedDoseToSameUnit = convertToSameWeightUnits(
                        this.rxUnits.rxUnit1, Pair(
                            this.patientDose.doseNumberDouble,
                            this.patientDose.doseUnit1
                        ))

                    this.calcExpression =
                        "${formatDoubleTwoDecimalPlaces(convertedDoseToSameUnit.first)} ${convertedDoseToSameUnit.second} / ${this.patientParameters.bsa} m^2 ="

                    val calcs = normalizeDecimalPoint(
                        convertToSameWeightUnits(this.rxUnits.rxUnit1, Pair(rxResultValue, this.patientDose.doseUnit1)))

                    this.calcResult = "${formatDoubleTwoDecimalPlaces(calcs.first)} ${calcs.second}/${this.rxUnits.rxUnitsString.replaceFirst(replaceRegex2, "")}"

                }

            }

        }

    }

    //Rounds to two decimal places
    fun formatDoubleTwoDecimalPlaces(numberToFormat: Double): Double{
        return "%.2f".format(Locale.US, numberToFormat).toDouble()
    }

 /*** Validation functions ***/

    fun checkValidation(){
        // Any invalid part clears isValid outright; the body-unit checks below run only when all
        // three parts are valid.
        if (!this.patientDose.isValid ||
            !this.whatYouHave.isValid ||
            !this.patientParameters.isValid){

            isValid = false

        }else {
            // Rejects a zero weight for per-kg rx, and a zero bsa for per-m² rx, since those
            // branches divide by it; other rx units accept either value being zero.
            if (this.rxUnits.rxUnit2 == Unit.kg &&
                this.patientParameters.weight == 0.0){

                isValid = false

            } else if (this.rxUnits.rxUnit2 == Unit.mSquared &&
                      this.patientParameters.bsa == 0.0){

                isValid = false

            }
        }
    }

 /*** Helper Functions ***/

    //Returns second value in Pair as string with correct units, currently only for weight
    fun convertToSameWeightUnits(convertToUnit: String, valueToConvert: Pair<Double, String>): Pair<Double, String>{

        //If valid key
        return if (weightUnitsHashMap.containsKey(convertToUnit)){

            // The multiplier depends only on the target unit and treats the incoming number as
            // grams; the unit held in valueToConvert is not read. E.g. 0.125 to "mg" gives (125.0,
            // "mg") and to "ng" gives (125000000.0, "ng"). A target outside the map's keys returns
            // the pair unchanged, original unit included.
            when (convertToUnit){
                "g" -> {return Pair(valueToConvert.first, "g")}
                "%" -> {return Pair(
                    valueToConvert.first, "%")}
                "mg" -> {return Pair(
                    valueToConvert.first * 1000, "mg")}
                "mcg" -> {return Pair(
                    valueToConvert.first * 1000000, "mcg")}
                "ng" -> {return Pair(
                    valueToConvert.first * 1000000000, "ng")}
                "unit" -> {return Pair(
                    valueToConvert.first, "unit")}
                else -> {valueToConvert}
            }

            //If not valid key, use original Pair
        }else{ valueToConvert }
    }

    /**
     * Moves a weight value at most one step along kg, g, mg, mcg, ng; values from 1 up to but not
     * including 1000 are returned as they are. Only one step is taken: 2500000 mcg gives 2500 mg,
     * not 2.5 g, and 0.0005 g gives 0.5 mg.
     */
    fun normalizeDecimalPoint(pair: Pair<Double, String>): Pair<Double, String> {

        // Units outside this literal list, such as "unit" or "%", pass through unscaled.
        return if (pair.second !in weightUnits){

            pair

        } else{

            // A NaN fails both comparisons and reaches the final else unchanged.
            when{
                //Moves to the next larger unit
                pair.first >= 1000 -> {
                    // There is no kg case, so 1000 kg or more falls to else and is returned
                    // unchanged.
                    when (pair.second){
                        Unit.g -> {
                            return Pair(pair.first / 1000,
                                "kg")
                        }
                        Unit.mg -> {
                            return Pair(pair.first / 1000,
                                "g")
                        }
                        Unit.mcg -> {
                            return Pair(pair.first / 1000,
                                "mg")
                        }
                        Unit.ng -> {
                            return Pair(pair.first / 1000,
                                "mcg")
                        }
                        else -> {
                            return pair
                        }
                    }
                }

                //Moves to the next smaller unit
                pair.first < 1 -> {
                    // There is no ng case, so ng below 1 is returned unchanged. Zero and negative
                    // values also count as below 1, so 0.0 g comes back as 0.0 mg.
                    when (pair.second){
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
                        else -> {
                            return pair
                        }
                    }
                }

                else -> { pair }
            }

        }

    }

}
