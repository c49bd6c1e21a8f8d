package com.quadevik.nuush.core.time

import java.time.LocalDate

/** Converts this Gregorian date to a Jalali date. */
fun LocalDate.toJalali(): JalaliDate = JalaliDate.from(this)
