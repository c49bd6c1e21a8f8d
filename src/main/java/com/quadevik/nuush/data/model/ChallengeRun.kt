/*
 * Records one attempt at a challenge, starting ACTIVE with zero progress and no grace used.
 */
package com.quadevik.nuush.data.model

data class ChallengeRun(
    val id: Long = 0,
    val challengeKey: String,
    val startDay: Long,
    val status: RunStatus = RunStatus.ACTIVE,
    val progress: Int = 0,
    val graceUsed: Int = 0,
    val lastEvaluatedDay: Long? = null,
    val endedDay: Long? = null,
)
