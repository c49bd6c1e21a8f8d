/*
 * Keeps a BackupData and its BackupPreview together as one immutable value that compares by both.
 */
package com.quadevik.nuush.feature.backup

import com.quadevik.nuush.backup.BackupData
import com.quadevik.nuush.backup.BackupPreview

data class PendingImport(
  val data: BackupData,
  val preview: BackupPreview,
)
