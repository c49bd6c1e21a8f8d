package com.quadevik.nuush.data.repo

import com.quadevik.nuush.core.time.DayClock
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import java.time.LocalDate

/** Re-emits the date of the earliest log, observed for the given day clock. */
class FirstLogDateFlatMap(private val repository: LogRepository) {
    /**
     * Forwards every result of the observed query and adds nothing, so this suspends for as long
     * as the observation lasts.
     */
    suspend operator fun invoke(collector: FlowCollector<LocalDate?>, clock: DayClock) {
        collector.emitAll(
            repository.db.observe("logs", query = FirstLogDateQuery(clock)),
        )
    }
}
