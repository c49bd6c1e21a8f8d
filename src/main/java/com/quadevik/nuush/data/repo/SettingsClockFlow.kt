package com.quadevik.nuush.data.repo

import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.model.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Expects pairs as (goalMl, dayStartMinute). Both are Int, so swapping the order would compile and
 * silently mix them up.
 */
private class SettingsClockFlow(private val source: Flow<Pair<Int, Int>>) : Flow<Pair<AppSettings, DayClock>> {
    override suspend fun collect(collector: FlowCollector<Pair<AppSettings, DayClock>>) {
        // Only goal and day start are carried over; every other setting keeps its default.
        source.collect { (goalMl, dayStartMinute) ->
            collector.emit(AppSettings(goalMl = goalMl, dayStartMinute = dayStartMinute) to DayClock(dayStartMinute))
        }
    }
}
