package com.quadevik.nuush.feature.settings.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One selectable option in a dropdown: its value, visible [label], optional leading [icon]
 * (and optional [iconTint]).
 */
data class DropdownOption<T>(
    val value: T,
    val label: String,
    val icon: ImageVector? = null,
    val iconTint: Color? = null,
)
