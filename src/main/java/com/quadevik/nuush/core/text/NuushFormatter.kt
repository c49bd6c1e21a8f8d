package com.quadevik.nuush.core.text

import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.core.time.JalaliDate
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Context-free display formatting for numbers, volumes, times and dates in the app's language,
 * digit mode, calendar and volume unit. Every string goes through [Digits.localize], so digits
 * follow [language] and [digits]. A null calendar resolves to the language's default calendar.
 *
 * Unit, month and weekday names for fa, en and ar are held here, since no Context is at hand.
 */
class NuushFormatter(
    val language: AppLanguage,
    val digits: DigitMode = DigitMode.LOCALIZED,
    calendar: CalendarSystem? = null,
    val unit: VolumeUnit = VolumeUnit.ML,
) {
    val calendar: CalendarSystem = calendar ?: defaultCalendar(language)

    /** First day of the week: Saturday for the Jalali and Hijri calendars, Monday for Gregorian. */
    val weekStart: DayOfWeek
        get() = if (calendar == CalendarSystem.GREGORIAN) DayOfWeek.MONDAY else DayOfWeek.SATURDAY

    companion object {
        const val ML_PER_FL_OZ = 29.5735

        fun defaultCalendar(language: AppLanguage): CalendarSystem = when (language) {
            AppLanguage.FA -> CalendarSystem.JALALI
            AppLanguage.AR -> CalendarSystem.HIJRI
            AppLanguage.EN -> CalendarSystem.GREGORIAN
        }

        private val JALALI_MONTHS = mapOf(
            AppLanguage.FA to listOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
                "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"),
            AppLanguage.EN to listOf("Farvardin", "Ordibehesht", "Khordad", "Tir", "Mordad", "Shahrivar",
                "Mehr", "Aban", "Azar", "Dey", "Bahman", "Esfand"),
            AppLanguage.AR to listOf("فروردين", "أرديبهشت", "خرداد", "تير", "مرداد", "شهريور",
                "مهر", "آبان", "آذر", "دي", "بهمن", "إسفند"),
        )
        private val GREGORIAN_MONTHS = mapOf(
            AppLanguage.FA to listOf("ژانویه", "فوریه", "مارس", "آوریل", "مه", "ژوئن",
                "ژوئیه", "اوت", "سپتامبر", "اکتبر", "نوامبر", "دسامبر"),
            AppLanguage.EN to listOf("January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December"),
            AppLanguage.AR to listOf("يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
                "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"),
        )
        private val HIJRI_MONTHS = mapOf(
            AppLanguage.FA to listOf("محرم", "صفر", "ربیع‌الاول", "ربیع‌الثانی", "جمادی‌الاول", "جمادی‌الثانی",
                "رجب", "شعبان", "رمضان", "شوال", "ذی‌القعده", "ذی‌الحجه"),
            AppLanguage.EN to listOf("Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani", "Jumada al-Ula",
                "Jumada al-Akhirah", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah"),
            AppLanguage.AR to listOf("محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
                "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"),
        )

        /** Monday first, in DayOfWeek order. */
        private val WEEKDAYS = mapOf(
            AppLanguage.FA to listOf("دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه", "یکشنبه"),
            AppLanguage.EN to listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"),
            AppLanguage.AR to listOf("الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت", "الأحد"),
        )
        private val WEEKDAYS_SHORT = mapOf(
            AppLanguage.FA to listOf("د", "س", "چ", "پ", "ج", "ش", "ی"),
            AppLanguage.EN to listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"),
            AppLanguage.AR to listOf("ن", "ث", "ر", "خ", "ج", "س", "ح"),
        )
    }

    /** Year, month (1..12) and day of [date] in [calendar]. */
    private fun parts(date: LocalDate, calendar: CalendarSystem): Triple<Int, Int, Int> = when (calendar) {
        CalendarSystem.GREGORIAN -> Triple(date.year, date.monthValue, date.dayOfMonth)
        CalendarSystem.JALALI -> JalaliDate.from(date).let { Triple(it.year, it.month, it.day) }
        CalendarSystem.HIJRI -> HijrahDate.from(date).let {
            Triple(it.get(ChronoField.YEAR), it.get(ChronoField.MONTH_OF_YEAR), it.get(ChronoField.DAY_OF_MONTH))
        }
    }

    private fun monthName(calendar: CalendarSystem, month: Int): String = when (calendar) {
        CalendarSystem.GREGORIAN -> GREGORIAN_MONTHS
        CalendarSystem.JALALI -> JALALI_MONTHS
        CalendarSystem.HIJRI -> HIJRI_MONTHS
    }.getValue(language)[month - 1]

    private fun loc(text: String): String = Digits.localize(text, language, digits)

    private val latin: Boolean get() = digits == DigitMode.LATIN || language == AppLanguage.EN

    // ---------------- Numbers ----------------

    /** A plain integer without grouping, e.g. 1405. */
    fun number(n: Int): String = loc(n.toString())

    /** An integer with thousands separators, e.g. 12,500. */
    fun grouped(n: Int): String {
        val sep = if (latin) "," else "\u066C"
        val s = kotlin.math.abs(n.toLong()).toString().reversed().chunked(3).joinToString(sep).reversed()
        return loc(if (n < 0) "-$s" else s)
    }

    /**
     * [value] with at most [maxFractionDigits] fraction digits and no trailing zeros. The result
     * parses back with [Digits.parseDouble].
     */
    fun decimal(value: Double, maxFractionDigits: Int): String {
        val text = BigDecimal.valueOf(value).setScale(maxFractionDigits, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString()
        return loc(text)
    }

    /** [fraction] × 100, rounded, with a percent sign. */
    fun percent(fraction: Float): String {
        val n = loc((fraction * 100).roundToInt().toString())
        return if (language == AppLanguage.EN) "$n%" else "$n\u066A"
    }

    // ---------------- Volume ----------------

    fun toUnit(ml: Int): Double = when (unit) {
        VolumeUnit.ML -> ml.toDouble()
        VolumeUnit.FL_OZ -> ml / ML_PER_FL_OZ
    }

    fun fromUnit(value: Double): Int = when (unit) {
        VolumeUnit.ML -> value.roundToInt()
        VolumeUnit.FL_OZ -> (value * ML_PER_FL_OZ).roundToInt()
    }

    fun unitLabel(): String = when (unit) {
        VolumeUnit.ML -> when (language) {
            AppLanguage.FA -> "میلی‌لیتر"
            AppLanguage.EN -> "ml"
            AppLanguage.AR -> "مل"
        }
        VolumeUnit.FL_OZ -> when (language) {
            AppLanguage.FA -> "اونس"
            AppLanguage.EN -> "fl oz"
            AppLanguage.AR -> "أونصة"
        }
    }

    /** The amount in the current unit, number only: whole ml, or fl oz to one decimal. */
    fun volumeNumber(ml: Int): String = when (unit) {
        VolumeUnit.ML -> number(ml)
        VolumeUnit.FL_OZ -> decimal(toUnit(ml), 1)
    }

    /** The amount with its unit label, e.g. "250 ml". */
    fun volume(ml: Int): String = volumeNumber(ml) + " " + unitLabel()

    /** A short form: litres to one decimal ("1.5 L"), or whole fl oz. */
    fun volumeCompact(ml: Int): String = when (unit) {
        VolumeUnit.ML -> decimal(ml / 1000.0, 1) + " " + when (language) {
            AppLanguage.FA -> "لیتر"
            AppLanguage.EN -> "L"
            AppLanguage.AR -> "لتر"
        }
        VolumeUnit.FL_OZ -> number(toUnit(ml).roundToInt()) + " " + unitLabel()
    }

    // ---------------- Caffeine ----------------

    fun caffeine(mg: Double): String = decimal(mg, 1) + " " + mgLabel()

    fun caffeine(mg: Int): String = number(mg) + " " + mgLabel()

    private fun mgLabel(): String = when (language) {
        AppLanguage.FA -> "میلی‌گرم"
        AppLanguage.EN -> "mg"
        AppLanguage.AR -> "ملغ"
    }

    // ---------------- Time ----------------

    /** 24-hour "HH:mm". */
    fun time(t: LocalTime): String = loc(String.format(Locale.ROOT, "%02d:%02d", t.hour, t.minute))

    /** Minutes after midnight as "HH:mm"; values outside a day wrap around. */
    fun minuteOfDay(minute: Int): String {
        val m = Math.floorMod(minute, 24 * 60)
        return loc(String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60))
    }

    // ---------------- Dates ----------------

    /** Day, month name and year, e.g. "25 آذر 1405" or "December 16, 2026". */
    fun dateLong(date: LocalDate, calendar: CalendarSystem = this.calendar): String {
        val (y, m, d) = parts(date, calendar)
        val month = monthName(calendar, m)
        return loc(if (language == AppLanguage.EN) "$month $d, $y" else "$d $month $y")
    }

    /** [dateLong] with the weekday in front. */
    fun dateFull(date: LocalDate): String {
        val sep = if (language == AppLanguage.AR) "، " else if (language == AppLanguage.EN) ", " else " "
        return weekdayName(date.dayOfWeek) + sep + dateLong(date)
    }

    /** Day and month name, without the year. */
    fun dayMonth(date: LocalDate): String {
        val (_, m, d) = parts(date, calendar)
        val month = monthName(calendar, m)
        return loc(if (language == AppLanguage.EN) "$month $d" else "$d $month")
    }

    /** Month name and year of the month starting at [firstOfMonth]. */
    fun monthYear(firstOfMonth: LocalDate): String {
        val (y, m, _) = parts(firstOfMonth, calendar)
        return loc(monthName(calendar, m) + " " + y)
    }

    /** The day number of [date] in the active calendar. */
    fun dayOfMonth(date: LocalDate): Int = parts(date, calendar).third

    fun weekdayName(d: DayOfWeek): String = WEEKDAYS.getValue(language)[d.value - 1]

    fun weekdayShort(d: DayOfWeek): String = WEEKDAYS_SHORT.getValue(language)[d.value - 1]
}
