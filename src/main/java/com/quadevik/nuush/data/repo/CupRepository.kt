package com.quadevik.nuush.data.repo

import android.content.ContentValues
import android.database.Cursor
import com.quadevik.nuush.data.db.NuushDatabase
import com.quadevik.nuush.data.db.bool
import com.quadevik.nuush.data.db.int_
import com.quadevik.nuush.data.db.long_
import com.quadevik.nuush.data.db.longOrNull
import com.quadevik.nuush.data.db.queryLong
import com.quadevik.nuush.data.db.str
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.seed.Presets
import kotlinx.coroutines.flow.Flow

/** Data access for [Cup] presets. See [DrinkRepository] for the Flow semantics. */
class CupRepository(private val db: NuushDatabase) {

    /** All cups, live. Includes archived ones only when [includeArchived] is true. */
    fun observeCups(includeArchived: Boolean = false): Flow<List<Cup>> =
        db.observe("cups") { d ->
            d.rawQuery(
                "SELECT * FROM cups " + (if (includeArchived) "" else "WHERE archived = 0") +
                    " ORDER BY sort_order, id",
                emptyArray(),
            ).use { c -> List(c.count) { c.moveToNext(); mapCup(c) } }
        }

    /** All cups as a one-shot list. Includes archived by default. */
    suspend fun getAll(includeArchived: Boolean = true): List<Cup> = db.read { d ->
        d.rawQuery(
            "SELECT * FROM cups " + (if (includeArchived) "" else "WHERE archived = 0") +
                " ORDER BY sort_order, id",
            emptyArray(),
        ).use { c -> List(c.count) { c.moveToNext(); mapCup(c) } }
    }

    /** Looks up a single cup by id, or null. */
    suspend fun get(id: Long): Cup? = db.read { d ->
        d.rawQuery("SELECT * FROM cups WHERE id = ?", arrayOf(id.toString())).use { c ->
            if (c.moveToNext()) mapCup(c) else null
        }
    }

    /**
     * Inserts a new cup (appended after the current highest `sort_order`) or updates the
     * existing one matching `cup.id`. Returns the cup's `id`.
     */
    suspend fun upsert(cup: Cup): Long = db.write("cups") { d ->
        val values = ContentValues().apply {
            put("preset_key", cup.presetKey)
            put("name", cup.name)
            put("volume_ml", cup.volumeMl)
            put("icon", cup.icon)
            put("color", cup.color)
            // An explicit NULL is needed so an update clears a previous default; a key left out of
            // the values would leave the column unchanged.
            if (cup.defaultDrinkId != null) put("default_drink_id", cup.defaultDrinkId)
            else putNull("default_drink_id")
            put("archived", if (cup.archived) 1 else 0)
        }
        // An id of 0 marks a cup not yet stored.
        if (cup.id == 0L) {
            // MAX over an empty table yields NULL, so the first cup gets order 0; with orders 0, 3
            // and 7 the new cup gets 8.
            val maxOrder = d.queryLong("SELECT MAX(sort_order) FROM cups") ?: -1L
            values.put("sort_order", maxOrder + 1)
            // Throws on a constraint failure rather than returning -1; the new row id is the
            // result.
            d.insertOrThrow("cups", null, values)
        } else {
            // Updates write the caller's sortOrder back, so a stale copy would undo an earlier
            // reorder.
            values.put("sort_order", cup.sortOrder)
            // If no row has this id nothing changes, yet the id is still returned.
            d.update("cups", values, "id = ?", arrayOf(cup.id.toString()))
            cup.id
        }
    }

    /**
     * Deletes the cup with [id], unless it has logged entries that reference it, in which
     * case it is archived instead.
     * Returns true if the row was deleted, false if it was archived.
     */
    suspend fun delete(id: Long): Boolean = db.write("cups") { d ->
        val used = d.queryLong("SELECT COUNT(*) FROM logs WHERE cup_id = ?", id.toString()) ?: 0L
        // Any log entry referencing the cup keeps the row so those entries still resolve; the
        // archived cup drops out of the default observeCups list.
        if (used > 0) {
            d.execSQL("UPDATE cups SET archived = 1 WHERE id = ?", arrayOf<Any?>(id))
            false
        } else {
            d.delete("cups", "id = ?", arrayOf(id.toString()))
            true
        }
    }

    /** Persists a new custom display order — `idsInOrder[i]` gets `sort_order = i`. */
    suspend fun reorder(idsInOrder: List<Long>) = db.write("cups") { d ->
        idsInOrder.forEachIndexed { i, id ->
            d.execSQL("UPDATE cups SET sort_order = ? WHERE id = ?", arrayOf(i, id))
        }
    }

    /** Un-archives + resets every built-in cup to its seeded name and volume, then seeds any missing presets. */
    suspend fun restorePresets() = db.write("cups", "drinks") { d ->
        // Reset built-in cups (keeping their slot, just un-archiving + resetting content).
        for (preset in Presets.cups) {
            // Null when no drink has that key, which leaves the cup without a default drink.
            val drinkId = d.queryLong("SELECT id FROM drinks WHERE preset_key = ?",
                preset.defaultDrinkKey)
            d.execSQL(
                "UPDATE cups SET archived = 0, name = NULL, " +
                    "volume_ml = ?, icon = ?, color = ?, default_drink_id = ? " +
                    "WHERE preset_key = ?",
                arrayOf<Any?>(preset.volumeMl, preset.icon, preset.color.toInt(),
                    drinkId, preset.key),
            )
        }
        // Seed any preset rows that were hard-deleted.
        db.seedPresets(d, false, true, false)
    }

    companion object {
        fun mapCup(c: Cursor) = Cup(
            id = c.long_("id"),
            presetKey = c.str("preset_key"),
            name = c.str("name"),
            volumeMl = c.int_("volume_ml"),
            icon = c.str("icon") ?: "glass",
            color = c.int_("color"),
            defaultDrinkId = c.longOrNull("default_drink_id"),
            sortOrder = c.int_("sort_order"),
            archived = c.bool("archived"),
        )
    }
}
