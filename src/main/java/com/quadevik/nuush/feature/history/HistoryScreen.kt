/*
 * Shows a month-by-month hydration history as a calendar of progress rings, with month totals
 * below it. HistoryScreen keeps the chosen month as a saved epoch day and works out the month's
 * first and last day through MonthMath. It sends that range to HistoryViewModel with setRange, and
 * the resulting state comes back as per-date summaries, today's date, a loaded flag and month
 * totals. The header arrows and horizontal swipes call the same prev/next lambdas, so both move
 * the month the same way and both stop at the current month. MonthSummary shows totals only once
 * the loaded range matches the month on screen.
 */
package com.quadevik.nuush.feature.history

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadevik.nuush.R
import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.domain.DaySummary
import com.quadevik.nuush.feature.home.components.ProgressRing
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.components.rememberAppContainer
import com.quadevik.nuush.ui.theme.WaterColors
import java.time.LocalDate
import kotlin.math.abs

/** History: a swipeable month calendar over the shared [ProgressRing] day visuals. */
@Composable
fun HistoryScreen(onBack: () -> Unit, onOpenDay: (LocalDate) -> Unit) {
    val container = rememberAppContainer()
    // The factory passes the app container into HistoryViewModel, and viewModel keeps one instance
    // per owner, so recompositions reuse it rather than building a new one.
    val vm: HistoryViewModel = viewModel(
        factory = viewModelFactory { initializer { HistoryViewModel(container) } },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    val fmt = LocalFormatter.current
    val cal = fmt.calendar

    // Null means "follow today", so the calendar tracks state.today until the user navigates. Any
    // day inside a month is enough to store, because month is always derived from it; the value is
    // a Long epoch day so rememberSaveable can restore it.
    var selected by rememberSaveable { mutableStateOf<Long?>(null) }
    val focus = selected?.let { LocalDate.ofEpochDay(it) } ?: state.today
    // Recomputed only when focus or the calendar system changes, so every day within the same
    // month gives the same month key for AnimatedContent and LaunchedEffect.
    val month = remember(focus, cal) { MonthMath.startOfMonth(focus, cal) }
    val end = remember(month, cal) { MonthMath.endOfMonth(month, cal) }
    val thisMonth = remember(state.today, cal) { MonthMath.startOfMonth(state.today, cal) }
    // Blocks moving past the month that contains today. For example, with today in March, viewing
    // February gives true and viewing March gives false.
    val canGoNext = month.isBefore(thisMonth)

    // Restarts whenever the visible range changes and asks the view model for that range.
    // MonthSummary compares state.from and state.to against these same values to hide totals while
    // the new range loads.
    LaunchedEffect(month, end) { vm.setRange(month, end) }

    // Both store the first day of the target month. prev has no lower bound, and next checks
    // canGoNext itself, so a swipe cannot go past this month either.
    val prev = { selected = MonthMath.previousMonth(month, cal).toEpochDay() }
    val next = { if (canGoNext) selected = MonthMath.nextMonth(month, cal).toEpochDay() }

    NuushScaffold(
        topBar = {
            NuushTopBar(
                title = stringResource(R.string.hist_title),
                onBack = onBack,
                actions = {
                    if (month != thisMonth) {
                        // Clearing selected sends focus back to state.today. The button appears
                        // only while another month is shown.
                        IconButton(onClick = { selected = null }) { JumpTodayIcon() }
                    }
                },
            )
        },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(pad)
                .padding(bottom = 24.dp),
        ) {
            MonthHeader(fmt.monthYear(month), canGoNext = canGoNext, onPrev = prev, onNext = next)
            MonthCalendar(month, cal, state, onPrev = prev, onNext = next, onOpenDay = onOpenDay)
            Legend()
            MonthSummary(state, month, end)
        }
    }
}

/**
 * Month title between previous and next buttons; the next button is disabled while canGoNext is
 * false.
 */
@Composable
private fun MonthHeader(title: String, canGoNext: Boolean, onPrev: () -> Unit, onNext: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FilledTonalIconButton(onClick = onPrev) { PrevMonthIcon() }
        // Marked as a heading and a polite live region, so screen readers announce the new month
        // name after each navigation.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f).semantics { heading(); liveRegion = LiveRegionMode.Polite },
            textAlign = TextAlign.Center,
        )
        FilledTonalIconButton(onClick = onNext, enabled = canGoNext) { NextMonthIcon() }
    }
}

/**
 * Weekday header, a swipe area for changing months and the animated grid of day cells for one
 * month.
 */
@Composable
private fun MonthCalendar(
    month: LocalDate,
    cal: CalendarSystem,
    state: HistoryUiState,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onOpenDay: (LocalDate) -> Unit,
) {
    val fmt = LocalFormatter.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // pointerInput restarts only when isRtl changes, so the gesture reads these updated references
    // to call the latest lambdas. Without them it would keep using the month that was current when
    // the block started.
    val onPrevState by rememberUpdatedState(onPrev)
    val onNextState by rememberUpdatedState(onNext)
    val weekStart = fmt.weekStart
    val weekdays = remember(weekStart) { MonthMath.weekdays(weekStart) }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            // Horizontal swipe to navigate months — mirrored under RTL so "next month" always
            // travels in the layout direction the content slides. Vertical drag is untouched, so
            // the surrounding verticalScroll still works.
            .pointerInput(isRtl) {
                // Sums the horizontal drag distance; it is reset at each drag start and checked
                // only at drag end. At a density of 2 the threshold is 112 px, so a drag of +150
                // px in LTR counts as a swipe toward the end and goes to the previous month.
                var total = 0f
                detectHorizontalDragGestures(
                    onDragStart = { total = 0f },
                    onDragEnd = {
                        val threshold = 56.dp.toPx()
                        if (abs(total) > threshold) {
                            // Under RTL the end side is on the left, so a negative total counts as
                            // toward the end.
                            val swipeTowardEnd = if (isRtl) total < 0 else total > 0
                            if (swipeTowardEnd) onPrevState() else onNextState()
                        }
                    },
                    onHorizontalDrag = { _, amount -> total += amount },
                )
            },
    ) {
        // Weekday header — a11y-hidden because every day cell announces its full date itself.
        Row(Modifier.fillMaxWidth()) {
            // Each weekday label gets equal weight, so the labels line up with the seven day
            // columns below.
            weekdays.forEach { d ->
                Text(
                    fmt.weekdayShort(d),
                    modifier = Modifier.weight(1f).padding(vertical = 6.dp).clearAndSetSemantics { },
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Keyed on month, so the slide plays only when the month changes. Going forward in LTR
        // gives sign 1: the new grid enters from a third of its width to the right and the old one
        // leaves a third to the left. RTL flips both directions.
        AnimatedContent(
            targetState = month,
            transitionSpec = {
                val forward = targetState.isAfter(initialState) // next month → content enters from the end
                // Logical direction, mirrored under RTL so the slide reads naturally either way.
                val dir = if (forward) 1 else -1
                val sign = if (isRtl) -dir else dir
                (slideInHorizontally(tween(260)) { it * sign / 3 } + fadeIn(tween(260)))
                    .togetherWith(slideOutHorizontally(tween(200)) { -it * sign / 3 } + fadeOut(tween(200)))
            },
            label = "month",
        ) { m ->
            val grid = remember(m, cal, weekStart) { MonthMath.grid(m, cal, weekStart) }
            Column {
                // Splits the grid into rows of seven. A null entry still gets a weighted Box, so
                // every later day stays in its weekday column.
                grid.chunked(7).forEach { week ->
                    Row(Modifier.fillMaxWidth()) {
                        week.forEach { day ->
                            Box(
                                Modifier
                                    .weight(1f)
                                    .aspectRatio(0.9f)
                                    .heightIn(min = 48.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (day != null) {
                                    // A day missing from summaries passes null, which DayCell
                                    // treats as no logs and zero progress.
                                    DayCell(
                                        date = day,
                                        summary = state.summaries[day],
                                        isToday = day == state.today,
                                        isFuture = day.isAfter(state.today),
                                        onClick = { onOpenDay(day) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one day as a ring filled to its progress, with the day number in the middle, a disc for
 * today and a check badge when the goal is met.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    summary: DaySummary?,
    isToday: Boolean,
    isFuture: Boolean,
    onClick: () -> Unit,
) {
    val fmt = LocalFormatter.current
    // Comparing with true turns a null summary into false rather than a nullable Boolean.
    val goalMet = summary?.goalMet == true
    val hasLogs = summary?.hasLogs == true
    val progress = summary?.progress ?: 0f
    // Checked in order: future days read only the date, then days without logs, then goal-met days
    // with their volume, and last partial days with both volume and goal.
    val a11y = when {
        isFuture -> fmt.dateFull(date)
        !hasLogs -> stringResource(R.string.hist_day_desc_empty, fmt.dateFull(date))
        goalMet -> stringResource(R.string.hist_day_desc_goal, fmt.dateFull(date), fmt.volume(summary?.hydrationMl ?: 0))
        else -> stringResource(
            R.string.hist_day_desc,
            fmt.dateFull(date),
            fmt.volume(summary?.hydrationMl ?: 0),
            fmt.volume(summary?.goalMl ?: 0),
        )
    }
    val ringColor = if (goalMet) WaterColors.success else WaterColors.deep

    // Future days are neither clickable nor given the Button role. clearAndSetSemantics replaces
    // the ring's and number's own semantics with the single description above.
    Box(
        Modifier
            .fillMaxSize()
            .padding(2.dp)
            .clip(MaterialTheme.shapes.medium)
            .then(if (isFuture) Modifier else Modifier.clickable(onClick = onClick))
            .clearAndSetSemantics {
                contentDescription = a11y
                if (!isFuture) role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        // A future day gets zero progress and a transparent track, so only its faded number shows.
        ProgressRing(
            progress = if (isFuture) 0f else progress,
            color = ringColor,
            size = 40.dp,
            strokeWidth = 3.5.dp,
            trackColor = if (isFuture) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // Emphasis chip behind the number on today only: a flat primary disc.
            Box(
                Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(if (isToday) MaterialTheme.colorScheme.primary else Color.Transparent),
                contentAlignment = Alignment.Center,
            ) {
                // The day number goes through the formatter's calendar and number formatting
                // rather than date.dayOfMonth.
                Text(
                    fmt.number(fmt.dayOfMonth(date)),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (isToday || goalMet) FontWeight.Bold else FontWeight.Normal,
                    color = when {
                        // Today is checked before future so its number stays readable on the
                        // primary disc.
                        isToday -> MaterialTheme.colorScheme.onPrimary
                        isFuture -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        else -> MaterialTheme.colorScheme.onSurface
                    },
                )
            }
        }
        // The badge's icon has no description because the cell's cleared semantics already say the
        // goal was met.
        if (goalMet) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-2).dp, y = 2.dp)
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(WaterColors.success),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Check, null, modifier = Modifier.size(10.dp), tint = Color.White)
            }
        }
    }
}

/**
 * Legend plus a hint line below it.
 */
@Composable
private fun Legend() {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // These two colours are the same ones DayCell picks for goal-met and partial rings.
        LegendItem(WaterColors.success, stringResource(R.string.hist_legend_goal))
        Spacer(Modifier.width(20.dp))
        LegendItem(WaterColors.deep, stringResource(R.string.hist_legend_partial))
    }
    Text(
        stringResource(R.string.hist_hint),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun LegendItem(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Card with the month's goal days, logged days and average volume.
 */
@Composable
private fun MonthSummary(state: HistoryUiState, month: LocalDate, end: LocalDate) {
    val fmt = LocalFormatter.current
    // Returns early until the view model's loaded range equals the range on screen, so totals from
    // the previous month never appear or get announced.
    if (!state.loaded || state.from != month || state.to != end) return // avoid announcing stale totals
    // Counts days from the month's first day up to the earlier of its last day and today,
    // inclusive. For a month from March 1 to March 31 with today on March 10, that is 10 - 1 + 1 =
    // 10; a past 31-day month gives 31, and a negative result is raised to 0.
    val totalDays = (minOf(end, state.today).toEpochDay() - month.toEpochDay() + 1).toInt().coerceAtLeast(0)
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // Merging descendants makes screen readers read the heading and every line of the card as
        // one item.
        Column(Modifier.padding(16.dp).semantics(mergeDescendants = true) {}) {
            Text(
                stringResource(R.string.hist_month_summary),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            // With no logged days the card shows only an empty message.
            if (state.loggedDays == 0) {
                Text(
                    stringResource(R.string.hist_month_empty),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // The plural form follows totalDays, the denominator, not goalDays.
                SummaryLine(
                    pluralStringResource(
                        R.plurals.hist_month_goal_days,
                        totalDays,
                        fmt.number(state.goalDays),
                        fmt.number(totalDays),
                    ),
                )
                SummaryLine(
                    pluralStringResource(
                        R.plurals.hist_month_logged_days,
                        state.loggedDays,
                        fmt.number(state.loggedDays),
                    ),
                )
                SummaryLine(stringResource(R.string.hist_month_average, fmt.volume(state.averageMl)))
            }
        }
    }
}

/**
 * One body-text line of the summary card with a little vertical padding.
 */
@Composable
private fun SummaryLine(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 2.dp))
}
