/*
 * Converts Jalali dates to and from Gregorian ones through the proleptic-Gregorian epoch-day
 * count. For one Jalali year, jalCal finds its Gregorian year, the March day on which it begins
 * and a leap indicator. toEpochDay adds a month-and-day offset to that March date, and
 * fromEpochDay measures a day's distance from it. Nothing is cached, so each conversion reruns
 * jalCal.
 */
package com.quadevik.nuush.core.time

import java.time.LocalDate
import java.util.Locale

/**
 * Minimal Jalali (Solar Hijri) date — no external library.
 * Conversion via the proleptic-Gregorian epoch-day, using a breaks-based
 * algorithm (supports Jalali years -61 up to but excluding 3178).
 */
data class JalaliDate(val year: Int, val month: Int, val day: Int) : Comparable<JalaliDate> {

    /**
     * Checking the day calls jalCal, so a year outside the supported range throws here.
     */
    init {
        require(month in 1..12) { "month out of range: $month" }
        require(day in 1..lengthOfMonth) { "day out of range: $year/$month/$day" }
    }

    val lengthOfMonth: Int get() = monthLength(year, month)
    val isLeapYear: Boolean get() = isLeap(year)

    fun toLocalDate(): LocalDate = LocalDate.ofEpochDay(toEpochDay())

    /** Proleptic-Gregorian epoch-day for this Jalali date. */
    fun toEpochDay(): Long {
        val cal = jalCal(year)
        val gregDay = LocalDate.of(cal.gy, 3, cal.march).toEpochDay()
        // Months 1–6 have 31 days and months 7–12 have 30. month / 7 is 0 before month 7 and 1
        // after it, and then one day is taken off for each earlier 30-day month. Month 8, day 1
        // gives 7*31 - 1 + 0 = 216.
        val offset = (month - 1) * 31L - (month / 7) * (month - 7) + day - 1
        return gregDay + offset
    }

    fun plusDays(days: Long): JalaliDate = fromEpochDay(toEpochDay() + days)

    fun plusMonths(months: Int): JalaliDate {
        // floorDiv and floorMod keep negative month counts correct. The day is clamped, so
        // 1402/06/31 plus one month gives 1402/07/30.
        val total = year * 12 + (month - 1) + months
        val newYear = Math.floorDiv(total, 12)
        val newMonth = Math.floorMod(total, 12) + 1
        val newDay = minOf(day, monthLength(newYear, newMonth))
        return JalaliDate(newYear, newMonth, newDay)
    }

    /**
     * copy reruns the init checks, so an invalid day throws.
     */
    fun withDay(newDay: Int): JalaliDate = copy(day = newDay)
    fun firstOfMonth(): JalaliDate = copy(day = 1)

    override fun compareTo(other: JalaliDate): Int = toEpochDay().compareTo(other.toEpochDay())

    override fun toString(): String = String.format(Locale.US, "%04d/%02d/%02d", year, month, day)

    companion object {
        fun from(date: LocalDate): JalaliDate = fromEpochDay(date.toEpochDay())

        fun fromEpochDay(epochDay: Long): JalaliDate {
            val greg = LocalDate.ofEpochDay(epochDay)
            // Jalali year greg.year - 621 starts in this Gregorian year's March, and days before
            // that date belong to the year before.
            val jy = greg.year - 621
            val cal = jalCal(jy)
            val marchEpoch = LocalDate.of(greg.year, 3, cal.march).toEpochDay()
            var jdn = (epochDay - marchEpoch).toInt()
            val m: Int
            val d: Int
            if (jdn >= 0) {
                // Offsets 0..185 fall in the six 31-day months.
                if (jdn <= 185) {
                    m = 1 + jdn / 31
                    d = jdn % 31 + 1
                    return JalaliDate(jy, m, d)
                } else {
                    jdn -= 186
                }
            } else {
                val prevJy = greg.year - 622
                // Moves the negative offset into the previous year's months 7–12, which span 179
                // days, or 180 when leap is 1. An offset of -1 gives month 12, day 29 or 30.
                jdn += 179 + (if (cal.leap == 1) 1 else 0)
                return JalaliDate(prevJy, 7 + jdn / 30, jdn % 30 + 1)
            }
            return JalaliDate(jy, 7 + jdn / 30, jdn % 30 + 1)
        }

        // A leap value of 0 marks a leap year, which gives month 12 thirty days.
        fun isLeap(year: Int): Boolean = jalCal(year).leap == 0

        fun monthLength(year: Int, month: Int): Int = when {
            month <= 6 -> 31
            month <= 11 -> 30
            else -> if (isLeap(year)) 30 else 29
        }

        // ---- breaks-based leap-year computation ----

        private class CalResult(val leap: Int, val gy: Int, val march: Int)

        private val BREAKS = intArrayOf(
            -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
            1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178
        )

        private fun jalCal(jy: Int): CalResult {
            require(jy >= BREAKS.first() && jy < BREAKS.last()) { "Jalali year out of range: $jy" }
            val gy = jy + 621
            var leapJ = -14
            var jp = BREAKS[0]
            var jump = 0
            var i = 1
            /**
             * Adds the leap days of every whole break interval before jy. On exit, jp is the start
             * of the interval holding jy and jump is its length.
             */
            while (i < BREAKS.size) {
                val jm = BREAKS[i]
                jump = jm - jp
                if (jy < jm) break
                leapJ += (jump / 33) * 8 + (jump % 33) / 4
                jp = jm
                i++
            }
            var n = jy - jp
            leapJ += (n / 33) * 8 + ((n % 33) + 3) / 4
            if (jump % 33 == 4 && (jump - n) == 4) leapJ++
            val leapG = gy / 4 - ((gy / 100 + 1) * 3) / 4 - 150
            val march = 20 + leapJ - leapG
            if (jump - n < 6) n = n - jump + ((jump + 4) / 33) * 33
            var leap = (((n + 1) % 33) - 1) % 4
            if (leap == -1) leap = 4
            return CalResult(leap, gy, march)
        }
    }
}

/** Converts this Gregorian date to a Jalali date. */
fun LocalDate.toJalali(): JalaliDate = JalaliDate.from(this)
