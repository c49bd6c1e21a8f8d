/*
 * Keeps composable lambdas as single shared values. Three draw nothing and fill empty slots, and
 * one draws a back arrow labelled from a string resource.
 */
package com.quadevik.nuush.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

internal object ComposableSingletonsCommonUi {
    internal val noSnackbarHost: @Composable () -> Unit = {}

    internal val noFloatingActionButton: @Composable () -> Unit = {}

    /**
     * Typed with a RowScope receiver so it fits slots that lay out actions in a row.
     */
    internal val noActions: @Composable RowScope.() -> Unit = {}

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }
}
