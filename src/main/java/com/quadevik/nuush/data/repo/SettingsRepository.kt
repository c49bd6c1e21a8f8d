package com.quadevik.nuush.data.repo

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadevik.nuush.data.db.NuushDatabase
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.AppSettingsJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * All device settings in a single JSON blob under the `app_settings` key.
 * Updates are serialized so concurrent read-modify-write cycles can't clobber each other.
 */
class SettingsRepository(private val db: NuushDatabase) {

    /**
     * Shared by update and replace so a read-modify-write cannot interleave with another write and
     * lose it.
     */
    private val mutex = Mutex()

    /** Reactive view of the current settings. */
    val settings: Flow<AppSettings> = db.observe("settings") { it.read() }.distinctUntilChanged()

    /**
     * Returns the first emitted value, which is read from the database.
     */
    suspend fun current(): AppSettings = settings.first()

    /** Applies [transform] to the current settings and persists the result. */
    suspend fun update(transform: (AppSettings) -> AppSettings): AppSettings = mutex.withLock {
        db.write("settings") { d ->
            val updated = transform(d.read())
            d.writeRaw(updated)
            updated
        }
    }

    /** Replaces the whole settings blob. */
    suspend fun replace(settings: AppSettings) = mutex.withLock {
        db.write("settings") { d -> d.writeRaw(settings) }
    }

    private fun SQLiteDatabase.read(): AppSettings {
        val raw = rawQuery("SELECT value FROM settings WHERE key = ?", arrayOf(KEY)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        } ?: return AppSettings()
        return runCatching { AppSettingsJson.fromJson(JSONObject(raw)) }.getOrDefault(AppSettings())
    }

    private fun SQLiteDatabase.writeRaw(settings: AppSettings) {
        // REPLACE overwrites the single row under KEY, relying on key being unique in the settings
        // table.
        insertWithOnConflict(
            "settings",
            null,
            ContentValues().apply {
                put("key", KEY)
                put("value", AppSettingsJson.toJson(settings).toString())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    private companion object {
        const val KEY = "app_settings"
    }
}
