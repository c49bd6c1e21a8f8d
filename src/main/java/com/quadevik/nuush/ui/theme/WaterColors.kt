package com.quadevik.nuush.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fixed accent colours that do not change with the theme.
 */
object WaterColors {
    /**
     * These are not taken from MaterialTheme, so they stay the same in every scheme.
     */
    val deep = Color(0xFF1E88E5)
    val shallow = Color(0xFF4FC3F7)
    val foam = Color(0xFFB3E5FC)
    val success = Color(0xFF43A047)
    val gold = Color(0xFFFFB300)
}
