/*
 * Checks the input models before any calculation. Each converts the user's picks into base units
 * such as grams or millilitres and reports whether its numbers are in range. PatientDose parses
 * text, while WhatYouHave, PatientParameters and Prescription take doubles. PatientParameters also
 * derives the body surface area when none is given, and RxUnits builds the unit label used by
 * reverse results.
 */
package com.eltano.mdziuba.medscalculator.Models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InputsTest {

    @Test
    fun patientDoseConvertsLitresAndMassAndChecksItsNumber() {
        // 1.5 L is held as 1500 mL and keeps its time unit; 250 mcg is held as 0.00025 g; a unit
        // with no conversion, such as tablet, is kept as picked.
        val litres = PatientDose("1.5", "L", "min")
        assertEquals(1500.0, litres.doseNumberDouble, 0.0)
        assertEquals("mL/min", litres.doseUnitString)

        val micrograms = PatientDose("250", "mcg", "-")
        assertEquals(0.00025, micrograms.doseNumberDouble, 1e-12)
        assertEquals("g", micrograms.doseUnitString)

        assertEquals("tablet", PatientDose("2", "tablet", "-").doseUnitString)
        // Each string is the failure message of its own assertion, so a failing case names the
        // input that passed.
        for (number in listOf("", "1,5", "1e3", "1.23456", "1234567")) {
            assertFalse(number, PatientDose(number, "mg", "-").isValid)
        }
    }

    @Test
    fun whatYouHaveConvertsToGramsAndMillilitres() {
        // 5 % is read as 5 g per 100 mL, so 0.5 L (500 mL) holds 25 g.
        val percent = WhatYouHave(5.0, "%", 0.5, "L", true)
        assertEquals(25.0, percent.amount, 1e-9)
        assertEquals("g", percent.amountUnit)
        assertEquals(500.0, percent.inAmount, 0.0)
        assertEquals("mL", percent.inAmountUnit)

        // 250 mg is held as 0.25 g.
        val milligrams = WhatYouHave(250.0, "mg", 5.0, "mL", true)
        assertEquals(0.25, milligrams.amount, 0.0)
        assertEquals("g", milligrams.amountUnit)

        // With the form hidden, the values are not converted and a zero amount is accepted.
        val hidden = WhatYouHave(0.0, "mg", 2.0, "L", false)
        assertTrue(hidden.isValid)
        assertEquals("mg", hidden.amountUnit)
        assertEquals(2.0, hidden.inAmount, 0.0)

        // With the form shown, a zero or negative amount is invalid.
        assertFalse(WhatYouHave(0.0, "mg", 5.0, "mL", true).isValid)
        assertFalse(WhatYouHave(-1.0, "mg", 5.0, "mL", true).isValid)
    }

    @Test
    fun patientParametersBoundsAndMostellerBsa() {
        // Mosteller: sqrt(70 x 170 / 3600) = 1.8181 m^2, displayed as 1.82; a BSA that is given is
        // kept as is.
        val patient = PatientParameters(70.0, 170.0, 0.0)
        assertEquals(1.8181, patient.bsa, 1e-4)
        assertEquals(1.82, patient.bsaFormatted, 0.0)
        assertEquals(1.5, PatientParameters(70.0, 0.0, 1.5).bsa, 0.0)

        // The upper bounds are inclusive: weight 500, height 300 and BSA 3.0 pass, one step over
        // each fails, and negatives fail.
        assertTrue(PatientParameters(500.0, 300.0, 0.0).isValid)
        assertTrue(PatientParameters(0.0, 0.0, 3.0).isValid)
        assertFalse(PatientParameters(501.0, 0.0, 0.0).isValid)
        assertFalse(PatientParameters(0.0, 301.0, 0.0).isValid)
        assertFalse(PatientParameters(0.0, 0.0, 3.1).isValid)
        assertFalse(PatientParameters(-1.0, 0.0, 0.0).isValid)
    }

    @Test
    fun prescriptionIsHeldInGramsAndRemembersItsUnit() {
        // 250 mcg is stored as 0.00025 g, and the picked unit is kept for display.
        val prescription = Prescription(250.0, "mcg", "kg", "min")
        assertEquals(0.00025, prescription.amount, 1e-12)
        assertEquals("g", prescription.amountUnit)
        assertEquals("mcg", prescription.originalAmountUnit)

        assertEquals("unit", Prescription(5.0, "unit", "-", "-").amountUnit)
        // Only a negative amount fails here, although a whole CalculationRequest with a zero
        // amount is invalid.
        assertTrue(Prescription(0.0, "mg", "-", "-").isValid)
        assertFalse(Prescription(-1.0, "mg", "-", "-").isValid)
    }

    @Test
    fun rxUnitsJoinTheUnitsThatAreNotBlank() {
        // Parts that are "-" are dropped, and the rest are joined with slashes.
        assertEquals("mg", RxUnits("mg", "-", "-").rxUnitsString)
        assertEquals("mg/min", RxUnits("mg", "-", "min").rxUnitsString)
        assertEquals("mcg/kg/hour", RxUnits("mcg", "kg", "hour").rxUnitsString)
    }
}
