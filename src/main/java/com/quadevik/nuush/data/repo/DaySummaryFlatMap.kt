/*
 * Splits a settings and clock pair, then forwards into the collector a database flow over three
 * tables that builds day summaries for the from-to range.
 */
package com.quadevik.nuush.data.repo

import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.domain.DaySummary

import java.time.LocalDate

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class DaySummaryFlatMap(
    private val repository: LogRepository,
    private val from: LocalDate,
    private val to: LocalDate,
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<DaySummary>>,
        pair: Pair<AppSettings, DayClock>,
    ) {
        val (settings, clock) = pair
        // Summaries always use the settings and clock captured at this call, so a new pair needs a
        // new invoke.
        val flow = repository.db.observe("logs", "day_goals", "drinks") { db ->
            repository.buildSummaries(db, settings, clock, from, to)
        }
        collector.emitAll(flow)
    }
}
