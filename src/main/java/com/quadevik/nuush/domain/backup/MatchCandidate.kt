package com.quadevik.nuush.domain.backup

/** Minimal view of a preset or custom drink for match resolution. */
data class MatchCandidate(
    val id: Long,
    val presetKey: String?,
    val name: String?,
)
