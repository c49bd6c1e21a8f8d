/*
 * Holds composable lambdas for the backup screen as single shared instances inside an object, so
 * every caller gets the same lambda object each time it reads one of these values. Each value is a
 * fixed piece of UI with no parameters, and its text comes from string resources at composition
 * time.
 */
@file:Suppress("ktlint", "detekt", "FunctionName")

package com.quadevik.nuush.feature.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

// Shared composable lambdas used by the backup screen.
internal object ComposableSingletonsBackupScreen {
  internal val emptyContent: @Composable () -> Unit = {}

  /**
   * With contentDescription set to null, accessibility services give this icon no label of its
   * own.
   */
  internal val restoreIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Restore, contentDescription = null)
  }

  internal val previewTitle: @Composable () -> Unit = {
    Text(stringResource(id = R.string.backup_preview_title))
  }

  /**
   * The RowScope receiver matches content slots typed as RowScope lambdas, such as Material3
   * button content.
   */
  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.action_ok))
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.action_cancel))
  }
}
