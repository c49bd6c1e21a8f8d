/*
 * Reads a backup stream into BackupData, summarizes it for display, and writes it into the
 * database in one of two ways: wiping and re-inserting with the original ids, or merging by key.
 * read caps the input size and turns I/O failures into BackupException before BackupJson.decode
 * parses the text. preview only counts what is in the BackupData. replace and merge each do all
 * their writes inside one database.write call over every table, turn any failure other than
 * BackupException or cancellation into a CORRUPT BackupException, and only then call afterRestore.
 * Merge builds maps from backup ids to local ids for drinks, cups and challenge runs, so that
 * cups, logs and achievements inserted later point at local rows.
 */
package com.quadevik.nuush.backup

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.db.NuushDatabase
import com.quadevik.nuush.data.db.queryLong
import com.quadevik.nuush.data.model.AppSettingsJson
import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.RunStatus
import com.quadevik.nuush.data.model.DayGoal
import com.quadevik.nuush.data.repo.ChallengeRepository
import com.quadevik.nuush.data.repo.CupRepository
import com.quadevik.nuush.data.repo.DrinkRepository
import com.quadevik.nuush.data.repo.LogRepository
import com.quadevik.nuush.domain.backup.BackupMerge
import com.quadevik.nuush.domain.backup.MatchCandidate
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a backup and restores it ([replace]) or folds it into the current
 * data ([merge]). Replace wipes every table and re-inserts the backup with
 * its original ids; merge matches by key instead — see [BackupMerge].
 */
class BackupImporter(private val container: AppContainer) {

    /**
     * A getter, so each use reads container.database at that moment instead of capturing it at
     * construction.
     */
    private val database get() = container.database

    /** @throws BackupException if the stream is unreadable or not a backup. */
    suspend fun read(input: InputStream): BackupData = withContext(Dispatchers.IO) {
        // The whole stream is buffered in memory before decoding. The size rejection keeps its own
        // error, while any other failure while reading becomes READ_FAILED.
        val text = try {
            val bytes = ByteArrayOutputStream()
            // Data is read in 64 KiB chunks and the size is checked after each one, so up to one
            // chunk past MAX_BYTES can be buffered before the input is rejected.
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                bytes.write(buffer, 0, n)
                // The test is strictly greater than, so an input of exactly 33,554,432 bytes
                // passes and one byte more is CORRUPT.
                if (bytes.size() > MAX_BYTES) {
                    // Reject oversized input before decoding it into a String.
                    throw BackupException(BackupError.CORRUPT)
                }
            }
            // The String constructor substitutes malformed UTF-8 sequences rather than throwing,
            // so a bad encoding can only show up later, in BackupJson.decode.
            String(bytes.toByteArray(), Charsets.UTF_8)
        } catch (e: BackupException) {
            // Caught first so that the CORRUPT size rejection is not rewrapped as READ_FAILED by
            // the general catch below.
            throw e
        } catch (e: Exception) {
            throw BackupException(BackupError.READ_FAILED, e)
        }
        // Parsing sits outside the try, so whatever decode throws is passed on unwrapped.
        BackupJson.decode(text)
    }

    /**
     * Built from the in-memory lists alone. Deleted messages are not counted, and firstLogAt and
     * lastLogAt are null when the backup has no logs.
     */
    fun preview(data: BackupData): BackupPreview = BackupPreview(
        exportedAt = data.exportedAt,
        drinks = data.drinks.size,
        cups = data.cups.size,
        logs = data.logs.size,
        days = runCatching {
            // Days are distinct logical dates under the backup's own day-start minute. If building
            // the clock or mapping any timestamp throws, the count becomes 0 instead of failing
            // the preview.
            val clock = DayClock(data.settings.dayStartMinute)
            data.logs.map { clock.logicalDate(it.timestamp) }.toSet().size
        }.getOrDefault(0),
        messages = data.messages.count { !it.deleted },
        challengeRuns = data.challengeRuns.size,
        achievements = data.achievements.size,
        firstLogAt = data.logs.minOfOrNull { it.timestamp },
        lastLogAt = data.logs.maxOfOrNull { it.timestamp },
    )

    /**
     * Wipes all tables and installs the backup verbatim with original ids.
     */
    suspend fun replace(data: BackupData) {
        // Any exception from the write other than BackupException or cancellation becomes CORRUPT,
        // and afterRestore runs only if the write returned normally.
        try {
            database.write(*NuushDatabase.ALL_TABLES.toTypedArray()) { db ->
                NuushDatabase.ALL_TABLES.forEach { db.delete(it, null, null) }
                // Reset the autoincrement counters; failures here are ignored.
                runCatching { db.delete("sqlite_sequence", null, null) }

                // Backup drink ids, used below to decide whether cup defaults and log drink
                // references can be kept.
                val drinkIds = data.drinks.map { it.id }.toHashSet()
                // Each insertOrThrow that fails aborts the rest of the block, and the outer catch
                // reports it as CORRUPT.
                data.drinks.forEach { d ->
                    db.insertOrThrow("drinks", null, drinkValues(d).withId(d.id))
                }
                // A cup whose default drink isn't in the backup has no
                // default rather than a dangling pointer.
                data.cups.forEach { c ->
                    val defaultDrink = c.defaultDrinkId?.takeIf { it in drinkIds }
                    // Cups keep their backup ids, so the cup ids in logs can be checked against
                    // the backup's own cup list without any mapping.
                    db.insertOrThrow("cups", null, cupValues(c, defaultDrink).withId(c.id))
                }
                // Told which of drinks, cups and messages the backup lacks. It runs before the
                // water lookup below, so any drink it inserts can serve as the log fallback.
                container.database.seedPresets(
                    db,
                    data.drinks.isEmpty(),
                    data.cups.isEmpty(),
                    data.messages.isEmpty(),
                )

                // The fallback drink is the water preset if there is one, otherwise the first
                // drink by sort_order then id. It is null only when the drinks table is empty.
                val waterId = db.queryLong(
                    "SELECT id FROM drinks WHERE preset_key = 'water'",
                ) ?: db.queryLong("SELECT id FROM drinks ORDER BY sort_order, id LIMIT 1")
                val cupIds = data.cups.map { it.id }.toHashSet()
                // Example: with water at id 1, a log for drink 9 that is not in the backup is
                // stored with drink 1. If waterId is null the log keeps drink 9. A cup id not in
                // the backup becomes null.
                data.logs.forEach { log ->
                    val safeLog = log.copy(
                        drinkId = if (log.drinkId in drinkIds || waterId == null) log.drinkId else waterId,
                        cupId = log.cupId?.takeIf { it in cupIds },
                    )
                    db.insertOrThrow("logs", null, LogRepository.toValues(safeLog).withId(log.id))
                }
                // Conflicts replace rather than throw, so a goal row colliding with one already
                // inserted overwrites it instead of aborting the restore.
                data.dayGoals.forEach { g ->
                    db.insertWithOnConflict(
                        "day_goals", null, dayGoalValues(g),
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                }
                // Messages are copied as they stand with their ids, including preset and deleted
                // ones, unlike merge.
                data.messages.forEach { m ->
                    val values = ContentValues().apply {
                        put("id", m.id)
                        put("preset_key", m.presetKey)
                        put("text", m.text)
                        put("category", m.category.name)
                        put("enabled", if (m.enabled) 1 else 0)
                        put("deleted", if (m.deleted) 1 else 0)
                    }
                    db.insertOrThrow("reminder_messages", null, values)
                }
                // Runs keep their backup ids, so the achievements inserted next still refer to
                // them.
                data.challengeRuns.forEach { r ->
                    db.insertOrThrow("challenge_runs", null, ChallengeRepository.runValues(r).withId(r.id))
                }
                data.achievements.forEach { a ->
                    db.insertOrThrow(
                        "achievements", null,
                        // Everything that arrives is already seen — restoring
                        // must never replay a pile of unlock celebrations.
                        ChallengeRepository.achievementValues(a.copy(seen = true)).withId(a.id),
                    )
                }
                // Settings are written last, inside the same write block as the tables.
                writeSettings(db, data)
            }
        } catch (e: BackupException) {
            throw e
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported as a corrupt backup.
            throw e
        } catch (e: Exception) {
            throw BackupException(BackupError.CORRUPT, e)
        }
        // Runs only after the write block completes. If afterRestore throws, the data is already
        // written.
        afterRestore()
    }

    /**
     * Folds the backup into the current data: adds what's missing, skips what
     * matches, and changes nothing that already exists — including the
     * current settings.
     */
    suspend fun merge(data: BackupData): MergeResult {
        // Same error mapping as replace. The MergeResult is the value returned from the write
        // block.
        val result = try {
            database.write(*NuushDatabase.ALL_TABLES.toTypedArray()) { db ->
                mergeIn(db, data)
            }
        } catch (e: BackupException) {
            throw e
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            throw BackupException(BackupError.CORRUPT, e)
        }
        afterRestore()
        return result
    }

    /**
     * Works in dependency order, drinks before cups and logs and runs before achievements, because
     * later steps translate backup ids through the maps filled earlier. Only the logs, drinks and
     * cups that were added are counted.
     */
    private fun mergeIn(db: SQLiteDatabase, data: BackupData): MergeResult {
        val currentDrinks = db.rawQuery("SELECT * FROM drinks", arrayOf()).use { c ->
            val list = ArrayList<Drink>(c.count)
            while (c.moveToNext()) list.add(DrinkRepository.mapDrink(c))
            list
        }
        // The candidate list grows as drinks are added, so later backup drinks are also matched
        // against copies added earlier in this loop.
        val drinkCands = currentDrinks.mapTo(mutableListOf()) { MatchCandidate(it.id, it.presetKey, it.name) }
        // Added drinks go after the current highest sort_order. On an empty table MAX is null,
        // giving -1 + 1 = 0. With a max of 7, the first added drink gets 8 and the next gets 9.
        var nextDrinkOrder = (db.queryLong("SELECT MAX(sort_order) FROM drinks") ?: -1L) + 1L
        val drinkIdMap = HashMap<Long, Long>()
        var drinksAdded = 0
        data.drinks.forEach { d ->
            val match = BackupMerge.findMatch(MatchCandidate(d.id, d.presetKey, d.name), drinkCands)
            // A match yields the existing local id, and an insert yields the new row id.
            val newId = match ?: run {
                val values = drinkValues(d).apply {
                    put("sort_order", nextDrinkOrder++)
                    // An added copy of a preset already present here drops
                    // its preset key.
                    if (d.presetKey != null && drinkCands.any { it.presetKey == d.presetKey }) {
                        // Checked before the new candidate is added, so the row keeps its preset
                        // key only if no candidate already carries that key.
                        putNull("preset_key")
                    }
                }
                db.insertOrThrow("drinks", null, values)
                    .also { drinksAdded++; drinkCands.add(MatchCandidate(it, d.presetKey, d.name)) }
            }
            // Every backup drink gets an entry, matched or added, so a log misses the map only
            // when it references a drink absent from the backup.
            drinkIdMap[d.id] = newId
        }
        // Logs whose drink isn't mapped fall back to the water preset, or
        // else the first drink.
        val fallbackDrinkId = db.queryLong("SELECT id FROM drinks WHERE preset_key = 'water'")
            ?: db.queryLong("SELECT id FROM drinks ORDER BY sort_order, id LIMIT 1")

        val currentCups = db.rawQuery("SELECT * FROM cups", arrayOf()).use { c ->
            val list = ArrayList<Cup>(c.count)
            while (c.moveToNext()) list.add(CupRepository.mapCup(c))
            list
        }
        val cupCands = currentCups.mapTo(mutableListOf()) { MatchCandidate(it.id, it.presetKey, it.name) }
        var nextCupOrder = (db.queryLong("SELECT MAX(sort_order) FROM cups") ?: -1L) + 1L
        val cupIdMap = HashMap<Long, Long>()
        var cupsAdded = 0
        data.cups.forEach { c ->
            val newId = BackupMerge.findMatch(MatchCandidate(c.id, c.presetKey, c.name), cupCands)
                ?: run {
                    // The default drink is translated through drinkIdMap, and an unmapped default
                    // becomes null. Matched cups are left untouched.
                    val values = cupValues(c, c.defaultDrinkId?.let { drinkIdMap[it] }).apply {
                        put("sort_order", nextCupOrder++)
                        if (c.presetKey != null && cupCands.any { it.presetKey == c.presetKey }) {
                            putNull("preset_key")
                        }
                    }
                    db.insertOrThrow("cups", null, values)
                        .also { cupsAdded++; cupCands.add(MatchCandidate(it, c.presetKey, c.name)) }
                }
            cupIdMap[c.id] = newId
        }

        // Logs that are already here (same stamp, volume and drink) are skipped.
        val existingLogKeys = HashSet<String>()
        // Keys use local drink ids, and backup logs are keyed only after their drink is mapped, so
        // both sides compare in the same id space.
        db.rawQuery("SELECT timestamp, volume_ml, drink_id FROM logs", null).use { c ->
            while (c.moveToNext()) {
                existingLogKeys += BackupMerge.logKey(c.getLong(0), c.getInt(1), c.getLong(2))
            }
        }
        var logsAdded = 0
        data.logs.forEach { log ->
            val drink = drinkIdMap[log.drinkId] ?: fallbackDrinkId ?: return@forEach
            // add returns false for a key already present, which also drops duplicates within the
            // backup itself.
            if (!existingLogKeys.add(BackupMerge.logKey(log.timestamp, log.volumeMl, drink))) return@forEach
            // The backup id is not reused here, unlike in replace. Cup ids go through cupIdMap,
            // and an unmapped cup becomes null.
            val safeLog = log.copy(
                id = 0,
                drinkId = drink,
                cupId = log.cupId?.let { cupIdMap[it] },
            )
            db.insertOrThrow("logs", null, LogRepository.toValues(safeLog))
            logsAdded++
        }

        // A day already goaled here keeps its goal; only free days come in.
        data.dayGoals.forEach { g ->
            db.insertWithOnConflict("day_goals", null, dayGoalValues(g), SQLiteDatabase.CONFLICT_IGNORE)
        }

        // Custom reminder messages compare by their message key; preset and
        // deleted messages from the backup are not merged.
        val knownMessagePhrases = HashSet<String>()
        // Texts for which messageKey returns null are not tracked.
        db.rawQuery("SELECT text FROM reminder_messages WHERE text IS NOT NULL", null).use { c ->
            while (c.moveToNext()) {
                BackupMerge.messageKey(c.getString(0))?.let(knownMessagePhrases::add)
            }
        }
        data.messages.filter { it.presetKey == null && !it.deleted }.forEach { m ->
            if (BackupMerge.messageKey(m.text)?.let { knownMessagePhrases.add(it) } == true) {
                db.insertOrThrow("reminder_messages", null, ContentValues().apply {
                    putNull("preset_key")
                    put("text", m.text)
                    put("category", m.category.name)
                    put("enabled", if (m.enabled) 1 else 0)
                    put("deleted", 0)
                })
            }
        }

        // Challenge runs match by challenge and start day; BackupMerge.skipRun
        // decides which backup runs stay out, given the runs and active
        // challenges already here. A skipped run maps to the existing run
        // with the same key, if any.
        val currentRuns = db.rawQuery("SELECT * FROM challenge_runs", arrayOf()).use { c ->
            val list = ArrayList<ChallengeRun>(c.count)
            while (c.moveToNext()) list.add(ChallengeRepository.mapRun(c))
            list
        }
        // Mutable so that runs added below join the key set that skipRun sees.
        val runIdByKey = currentRuns.associate {
            BackupMerge.runKey(it.challengeKey, it.startDay) to it.id
        }.toMutableMap()
        val activeChallenges = currentRuns
            .filter { it.status == RunStatus.ACTIVE }
            .mapTo(mutableSetOf()) { it.challengeKey }
        val runIdMap = HashMap<Long, Long>()
        // Sorted by start day, so when a run is added as active its challenge counts as active for
        // the later runs in this loop.
        data.challengeRuns.sortedBy { it.startDay }.forEach { run ->
            val key = BackupMerge.runKey(run.challengeKey, run.startDay)
            val active = run.status == RunStatus.ACTIVE
            val skip = BackupMerge.skipRun(run.challengeKey, run.startDay, active, runIdByKey.keys, activeChallenges)
            if (skip) {
                // A skipped run with no existing run under its key gets no mapping, so its
                // achievements are inserted with a null runId.
                runIdByKey[key]?.let { runIdMap[run.id] = it }
                return@forEach
            }
            // Inserted without withId, so the run gets a new local id.
            val newId = db.insertOrThrow("challenge_runs", null, ChallengeRepository.runValues(run))
            runIdByKey[key] = newId
            if (active) activeChallenges += run.challengeKey
            runIdMap[run.id] = newId
        }

        // Achievements already here (same key, earn time and run binding)
        // are skipped.
        val achievementKeys = HashSet<String>()
        db.rawQuery("SELECT * FROM achievements", null).use { c ->
            while (c.moveToNext()) {
                val a = ChallengeRepository.mapAchievement(c)
                // The key records only whether a run is bound, not the run id, so local and backup
                // run ids need not agree for a match.
                achievementKeys += BackupMerge.achievementKey(a.key, a.earnedAt, a.runId != null)
            }
        }
        data.achievements.forEach { a ->
            if (achievementKeys.add(BackupMerge.achievementKey(a.key, a.earnedAt, a.runId != null))) {
                db.insertOrThrow(
                    "achievements", null,
                    // Never replay celebrations for imported unlocks either.
                    ChallengeRepository.achievementValues(
                        a.copy(runId = a.runId?.let { runIdMap[it] }, seen = true),
                    ),
                )
            }
        }

        // Goals, messages, runs and achievements are not counted.
        return MergeResult(
            logsAdded = logsAdded,
            drinksAdded = drinksAdded,
            cupsAdded = cupsAdded,
        )
    }

    /** Invalidates cached data and notifies log change listeners; failures there are ignored. */
    private suspend fun afterRestore() {
        // Outside runCatching, so an invalidation failure reaches the caller even though the data
        // is already written.
        database.invalidateAll()
        runCatching {
            container.logRepository.changeListeners.dispatch()
            container.logRepository.changeListeners.flush()
        }
    }

    /** The backup's own settings, with onboarding marked done. */
    private fun writeSettings(db: SQLiteDatabase, data: BackupData) {
        // onboardingDone is forced to true whatever the backup holds.
        val settings = data.settings.copy(onboardingDone = true)
        // The settings live in a single keyed row, so REPLACE overwrites the current settings.
        db.insertWithOnConflict(
            "settings", null,
            ContentValues().apply {
                put("key", SETTINGS_KEY)
                put("value", AppSettingsJson.toJson(settings).toString())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * No id is set here. Replace adds one with withId, while merge lets the insert assign one.
     */
    private fun drinkValues(d: Drink) = ContentValues().apply {
        put("preset_key", d.presetKey)
        put("name", d.name)
        put("icon", d.icon)
        put("color", d.color)
        put("hydration_pct", d.hydrationPct)
        put("caffeine_per_100ml", d.caffeinePer100ml)
        put("sugary", if (d.sugary) 1 else 0)
        put("sort_order", d.sortOrder)
        put("archived", if (d.archived) 1 else 0)
    }

    /**
     * null is written explicitly when there is no default drink, so the column is always present
     * in the values.
     */
    private fun cupValues(c: Cup, defaultDrinkId: Long?) = ContentValues().apply {
        put("preset_key", c.presetKey)
        put("name", c.name)
        put("volume_ml", c.volumeMl)
        put("icon", c.icon)
        put("color", c.color)
        if (defaultDrinkId != null) put("default_drink_id", defaultDrinkId) else putNull("default_drink_id")
        put("sort_order", c.sortOrder)
        put("archived", if (c.archived) 1 else 0)
    }

    private fun dayGoalValues(g: DayGoal) = ContentValues().apply {
        put("epoch_day", g.epochDay)
        put("goal_ml", g.goalMl)
        put("hot_boost", if (g.hotBoost) 1 else 0)
        put("workout_boost", if (g.workoutBoost) 1 else 0)
    }

    /**
     * Mutates and returns the same ContentValues, so it chains directly after drinkValues or
     * cupValues.
     */
    private fun ContentValues.withId(id: Long) = apply { put("id", id) }

    private companion object {
        const val SETTINGS_KEY = "app_settings"

        /**
         * The in-memory reader rejects input above this size before
         * allocating file-sized Strings.
         */
        const val MAX_BYTES = 32 * 1024 * 1024
    }
}
