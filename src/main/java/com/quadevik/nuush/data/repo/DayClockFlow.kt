/*
 * Maps an Int flow to DayClock values by collecting the source through a DayClockCollector on each
 * collect.
 */
package com.quadevik.nuush.data.repo

import com.quadevik.nuush.core.time.DayClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DayClockFlow(private val source: Flow<Int>) : Flow<DayClock> {
    override suspend fun collect(collector: FlowCollector<DayClock>) {
        source.collect(DayClockCollector(collector))
    }
}
