/*
 * Renders one row of a lazy list of drink logs. It picks the log by index, looks up that log's
 * drink and the clock in the current UI state, and wires edit to the shared editing state and
 * delete to the view model.
 */
package com.quadevik.nuush.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.feature.home.components.LogListItem

private class DrinkLogItemContent(
    private val items: List<DrinkLog>,
    private val viewModel: HomeViewModel,
    private val state: State<HomeUiState>,
    private val editing: MutableState<DrinkLog?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this lookup throws.
        val log = items[index]
        LogListItem(
            log = log,
            drink = state.value.drinksById[log.drinkId],
            clock = state.value.clock,
            onEdit = { editing.value = log },
            onDelete = { viewModel.delete(log) },
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
