/*
 * Holds the edit and delete icons of a log list item as composable lambdas built once and reused.
 */
package com.quadevik.nuush.feature.home.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsLogListItem {
    /**
     * A null description leaves any spoken label to the hosting element.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Edit, null)
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Delete, null)
    }
}
