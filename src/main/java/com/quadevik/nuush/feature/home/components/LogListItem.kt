/*
 * Renders one drink-log row on the home screen with three ways to act on it: tap to edit, swipe
 * either way to delete, or long-press for an edit/delete menu. The same two actions are also
 * offered as accessibility custom actions. Every delete path goes through one updated-state
 * reference to the caller's onDelete, so a recomposed row never calls a stale callback. A suspend
 * extension on SnackbarHostState shows an undo snackbar whose lifetime comes from a coroutine
 * timeout rather than the snackbar's own duration, and calls back only if Undo is tapped in time.
 */
package com.quadevik.nuush.feature.home.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.AccessibilityManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.quadevik.nuush.R
import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.LocalSettings
import com.quadevik.nuush.ui.components.drinkName
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The row holds no state beyond menu and swipe UI; edits and deletes are reported to the caller,
 * and a null drink still renders, with drinkName and the theme primary colour covering name and
 * accent.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun LogListItem(
    log: DrinkLog,
    drink: Drink?,
    clock: DayClock,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val formatter = LocalFormatter.current
    val haptic = LocalHapticFeedback.current
    // The setting is read here because combinedClickable's built-in feedback is turned off below,
    // so the long-press handler decides on its own whether to vibrate.
    val hapticsEnabled = LocalSettings.current.haptics
    // Stable ref so composition-derived callbacks below read the latest onDelete.
    val onDeleteState by rememberUpdatedState(onDelete)
    // Local to this row; each menu item sets it back to false before calling out, so the menu
    // never stays open over an edit or delete.
    var menuOpen by remember { mutableStateOf(false) }
    // After a delete the state is reset, so if the same row stays in composition it comes back
    // settled rather than stuck off-screen.
    val dismissState = rememberSwipeToDismissBoxState()
    // A completed swipe (either direction) deletes the log, then the row is reset to settled.
    LaunchedEffect(dismissState.currentValue) {
        // Both StartToEnd and EndToStart count as a completed swipe. The effect is keyed on
        // currentValue, so it runs again after reset() returns the value to Settled and then does
        // nothing.
        if (dismissState.currentValue != SwipeToDismissBoxValue.Settled) {
            onDeleteState()
            dismissState.reset()
        }
    }

    val name = drinkName(drink)
    // Falls back to the theme primary colour when there is no drink or the drink has no colour.
    val accent = drink?.color?.let { Color(it) } ?: MaterialTheme.colorScheme.primary
    // The stored timestamp is turned into local time by the clock first, then formatted for
    // display.
    val time = formatter.time(clock.localTime(log.timestamp))
    val editLabel = stringResource(R.string.action_edit)
    val deleteLabel = stringResource(R.string.action_delete)
    val menuLabel = stringResource(R.string.home_log_options)
    SwipeToDismissBox(
        state = dismissState,
        modifier = modifier,
        backgroundContent = {
            // The icon sits on the side the swipe starts from.
            val alignment = if (dismissState.dismissDirection == SwipeToDismissBoxValue.StartToEnd) {
                // A swipe that starts at the start edge puts the icon there; EndToStart, or no
                // direction yet, puts it at the end.
                Alignment.CenterStart
            } else {
                Alignment.CenterEnd
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(horizontal = 24.dp),
                contentAlignment = alignment,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Delete,
                    contentDescription = deleteLabel,
                    tint = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        },
    ) {
        Box {
            // onClickLabel describes the tap action (Edit) for a11y; long-press opens a menu.
            // Custom semantics actions give a11y users the edit + delete affordances directly.
            val base = Modifier
                .combinedClickable(
                    onClickLabel = editLabel,
                    onLongClickLabel = menuLabel,
                    onLongClick = {
                        if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        menuOpen = true
                    },
                    hapticFeedbackEnabled = false,
                    onClick = onEdit,
                )
                .semantics {
                    // Each action returns true to report it was handled; the delete action skips
                    // both swipe and menu but uses the same onDeleteState as they do.
                    customActions = listOf(
                        CustomAccessibilityAction(editLabel) { onEdit(); true },
                        CustomAccessibilityAction(deleteLabel) { onDeleteState(); true },
                    )
                }
            // The supporting line shows only the time when hydrationMl equals volumeMl. Otherwise
            // it appends the counted hydration, e.g. a 250 ml log counted as 200 ml shows the
            // time, a dot, then the hydration text built from the formatted 200 ml.
            ListItem(
                modifier = base,
                headlineContent = { Text(name, style = MaterialTheme.typography.titleMedium) },
                supportingContent = {
                    val text = if (log.hydrationMl != log.volumeMl) {
                        "$time · ${stringResource(R.string.home_hydration_counted, formatter.volume(log.hydrationMl))}"
                    } else {
                        time
                    }
                    Text(text)
                },
                leadingContent = { IconBadge(icon = drink?.icon, color = accent) },
                trailingContent = {
                    Text(
                        text = formatter.volume(log.volumeMl),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                },
            )
            // Placed in the same Box as the list item, so the menu is anchored to this row.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text(editLabel) },
                    onClick = {
                        menuOpen = false
                        onEdit()
                    },
                    leadingIcon = { Icon(Icons.Rounded.Edit, contentDescription = null) },
                )
                DropdownMenuItem(
                    text = { Text(deleteLabel) },
                    onClick = {
                        menuOpen = false
                        onDeleteState()
                    },
                    leadingIcon = { Icon(Icons.Rounded.Delete, contentDescription = null) },
                )
            }
        }
    }
}

/**
 * Shows an undo snackbar and calls [onUndo] if the user taps Undo within the window.
 *
 * The dwell scales with the accessibility profile via [AccessibilityManager] when
 * available, and falls back to 5 s otherwise.
 */
suspend fun SnackbarHostState.showUndo(
    message: String,
    actionLabel: String,
    accessibilityManager: AccessibilityManager? = null,
    onUndo: () -> Unit,
) {
    // Drop a stale undo so its countdown can't expire the new message early (and so a
    // leftover action can't capture a fresh snackbar).
    currentSnackbarData?.dismiss()
    val defaultMs = 5_000L
    // The manager can lengthen the 5000 ms base when the user's accessibility settings ask for
    // more time; the flags describe a snackbar with text and an action control but no icon.
    // Without a manager the base is used as is.
    val recommended = accessibilityManager?.calculateRecommendedTimeoutMillis(
        originalTimeoutMillis = defaultMs,
        containsIcons = false,
        containsText = true,
        containsControls = true,
    ) ?: defaultMs
    // With Indefinite duration the snackbar never times out by itself; withTimeoutOrNull cancels
    // showSnackbar after the window, which removes the snackbar from the host and yields null.
    val result = withTimeoutOrNull(recommended) {
        showSnackbar(
            message = message,
            actionLabel = actionLabel,
            duration = SnackbarDuration.Indefinite,
        )
    }
    // A timeout (null) or a Dismissed result both skip onUndo.
    if (result == SnackbarResult.ActionPerformed) onUndo()
}
