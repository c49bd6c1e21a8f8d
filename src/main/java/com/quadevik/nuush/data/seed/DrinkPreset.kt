package com.quadevik.nuush.data.seed

/**
 * Preset drink. [icon] stores an icon key (not an emoji). [color] is an ARGB
 * color value. [hydrationPct] is the default hydration percent.
 * [caffeinePer100ml] is the caffeine amount per 100 ml.
 */
data class DrinkPreset(
    val key: String,
    val icon: String,
    val color: Long,
    val hydrationPct: Int,
    val caffeinePer100ml: Double,
    val sugary: Boolean,
)
