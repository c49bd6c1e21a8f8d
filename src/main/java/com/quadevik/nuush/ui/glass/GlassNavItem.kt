/*
 * Pairs a text label with a vector icon as one immutable value, equal when both fields match.
 */
package com.quadevik.nuush.ui.glass

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

@Immutable data class GlassNavItem(val label: String, val icon: ImageVector)
