package com.quadevik.nuush.feature.home

import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.data.repo.LogRepository
import java.time.LocalDate
import java.time.LocalTime

/**
 * The Home screen's log mutations: quick-log, edit, undo, and the helpers they rely on.
 *
 * [add]/[update] resolve a date + optional time-of-day into a real timestamp via the
 * repo's [com.quadevik.nuush.core.time.DayClock]; [timestampFor] keeps "now" as the exact instant when
 * the target date is today.
 */
class LogActions(private val repo: LogRepository) {
    /**
     * A null time means no time was picked; timestampFor then uses now for today and noon for
     * other days.
     */
    suspend fun add(
        date: LocalDate,
        drinkId: Long,
        volumeMl: Int,
        cupId: Long?,
        time: LocalTime?,
    ): DrinkLog = repo.addLog(drinkId, volumeMl, cupId, timestampFor(date, time))

    suspend fun update(log: DrinkLog, drinkId: Long, volumeMl: Int, time: LocalTime) {
        val clock = repo.clock()
        // The day is taken from the log's current timestamp, so an edit changes only the time of
        // day and never moves the log to another logical day.
        val date = clock.logicalDate(log.timestamp)
        // Clamp so a future-dated drink never lands in the log.
        val ts = clock.timestampFor(date, time).coerceAtMost(clock.nowMillis())
        repo.updateLog(log.copy(timestamp = ts, drinkId = drinkId, volumeMl = volumeMl))
    }

    /**
     * Returns the removed log so the caller can hand it back to restore for undo.
     */
    suspend fun delete(id: Long): DrinkLog? = repo.deleteLog(id)

    suspend fun restore(log: DrinkLog) {
        repo.restoreLog(log)
    }

    /**
     * A picked time later today is clamped to now, so it is recorded as the current instant.
     */
    private suspend fun timestampFor(date: LocalDate, time: LocalTime?): Long {
        val clock = repo.clock()
        val now = clock.nowMillis()
        val today = date == clock.today()
        val ts = when {
            // Picked a time: stamp that moment on the chosen day.
            time != null -> clock.timestampFor(date, time)
            // Quick log on today with no time: keep it at the exact right-now moment, not midnight.
            today -> now
            // Quick log on another day with no time: use that day's noon.
            else -> clock.timestampFor(date, LocalTime.NOON)
        }
        // Never record a future instant.
        return ts.coerceAtMost(now)
    }

    companion object {
        /**
         * Picks the drink a quick-log should apply: the one with [preferredId] if it is in [active],
         * else the "water" preset drink, else the first of [active], else null when [active] is empty.
         */
        fun resolveDrink(active: List<Drink>, preferredId: Long?): Drink? =
            active.firstOrNull { it.id == preferredId }
                ?: active.firstOrNull { it.presetKey == "water" }
                ?: active.firstOrNull()
    }
}
