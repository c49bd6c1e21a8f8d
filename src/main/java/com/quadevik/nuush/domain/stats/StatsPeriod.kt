/*
 * An inclusive date window tagged with its PeriodType and checked on construction, with a derived
 * day count and list of days.
 */
package com.quadevik.nuush.domain.stats

import java.time.LocalDate

/**
 * A navigable time window. [start]/[end] are local dates, both inclusive.
 */
data class StatsPeriod(
    val type: PeriodType,
    val start: LocalDate,
    val end: LocalDate,
) {
    init {
        require(!end.isBefore(start)) { "end before start: $start..$end" }
    }

    /**
     * Epoch-day difference plus one, so a DAY period with start equal to end gives 1.
     */
    val lengthInDays: Int get() = (end.toEpochDay() - start.toEpochDay() + 1).toInt()

    val days: List<LocalDate> get() = (0 until lengthInDays).map { start.plusDays(it.toLong()) }

    fun contains(date: LocalDate): Boolean = !date.isBefore(start) && !date.isAfter(end)
}
