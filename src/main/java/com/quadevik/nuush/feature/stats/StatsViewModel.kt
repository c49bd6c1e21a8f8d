/*
 * Builds the Stats screen's state as a chain of flows. The screen must call configure first: until
 * a navigator is set, ctx stays null and state stays at the default StatsUiState. The navigator,
 * selected type, anchor and today resolve to one period. The state flow then switches to that
 * period's day summaries and joins them with drinks, all-time streaks, the first log date and the
 * day-start minute. The navigation methods change only the anchor, so every visible update comes
 * through the flows.
 */
package com.quadevik.nuush.feature.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.repo.LogRepository
import com.quadevik.nuush.domain.stats.Metric
import com.quadevik.nuush.domain.stats.PeriodNavigator
import com.quadevik.nuush.domain.stats.PeriodType
import com.quadevik.nuush.domain.stats.StatsCalculator
import com.quadevik.nuush.domain.stats.StatsPeriod
import com.quadevik.nuush.domain.stats.Streaks
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Drives the Stats tab. View state is derived from the selected [PeriodType] plus an optional
 * period anchor (null = current period).
 */
class StatsViewModel(container: AppContainer) : ViewModel() {

    private val logRepository: LogRepository = container.logRepository

    /**
     * Week is the period type shown until selectType is called.
     */
    private val typeFlow = MutableStateFlow(PeriodType.WEEK)
    val selectedType: StateFlow<PeriodType> = typeFlow

    /** Anchor date whose period is shown; null = the current period (tracks today). */
    private val anchor = MutableStateFlow<LocalDate?>(null)

    /** Sets the navigator; does nothing when week start and calendar are unchanged. */
    fun configure(weekStart: DayOfWeek, calendar: CalendarSystem) {
        // The navigator is compared field by field, so calling configure again with the same
        // settings leaves the current instance in place and does not push a new value through ctx.
        val cur = navigator.value
        if (cur == null || cur.weekStart != weekStart || cur.calendar != calendar) {
            navigator.value = PeriodNavigator(weekStart, calendar)
        }
    }
    /**
     * This is null until configure runs. The filterNotNull in ctx holds back every downstream
     * emission until then.
     */
    private val navigator = MutableStateFlow<PeriodNavigator?>(null)

    /**
     * Data class equality lets the distinctUntilChanged on ctx drop repeated navigator, period and
     * today triples.
     */
    private data class Ctx(val nav: PeriodNavigator, val period: StatsPeriod, val today: LocalDate)

    /** Resolved context once the screen has configured the navigator. */
    private val ctx: StateFlow<Ctx?> = combine(navigator.filterNotNull(), typeFlow, anchor, container.today) { nav, type, a, today ->
        val effective = if (a == null || a.isAfter(today)) today else a
        // The period comes from the anchor, or from today when the anchor is null or later than
        // today. An anchor two days ahead therefore still resolves to today's period, so a future
        // period is never shown.
        Ctx(nav, nav.periodOf(type, effective), today)
    }.distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun selectType(type: PeriodType) { typeFlow.value = type }

    fun previous() {
        // This does nothing before configure has produced a context.
        val c = ctx.value ?: return
        // The move is blocked only when state says there is no earlier period and state already
        // reflects this context's period. If state still shows an older period, the step goes
        // ahead.
        if (!state.value.canGoPrevious && state.value.period == c.period) return
        // Anchoring on the previous period's last day makes periodOf resolve exactly that period.
        anchor.value = c.nav.previous(c.period).end
    }

    fun next() {
        val c = ctx.value ?: return
        // The navigator returns null when there is no next period for today, and then nothing
        // changes.
        val nextPeriod = c.nav.next(c.period, c.today) ?: return
        // Stepping into the period that contains today clears the anchor, so the view follows
        // today again as days pass.
        anchor.value = if (nextPeriod.contains(c.today)) null else nextPeriod.end
    }

    /**
     * A null anchor means the current period, tracking today.
     */
    fun goToToday() { anchor.value = null }

    /**
     * Replaying the latest value lets both streaks and state read the first log date without a
     * second repository query.
     */
    private val firstLogDate = logRepository.observeFirstLogDate()
        .distinctUntilChanged()
        .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1)

    /**
     * All-time streaks, computed over the days from the first log through today; re-derived when
     * the first log date or today changes.
     */
    private val streaks = combine(firstLogDate, container.today) { first, today -> first to today }
        .distinctUntilChanged()
        .transformLatest { (first, today) ->
            if (first == null) emit(Streaks(0, 0))
            else emitAll(
                logRepository.observeDaySummaries(minOf(first, today), today)
                    .map { StatsCalculator.streaks(it, today) }
            )
        }
        .distinctUntilChanged()
        .shareIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 1)

    // All drinks, archived ones included, keyed by id.
    private val drinks: Flow<Map<Long, Drink>> =
        container.drinkRepository.observeDrinks(includeArchived = true)
            .map { list -> list.associateBy { it.id } }

    /**
     * The distinctUntilChanged step means settings changes that leave the day-start minute alone
     * do not rebuild state.
     */
    private val dayStartMinute: Flow<Int> = container.settingsRepository.settings
        .map { it.dayStartMinute }
        .distinctUntilChanged()

    /** Per-period view, switched to the latest resolved period. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val state: StateFlow<StatsUiState> =
        ctx.filterNotNull().flatMapLatest { c ->
            combine(
                logRepository.observeDaySummaries(c.period.start, c.period.end),
                drinks, streaks, firstLogDate, dayStartMinute,
            ) { summaries, drinkMap, streakValue, first, dayStart ->
                val metric = Metric.HYDRATION
                val type = c.period.type
                val series = when (type) {
                    // A day period is split by hour from its single summary, which may be null
                    // when the day has none. Longer periods get one bucket per day up to today.
                    PeriodType.DAY -> StatsCalculator.hourly(summaries.firstOrNull(), dayStart, metric)
                    else -> StatsCalculator.daily(summaries, c.today, metric)
                }
                // Volume shares over the days of the period up to today.
                val shareSource = summaries.filter { !it.date.isAfter(c.today) }
                // Earlier periods are allowed only when logs exist and the period starts after the
                // first log date. Day periods get a goal line of 0, and the other types use the
                // typical goal.
                StatsUiState(
                    loading = false,
                    type = type,
                    period = c.period,
                    today = c.today,
                    canGoNext = c.nav.hasNext(c.period, c.today),
                    canGoPrevious = first != null && c.period.start.isAfter(first),
                    isCurrentPeriod = c.nav.isCurrent(c.period, c.today),
                    summaries = summaries,
                    buckets = series,
                    shares = StatsCalculator.shares(shareSource, Metric.VOLUME),
                    goalLineMl = if (c.period.type == PeriodType.DAY) 0
                        else StatsCalculator.typicalGoal(summaries, c.today),
                    insights = StatsCalculator.insights(summaries, c.today, metric, first),
                    streaks = streakValue,
                    drinks = drinkMap,
                    dayStartMinute = dayStart,
                    hasAnyLogs = first != null,
                )
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StatsUiState())
}
