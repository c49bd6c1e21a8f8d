package com.quadevik.nuush.feature.stats

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * detail and progress stay null unless given.
 */
internal data class InsightItem(
    val icon: ImageVector,
    val tint: Color,
    val label: String,
    val value: String,
    val detail: String? = null,
    val progress: Float? = null,
)
