/*
 * Holds reusable composable lambdas for two reminder screens, with one nested object per screen.
 * Each val is a lambda built once, for passing to slot parameters instead of an inline lambda. A
 * lambda with a RowScope receiver fits only slots that supply that scope, and allOffBanner needs a
 * LazyItemScope. Labels and content descriptions are looked up with stringResource each time a
 * lambda composes, so they follow the current configuration.
 */
package com.quadevik.nuush.feature.reminders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadevik.nuush.R

/**
 * Hoisted composable lambdas.
 *
 * Each lambda is stored in a `val` initialized once, so it keeps a fixed
 * identity across recompositions.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsReminders {

    /**
     * A nested object is initialized on first access, so this group's lambdas are created only
     * when one of its vals is first read.
     */
    internal object ReminderMessagesScreen {

        // One icon and a text and icon for the restore item.
        val moreVertIcon: @Composable () -> Unit = { Icon(Icons.Rounded.MoreVert, stringResource(R.string.rem_more)) }
        /**
         * restoreText and restoreDialogText show the same string but are separate vals, so each
         * keeps its own identity.
         */
        val restoreText: @Composable () -> Unit = { Text(stringResource(R.string.rem_msg_restore)) }
        /**
         * A null content description marks the icon as decorative, so accessibility services skip
         * it.
         */
        val restoreIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Restore, null) }

        // A Text and an Icon, both zero-arg.
        val addText: @Composable () -> Unit = { Text(stringResource(R.string.rem_msg_add)) }
        val addIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Add, null) }

        /**
         * Modifier.animateItem comes from LazyItemScope, so this lambda can only run as the
         * content of a lazy list item. It lets the banner animate when it is inserted, removed or
         * moved.
         */
        val allOffBanner: @Composable LazyItemScope.() -> Unit = { InfoBanner(stringResource(R.string.rem_msg_all_off), Modifier.animateItem()) }

        // Restore dialog slots.
        val restoreDefaultsText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_restore_defaults)) }
        /**
         * The RowScope receiver lets this fit row-based slots, unlike the zero-arg
         * restoreDialogText below.
         */
        val cancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
        val restoreDialogText: @Composable () -> Unit = { Text(stringResource(R.string.rem_msg_restore)) }

        // Row action icons and add button content.
        val previewIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Visibility, stringResource(R.string.rem_msg_preview)) }
        val editIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Edit, stringResource(R.string.action_edit)) }
        val deleteIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Delete, stringResource(R.string.action_delete)) }
        /**
         * The icon is shrunk to 18 dp with a 6 dp gap before the label. This is tighter than the
         * settings-screen buttons, which keep Icon's default size and use an 8 dp gap.
         */
        val addButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Rounded.Add, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.rem_msg_add))
        }

        val textLabel: @Composable () -> Unit = { Text(stringResource(R.string.rem_msg_text)) }
        val textHintLabel: @Composable () -> Unit = { Text(stringResource(R.string.rem_msg_text_hint)) }
        /**
         * Uses the same 18 dp icon and 6 dp gap as addButtonContent, so the two buttons match.
         */
        val resetButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Rounded.Refresh, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.rem_msg_reset))
        }
        val saveText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_save)) }
        val dialogCancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
        val restoreConfirmText: @Composable () -> Unit = { Text(stringResource(R.string.rem_msg_restore_confirm)) }
        /**
         * This is the same icon as restoreIcon but a separate val, so the two uses don't share one
         * lambda instance.
         */
        val restoreIconInDialog: @Composable () -> Unit = { Icon(Icons.Rounded.Restore, null) }
        val closeText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_close)) }
        val visibilityIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Visibility, null) }

        // Preview title text.
        val previewText: @Composable () -> Unit = { Text(stringResource(R.string.rem_msg_preview)) }
    }

    /**
     * These are the settings-screen lambdas. They share no instances with ReminderMessagesScreen,
     * even where the content matches.
     */
    internal object ReminderSettingsScreen {

        // Body button contents.
        val resumeButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.PlayCircle, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.rem_resume)) }
        val pauseTodayButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.PauseCircle, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.rem_pause_today)) }
        /**
         * The AutoMirrored icon flips the send arrow in right-to-left layouts.
         */
        val testButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Rounded.Send, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.rem_test)) }
        val openSettingsText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.rem_open_settings)) }

        // Close icon, add-time content, picker title and confirm/dismiss buttons.
        val closeIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, null, Modifier.size(18.dp)) }
        /**
         * Unlike closeIcon, this icon and the other button icons here keep Icon's default size,
         * with an 8 dp gap before the text.
         */
        val addTimeButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.Add, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.rem_add_time)) }
        val pickTimeText: @Composable () -> Unit = { Text(stringResource(R.string.rem_pick_time)) }
        /**
         * okText takes a RowScope receiver, while pickTimeText above is zero-arg, so the two
         * cannot be swapped between slots.
         */
        val okText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_ok)) }
        /**
         * This is distinct from ReminderMessagesScreen.cancelText despite identical content.
         */
        val cancelText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_cancel)) }
    }
}
