/*
 * Turns goal, theme, calendar, unit, digit and language settings into string resources or
 * formatted text for the settings UI, and resolves the default and widget cups stored in settings
 * against the current cup list. The non-composable label helpers return only resource ids, so
 * callers resolve the text themselves. The composable helpers read LocalFormatter.current, so
 * numbers and volumes go through the shared formatter instead of being written into the strings.
 * The cup helpers drop stored ids that match no cup in the list. The default cup falls back to the
 * first cup, and to null when the list is empty.
 */
package com.quadevik.nuush.feature.settings

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.AppLanguage
import com.quadevik.nuush.core.text.DigitMode
import com.quadevik.nuush.core.text.VolumeUnit
import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.ThemeMode
import com.quadevik.nuush.domain.goal.ActivityLevel
import com.quadevik.nuush.domain.goal.AgeRange
import com.quadevik.nuush.domain.goal.Climate
import com.quadevik.nuush.domain.goal.GoalStep
import com.quadevik.nuush.domain.goal.PregnancyStatus
import com.quadevik.nuush.domain.goal.Profile
import com.quadevik.nuush.domain.goal.Sex
import com.quadevik.nuush.ui.components.LocalFormatter

/**
 * Caps the widget list in effectiveWidgetCupIds, both when it falls back to the start of the cup
 * list and when it trims stored ids.
 */
const val MAX_WIDGET_CUPS: Int = 3

@StringRes
internal fun sexLabel(sex: Sex): Int = when (sex) {
    Sex.FEMALE -> R.string.set_sex_female
    Sex.MALE -> R.string.set_sex_male
    Sex.UNSPECIFIED -> R.string.set_sex_unspecified
}

@Composable
internal fun ageRangeText(age: AgeRange): String {
    // The age bounds are passed as formatted number arguments, so the resource strings hold only
    // placeholders.
    val f = LocalFormatter.current
    return when (age) {
        AgeRange.UNDER_14 -> stringResource(R.string.set_age_under_14, f.number(14))
        AgeRange.TEEN_14_17 -> stringResource(R.string.set_age_14_17, f.number(14), f.number(17))
        AgeRange.ADULT_18_64 -> stringResource(R.string.set_age_18_64, f.number(18), f.number(64))
        AgeRange.SENIOR_65_PLUS -> stringResource(R.string.set_age_65_plus, f.number(65))
    }
}

@StringRes
internal fun activityLabel(a: ActivityLevel): Int = when (a) {
    ActivityLevel.SEDENTARY -> R.string.set_activity_sedentary
    ActivityLevel.LIGHT -> R.string.set_activity_light
    ActivityLevel.ACTIVE -> R.string.set_activity_active
    ActivityLevel.ATHLETE -> R.string.set_activity_athlete
}

@StringRes
internal fun activityDescription(a: ActivityLevel): Int = when (a) {
    ActivityLevel.SEDENTARY -> R.string.set_activity_sedentary_desc
    ActivityLevel.LIGHT -> R.string.set_activity_light_desc
    ActivityLevel.ACTIVE -> R.string.set_activity_active_desc
    ActivityLevel.ATHLETE -> R.string.set_activity_athlete_desc
}

@StringRes
internal fun climateLabel(c: Climate): Int = when (c) {
    Climate.TEMPERATE -> R.string.set_climate_temperate
    Climate.HOT -> R.string.set_climate_hot
    Climate.VERY_HOT -> R.string.set_climate_very_hot
}

@StringRes
internal fun pregnancyLabel(p: PregnancyStatus): Int = when (p) {
    PregnancyStatus.NONE -> R.string.set_preg_none
    PregnancyStatus.PREGNANT -> R.string.set_preg_pregnant
    PregnancyStatus.BREASTFEEDING -> R.string.set_preg_breastfeeding
}

@StringRes
internal fun themeLabel(t: ThemeMode): Int = when (t) {
    ThemeMode.SYSTEM -> R.string.set_theme_system
    ThemeMode.LIGHT -> R.string.set_theme_light
    ThemeMode.DARK -> R.string.set_theme_dark
}

@StringRes
internal fun calendarLabel(c: CalendarSystem?): Int = when (c) {
    null -> R.string.set_cal_auto
    CalendarSystem.JALALI -> R.string.set_cal_jalali
    CalendarSystem.GREGORIAN -> R.string.set_cal_gregorian
    CalendarSystem.HIJRI -> R.string.set_cal_hijri
}

@StringRes
internal fun unitLabel(u: VolumeUnit): Int = when (u) {
    VolumeUnit.ML -> R.string.set_unit_ml
    VolumeUnit.FL_OZ -> R.string.set_unit_floz
}

@StringRes
internal fun digitsLabel(d: DigitMode): Int = when (d) {
    DigitMode.LOCALIZED -> R.string.set_digits_localized
    DigitMode.LATIN -> R.string.set_digits_latin
}

@StringRes
internal fun languageName(l: AppLanguage): Int = when (l) {
    AppLanguage.FA -> R.string.set_lang_fa
    AppLanguage.EN -> R.string.set_lang_en
    AppLanguage.AR -> R.string.set_lang_ar
}

@Composable
internal fun goalStepLabel(step: GoalStep, profile: Profile): String {
    val f = LocalFormatter.current
    return when (step.kind) {
        // A null weightKg is formatted as 0 rather than failing. Both numbers pass through the
        // formatter as format arguments.
        GoalStep.Kind.BASE_WEIGHT ->
            stringResource(R.string.set_goal_step_base_weight, f.number(profile.weightKg ?: 0), f.number(33))
        GoalStep.Kind.BASE_REFERENCE -> stringResource(R.string.set_goal_step_base_reference)
        GoalStep.Kind.BASE_CHILD -> stringResource(R.string.set_goal_step_base_child)
        GoalStep.Kind.SENIOR -> stringResource(R.string.set_goal_step_senior, f.number(65))
        // The inner stringResource resolves the activity label first, and the resolved text is
        // then inserted as an argument of the step string. The climate case below works the same
        // way.
        GoalStep.Kind.ACTIVITY -> stringResource(
            R.string.set_goal_step_activity, stringResource(activityLabel(profile.activity)),
        )
        GoalStep.Kind.CLIMATE -> stringResource(
            R.string.set_goal_step_climate, stringResource(climateLabel(profile.climate)),
        )
        GoalStep.Kind.PREGNANCY -> stringResource(R.string.set_goal_step_pregnancy)
        GoalStep.Kind.BREASTFEEDING -> stringResource(R.string.set_goal_step_breastfeeding)
        GoalStep.Kind.ROUNDING -> stringResource(R.string.set_goal_step_rounding)
    }
}

/** Base amount without sign, adjustments with "+" or a minus sign (U+2212). */
@Composable
internal fun signedVolume(ml: Int, isBase: Boolean): String {
    val f = LocalFormatter.current
    // The base amount is shown unsigned whatever its value. Only adjustments carry a sign.
    return when {
        isBase -> f.volume(ml)
        // Zero counts as non-negative, so a zero adjustment reads as "+" followed by the zero
        // volume.
        ml >= 0 -> "+" + f.volume(ml)
        else -> "\u2212" + f.volume(-ml)
    }
}

/** Default cup, if configured and existing — otherwise the first one. */
internal fun effectiveDefaultCupId(settings: AppSettings, cups: List<Cup>): Long? =
    settings.defaultCupId?.takeIf { id -> cups.any { it.id == id } } ?: cups.firstOrNull()?.id

/**
 * Quick-option cups in the widget. Empty = first [MAX_WIDGET_CUPS] of the list.
 * Otherwise stale ids are filtered out and at most [MAX_WIDGET_CUPS] are kept.
 */
internal fun effectiveWidgetCupIds(settings: AppSettings, cups: List<Cup>): List<Long> =
    if (settings.widgetCupIds.isEmpty()) {
        // With no stored choice, the first cups are taken in list order. For example, five cups
        // give the ids of the first three, two cups give both, and an empty list gives an empty
        // result.
        cups.take(MAX_WIDGET_CUPS).map { it.id }
    } else {
        // Stored order is kept. For example, stored [7, 9, 2, 4] with cup 9 gone gives [7, 2, 4],
        // then trimmed to three. If every stored id is stale, the result is empty and does not
        // fall back to the first cups.
        settings.widgetCupIds.filter { id -> cups.any { it.id == id } }.take(MAX_WIDGET_CUPS)
    }

/** Walks the ContextWrapper chain up to the hosting Activity, if any. */
internal fun Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        // Activity is itself a ContextWrapper, so it must be checked before unwrapping, or the
        // loop would step past it.
        if (context is Activity) return context
        context = context.baseContext
    }
    // This is reached when the chain ends in a base context that is not a ContextWrapper, without
    // any Activity on the way.
    return null
}
