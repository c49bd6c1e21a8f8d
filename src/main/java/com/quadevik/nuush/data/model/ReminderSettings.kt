/*
 * Holds reminder preferences, disabled by default, with every weekday and category on; the default
 * custom times are 09:00, 11:00, 13:30, 16:00, 18:30 and 21:00.
 */
package com.quadevik.nuush.data.model

import java.time.DayOfWeek

data class ReminderSettings(
    val enabled: Boolean = false,
    val mode: ReminderMode = ReminderMode.INTERVAL,
    val intervalMinutes: Int = 90,
    // Minutes after midnight (540 = 09:00).
    val customTimes: List<Int> = listOf(540, 660, 810, 960, 1110, 1260),
    val weekdays: Set<DayOfWeek> = DayOfWeek.values().toSet(),
    val skipIfGoalReached: Boolean = true,
    val skipIfRecentMinutes: Int = 30,
    val pausedUntil: Long = 0,
    val categories: Set<MessageCategory> = MessageCategory.values().toSet()
)
