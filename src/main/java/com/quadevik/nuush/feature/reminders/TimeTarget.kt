package com.quadevik.nuush.feature.reminders

/**
 * Private to this file; no other file can refer to these targets.
 */
private enum class TimeTarget { WAKE, SLEEP, ADD_CUSTOM }
