package com.quadevik.nuush.core.time

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Maps timestamps to "logical" dates/times where the day starts at [dayStartMinute]
 * (minutes after midnight). With dayStartMinute=240 (04:00), an instant at 02:00
 * still belongs to the previous logical day. Clock and zone are injectable for tests.
 */
class DayClock(
    val dayStartMinute: Int = 4 * 60,
    zone: ZoneId? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    private val fixedZone: ZoneId? = zone

    // The start must fall within one day, 0..1439; 1440 or a negative value throws.
    init { require(dayStartMinute in 0..23 * 60 + 59) }

    // Without a fixed zone, the system default is re-read on each call.
    private val zone: ZoneId get() = fixedZone ?: ZoneId.systemDefault()

    /** Current wall-clock time in epoch millis (injectable for tests). */
    fun nowMillis(): Long = nowProvider()

    /** The logical date a given instant belongs to. */
    fun logicalDate(epochMillis: Long): LocalDate {
        // Shifting back by the day start moves early hours to the previous date: 02:00 minus 240
        // minutes is 22:00 the day before.
        val ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zone)
            .minusMinutes(dayStartMinute.toLong())
        return ldt.toLocalDate()
    }

    fun today(): LocalDate = logicalDate(nowProvider())

    /** Epoch millis of the start of a logical day, at [dayStartMinute] local time as in [logicalDate]. */
    fun startOf(date: LocalDate): Long =
        date.atStartOfDay().plusMinutes(dayStartMinute.toLong()).atZone(zone).toInstant().toEpochMilli()

    /** Epoch millis of the start of the next logical day (exclusive end). */
    fun endOf(date: LocalDate): Long = startOf(date.plusDays(1))

    /** Epoch-millis range covering logical days from..to inclusive, with an exclusive end. */
    fun rangeOf(from: LocalDate, to: LocalDate): LongRange =
        startOf(from) until endOf(to)

    /**
     * Minutes after midnight for an instant, for contiguous timelines.
     * Times before the logical-day start are shifted past 1440, so 02:00 can be 1560.
     */
    fun logicalMinute(epochMillis: Long): Int {
        val t = LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zone).toLocalTime()
        val minute = t.hour * 60 + t.minute
        // With start 240, 02:00 is 120, which is below the start, so it returns 1560.
        return if (minute < dayStartMinute) minute + 24 * 60 else minute
    }

    /** Combine a logical date with a time-of-day into an epoch timestamp. */
    fun timestampFor(date: LocalDate, time: LocalTime): Long {
        val minute = time.hour * 60 + time.minute
        // Times before the day start fall on the next calendar date, so logical day D at 02:00
        // becomes D+1 02:00. Only hour and minute are compared; seconds still reach the result.
        val actual = if (minute < dayStartMinute) date.plusDays(1) else date
        return actual.atTime(time).atZone(zone).toInstant().toEpochMilli()
    }

    fun localTime(epochMillis: Long): LocalTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zone).toLocalTime()

    fun localDateTime(epochMillis: Long): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zone)
}
