package com.quadevik.nuush.domain

import java.time.LocalDate

/** In-memory summary of one logical day. */
data class DaySummary(
    val date: LocalDate,
    val goalMl: Int,
    /** Each entry is one logged drink, anchored to its logical minute. */
    val logs: List<LogPoint>,
) {
    val volumeMl: Int get() = logs.sumOf { it.volumeMl }
    val hydrationMl: Int get() = logs.sumOf { it.hydrationMl }
    val caffeineMg: Double get() = logs.sumOf { it.caffeineMg }
    val goalMet: Boolean get() = goalMl > 0 && hydrationMl >= goalMl
    /**
     * Zero or negative goal gives 0 rather than dividing by zero. Not capped: 3000 ml against a
     * 2000 ml goal gives 1.5.
     */
    val progress: Float get() = if (goalMl <= 0) 0f else hydrationMl.toFloat() / goalMl
    val hasLogs: Boolean get() = logs.isNotEmpty()
}
