/*
 * Stores challenge runs and earned achievements in two SQLite tables through NuushDatabase. Every
 * query turns cursor rows into models with mapRun or mapAchievement, and every write builds rows
 * with runValues or achievementValues, so the column names are kept in the companion. Each write
 * passes db.write the table names it touches, the same names the observe calls are keyed on.
 * saveEvaluation puts run updates and achievement inserts into one write call.
 */
package com.quadevik.nuush.data.repo

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.quadevik.nuush.data.db.NuushDatabase
import com.quadevik.nuush.data.db.bool
import com.quadevik.nuush.data.db.int_
import com.quadevik.nuush.data.db.long_
import com.quadevik.nuush.data.db.longOrNull
import com.quadevik.nuush.data.db.str
import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.EarnedAchievement
import com.quadevik.nuush.data.model.RunStatus

import kotlinx.coroutines.flow.Flow

/**
 * Local storage for challenge runs and earned achievements.
 */
class ChallengeRepository(private val db: NuushDatabase) {

    /**
     * The query is keyed on the challenge_runs table and lists runs newest id first; use closes
     * the cursor, and the list is sized to the cursor's row count up front.
     */
    fun observeRuns(): Flow<List<ChallengeRun>> =
        db.observe("challenge_runs") { it.rawQuery("SELECT * FROM challenge_runs ORDER BY id DESC", emptyArray<String>()).use { c -> ArrayList<ChallengeRun>(c.count).apply { while (c.moveToNext()) add(mapRun(c)) } } }

    /**
     * One-shot read with the same query and mapping as observeRuns.
     */
    suspend fun getRuns(): List<ChallengeRun> = db.read { it.rawQuery("SELECT * FROM challenge_runs ORDER BY id DESC", emptyArray<String>()).use { c -> ArrayList<ChallengeRun>(c.count).apply { while (c.moveToNext()) add(mapRun(c)) } } }

    /** Runs whose status is ACTIVE. */
    suspend fun activeRuns(): List<ChallengeRun> = getRuns().filter { it.status == RunStatus.ACTIVE }

    /** Insert (0 id) or update a run; returns the row id. */
    suspend fun upsertRun(run: ChallengeRun): Long = db.write("challenge_runs") { d ->
        val v = runValues(run)
        // An id of 0 means the run is new, and insertOrThrow returns the new row id; otherwise the
        // row is updated by id and the run's own id is returned.
        if (run.id == 0L) d.insertOrThrow("challenge_runs", null, v) else { d.update("challenge_runs", v, "id = ?", arrayOf(run.id.toString())); run.id }
    }

    fun observeAchievements(): Flow<List<EarnedAchievement>> =
        db.observe("achievements") { it.rawQuery("SELECT * FROM achievements ORDER BY earned_at DESC", emptyArray<String>()).use { c -> ArrayList<EarnedAchievement>(c.count).apply { while (c.moveToNext()) add(mapAchievement(c)) } } }

    /** Achievements not yet marked seen, oldest first. */
    fun observeUnseenAchievements(): Flow<List<EarnedAchievement>> =
        db.observe("achievements") { it.rawQuery("SELECT * FROM achievements WHERE seen = 0 ORDER BY earned_at ASC, id ASC", emptyArray<String>()).use { c -> ArrayList<EarnedAchievement>(c.count).apply { while (c.moveToNext()) add(mapAchievement(c)) } } }

    /**
     * Newest earned_at first, the same order as observeAchievements.
     */
    suspend fun getAchievements(): List<EarnedAchievement> = db.read { it.rawQuery("SELECT * FROM achievements ORDER BY earned_at DESC", emptyArray<String>()).use { c -> ArrayList<EarnedAchievement>(c.count).apply { while (c.moveToNext()) add(mapAchievement(c)) } } }

    suspend fun addAchievement(a: EarnedAchievement): Long = db.write("achievements") { d -> d.insertOrThrow("achievements", null, achievementValues(a)) }

    /**
     * Runs one UPDATE per id inside a single write; an empty collection runs no statements.
     */
    suspend fun markAchievementsSeen(ids: Collection<Long>) = db.write("achievements") { d ->
        ids.forEach { id -> d.execSQL("UPDATE achievements SET seen = 1 WHERE id = ?", arrayOf(id)) }
    }

    /**
     * Updates the [runs] and inserts the [earned] achievements within a single write.
     * Returns the new achievements' row ids in order.
     */
    suspend fun saveEvaluation(runs: List<ChallengeRun>, earned: List<EarnedAchievement>): List<Long> =
        db.write("challenge_runs", "achievements") { d ->
            runs.forEach { run -> d.update("challenge_runs", runValues(run), "id = ?", arrayOf(run.id.toString())) }
            // map keeps the order of earned, so the returned ids line up index for index with the
            // input list.
            earned.map { a -> d.insertOrThrow("achievements", null, achievementValues(a)) }
        }

    companion object {
        /**
         * Leaves out id, so an update never rewrites the key and an insert lets SQLite assign it.
         */
        fun runValues(r: ChallengeRun): ContentValues = ContentValues().apply {
            // status is stored as the enum name, which mapRun parses back with valueOf.
            put("challenge_key", r.challengeKey); put("start_day", r.startDay); put("status", r.status.name)
            put("progress", r.progress); put("grace_used", r.graceUsed)
            // putNull is written explicitly so that an update clears a day that was set before.
            if (r.lastEvaluatedDay != null) put("last_evaluated_day", r.lastEvaluatedDay) else putNull("last_evaluated_day")
            if (r.endedDay != null) put("ended_day", r.endedDay) else putNull("ended_day")
        }

        fun achievementValues(a: EarnedAchievement): ContentValues = ContentValues().apply {
            put("achievement_key", a.key); put("earned_at", a.earnedAt)
            // A null runId is stored as NULL rather than left out, matching the day columns above.
            if (a.runId != null) put("run_id", a.runId) else putNull("run_id")
            // seen is stored as 1 or 0, which the seen = 0 filter in observeUnseenAchievements
            // depends on.
            put("seen", if (a.seen) 1 else 0)
        }

        /**
         * A null status becomes the empty string, valueOf throws on it, and the run then reads as
         * ACTIVE; an unknown name falls back the same way.
         */
        fun mapRun(c: Cursor) = ChallengeRun(
            id = c.long_("id"), challengeKey = c.str("challenge_key").orEmpty(), startDay = c.long_("start_day"),
            status = runCatching { RunStatus.valueOf(c.str("status").orEmpty()) }.getOrDefault(RunStatus.ACTIVE),
            progress = c.int_("progress"), graceUsed = c.int_("grace_used"),
            lastEvaluatedDay = c.longOrNull("last_evaluated_day"), endedDay = c.longOrNull("ended_day"),
        )

        fun mapAchievement(c: Cursor) = EarnedAchievement(
            id = c.long_("id"), key = c.str("achievement_key").orEmpty(), earnedAt = c.long_("earned_at"),
            runId = c.longOrNull("run_id"), seen = c.bool("seen"),
        )
    }
}
