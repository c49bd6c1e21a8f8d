package com.quadevik.nuush.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

internal object ComposableSingletonsCommonUiKt {
    internal val lambda1334576878: @Composable () -> Unit = {}

    internal val lambda1642380179: @Composable () -> Unit = {}

    internal val lambda1697369167: @Composable RowScope.() -> Unit = {}

    /**
     * Shared back-arrow icon. The AutoMirrored variant flips in right-to-left layouts, and the
     * description comes from the action_back string.
     */
    internal val lambda898507688: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
        )
    }
}
