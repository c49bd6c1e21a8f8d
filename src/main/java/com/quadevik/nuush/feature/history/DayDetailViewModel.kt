/*
 * Exposes one date's logs, goal, cup and drink catalog, settings, clock and today as a single
 * StateFlow, and changes that date's logs through LogActions. Adds and deletes report results on a
 * buffered event channel, so the UI can offer undo through undoLog or restore.
 */
package com.quadevik.nuush.feature.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.feature.home.LogActions
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Editor for the logs of one date. */
class DayDetailViewModel(container: AppContainer, val date: LocalDate) : ViewModel() {
    private val repo = container.logRepository
    private val actions = LogActions(repo)

    /**
     * Pairing cups with drinks, like logs with goal below, keeps the outer combine at five
     * sources.
     */
    private val catalog: Flow<Pair<List<Cup>, List<Drink>>> =
        combine(container.cupRepository.observeCups(), container.drinkRepository.observeDrinks(true)) { c, d -> c to d }

    /**
     * Emits only once every source has emitted, with the date-only initial state until then.
     * Archived drinks leave the pick list but stay in drinksById, so older logs still resolve
     * their drink.
     */
    val state: StateFlow<DayDetailUiState> = combine(
        combine(repo.observeDay(date), repo.observeDayGoal(date)) { logs, goal -> logs to goal },
        catalog,
        container.settingsRepository.settings,
        repo.clockFlow,
        container.today,
    ) { (dayLogs, dayGoal), catalog, settings, clock, today ->
        DayDetailUiState(
            loaded = true,
            date = date,
            today = today,
            clock = clock,
            settings = settings,
            goal = dayGoal,
            logs = dayLogs,
            cups = catalog.first,
            drinks = catalog.second.filter { !it.archived },
            drinksById = catalog.second.associateBy { it.id },
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DayDetailUiState(date = date))

    /** Adds a drink to this day (optionally via a saved cup); dates after today are ignored. */
    fun add(drinkId: Long, volumeMl: Int, cupId: Long?, time: LocalTime?) {
        // Non-positive volumes are dropped before any coroutine starts.
        if (volumeMl <= 0) return
        viewModelScope.launch {
            // A future date is rejected silently, with no event.
            if (date.isAfter(repo.clock().today())) return@launch
            val log = actions.add(date, drinkId, volumeMl, cupId, time)
            _events.send(DayDetailEvent.Logged(log))
        }
    }

    /** Immediate undo of a just-added entry. */
    fun undoLog(log: DrinkLog) {
        viewModelScope.launch { actions.delete(log.id) }
    }

    fun update(log: DrinkLog, drinkId: Long, volumeMl: Int, time: LocalTime) {
        if (volumeMl <= 0) return
        viewModelScope.launch { actions.update(log, drinkId, volumeMl, time) }
    }

    /** Deletes the log and emits an event so the UI can offer undo. */
    fun delete(log: DrinkLog) {
        viewModelScope.launch {
            // A null result means nothing was removed, so no undo is offered.
            val removed = actions.delete(log.id) ?: return@launch
            _events.send(DayDetailEvent.Deleted(removed))
        }
    }

    fun restore(log: DrinkLog) {
        viewModelScope.launch { actions.restore(log) }
    }

    /**
     * BUFFERED lets sends proceed without a collector until the buffer fills; receiveAsFlow hands
     * each event to one collector only.
     */
    private val _events = Channel<DayDetailEvent>(Channel.BUFFERED)
    val events: Flow<DayDetailEvent> = _events.receiveAsFlow()
}
