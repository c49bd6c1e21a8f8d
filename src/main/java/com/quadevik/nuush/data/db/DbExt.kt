package com.quadevik.nuush.data.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Runs [sql] with [args] bound to its `?` placeholders and reads column 0 of the first row.
 * Null when there is no row or the value is SQL NULL (for example MAX over an empty table).
 */
fun SQLiteDatabase.queryLong(sql: String, vararg args: String): Long? =
    rawQuery(sql, arrayOf(*args)).use { c ->
        if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null
    }

/** Text of column [name]; null when the value is NULL or the column is absent. */
fun Cursor.str(name: String): String? {
    val i = getColumnIndex(name)
    return if (i < 0 || isNull(i)) null else getString(i)
}

fun Cursor.long_(name: String): Long = getLong(getColumnIndexOrThrow(name))

fun Cursor.int_(name: String): Int = getInt(getColumnIndexOrThrow(name))

fun Cursor.double_(name: String): Double = getDouble(getColumnIndexOrThrow(name))

/** True when the stored integer is not 0. */
fun Cursor.bool(name: String): Boolean = getInt(getColumnIndexOrThrow(name)) != 0

/** Null when the value is NULL. */
fun Cursor.longOrNull(name: String): Long? {
    val i = getColumnIndexOrThrow(name)
    return if (isNull(i)) null else getLong(i)
}
