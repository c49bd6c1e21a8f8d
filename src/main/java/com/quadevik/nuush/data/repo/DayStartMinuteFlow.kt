/*
 * Projects an AppSettings flow to dayStartMinute Ints; each collect re-collects the source through
 * a DayStartMinuteCollector.
 */
package com.quadevik.nuush.data.repo

import com.quadevik.nuush.data.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DayStartMinuteFlow(private val source: Flow<AppSettings>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(DayStartMinuteCollector(collector))
    }
}
