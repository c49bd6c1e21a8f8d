package com.quadevik.nuush.feature.settings

/**
 * Picks which settings dialog is open. Private to this file.
 */
private enum class DisplayDialog { LANGUAGE, CALENDAR, DIGITS, UNITS, DAY_START }
