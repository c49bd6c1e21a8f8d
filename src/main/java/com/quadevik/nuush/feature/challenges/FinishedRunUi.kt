/*
 * Pairs a finished challenge run with its definition and whether it may be restarted.
 */
package com.quadevik.nuush.feature.challenges

import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.domain.challenge.ChallengeDefinition

data class FinishedRunUi(
    val run: ChallengeRun,
    val def: ChallengeDefinition,
    val canRestart: Boolean,
)
