/*
 * Holds the log editor's fixed composable content as lambdas built once and reused: stepper icons,
 * time picker title and buttons, the log-it button, and the edit dialog's title and buttons. Each
 * lambda reads its text through stringResource while composing, so labels follow the current
 * resources rather than being fixed when the object is created.
 */
package com.quadevik.nuush.feature.home.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

object ComposableSingletonsLogEditor {
    /**
     * The description lets accessibility services announce this icon-only stepper button; moreIcon
     * below does the same for the increase side.
     */
    internal val lessIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Remove,
            contentDescription = stringResource(R.string.home_amount_less),
        )
    }

    internal val moreIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = stringResource(R.string.home_amount_more),
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these labels can be
     * passed straight in as button content.
     */
    internal val changeTimeLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.home_change_time))
    }

    internal val timeOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_ok))
    }

    internal val timeCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    /**
     * Without a receiver, unlike the button labels, this fits a plain title slot.
     */
    internal val pickTimeTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.home_pick_time))
    }

    /**
     * The icon has no description because the text beside it names the action. Its size and
     * spacing come from ButtonDefaults, so the row matches a standard icon-and-text button.
     */
    internal val logItLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text(text = stringResource(R.string.home_log_it))
    }

    internal val editTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.home_edit_title))
    }

    internal val editSaveLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_save))
    }

    internal val editDeleteLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_delete))
    }

    internal val editCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }
}
