/*
 * Holds the statistics screen's state as one immutable value, whose defaults describe the moment
 * before any data arrives: loading is set, the period type is WEEK, period and today are null, and
 * every list or map is empty.
 */
package com.quadevik.nuush.feature.stats

import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.domain.DaySummary
import com.quadevik.nuush.domain.stats.ChartBucket
import com.quadevik.nuush.domain.stats.DrinkShare
import com.quadevik.nuush.domain.stats.Insights
import com.quadevik.nuush.domain.stats.PeriodType
import com.quadevik.nuush.domain.stats.StatsPeriod
import com.quadevik.nuush.domain.stats.Streaks
import java.time.LocalDate

/**
 * As a data class, changes go through copy(), which gives a new instance, and equality compares
 * every field; streaks defaults to Streaks(0, 0), not null like insights and period.
 */
data class StatsUiState(
    val loading: Boolean = true,
    val type: PeriodType = PeriodType.WEEK,
    val period: StatsPeriod? = null,
    val today: LocalDate? = null,
    val canGoNext: Boolean = false,
    val canGoPrevious: Boolean = false,
    val isCurrentPeriod: Boolean = true,
    val summaries: List<DaySummary> = emptyList(),
    val buckets: List<ChartBucket> = emptyList(),
    val shares: List<DrinkShare> = emptyList(),
    val goalLineMl: Int = 0,
    val insights: Insights? = null,
    val streaks: Streaks = Streaks(0, 0),
    val drinks: Map<Long, Drink> = emptyMap(),
    val dayStartMinute: Int = 240,
    val hasAnyLogs: Boolean = false,
)
