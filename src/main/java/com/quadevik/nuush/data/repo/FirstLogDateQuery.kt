/*
 * Finds the earliest log timestamp and maps it to a logical date through the DayClock.
 */
package com.quadevik.nuush.data.repo

import android.database.sqlite.SQLiteDatabase
import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.db.queryLong
import java.time.LocalDate

class FirstLogDateQuery(private val clock: DayClock) : (SQLiteDatabase) -> LocalDate? {
    /**
     * A null timestamp yields null without conversion.
     */
    override operator fun invoke(d: SQLiteDatabase): LocalDate? =
        d.queryLong("SELECT MIN(timestamp) FROM logs")?.let(clock::logicalDate)
}
