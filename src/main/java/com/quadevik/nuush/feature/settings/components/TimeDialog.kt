/*
 * A dialog that picks a time of day stored as minutes since midnight (0 to 1439). The incoming
 * minute count is wrapped into that range and split into hour and minute for a 24-hour TimePicker;
 * OK joins them back, reports the total and closes.
 */
package com.quadevik.nuush.feature.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection

import com.quadevik.nuush.R

private val timeDialogOkText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_ok)) }

private val timeDialogCancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeOfDayDialog(
    title: String,
    initialMinute: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // Wraps any int into 0..1439, including negatives: -30 gives ((-30 % 1440) + 1440) % 1440 =
    // 1410, shown as 23:30, and 1500 gives 60, shown as 01:00.
    val minute = ((initialMinute % 1440) + 1440) % 1440
    val state = rememberTimePickerState(
        initialHour = minute / 60,
        initialMinute = minute % 60,
        is24Hour = true,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onConfirm(state.hour * 60 + state.minute)
                onDismiss()
            }, content = timeDialogOkText)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = timeDialogCancelText)
        },
        title = { Text(title) },
        text = {
            // Keep the hour wheel on the left and minutes on the right for both
            // LTR and RTL app languages.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // The picker reads and updates the remembered state; nothing is reported until OK
                // is pressed.
                TimePicker(state = state)
            }
        },
    )
}
