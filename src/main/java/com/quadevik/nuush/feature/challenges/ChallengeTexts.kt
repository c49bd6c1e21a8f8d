/*
 * Turns challenge and achievement keys into localized display text and icons for the challenges
 * screens. Private key-to-resource tables return null for unknown keys, and the composable
 * wrappers turn that null into a fallback: the raw key for names, an empty string for flavor text.
 * The badge helpers check challenges before achievements. They read icon keys and colors from the
 * two catalogs, and badgeIcon maps an icon key to a vector. The rule and description text is built
 * from the rule and predicate types and formatted with the formatter taken from the current
 * composition, so those functions must be called from inside a composition.
 */
package com.quadevik.nuush.feature.challenges

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DirectionsRun
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Coffee
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Grain
import androidx.compose.material.icons.rounded.NoFood
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Water
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material.icons.rounded.Waves
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R
import com.quadevik.nuush.domain.challenge.AchievementCatalog
import com.quadevik.nuush.domain.challenge.AchievementDefinition
import com.quadevik.nuush.domain.challenge.AchievementRule
import com.quadevik.nuush.domain.challenge.ChallengeCatalog
import com.quadevik.nuush.domain.challenge.ChallengeDefinition
import com.quadevik.nuush.domain.challenge.ChallengeRule
import com.quadevik.nuush.domain.challenge.DayPredicate
import com.quadevik.nuush.ui.components.LocalFormatter

/** Icon for a badge definition. */
fun badgeIcon(iconKey: String): ImageVector = when (iconKey) {
    "trophy" -> Icons.Rounded.EmojiEvents
    "star" -> Icons.Rounded.Star
    "flag" -> Icons.Rounded.Flag
    "premium" -> Icons.Rounded.WorkspacePremium
    "drop" -> Icons.Rounded.WaterDrop
    "water" -> Icons.Rounded.Water
    "waves" -> Icons.Rounded.Waves
    "coffee" -> Icons.Rounded.Coffee
    "bolt" -> Icons.Rounded.Bolt
    "repeat" -> Icons.Rounded.Repeat
    "shield" -> Icons.Rounded.Shield
    "no_sugar" -> Icons.Rounded.NoFood
    "timeline" -> Icons.Rounded.Grain
    "run" -> Icons.AutoMirrored.Rounded.DirectionsRun
    "sun" -> Icons.Rounded.WbSunny
    "calendar" -> Icons.Rounded.CalendarMonth
    else -> Icons.Rounded.EmojiEvents
}

// Display text for challenge and achievement keys is resolved here from string resources
// so it follows the app locale. Unknown names fall back to the raw key.

@StringRes
private fun challengeNameRes(key: String): Int? = when (key) {
    "starter_3" -> R.string.ch_name_starter_3
    "habit_21" -> R.string.ch_name_habit_21
    "steady_flow" -> R.string.ch_name_steady_flow
    "early_bird" -> R.string.ch_name_early_bird
    "five_of_seven" -> R.string.ch_name_five_of_seven
    "marathon_30" -> R.string.ch_name_marathon_30
    "sugar_free" -> R.string.ch_name_sugar_free
    "water_first" -> R.string.ch_name_water_first
    "ocean_50" -> R.string.ch_name_ocean_50
    "caffeine_calm" -> R.string.ch_name_caffeine_calm
    "week_warrior" -> R.string.ch_name_week_warrior
    else -> null
}

/**
 * Covers the same eleven keys as the name table. An unknown key gives null, which challengeFlavor
 * shows as an empty string rather than the key.
 */
@StringRes
private fun challengeFlavorRes(key: String): Int? = when (key) {
    "starter_3" -> R.string.ch_flavor_starter_3
    "habit_21" -> R.string.ch_flavor_habit_21
    "steady_flow" -> R.string.ch_flavor_steady_flow
    "early_bird" -> R.string.ch_flavor_early_bird
    "five_of_seven" -> R.string.ch_flavor_five_of_seven
    "marathon_30" -> R.string.ch_flavor_marathon_30
    "sugar_free" -> R.string.ch_flavor_sugar_free
    "water_first" -> R.string.ch_flavor_water_first
    "ocean_50" -> R.string.ch_flavor_ocean_50
    "caffeine_calm" -> R.string.ch_flavor_caffeine_calm
    "week_warrior" -> R.string.ch_flavor_week_warrior
    else -> null
}

/**
 * Holds only seven achievement keys. badgeName checks this table after the challenge table, so a
 * key listed in both would show its challenge name.
 */
@StringRes
private fun achievementNameRes(key: String): Int? = when (key) {
    "first_sip" -> R.string.ch_ach_name_first_sip
    "first_goal" -> R.string.ch_ach_name_first_goal
    "goal_days_10" -> R.string.ch_ach_name_goal_days_10
    "goal_days_50" -> R.string.ch_ach_name_goal_days_50
    "goal_days_100" -> R.string.ch_ach_name_goal_days_100
    "liters_100" -> R.string.ch_ach_name_liters_100
    "liters_500" -> R.string.ch_ach_name_liters_500
    else -> null
}

@Composable
fun challengeName(key: String): String {
    // Null here means the key has no translated name.
    val res = challengeNameRes(key)
    // Falls back to the raw key so an unlisted challenge still shows a visible label.
    return if (res != null) stringResource(res) else key
}

@Composable
fun challengeFlavor(key: String): String {
    val res = challengeFlavorRes(key)
    // An empty result lets the caller show no flavor line at all instead of printing the key.
    return if (res != null) stringResource(res) else ""
}

@Composable
fun achievementName(key: String): String {
    val res = achievementNameRes(key)
    // Same fallback as challengeName: an unknown key is shown as written.
    return if (res != null) stringResource(res) else key
}

/** Display name for any badge key (challenge badge or achievement). */
@Composable
fun badgeName(key: String): String = when {
    // Order matters: the challenge table wins whenever both tables know the key.
    challengeNameRes(key) != null -> challengeName(key)
    achievementNameRes(key) != null -> achievementName(key)
    else -> key
}

/** Icon + tone for any badge key (challenge or achievement). */
fun badgeLook(key: String): BadgeLook? {
    // Returns early, so a key found in the challenge catalog is never looked up as an achievement.
    ChallengeCatalog.get(key)?.let { return BadgeLook(it.iconKey, it.colorArgb, isChallenge = true) }
    AchievementCatalog.get(key)?.let { return BadgeLook(it.iconKey, it.colorArgb, isChallenge = false) }
    // A key found in neither catalog gives null, and the caller decides how to show it.
    return null
}

/** Localized achievement description from its rule. */
@Composable
fun achievementDescription(def: AchievementDefinition): String {
    val f = LocalFormatter.current
    // The when has no else, so every AchievementRule subtype must be handled here. A GoalDays rule
    // with days equal to 1 uses the dedicated first-goal sentence instead of the plural.
    // TotalHydration ml is a Long and is clamped to Int.MAX_VALUE before toInt so it cannot wrap
    // to a negative value: 3,000,000,000 ml is formatted as 2,147,483,647.
    return when (val r = def.rule) {
        AchievementRule.FirstLog -> stringResource(R.string.ch_ach_desc_first_sip)
        is AchievementRule.GoalDays ->
            if (r.days == 1) stringResource(R.string.ch_ach_desc_first_goal)
            else pluralStringResource(R.plurals.ch_ach_desc_goal_days, r.days, f.number(r.days))
        is AchievementRule.TotalHydration ->
            stringResource(R.string.ch_ach_desc_liters, f.volumeCompact(r.ml.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
    }
}

/**
 * Builds one localized clause per day predicate, for use inside challengeRuleText. Spread passes
 * minSpanMinutes / 60 with integer division, so a span of 150 minutes reads as 2 hours. WaterShare
 * divides minPercent by 100f, so a value of 70 reaches the percent formatter as 0.7. EarlyVolume
 * formats its beforeMinute value with minuteOfDay.
 */
@Composable
private fun predicateText(predicate: DayPredicate): String {
    val f = LocalFormatter.current
    return when (predicate) {
        DayPredicate.GoalMet -> stringResource(R.string.ch_pred_goal)
        is DayPredicate.EarlyVolume -> stringResource(
            R.string.ch_pred_early, f.volume(predicate.ml), f.minuteOfDay(predicate.beforeMinute),
        )
        is DayPredicate.Spread -> stringResource(
            R.string.ch_pred_spread,
            f.number(predicate.minLogs),
            f.number(predicate.minSpanMinutes / 60),
        )
        // Takes no arguments because the predicate carries no threshold.
        DayPredicate.NoSugary -> stringResource(R.string.ch_pred_no_sugar)
        is DayPredicate.CaffeineMax -> stringResource(R.string.ch_pred_caffeine, f.caffeine(predicate.mg))
        is DayPredicate.WaterShare -> stringResource(
            R.string.ch_pred_water_share, f.percent(predicate.minPercent / 100f),
        )
    }
}

/** Localized, human-readable rules line (no raw enums). */
@Composable
fun challengeRuleText(def: ChallengeDefinition): String {
    val f = LocalFormatter.current
    // The separator comes from resources so the joining punctuation follows the locale.
    val sep = stringResource(R.string.ch_rule_sep)
    // Window picks its plural form by windowDays, not by required. For 5 of 7 days, quantity 7
    // selects the form and the arguments are 5, then 7. Cumulative uses windowDays as its plural
    // quantity and has no predicate clause.
    return when (val r = def.rule) {
        is ChallengeRule.Streak -> {
            // Streak parts are always in this order: the predicate, then the streak length, then
            // an optional grace clause.
            val parts = mutableListOf<String>()
            parts += predicateText(r.predicate)
            parts += pluralStringResource(R.plurals.ch_rule_streak, r.days, f.number(r.days))
            // Grace is added only when graceDays is positive. A 7-day streak with graceDays 0
            // gives two parts, and with graceDays 1 it gives three.
            if (r.graceDays > 0) parts += pluralStringResource(R.plurals.ch_rule_grace, r.graceDays, f.number(r.graceDays))
            parts.joinToString(sep)
        }
        is ChallengeRule.Window -> listOf(
            predicateText(r.predicate),
            pluralStringResource(R.plurals.ch_rule_window, r.windowDays, f.number(r.required), f.number(r.windowDays)),
        ).joinToString(sep)
        is ChallengeRule.Cumulative -> pluralStringResource(
            R.plurals.ch_rule_cumulative, r.windowDays, f.volumeCompact(r.ml), f.number(r.windowDays),
        )
    }
}
