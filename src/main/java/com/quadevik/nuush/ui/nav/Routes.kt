/*
 * Defines the string routes for navigation; settings pages nest under the "settings/" prefix, and
 * the day detail route takes an epoch-day argument.
 */
package com.quadevik.nuush.ui.nav

object Routes {
    const val HOME = "home"
    const val STATS = "stats"
    // Day detail route, keyed by epoch day.
    const val DAY_DETAIL = "day/{epochDay}"
    /**
     * Fills the placeholder of DAY_DETAIL, so dayDetail(19000) gives "day/19000".
     */
    fun dayDetail(epochDay: Long) = "day/$epochDay"
    const val CHALLENGES = "challenges"
    const val HANDBOOK = "handbook"
    const val HISTORY = "history"
    const val SETTINGS = "settings"
    const val ONBOARDING = "onboarding"
    // sub-settings
    const val GOAL = "settings/goal"
    const val CUPS = "settings/cups"
    const val DRINKS = "settings/drinks"
    const val REMINDERS = "settings/reminders"
    const val MESSAGES = "settings/reminders/messages"
    const val DISPLAY = "settings/display"
    const val BACKUP = "settings/backup"
    const val ABOUT = "settings/about"

    /**
     * Holds only these four routes; the "settings/" sub-routes are not in it.
     */
    val topLevel = listOf(HOME, STATS, CHALLENGES, SETTINGS)
}
