package com.quadevik.nuush.data.repo

import android.database.sqlite.SQLiteDatabase
import com.quadevik.nuush.data.model.DrinkLog
import kotlin.ranges.LongRange

/**
 * range.last must stay below Long.MAX_VALUE, or adding one overflows to a negative bound.
 */
class LogsQuery(
    private val repository: LogRepository,
    private val range: LongRange,
) : (SQLiteDatabase) -> List<DrinkLog> {
    // The range is inclusive; the query takes an exclusive upper bound.
    override operator fun invoke(d: SQLiteDatabase): List<DrinkLog> =
        repository.queryLogs(d, range.first, range.last + 1)
}
