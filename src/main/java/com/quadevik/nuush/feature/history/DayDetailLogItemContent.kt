/*
 * Draws one log row of the day-detail list for a given index, taking the drink and clock from the
 * current UI state. Editing a row stores its log in the editing state, and deleting it passes the
 * log to the view model.
 */
package com.quadevik.nuush.feature.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.feature.home.components.LogListItem

private class DayDetailLogItemContent(
    private val items: List<DrinkLog>,
    private val vm: DayDetailViewModel,
    private val state: State<DayDetailUiState>,
    private val editing: MutableState<DrinkLog?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val log = items[index]
        LogListItem(
            log = log,
            drink = state.value.drinksById[log.drinkId],
            clock = state.value.clock,
            onEdit = { editing.value = log },
            onDelete = { vm.delete(log) },
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
