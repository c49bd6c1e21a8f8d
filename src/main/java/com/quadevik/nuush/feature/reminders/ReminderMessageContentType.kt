package com.quadevik.nuush.feature.reminders

import com.quadevik.nuush.data.model.ReminderMessage

/**
 * Content types for the reminder messages lazy list: maps an index to the
 * content type of the message at that position.
 */
internal class ReminderMessageContentType(
    private val contentType: (ReminderMessage) -> Any?,
    private val items: List<ReminderMessage>
) : (Int) -> Any? {
    /**
     * Index must be within items; rows with equal content types may reuse each other's
     * compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
