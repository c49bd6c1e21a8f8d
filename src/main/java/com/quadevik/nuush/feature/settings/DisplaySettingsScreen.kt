/*
 * Renders the display preferences screen. Current values come from the LocalSettings and
 * LocalFormatter composition locals, and today's date comes from the model's flow. Tapping a
 * navigable row stores a DisplayDialog key in saveable state, and the when block at the end shows
 * the matching dialog until onDismiss sets the key back to null. Theme, switches and day start go
 * through DisplaySettingsViewModel; calendar, digits and unit use updateAndRefreshWidget; language
 * is handed to LanguageManager instead. Preview strings for each candidate are built with a fresh
 * NuushFormatter that differs from the current one only in the value being previewed.
 */
package com.quadevik.nuush.feature.settings

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Coffee
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material.icons.rounded.WbTwilight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadevik.nuush.R
import com.quadevik.nuush.core.LanguageManager
import com.quadevik.nuush.core.text.AppLanguage
import com.quadevik.nuush.core.text.DigitMode
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.core.text.VolumeUnit
import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.data.model.ThemeMode
import com.quadevik.nuush.feature.settings.components.ChipChoice
import com.quadevik.nuush.feature.settings.components.ChoiceDialog
import com.quadevik.nuush.feature.settings.components.ChoiceOption
import com.quadevik.nuush.feature.settings.components.SettingsDivider
import com.quadevik.nuush.feature.settings.components.SettingsGroup
import com.quadevik.nuush.feature.settings.components.SettingsRow
import com.quadevik.nuush.feature.settings.components.SettingsSwitchRow
import com.quadevik.nuush.feature.settings.components.TimeOfDayDialog
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.LocalSettings
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.components.currentLanguage
import com.quadevik.nuush.ui.components.rememberAppContainer
import com.quadevik.nuush.ui.theme.WaterColors

/** Languages offered in the picker. */
private val SELECTABLE_LANGUAGES = listOf(AppLanguage.FA, AppLanguage.EN)

/**
 * Display settings, in three groups:
 *  - **Region**: language, calendar, digits, hydration unit — each with a live preview;
 *  - **Look**: theme, dynamic color, Liquid Glass and haptics;
 *  - **Day**: the day-start boundary, the hydration factor and caffeine tracking.
 */
@Composable
fun DisplaySettingsScreen(onBack: () -> Unit) {
    // The container is captured by the factory lambda below. viewModel runs the initializer only
    // when the current ViewModelStoreOwner has no DisplaySettingsViewModel yet, so later
    // recompositions reuse the existing model and ignore the lambda.
    val container = rememberAppContainer()
    val model: DisplaySettingsViewModel = viewModel(
        factory = viewModelFactory { initializer { DisplaySettingsViewModel(container) } },
    )
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Today's
    // value feeds both the calendar row subtitle and every preview in the calendar dialog.
    val today by model.today.collectAsStateWithLifecycle()
    // Settings and formatter are read from composition locals rather than from the model, so a
    // change made here appears on screen only when whatever provides these locals supplies new
    // values.
    val settings = LocalSettings.current
    val fmt = LocalFormatter.current
    // The language decides the labels, the auto-calendar name, and whether the digits row is shown
    // at all.
    val language = currentLanguage()
    // The open dialog survives recreation such as rotation because it is saveable; null means no
    // dialog is shown.
    val dialog = rememberSaveable { mutableStateOf<DisplayDialog?>(null) }

    // The content column scrolls vertically, and the scaffold padding is applied inside the scroll
    // so it moves with the content.
    NuushScaffold(
        topBar = { NuushTopBar(stringResource(R.string.set_display_title), onBack) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(padding),
        ) {
            // Each row in this group pairs the label of the current choice with a sample rendered
            // by fmt, so the user sees the effect before opening the picker.
            SettingsGroup(stringResource(R.string.set_display_group_region)) {
                SettingsRow(
                    title = stringResource(R.string.set_language_title),
                    icon = Icons.Rounded.Language,
                    subtitle = stringResource(languageName(language)),
                    navigable = true,
                    onClick = { dialog.value = DisplayDialog.LANGUAGE },
                )

                SettingsDivider()

                // The subtitle reads, for example, the auto label naming its resolved calendar,
                // then a dot, then today's long date in the active calendar.
                SettingsRow(
                    title = stringResource(R.string.set_calendar_title),
                    subtitle = "${calendarSubtitle(settings.calendar, language)} " +
                        "· ${fmt.dateLong(today)}",
                    icon = Icons.Rounded.CalendarMonth,
                    iconTint = MaterialTheme.colorScheme.tertiary,
                    navigable = true,
                    onClick = { dialog.value = DisplayDialog.CALENDAR },
                )

                // The digits choice is not offered in English.
                if (language != AppLanguage.EN) {
                    // The divider sits inside the condition, so English shows no separator left
                    // hanging without a row beneath it.
                    SettingsDivider()
                    // The fixed sample 1405 is formatted with the current digit mode, showing at a
                    // glance which digits are in effect.
                    SettingsRow(
                        title = stringResource(R.string.set_digits_title),
                        subtitle = "${stringResource(digitsLabel(settings.digits))} · ${fmt.number(1405)}",
                        icon = Icons.Rounded.Tag,
                        navigable = true,
                        onClick = { dialog.value = DisplayDialog.DIGITS },
                    )
                }

                SettingsDivider()
                // The fixed sample 250 is passed to fmt.volume, so the subtitle shows that amount
                // in the currently chosen unit.
                SettingsRow(
                    title = stringResource(R.string.set_unit_title),
                    subtitle = "${stringResource(unitLabel(settings.unit))} · ${fmt.volume(250)}",
                    icon = Icons.Rounded.Straighten,
                    iconTint = WaterColors.deep,
                    navigable = true,
                    onClick = { dialog.value = DisplayDialog.UNITS },
                )
            }

            SettingsGroup(stringResource(R.string.set_display_group_look)) {
                // This row has no onClick; the theme is picked with the chips directly under it.
                SettingsRow(
                    title = stringResource(R.string.set_theme_title),
                    icon = Icons.Rounded.DarkMode,
                )
                // Options come from ThemeMode.entries, so every theme constant gets a chip without
                // further changes here. A chip tap writes the mode through model.update at once,
                // with no dialog.
                ChipChoice(
                    options = ThemeMode.entries.map {
                        ChoiceOption(it, stringResource(themeLabel(it)))
                    },
                    selected = settings.theme,
                    onSelect = { mode -> model.update { it.copy(theme = mode) } },
                    modifier = Modifier.padding(start = 72.dp, end = 16.dp, bottom = 8.dp),
                )

                // Dynamic color is only offered on Android 12+.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    SettingsDivider()
                    // Build.VERSION_CODES.S is API 31; on older devices neither this row nor its
                    // divider is composed.
                    SettingsSwitchRow(
                        title = stringResource(R.string.set_dynamic_color_title),
                        subtitle = stringResource(R.string.set_dynamic_color_desc),
                        checked = settings.dynamicColor,
                        onCheckedChange = { on -> model.update { it.copy(dynamicColor = on) } },
                        icon = Icons.Rounded.AutoAwesome,
                        iconTint = MaterialTheme.colorScheme.tertiary,
                    )
                }

                // Liquid Glass is likewise only offered on Android 12+.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    SettingsDivider()
                    // This uses the same API 31 check as dynamic color, so on older devices the
                    // group goes straight from the theme chips to haptics.
                    SettingsSwitchRow(
                        title = stringResource(R.string.set_liquid_glass_title),
                        subtitle = stringResource(R.string.set_liquid_glass_desc),
                        checked = settings.liquidGlass,
                        onCheckedChange = { on -> model.update { it.copy(liquidGlass = on) } },
                        icon = Icons.Rounded.BlurOn,
                        iconTint = WaterColors.deep,
                    )
                }

                SettingsDivider()
                // Haptics has no version check and is always shown.
                SettingsSwitchRow(
                    title = stringResource(R.string.set_haptics_title),
                    subtitle = stringResource(R.string.set_haptics_desc),
                    checked = settings.haptics,
                    onCheckedChange = { on -> model.update { it.copy(haptics = on) } },
                    icon = Icons.Rounded.Vibration,
                )
            }

            SettingsGroup(stringResource(R.string.set_display_group_day)) {
                // The chosen time appears twice, inside the description and as a trailing label.
                // Unlike the region rows, this row is not marked navigable, yet a tap still opens
                // the time dialog.
                SettingsRow(
                    title = stringResource(R.string.set_day_start_title),
                    subtitle = stringResource(
                        R.string.set_day_start_desc,
                        fmt.minuteOfDay(settings.dayStartMinute),
                    ),
                    icon = Icons.Rounded.WbTwilight,
                    iconTint = WaterColors.gold,
                    onClick = { dialog.value = DisplayDialog.DAY_START },
                    trailing = {
                        Text(
                            fmt.minuteOfDay(settings.dayStartMinute),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    },
                )

                SettingsDivider()

                // The subtitle text switches with the current state, so it describes what the
                // switch is doing now rather than what it would do.
                SettingsSwitchRow(
                    title = stringResource(R.string.set_hydration_factor_title),
                    checked = settings.useHydrationFactor,
                    onCheckedChange = { on -> model.update { it.copy(useHydrationFactor = on) } },
                    subtitle = stringResource(
                        if (settings.useHydrationFactor) R.string.set_hydration_factor_on_desc
                        else R.string.set_hydration_factor_off_desc,
                    ),
                    icon = Icons.Rounded.WaterDrop,
                    iconTint = WaterColors.deep,
                )

                SettingsDivider()

                // The description embeds 400.0 formatted by fmt.caffeine, so the number follows
                // the user's digit and language settings.
                SettingsSwitchRow(
                    title = stringResource(R.string.set_track_caffeine_title),
                    checked = settings.trackCaffeine,
                    onCheckedChange = { on -> model.update { it.copy(trackCaffeine = on) } },
                    subtitle = stringResource(
                        R.string.set_track_caffeine_desc,
                        fmt.caffeine(400.0),
                    ),
                    icon = Icons.Rounded.Coffee,
                    iconTint = MaterialTheme.colorScheme.tertiary,
                )
            }

            // This leaves room below the last group at the end of the scroll.
            Spacer(Modifier.height(24.dp))
        }
    }

    // ── Dialogs ──────────────────────────────────────────────────────────────────
    when (dialog.value) {
        // Only the languages in SELECTABLE_LANGUAGES are offered. Picking the language already in
        // use makes no call; any other choice goes to LanguageManager.set instead of the model.
        DisplayDialog.LANGUAGE -> ChoiceDialog(
            title = stringResource(R.string.set_language_title),
            options = SELECTABLE_LANGUAGES.map { ChoiceOption(it, stringResource(languageName(it))) },
            selected = language,
            onSelect = { lang -> if (lang != language) LanguageManager.set(lang) },
            onDismiss = { dialog.value = null },
        )

        DisplayDialog.CALENDAR -> {
            // A null entry is placed first to stand for the automatic calendar, so the list has
            // one more option than CalendarSystem.entries. Its preview resolves null through
            // defaultCalendar(language), which keeps the auto option's date in the same calendar
            // its label names.
            val options = (listOf(null) + CalendarSystem.entries).map { sys ->
                ChoiceOption(
                    value = sys,
                    label = calendarSubtitle(sys, language),
                    // Today's full date in that calendar.
                    preview = fmt.dateLong(
                        today,
                        calendar = sys ?: NuushFormatter.defaultCalendar(language),
                    ),
                )
            }
            // A calendar change goes through updateAndRefreshWidget rather than update, unlike the
            // theme and switch settings.
            ChoiceDialog(
                title = stringResource(R.string.set_calendar_title),
                options = options,
                selected = settings.calendar,
                onSelect = { sys -> model.updateAndRefreshWidget { it.copy(calendar = sys) } },
                onDismiss = { dialog.value = null },
            )
        }

        // Each preview formatter keeps the current language, calendar and unit and varies only the
        // digit mode, so 1405 is shown once per DigitMode. The dialog is reachable only when the
        // digits row is shown, which is never in English.
        DisplayDialog.DIGITS -> ChoiceDialog(
            title = stringResource(R.string.set_digits_title),
            options = DigitMode.entries.map { mode ->
                ChoiceOption(
                    value = mode,
                    label = stringResource(digitsLabel(mode)),
                    preview = NuushFormatter(fmt.language, mode, settings.calendar, settings.unit)
                        .number(1405),
                )
            },
            selected = settings.digits,
            onSelect = { mode -> model.updateAndRefreshWidget { it.copy(digits = mode) } },
            onDismiss = { dialog.value = null },
        )

        // This mirrors the digits dialog: only the unit varies, and 250 is previewed in each
        // VolumeUnit with the current digits and calendar.
        DisplayDialog.UNITS -> ChoiceDialog(
            title = stringResource(R.string.set_unit_title),
            options = VolumeUnit.entries.map { unit ->
                ChoiceOption(
                    value = unit,
                    label = stringResource(unitLabel(unit)),
                    preview = NuushFormatter(
                        fmt.language,
                        settings.digits,
                        settings.calendar,
                        unit,
                    ).volume(250),
                )
            },
            selected = settings.unit,
            onSelect = { unit -> model.updateAndRefreshWidget { it.copy(unit = unit) } },
            onDismiss = { dialog.value = null },
        )

        // The dialog opens on the stored minute of day. A confirmed value goes to setDayStart
        // rather than a plain copy in update.
        DisplayDialog.DAY_START -> TimeOfDayDialog(
            title = stringResource(R.string.set_day_start_title),
            initialMinute = settings.dayStartMinute,
            onDismiss = { dialog.value = null },
            onConfirm = { model.setDayStart(it) },
        )

        // With no dialog key set, nothing extra is composed.
        null -> Unit
    }
}

/**
 * For null (auto) it wraps the label of the calendar that defaultCalendar picks for the language
 * in the auto-named string; otherwise it returns that calendar's plain label. It is composable
 * only because it calls stringResource.
 */
@Composable
private fun calendarSubtitle(sys: CalendarSystem?, language: AppLanguage): String = when (sys) {
    // Auto names the calendar it resolves to for the language.
    null -> stringResource(
        R.string.set_cal_auto_named,
        stringResource(calendarLabel(NuushFormatter.defaultCalendar(language))),
    )
    else -> stringResource(calendarLabel(sys))
}
