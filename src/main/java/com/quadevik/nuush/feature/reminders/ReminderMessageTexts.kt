package com.quadevik.nuush.feature.reminders

import android.content.Context
import com.quadevik.nuush.R
import com.quadevik.nuush.data.model.ReminderMessage

/**
 * 预设文案的“id -> 字符串资源”映射表，以及一条文案显示文本的解析。
 */
object ReminderMessageTexts {

    /** 内置预设文案的稳定 id 对应的资源；未匹配返回 null。 */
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

    /** 解析一条文案可显示的文本（非空白的自定义文本优先；预设按 id 取资源；都没有则为空串）。 */
    fun text(context: Context, message: ReminderMessage): String =
        message.text?.takeIf { it.isNotBlank() }
            ?: res(message.presetKey)?.let { context.getString(it) }
            ?: ""
}
