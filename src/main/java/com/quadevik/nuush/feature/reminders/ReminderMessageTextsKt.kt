@file:JvmName("ReminderMessageTextsKt")

package com.quadevik.nuush.feature.reminders

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quadevik.nuush.data.model.ReminderMessage

/** 在 Compose 中把一条消息解析为可显示文本（自定义优先，预设走资源）。 */
@Composable
fun reminderMessageText(message: ReminderMessage): String =
    message.text?.takeIf { it.isNotBlank() }
        ?: ReminderMessageTexts.res(message.presetKey)?.let { stringResource(it) }
        ?: ""
