package com.quadevik.nuush.domain.backup

import java.util.Locale

/**
 * Pure matching/dedupe rules used by the importer. No Android, no Room: the keys and
 * decisions live here.
 */
object BackupMerge {

    /**
     * One or more of any whitespace, including tabs and newlines, so "Green\t\tTea" and "green
     * tea" share a key.
     */
    private val WHITESPACE = Regex("\\s+")

    /**
     * The fallback match key: trim, collapse internal whitespace to single spaces, lowercase.
     * Locale-independent (Locale.ROOT). Blank input gives null.
     */
    fun normalizeName(name: String?): String? {
        if (name == null) return null
        // Locale.ROOT keeps keys the same on every device; a Turkish default locale would
        // lowercase 'I' differently.
        val result = name.trim().replace(WHITESPACE, " ").lowercase(Locale.ROOT)
        return result.ifEmpty { null }
    }

    /**
     * Resolve a library match for [incoming] against [existing].
     *
     * Order: non-blank preset key first, so it wins even if a custom drink now shares its name.
     * Then the normalized-name fallback. Null means no match.
     */
    fun findMatch(incoming: MatchCandidate, existing: List<MatchCandidate>): Long? {
        incoming.presetKey?.let { key ->
            if (key.isNotBlank()) {
                // First preset match wins. A blank key skips to the name fallback instead of
                // matching other blank keys.
                existing.firstOrNull { it.presetKey == key }?.let { return it.id }
            }
        }
        // A null or blank name never matches, even against existing blank names.
        val norm = normalizeName(incoming.name) ?: return null
        // Each existing name is normalized on every call. If two share a normalized name, the
        // earlier list entry wins.
        return existing.firstOrNull { normalizeName(it.name) == norm }?.id
    }

    /** Log dedupe key: timestamp + volume + drink. */
    fun logKey(timestamp: Long, volumeMl: Int, drinkId: Long): String =
        "$timestamp|$volumeMl|$drinkId"

    // --- Run history, keyed by the run's challenge and start day ---

    fun runKey(challengeKey: String, startDay: Long): String =
        "$challengeKey|$startDay"

    /**
     * Decide whether to SKIP importing a historical run.
     * Skip if a run with the same challenge+start-day already exists, OR if the backup has the
     * challenge ACTIVE and a local ACTIVE run already uses that challenge.
     */
    fun skipRun(
        challengeKey: String,
        startDay: Long,
        active: Boolean,
        existingRunKeys: Set<String>,
        activeChallengeKeys: Set<String>,
    ): Boolean =
        runKey(challengeKey, startDay) in existingRunKeys ||
            (active && challengeKey in activeChallengeKeys)

    /**
     * Recorded-challenge key: progress key + earnedAt when from a run, so distinct
     * same-challenge runs are kept; otherwise a single `once|key` entry.
     */
    fun achievementKey(key: String, earnedAt: Long, fromRun: Boolean = true): String =
        if (fromRun) "$key|$earnedAt" else "once|$key"

    /** True when any id occurs more than once. */
    fun hasDuplicateIds(ids: List<Long>): Boolean = ids.size != ids.toHashSet().size

    /** Message dedupe key: the normalized text. */
    fun messageKey(text: String?): String? = normalizeName(text)

    /** A schema this build understands: from 1 up to [currentSchema]. */
    fun isSupportedSchema(schema: Int, currentSchema: Int): Boolean =
        schema in 1..currentSchema
}
