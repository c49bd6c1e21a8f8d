/*
 * Holds a fixed, ordered palette of twelve accent colours, each paired with the resource id of its
 * name. It exposes the first entry's colour as the default.
 */
package com.quadevik.nuush.feature.settings.components

import com.quadevik.nuush.R

/** Accent palette: ARGB colour + name string resource pairs. */
object SwatchPalette {
    /**
     * Both fields are plain Ints, so nothing stops a colour and a resource id from being swapped.
     */
    data class Swatch(val color: Int, val name: Int)

    /**
     * Each 0xFF… literal is a Long above Int.MAX_VALUE, so toInt() wraps it to a negative signed
     * ARGB Int. List order matters because default takes the first entry.
     */
    val swatches = listOf(
        Swatch(0xFF29B6F6.toInt(), R.string.set_color_sky),
        Swatch(0xFF1E88E5.toInt(), R.string.set_color_blue),
        Swatch(0xFF5C6BC0.toInt(), R.string.set_color_indigo),
        Swatch(0xFF4DD0E1.toInt(), R.string.set_color_aqua),
        Swatch(0xFF26A69A.toInt(), R.string.set_color_teal),
        Swatch(0xFF7CB342.toInt(), R.string.set_color_green),
        Swatch(0xFFFDD835.toInt(), R.string.set_color_yellow),
        Swatch(0xFFFFA726.toInt(), R.string.set_color_orange),
        Swatch(0xFFE53935.toInt(), R.string.set_color_red),
        Swatch(0xFFEC407A.toInt(), R.string.set_color_pink),
        Swatch(0xFFAB47BC.toInt(), R.string.set_color_purple),
        Swatch(0xFFB5651D.toInt(), R.string.set_color_brown),
    )

    /** The colour of the first palette swatch (sky). */
    val default: Int = swatches.first().color
}
