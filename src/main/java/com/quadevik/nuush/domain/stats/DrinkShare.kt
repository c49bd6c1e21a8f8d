package com.quadevik.nuush.domain.stats

/** One drink's share of a total volume. */
data class DrinkShare(
    val drinkId: Long,
    val ml: Int,
    val fraction: Float,
)
