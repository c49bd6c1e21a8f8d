/*
 * Holds the history range, today's date and per-day summaries keyed by date; the derived figures
 * are recomputed on each read and ignore days after today.
 */
package com.quadevik.nuush.feature.history

import com.quadevik.nuush.domain.DaySummary
import java.time.LocalDate

data class HistoryUiState(
    val loaded: Boolean = false,
    val today: LocalDate = LocalDate.now(),
    val from: LocalDate? = null,
    val to: LocalDate? = null,
    val summaries: Map<LocalDate, DaySummary> = emptyMap(),
) {
    /** Summaries on or before today. */
    private val pastDays get() = summaries.values.filter { !it.date.isAfter(today) }
    val loggedDays get() = pastDays.count { it.hasLogs }
    val goalDays get() = pastDays.count { it.goalMet }
    val averageMl get() = pastDays.filter { it.hasLogs }.let {
        // Integer mean over logged days only: 1000 and 1501 ml give 1250; no logged days gives 0.
        if (it.isEmpty()) 0 else it.sumOf { s -> s.hydrationMl } / it.size
    }
}
