package com.quadevik.nuush.feature.reminders

/**
 * Which time the reminder settings time dialog edits.
 */
internal enum class TimeTarget { WAKE, SLEEP, ADD_CUSTOM }
