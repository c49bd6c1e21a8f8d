package com.quadevik.nuush.data.seed

/**
 * Preset cup. [icon] stores an icon key. [volumeMl] is the volume preset.
 */
data class CupPreset(
    val key: String,
    val icon: String,
    val color: Long,
    val volumeMl: Int,
    val defaultDrinkKey: String,
)
