/*
 * Checks the two infusion models behind the drip screens. PrescribedInfusion turns volume and time
 * into a flow rate, and ReversePrescribedInfusion turns volume and rate into hours. Both take the
 * form's raw text, so validity covers number format as well as value. Both read "-" as a pump rate
 * in mL/hour rather than a drop rate.
 */
package com.eltano.mdziuba.medscalculator.Models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Locale

class InfusionTest {

    @Test
    fun flowRateForEachVolumeTimeAndDropUnit() {
        // 100 mL / 30 min x 15 drops/mL = 50; 500 mL / 120 min x 15 = 62.5; 500 mL / 50 min x 20 =
        // 200.
        val drops = PrescribedInfusion("100", "mL", "30", "min", "15")
        assertEquals("100 mL / 30 min\nx 15 drops/mL =", drops.resultExpressionString)
        assertEquals("50 drops/min", drops.resultString)
        assertEquals("62.5 drops/min", PrescribedInfusion("500", "mL", "2", "hour", "15").resultString)
        assertEquals("200 drops/min", PrescribedInfusion("0.5", "L", "50", "min", "20").resultString)

        // 500 mL / 4 hour = 125 mL/hour; 60 mL over 30 min is 120 mL/hour.
        val pump = PrescribedInfusion("500", "mL", "4", "hour", "-")
        assertEquals("500 mL / 4 hour =", pump.resultExpressionString)
        assertEquals("125 mL/hour", pump.resultString)
        assertEquals("120 mL/hour", PrescribedInfusion("60", "mL", "30", "min", "-").resultString)
        assertEquals("1 L x 1000 mL/L / 8 hour =", PrescribedInfusion("1", "L", "8", "hour", "-").resultExpressionString)
    }

    @Test
    fun hoursForEachVolumeAndDropUnit() {
        // 100 mL x 15 drops/mL = 1500 drops, and 1500 / (25 x 60) = 1 hour.
        val drops = ReversePrescribedInfusion("100", "mL", "25", "15")
        assertEquals("(100 mL x 15 drops/mL)\n/ (25 drops/min x  60 min/hour) =", drops.resultExpressionString)
        assertEquals("1 hour", drops.resultString)

        val pump = ReversePrescribedInfusion("0.5", "L", "100", "-")
        assertEquals("0.5 L x 1000 mL/L / 100 mL/hour =", pump.resultExpressionString)
        assertEquals("5 hour", pump.resultString)
        // 250 mL x 20 drops/mL / 100 drops/min = 50 min, shown as 0.83 hour and also in minutes.
        assertEquals("0.83 hour or \n50 min", ReversePrescribedInfusion("0.25", "L", "100", "20").resultString)
    }

    @Test
    fun hoursAreRoundedUnderACommaDecimalLocale() {
        val saved = Locale.getDefault()
        // The German locale formats numbers with a decimal comma; the result must still read 0.83,
        // and finally restores the locale so later tests are not affected.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("0.83 hour or \n50 min", ReversePrescribedInfusion("0.25", "L", "100", "20").resultString)
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun numbersMustBeDigitsWithAtMostFourDecimals() {
        // Comma decimals, empty fields, seven digits, a leading dot and five decimals are all
        // rejected; a negative number gives an empty result.
        assertFalse(PrescribedInfusion("1,5", "L", "8", "hour", "20").isValid)
        assertFalse(PrescribedInfusion("1", "L", "", "hour", "20").isValid)
        assertFalse(PrescribedInfusion("1234567", "mL", "8", "hour", "-").isValid)
        assertFalse(ReversePrescribedInfusion(".5", "L", "20", "20").isValid)
        assertFalse(ReversePrescribedInfusion("1", "L", "1.23456", "-").isValid)
        assertEquals("", ReversePrescribedInfusion("-1", "L", "20", "20").resultString)
    }
}
