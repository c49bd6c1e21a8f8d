/*
 * Shows reminder messages grouped by category and lets the user edit them. It draws nothing in the
 * list until the view model's messages and categories flows have both emitted non-null values.
 * Three pieces of screen state drive the dialogs: previewState, editorState and the restore flag.
 * The list rows and the dialogs set this state, and each dialog is composed after the scaffold
 * while its state is set. User actions go back to the view model through setCategory, save,
 * resetPresetText, delete, undoDelete and restorePresets.
 */
package com.quadevik.nuush.feature.reminders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quadevik.nuush.R
import com.quadevik.nuush.data.model.MessageCategory
import com.quadevik.nuush.data.model.ReminderMessage
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.LocalSettings
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.components.nuushViewModel
import com.quadevik.nuush.ui.glass.GlassSnackbarHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Short alias for the messages-screen lambdas. Passing these fixed instances as slots means no new
 * lambda is built on each recomposition.
 */
private val Singletons = ComposableSingletonsReminders.ReminderMessagesScreen

/**
 * Reminder message editor: a section per category with its switch and messages; add, edit,
 * preview, toggle and delete (with undo) messages, and restore the built-in ones.
 */
@Composable
fun ReminderMessagesScreen(onBack: () -> Unit) {
    val vm = nuushViewModel { ReminderMessagesViewModel(it) }
    val messages by vm.messages.collectAsStateWithLifecycle()
    val categories by vm.categories.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val hapticsOn = LocalSettings.current.haptics
    // The strings are resolved here because stringResource can only run in composition, while the
    // snackbar is shown later from click callbacks and coroutines.
    val deletedText = stringResource(R.string.rem_msg_deleted)
    val undoText = stringResource(R.string.action_undo)
    val restoredText = stringResource(R.string.rem_msg_restored)
    // The preview and editor states are kept as MutableState objects instead of delegated vars so
    // they can be handed to ReminderMessageItemContent, whose rows set them.
    val previewState = remember { mutableStateOf<ReminderMessage?>(null) }
    val editorState = remember { mutableStateOf<EditorTarget?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var confirmRestore by remember { mutableStateOf(false) }

    // The floating button opens the editor on the first enabled category in declaration order. For
    // example, with only FACT enabled it starts on FACT; when categories is null or empty it falls
    // back to FUNNY.
    NuushScaffold(
        topBar = {
            NuushTopBar(
                title = stringResource(R.string.rem_messages_title),
                onBack = onBack,
                actions = {
                    Box {
                        IconButton(onClick = { menuOpen = true }, content = Singletons.moreVertIcon)
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Closing the menu before raising confirmRestore keeps the dropdown
                            // from staying open under the dialog.
                            DropdownMenuItem(
                                text = Singletons.restoreText,
                                leadingIcon = Singletons.restoreIcon,
                                onClick = { menuOpen = false; confirmRestore = true },
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { GlassSnackbarHost(snackbar) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = Singletons.addText,
                icon = Singletons.addIcon,
                onClick = {
                    val category = MessageCategory.entries.firstOrNull { it in categories.orEmpty() } ?: MessageCategory.FUNNY
                    editorState.value = EditorTarget(original = null, category = category)
                },
            )
        },
    ) { padding ->
        val all = messages ?: return@NuushScaffold
        // A null value from either flow ends the content lambda early, so the list stays empty
        // until both have loaded.
        val enabledCategories = categories ?: return@NuushScaffold
        // The extra 96dp of bottom padding lets the last rows scroll above the area covered by the
        // floating button.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                end = 16.dp,
                top = padding.calculateTopPadding() + 8.dp,
                bottom = padding.calculateBottomPadding() + 96.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The banner appears only when every category switch is off. Its lambda needs
            // LazyItemScope, which item's content block supplies.
            if (enabledCategories.isEmpty()) item(content = Singletons.allOffBanner)
            // Every enum entry gets a section, so a disabled category still shows its header and
            // dimmed messages. Each section filters the full list again.
            MessageCategory.entries.forEach { category ->
                val list = all.filter { it.category == category }
                val categoryOn = category in enabledCategories
                // The "header_", "empty_" and "add_" prefixes plus the category keep these keys
                // distinct from each other across sections.
                item(key = "header_$category") {
                    CategoryHeader(category, list.size, categoryOn) { on -> vm.setCategory(category, on) }
                }
                // Bundles everything a message row needs (callbacks, state holders, snackbar
                // texts) for this category's list, and is built again each time the list content
                // runs.
                val content = ReminderMessageItemContent(
                    list, categoryOn, vm, hapticsOn, haptics, scope, deletedText, undoText,
                    previewState, editorState, snackbar,
                )
                // Rows are keyed by message id, so a row keeps its identity when messages above it
                // are added or deleted.
                items(
                    count = list.size,
                    key = ReminderMessageItemKey({ it.id }, list),
                    contentType = ReminderMessageContentType(ReminderMessageNoKey, list),
                ) { index -> content(this, index) }
                // The placeholder is used only for an empty category. In that case count is 0 and
                // the items call above adds no rows.
                if (list.isEmpty()) {
                    item(key = "empty_$category") {
                        Text(
                            stringResource(R.string.rem_msg_empty),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Unlike the floating button, this button opens the editor with its own section's
                // category preselected.
                item(key = "add_$category") {
                    TextButton(
                        onClick = { editorState.value = EditorTarget(original = null, category = category) },
                        content = Singletons.addButtonContent,
                    )
                }
            }
        }
    }

    // A null original in the target means adding a new message. Both save and reset clear
    // editorState, which removes the dialog on the next composition.
    editorState.value?.let { target ->
        MessageEditorDialog(
            target = target,
            onDismiss = { editorState.value = null },
            onSave = { text, category, presetText ->
                vm.save(target.original, text, category, presetText)
                editorState.value = null
            },
            onReset = { original ->
                vm.resetPresetText(original)
                editorState.value = null
            },
        )
    }

    // Dismissing the preview clears previewState, and the dialog leaves composition.
    previewState.value?.let { message ->
        MessagePreviewDialog(message, vm) { previewState.value = null }
    }

    // Confirming first clears the flag, then asks the view model to restore the presets, then
    // shows the snackbar from the screen scope so it outlives the dialog.
    if (confirmRestore) {
        AlertDialog(
            onDismissRequest = { confirmRestore = false },
            icon = Singletons.restoreIconInDialog,
            title = Singletons.restoreDialogText,
            text = Singletons.restoreConfirmText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRestore = false
                        vm.restorePresets()
                        scope.launch { showRestoredSnackbar(snackbar, restoredText) }
                    },
                    content = Singletons.restoreDefaultsText,
                )
            },
            dismissButton = { TextButton(onClick = { confirmRestore = false }, content = Singletons.cancelText) },
        )
    }
}

/**
 * Header for one category section. The status line shows the message count through LocalFormatter
 * only while the category is on; otherwise it shows the off label.
 */
@Composable
private fun CategoryHeader(category: MessageCategory, count: Int, on: Boolean, onToggle: (Boolean) -> Unit) {
    val fmt = LocalFormatter.current
    val enableText = stringResource(R.string.rem_msg_enable)
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(categoryName(category)), style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(categoryDescription(category)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                if (on) stringResource(R.string.rem_msg_count, fmt.number(count)) else stringResource(R.string.rem_msg_cat_off),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // The switch has no visible label of its own, so the enable text is set as its content
        // description for accessibility services.
        Switch(
            checked = on,
            onCheckedChange = onToggle,
            modifier = Modifier.semantics { contentDescription = enableText },
        )
    }
}

/** A tonal card with an info icon and [text]. */
@Composable
internal fun InfoBanner(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so fillMaxWidth is applied after whatever the caller
    // passes, such as animateItem.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has a null description because the text beside it carries the meaning.
            Icon(Icons.Rounded.Info, null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
            Spacer(Modifier.width(12.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}

/** One message: its text and kind, its switch and preview/edit/delete buttons; a click previews it. */
@Composable
internal fun MessageCard(
    message: ReminderMessage,
    categoryOn: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The badge follows from presetKey and text. With no presetKey the message is custom. A preset
    // whose text is null or blank still uses its built-in text and shows as preset. A preset with
    // its own text shows as edited.
    val badge = when {
        message.presetKey == null -> R.string.rem_msg_custom
        message.text.isNullOrBlank() -> R.string.rem_msg_preset
        else -> R.string.rem_msg_edited
    }
    // Tapping the card and the preview button both call onClick, so each opens the preview.
    Card(onClick = onClick, modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The text dims to 0.6 when either the category or the message is off. The switch
                // dims only with the category, so a disabled message in an enabled category keeps
                // a fully opaque switch.
                Text(
                    reminderMessageText(message),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f).alpha(if (categoryOn && message.enabled) 1f else 0.6f),
                )
                Switch(
                    checked = message.enabled,
                    onCheckedChange = onEnabledChange,
                    modifier = Modifier.alpha(if (categoryOn) 1f else 0.6f),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(badge),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onClick, content = Singletons.previewIcon)
                IconButton(onClick = onEdit, content = Singletons.editIcon)
                IconButton(onClick = onDelete, content = Singletons.deleteIcon)
            }
        }
    }
}

/** Deletes [message] and offers undo in a snackbar. */
internal fun onDelete(
    hapticsOn: Boolean,
    haptics: HapticFeedback,
    vm: ReminderMessagesViewModel,
    coroutineScope: CoroutineScope,
    snackbar: SnackbarHostState,
    deletedText: String,
    undoText: String,
    message: ReminderMessage,
) {
    // The haptic fires only when the user's setting allows it.
    if (hapticsOn) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    // The message is deleted right away; undo is a separate call made only if the snackbar action
    // is pressed.
    vm.delete(message)
    coroutineScope.launch {
        // Dismissing the current snackbar first lets this undo prompt appear at once instead of
        // waiting in the queue behind an earlier one.
        snackbar.currentSnackbarData?.dismiss()
        // showSnackbar suspends until the snackbar is dismissed or its action is pressed. Undo
        // then passes back the same message object that was deleted.
        if (snackbar.showSnackbar(deletedText, undoText) == SnackbarResult.ActionPerformed) {
            vm.undoDelete(message)
        }
    }
}

/**
 * Add and edit dialog. Its fields start from the target and return text, category and the resolved
 * preset text through onSave. Save stays disabled while the text is blank.
 */
@Composable
private fun MessageEditorDialog(
    target: EditorTarget,
    onDismiss: () -> Unit,
    onSave: (text: String, category: MessageCategory, presetText: String?) -> Unit,
    onReset: (ReminderMessage) -> Unit,
) {
    val original = target.original
    // presetText is null for custom messages and for new ones, because no preset resource is found
    // for them.
    val presetText = ReminderMessageTexts.res(original?.presetKey)?.let { stringResource(it) }
    val initialText = original?.let { reminderMessageText(it) }.orEmpty()
    // Keying remember on target resets the text and category whenever a different target opens the
    // dialog.
    var text by remember(target) { mutableStateOf(initialText) }
    var category by remember(target) { mutableStateOf(target.category) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (original == null) R.string.rem_msg_add else R.string.rem_msg_edit)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.rem_msg_category), style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MessageCategory.entries.forEach { c ->
                        FilterChip(
                            selected = category == c,
                            onClick = { category = c },
                            label = { Text(stringResource(categoryName(c))) },
                        )
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = Singletons.textLabel,
                    placeholder = Singletons.textHintLabel,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Reset is offered only for an edited preset, the same case that gives the
                // "edited" badge on the card.
                if (original?.presetKey != null && !original.text.isNullOrBlank()) {
                    TextButton(onClick = { onReset(original) }, content = Singletons.resetButtonContent)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(text, category, presetText) },
                enabled = text.isNotBlank(),
                content = Singletons.saveText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Singletons.dialogCancelText) },
    )
}

/** The message as it would look in the notification shade. */
@Composable
private fun MessagePreviewDialog(message: ReminderMessage, vm: ReminderMessagesViewModel, onDismiss: () -> Unit) {
    // previewCup may be null, and then the quick-add chip is left out.
    val cup by vm.previewCup.collectAsStateWithLifecycle()
    val fmt = LocalFormatter.current
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = Singletons.visibilityIcon,
        title = Singletons.previewText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.Info, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.labelSmall)
                        }
                        Text(stringResource(R.string.rem_notif_title_1), style = MaterialTheme.typography.titleSmall)
                        Text(reminderMessageText(message), style = MaterialTheme.typography.bodyMedium)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both chips have empty click handlers; they only imitate the
                            // notification's action buttons.
                            cup?.let {
                                AssistChip(
                                    onClick = {},
                                    label = { Text(stringResource(R.string.rem_action_quick_add, fmt.volume(it.volumeMl))) },
                                )
                            }
                            AssistChip(onClick = {}, label = { Text(stringResource(R.string.rem_action_snooze)) })
                        }
                    }
                }
                Text(
                    stringResource(R.string.rem_msg_preview_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = Singletons.closeText) },
    )
}

/**
 * Because the when has no else branch, adding a MessageCategory entry stops this from compiling
 * until the new entry is mapped. The same applies to categoryDescription.
 */
private fun categoryName(category: MessageCategory): Int = when (category) {
    MessageCategory.FUNNY -> R.string.rem_cat_funny
    MessageCategory.MOTIVATIONAL -> R.string.rem_cat_motivational
    MessageCategory.FACT -> R.string.rem_cat_fact
}

private fun categoryDescription(category: MessageCategory): Int = when (category) {
    MessageCategory.FUNNY -> R.string.rem_msg_cat_funny_desc
    MessageCategory.MOTIVATIONAL -> R.string.rem_msg_cat_motivational_desc
    MessageCategory.FACT -> R.string.rem_msg_cat_fact_desc
}
