/*
 * Reads and writes reminder messages in the reminder_messages table, turning each row into a
 * ReminderMessage through mapMessage. Reads skip rows whose deleted flag is 1 and sort by
 * category, then id. Every write passes the same table name to db.write that observeAll passes to
 * db.observe. Preset rows, those with a preset_key, are only hidden on delete and return through
 * restorePresets, while user rows are removed outright.
 */
package com.quadevik.nuush.data.repo

import android.content.ContentValues
import android.database.Cursor
import com.quadevik.nuush.data.db.NuushDatabase
import com.quadevik.nuush.data.db.bool
import com.quadevik.nuush.data.db.long_
import com.quadevik.nuush.data.db.str
import com.quadevik.nuush.data.model.MessageCategory
import com.quadevik.nuush.data.model.ReminderMessage
import kotlinx.coroutines.flow.Flow

class ReminderMessageRepository(private val db: NuushDatabase) {

    fun observeAll(): Flow<List<ReminderMessage>> = db.observe("reminder_messages") { d ->
        d.rawQuery(
            "SELECT * FROM reminder_messages WHERE deleted = 0 ORDER BY category, id",
            emptyArray(),
        ).use { c ->
            val list = ArrayList<ReminderMessage>(c.count)
            while (c.moveToNext()) list.add(mapMessage(c))
            list
        }
    }

    suspend fun getAll(): List<ReminderMessage> = db.read { d ->
        d.rawQuery(
            "SELECT * FROM reminder_messages WHERE deleted = 0 ORDER BY category, id",
            emptyArray(),
        ).use { c ->
            val list = ArrayList<ReminderMessage>(c.count)
            while (c.moveToNext()) list.add(mapMessage(c))
            list
        }
    }

    /**
     * Filtering happens in memory after the full read, so an empty categories set yields an empty
     * list.
     */
    suspend fun enabled(categories: Set<MessageCategory>): List<ReminderMessage> =
        getAll().filter { it.enabled && it.category in categories }

    suspend fun upsert(message: ReminderMessage): Long = db.write("reminder_messages") { d ->
        val values = ContentValues().apply {
            put("preset_key", message.presetKey)
            put("text", message.text)
            put("category", message.category.name)
            put("enabled", if (message.enabled) 1 else 0)
            put("deleted", 0)
        }
        // An id of 0 marks a new row, and insertOrThrow returns its generated id; otherwise the
        // given id is returned. Since deleted is written as 0 either way, saving also undoes a
        // soft delete.
        if (message.id == 0L) d.insertOrThrow("reminder_messages", null, values)
        else {
            d.update("reminder_messages", values, "id = ?", arrayOf(message.id.toString()))
            message.id
        }
    }

    suspend fun setEnabled(id: Long, enabled: Boolean) = db.write("reminder_messages") { d ->
        d.execSQL(
            "UPDATE reminder_messages SET enabled = ? WHERE id = ?",
            arrayOf(if (enabled) 1L else 0L, id),
        )
    }

    suspend fun delete(id: Long) = db.write("reminder_messages") { d ->
        d.execSQL("DELETE FROM reminder_messages WHERE id = ? AND preset_key IS NULL", arrayOf(id))
        d.execSQL("UPDATE reminder_messages SET deleted = 1 WHERE id = ? AND preset_key IS NOT NULL", arrayOf(id))
    }

    suspend fun restorePresets() = db.write("reminder_messages") { d ->
        d.execSQL("UPDATE reminder_messages SET deleted = 0, enabled = 1, text = NULL WHERE preset_key IS NOT NULL")
        db.seedPresets(d, false, false, true)
    }

    companion object {
        fun mapMessage(c: Cursor) = ReminderMessage(
            id = c.long_("id"),
            presetKey = c.str("preset_key"),
            text = c.str("text"),
            category = runCatching { MessageCategory.valueOf(c.str("category") ?: "") }
                .getOrDefault(MessageCategory.FUNNY),
            enabled = c.bool("enabled"),
        )
    }
}
