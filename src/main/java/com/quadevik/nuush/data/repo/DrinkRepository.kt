package com.quadevik.nuush.data.repo

import android.content.ContentValues
import android.database.Cursor
import com.quadevik.nuush.data.db.NuushDatabase
import com.quadevik.nuush.data.db.bool
import com.quadevik.nuush.data.db.double_
import com.quadevik.nuush.data.db.int_
import com.quadevik.nuush.data.db.long_
import com.quadevik.nuush.data.db.queryLong
import com.quadevik.nuush.data.db.str
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.seed.Presets
import kotlinx.coroutines.flow.Flow

/**
 * Data access for [Drink] presets. [observeDrinks] is a Flow that re-emits whenever a
 * write touches `drinks`.
 */
class DrinkRepository(private val db: NuushDatabase) {

    /** All drinks, live. Includes archived ones only when [includeArchived] is true. */
    fun observeDrinks(includeArchived: Boolean = false): Flow<List<Drink>> =
        db.observe("drinks") { d ->
            d.rawQuery(
                "SELECT * FROM drinks " + (if (includeArchived) "" else "WHERE archived = 0") +
                    " ORDER BY sort_order, id",
                emptyArray(),
            ).use { c -> List(c.count) { c.moveToNext(); mapDrink(c) } }
        }

    /** All drinks as a one-shot list. Includes archived by default. */
    suspend fun getAll(includeArchived: Boolean = true): List<Drink> = db.read { d ->
        d.rawQuery(
            "SELECT * FROM drinks " + (if (includeArchived) "" else "WHERE archived = 0") +
                " ORDER BY sort_order, id",
            emptyArray(),
        ).use { c -> List(c.count) { c.moveToNext(); mapDrink(c) } }
    }

    /** Looks up a single drink by id, or null. */
    suspend fun get(id: Long): Drink? = db.read { d ->
        d.rawQuery("SELECT * FROM drinks WHERE id = ?", arrayOf(id.toString())).use { c ->
            if (c.moveToNext()) mapDrink(c) else null
        }
    }

    /** Looks up a seeded preset by its stable key, or null. */
    suspend fun getByPresetKey(key: String): Drink? = db.read { d ->
        d.rawQuery("SELECT * FROM drinks WHERE preset_key = ?", arrayOf(key)).use { c ->
            if (c.moveToNext()) mapDrink(c) else null
        }
    }

    /**
     * Inserts a new drink (appended after the current highest `sort_order`) or updates the
     * existing one matching `drink.id`. Returns the drink's `id`.
     */
    suspend fun upsert(drink: Drink): Long = db.write("drinks") { d ->
        val values = ContentValues().apply {
            put("preset_key", drink.presetKey)
            put("name", drink.name)
            put("icon", drink.icon)
            put("color", drink.color)
            put("hydration_pct", drink.hydrationPct)
            put("caffeine_per_100ml", drink.caffeinePer100ml)
            put("sugary", if (drink.sugary) 1 else 0)
            put("archived", if (drink.archived) 1 else 0)
        }
        // An id of 0 marks a drink not yet stored.
        if (drink.id == 0L) {
            // MAX over an empty table yields NULL, so the first drink gets order 0; after orders
            // 0, 1 and 4 a new drink gets 5.
            val maxOrder = d.queryLong("SELECT MAX(sort_order) FROM drinks") ?: -1L
            values.put("sort_order", maxOrder + 1)
            // Throws on a constraint failure instead of returning -1; yields the new row id.
            d.insertOrThrow("drinks", null, values)
        } else {
            // The caller's sortOrder is written back, so passing a stale copy would overwrite a
            // later reorder.
            values.put("sort_order", drink.sortOrder)
            // An id with no row changes nothing but is still returned.
            d.update("drinks", values, "id = ?", arrayOf(drink.id.toString()))
            drink.id
        }
    }

    /**
     * Deletes the drink with [id], unless it has logged entries that reference it, in which
     * case it is archived instead. Returns true if the row was deleted, false if it was
     * archived.
     *
     * Also clears the `default_drink_id` of any cup pointing at this drink.
     */
    suspend fun delete(id: Long): Boolean = db.write("drinks", "cups") { d ->
        val used = d.queryLong("SELECT COUNT(*) FROM logs WHERE drink_id = ?", id.toString()) ?: 0L
        // Runs in both branches, so even an archived drink stops being any cup's default; this is
        // why the write also names cups, letting cup observers re-emit.
        d.execSQL("UPDATE cups SET default_drink_id = NULL WHERE default_drink_id = ?",
            arrayOf<Any?>(id))
        // Log entries keep referencing the drink, so it is archived rather than removed;
        // observeDrinks hides it by default.
        if (used > 0) {
            d.execSQL("UPDATE drinks SET archived = 1 WHERE id = ?", arrayOf<Any?>(id))
            false
        } else {
            // Returns true even when no row had this id.
            d.delete("drinks", "id = ?", arrayOf(id.toString()))
            true
        }
    }

    /** Persists a new custom display order — `idsInOrder[i]` gets `sort_order = i`. */
    suspend fun reorder(idsInOrder: List<Long>) = db.write("drinks") { d ->
        idsInOrder.forEachIndexed { i, id ->
            d.execSQL("UPDATE drinks SET sort_order = ? WHERE id = ?", arrayOf(i, id))
        }
    }

    /**
     * Un-archives + resets every built-in drink to its seeded name, color, and stats, then
     * seeds any missing presets.
     */
    suspend fun restorePresets() = db.write("drinks", "cups") { d ->
        for (preset in Presets.drinks) {
            // Setting name to NULL is what resets a renamed drink to its seeded name; sort_order
            // is left alone, so each drink keeps its slot.
            d.execSQL(
                "UPDATE drinks SET archived = 0, name = NULL, " +
                    "icon = ?, color = ?, hydration_pct = ?, caffeine_per_100ml = ?, sugary = ? " +
                    "WHERE preset_key = ?",
                arrayOf<Any?>(
                    preset.icon, preset.color.toInt(),
                    preset.hydrationPct, preset.caffeinePer100ml,
                    if (preset.sugary) 1 else 0, preset.key,
                ),
            )
        }
        // Seed any preset rows that were hard-deleted.
        db.seedPresets(d, true, false, false)
    }

    companion object {
        fun mapDrink(c: Cursor) = Drink(
            id = c.long_("id"),
            presetKey = c.str("preset_key"),
            name = c.str("name"),
            icon = c.str("icon") ?: "water_drop",
            color = c.int_("color"),
            hydrationPct = c.int_("hydration_pct"),
            caffeinePer100ml = c.double_("caffeine_per_100ml"),
            sugary = c.bool("sugary"),
            sortOrder = c.int_("sort_order"),
            archived = c.bool("archived"),
        )
    }
}
