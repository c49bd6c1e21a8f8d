/*
 * Renders one row of the reminder messages list by reading the message at an index and passing it
 * to MessageCard together with its callbacks. Toggling calls setEnabled on the view model with the
 * message id. Tapping stores the message in the shared preview state. Editing stores an
 * EditorTarget built from the message and its own category in the shared editor state. Deleting
 * passes the message to onDelete, along with the haptics settings, the coroutine scope, the
 * snackbar and both texts.
 */
package com.quadevik.nuush.feature.reminders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.quadevik.nuush.data.model.ReminderMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Item renderer for the reminder messages lazy list: draws the message card
 * at the given index and wires its toggle, preview, edit and delete actions.
 */
internal class ReminderMessageItemContent(
    private val items: List<ReminderMessage>,
    private val categoryOn: Boolean,
    private val vm: ReminderMessagesViewModel,
    private val hapticsOn: Boolean,
    private val haptics: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val deletedText: String,
    private val undoText: String,
    private val previewState: MutableState<ReminderMessage?>,
    private val editorState: MutableState<EditorTarget?>,
    private val snackbar: SnackbarHostState
) {
    /**
     * The LazyItemScope comes in as a parameter because Modifier.animateItem is an extension on
     * that scope, so it is applied below with with(scope).
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws. Each callback below
        // captures this message, so it acts on the message read here.
        val message = items[index]
        MessageCard(
            message = message,
            categoryOn = categoryOn,
            onEnabledChange = { enabled ->
                vm.setEnabled(message.id, enabled)
            },
            onClick = { previewState.value = message },
            onEdit = {
                editorState.value = EditorTarget(
                    original = message,
                    category = message.category
                )
            },
            onDelete = {
                onDelete(
                    hapticsOn = hapticsOn,
                    haptics = haptics,
                    vm = vm,
                    coroutineScope = coroutineScope,
                    snackbar = snackbar,
                    deletedText = deletedText,
                    undoText = undoText,
                    message = message
                )
            },
            modifier = with(scope) { Modifier.animateItem() }
        )
    }
}
