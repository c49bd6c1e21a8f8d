package com.quadevik.nuush.feature.history

/** Totals for a single drink. */
data class DrinkTotal(
    val drinkId: Long,
    val volumeMl: Int,
    val hydrationMl: Int,
    val count: Int,
)
