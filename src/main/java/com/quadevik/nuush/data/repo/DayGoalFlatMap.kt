/*
 * Forwards into the given collector a flow built from the repository's database observe call,
 * whose query yields the stored goal for one date or a fallback goal using the passed goalMl.
 */
package com.quadevik.nuush.data.repo

import com.quadevik.nuush.data.model.DayGoal

import java.time.LocalDate

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class DayGoalFlatMap(
    private val repository: LogRepository,
    private val date: LocalDate,
) {
    suspend operator fun invoke(collector: FlowCollector<DayGoal?>, goalMl: Int) {
        // The fallback runs when queryDayGoal returns null; for example, epoch day 1 with goalMl
        // 2000 yields DayGoal(1, 2000).
        val flow = repository.db.observe("day_goals") { db ->
            repository.queryDayGoal(db, date.toEpochDay())
                ?: DayGoal(
                    epochDay = date.toEpochDay(),
                    goalMl = goalMl,
                )
        }
        collector.emitAll(flow)
    }
}
