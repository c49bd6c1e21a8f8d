/*
 * Turns day-detail events into undo snackbars. Each Logged or Deleted event launches a coroutine
 * in scope, so emit returns without waiting for the snackbar call to finish. The state and
 * formatter are read through State holders when the event is handled, so their current values are
 * used.
 */
package com.quadevik.nuush.feature.history

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.AccessibilityManager
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.feature.home.components.showUndo
import com.quadevik.nuush.ui.components.LocalizedNames
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class DayDetailEventCollector(
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val undoLabel: String,
    private val a11y: AccessibilityManager?,
    private val currentState: State<DayDetailUiState>,
    private val currentFormatter: State<NuushFormatter>,
    private val vm: DayDetailViewModel,
    private val deletedText: String,
) : FlowCollector<DayDetailEvent> {
    override suspend fun emit(event: DayDetailEvent) = when (event) {
        is DayDetailEvent.Logged -> {
            scope.launch {
                // A drink id missing from the map yields null, which is passed to drinkName
                // unchanged.
                val drink = currentState.value.drinksById[event.log.drinkId]
                val message = context.getString(
                    R.string.home_logged,
                    currentFormatter.value.volume(event.log.volumeMl),
                    LocalizedNames.drinkName(context, drink),
                )
                // The undo action reverts this exact log through undoLog.
                snackbar.showUndo(message, undoLabel, a11y) { vm.undoLog(event.log) }
            }
            // Ending both branches with Unit makes the when expression return Unit, the type that
            // emit returns.
            Unit
        }

        is DayDetailEvent.Deleted -> {
            scope.launch {
                // The undo action puts the deleted log back through restore.
                snackbar.showUndo(deletedText, undoLabel, a11y) { vm.restore(event.log) }
            }
            Unit
        }
    }
}
