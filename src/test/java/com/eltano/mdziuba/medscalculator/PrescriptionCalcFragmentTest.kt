/*
 * Drives PrescriptionCalcFragment through its views: it picks spinner entries, types numbers and
 * taps, then reads expressions, results and visibility. Besides the dose arithmetic, it checks the
 * form's rules. The stock section can be hidden for a per-kg dose, and a per-m^2 dose writes the
 * BSA into its field. An edit or a spinner change clears earlier results, and a unit dose holds
 * the stock unit on unit.
 */
package com.eltano.mdziuba.medscalculator

import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrescriptionCalcFragmentTest {

    @Test
    fun doseFromPrescriptionAndWhatYouHave() {
        val activity = launch(R.id.navigation_prescription)
        // 500 mg / 250 mg x 5 mL = 10 mL; mg is the dose unit without being picked.
        activity.pick(R.id.spinnerWhatYouHave2, "mL")
        activity.type(R.id.prescribedNumber, "500")
        activity.type(R.id.whatYouHaveNumber1, "250")
        activity.type(R.id.whatYouHaveNumber2, "5")
        activity.tap(R.id.calculateDoseButton)

        assertEquals("500 mg / 250 mg\nx 5 mL = ", activity.text(R.id.calcExpression))
        assertEquals("10 mL", activity.text(R.id.calcResult))
    }

    @Test
    fun invalidInputShowsTheWarningUntilOk() {
        val activity = launch(R.id.navigation_prescription)
        // Nothing is typed, so the warning popup must appear and be dismissed before the empty
        // result is checked.
        activity.tap(R.id.calculateDoseButton)

        assertWarningUntilOk()
        assertEquals("", activity.text(R.id.calcResult))
    }

    @Test
    fun perKgPerMinuteWithTheFormHidden() {
        val activity = launch(R.id.navigation_prescription)
        // After kg is picked the toggle is visible; tapping it hides the stock form, so the dose
        // is not divided by a stock.
        activity.pick(R.id.spinnerDose1, "mcg")
        activity.pick(R.id.spinnerDose2, "kg")
        assertEquals(View.VISIBLE, activity.visibility(R.id.whatYouHaveImageButton))
        activity.tap(R.id.whatYouHaveImageButton)
        activity.pick(R.id.spinnerDose3, "min")
        activity.type(R.id.prescribedNumber, "2")
        activity.type(R.id.patientWeight, "70")
        // 2 mcg/kg/min x 70 kg = 140 mcg/min; x 60 = 8400 mcg/hour, shown as 8.4 mg/hour.
        activity.tap(R.id.calculateDoseButton)

        assertEquals(View.GONE, activity.visibility(R.id.whatYouHaveForm))
        assertEquals("140 mcg/min", activity.text(R.id.calcResult))
        assertEquals("140 mcg/min x 60 min/hour =", activity.text(R.id.perMinuteCalcExpression))
        assertEquals("8.4 mg/hour", activity.text(R.id.perMinuteCalcResult))
    }

    @Test
    fun perSquareMetreFillsTheMostellerBsa() {
        val activity = launch(R.id.navigation_prescription)
        // With no BSA typed, sqrt(70 x 170 / 3600) = 1.82 is written into the BSA field; 100 x
        // 1.82 / 50 x 1 = 3.64 mL.
        activity.pick(R.id.spinnerDose2, "m^2")
        activity.type(R.id.prescribedNumber, "100")
        activity.type(R.id.patientWeight, "70")
        activity.type(R.id.patientHeight, "170")
        activity.type(R.id.whatYouHaveNumber1, "50")
        activity.type(R.id.whatYouHaveNumber2, "1")
        activity.tap(R.id.calculateDoseButton)

        assertEquals("1.82", activity.text(R.id.patientBSA))
        assertEquals("100 mg/m^2 x 1.82 m^2 / 50 mg\nx 1 mL = ", activity.text(R.id.calcExpression))
        assertEquals("3.64 mL", activity.text(R.id.calcResult))
    }

    @Test
    fun editsAndSpinnersClearTheResults() {
        val activity = launch(R.id.navigation_prescription)
        // No stock volume unit is picked, and the result comes out in tablets.
        val calculate = {
            activity.type(R.id.prescribedNumber, "500")
            activity.type(R.id.whatYouHaveNumber1, "250")
            activity.type(R.id.whatYouHaveNumber2, "5")
            activity.tap(R.id.calculateDoseButton)
            assertEquals("10 tablet", activity.text(R.id.calcResult))
        }
        calculate()
        // Changing a digit clears the result; a spinner change clears both the result and the
        // expression.
        activity.type(R.id.whatYouHaveNumber2, "6")
        assertEquals("", activity.text(R.id.calcResult))
        calculate()
        activity.pick(R.id.spinnerWhatYouHave2, "vial")
        assertEquals("", activity.text(R.id.calcResult))
        assertEquals("", activity.text(R.id.calcExpression))
    }

    @Test
    fun toggleHidesAndShowsTheFormWithItsImage() {
        val activity = launch(R.id.navigation_prescription)
        activity.pick(R.id.spinnerDose2, "kg")
        val toggle = activity.findViewById<ImageView>(R.id.whatYouHaveImageButton)

        // A typed stock amount is cleared when the form is hidden, and the toggle's image switches
        // between a drop-down arrow and a cancel icon.
        activity.type(R.id.whatYouHaveNumber1, "250")
        activity.tap(R.id.whatYouHaveImageButton)
        assertEquals(View.GONE, activity.visibility(R.id.whatYouHaveForm))
        assertEquals(R.drawable.ic_arrow_drop_down_black_24dp, shadowOf(toggle.background).createdFromResId)
        assertEquals("", activity.text(R.id.whatYouHaveNumber1))

        activity.tap(R.id.whatYouHaveImageButton)
        assertEquals(View.VISIBLE, activity.visibility(R.id.whatYouHaveForm))
        assertEquals(R.drawable.ic_cancel_black_24dp, shadowOf(toggle.background).createdFromResId)
    }

    @Test
    fun unitDoseHoldsTheStockOnUnit() {
        val activity = launch(R.id.navigation_prescription)
        // A unit dose selects unit in the first stock spinner, hides its usual second spinner and
        // shows spinnerWhatYouHave2a; mg is then refused there. With a mass dose the first stock
        // spinner follows the dose unit and refuses unit.
        activity.pick(R.id.spinnerDose1, "unit")
        assertEquals("unit", activity.selected(R.id.spinnerWhatYouHave1))
        assertEquals(View.GONE, activity.visibility(R.id.spinnerWhatYouHave2))
        assertEquals(View.VISIBLE, activity.visibility(R.id.spinnerWhatYouHave2a))

        activity.pick(R.id.spinnerWhatYouHave1, "mg")
        assertEquals("unit", activity.selected(R.id.spinnerWhatYouHave1))

        activity.pick(R.id.spinnerDose1, "mcg")
        assertEquals("mcg", activity.selected(R.id.spinnerWhatYouHave1))
        assertEquals(View.VISIBLE, activity.visibility(R.id.spinnerWhatYouHave2))

        activity.pick(R.id.spinnerWhatYouHave1, "unit")
        assertEquals("mcg", activity.selected(R.id.spinnerWhatYouHave1))
    }
}
