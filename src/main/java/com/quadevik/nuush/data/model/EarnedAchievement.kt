/*
 * Records an achievement key earned at a given time, optionally tied to a run.
 */
package com.quadevik.nuush.data.model

data class EarnedAchievement(
    val id: Long = 0,
    val key: String,
    val earnedAt: Long,
    val runId: Long? = null,
    val seen: Boolean = false
)
