/*
 * Backup record of one message: optional preset key or text, category, and enabled and deleted
 * flags.
 */
package com.quadevik.nuush.backup

import com.quadevik.nuush.data.model.MessageCategory

data class BackupMessage(
    val id: Long,
    val presetKey: String?,
    val text: String?,
    val category: MessageCategory,
    val enabled: Boolean,
    val deleted: Boolean,
)
