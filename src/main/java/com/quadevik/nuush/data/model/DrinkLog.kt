/*
 * Holds one logged drink with its volume, the hydration it counts for, its caffeine and a sugar
 * flag.
 */
package com.quadevik.nuush.data.model

data class DrinkLog(
    val id: Long = 0,
    val timestamp: Long,
    val drinkId: Long,
    val cupId: Long? = null,
    val volumeMl: Int,
    val hydrationMl: Int,
    val caffeineMg: Double = 0.0,
    val sugary: Boolean = false
)
