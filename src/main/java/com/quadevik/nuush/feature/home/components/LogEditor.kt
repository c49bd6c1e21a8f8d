/*
 * Provides the Compose pieces for adding and editing drink logs: an amount stepper with slider,
 * drink chips, an icon badge, and a time row with its picker dialog. AddLogSheet and EditLogDialog
 * build on these pieces. Each keeps the chosen drink id, volume in ml and time in its own state,
 * and passes setters down as callbacks. State always holds millilitres, while AmountSelector
 * converts to the formatter's unit to display, snap and clamp. The sheet reports its result only
 * after its hide animation ends and then dismisses; the dialog reports save and delete at once and
 * leaves closing to its caller.
 */
package com.quadevik.nuush.feature.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.core.text.VolumeUnit
import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.cupName
import com.quadevik.nuush.ui.components.drinkName
import com.quadevik.nuush.ui.glass.GlassBottomSheet
import com.quadevik.nuush.ui.icons.IconCatalog
import java.time.LocalTime
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hard upper limit in ml. The plus button turns off at this value, and every stepper and slider
 * result is clamped to it after conversion to the display unit.
 */
private const val MAX_ML = 5000

/** Snaps a unit value to the nearest volume step, clamped to [minUnit, maxUnit], and converts it back to ml. */
private fun NuushFormatter.amountSnap(step: Double, minUnit: Double, maxUnit: Double, value: Double): Int =
    fromUnit((step * (value / step).roundToInt()).coerceIn(minUnit, maxUnit))

/** Stepper + slider for choosing an amount. Steps/slider adapt to the active volume unit. */
@Composable
fun AmountSelector(
    volumeMl: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The formatter decides the display unit, so every amount below goes through toUnit/fromUnit.
    // State stays in ml.
    val fmt = LocalFormatter.current
    // Step size in display units, which is also the smallest amount selectable. For example, in a
    // non-ml unit, 8.3 plus 0.5 is 8.8, which snaps to 0.5 × round(17.6) = 9.0.
    val step = if (fmt.unit == VolumeUnit.ML) 10.0 else 0.5
    // The slider's top end is a fixed default per unit, raised to the current amount when that is
    // larger. A volume set above the default, for example from a cup chip, therefore still fits on
    // the track.
    val maxDisplay = max(if (fmt.unit == VolumeUnit.ML) 1500.0 else 50.0, fmt.toUnit(volumeMl))
    // Despite the name, this limit is in display units. It is the 5000 ml cap converted, and it is
    // the clamp ceiling passed to amountSnap.
    val maxMl = fmt.toUnit(MAX_ML)
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Minus steps down and re-snaps, clamped at one step. It is disabled once the amount
            // is at or below one step, so it can never reach zero.
            FilledTonalIconButton(
                onClick = { onChange(fmt.amountSnap(step, step, maxMl, fmt.toUnit(volumeMl) - step)) },
                enabled = fmt.toUnit(volumeMl) > step,
                content = ComposableSingletonsLogEditor.lessIcon,
            )
            // The polite live region lets accessibility services read out the new amount after
            // each change.
            Text(
                text = fmt.volume(volumeMl),
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )
            // Plus is enabled while the raw ml value is under the cap. The clamp to maxMl then
            // stops a step from overshooting it.
            FilledTonalIconButton(
                onClick = { onChange(fmt.amountSnap(step, step, maxMl, fmt.toUnit(volumeMl) + step)) },
                enabled = volumeMl < MAX_ML,
                content = ComposableSingletonsLogEditor.moreIcon,
            )
        }
        // The shown value is clamped into the track range, so a volume below one step (such as 0)
        // still places the thumb at the start. Every drag position is snapped to the step before
        // it reaches onChange.
        Slider(
            value = fmt.toUnit(volumeMl).toFloat().coerceIn(step.toFloat(), maxDisplay.toFloat()),
            onValueChange = { onChange(fmt.amountSnap(step, step, maxMl, it.toDouble())) },
            valueRange = step.toFloat()..maxDisplay.toFloat(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Filter-style chip for a drink with its color dot and icon. */
@Composable
fun DrinkChip(drink: Drink, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The drink's stored color value tints both the icon and the trailing dot.
    val color = Color(drink.color)
    FilterChip(
        selected = selected,
        onClick = onClick,
        modifier = modifier,
        label = { Text(drinkName(drink)) },
        leadingIcon = {
            Icon(IconCatalog.icon(drink.icon), null, modifier = Modifier.size(FilterChipDefaults.IconSize), tint = color)
        },
        trailingIcon = { Box(Modifier.size(8.dp).clip(CircleShape).background(color)) },
    )
}

/**
 * A horizontally scrolling row of drink chips. The chip whose id equals selectedId is marked; a
 * null selectedId marks none. Drink ids serve as LazyRow keys, so they must be unique.
 */
@Composable
fun DrinkChipsRow(
    drinks: List<Drink>,
    selectedId: Long?,
    onSelect: (Drink) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp),
) {
    // contentPadding, rather than the modifier, insets the first and last chips, so chips still
    // scroll under the edges.
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying by id keeps each chip's item state tied to its drink when the list reorders or
        // changes.
        items(drinks, key = { it.id }) { d ->
            DrinkChip(drink = d, selected = d.id == selectedId, onClick = { onSelect(d) })
        }
    }
}

/** Compact icon badge, an icon on a soft circle of the given color. */
@Composable
fun IconBadge(icon: String?, color: Color, modifier: Modifier = Modifier, size: Int = 40) {
    // The circle is filled with the color at 16% alpha, and the icon is drawn at full color.
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 55% of the badge, so the default 40 dp badge holds a 22 dp icon. It has no
        // content description, so it is treated as decorative.
        Icon(IconCatalog.icon(icon), contentDescription = null, modifier = Modifier.size((size * 0.55f).dp), tint = color)
    }
}

/** Tappable "time" row; defaults to now, lets the user pick an exact time. */
@Composable
fun TimeField(time: LocalTime?, onTimeChange: (LocalTime) -> Unit, modifier: Modifier = Modifier) {
    // A null time means "now". The row then shows a label instead of a clock time.
    val fmt = LocalFormatter.current
    // Dialog visibility uses plain remember, so it is not restored after a configuration change.
    var show by remember { mutableStateOf(false) }
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Rounded.Schedule, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.home_time), style = MaterialTheme.typography.labelMedium)
            // A set time is formatted by the shared formatter; otherwise the localized "now" text
            // shows.
            Text(time?.let(fmt::time) ?: stringResource(R.string.home_time_now), style = MaterialTheme.typography.titleMedium)
        }
        TextButton(onClick = { show = true }) { Text(stringResource(R.string.home_change_time)) }
    }
    if (show) {
        // With no chosen time, the picker opens at the current wall-clock time.
        val seed = time ?: LocalTime.now()
        // Confirming hides the dialog before reporting the time. Dismissing only hides it and
        // keeps the previous value.
        NuushTimePickerDialog(initial = seed, onDismiss = { show = false }, onConfirm = { show = false; onTimeChange(it) })
    }
}

/** A 24-hour time picker dialog, always laid out left to right. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NuushTimePickerDialog(initial: LocalTime, onDismiss: () -> Unit, onConfirm: (LocalTime) -> Unit) {
    // The picker always runs in 24-hour mode, whatever the device setting.
    val state = rememberTimePickerState(initial.hour, initial.minute, is24Hour = true)
    // Only confirming reports a time. The result has zero seconds because it is built from hour
    // and minute alone.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(LocalTime.of(state.hour, state.minute)) }) { Text(stringResource(R.string.action_ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.home_time)) },
        text = { CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { TimePicker(state = state) } },
    )
}

/** Bottom-sheet editor for adding a drink log. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddLogSheet(
    title: String,
    drinks: List<Drink>,
    cups: List<Cup>,
    initialDrinkId: Long?,
    initialVolumeMl: Int,
    initialTime: LocalTime?,
    onDismiss: () -> Unit,
    onConfirm: (drinkId: Long, volumeMl: Int, time: LocalTime?) -> Unit,
) {
    // Sheet state skips the half-open stop, so the sheet opens and hides fully in one step.
    val fmt = LocalFormatter.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // The preselected drink falls back to the first drink in the list. If the list is empty it
    // stays null, which keeps the log button disabled.
    var drinkId by rememberSaveable { mutableStateOf(initialDrinkId ?: drinks.firstOrNull()?.id) }
    // Drink and volume use rememberSaveable and survive configuration changes, while time and the
    // closing flag use remember and reset.
    var volume by rememberSaveable { mutableIntStateOf(initialVolumeMl) }
    var time by remember { mutableStateOf(initialTime) }
    // Set by the first tap on add, so a second tap during the hide animation adds no second log.
    var closing by remember { mutableStateOf(false) }

    // Dismissing outside the sheet calls onDismiss directly and never calls onConfirm.
    GlassBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 24.dp))
            Spacer(Modifier.height(16.dp))
            AmountSelector(volumeMl = volume, onChange = { volume = it }, modifier = Modifier.padding(horizontal = 24.dp))
            // The cup shortcut row appears only when there are cups.
            cups.let { cups ->
                if (cups.isNotEmpty()) {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A cup chip sets its exact ml volume without snapping. AmountSelector
                        // then shows it and extends its slider range if needed.
                        items(cups, key = { it.id }) { cup ->
                            AssistChip(
                                onClick = { volume = cup.volumeMl },
                                label = { Text("${cupName(cup)} · ${fmt.volume(cup.volumeMl)}") },
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.home_drink), style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 24.dp))
            Spacer(Modifier.height(4.dp))
            DrinkChipsRow(
                drinks = drinks,
                selectedId = drinkId,
                onSelect = { drinkId = it.id },
                contentPadding = PaddingValues(horizontal = 24.dp),
            )
            Spacer(Modifier.height(12.dp))
            TimeField(time = time, onTimeChange = { time = it }, modifier = Modifier.padding(horizontal = 24.dp))
            Spacer(Modifier.height(20.dp))
            // Logging needs a selected drink and a positive volume. A null time is allowed and
            // passed through to onConfirm.
            val canConfirm = drinkId != null && volume > 0
            Button(
                onClick = {
                    val id = drinkId
                    if (id != null) {
                        // Setting the flag first disables the button at once, so repeated taps
                        // during the hide animation are ignored.
                        closing = true
                        // Drink, amount and time are copied into locals before the animation
                        // starts. onConfirm therefore reports the values from the moment of the
                        // tap, even if state changes while the sheet hides.
                        val amount = volume
                        val at = time
                        closeSheet(scope, sheetState, onDismiss) { onConfirm(id, amount, at) }
                    }
                },
                enabled = canConfirm && !closing,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).height(52.dp),
            ) { Text(stringResource(R.string.home_log_it)) }
        }
    }
}

/** Hides the sheet with its exit animation, then runs the follow-up and dismisses. */
@OptIn(ExperimentalMaterial3Api::class)
private fun closeSheet(scope: CoroutineScope, sheetState: SheetState, onDismiss: () -> Unit, afterHide: () -> Unit = {}) {
    // invokeOnCompletion runs whether hide finishes or is cancelled, for example when the scope
    // leaves composition. afterHide always runs before onDismiss, so the result is reported before
    // the caller removes the sheet.
    scope.launch { sheetState.hide() }.invokeOnCompletion { afterHide(); onDismiss() }
}

/** Dialog for editing or deleting a logged drink. */
@Composable
fun EditLogDialog(
    log: DrinkLog,
    drinks: List<Drink>,
    clock: DayClock,
    onDismiss: () -> Unit,
    onSave: (drinkId: Long, volumeMl: Int, time: LocalTime) -> Unit,
    onDelete: () -> Unit,
) {
    // Drink and volume state are keyed on the log id, so showing a different log resets the fields
    // to that log's values.
    var drinkId by rememberSaveable(log.id) { mutableStateOf(log.drinkId) }
    var volume by rememberSaveable(log.id) { mutableIntStateOf(log.volumeMl) }
    // The time is truncated to the whole minute. A save therefore stores whole minutes even when
    // the user leaves the time unchanged.
    var time by remember(log.id) { mutableStateOf(clock.localTime(log.timestamp).withSecond(0).withNano(0)) }
    // Keep the log's current drink selectable even when it's archived, which is otherwise hidden
    val drinkOptions = remember(drinks, log.drinkId) {
        // The filter keeps list order and reruns only when the drink list or the log's drink
        // changes.
        drinks.filter { !it.archived || it.id == log.drinkId }
    }

    // Outside taps and Cancel only dismiss. Save and Delete report to the caller without closing
    // the dialog themselves.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(enabled = volume > 0, onClick = { onSave(drinkId, volume, time) }) { Text(stringResource(R.string.action_save)) } },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // The error color marks Delete as destructive. It calls onDelete with no
                // confirmation step.
                TextButton(onClick = onDelete, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
                    Text(stringResource(R.string.action_delete))
                }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
            }
        },
        title = { Text(stringResource(R.string.home_edit_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The same stepper and slider as the add sheet, so volumes here follow the same
                // step, minimum and 5000 ml cap.
                AmountSelector(volumeMl = volume, onChange = { volume = it })
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.home_drink), style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(4.dp))
                // Zero padding keeps the chips flush with the dialog's own content inset.
                DrinkChipsRow(drinks = drinkOptions, selectedId = drinkId, onSelect = { drinkId = it.id }, contentPadding = PaddingValues(0.dp))
                Spacer(Modifier.height(8.dp))
                // The time is never null here, so the row always shows a clock time and the picker
                // opens at the log's time.
                TimeField(time = time, onTimeChange = { time = it })
            }
        },
    )
}
