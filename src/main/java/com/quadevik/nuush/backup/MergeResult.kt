package com.quadevik.nuush.backup

/**
 * Counts of items added by a merge.
 */
data class MergeResult(
    /** Domain entries (intake logs) added. */
    val logsAdded: Int,
    /** Catalog growth (drinks added). */
    val drinksAdded: Int,
    /** Cup profiles added. */
    val cupsAdded: Int,
)
