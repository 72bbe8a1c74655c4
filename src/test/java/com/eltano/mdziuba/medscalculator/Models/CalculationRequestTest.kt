/*
 * Checks CalculationRequest, which combines a Prescription, an optional WhatYouHave stock and
 * PatientParameters into an expression, a result and, for rate doses, a per-minute or per-hour
 * conversion. Without a stock, the prescribed amount is scaled by weight or body surface area.
 * With a stock, that amount is then divided by the stock's strength to give a volume. Results use
 * the prescription's unit, moved up or down the mass scale when the number gets large or small.
 * Invalid or unsupported requests give no result.
 */
package com.eltano.mdziuba.medscalculator.Models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalculationRequestTest {

    /**
     * A stock whose last flag is false stands for the hidden form, so its zero amount does not
     * make the request invalid.
     */
    private val hidden = WhatYouHave(0.0, "mg", 0.0, "mL", false)

    private fun request(
        amount: Double, unit: String, patientUnit: String, timeUnit: String,
        whatYouHave: WhatYouHave = hidden, weight: Double = 0.0, height: Double = 0.0, bsa: Double = 0.0
    ) = CalculationRequest(Prescription(amount, unit, patientUnit, timeUnit), whatYouHave, PatientParameters(weight, height, bsa))

    private fun stock(amount: Double, inAmount: Double) = WhatYouHave(amount, "mg", inAmount, "mL", true)

    @Test
    fun withoutWhatYouHaveTheDoseIsMultipliedByWeightOrBsa() {
        // 5 mg/kg x 20 kg = 100 mg; with no time unit there is no rate conversion, so
        // perHourResult stays 0.
        val perKg = request(5.0, "mg", "kg", "-", weight = 20.0)
        assertEquals("5 mg/kg x 20 kg = ", perKg.calcExpression)
        assertEquals("100 mg", perKg.calcResultString)
        assertEquals(0.0, perKg.perHourResult, 0.0)

        // 7 mg/kg/hour x 60 kg = 420 mg/hour, and 420 / 60 = 7 mg/min; the converted figure prints
        // with a decimal point, unlike the main result.
        val perKgPerHour = request(7.0, "mg", "kg", "hour", weight = 60.0)
        assertEquals("420 mg/hour", perKgPerHour.calcResultString)
        assertEquals("420 mg/hour / 60 min/hour =", perKgPerHour.perHourExpression)
        assertEquals("7.0 mg/min", perKgPerHour.perHourCalcResultString)

        assertEquals("150 mg", request(100.0, "mg", "m^2", "-", bsa = 1.5).calcResultString)

        // 2 mg/m^2/min x 1.5 m^2 = 3 mg/min, and 3 x 60 = 180 mg/hour.
        val perM2PerMin = request(2.0, "mg", "m^2", "min", bsa = 1.5)
        assertEquals("2 mg/m^2/min x 1.5 m^2 = ", perM2PerMin.calcExpression)
        assertEquals("3 mg/min", perM2PerMin.calcResultString)
        assertEquals("180.0 mg/hour", perM2PerMin.perHourCalcResultString)

        val perM2PerHour = request(60.0, "mg", "m^2", "hour", bsa = 2.0)
        assertEquals("120 mg/hour", perM2PerHour.calcResultString)
        assertEquals("2.0 mg/min", perM2PerHour.perHourCalcResultString)
    }

    @Test
    fun withWhatYouHaveTheDoseIsDividedByTheStock() {
        // 5 mg/kg x 20 kg = 100 mg, and 100 mg / 50 mg x 2 mL = 4 mL.
        val perKg = request(5.0, "mg", "kg", "-", stock(50.0, 2.0), weight = 20.0)
        assertEquals("5 mg/kg x 20 kg\n/ 50 mg x 2 mL = ", perKg.calcExpression)
        assertEquals("4 mL", perKg.calcResultString)

        // 2 mg/min / 10 mg x 5 mL = 1 mL/min, and 1 x 60 = 60 mL/hour.
        val perMin = request(2.0, "mg", "-", "min", stock(10.0, 5.0))
        assertEquals("1 mL/min", perMin.calcResultString)
        assertEquals("1 mL/min x 60 min/hour =", perMin.perHourExpression)
        assertEquals("60.0 mL/hour", perMin.perHourCalcResultString)

        // 30 mg/hour / 10 mg x 1 mL = 3 mL/hour, and 3 / 60 = 0.05 mL/min.
        val perHour = request(30.0, "mg", "-", "hour", stock(10.0, 1.0))
        assertEquals("3 mL/hour", perHour.calcResultString)
        assertEquals("0.05 mL/min", perHour.perHourCalcResultString)

        // 2 mg/kg/min x 60 kg = 120 mg/min, and 120 / 10 mg x 1 mL = 12 mL/min.
        assertEquals("12 mL/min", request(2.0, "mg", "kg", "min", stock(10.0, 1.0), weight = 60.0).calcResultString)
        // 6 mg/kg/hour x 100 kg = 600 mg/hour, so 60 mL/hour, which is 1.0 mL/min.
        val perKgPerHour = request(6.0, "mg", "kg", "hour", stock(10.0, 1.0), weight = 100.0)
        assertEquals("60 mL/hour", perKgPerHour.calcResultString)
        assertEquals("1.0 mL/min", perKgPerHour.perHourCalcResultString)

        // No BSA is given, so it comes from weight and height: sqrt(70 x 170 / 3600) = 1.82 m^2,
        // and 1 x 1.82 / 10 = 0.18 mL/min.
        val perM2PerMin = request(1.0, "mg", "m^2", "min", stock(10.0, 1.0), weight = 70.0, height = 170.0)
        assertEquals("1 mg/m^2/min x 1.82 m^2\n/ 10 mg x 1 mL = ", perM2PerMin.calcExpression)
        assertEquals("0.18 mL/min", perM2PerMin.calcResultString)
        // 10 mg/m^2/hour x 1.5 m^2 = 15 mg/hour, and 15 / 5 mg x 1 mL = 3 mL/hour.
        assertEquals("3 mL/hour", request(10.0, "mg", "m^2", "hour", stock(5.0, 1.0), bsa = 1.5).calcResultString)
    }

    @Test
    fun stockInAnotherUnitIsConvertedToThePrescriptionUnit() {
        // 0.5 g on hand is 500 mg: 250 mg of it is half its volume
        assertEquals("5 mL", request(250.0, "mg", "-", "-", WhatYouHave(0.5, "g", 10.0, "mL", true)).calcResultString)
        // 5 % in 100 mL is 5 g
        assertEquals("10 mL", request(500.0, "mg", "-", "-", WhatYouHave(5.0, "%", 0.1, "L", true)).calcResultString)
        // Units such as unit and vial pass through unconverted: 1000 unit / 500 unit x 1 vial = 2
        // vial.
        assertEquals("2 vial", request(1000.0, "unit", "-", "-", WhatYouHave(500.0, "unit", 1.0, "vial", true)).calcResultString)
    }

    @Test
    fun resultsMoveToTheNextMassUnit() {
        // 60 x 20 = 1200 mg is shown as 1.2 g; 0.005 g x 50 = 0.25 g is shown as 250 mg; 500 ng x
        // 3 = 1500 ng is shown as 1.5 mcg.
        assertEquals("1.2 g", request(60.0, "mg", "kg", "-", weight = 20.0).calcResultString)
        assertEquals("250 mg", request(0.005, "g", "kg", "-", weight = 50.0).calcResultString)
        assertEquals("1.5 mcg", request(500.0, "ng", "kg", "-", weight = 3.0).calcResultString)
    }

    @Test
    fun invalidInputIsNotCalculated() {
        // A zero prescribed amount, a zero stock amount or volume, a per-kg dose with no weight
        // and a per-m^2 dose with weight but no height are each invalid; a BSA alone is enough for
        // per-m^2.
        assertFalse(request(0.0, "mg", "-", "-", stock(10.0, 1.0)).isValid)
        assertFalse(request(5.0, "mg", "-", "-", stock(0.0, 1.0)).isValid)
        assertFalse(request(5.0, "mg", "-", "-", stock(10.0, 0.0)).isValid)
        assertFalse(request(5.0, "mg", "kg", "-").isValid)
        assertFalse(request(5.0, "mg", "m^2", "-", weight = 70.0).isValid)
        assertTrue(request(5.0, "mg", "m^2", "-", bsa = 1.5).isValid)

        // An invalid request is not calculated and leaves an empty result string.
        val invalid = request(0.0, "mg", "-", "-", stock(10.0, 1.0))
        assertFalse(invalid.isCalculated)
        assertEquals("", invalid.calcResultString)
    }

    @Test
    fun aPatientUnitWithNoFormulaIsNotCalculated() {
        // A patient unit of lb passes validation, but the request is still not calculated.
        val request = request(5.0, "mg", "lb", "-", stock(10.0, 1.0))
        assertTrue(request.isValid)
        assertFalse(request.isCalculated)
    }
}
