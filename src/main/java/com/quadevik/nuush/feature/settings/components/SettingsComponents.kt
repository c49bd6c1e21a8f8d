package com.quadevik.nuush.feature.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

/**
 * Kept in top-level vals so each recomposition reuses one lambda instance.
 */
private val settingsCancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }

private val settingsDialogCancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
