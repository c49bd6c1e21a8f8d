package com.quadevik.nuush.domain.stats

import java.time.LocalDate

/** Summary figures for one stats period. */
data class Insights(
    val daysCounted: Int,
    val totalVolumeMl: Int,
    val totalHydrationMl: Int,
    val dailyAverageMl: Int,
    val goalHitDays: Int,
    val goalRateDays: Int,
    val goalHitRate: Float?,
    val bestDay: LocalDate?,
    val bestDayMl: Int,
    val avgCaffeineMg: Double,
    val totalCaffeineMg: Double,
    val mostActiveHour: Int?,
    val logCount: Int,
) {
    /** True when the period has at least one log. */
    val hasData: Boolean get() = logCount > 0
}
