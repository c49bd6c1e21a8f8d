/*
 * Builds a complete backup of the app's state and writes it out as JSON text. snapshot reads the
 * current settings from the settings repository and all table rows inside one database read.
 * export then encodes that snapshot with BackupJson and writes it to the caller's stream as UTF-8.
 * readAll maps rows with each repository's cursor mapper and fills settings with a default
 * AppSettings that snapshot replaces.
 */
package com.quadevik.nuush.backup

import android.database.sqlite.SQLiteDatabase

import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.db.bool
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.DayGoal
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.data.repo.ChallengeRepository
import com.quadevik.nuush.data.repo.CupRepository
import com.quadevik.nuush.data.repo.DrinkRepository
import com.quadevik.nuush.data.repo.LogRepository
import com.quadevik.nuush.data.repo.ReminderMessageRepository

import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupExporter(private val container: AppContainer) {

    /** Read the full live state from the database + settings into a [BackupData]. */
    suspend fun snapshot(): BackupData {
        // Settings are not read from the database tables, so they are fetched separately before
        // the table read.
        val settings = container.settingsRepository.current()
        val data = container.database.read { db -> readAll(db) }
        // readAll leaves a default placeholder in settings, and copy swaps in the real values.
        return data.copy(settings = settings)
    }

    /** Serialize the current state to [out] as human-readable JSON. */
    suspend fun export(out: OutputStream) {
        val data = snapshot()
        // Encoding and the blocking stream write run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            try {
                // toString(2) indents nested JSON by two spaces, which keeps the file readable at
                // the cost of size.
                val text = BackupJson.encode(data).toString(2)
                out.write(text.toByteArray(Charsets.UTF_8))
                out.flush()
            } catch (e: Exception) {
                // Only encoding and write failures become WRITE_FAILED, while errors thrown by
                // snapshot propagate unchanged.
                throw BackupException(BackupError.WRITE_FAILED, e)
            }
        }
    }

    private fun readAll(db: SQLiteDatabase): BackupData {
        // The timestamp is taken inside the database read, in epoch milliseconds.
        val exportedAt = System.currentTimeMillis()
        val settings = AppSettings()
        // Ordering by sort_order and then id gives rows with equal sort values a stable order, and
        // the cursor count presizes each list.
        val drinks = db.rawQuery("SELECT * FROM drinks ORDER BY sort_order, id", arrayOf()).use { c ->
            ArrayList<Drink>(c.count).also { while (c.moveToNext()) it.add(DrinkRepository.mapDrink(c)) }
        }
        val cups = db.rawQuery("SELECT * FROM cups ORDER BY sort_order, id", arrayOf()).use { c ->
            ArrayList<Cup>(c.count).also { while (c.moveToNext()) it.add(CupRepository.mapCup(c)) }
        }
        val logs = db.rawQuery("SELECT * FROM logs ORDER BY timestamp, id", arrayOf()).use { c ->
            ArrayList<DrinkLog>(c.count).also { while (c.moveToNext()) it.add(LogRepository.mapLog(c)) }
        }
        val dayGoals = db.rawQuery("SELECT * FROM day_goals ORDER BY epoch_day", arrayOf()).use { c ->
            ArrayList<DayGoal>(c.count).also { while (c.moveToNext()) it.add(LogRepository.mapDayGoal(c)) }
        }
        // Include soft-deleted messages too, keeping their deleted flag.
        val messages = db.rawQuery("SELECT * FROM reminder_messages ORDER BY id", arrayOf()).use { c ->
            ArrayList<BackupMessage>(c.count).also {
                while (c.moveToNext()) {
                    val m = ReminderMessageRepository.mapMessage(c)
                    // The deleted flag is read straight from the cursor, so soft-deleted rows keep
                    // it in the backup.
                    it.add(BackupMessage(m.id, m.presetKey, m.text, m.category, m.enabled, c.bool("deleted")))
                }
            }
        }
        val challengeRuns = db.rawQuery("SELECT * FROM challenge_runs ORDER BY id", arrayOf()).use { c ->
            ArrayList<com.quadevik.nuush.data.model.ChallengeRun>(c.count).also { while (c.moveToNext()) it.add(ChallengeRepository.mapRun(c)) }
        }
        val achievements = db.rawQuery("SELECT * FROM achievements ORDER BY id", arrayOf()).use { c ->
            ArrayList<com.quadevik.nuush.data.model.EarnedAchievement>(c.count).also { while (c.moveToNext()) it.add(ChallengeRepository.mapAchievement(c)) }
        }
        // The schema is fixed at 1 for every export produced here.
        return BackupData(
            schema = 1,
            exportedAt = exportedAt,
            settings = settings,
            drinks = drinks, cups = cups, logs = logs, dayGoals = dayGoals, messages = messages,
            challengeRuns = challengeRuns, achievements = achievements,
        )
    }
}
