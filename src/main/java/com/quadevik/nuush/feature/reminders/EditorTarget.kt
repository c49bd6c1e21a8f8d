package com.quadevik.nuush.feature.reminders

import com.quadevik.nuush.data.model.MessageCategory
import com.quadevik.nuush.data.model.ReminderMessage

/** The message being edited: a non-null [original] edits that one; null adds a new one to [category]. */
internal data class EditorTarget(val original: ReminderMessage?, val category: MessageCategory)
