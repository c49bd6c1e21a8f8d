/*
 * Describes a beverage by hydration percentage, caffeine per 100 ml, sugar flag and display look.
 */
package com.quadevik.nuush.data.model

/**
 * Defaults give 100% hydration and no caffeine; isWater still needs a matching presetKey.
 */
data class Drink(
    val id: Long = 0,
    val presetKey: String? = null,
    val name: String? = null,
    val icon: String = "water_drop",
    val color: Int = 0xFF42A5F5.toInt(),
    val hydrationPct: Int = 100,
    val caffeinePer100ml: Double = 0.0,
    val sugary: Boolean = false,
    val sortOrder: Int = 0,
    val archived: Boolean = false,
) {
    /** True for the plain and sparkling water presets. */
    val isWater: Boolean get() = presetKey == "water" || presetKey == "sparkling_water"
}
