/*
 * Maps each upstream settings value to its goalMl, emitting one Int per value without filtering
 * repeats.
 */
package com.quadevik.nuush.data.repo

import com.quadevik.nuush.data.model.AppSettings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class GoalMlFlow(private val source: Flow<AppSettings>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { settings -> collector.emit(settings.goalMl) }
    }
}
