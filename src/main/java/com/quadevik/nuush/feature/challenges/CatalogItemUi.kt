package com.quadevik.nuush.feature.challenges

import com.quadevik.nuush.domain.challenge.ChallengeDefinition

/**
 * Pairs a challenge definition with its active flag and run history.
 */
data class CatalogItemUi(
    val def: ChallengeDefinition,
    val active: Boolean,
    val timesCompleted: Int,
    /** Whether the challenge was run before. */
    val ranBefore: Boolean,
)
