/*
 * Turns each home screen event from a flow into an undo snackbar without holding up the collector.
 * A logged event shows the formatted volume and the drink name, and its undo calls undoLog. A
 * deleted event shows fixed text, and its undo calls restore.
 */
package com.quadevik.nuush.feature.home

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

internal class HomeEventCollector(
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val undoLabel: String,
    private val a11y: AccessibilityManager?,
    private val currentState: State<HomeUiState>,
    private val currentFormatter: State<NuushFormatter>,
    private val vm: HomeViewModel,
    private val deletedText: String,
) : FlowCollector<HomeEvent> {
    /**
     * Each branch launches into scope, so emit returns at once instead of waiting for the snackbar
     * to be dismissed.
     */
    override suspend fun emit(event: HomeEvent) {
        when (event) {
            is HomeEvent.Logged -> scope.launch {
                // State is read when the launched coroutine runs, so the name comes from the
                // latest drinks map. The lookup result goes to drinkName unchanged, even when no
                // drink matches the id.
                val drink = currentState.value.drinksById[event.log.drinkId]
                snackbar.showUndo(
                    message = context.getString(
                        R.string.home_logged,
                        currentFormatter.value.volume(event.log.volumeMl),
                        LocalizedNames.drinkName(context, drink),
                    ),
                    actionLabel = undoLabel,
                    accessibilityManager = a11y,
                    onUndo = { vm.undoLog(event.log) },
                )
            }
            is HomeEvent.Deleted -> scope.launch {
                snackbar.showUndo(deletedText, undoLabel, a11y) { vm.restore(event.log) }
            }
        }
    }
}
