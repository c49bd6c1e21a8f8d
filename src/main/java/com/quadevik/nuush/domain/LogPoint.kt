package com.quadevik.nuush.domain

/** One logged entry, anchored to its minute within the logical day. */
data class LogPoint(
    val logicalMinute: Int,
    val drinkId: Long,
    val volumeMl: Int,
    val hydrationMl: Int,
    val caffeineMg: Double,
    val sugary: Boolean,
    val isWater: Boolean,
)
