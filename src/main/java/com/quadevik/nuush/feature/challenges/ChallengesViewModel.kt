/*
 * Builds the Challenges screen state by folding challenge runs, unlocked achievement keys, today's
 * summary and a minute tick into one ChallengesUiState, rebuilt whenever any source emits. Active
 * runs get their progress figures from ChallengeEngine, catalog entries get start eligibility and
 * completion counts, and finished runs are cut to a short recent list. start and abandon pass user
 * actions to the service without returning anything; their effect reaches the UI only when
 * service.runs emits again.
 */
package com.quadevik.nuush.feature.challenges

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.RunStatus
import com.quadevik.nuush.domain.DaySummary
import com.quadevik.nuush.domain.challenge.AchievementCatalog
import com.quadevik.nuush.domain.challenge.BadgeBook
import com.quadevik.nuush.domain.challenge.ChallengeCatalog
import com.quadevik.nuush.domain.challenge.ChallengeEngine
import com.quadevik.nuush.domain.challenge.ChallengeService
import com.quadevik.nuush.domain.challenge.toState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Sources for the Challenges screen:
 *   - runs + achievements from the [ChallengeService]
 *   - today's DaySummary from the log repo (so the active run's
 *     "today's status" can be derived)
 *   - the logical clock + a 60 s minute tick (so "minutes until smoke"
 *     stays live on a long-lived ViewModel)
 *
 * State pipeline:
 *   combine(runs, achievements, todaySummary, nowMinute) → ChallengesUiState
 *   .stateIn(WhileSubscribed)
 *
 * On init an evaluation pass runs every time the logical day emits.
 */
class ChallengesViewModel(
    private val container: AppContainer,
) : ViewModel() {

    private val service: ChallengeService = container.challengeService

    /**
     * Logical minute of the current clock, republished every 60 s.
     */
    private val nowMinute = container.logRepository.clockFlow
        .flatMapLatest { clock ->
            flow {
                // flatMapLatest cancels this loop when the clock flow emits and starts a new one,
                // and the value is emitted before the first delay so combine is not held back for
                // a minute. Ticks are not aligned to minute boundaries, so the shown minute can be
                // up to about 60 s old.
                while (true) {
                    emit(clock.logicalMinute(clock.nowMillis()))
                    delay(60_000L)
                }
            }
        }

    /**
     * Re-resolves whenever the logical day changes, pairing the day with
     * its summary (or null when there is none).
     */
    private val todaySummary = container.today.flatMapLatest { day ->
        container.logRepository.observeDaySummaries(day, day)
            .map { summaries -> day to summaries.firstOrNull() }
    }

    /**
     * combine waits until all four sources have emitted once; until then collectors see the
     * default ChallengesUiState(). WhileSubscribed(5_000) keeps the upstream, including the minute
     * loop, running for 5 s after the last collector leaves.
     */
    val state: StateFlow<ChallengesUiState> = combine(
        service.runs,
        service.achievements,
        todaySummary,
        nowMinute
    ) { runs, achievements, (today, daySummary), minute ->
        build(runs, achievements.map { it.key }, today, daySummary, minute)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ChallengesUiState(),
    )

    init {
        // Run an evaluation pass for each logical day; failures are ignored.
        viewModelScope.launch {
            // collect suspends on each evaluate call, so passes never overlap; a slow pass delays
            // the one for the next day.
            container.today.collect { _ ->
                runCatching { service.evaluate() }
            }
        }
    }

    fun start(key: String) {
        // The coroutine is fire-and-forget; the new run appears only once service.runs emits it.
        viewModelScope.launch { service.start(key) }
    }

    fun abandon(runId: Long) {
        viewModelScope.launch { service.abandon(runId) }
    }

    private fun build(
        runs: List<ChallengeRun>,
        unlockedKeys: List<String>,
        today: LocalDate,
        daySummary: DaySummary?,
        nowMinute: Int,
    ): ChallengesUiState {
        // Epoch-day form so it can be compared with run.startDay below.
        val todayDay = today.toEpochDay()
        val activeUi = runs
            .filter { it.status == RunStatus.ACTIVE }
            .mapNotNull { run ->
                val def = ChallengeCatalog.get(run.challengeKey) ?: return@mapNotNull null
                val state = run.toState()
                // With nothing logged today, the engine still gets a summary for today built from
                // 0 and an empty list, so progress can be computed.
                val summary = daySummary ?: DaySummary(today, 0, emptyList())
                ActiveRunUi(
                    run = run,
                    def = def,
                    fraction = ChallengeEngine.progressFraction(state, def, summary, nowMinute),
                    shownProgress = ChallengeEngine.displayProgress(state, def, summary, nowMinute),
                    target = ChallengeEngine.target(def),
                    day = ChallengeEngine.currentDay(state, def, today),
                    plannedDays = ChallengeEngine.plannedDays(state, def),
                    graceLeft = ChallengeEngine.graceLeft(state, def),
                    graceTotal = ChallengeEngine.graceDays(def),
                    today = ChallengeEngine.todayStatus(def, summary, nowMinute),
                    startedToday = run.startDay >= todayDay, // started on or after today
                )
            }
            // Oldest run first.
            .sortedBy { it.run.startDay }

        // For example, keys ["a", "a", "b"] give {a=2, b=1}, so a key unlocked twice reports two
        // completions.
        val unlockedCounts = unlockedKeys.groupingBy { it }.eachCount()
        // The catalog marks an item active whenever BadgeBook refuses a new start for it.
        val catalogItems = ChallengeCatalog.getAll().map { def ->
            CatalogItemUi(
                def = def,
                active = !BadgeBook.canStart(def.key, runs),
                timesCompleted = unlockedCounts[def.key] ?: 0,
                ranBefore = runs.any {
                    // Any non-ACTIVE status counts here, not only COMPLETED or FAILED.
                    it.challengeKey == def.key && it.status != RunStatus.ACTIVE
                },
            )
        }

        // Newest first by end day, falling back to start day; for two runs ending on day 10 with
        // ids 3 and 5, id 5 comes first. take runs before mapNotNull, so runs with unknown keys
        // still use slots and fewer than RECENT_LIMIT can show.
        val finished = runs
            .filter { it.status == RunStatus.COMPLETED || it.status == RunStatus.FAILED }
            .sortedWith(
                compareByDescending<ChallengeRun> { it.endedDay ?: it.startDay }
                    .thenByDescending { it.id },
            )
            .take(RECENT_LIMIT)
            .mapNotNull { run ->
                val def = ChallengeCatalog.get(run.challengeKey) ?: return@mapNotNull null
                FinishedRunUi(
                    run = run,
                    def = def,
                    canRestart = BadgeBook.canStart(run.challengeKey, runs),
                )
            }

        // toSet removes duplicates before counting, so ["a", "a", "x"] with only "a" known to a
        // catalog gives 1.
        return ChallengesUiState(
            false,
            active = activeUi,
            catalog = catalogItems,
            recent = finished,
            badgesUnlocked = unlockedKeys.toSet()
                .count { ChallengeCatalog.get(it) != null || AchievementCatalog.get(it) != null },
        )
    }

    private companion object {
        /**
         * Upper bound on the recent list, applied before unknown definitions are dropped.
         */
        const val RECENT_LIMIT = 6
    }
}
