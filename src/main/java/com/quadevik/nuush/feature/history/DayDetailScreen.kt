/*
 * Shows one calendar day's hydration: a summary card with a progress ring, a per-drink breakdown,
 * the day's log list, a sheet for adding a log and a dialog for editing one. DayDetailScreen
 * builds a DayDetailViewModel for the day, collects its state, and passes that single state object
 * to the private composables below. Add, update and delete calls go back to the view model, and
 * the new state flows down again. One-shot view-model events are collected once per view model by
 * DayDetailEventCollector, which reads the current state and formatter through
 * rememberUpdatedState holders rather than the values captured at launch.
 */
package com.quadevik.nuush.feature.history

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Coffee
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadevik.nuush.R
import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.feature.home.LogActions
import com.quadevik.nuush.feature.home.components.ProgressRing
import com.quadevik.nuush.feature.home.components.AddLogSheet
import com.quadevik.nuush.feature.home.components.EditLogDialog
import com.quadevik.nuush.feature.home.components.IconBadge
import com.quadevik.nuush.feature.home.components.LogListItem
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.components.drinkName
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.LocalSettings
import com.quadevik.nuush.ui.components.rememberAppContainer
import com.quadevik.nuush.ui.glass.GlassSnackbarHost
import com.quadevik.nuush.ui.theme.WaterColors
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch

/** Detail for one (possibly past/future) day: its summary, drink breakdown and full log. */
@Composable
fun DayDetailScreen(epochDay: Long, onBack: () -> Unit) {
    // Keyed on epochDay, so the LocalDate is rebuilt only when the argument changes; for example,
    // epochDay 0 gives 1970-01-01.
    val date = remember(epochDay) { LocalDate.ofEpochDay(epochDay) }
    val container = rememberAppContainer()
    // The per-day key gives each date its own ViewModel instance in the store. Without it,
    // viewModel() would return the instance already created for this class, still bound to the
    // first date. The factory runs only when no instance exists for that key, so container and
    // date are captured once per day.
    val viewModel: DayDetailViewModel = viewModel(
        key = "day-$epochDay",
        factory = viewModelFactory { initializer { DayDetailViewModel(container, date) } },
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value afterwards.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val formatter = LocalFormatter.current
    val context = LocalContext.current
    val a11y = LocalAccessibilityManager.current
    // This single host state is shared by GlassSnackbarHost, which draws it, and the event
    // collector, which receives it.
    val snackbar = remember { SnackbarHostState() }
    // showAdd opens the AddLogSheet and editLog, when non-null, opens the EditLogDialog for that
    // entry. Both are plain remember state in this composition.
    var showAdd by remember { mutableStateOf(false) }
    var editLog by remember { mutableStateOf<DrinkLog?>(null) }

    // Keep the latest state/formatter reachable from the start-once collector.
    val latestState = rememberUpdatedState(state)
    val latestFormatter = rememberUpdatedState(formatter)
    // Both labels are resolved here because stringResource is composable and cannot be called from
    // the collector's coroutine.
    val undoLabel = stringResource(R.string.action_undo)
    val deletedLabel = stringResource(R.string.home_deleted)
    // Keyed on the view model, so collection starts once per instance and restarts only when a
    // different day's view model replaces it. `this` is the effect's CoroutineScope, which is
    // cancelled when the screen leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(
            DayDetailEventCollector(this, context, snackbar, undoLabel, a11y, latestState, latestFormatter, viewModel, deletedLabel),
        )
    }

    // Adding needs a loaded state, a day that is not in the future and at least one drink to
    // choose. The FAB is hidden while loading so it cannot open an empty sheet.
    val canAdd = state.loaded && !state.isFuture && state.drinks.isNotEmpty()
    NuushScaffold(
        topBar = { NuushTopBar(formatter.dateLong(date), onBack) },
        snackbarHost = { GlassSnackbarHost(snackbar) },
        floatingActionButton = {
            if (canAdd) {
                // Only sets the flag; the sheet itself is composed below the scaffold when showAdd
                // is true.
                ExtendedFloatingActionButton(onClick = { showAdd = true },
                    icon = { DayDetailAddIcon() },
                    text = { DayDetailAddLabel() })
            }
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = pad.calculateTopPadding(),
                bottom = pad.calculateBottomPadding() + 96.dp,
            ),
        ) {
            // Shown even before loading, because DaySummaryCard itself blanks its load-dependent
            // text.
            item(key = "summary") { DaySummaryCard(state) }

            // The header and bars are emitted together, so a day with no breakdown rows has
            // neither.
            if (state.breakdown.isNotEmpty()) {
                item(key = "breakdownHeader") { BreakdownTitleHeader() }
                item(key = "breakdown") { Breakdown(state) }
            }

            item(key = "logsHeader") { LogsTitleHeader() }

            // Gated on loaded so a day still loading does not flash the empty message. A future
            // day gets its own wording instead of the plain empty text.
            if (state.loaded && state.logs.isEmpty()) {
                item(key = "empty") {
                    Text(
                        text = stringResource(
                            if (state.isFuture) R.string.hist_logs_future else R.string.hist_logs_empty,
                        ),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // LazyColumn requires unique keys, so log ids must not repeat; the stable keys are
            // also what let animateItem animate insertions and removals. drinksById yields null
            // for a drinkId that has no entry in the map.
            items(state.logs, key = { it.id }) { log ->
                LogListItem(
                    log = log,
                    drink = state.drinksById[log.drinkId],
                    clock = state.clock,
                    onEdit = { editLog = log },
                    onDelete = { viewModel.delete(log) },
                    modifier = Modifier.animateItem(),
                )
            }
        }
    }

    // The sheet starts on the drink resolved from the selected setting, or none if resolveDrink
    // returns null. Its volume is the default cup's volumeMl; when no cup id matches defaultCupId,
    // it falls back to DEFAULT_ADD_ML, which is 250.
    if (showAdd) {
        val initialDrinkId = LogActions.resolveDrink(state.drinks, LocalSettings.current.selectedDrinkId)?.id
        // The title embeds this screen's date, and onConfirm always passes null as the third
        // argument to viewModel.add.
        AddLogSheet(
            title = stringResource(R.string.hist_add_title, formatter.dayMonth(date)),
            drinks = state.drinks,
            cups = state.cups,
            initialDrinkId = initialDrinkId,
            initialVolumeMl = state.cups.firstOrNull { it.id == state.settings.defaultCupId }
                ?.volumeMl ?: DEFAULT_ADD_ML,
            // Today keeps the live clock (null); a past day logs at a sensible, non-future time.
            initialTime = if (state.isToday) null else PAST_DAY_DEFAULT_TIME,
            onDismiss = { showAdd = false },
            onConfirm = { drinkId, ml, atTime -> viewModel.add(drinkId, ml, null, atTime) },
        )
    }

    // The drinks list is sorted by sortOrder from the map's values, so the dialog order does not
    // depend on map iteration. Both callbacks clear editLog first to close the dialog, then act on
    // the captured original log.
    editLog?.let { log ->
        EditLogDialog(
            log = log,
            drinks = state.drinksById.values.sortedBy { it.sortOrder },
            clock = state.clock,
            onDismiss = { editLog = null },
            onSave = { id, ml, atTime ->
                editLog = null
                viewModel.update(log, id, ml, atTime)
            },
            onDelete = { editLog = null; viewModel.delete(log) },
        )
    }
}

/**
 * Builds the summary card: weekday, the date in the other calendar systems, a progress ring with
 * totals, a remaining or goal-met line and optional info chips.
 */
@Composable
private fun DaySummaryCard(state: DayDetailUiState) {
    val formatter = LocalFormatter.current
    // The formatted percent is computed once and used both inside the ring and in its spoken
    // description.
    val percent = formatter.percent(state.progress)
    val ringColor = if (state.goalMet) WaterColors.success else WaterColors.deep
    // This sentence replaces the ring's semantics at the modifier below, so screen readers hear
    // one description instead of the bare percent text drawn inside.
    val ringDescription = stringResource(
        R.string.hist_ring_desc, percent,
        formatter.volume(state.hydrationMl), formatter.volume(state.goalMl),
    )
    // The date rendered in every calendar system other than the selected one.
    val otherCalendars = remember(state.date, formatter) {
        // Remembered on date and formatter, so the join reruns only when either changes. For
        // example, with three calendar systems, the two not selected are joined with a spaced
        // middle dot.
        CalendarSystem.entries.filter { it != formatter.calendar }
            .joinToString("  ·  ") { formatter.dateLong(state.date, it) }
    }
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                formatter.weekdayName(state.date.dayOfWeek),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                otherCalendars, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                ProgressRing(
                    progress = state.progress,
                    color = ringColor,
                    size = 112.dp,
                    strokeWidth = 10.dp,
                    modifier = Modifier.clearAndSetSemantics {
                        // clearAndSetSemantics drops the semantics of the ring's children,
                        // including the percent Text, and keeps only this description.
                        contentDescription = ringDescription
                    },
                ) {
                    Text(
                        percent,
                        style = MaterialTheme.typography.headlineSmall,
                        color = ringColor,
                    )
                }
                Spacer(Modifier.width(20.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(
                            R.string.hist_of_goal,
                            formatter.volume(state.hydrationMl),
                            formatter.volume(state.goalMl),
                        ),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Blank until the day has loaded, so a short day never shows "goal reached" on open.
                    val remaining = when {
                        // The branch order matters: nothing shows before loading, a met goal wins
                        // over the empty-log check, and only then is the shortfall shown. For
                        // example, goal 2000 ml with 1500 ml counted formats 500 ml as remaining.
                        !state.loaded -> ""
                        state.goalMet -> stringResource(R.string.hist_goal_met)
                        // Nothing was logged: the amount still to go stays silent.
                        state.logs.isEmpty() -> ""
                        else -> stringResource(
                            R.string.hist_remaining, formatter.volume(state.goalMl - state.hydrationMl),
                        )
                    }
                    // An empty result emits no Text at all, though the 4 dp spacer above is still
                    // laid out.
                    if (remaining.isNotEmpty()) {
                        Text(
                            remaining,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (state.goalMet) WaterColors.success
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Show the logged total too when it differs from the counted hydration.
                    if (state.volumeMl != state.hydrationMl) {
                        Text(
                            stringResource(R.string.hist_total_volume, formatter.volume(state.volumeMl)),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            // goal may be null; the `== true` checks then treat both boosts as off.
            val goal = state.goal
            // The caffeine chip needs both the tracking setting and a positive amount, so 0 mg
            // never shows a chip.
            val caffeineOn = state.settings.trackCaffeine && state.caffeineMg > 0
            // The spacer and chip row are emitted only when at least one chip will appear, so an
            // empty row adds no gap.
            if ((goal?.hotBoost == true) || (goal?.workoutBoost == true) || caffeineOn) {
                Spacer(Modifier.height(12.dp))
                // The chips scroll horizontally instead of wrapping.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (goal?.hotBoost == true) {
                        InfoChip(Icons.Rounded.WbSunny, stringResource(R.string.hist_boost_hot))
                    }
                    if (goal?.workoutBoost == true) {
                        InfoChip(Icons.Rounded.FitnessCenter, stringResource(R.string.hist_boost_workout))
                    }
                    if (caffeineOn) {
                        InfoChip(Icons.Rounded.Coffee, stringResource(
                            R.string.hist_caffeine, formatter.caffeine(state.caffeineMg)))
                    }
                }
            }
        }
    }
}

/**
 * A small rounded tag with a primary-tinted 16 dp icon and a label, used for the boost and
 * caffeine chips.
 */
@Composable
private fun InfoChip(icon: ImageVector, label: String) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has a null content description because the label text beside it carries the
            // meaning.
            Icon(icon, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(6.dp))
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Shares are measured against the day's logged volumeMl, not hydration. coerceAtLeast(1) keeps the
 * division defined when the total is 0; for example, 300 ml of 1200 ml gives a fraction of 0.25.
 */
@Composable
private fun Breakdown(state: DayDetailUiState) {
    val total = state.volumeMl.coerceAtLeast(1)
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        state.breakdown.forEach { row ->
            BreakdownRow(
                drink = state.drinksById[row.drinkId],
                total = row,
                fraction = row.volumeMl.toFloat() / total,
            )
        }
    }
}

/**
 * One breakdown line: a drink badge, name, volume and share, an animated bar, and a count line.
 * total here is a single drink's DrinkTotal, not the day's total.
 */
@Composable
private fun BreakdownRow(drink: Drink?, total: DrinkTotal, fraction: Float) {
    val formatter = LocalFormatter.current
    // A drink missing from drinksById arrives as null, and both accent and badge then fall back to
    // theme defaults.
    val accent = drink?.let { Color(it.color) } ?: MaterialTheme.colorScheme.primary
    val drinkName = drinkName(drink)
    // The plural form is chosen from total.count, while the displayed number is the formatter's
    // rendering of it.
    val times = pluralStringResource(R.plurals.hist_times, total.count, formatter.number(total.count))
    // The bar animates over 600 ms to the clamped fraction, so fillMaxWidth always receives a
    // value between 0 and 1. The text at the top of the row uses the unclamped fraction.
    val animatedFraction by animateFloatAsState(
        targetValue = fraction.coerceIn(0f, 1f),
        animationSpec = tween(600),
        label = "share",
    )
    // Merge the row into one node for accessibility services.
    val a11y = Modifier.semantics(mergeDescendants = true) {}
    Row(a11y, verticalAlignment = Alignment.CenterVertically) {
        IconBadge(drink?.icon, accent, size = 36)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    drinkName, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "${formatter.volume(total.volumeMl)} · ${formatter.percent(fraction)}",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Spacer(Modifier.height(4.dp))
            // The grey track fills the full width; the inner box at the next step fills the
            // animated fraction of it in the drink's accent.
            Box(
                Modifier.fillMaxWidth().height(8.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            ) {
                Box(Modifier.fillMaxWidth(animatedFraction).fillMaxHeight().clip(CircleShape).background(accent))
            }
            Spacer(Modifier.height(2.dp))
            // Show the counted figure only when it differs from the logged volume.
            val hydrated = if (total.hydrationMl != total.volumeMl) {
                " · " + stringResource(
                    R.string.home_hydration_counted,
                    formatter.volume(total.hydrationMl),
                )
            } else {
                ""
            }
            // The count line gains a counted-hydration suffix only when this drink's hydrationMl
            // differs from its volumeMl; otherwise the suffix is empty and only the count shows.
            Text(
                "$times$hydrated",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Volume offered for a new log when no default cup is set. */
private const val DEFAULT_ADD_ML = 250

/**
 * Where a past day's new log defaults to. Today opens at the live clock; noon can never be in the
 * future for a date strictly before today.
 */
private val PAST_DAY_DEFAULT_TIME: LocalTime = LocalTime.NOON
