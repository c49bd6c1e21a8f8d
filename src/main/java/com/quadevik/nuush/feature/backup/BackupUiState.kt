package com.quadevik.nuush.feature.backup

/** State for the transient backup UI. */
data class BackupUiState(
    val busy: BackupTask? = null,
    val pending: PendingImport? = null,
    val outcome: BackupOutcome? = null,
)
