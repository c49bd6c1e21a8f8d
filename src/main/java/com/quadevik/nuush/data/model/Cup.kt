/*
 * Describes a drinking cup by volume, look and optional default drink; new cups hold 250 ml.
 */
package com.quadevik.nuush.data.model

data class Cup(
    val id: Long = 0,
    val presetKey: String? = null,
    val name: String? = null,
    val volumeMl: Int = 250,
    val icon: String = "glass",
    val color: Int = 0xFF42A5F5.toInt(),
    val defaultDrinkId: Long? = null,
    val sortOrder: Int = 0,
    val archived: Boolean = false,
)
