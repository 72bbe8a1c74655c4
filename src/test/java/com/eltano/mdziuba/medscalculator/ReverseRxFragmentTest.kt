/*
 * Robolectric tests that drive the reverse-prescription screen of MainActivity as a user would,
 * using the Screens helpers, which let the main looper run after each step. Each test launches a
 * fresh activity and opens the screen from its navigation item. Most tests enter a stock amount,
 * type a dose to give and press calculate. They then check the expression and result text, the
 * warning popup, which views are shown and how the unit spinners stay in step with each other.
 */
package com.eltano.mdziuba.medscalculator

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReverseRxFragmentTest {

    /**
     * Enters a stock of 250 per 5 mL, in the stock's first-unit spinner. The calculation tests
     * below derive their expected numbers from this stock.
     */
    private fun withStock(activity: MainActivity) {
        activity.pick(R.id.spinnerWhatYouHave2R, "mL")
        activity.type(R.id.whatYouHaveNumber1R, "250")
        activity.type(R.id.whatYouHaveNumber2R, "5")
    }

    @Test
    fun prescriptionFromDoseAndWhatYouHave() {
        val activity = launch(R.id.navigation_reverse_rx)
        withStock(activity)
        activity.type(R.id.doseToGiveNumber, "2.5")
        activity.tap(R.id.calculatePrescriptionButton)

        assertEquals("mL", activity.selected(R.id.spinnerDoseToGive1))
        // The stock of 250 is shown as 0.25 g, and 2.5 / 5 × 250 mg gives 125 mg.
        assertEquals("2.5 mL / 5 mL x 0.25 g =", activity.text(R.id.reverseRxExpression))
        assertEquals("125 mg", activity.text(R.id.reverseRxResult))
    }

    @Test
    fun invalidDoseShowsTheWarningUntilOk() {
        val activity = launch(R.id.navigation_reverse_rx)
        withStock(activity)
        // A comma as the decimal mark is rejected, so the warning popup opens and no result is
        // written.
        activity.type(R.id.doseToGiveNumber, "2,5")
        activity.tap(R.id.calculatePrescriptionButton)

        assertWarningUntilOk()
        assertEquals("", activity.text(R.id.reverseRxResult))
    }

    @Test
    fun startsInTheStateOfTheFirstItems() {
        val activity = launch(R.id.navigation_reverse_rx)
        // On first display the patient fields and the form toggle are hidden, while the stock form
        // and the plain dose spinner are shown.
        assertEquals(View.GONE, activity.visibility(R.id.allPatientInfoR))
        assertEquals(View.GONE, activity.visibility(R.id.whatYouHaveImageButtonR))
        assertEquals(View.VISIBLE, activity.visibility(R.id.whatYouHaveFormR))
        assertEquals(View.VISIBLE, activity.visibility(R.id.spinnerDoseToGive1))
        assertEquals(View.GONE, activity.visibility(R.id.spinnerDoseToGive1a))
    }

    @Test
    fun perKgWithAndWithoutTheForm() {
        val activity = launch(R.id.navigation_reverse_rx)
        // A per-kg dose shows the patient fields but keeps the BSA field hidden.
        activity.pick(R.id.spinnerDose2R, "kg")
        assertEquals(View.VISIBLE, activity.visibility(R.id.allPatientInfoR))
        assertEquals(View.GONE, activity.visibility(R.id.bsaInfoR))
        withStock(activity)
        activity.type(R.id.patientWeightR, "50")
        activity.type(R.id.doseToGiveNumber, "2.5")
        activity.tap(R.id.calculatePrescriptionButton)
        // 125 mg from the stock divided by 50 kg gives 2.5 mg/kg.
        assertEquals("2.5 mg/kg", activity.text(R.id.reverseRxResult))

        // The toggle hides the stock form, clears the result and switches to the direct-dose unit
        // spinner. The dose is then divided by weight directly: 140 / 70 = 2.
        activity.tap(R.id.whatYouHaveImageButtonR)
        assertEquals("", activity.text(R.id.reverseRxResult))
        assertEquals(View.GONE, activity.visibility(R.id.whatYouHaveFormR))
        assertEquals(View.VISIBLE, activity.visibility(R.id.spinnerDoseToGive1a))
        activity.type(R.id.doseToGiveNumber, "140")
        activity.type(R.id.patientWeightR, "70")
        activity.tap(R.id.calculatePrescriptionButton)
        assertEquals("140 mg / 70 kg =", activity.text(R.id.reverseRxExpression))
        assertEquals("2 mg/kg", activity.text(R.id.reverseRxResult))

        // A second tap restores the form.
        activity.tap(R.id.whatYouHaveImageButtonR)
        assertEquals(View.VISIBLE, activity.visibility(R.id.whatYouHaveFormR))
        assertEquals(View.VISIBLE, activity.visibility(R.id.spinnerDoseToGive1))
    }

    @Test
    fun perSquareMetrePerHour() {
        val activity = launch(R.id.navigation_reverse_rx)
        activity.pick(R.id.spinnerDose2R, "m^2")
        // The chosen time unit is copied into the dose-to-give time spinner.
        activity.pick(R.id.spinnerDose3R, "min")
        assertEquals("min", activity.selected(R.id.spinnerDoseToGive2))
        activity.pick(R.id.spinnerDose3R, "hour")
        assertEquals("hour", activity.selected(R.id.spinnerDoseToGive2))
        withStock(activity)
        activity.type(R.id.patientBSAR, "1.25")
        activity.type(R.id.doseToGiveNumber, "2.5")
        activity.tap(R.id.calculatePrescriptionButton)

        // 125 mg divided by a BSA of 1.25 m^2 gives 100.
        assertEquals("100 mg/m^2/hour", activity.text(R.id.reverseRxResult))
    }

    @Test
    fun unitStaysInStepAcrossTheUnitSpinners() {
        val activity = launch(R.id.navigation_reverse_rx)
        // "unit" cannot be mixed with mass units. Choosing it for the dose forces the stock to
        // "unit", and a mass unit picked for the stock reverts to it. The reverse also holds:
        // "unit" picked for the stock reverts to the dose's mcg.
        activity.pick(R.id.spinnerDose1R, "unit")
        assertEquals("unit", activity.selected(R.id.spinnerWhatYouHave1R))
        activity.pick(R.id.spinnerWhatYouHave1R, "mg")
        assertEquals("unit", activity.selected(R.id.spinnerWhatYouHave1R))

        activity.pick(R.id.spinnerDose1R, "mcg")
        activity.pick(R.id.spinnerWhatYouHave1R, "mg")
        activity.pick(R.id.spinnerWhatYouHave1R, "unit")
        assertEquals("mcg", activity.selected(R.id.spinnerWhatYouHave1R))

        // Without the form, a unit chosen in the direct-dose spinner is carried back to the dose
        // spinner.
        activity.pick(R.id.spinnerDose2R, "kg")
        activity.tap(R.id.whatYouHaveImageButtonR)
        activity.pick(R.id.spinnerDoseToGive1a, "unit")
        assertEquals("unit", activity.selected(R.id.spinnerDose1R))
    }
}
