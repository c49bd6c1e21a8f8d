package com.quadevik.nuush.data.model

import com.quadevik.nuush.core.text.DigitMode
import com.quadevik.nuush.core.text.VolumeUnit
import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.domain.goal.Profile

/**
 * All user settings, stored as one JSON blob through [AppSettingsJson]. Every field has a default,
 * so `AppSettings()` is the fresh-install state.
 *
 * A null [calendar] means "Auto": the language's default calendar. An empty [widgetCupIds] means
 * the first cups in their sort order. With [goalManual] off, [goalMl] is the goal GoalCalculator
 * derives from [profile], so the default is the default profile's goal (2050). [dayStartMinute] is
 * the minute after midnight at which a logical day begins (240 = 04:00).
 */
data class AppSettings(
    val onboardingDone: Boolean = false,
    val userName: String = "",
    val profile: Profile = Profile(),
    val goalMl: Int = 2050,
    val goalManual: Boolean = false,
    val unit: VolumeUnit = VolumeUnit.ML,
    val calendar: CalendarSystem? = null,
    val digits: DigitMode = DigitMode.LOCALIZED,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val dynamicColor: Boolean = false,
    val liquidGlass: Boolean = true,
    val dayStartMinute: Int = 240,
    val wakeMinute: Int = 420,
    val sleepMinute: Int = 1380,
    val haptics: Boolean = true,
    val useHydrationFactor: Boolean = true,
    val trackCaffeine: Boolean = true,
    val defaultCupId: Long? = null,
    val widgetCupIds: List<Long> = emptyList(),
    val selectedDrinkId: Long? = null,
    val reminders: ReminderSettings = ReminderSettings(),
)
