/*
 * Building blocks for editing list items in a bottom sheet. EditorSheet frames caller-supplied
 * fields with a header, a scrollable body and Cancel/Save buttons, and closes through a
 * SheetCloser that first animates the sheet away and only then reports dismissal.
 * ReorderableItemCard is the list entry that opens such an editor and offers move up/down buttons
 * whose enabled state the caller computes. The composable lambdas held in top-level vals are
 * single shared instances, so the same lambda object is passed on every recomposition.
 */
package com.quadevik.nuush.feature.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quadevik.nuush.ui.glass.GlassBottomSheet
import kotlinx.coroutines.launch

import com.quadevik.nuush.R

/**
 * Default for ReorderableItemCard's badges slot; it draws nothing, so the badge row is still laid
 * out but stays empty.
 */
private val emptyRowContent: @Composable RowScope.() -> Unit = {}

/**
 * The delete icon uses the error colour so the action reads as destructive.
 */
private val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Delete,
        contentDescription = stringResource(R.string.action_delete),
        tint = MaterialTheme.colorScheme.error,
    )
}

private val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
}

private val saveText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_save))
}

/**
 * A bottom sheet editor: a header with the title (and a delete action when [onDelete] is given),
 * the scrollable fields, then Cancel and Save. Save hands [onSave] a [SheetCloser] that hides the
 * sheet, calls [onDismiss] and then runs the caller's follow-up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorSheet(
    title: String,
    onDismiss: () -> Unit,
    onSave: (SheetCloser) -> Unit,
    canSave: Boolean = true,
    onDelete: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Keyed on sheetState and onDismiss, so a new onDismiss from the caller yields a new closer
    // instead of a stale one. Calling close starts the hide animation, and only when that job
    // completes (normally or cancelled) does it call onDismiss and then the caller's follow-up.
    // Calling onDismiss first would remove the sheet before it finished sliding away.
    val closer = remember(sheetState, onDismiss) {
        SheetCloser { after ->
            scope.launch { sheetState.hide() }.invokeOnCompletion {
                onDismiss()
                after()
            }
        }
    }
    // Dismissing by swipe or scrim calls onDismiss directly, with no follow-up.
    GlassBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Row(
            Modifier.fillMaxWidth().padding(start = 24.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The delete button exists only when a handler is given; creating a new item can pass
            // null to hide it.
            if (onDelete != null) IconButton(onClick = onDelete, content = deleteIcon)
        }
        // weight(1f, fill = false) lets the fields shrink to their own height but never push the
        // button row off screen; past that height they scroll.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            content = content,
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Cancel closes with an empty follow-up.
            OutlinedButton(onClick = { closer.close {} }, modifier = Modifier.weight(1f), content = cancelText)
            // Save does not close by itself: onSave receives the closer and decides whether and
            // when to call close, for example after validating. canSave only greys the button out.
            Button(onClick = { onSave(closer) }, enabled = canSave, modifier = Modifier.weight(1f), content = saveText)
        }
    }
}

/**
 * A list card for an item that can be reordered: its icon, title and details, a row of [badges],
 * then move up/down and edit actions. Tapping the card edits too.
 */
@Composable
fun ReorderableItemCard(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    details: String?,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    badges: @Composable RowScope.() -> Unit = emptyRowContent,
) {
    // The whole card opens the editor, the same as the edit button at the end.
    Card(shape = MaterialTheme.shapes.large, modifier = modifier.fillMaxWidth().clickable(onClick = onEdit)) {
        Row(
            Modifier.padding(start = 14.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon badge: a 44dp circle filled with the icon colour at 16% alpha, with the icon in
            // full colour on top.
            Box(
                Modifier.size(44.dp).background(iconColor.copy(alpha = 0.16f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(24.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The title is kept to one line with an ellipsis so long names don't push the
                // action buttons; details may wrap.
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (details != null) {
                    Text(
                        details,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), content = badges)
            }
            // The caller disables these at the ends of the list, for example no move up for the
            // first item.
            IconButton(onClick = onMoveUp, enabled = canMoveUp) {
                Icon(Icons.Rounded.KeyboardArrowUp, stringResource(R.string.set_move_up))
            }
            IconButton(onClick = onMoveDown, enabled = canMoveDown) {
                Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.set_move_down))
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Rounded.Edit, stringResource(R.string.action_edit))
            }
        }
    }
}
