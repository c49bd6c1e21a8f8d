package com.quadevik.nuush.domain.challenge

/** A challenge definition in the catalog. */
data class ChallengeDefinition(
    val key: String,
    val rule: ChallengeRule,
    val iconKey: String,
    val colorArgb: Int,
)
