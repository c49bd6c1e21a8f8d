/*
 * Observes drink logs between two dates, turning them into a timestamp range through whichever
 * DayClock invoke receives.
 */
package com.quadevik.nuush.data.repo

import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.model.DrinkLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import java.time.LocalDate

class LogsFlatMap(
    private val from: LocalDate,
    private val to: LocalDate,
    private val repository: LogRepository,
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<DrinkLog>>,
        clock: DayClock,
    ) {
        val range = clock.rangeOf(from, to)
        // emitAll keeps collecting the observed logs flow, so invoke suspends while that flow
        // runs.
        collector.emitAll(
            repository.db.observe("logs", query = LogsQuery(repository, range)),
        )
    }
}
