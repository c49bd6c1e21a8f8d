/*
 * Holds the quick log dock's expand icon as a composable lambda built once and reused.
 */
package com.quadevik.nuush.feature.home.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsQuickLogDock {
    /**
     * A null description leaves the spoken label to the host, and the 2 dp padding adds space
     * around the glyph.
     */
    internal val expandIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ExpandMore,
            contentDescription = null,
            modifier = Modifier.padding(2.dp),
        )
    }
}
