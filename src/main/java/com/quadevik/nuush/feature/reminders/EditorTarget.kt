package com.quadevik.nuush.feature.reminders

import com.quadevik.nuush.data.model.MessageCategory
import com.quadevik.nuush.data.model.ReminderMessage

/** 编辑文案：[original] 非 null 表示编辑该条；为 null 表示新增到 [category]。 */
internal data class EditorTarget(val original: ReminderMessage?, val category: MessageCategory)
