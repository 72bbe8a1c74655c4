/*
 * Checks ReverseRxRequest, which works back from the dose a patient receives to the prescription
 * that gives it. The dose is first converted to the prescription's time unit. A volume dose is
 * then multiplied by the stock's strength, and per-patient units are divided by weight or BSA. The
 * expression shows the stock mass in grams. The result uses the prescription's unit, scaled to a
 * readable size.
 */
package com.eltano.mdziuba.medscalculator.Models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Locale

class ReverseRxRequestTest {

    /**
     * 250 mg in 5 mL; each call builds a new WhatYouHave.
     */
    private val stock = { WhatYouHave(250.0, "mg", 5.0, "mL", true) }
    private val hidden = { WhatYouHave(0.0, "mg", 0.0, "tablet", false) }

    /**
     * Height is fixed at 0, so per-m^2 cases must pass a bsa.
     */
    private fun request(dose: PatientDose, rx: RxUnits, whatYouHave: WhatYouHave, weight: Double = 0.0, bsa: Double = 0.0) =
        ReverseRxRequest(dose, rx, whatYouHave, PatientParameters(weight, 0.0, bsa))

    @Test
    fun aDoseRateIsRewrittenToThePrescriptionsTimeUnit() {
        // 5 mL/min is 300 mL/hour; 300 / 5 mL x 0.25 g = 15 g/hour, reported as 15000 mg/hour.
        val perHour = request(PatientDose("5", "mL", "min"), RxUnits("mg", "-", "hour"), stock())
        assertEquals("300 mL/hour / 5 mL x 0.25 g =", perHour.calcExpression)
        assertEquals("15000 mg/hour", perHour.calcResult)

        // 90 mL/hour is 1.5 mL/min; 1.5 / 5 mL x 250 mg = 75 mg/min.
        val perMin = request(PatientDose("90", "mL", "hour"), RxUnits("mg", "-", "min"), stock())
        assertEquals("1.5 mL/min / 5 mL x 0.25 g =", perMin.calcExpression)
        assertEquals("75 mg/min", perMin.calcResult)
    }

    @Test
    fun perPatientResultsAreDividedByWeightOrBsa() {
        // 140 mg/min x 60 = 8400 mg per hour, and 8400 / 70 kg = 120 mg/kg/hour.
        val perKgPerHour = request(PatientDose("140", "mg", "min"), RxUnits("mg", "kg", "hour"), hidden(), weight = 70.0)
        assertEquals("8400 mg / 70 kg =", perKgPerHour.calcExpression)
        assertEquals("120 mg/kg/hour", perKgPerHour.calcResult)

        // 6 mL/hour is 0.1 mL/min; 0.1 / 5 x 0.25 g = 0.005 g, and 0.005 / 50 kg = 0.0001 g, shown
        // as 100 mcg/kg/min.
        val perKgPerMin = request(PatientDose("6", "mL", "hour"), RxUnits("mg", "kg", "min"), stock(), weight = 50.0)
        assertEquals("0.1 mL/min / 5 mL x 0.25 g / 50 kg =", perKgPerMin.calcExpression)
        assertEquals("100 mcg/kg/min", perKgPerMin.calcResult)

        // 150 mg / 1.5 m^2 = 100 mg/m^2.
        val perM2 = request(PatientDose("150", "mg", "-"), RxUnits("mg", "m^2", "-"), hidden(), bsa = 1.5)
        assertEquals("150 mg / 1.5 m^2 =", perM2.calcExpression)
        assertEquals("100 mg/m^2", perM2.calcResult)

        // 90 mg/hour is 1.5 mg/min, and 1.5 / 1.5 m^2 = 1; 0.5 mL of stock holds 25 mg, and 25 /
        // 0.5 m^2 = 50.
        assertEquals("1 mg/m^2/min", request(PatientDose("90", "mg", "hour"), RxUnits("mg", "m^2", "min"), hidden(), bsa = 1.5).calcResult)
        assertEquals("50 mg/m^2", request(PatientDose("0.5", "mL", "-"), RxUnits("mg", "m^2", "-"), stock(), bsa = 0.5).calcResult)
    }

    @Test
    fun resultsAreRoundedUnderACommaDecimalLocale() {
        val saved = Locale.getDefault()
        // This is the per-kg-per-minute case above; the German decimal comma must not change the
        // result, and the locale is restored afterwards.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("100 mcg/kg/min", request(PatientDose("6", "mL", "hour"), RxUnits("mg", "kg", "min"), stock(), weight = 50.0).calcResult)
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun invalidInputIsNotCalculated() {
        // Invalid cases are a per-kg dose with no weight, a per-m^2 dose with weight only, a
        // negative dose, a zero stock volume and a weight of 501, which is over the limit; an
        // invalid request gives an empty result.
        assertFalse(request(PatientDose("2", "mL", "-"), RxUnits("mg", "kg", "-"), stock()).isValid)
        assertFalse(request(PatientDose("2", "mL", "-"), RxUnits("mg", "m^2", "-"), stock(), weight = 70.0).isValid)
        assertFalse(request(PatientDose("-2", "mL", "-"), RxUnits("mg", "-", "-"), stock()).isValid)
        assertFalse(request(PatientDose("2", "mL", "-"), RxUnits("mg", "-", "-"), WhatYouHave(250.0, "mg", 0.0, "mL", true)).isValid)

        val invalid = request(PatientDose("2", "mL", "-"), RxUnits("mg", "kg", "-"), stock(), weight = 501.0)
        assertFalse(invalid.isValid)
        assertEquals("", invalid.calcResult)
    }
}
