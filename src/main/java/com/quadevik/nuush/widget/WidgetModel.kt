/*
 * Holds already formatted text, ring progress, an optional default cup, the chip list and a colour
 * flag, all rendered by WidgetContent as-is.
 */
package com.quadevik.nuush.widget

data class WidgetModel(
    val progress: Float,
    val percentText: String,
    val amountText: String,
    val statusText: String,
    val goalMet: Boolean,
    val ringDescription: String,
    val openDescription: String,
    val defaultCup: WidgetCup?,
    val cups: List<WidgetCup>,
    val dynamicColor: Boolean,
) {
    companion object {
        const val MAX_CUPS = 3
    }
}
