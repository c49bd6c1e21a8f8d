package com.quadevik.nuush.data.seed

import com.quadevik.nuush.data.model.MessageCategory

/** Preset message (reference key + category). */
data class MessagePreset(
    val key: String,
    val category: MessageCategory,
)
