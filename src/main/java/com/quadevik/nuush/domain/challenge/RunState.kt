package com.quadevik.nuush.domain.challenge

/**
 * The trackable state of a run. Ended runs keep their last [progress].
 */
data class RunState(
    val startDay: Long,
    val status: RunOutcome = RunOutcome.ACTIVE,
    val progress: Int = 0,
    val graceUsed: Int = 0,
    val lastEvaluatedDay: Long? = null,
    val endedDay: Long? = null,
)
