/*
 * Summary of a backup: counts for each record kind, export time, and optional first and last log
 * timestamps.
 */
package com.quadevik.nuush.backup

data class BackupPreview(
    val exportedAt: Long,
    val drinks: Int,
    val cups: Int,
    val logs: Int,
    val days: Int,
    val messages: Int,
    val challengeRuns: Int,
    val achievements: Int,
    val firstLogAt: Long?,
    val lastLogAt: Long?,
)
