/*
 * Forwards each AppSettings value's dayStartMinute to the downstream Int collector; repeated
 * values are not filtered.
 */
package com.quadevik.nuush.data.repo

import com.quadevik.nuush.data.model.AppSettings
import kotlinx.coroutines.flow.FlowCollector

class DayStartMinuteCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        collector.emit(value.dayStartMinute)
    }
}
