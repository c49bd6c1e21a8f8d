package com.quadevik.nuush.domain.reminder

import com.quadevik.nuush.data.model.ReminderMode
import com.quadevik.nuush.data.model.ReminderSettings
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Reminder scheduling rules as pure functions of (nowEpochMillis, settings, zone).
 *
 * Interval slots start AT wake, step by the interval, and the last slot is
 * AT sleep (inclusive), except for a full-day window.
 */
object ReminderPlanner {

    /** Number of days scanned ahead of today when searching for the next slot. */
    const val SEARCH_DAYS = 8L

    private const val MIN_INTERVAL = 15
    private const val DAY_MINUTES = 1440

    // ---- firing predicate ----------------------------------------------------

    /**
     * The first gate that vetoes a reminder at [nowMillis], or null when it
     * should notify. [shouldNotify] is `== null` over this.
     */
    fun skipReason(
        nowMillis: Long,
        settings: ReminderSettings,
        goalReachedToday: Boolean,
        lastLogMillis: Long?,
    ): SkipReason? {
        if (!settings.enabled) return SkipReason.DISABLED
        // At exactly pausedUntil the pause has ended.
        if (settings.pausedUntil > nowMillis) return SkipReason.PAUSED
        if (settings.skipIfGoalReached && goalReachedToday) return SkipReason.GOAL_REACHED
        val recent = settings.skipIfRecentMinutes
        if (
            recent > 0 &&
            lastLogMillis != null &&
            lastLogMillis <= nowMillis &&
            nowMillis - lastLogMillis < recent * 60_000L
        ) {
            return SkipReason.DRANK_RECENTLY
        }
        return null
    }

    /** True when a reminder due at [nowMillis] should notify — no gate vetoed. */
    fun shouldNotify(
        nowMillis: Long,
        settings: ReminderSettings,
        goalReachedToday: Boolean,
        lastLogMillis: Long?,
    ): Boolean = skipReason(nowMillis, settings, goalReachedToday, lastLogMillis) == null

    // ---- next fire -----------------------------------------------------------

    /**
     * Earliest slot strictly after [nowMillis] that is at/after
     * [ReminderSettings.pausedUntil], scanning from yesterday up to
     * [SEARCH_DAYS] days ahead. Null when reminders are off or no weekday is
     * selected.
     */
    fun nextFireTime(
        nowMillis: Long,
        settings: ReminderSettings,
        wakeMinute: Int,
        sleepMinute: Int,
        zone: ZoneId,
    ): Long? {
        if (!settings.enabled || settings.weekdays.isEmpty()) return null

        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        var earliest: Long? = null

        var day = today.minusDays(1) // yesterday's slots may run past midnight into today
        val lastDay = today.plusDays(SEARCH_DAYS)
        while (!day.isAfter(lastDay)) {
            if (day.dayOfWeek in settings.weekdays) {
                for (m in slotMinutes(settings, wakeMinute, sleepMinute)) {
                    val t = millisAt(day, m, zone)
                    // Strictly after now, so a reminder handled at its own slot is not rescheduled
                    // to the same instant.
                    if (t > nowMillis && t >= settings.pausedUntil && (earliest == null || t < earliest)) {
                        earliest = t
                    }
                }
            }
            // Days are walked ascending, so the current day's slots are fully
            // evaluated by the time we step past it — an in-day match is optimal.
            if (earliest != null && day.isAfter(today)) break
            day = day.plusDays(1)
        }
        return earliest
    }

    /** Slot minutes for the day, ascending; interval slots may run past 1440 into the next day. */
    fun slotMinutes(
        settings: ReminderSettings,
        wakeMinute: Int,
        sleepMinute: Int,
    ): List<Int> = when (settings.mode) {
        // Times are wrapped into 0..1439 (-30 becomes 1410) before duplicates are dropped.
        ReminderMode.CUSTOM_TIMES -> settings.customTimes
            .map { Math.floorMod(it, DAY_MINUTES) }
            .distinct()
            .sorted()

        ReminderMode.INTERVAL -> {
            val start = Math.floorMod(wakeMinute, DAY_MINUTES)
            var end = Math.floorMod(sleepMinute, DAY_MINUTES)
            // start == end: a full 24h window; the slot at sleep is then excluded.
            val isFullDay = end == start
            // Overnight window: wake 1320 and sleep 360 give end 1800, and minutes past 1440 land
            // on the next date in millisAt.
            if (end <= start) end += DAY_MINUTES
            // The lower bound keeps the step positive, so a zero or negative interval cannot loop
            // forever.
            val step = settings.intervalMinutes.coerceIn(MIN_INTERVAL, DAY_MINUTES)
            val out = ArrayList<Int>()
            var t = start
            // Sleep is an inclusive last slot; a full-day window stops short of end so wake is not
            // repeated. With wake 420, sleep 1380 and step 120, slots run 420..1380; with wake =
            // sleep = 480 and step 60, they run 480..1860, 24 slots.
            while (if (isFullDay) t < end else t <= end) {
                out.add(t)
                t += step
            }
            out
        }
    }

    /** wall-clock (date + minute) at the zone's current rules → epoch millis. */
    fun millisAt(day: LocalDate, minute: Int, zone: ZoneId): Long =
        day.atStartOfDay().plusMinutes(minute.toLong()).atZone(zone).toInstant().toEpochMilli()
}
