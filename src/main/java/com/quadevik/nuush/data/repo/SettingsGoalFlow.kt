/*
 * Maps each settings value to a pair of goalMl then dayStartMinute, the same order
 * SettingsClockFlow destructures; equal repeated pairs are all emitted.
 */
package com.quadevik.nuush.data.repo

import com.quadevik.nuush.data.model.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SettingsGoalFlow(private val source: Flow<AppSettings>) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        source.collect { settings -> collector.emit(settings.goalMl to settings.dayStartMinute) }
    }
}
