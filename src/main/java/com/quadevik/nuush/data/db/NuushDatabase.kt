package com.quadevik.nuush.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.quadevik.nuush.data.seed.Presets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withContext

/**
 * The app's single SQLite database, built on the Android framework's [SQLiteOpenHelper].
 *
 * Reactive reads are a coarse invalidation bus: queries declare the tables they read,
 * and every write transaction that touches any of those tables re-runs the query.
 */
class NuushDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, NAME, null, VERSION) {

    companion object {
        const val NAME = "nuush.db"
        /**
         * Raising this runs onUpgrade, which currently changes nothing.
         */
        const val VERSION = 1

        const val T_SETTINGS = "settings"
        const val T_DRINKS = "drinks"
        const val T_CUPS = "cups"
        const val T_LOGS = "logs"
        const val T_DAY_GOALS = "day_goals"
        const val T_MESSAGES = "reminder_messages"
        const val T_RUNS = "challenge_runs"
        const val T_ACHIEVEMENTS = "achievements"

        /** Every table the app reads or writes — what [invalidateAll] wakes. */
        val ALL_TABLES = listOf(
            T_SETTINGS, T_DRINKS, T_CUPS, T_LOGS, T_DAY_GOALS,
            T_MESSAGES, T_RUNS, T_ACHIEVEMENTS
        )

        /** The current-version DDL in execution order. */
        private val SCHEMA: List<String> = listOf(
            // Plain key/value store for settings.
            "CREATE TABLE $T_SETTINGS (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)",
            """CREATE TABLE $T_DRINKS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                preset_key TEXT, name TEXT, icon TEXT NOT NULL, color INTEGER NOT NULL,
                hydration_pct INTEGER NOT NULL DEFAULT 100, caffeine_per_100ml REAL NOT NULL DEFAULT 0,
                sugary INTEGER NOT NULL DEFAULT 0, sort_order INTEGER NOT NULL DEFAULT 0,
                archived INTEGER NOT NULL DEFAULT 0)""",
            """CREATE TABLE $T_CUPS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                preset_key TEXT, name TEXT, volume_ml INTEGER NOT NULL, icon TEXT NOT NULL,
                color INTEGER NOT NULL, default_drink_id INTEGER, sort_order INTEGER NOT NULL DEFAULT 0,
                archived INTEGER NOT NULL DEFAULT 0)""",
            """CREATE TABLE $T_LOGS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                timestamp INTEGER NOT NULL, drink_id INTEGER NOT NULL, cup_id INTEGER,
                volume_ml INTEGER NOT NULL, hydration_ml INTEGER NOT NULL,
                caffeine_mg REAL NOT NULL DEFAULT 0, sugary INTEGER NOT NULL DEFAULT 0)""",
            "CREATE INDEX idx_logs_timestamp ON $T_LOGS(timestamp)",
            """CREATE TABLE $T_DAY_GOALS (
                epoch_day INTEGER PRIMARY KEY NOT NULL, goal_ml INTEGER NOT NULL,
                hot_boost INTEGER NOT NULL DEFAULT 0, workout_boost INTEGER NOT NULL DEFAULT 0)""",
            """CREATE TABLE $T_MESSAGES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                preset_key TEXT, text TEXT, category TEXT NOT NULL,
                enabled INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0)""",
            """CREATE TABLE $T_RUNS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                challenge_key TEXT NOT NULL, start_day INTEGER NOT NULL, status TEXT NOT NULL,
                progress INTEGER NOT NULL DEFAULT 0, grace_used INTEGER NOT NULL DEFAULT 0,
                last_evaluated_day INTEGER, ended_day INTEGER)""",
            """CREATE TABLE $T_ACHIEVEMENTS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                achievement_key TEXT NOT NULL, earned_at INTEGER NOT NULL, run_id INTEGER,
                seen INTEGER NOT NULL DEFAULT 0)"""
        )
    }

    /** Carries the set of tables touched by each write. */
    private val invalidations = MutableSharedFlow<Set<String>>(extraBufferCapacity = 64)

    override fun onConfigure(db: SQLiteDatabase) {
        // Foreign key enforcement stays off; the schema declares no REFERENCES clauses.
        db.setForeignKeyConstraintsEnabled(false)
        // Write-ahead logging lets reads through readableDatabase run while a write transaction is
        // open.
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The index statement must follow the logs table it indexes, which is why SCHEMA is kept
        // in execution order.
        for (stmt in SCHEMA) db.execSQL(stmt)
        // Seeding runs on the same db handle during creation, so a fresh database opens with
        // presets already in place.
        seedPresets(db)
    }

    /** No migrations exist yet. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    // ---------------- Reactive invalidation ----------------

    /**
     * Emits [query]'s result on subscription and again after every write that touches
     * any of [tables].
     */
    fun <T> observe(vararg tables: String, query: (SQLiteDatabase) -> T): Flow<T> {
        // onSubscription emits the current state. conflate coalesces bursts of writes;
        // flowOn runs the synchronous cursor work on the IO dispatcher.
        val names = tables.toSet()
        // Each write's table set is matched against this query's tables, then mapped to Unit so
        // conflate keeps only one pending signal. A burst of writes during a slow query therefore
        // triggers one re-run, not one per write.
        return invalidations
            .onSubscription { emit(names) }
            .filter { written -> written.any { it in names } }
            .map { }
            .conflate()
            .map { query(readableDatabase) }
            .flowOn(Dispatchers.IO)
    }

    /** One-shot read on the IO dispatcher. */
    suspend fun <T> read(query: (SQLiteDatabase) -> T): T = withContext(Dispatchers.IO) {
        query(readableDatabase)
    }

    /** Runs [block] in a transaction, then wakes every reactive query on [tables]. */
    suspend fun <T> write(vararg tables: String, block: (SQLiteDatabase) -> T): T {
        val result = withContext(Dispatchers.IO) {
            val db = writableDatabase
            db.beginTransaction()
            try {
                // The transaction is marked successful only once block returns normally, so a
                // thrown exception rolls back every statement in it.
                block(db).also { db.setTransactionSuccessful() }
            } finally {
                db.endTransaction()
            }
        }
        // Reached only after the transaction commits. If block throws, endTransaction rolls back,
        // the exception propagates and no observer is woken. With no subscribers the emitted set
        // is simply dropped.
        invalidations.tryEmit(tables.toSet())
        return result
    }

    /** Wakes every reactive query. */
    fun invalidateAll() {
        // Wakes observers regardless of which tables they declared.
        invalidations.tryEmit(ALL_TABLES.toSet())
    }

    // ---------------- Seeding ----------------

    /** Inserts each built-in preset that has no row yet, matched by preset_key. */
    fun seedPresets(db: SQLiteDatabase, drinks: Boolean = true, cups: Boolean = true, messages: Boolean = true) {
        // Preset key -> drink row id, so seeded cups can reference their default drink.
        val drinkIds = linkedMapOf<String, Long>()
        // sort_order is the preset's position in the full list, not among newly inserted rows. If
        // the second of three presets already exists, the third still gets order 2.
        for ((index, preset) in Presets.drinks.withIndex()) {
            val existing = db.queryLong("SELECT id FROM $T_DRINKS WHERE preset_key = ?", preset.key)
            // With drinks off, existing preset rows are still mapped so seeded cups can link to
            // them. Presets without a row are skipped and stay unmapped.
            if (existing == null && drinks) {
                drinkIds[preset.key] = db.insertOrThrow(T_DRINKS, null, ContentValues().apply {
                    put("preset_key", preset.key); putNull("name"); put("icon", preset.icon)
                    put("color", preset.color.toInt()); put("hydration_pct", preset.hydrationPct)
                    put("caffeine_per_100ml", preset.caffeinePer100ml)
                    put("sugary", if (preset.sugary) 1 else 0)
                    put("sort_order", index); put("archived", 0)
                })
            } else if (existing != null) {
                drinkIds[preset.key] = existing
            }
        }
        // Cups already present by preset_key are left untouched, so reseeding never overwrites
        // user edits to them.
        if (cups) Presets.cups.forEachIndexed { index, preset ->
            if (db.queryLong("SELECT id FROM $T_CUPS WHERE preset_key = ?", preset.key) != null) return@forEachIndexed
            db.insertOrThrow(T_CUPS, null, ContentValues().apply {
                put("preset_key", preset.key); putNull("name"); put("volume_ml", preset.volumeMl)
                put("icon", preset.icon); put("color", preset.color.toInt())
                // A cup whose default drink key has no mapped id gets a NULL default_drink_id.
                // This happens when its drink was neither found nor inserted in this pass.
                if (drinkIds[preset.defaultDrinkKey] != null) put("default_drink_id", drinkIds[preset.defaultDrinkKey])
                else putNull("default_drink_id")
                put("sort_order", index); put("archived", 0)
            })
        }
        if (messages) for (preset in Presets.messages) {
            if (db.queryLong("SELECT id FROM $T_MESSAGES WHERE preset_key = ?", preset.key) != null) continue
            db.insertOrThrow(T_MESSAGES, null, ContentValues().apply {
                put("preset_key", preset.key); putNull("text"); put("category", preset.category.name)
                put("enabled", 1); put("deleted", 0)
            })
        }
    }
}
