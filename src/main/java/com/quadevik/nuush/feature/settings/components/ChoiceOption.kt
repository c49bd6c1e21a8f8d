package com.quadevik.nuush.feature.settings.components

/** A selectable value with a display label and an optional preview line. */
data class ChoiceOption<T>(
    val value: T,
    val label: String,
    val preview: String? = null,
)
