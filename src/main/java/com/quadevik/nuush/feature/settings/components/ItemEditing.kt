package com.quadevik.nuush.feature.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

/**
 * Top-level lambdas are created once, so callers pass the same instance on every recomposition.
 */
private val emptyRowContent: @Composable RowScope.() -> Unit = {}

/**
 * Error tint marks the action as destructive, and the description labels it for screen readers.
 */
private val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Delete,
        contentDescription = stringResource(R.string.action_delete),
        tint = MaterialTheme.colorScheme.error,
    )
}

private val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
}

private val saveText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_save))
}
