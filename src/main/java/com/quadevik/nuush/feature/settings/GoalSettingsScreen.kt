/*
 * Renders the goal settings screen. It gets a GoalSettingsViewModel built from the app container,
 * collects its settings and goal-draft flows, and shows a spinner until settings arrive. Once
 * loaded, the shown goal is the draft if one exists, otherwise the stored goal, and manual mode
 * comes from comparing it with the goal GoalCalculator derives from the stored profile. The hero
 * card sends stepper and slider values to setGoal and the recalculate action to recalculate. The
 * breakdown card reruns the calculator to explain the number, and the profile editor's edits go
 * out through updateProfile and setWeight, returning as a new profile in settings that changes the
 * calculated goal.
 */
package com.quadevik.nuush.feature.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.Digits
import com.quadevik.nuush.domain.goal.ActivityLevel
import com.quadevik.nuush.domain.goal.AgeRange
import com.quadevik.nuush.domain.goal.Climate
import com.quadevik.nuush.domain.goal.GoalCalculator
import com.quadevik.nuush.domain.goal.PregnancyStatus
import com.quadevik.nuush.domain.goal.Profile
import com.quadevik.nuush.domain.goal.Sex
import com.quadevik.nuush.feature.settings.components.ChoiceOption
import com.quadevik.nuush.feature.settings.components.FieldLabel
import com.quadevik.nuush.feature.settings.components.ChipChoice
import com.quadevik.nuush.feature.settings.components.InfoCard
import com.quadevik.nuush.feature.settings.components.NumberField
import com.quadevik.nuush.feature.settings.components.SettingsGroup
import com.quadevik.nuush.feature.settings.components.SmallBadge
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.LocalSettings
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.components.rememberAppContainer
import kotlin.math.roundToInt

/**
 * Goal settings: the hero goal card, the Why? breakdown, the profile editor
 * and the disclaimer.
 */
@Composable
fun GoalSettingsScreen(onBack: () -> Unit) {
    // The factory lambda runs only when no GoalSettingsViewModel exists yet for the current
    // ViewModel store owner; later recompositions get the existing instance, so the container is
    // read at creation time only.
    val container = rememberAppContainer()
    val vm: GoalSettingsViewModel = viewModel(
        factory = viewModelFactory { initializer { GoalSettingsViewModel(container) } },
    )
    // Collection pauses while the lifecycle is below STARTED. A null value here means settings
    // have not loaded yet, and the screen treats that as the loading state below.
    val settings by vm.settings.collectAsStateWithLifecycle()
    // A null draft means no pending goal value; any non-null draft overrides the stored goal in
    // the display.
    val draft by vm.goalDraft.collectAsStateWithLifecycle()

    NuushScaffold(
        topBar = { NuushTopBar(stringResource(R.string.set_goal_title), onBack) },
    ) { padding ->
        val s = settings
        // Until settings load, only a centred progress indicator is drawn.
        if (s == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            // Returns from the scaffold content lambda only, so nothing below runs while settings
            // is null and s can be used as non-null afterwards.
            return@NuushScaffold
        }
        // Recomputed from the stored profile on every recomposition, so a profile edit changes
        // this value once the new settings are emitted.
        val calculated = GoalCalculator.calculate(s.profile).goalMl
        // The draft wins whenever it is non-null, so the hero card follows a stepper or slider
        // change without waiting for the stored goal.
        val goalMl = draft ?: s.goalMl
        // With a draft, manual is true only when it differs from the calculated goal: if
        // calculated is 2450, a draft of 2450 reads as auto and 2500 as manual. Without a draft
        // the stored goalManual flag decides.
        val manual = if (draft != null) draft != calculated else s.goalManual

        // verticalScroll comes before the scaffold padding so that padding sits inside the
        // scrolled content; imePadding adds room for the keyboard so the weight field can scroll
        // above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .imePadding()
                .padding(bottom = 24.dp),
        ) {
            // Both callbacks go straight to the view model; the card itself keeps no goal state.
            GoalHeroCard(
                goalMl = goalMl,
                manual = manual,
                calculatedMl = calculated,
                onGoalChange = vm::setGoal,
                onRecalculate = vm::recalculate,
            )
            // Gets the displayed goal, draft included, so the manual-adjustment row matches the
            // hero number.
            BreakdownCard(s.profile, goalMl)
            // onUpdate takes a transform rather than a finished profile, so each edit is applied
            // by the view model to whatever profile it holds.
            ProfileEditor(
                profile = s.profile,
                onUpdate = vm::updateProfile,
                onWeight = vm::setWeight,
            )
            // The disclaimer is always shown.
            InfoCard(
                title = stringResource(R.string.set_goal_disclaimer_title),
                text = stringResource(R.string.set_goal_disclaimer),
                icon = Icons.Rounded.Info,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}

/** Hero: current goal, ±50 stepper, snapping slider and exit-manual action. */
@Composable
private fun GoalHeroCard(
    goalMl: Int,
    manual: Boolean,
    calculatedMl: Int,
    onGoalChange: (Int) -> Unit,
    onRecalculate: () -> Unit,
) {
    val f = LocalFormatter.current
    val haptic = LocalHapticFeedback.current
    val haptics = LocalSettings.current.haptics
    // These three bounds drive the stepper's enabled states, the slider range and its step count,
    // and the end labels, so changing one changes all of them.
    val min = 1000
    val max = 5000
    val step = 50
    // Every stepper press and accepted slider move goes through here. It vibrates only when the
    // user's haptics setting is on and always forwards the value.
    fun bump(value: Int) {
        if (haptics) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onGoalChange(value)
    }
    // Only the large number animates; the buttons, slider and bounds checks read the raw goalMl,
    // so they react at once.
    val animatedGoal by animateIntAsState(goalMl, label = "goal")
    Card(
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.set_goal_current_label),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(8.dp))
            // The badge text follows the same manual flag as the recalculate block and the note at
            // the bottom.
            SmallBadge(
                if (manual) stringResource(R.string.set_goal_mode_manual) else stringResource(R.string.set_goal_mode_auto),
                MaterialTheme.colorScheme.surface.copy(alpha = 0.7f),
                MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled at or below 1000, so a press cannot step under the minimum from a 50 mL
                // multiple.
                FilledTonalIconButton(
                    onClick = { bump(goalMl - step) },
                    enabled = goalMl > min,
                ) {
                    // The accessibility description includes the formatted step size, so screen
                    // readers announce how much one press removes.
                    Icon(
                        Icons.Rounded.Remove,
                        stringResource(R.string.set_goal_decrease, f.volume(step)),
                    )
                }
                Text(
                    f.volume(animatedGoal),
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    textAlign = TextAlign.Center,
                )
                // Disabled at or above 5000, mirroring the decrease button.
                FilledTonalIconButton(
                    onClick = { bump(goalMl + step) },
                    enabled = goalMl < max,
                ) {
                    Icon(
                        Icons.Rounded.Add,
                        stringResource(R.string.set_goal_increase, f.volume(step)),
                    )
                }
            }
            // A single slider over the whole range; drags snap to 50 mL steps.
            Spacer(Modifier.height(8.dp))
            // stringResource and the formatter are read here because the semantics block below is
            // not a composable context.
            val sliderLabel = stringResource(R.string.set_goal_slider)
            val sliderValue = f.volume(goalMl)
            // With range 1000..5000 and a step of 50, steps is 4000 / 50 - 1 = 79 intermediate
            // stops, giving 81 positions including both ends. Each raw drag value is rounded and
            // passed through roundTo50, and bump runs only when the result differs from goalMl, so
            // repeated events at the same position do not fire haptics or updates.
            Slider(
                value = goalMl.toFloat(),
                onValueChange = { value ->
                    val snapped = GoalCalculator.roundTo50(value.roundToInt())
                    if (snapped != goalMl) bump(snapped)
                },
                valueRange = min.toFloat()..max.toFloat(),
                steps = (max - min) / step - 1,
                // Announce what the slider controls and its current value.
                modifier = Modifier.fillMaxWidth().semantics {
                    // Overrides the slider's default announcement with the screen's own label.
                    contentDescription = sliderLabel
                    // Reports the formatted volume instead of the raw float position.
                    stateDescription = sliderValue
                },
            )
            // The end labels use the same min and max as the slider, in the compact volume format.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(
                    f.volumeCompact(min),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    f.volumeCompact(max),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // The calculated value and recalculate button appear only in manual mode;
            // onRecalculate is passed through unchanged.
            AnimatedVisibility(visible = manual) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.set_goal_calculated_hint, f.volume(calculatedMl)),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = onRecalculate) {
                        Text(stringResource(R.string.set_goal_recalculate))
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // The footer note switches with the same manual flag as the badge.
            Text(
                if (manual) stringResource(R.string.set_goal_manual_note)
                else stringResource(R.string.set_goal_auto_note),
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** The "Why is my goal X?" breakdown — every step out of the same calculator. */
@Composable
private fun BreakdownCard(profile: Profile, goalMl: Int) {
    val f = LocalFormatter.current
    // Runs the same calculation as the screen does, so the listed steps and the calculated total
    // come from one result.
    val result = GoalCalculator.calculate(profile)
    SettingsGroup(title = stringResource(R.string.set_goal_why_title)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each calculator step becomes one line. signedVolume gets true only for index 0,
            // which sets the first step's formatting apart from the later ones.
            result.steps.forEachIndexed { index, step ->
                BreakdownLine(
                    label = goalStepLabel(step, profile),
                    value = signedVolume(step.deltaMl, index == 0),
                )
            }
            // The divider separates the steps from the calculated total.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            BreakdownLine(
                stringResource(R.string.set_goal_why_calculated),
                f.volume(result.goalMl),
                emphasized = true,
            )
            // The difference between the shown goal and the calculation: with a goal of 2600 and a
            // calculated 2450, delta is 150, which adds a manual-adjustment row and a row for the
            // user's own total. With a delta of 0 both rows are skipped and the calculated total
            // is the last line.
            val delta = goalMl - result.goalMl
            if (delta != 0) {
                BreakdownLine(
                    stringResource(R.string.set_goal_why_manual),
                    signedVolume(delta, false),
                )
                BreakdownLine(
                    stringResource(R.string.set_goal_why_yours),
                    f.volume(goalMl),
                    emphasized = true,
                )
            }
            // The food note is always shown; the icon has no content description because the text
            // beside it carries the meaning.
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Rounded.Restaurant,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.set_goal_food_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The label takes all spare width through weight(1f), so long labels wrap while the value stays at
 * the right edge; emphasized rows make both texts bold and colour the value with the primary
 * colour.
 */
@Composable
private fun BreakdownLine(label: String, value: String, emphasized: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Medium,
            color = if (emphasized) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ProfileEditor(
    profile: Profile,
    onUpdate: ((Profile) -> Profile) -> Unit,
    onWeight: (Int?) -> Unit,
) {
    val f = LocalFormatter.current
    // The range comes from the view model, so the error check, the persist check and the hint text
    // all use the same bounds.
    val minWeight = GoalSettingsViewModel.WEIGHT_MIN
    val maxWeight = GoalSettingsViewModel.WEIGHT_MAX
    SettingsGroup(title = stringResource(R.string.set_profile_title)) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            // Weight (optional; 30–250 kg)
            var weight by rememberSaveable {
                // Seeded once from the stored weight, or empty when none is stored.
                // rememberSaveable keeps the text across configuration changes, and because it has
                // no key it does not reset when profile.weightKg changes, so invalid typed text
                // stays visible.
                mutableStateOf(profile.weightKg?.let { f.number(it) }.orEmpty())
            }
            // Parsed on every recomposition. An error shows only for non-blank text that fails to
            // parse or falls out of range, such as 25; blank text is valid because weight is
            // optional.
            val weightValue = Digits.parseInt(weight)
            val weightError = weight.isNotBlank() && (
                weightValue == null || weightValue !in minWeight..maxWeight
            )
            FieldLabel(stringResource(R.string.set_profile_weight))
            // Input is cut to three characters before anything else, so a pasted 1234 becomes 123,
            // which then parses and is persisted if it falls in range.
            NumberField(
                value = weight,
                onValueChange = {
                    // At most three characters.
                    weight = it.take(3)
                    val value = Digits.parseInt(weight)
                    when {
                        // Clearing the text removes the stored weight.
                        weight.isBlank() -> onWeight(null)
                        // Only an in-range parsed value reaches the view model.
                        value != null && value in minWeight..maxWeight -> onWeight(value)
                        // Otherwise nothing persists; the field says why and the
                        // stored profile stays exactly what it was.
                    }
                },
                label = stringResource(R.string.set_profile_weight),
                suffix = stringResource(R.string.set_profile_weight_suffix),
                placeholder = stringResource(R.string.set_profile_weight_placeholder),
                supporting = stringResource(
                    if (weightError) R.string.set_profile_weight_error
                    else R.string.set_profile_weight_hint,
                    f.number(minWeight),
                    f.number(maxWeight),
                ),
                isError = weightError,
            )
            // Shown only while a weight is stored. Both the local text and the stored value are
            // cleared, because the text field does not follow the profile by itself.
            if (profile.weightKg != null) {
                TextButton(onClick = {
                    weight = ""
                    onWeight(null)
                }) { Text(stringResource(R.string.set_profile_weight_clear)) }
            }

            FieldLabel(stringResource(R.string.set_profile_sex))
            // Each chip group lists every entry of its enum and sends a copy of the profile that
            // changes only that one field.
            ChipChoice(
                options = Sex.entries.map { ChoiceOption(it, stringResource(sexLabel(it))) },
                selected = profile.sex,
                onSelect = { sex -> onUpdate { it.copy(sex = sex) } },
            )

            // Age labels come from ageRangeText instead of a string resource lookup.
            FieldLabel(stringResource(R.string.set_profile_age))
            ChipChoice(
                options = AgeRange.entries.map { ChoiceOption(it, ageRangeText(it)) },
                selected = profile.ageRange,
                onSelect = { age -> onUpdate { it.copy(ageRange = age) } },
            )

            // The activity chips follow the same pattern as sex and age.
            FieldLabel(stringResource(R.string.set_profile_activity))
            ChipChoice(
                options = ActivityLevel.entries.map {
                    ChoiceOption(it, stringResource(activityLabel(it)))
                },
                selected = profile.activity,
                onSelect = { level -> onUpdate { it.copy(activity = level) } },
            )
            // The description follows the stored activity, so it changes once the updated profile
            // comes back from the view model.
            Text(
                stringResource(activityDescription(profile.activity)),
                Modifier.padding(start = 4.dp, top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // The climate chips also change a single field through a profile copy.
            FieldLabel(stringResource(R.string.set_profile_climate))
            ChipChoice(
                options = Climate.entries.map {
                    ChoiceOption(it, stringResource(climateLabel(it)))
                },
                selected = profile.climate,
                onSelect = { climate -> onUpdate { it.copy(climate = climate) } },
            )

            // Shown only when pregnancy applies to the profile.
            AnimatedVisibility(visible = GoalSettingsViewModel.pregnancyApplies(profile)) {
                // pregnancyApplies decides visibility from the current profile. Hiding the section
                // does not reset the stored pregnancy value; nothing here changes it except a chip
                // selection.
                Column {
                    FieldLabel(stringResource(R.string.set_profile_pregnancy))
                    ChipChoice(
                        options = PregnancyStatus.entries.map {
                            ChoiceOption(it, stringResource(pregnancyLabel(it)))
                        },
                        selected = profile.pregnancy,
                        onSelect = { status -> onUpdate { it.copy(pregnancy = status) } },
                    )
                }
            }
        }
    }
}
