package com.quadevik.nuush.feature.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

/**
 * Top-level vals give one lambda instance each, reused across recompositions instead of
 * reallocated.
 */
private val timeDialogOkText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_ok)) }

private val timeDialogCancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
