/*
 * Wraps each incoming Int in a DayClock and forwards it to the downstream DayClock collector.
 */
package com.quadevik.nuush.data.repo

import com.quadevik.nuush.core.time.DayClock
import kotlinx.coroutines.flow.FlowCollector

class DayClockCollector(
    private val collector: FlowCollector<DayClock>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        collector.emit(DayClock(value))
    }
}
