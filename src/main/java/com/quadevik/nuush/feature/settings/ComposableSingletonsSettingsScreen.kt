/*
 * Each property holds one lambda created when the object first loads, so every caller gets the
 * same instance on every composition instead of a fresh one. Labels resolve their string resource
 * while composing, so they follow the current configuration.
 */
package com.quadevik.nuush.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

/**
 * Constant composable content (icons, titles and button labels) shared by the
 * settings screen's name and delete-all dialogs.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsSettingsScreen {
  @JvmField
  val saveButtonLabel: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = stringResource(id = R.string.action_save))
    }

  /**
   * Same text as deleteAllCancelButtonLabel, but a separate instance, so either dialog's cancel
   * label can change alone.
   */
  @JvmField
  val nameCancelButtonLabel: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = stringResource(id = R.string.action_cancel))
    }

  @JvmField
  val nameDialogIcon: @Composable () -> Unit =
    @Composable {
      // A null contentDescription marks the icon as decorative for accessibility services.
      Icon(imageVector = Icons.Rounded.Face, contentDescription = null)
    }

  @JvmField
  val nameDialogTitle: @Composable () -> Unit =
    @Composable {
      Text(text = stringResource(id = R.string.set_name_dialog_title))
    }

  @JvmField
  val nameFieldLabel: @Composable () -> Unit =
    @Composable {
      Text(text = stringResource(id = R.string.set_name_title))
    }

  @JvmField
  val deleteAllCancelButtonLabel: @Composable RowScope.() -> Unit =
    @Composable {
      Text(text = stringResource(id = R.string.action_cancel))
    }

  @JvmField
  val deleteAllDialogIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Rounded.DeleteForever,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error,
      )
    }

  @JvmField
  val deleteAllDialogTitle: @Composable () -> Unit =
    @Composable {
      Text(text = stringResource(id = R.string.set_delete_all_dialog_title))
    }
}
