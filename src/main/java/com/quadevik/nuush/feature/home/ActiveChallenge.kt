package com.quadevik.nuush.feature.home

import com.quadevik.nuush.domain.challenge.ChallengeDefinition

/** An active challenge run together with its progress. */
data class ActiveChallenge(
    val runId: Long,
    val definition: ChallengeDefinition,
    val progress: Float,
)
