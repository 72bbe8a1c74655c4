/*
 * Holds the amount of drug on hand and the volume it comes in. When visible, the constructor
 * validates them, then normalises them: litres become millilitres, and weight or percent amounts
 * become grams. The conversions run in a fixed order and only if validation passed.
 */
package com.eltano.mdziuba.medscalculator.Models

import com.eltano.mdziuba.medscalculator.Constants.Unit
import com.eltano.mdziuba.medscalculator.Constants.UnitFactors

class WhatYouHave(amount: Double, amountUnit: String, inAmount: Double, inAmountUnit: String, isVisible: Boolean) {

    var amount = 0.0
    var amountUnit:String
    var inAmount = 0.0
    var inAmountUnit:String
    var isVisible: Boolean
    var isValid = true

    init {
        this.amount = amount
        this.amountUnit = amountUnit
        this.inAmount = inAmount
        this.inAmountUnit = inAmountUnit
        this.isVisible = isVisible

        // A hidden entry skips all checks and keeps isValid true.
        if(this.isVisible) {
            validateData()
            if(isValid) {
                convertVolumeToMilliliters()
                convertWeightToGrams()
                // Percent runs after the volume conversion so it uses millilitres: 5% in 1 L
                // becomes 5 x 1000 / 100 = 50 g.
                convertPercentToGrams()
            }
        }
    }

    fun convertVolumeToMilliliters() {
        if (inAmountUnit == Unit.L) {
            inAmount *= 1000
            inAmountUnit = Unit.mL
        }
    }

    /**
     * if amountUnit has a factor in UnitFactors.hashMap, divide amount by it to get grams
     */
    fun convertWeightToGrams() {
        if (UnitFactors.hashMap.keys.contains(amountUnit)) {
                UnitFactors.hashMap[amountUnit]?.let {
                    amount /= it
                    amountUnit = Unit.g
            }
        }
    }

    fun convertPercentToGrams() {
        if (amountUnit == Unit.percent) {
            amount = inAmount * amount / 100
            amountUnit = Unit.g
        }
    }

    fun validateData(){
        if(amount < 0){
            isValid = false
        }

        if (isVisible && (amount == 0.0 || inAmount == 0.0)) {
            isValid = false
        }
    }

}
