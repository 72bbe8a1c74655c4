/*
 * Shared unit labels. The models compare their inputs to these labels with ==, so callers must
 * pass exactly these strings.
 */
package com.eltano.mdziuba.medscalculator.Constants

// an object (equivalent of Singleton) of Strings with various unit names
object Unit {
    val hour: String    = "hour"
    val min: String     = "min"

    val g: String       = "g"
    val mg: String      = "mg"
    val mcg: String     = "mcg"
    val ng: String      = "ng"
    val kg: String      = "kg"

    val L: String       = "L"
    val mL: String      = "mL"

    val unit: String    = "unit"
    val mSquared: String     = "m^2"

    val tablet: String  = "tablet"
    val vial: String    = "vial"

    val percent: String = "%"
    /**
     * Means no unit or no value, such as no second dose unit or no drop rate.
     */
    val blank: String   = "-"
}
