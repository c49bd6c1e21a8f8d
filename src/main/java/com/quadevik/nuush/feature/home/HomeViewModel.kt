/*
 * Builds the Home state by combining day-scoped log, clock and goal flows with the cup and drink
 * catalog, settings, last log, next reminder and active challenges into one StateFlow. The
 * day-scoped flows are rebuilt through flatMapLatest on container.today, so when the logical day
 * changes the old day's subscriptions are cancelled and the new date is observed. User actions
 * launch coroutines that write through LogActions or the repositories. The UI sees the result only
 * when those observed flows emit again, not through direct state mutation. Logged and deleted
 * entries are also sent on a buffered channel so the UI can offer undo or restore.
 */
package com.quadevik.nuush.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.DayGoal
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.data.model.RunStatus
import com.quadevik.nuush.domain.challenge.ChallengeCatalog
import com.quadevik.nuush.domain.challenge.ChallengeEngine
import com.quadevik.nuush.domain.challenge.toState
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

const val DEFAULT_QUICK_ML = 250

/**
 * Drives Home: the today view, one-tap quick log, drink/cup selectors persisted as settings, the
 * workout/hot boosts, recent logs with undo, and active-challenge progress.
 */
class HomeViewModel(private val container: AppContainer) : ViewModel() {

    private val repo = container.logRepository
    private val actions = LogActions(repo)

    /** One-shot events (logged/deleted) so the UI can offer an undo affordance. */
    private val _events = Channel<HomeEvent>(Channel.BUFFERED)
    /**
     * Each event goes to a single collector. Events sent while no one collects wait in the channel
     * buffer.
     */
    val events = _events.receiveAsFlow()

    private data class DayData(val date: LocalDate, val clock: DayClock, val logs: List<DrinkLog>, val goal: DayGoal)

    /** Re-derives whenever the logical day changes. */
    private val dayData: Flow<DayData> = container.today.flatMapLatest { date ->
        combine(repo.clockFlow, repo.observeDay(date), repo.observeDayGoal(date)) { clock, logs, goal ->
            DayData(date, clock, logs, goal)
        }
    }

    private val catalog: Flow<Pair<List<Cup>, List<Drink>>> = combine(
        container.cupRepository.observeCups(),
        container.drinkRepository.observeDrinks(true),
    ) { cups, drinks -> cups to drinks }

    private val challenges: Flow<List<ActiveChallenge>> = container.today.flatMapLatest { date ->
        combine(
            container.challengeService.runs,
            repo.observeDaySummaries(date, date),
            repo.clockFlow,
        ) { runs, summaries, clock ->
            val summary = summaries.firstOrNull()
            val nowMin = clock.logicalMinute(clock.nowMillis())
            // Only ACTIVE runs are shown, and runs whose challengeKey is not in ChallengeCatalog
            // are silently dropped.
            runs.filter { it.status == RunStatus.ACTIVE }.mapNotNull { run ->
                val def = ChallengeCatalog.get(run.challengeKey) ?: return@mapNotNull null
                // summary is null when today has no summary row yet. nowMin is computed once per
                // emission, so time-based progress refreshes only when runs, summaries or the
                // clock flow emit.
                ActiveChallenge(run.id, def, ChallengeEngine.progressFraction(run.toState(), def, summary, nowMin))
            }
        }
    }

    private val baseState: Flow<HomeUiState> = combine(
        dayData,
        catalog,
        container.settingsRepository.settings,
        repo.observeLastLog(),
        container.reminderScheduler.nextReminderAt,
    ) { dd, cat, settings, lastLog, nextReminder ->
        val (cups, allDrinks) = cat
        // Archived drinks are hidden from the selector list but kept in drinksById, so lookups by
        // id still find them.
        val active = allDrinks.filterNot { it.archived }
        HomeUiState(
            loaded = true,
            today = dd.date,
            clock = dd.clock,
            settings = settings,
            cups = cups,
            drinks = active,
            drinksById = allDrinks.associateBy { it.id },
            logs = dd.logs,
            goal = dd.goal,
            lastLogAt = lastLog?.timestamp,
            nextReminderAt = nextReminder,
            selectedDrinkId = LogActions.resolveDrink(active, settings.selectedDrinkId)?.id,
            selectedCup = run {
                val preferred = settings.defaultCupId
                // Uses the preferred cup if it still exists, otherwise the first cup, and null
                // when there are no cups. For example, if defaultCupId is 7 but cup 7 is gone, the
                // first cup is chosen.
                if (preferred != null) cups.firstOrNull { it.id == preferred } ?: cups.firstOrNull() else cups.firstOrNull()
            },
        )
    }

    /**
     * The upstream stays subscribed for 5 seconds after the last collector leaves. Until the first
     * combined emission, the state is the default with loaded = false.
     */
    val state: StateFlow<HomeUiState> = combine(baseState, challenges) { s, ch -> s.copy(challenges = ch) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeUiState())

    /** Persist the selected quick-log dimension. */
    fun selectDrink(drinkId: Long) {
        viewModelScope.launch { container.settingsRepository.update { s -> s.copy(selectedDrinkId = drinkId) } }
    }

    fun selectCup(cupId: Long) {
        viewModelScope.launch { container.settingsRepository.update { s -> s.copy(defaultCupId = cupId) } }
    }

    /** One-tap log with the current selected drink, cup, and quick volume. */
    fun logQuick() {
        // Works from the current snapshot. If no drink is selected yet, for example before
        // loading, nothing is logged.
        val s = state.value
        add(s.selectedDrinkId ?: return, s.quickVolumeMl, s.selectedCup?.id, null)
    }

    fun add(drinkId: Long, volumeMl: Int, cupId: Long?, time: LocalTime?) {
        // Volumes of zero or less are ignored before any coroutine starts.
        if (volumeMl <= 0) return
        viewModelScope.launch {
            // The date comes from the repository clock when the coroutine runs, not from
            // state.today.
            val date = repo.clock().today()
            val log = actions.add(date, drinkId, volumeMl, cupId, time)
            // Sent only after the insert returns, so the event carries the stored log that undo
            // needs.
            _events.send(HomeEvent.Logged(log))
        }
    }

    fun undoLog(log: DrinkLog) {
        // Unlike delete, undo emits no Deleted event, so no restore prompt follows an undo.
        viewModelScope.launch { actions.delete(log.id) }
    }

    fun update(log: DrinkLog, drinkId: Long, volumeMl: Int, time: LocalTime) {
        if (volumeMl <= 0) return
        viewModelScope.launch { actions.update(log, drinkId, volumeMl, time) }
    }

    /** Delete and surface an event so the UI can offer a restore action. */
    fun delete(log: DrinkLog) {
        viewModelScope.launch {
            // No event is sent when actions.delete returns null.
            actions.delete(log.id)?.let { _events.send(HomeEvent.Deleted(it)) }
        }
    }

    fun restore(log: DrinkLog) {
        viewModelScope.launch { actions.restore(log) }
    }

    fun setBoosts(hot: Boolean, workout: Boolean) {
        viewModelScope.launch {
            // Boosts apply to the clock's current day at execution time.
            repo.setBoosts(repo.clock().today(), hot, workout)
        }
    }
}
