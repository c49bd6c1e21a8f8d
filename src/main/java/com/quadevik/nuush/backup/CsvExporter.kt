/*
 * Exports every log as one CSV row holding the Gregorian date, Jalali date and local time, the
 * localized drink and cup names, volume and hydration amounts, and caffeine. Logs, drinks and cups
 * are read from the repositories first. Drinks and cups go into id maps, and the rows are then
 * written on the IO dispatcher. Only errors raised inside the writing block become a
 * BackupException with WRITE_FAILED.
 */
package com.quadevik.nuush.backup

import android.content.Context
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.core.time.JalaliDate
import com.quadevik.nuush.domain.backup.Csv
import com.quadevik.nuush.ui.components.LocalizedNames
import java.io.OutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes all logs to [out] as CSV (CRLF line endings, `\uFEFF` BOM).
 * Throws [BackupException] when writing fails.
 */
class CsvExporter(private val container: AppContainer) {
    /**
     * The out stream is flushed but never closed here, so closing it stays with the caller;
     * localizedContext decides the language of the names.
     */
    suspend fun export(out: OutputStream, localizedContext: Context) {
        val logs = container.logRepository.getAllLogs()
        // The id maps make each row's lookup constant-time; a failure in these reads propagates
        // unwrapped.
        val drinksById = container.drinkRepository.getAll(true).associateBy { it.id }
        val cupsById = container.cupRepository.getAll(true).associateBy { it.id }
        val clock = DayClock()
        withContext(Dispatchers.IO) {
            try {
                // The writer is buffered, so output may not reach out until the flush at the end.
                val w = out.writer(Charsets.UTF_8).buffered()
                w.write("\uFEFF") // UTF-8 BOM
                w.write(Csv.row(HEADER))
                // Names can repeat on every row, so localize each distinct id once.
                val nameCache = HashMap<Long, String>()
                for (log in logs) {
                    val local = clock.localDateTime(log.timestamp)
                    val greg = local.toLocalDate()
                    val jalali = JalaliDate.from(greg)
                    w.write(
                        listOf(
                            "%04d-%02d-%02d".format(
                                java.util.Locale.US, greg.year, greg.monthValue, greg.dayOfMonth,
                            ),
                            "%04d/%02d/%02d".format(
                                java.util.Locale.US, jalali.year, jalali.month, jalali.day,
                            ),
                            "%02d:%02d".format(java.util.Locale.US, local.hour, local.minute),
                            Csv.escape(
                                nameCache.getOrPut(log.drinkId) {
                                    // A drink id missing from the map passes null to drinkName.
                                    LocalizedNames.drinkName(localizedContext, drinksById[log.drinkId])
                                },
                                true,
                            ),
                            log.volumeMl.toString(),
                            log.hydrationMl.toString(),
                            formatCaffeine(log.caffeineMg),
                            Csv.escape(
                                log.cupId?.let { id ->
                                    cupsById[id]?.let { cup -> LocalizedNames.cupName(localizedContext, cup) }
                                } ?: "",
                                true,
                            ),
                        ).joinToString(","),
                    )
                    // An explicit CRLF keeps row endings the same on every platform.
                    w.write("\r\n")
                }
                // Without this flush the buffered tail would be lost, since the writer is never
                // closed.
                w.flush()
            } catch (e: Exception) {
                // Coroutine cancellation is also an Exception, so it too surfaces as WRITE_FAILED.
                throw BackupException(BackupError.WRITE_FAILED, e)
            }
        }
    }

    /**
     * Rounds to one decimal and drops a trailing ".0": 12.0 gives "12", 12.34 gives "12.3", 0.04
     * formats as "0.0" and ends as "0".
     */
    private fun formatCaffeine(mg: Double): String =
        if (mg == 0.0 || mg.isNaN()) "0" else "%.1f".format(java.util.Locale.US, mg).removeSuffix(".0")

    private companion object {
        // The order of these names must match the column order built for each row.
        val HEADER = listOf(
            "date_gregorian", "date_jalali", "time", "drink", "volume_ml",
            "hydration_ml", "caffeine_mg", "cup",
        )
    }
}
