/*
 * Turns a requested date range into history screen state. Each range set through setRange replaces
 * the previous repository query, and the rows, tagged with the range they belong to, are combined
 * with the current date into a HistoryUiState.
 */
package com.quadevik.nuush.feature.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class HistoryViewModel(container: AppContainer) : ViewModel() {
    private val repo = container.logRepository

    /**
     * Null until the first setRange call, so no query runs and state keeps its unloaded default.
     */
    private val range = MutableStateFlow<Pair<LocalDate, LocalDate>?>(null)

    val state: StateFlow<HistoryUiState> = combine(
        container.today,
        range.filterNotNull().flatMapLatest { (from, to) ->
            repo.observeDaySummaries(from, to).map { Triple(from, to, it) }
        },
    ) { today, (from, to, summaries) ->
        HistoryUiState(
            loaded = true,
            today = today,
            from = from,
            to = to,
            summaries = summaries.associateBy { it.date },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), HistoryUiState())

    /** Updates the observed range only when it differs from the current one. */
    fun setRange(from: LocalDate, to: LocalDate) {
        // StateFlow also ignores equal values, so a repeated range never restarts the query.
        if (range.value != from to to) range.value = from to to
    }
}
