package com.quadevik.nuush.feature.reminders

import com.quadevik.nuush.data.model.ReminderMessage

/**
 * List keys for the reminder messages lazy list: maps an index to the key
 * of the message at that position.
 */
internal class ReminderMessageItemKey(
    private val key: (ReminderMessage) -> Any,
    private val items: List<ReminderMessage>
) : (Int) -> Any {
    /**
     * Keys must be unique across items; the lazy list rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
