/*
 * Describes one reminder message: an optional preset key and text, a category and an enabled flag.
 */
package com.quadevik.nuush.data.model

data class ReminderMessage(
    val id: Long = 0,
    val presetKey: String? = null,
    val text: String? = null,
    val category: MessageCategory = MessageCategory.FUNNY,
    val enabled: Boolean = true
)
