package com.quadevik.nuush.data.repo

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.db.NuushDatabase
import com.quadevik.nuush.data.db.bool
import com.quadevik.nuush.data.db.double_
import com.quadevik.nuush.data.db.int_
import com.quadevik.nuush.data.db.long_
import com.quadevik.nuush.data.db.longOrNull
import com.quadevik.nuush.data.db.queryLong
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.DayGoal
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.domain.DaySummary
import com.quadevik.nuush.domain.LogPoint
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/** Drink log CRUD plus per-day goals, on raw SQL. */
class LogRepository(
    internal val db: NuushDatabase,
    private val settingsRepository: SettingsRepository,
    private val drinkRepository: DrinkRepository,
    val changeListeners: LogChangeListeners,
) {
    /** Day clock, re-emitted only when the configured day start minute changes. */
    val clockFlow: Flow<DayClock> =
        settingsRepository.settings.map { it.dayStartMinute }.distinctUntilChanged()
            .map { DayClock(it) }

    /** The current day boundary, built from the current settings. */
    suspend fun clock(): DayClock =
        DayClock(settingsRepository.current().dayStartMinute)

    /** Logs for a range of logical days, newest first. The range is re-derived from
     *  the wall clock whenever the boundary moves. */
    fun observeLogs(from: LocalDate, to: LocalDate): Flow<List<DrinkLog>> =
        clockFlow.flatMapLatest { clock ->
            val r = clock.rangeOf(from, to)
            // queryLogs takes a half-open window [start, end), so the range's inclusive last value
            // is moved up by one to keep logs stamped exactly at that last millisecond.
            db.observe("logs") { queryLogs(it, r.first, r.last + 1) }
        }

    /** Logs for a single logical day, newest first. */
    fun observeDay(date: LocalDate): Flow<List<DrinkLog>> = observeLogs(date, date)

    /** One-shot fetch for a range of logical days, newest first. */
    suspend fun getLogs(from: LocalDate, to: LocalDate): List<DrinkLog> {
        val r = clock().rangeOf(from, to)
        // Same inclusive-to-exclusive shift as in observeLogs.
        return db.read { queryLogs(it, r.first, r.last + 1) }
    }

    /** Every log, oldest first. */
    suspend fun getAllLogs(): List<DrinkLog> = db.read { d ->
        d.rawQuery("SELECT * FROM logs ORDER BY timestamp", emptyArray()).use { cursor ->
            val logs = ArrayList<DrinkLog>(cursor.count)
            while (cursor.moveToNext()) logs.add(mapLog(cursor))
            logs
        }
    }

    /** Most recent log regardless of day. */
    fun observeLastLog(): Flow<DrinkLog?> = db.observe("logs") { d ->
        d.rawQuery("SELECT * FROM logs ORDER BY timestamp DESC LIMIT 1", emptyArray()).use { cursor ->
            val logs = ArrayList<DrinkLog>(cursor.count)
            while (cursor.moveToNext()) logs.add(mapLog(cursor))
            logs
        }.firstOrNull()
    }

    /** Most recent log regardless of day. */
    suspend fun lastLog(): DrinkLog? = db.read { d ->
        d.rawQuery("SELECT * FROM logs ORDER BY timestamp DESC LIMIT 1", emptyArray()).use { cursor ->
            val logs = ArrayList<DrinkLog>(cursor.count)
            while (cursor.moveToNext()) logs.add(mapLog(cursor))
            logs
        }.firstOrNull()
    }

    /** Logical date of the earliest log, or null when there are no logs. */
    suspend fun firstLogDate(): LocalDate? {
        // MIN over an empty table gives NULL, which becomes the null return here.
        val ts = db.read { it.queryLong("SELECT MIN(timestamp) FROM logs") } ?: return null
        return clock().logicalDate(ts)
    }

    /** Logical date of the earliest log, or null when there are no logs. */
    fun observeFirstLogDate(): Flow<LocalDate?> =
        clockFlow.flatMapLatest { clock ->
            db.observe("logs") { it.queryLong("SELECT MIN(timestamp) FROM logs") }
                .map { ts -> ts?.let(clock::logicalDate) }
        }

    /** Persisted goal for a day, falling back to the current global target (not stored). */
    fun observeDayGoal(date: LocalDate): Flow<DayGoal> =
        settingsRepository.settings.map { it.goalMl }.distinctUntilChanged()
            .flatMapLatest { goalMl ->
                db.observe("day_goals") { d ->
                    queryDayGoal(d, date.toEpochDay())
                        ?: DayGoal(date.toEpochDay(), goalMl)
                }
            }

    /** Persisted goal for a day, falling back to the current global target (not stored). */
    suspend fun dayGoal(date: LocalDate): DayGoal {
        val goalMl = settingsRepository.current().goalMl
        return db.read { queryDayGoal(it, date.toEpochDay()) }
            ?: DayGoal(date.toEpochDay(), goalMl)
    }

    /** Sets the hot-day and workout boosts of [date]'s goal. The goal already stored
     *  for the day is kept; without one, the current global target is stored. */
    suspend fun setBoosts(date: LocalDate, hot: Boolean, workout: Boolean) {
        val goalMl = settingsRepository.current().goalMl
        db.write("day_goals") { d ->
            val existing = queryDayGoal(d, date.toEpochDay())
                ?: DayGoal(date.toEpochDay(), goalMl)
            // Copying the existing row keeps its goalMl; only the two boosts change.
            upsertDayGoal(d, existing.copy(hotBoost = hot, workoutBoost = workout))
        }
        changeListeners.dispatch()
    }

    /** Mid-day goal change: sets today's goal to [newGoalMl], keeping today's boosts,
     *  and creates the row if none exists yet. */
    suspend fun applyGoalToToday(newGoalMl: Int) {
        val today = clock().today()
        db.write("day_goals") { d ->
            val existing = queryDayGoal(d, today.toEpochDay())
                ?: DayGoal(today.toEpochDay(), newGoalMl)
            // Copying the existing row keeps the boosts; only goalMl changes.
            upsertDayGoal(d, existing.copy(goalMl = newGoalMl))
        }
        changeListeners.dispatch()
    }

    /** One DaySummary per logical day in range, oldest first, derived from one
     *  range fetch plus one batched goals fetch. Everything is bucketed by the
     *  configured day boundary. */
    fun observeDaySummaries(from: LocalDate, to: LocalDate): Flow<List<DaySummary>> =
        combineSettingsAndClock().flatMapLatest { (settings, clock) ->
            db.observe("logs", "day_goals", "drinks") { buildSummaries(it, settings, clock, from, to) }
        }

    /** One-shot summaries. */
    suspend fun getDaySummaries(from: LocalDate, to: LocalDate): List<DaySummary> {
        val settings = settingsRepository.current()
        val clock = DayClock(settings.dayStartMinute)
        return db.read { buildSummaries(it, settings, clock, from, to) }
    }

    /** Settings paired with the day clock they imply. */
    private fun combineSettingsAndClock(): Flow<Pair<AppSettings, DayClock>> =
        settingsRepository.settings.map { it to it.dayStartMinute }.distinctUntilChanged()
            .map { (settings, dayStartMinute) -> settings to DayClock(dayStartMinute) }

    internal fun buildSummaries(
        d: SQLiteDatabase,
        settings: AppSettings,
        clock: DayClock,
        from: LocalDate,
        to: LocalDate,
    ): List<DaySummary> {
        // A reversed range yields no days instead of an empty loop over a bad window.
        if (to.isBefore(from)) return emptyList()

        val r = clock.rangeOf(from, to)
        // queryLogs returns newest first; re-sorting oldest first makes each day's points come out
        // in time order, because groupBy keeps the order of its input.
        val allLogs = queryLogs(d, r.first, r.last + 1).sortedBy { it.timestamp }

        // Only drinks with these two preset keys count as water; every other drink, custom ones
        // included, gets water = false.
        val waterDrinkIds = d.rawQuery(
            "SELECT id FROM drinks WHERE preset_key IN ('water','sparkling_water')",
            emptyArray(),
        ).use { cursor ->
            val ids = ArrayList<Long>(cursor.count)
            while (cursor.moveToNext()) ids.add(cursor.getLong(0))
            ids
        }.toSet()

        // Goals are keyed by the epoch day of the logical date. BETWEEN is inclusive at both ends,
        // matching the from..to loop.
        val goals = d.rawQuery(
            "SELECT * FROM day_goals WHERE epoch_day BETWEEN ? AND ?",
            arrayOf(from.toEpochDay().toString(), to.toEpochDay().toString()),
        ).use { cursor ->
            val rows = ArrayList<DayGoal>(cursor.count)
            while (cursor.moveToNext()) rows.add(mapDayGoal(cursor))
            rows
        }
        val dayGoalMap = goals.associateBy { it.epochDay }

        val logsByDay = allLogs.groupBy { clock.logicalDate(it.timestamp) }

        val summaries = mutableListOf<DaySummary>()
        var date = from
        while (!date.isAfter(to)) {
            // Days without a stored row use the current global target, so their goal moves
            // whenever the setting does.
            val goalMl = dayGoalMap[date.toEpochDay()]?.effectiveGoalMl ?: settings.goalMl
            val points = logsByDay[date].orEmpty().map { log ->
                LogPoint(
                    logicalMinute = clock.logicalMinute(log.timestamp),
                    drinkId = log.drinkId,
                    volumeMl = log.volumeMl,
                    hydrationMl = log.hydrationMl,
                    caffeineMg = log.caffeineMg,
                    sugary = log.sugary,
                    isWater = log.drinkId in waterDrinkIds,
                )
            }
            summaries.add(DaySummary(date, goalMl, points))
            date = date.plusDays(1)
        }
        return summaries
    }

    /** Insert a new log entry with a snapshot of hydration/caffeine/sugary status.
     *  Also stores the goal row for the log's logical day if it doesn't exist yet. */
    suspend fun addLog(
        drinkId: Long,
        volumeMl: Int,
        cupId: Long? = null,
        timestamp: Long = System.currentTimeMillis(),
    ): DrinkLog {
        val settings = settingsRepository.current()
        // hydrationMl = volumeMl is only a placeholder; computeSnapshot overwrites it.
        val snapshot = computeSnapshot(DrinkLog(drinkId = drinkId, cupId = cupId, timestamp = timestamp, volumeMl = volumeMl, hydrationMl = volumeMl), settings)
        // The logical date comes from the timestamp, not from today, so a back-dated log stores
        // its goal row on its own day.
        val date = DayClock(settings.dayStartMinute).logicalDate(timestamp)
        val id = db.write("logs", "day_goals") { d ->
            if (queryDayGoal(d, date.toEpochDay()) == null) {
                upsertDayGoal(d, DayGoal(date.toEpochDay(), settings.goalMl))
            }
            d.insertOrThrow("logs", null, toValues(snapshot))
        }
        // Listeners are notified after the write block returns, so they see the committed rows.
        changeListeners.dispatch()
        return snapshot.copy(id = id)
    }

    /** Update an existing log entry, refreshing the snapshot fields. */
    suspend fun updateLog(log: DrinkLog) {
        val settings = settingsRepository.current()
        // The snapshot uses the current drink definition and settings, so editing an old log can
        // change its stored hydration and caffeine.
        val snapshot = computeSnapshot(log, settings)
        db.write("logs") { d ->
            d.update("logs", toValues(snapshot), "id = ?", arrayOf(log.id.toString()))
        }
        changeListeners.dispatch()
    }

    /** Delete a log entry and return the deleted object (so callers can undo). */
    suspend fun deleteLog(id: Long): DrinkLog? {
        // Reading and deleting inside one write keeps the returned row identical to the one
        // removed. An unknown id returns null, and listeners are still notified.
        val deleted = db.write("logs") { d ->
            val log = d.rawQuery("SELECT * FROM logs WHERE id = ?", arrayOf(id.toString())).use { cursor ->
                val logs = ArrayList<DrinkLog>(cursor.count)
                while (cursor.moveToNext()) logs.add(mapLog(cursor))
                logs
            }.firstOrNull()
            d.delete("logs", "id = ?", arrayOf(id.toString()))
            log
        }
        changeListeners.dispatch()
        return deleted
    }

    /** Insert a previously-deleted log back into the list (for undo). */
    suspend fun restoreLog(log: DrinkLog) {
        db.write("logs") { d ->
            d.insertWithOnConflict("logs", null, toValues(log).apply { put("id", log.id) }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        changeListeners.dispatch()
    }

    /** Recompute hydration/caffeine/sugary for a log from the current drink definition. */
    private suspend fun computeSnapshot(log: DrinkLog, settings: AppSettings): DrinkLog {
        val drink = drinkRepository.get(log.drinkId)
        // A missing drink, or the factor turned off, means 100%. For example, 250 ml at 80% gives
        // 200 ml, or 250 ml with the factor off.
        val hydrationPct = if (settings.useHydrationFactor) drink?.hydrationPct ?: 100 else 100
        return log.copy(
            hydrationMl = (log.volumeMl * hydrationPct / 100.0).roundToInt(),
            caffeineMg = (drink?.caffeinePer100ml ?: 0.0) * log.volumeMl / 100.0,
            sugary = drink?.sugary ?: false,
        )
    }

    /**
     * Half-open window: a log stamped exactly at endMs belongs to the next range.
     */
    internal fun queryLogs(d: SQLiteDatabase, startMs: Long, endMs: Long): List<DrinkLog> =
        d.rawQuery(
            "SELECT * FROM logs WHERE timestamp >= ? AND timestamp < ? ORDER BY timestamp DESC",
            arrayOf(startMs.toString(), endMs.toString()),
        ).use { cursor ->
            val logs = ArrayList<DrinkLog>(cursor.count)
            while (cursor.moveToNext()) logs.add(mapLog(cursor))
            logs
        }

    internal fun queryDayGoal(d: SQLiteDatabase, epochDay: Long): DayGoal? =
        d.rawQuery("SELECT * FROM day_goals WHERE epoch_day = ?", arrayOf(epochDay.toString())).use { cursor ->
            val rows = ArrayList<DayGoal>(cursor.count)
            while (cursor.moveToNext()) rows.add(mapDayGoal(cursor))
            rows
        }.firstOrNull()

    /**
     * REPLACE rewrites every column, so callers pass a complete goal built by copying the existing
     * row.
     */
    private fun upsertDayGoal(d: SQLiteDatabase, g: DayGoal) {
        d.insertWithOnConflict(
            "day_goals", null,
            ContentValues().apply {
                put("epoch_day", g.epochDay)
                put("goal_ml", g.goalMl)
                put("hot_boost", if (g.hotBoost) 1 else 0)
                put("workout_boost", if (g.workoutBoost) 1 else 0)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    companion object {
        /**
         * id is left out so inserts get a fresh id; restoreLog adds it back explicitly.
         */
        fun toValues(l: DrinkLog): ContentValues = ContentValues().apply {
            put("timestamp", l.timestamp)
            put("drink_id", l.drinkId)
            // An absent cup is written as an explicit NULL.
            if (l.cupId != null) put("cup_id", l.cupId) else putNull("cup_id")
            put("volume_ml", l.volumeMl)
            put("hydration_ml", l.hydrationMl)
            put("caffeine_mg", l.caffeineMg)
            put("sugary", if (l.sugary) 1 else 0)
        }

        fun mapLog(c: Cursor): DrinkLog = DrinkLog(
            id = c.long_("id"),
            timestamp = c.long_("timestamp"),
            drinkId = c.long_("drink_id"),
            cupId = c.longOrNull("cup_id"),
            volumeMl = c.int_("volume_ml"),
            hydrationMl = c.int_("hydration_ml"),
            caffeineMg = c.double_("caffeine_mg"),
            sugary = c.bool("sugary"),
        )

        fun mapDayGoal(c: Cursor): DayGoal = DayGoal(
            epochDay = c.long_("epoch_day"),
            goalMl = c.int_("goal_ml"),
            hotBoost = c.bool("hot_boost"),
            workoutBoost = c.bool("workout_boost"),
        )
    }
}
