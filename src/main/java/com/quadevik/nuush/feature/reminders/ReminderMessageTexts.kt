package com.quadevik.nuush.feature.reminders

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quadevik.nuush.R
import com.quadevik.nuush.data.model.ReminderMessage

/**
 * Maps preset message ids to string resources, and resolves a message's display text.
 */
object ReminderMessageTexts {

    /** The resource for a built-in preset's stable id; null when none matches. */
    fun res(presetKey: String?): Int? = when (presetKey) {
        "fact_1" -> R.string.reminder_msg_fact_1
        "fact_2" -> R.string.reminder_msg_fact_2
        "fact_3" -> R.string.reminder_msg_fact_3
        "fact_4" -> R.string.reminder_msg_fact_4
        "fact_5" -> R.string.reminder_msg_fact_5
        "fact_6" -> R.string.reminder_msg_fact_6
        "fact_7" -> R.string.reminder_msg_fact_7
        "fact_8" -> R.string.reminder_msg_fact_8
        "funny_1" -> R.string.reminder_msg_funny_1
        "funny_2" -> R.string.reminder_msg_funny_2
        "funny_3" -> R.string.reminder_msg_funny_3
        "funny_4" -> R.string.reminder_msg_funny_4
        "funny_5" -> R.string.reminder_msg_funny_5
        "funny_6" -> R.string.reminder_msg_funny_6
        "funny_7" -> R.string.reminder_msg_funny_7
        "funny_8" -> R.string.reminder_msg_funny_8
        "funny_9" -> R.string.reminder_msg_funny_9
        "motivation_1" -> R.string.reminder_msg_motivation_1
        "motivation_2" -> R.string.reminder_msg_motivation_2
        "motivation_3" -> R.string.reminder_msg_motivation_3
        "motivation_4" -> R.string.reminder_msg_motivation_4
        "motivation_5" -> R.string.reminder_msg_motivation_5
        "motivation_6" -> R.string.reminder_msg_motivation_6
        "motivation_7" -> R.string.reminder_msg_motivation_7
        "motivation_8" -> R.string.reminder_msg_motivation_8
        "funny_10" -> R.string.reminder_msg_funny_10
        "funny_11" -> R.string.reminder_msg_funny_11
        "funny_12" -> R.string.reminder_msg_funny_12
        else -> null
    }

    /** A message's display text: non-blank custom text first, then the preset's resource by id, else an empty string. */
    fun text(context: Context, message: ReminderMessage): String =
        message.text?.takeIf { it.isNotBlank() }
            ?: res(message.presetKey)?.let { context.getString(it) }
            ?: ""
}

/** Resolves a message to its display text in Compose (custom text first, presets from resources). */
@Composable
fun reminderMessageText(message: ReminderMessage): String =
    message.text?.takeIf { it.isNotBlank() }
        ?: ReminderMessageTexts.res(message.presetKey)?.let { stringResource(it) }
        ?: ""
