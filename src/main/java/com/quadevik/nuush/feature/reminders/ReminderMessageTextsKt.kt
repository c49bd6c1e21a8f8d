@file:JvmName("ReminderMessageTextsKt")

package com.quadevik.nuush.feature.reminders

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quadevik.nuush.data.model.ReminderMessage

/** Resolves a message to its display text in Compose (custom text first, presets from resources). */
@Composable
fun reminderMessageText(message: ReminderMessage): String =
    message.text?.takeIf { it.isNotBlank() }
        ?: ReminderMessageTexts.res(message.presetKey)?.let { stringResource(it) }
        ?: ""
