/*
 * Bundles a route, a string resource id for its label, and an icon.
 */
package com.quadevik.nuush.ui.nav

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

internal data class TopDest(val route: String, @StringRes val label: Int, val icon: ImageVector)
