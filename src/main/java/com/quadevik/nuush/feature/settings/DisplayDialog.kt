package com.quadevik.nuush.feature.settings

/**
 * Picks which settings dialog is open.
 */
internal enum class DisplayDialog { LANGUAGE, CALENDAR, DIGITS, UNITS, DAY_START }
