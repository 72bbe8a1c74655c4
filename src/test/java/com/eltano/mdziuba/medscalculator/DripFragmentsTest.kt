/*
 * Drives both infusion screens end to end: each test opens a screen from its navigation item,
 * picks spinner entries, types numbers, taps Calculate and reads the expression and result views.
 * The reverse screen's view ids end in 2, apart from its rate field and result views. An empty
 * required field must raise the warning and leave the result blank.
 */
package com.eltano.mdziuba.medscalculator

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DripFragmentsTest {

    @Test
    fun hoursFromFlowRate() {
        val activity = launch(R.id.navigation_reverse_drip)
        activity.pick(R.id.spinnerAmountUnit2, "L")
        activity.pick(R.id.spinnerDropRate2, "20")
        activity.type(R.id.volumeNumber2, "1")
        activity.type(R.id.dropsPerMinuteNumber, "20")
        activity.tap(R.id.calculateDripButton2)
        // 1 L is 1000 mL; 1000 mL x 20 drops/mL / 20 drops/min = 1000 min, and 1000 / 60 = 16.67
        // hours.
        assertEquals("(1 L x 1000 mL/L)\nx (20 drops/mL / 20 drops/min)\n/  60 min/hour =", activity.text(R.id.hoursExpression))
        assertEquals("16.67 hour", activity.text(R.id.hoursResult))

        activity.pick(R.id.spinnerAmountUnit2, "mL")
        // With "-" the typed rate is a pump rate in mL/hour: 30 mL / 60 mL/hour = 0.5 hour, which
        // is also shown as 30 minutes.
        activity.pick(R.id.spinnerDropRate2, "-")
        activity.type(R.id.volumeNumber2, "30")
        activity.type(R.id.dropsPerMinuteNumber, "60")
        activity.tap(R.id.calculateDripButton2)
        assertEquals("0.5 hour or \n30 min", activity.text(R.id.hoursResult))
    }

    @Test
    fun hoursFromFlowRateWarnsOnAnEmptyVolume() {
        val activity = launch(R.id.navigation_reverse_drip)
        // Only the rate is filled in, so the volume stays empty and the input is invalid.
        activity.type(R.id.dropsPerMinuteNumber, "100")
        activity.tap(R.id.calculateDripButton2)
        assertWarningUntilOk()
        assertEquals("", activity.text(R.id.hoursResult))
    }

    @Test
    fun flowRateFromVolume() {
        val activity = launch(R.id.navigation_drip)
        activity.pick(R.id.spinnerAmountUnit, "L")
        activity.pick(R.id.spinnerDropRate, "20")
        activity.type(R.id.volumeNumber, "1")
        activity.type(R.id.timeNumber, "8")
        activity.tap(R.id.calculateDripButton)
        assertEquals("1 L x 1000 mL/L\n/ (8 hour x 60 min/hour)\nx 20 drops/mL =", activity.text(R.id.dripExpression))
        // 1000 mL / 480 min x 20 drops/mL = 41.666…, rounded to 41.67 drops/min.
        assertEquals("41.67 drops/min", activity.text(R.id.dripResult))

        activity.pick(R.id.spinnerDropRate, "-")
        activity.pick(R.id.spinnerTimeUnit, "min")
        activity.type(R.id.volumeNumber, "0.5")
        activity.type(R.id.timeNumber, "30")
        activity.tap(R.id.calculateDripButton)
        // With "-" the result is in mL/hour: "L" is still picked from the first calculation, so
        // 0.5 L is 500 mL over 30 min, which is 1000 mL/hour.
        assertEquals("1000 mL/hour", activity.text(R.id.dripResult))
    }

    @Test
    fun flowRateFromVolumeWarnsOnAnEmptyTime() {
        val activity = launch(R.id.navigation_drip)
        // The time field is left empty.
        activity.type(R.id.volumeNumber, "500")
        activity.tap(R.id.calculateDripButton)
        assertWarningUntilOk()
        assertEquals("", activity.text(R.id.dripResult))
    }
}
