/*
 * Maps a reference date to the DAY, WEEK or MONTH period that contains it. Weeks begin on
 * weekStart, and months follow the configured calendar. previous and next step by moving to one
 * day outside the current period and calling periodOf again, so each step gives an aligned period
 * of the same type. Forward steps stop once a period reaches today.
 */
package com.quadevik.nuush.domain.stats

import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.core.time.JalaliDate
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.TemporalAdjusters

/**
 * Builds and steps [StatsPeriod]s in the app's calendar system, and decides
 * whether forward navigation is allowed.
 */
class PeriodNavigator(
    val weekStart: DayOfWeek,
    val calendar: CalendarSystem,
) {

    fun periodOf(type: PeriodType, reference: LocalDate): StatsPeriod = when (type) {
        PeriodType.DAY -> StatsPeriod(type, reference, reference)
        PeriodType.WEEK -> {
            // previousOrSame keeps the reference when it already falls on weekStart. For example,
            // with weekStart MONDAY, a Wednesday reference gives the Monday two days earlier, and
            // the week ends on the following Sunday.
            val start = reference.with(TemporalAdjusters.previousOrSame(weekStart))
            StatsPeriod(type, start, start.plusDays(6))
        }
        PeriodType.MONTH -> {
            val (start, end) = monthRange(reference)
            StatsPeriod(type, start, end)
        }
    }

    fun previous(period: StatsPeriod): StatsPeriod =
        periodOf(period.type, period.start.minusDays(1))

    /** Forward step, or null when the period does not end before [today]. */
    fun next(period: StatsPeriod, today: LocalDate): StatsPeriod? =
        if (hasNext(period, today)) periodOf(period.type, period.end.plusDays(1)) else null

    /**
     * The check is strictly before, so a period ending today has no next step, and next never
     * returns a period that starts after today.
     */
    fun hasNext(period: StatsPeriod, today: LocalDate): Boolean = period.end.isBefore(today)

    fun isCurrent(period: StatsPeriod, today: LocalDate): Boolean = period.contains(today)

    /** (month-start, month-end) in local dates for the month containing [date]. */
    fun monthRange(date: LocalDate): Pair<LocalDate, LocalDate> = when (calendar) {
        CalendarSystem.JALALI -> {
            val j = JalaliDate.from(date)
            val first = j.firstOfMonth()
            first.toLocalDate() to first.withDay(first.lengthOfMonth).toLocalDate()
        }
        CalendarSystem.GREGORIAN -> {
            val ym = YearMonth.from(date)
            ym.atDay(1) to ym.atEndOfMonth()
        }
        CalendarSystem.HIJRI -> {
            val h = HijrahDate.from(date)
            // Day-of-month is set to 1 and to lengthOfMonth in the Hijrah chronology, then both
            // dates are converted back to LocalDate.
            val first = h.with(ChronoField.DAY_OF_MONTH, 1)
            val last = h.with(ChronoField.DAY_OF_MONTH, h.lengthOfMonth().toLong())
            LocalDate.from(first) to LocalDate.from(last)
        }
    }
}
