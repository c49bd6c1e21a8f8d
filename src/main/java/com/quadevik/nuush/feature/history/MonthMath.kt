package com.quadevik.nuush.feature.history

import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.core.time.JalaliDate
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField

/**
 * Calendar month arithmetic for the History grid, per the active [CalendarSystem].
 * Gregorian and Jalali months map onto their calendar months; a Hijri month is a month of
 * [HijrahDate]'s lunar calendar.
 */
object MonthMath {

    fun startOfMonth(date: LocalDate, calendar: CalendarSystem): LocalDate = when (calendar) {
        CalendarSystem.GREGORIAN -> date.withDayOfMonth(1)
        // Steps back (day-of-month − 1) days to keep a LocalDate, e.g. Hijri day 12 means 11 days
        // back. HijrahDate.from throws for dates outside its supported range.
        CalendarSystem.HIJRI -> date.minusDays(
            HijrahDate.from(date).get(ChronoField.DAY_OF_MONTH).toLong() - 1L,
        )
        CalendarSystem.JALALI -> JalaliDate.from(date).firstOfMonth().toLocalDate()
    }

    fun lengthOfMonth(start: LocalDate, calendar: CalendarSystem): Int = when (calendar) {
        CalendarSystem.GREGORIAN -> start.lengthOfMonth()
        CalendarSystem.HIJRI -> HijrahDate.from(start).lengthOfMonth()
        CalendarSystem.JALALI -> JalaliDate.from(start).lengthOfMonth
    }

    /**
     * [start] must be the month's first day; from a later day the result runs past the month's
     * end.
     */
    fun endOfMonth(start: LocalDate, calendar: CalendarSystem): LocalDate =
        start.plusDays(lengthOfMonth(start, calendar) - 1L)

    /** The first day of the calendar month immediately after the month containing [start].
     *  [start] itself is snapped to its month's first day first, so it need not already be
     *  a month boundary. */
    fun nextMonth(start: LocalDate, calendar: CalendarSystem): LocalDate {
        val first = startOfMonth(start, calendar)
        // Adding the month's length to its first day lands on the next month's first day, e.g. a
        // 29-day month moves 29 days on.
        return first.plusDays(lengthOfMonth(first, calendar).toLong())
    }

    /** The calendar month immediately before the month containing [start]. */
    fun previousMonth(start: LocalDate, calendar: CalendarSystem): LocalDate =
        startOfMonth(startOfMonth(start, calendar).minusDays(1), calendar)

    /** Day-of-week headers in display order, starting at [weekStart] and wrapping. */
    fun weekdays(weekStart: DayOfWeek): List<DayOfWeek> =
        List(7) { weekStart.plus(it.toLong()) }

    /**
     * The month's days laid out as week rows: leading nulls pad the first row up to
     * [weekStart], and trailing nulls pad to a full final row, so the result is a
     * multiple of 7.
     */
    fun grid(start: LocalDate, calendar: CalendarSystem, weekStart: DayOfWeek): List<LocalDate?> {
        val first = startOfMonth(start, calendar)
        val daysInMonth = lengthOfMonth(first, calendar)
        // Day-of-week distance from weekStart to the 1st, floored to 0..6 (a weekStart
        // ahead of the 1st's weekday must wrap backward, not produce a negative modulo).
        val leading = Math.floorMod(first.dayOfWeek.value - weekStart.value, 7)
        // 42 is six full weeks, the most a month can fill: 6 leading + 31 days = 37, padded to 42.
        val cells = ArrayList<LocalDate?>(42)
        repeat(leading) { cells.add(null) }
        for (i in 0 until daysInMonth) cells.add(first.plusDays(i.toLong()))
        while (cells.size % 7 != 0) cells.add(null)
        return cells
    }
}
