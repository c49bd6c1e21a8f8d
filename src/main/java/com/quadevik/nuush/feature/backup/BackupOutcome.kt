/*
 * Lists the possible backup results. Merged and Failed carry a MergeResult or a BackupError, and
 * the other variants are data-less singletons.
 */
package com.quadevik.nuush.feature.backup

import com.quadevik.nuush.backup.BackupError
import com.quadevik.nuush.backup.MergeResult

/** One-shot result of a backup export or import. */
sealed interface BackupOutcome {
    data object JsonSaved : BackupOutcome
    data object CsvSaved : BackupOutcome
    data class Merged(val result: MergeResult) : BackupOutcome
    data object Replaced : BackupOutcome
    data object NoPicker : BackupOutcome
    data class Failed(val error: BackupError) : BackupOutcome
}
