/*
 * Changes goal and display settings through their sub-screens in MainActivity. Each change is
 * checked in the settings repository, in today's stored goal and on the home screen. The view
 * models write after a debounce, so checks go through later, which advances the main looper by 100
 * ms per round until the condition holds. The language test changes the process-wide AppCompat
 * locale and rebuilds the activity; the After method clears that locale again.
 */
package com.quadevik.nuush.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.LocaleListCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.AppLanguage
import com.quadevik.nuush.core.text.DigitMode
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.core.text.VolumeUnit
import com.quadevik.nuush.core.time.CalendarSystem
import com.quadevik.nuush.data.model.ThemeMode
import com.quadevik.nuush.domain.goal.ActivityLevel
import com.quadevik.nuush.domain.goal.GoalCalculator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Goal and Display sub-screens, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-w411dp-h2000dp")
class GoalDisplayTest : SettingsScreenTest() {

    /**
     * Locales set through AppCompatDelegate outlive the activity, so they are cleared after every
     * test to keep later tests in their configured locale.
     */
    @After
    fun resetLocale() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    /**
     * Returns the goal stored with today's day record, which must follow the settings goal once
     * changes land.
     */
    private fun todayGoal(): Int = runBlocking { c.logRepository.dayGoal(c.logRepository.clock().today()).goalMl }
    /** Waits while letting the view models' debounce delays run out. */
    private fun later(check: () -> Boolean) = waitFor { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); check() }
    /**
     * Uses a substring match because the home screen shows the volume inside longer text.
     */
    private fun containing(t: String) = waitFor { compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun home() {
        back()
        compose.onAllNodesWithText(s(R.string.nav_home)).onFirst().performClick()
    }

    @Test
    fun goal_weightAndChipsRecalculate_manualStepAndSlider_breakdown_homeFollows() {
        open(R.string.set_goal_title)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("70")
        click(s(R.string.set_activity_active))
        // The expected goal comes from GoalCalculator on the profile with the typed weight and
        // chosen activity, so the test follows whatever formula the calculator uses.
        val calc = GoalCalculator.calculate(settings().profile.copy(weightKg = 70, activity = ActivityLevel.ACTIVE)).goalMl
        later { settings().profile.weightKg == 70 && settings().goalMl == calc && !settings().goalManual }
        // The breakdown's weight step shows 70 and the value 33.
        text(s(R.string.set_goal_step_base_weight, "70", "33"))
        later { todayGoal() == calc }

        // One tap of the increase button adds 50 ml and marks the goal manual.
        compose.onAllNodesWithContentDescription(s(R.string.set_goal_increase, fmt.volume(50))).onFirst().performClick()
        later { settings().goalMl == calc + 50 && settings().goalManual }
        text(s(R.string.set_goal_why_manual))
        // The breakdown then lists the manual +50 adjustment.
        text("+" + fmt.volume(50))
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3010f) }
        later { settings().goalMl == 3000 && todayGoal() == 3000 }

        click(s(R.string.set_goal_recalculate))
        // Recalculate drops the manual flag and restores the calculated goal, in settings and for
        // today.
        later { settings().goalMl == calc && !settings().goalManual && todayGoal() == calc }
        home()
        containing(fmt.volume(calc))
    }

    @Test
    fun display_calendarUnitThemeSwitchesAndDayStart_homeFollows() {
        open(R.string.set_display_title)
        click(s(R.string.set_calendar_title))
        click(s(R.string.set_cal_gregorian))
        click(s(R.string.set_unit_title))
        click(s(R.string.set_unit_floz))
        click(s(R.string.set_theme_dark))
        // Each of the three switches is clicked once and must end off.
        listOf(R.string.set_haptics_title, R.string.set_hydration_factor_title, R.string.set_track_caffeine_title).forEach { click(s(it)) }
        later {
            val st = settings()
            st.calendar == CalendarSystem.GREGORIAN && st.unit == VolumeUnit.FL_OZ && st.theme == ThemeMode.DARK &&
                !st.haptics && !st.useHydrationFactor && !st.trackCaffeine
        }
        click(s(R.string.set_day_start_title))
        // The dialog's selectable nodes: the hour and minute chips, then the clock face's hours 0, 1, 2...
        val selectable = SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected) and hasAnyAncestor(isDialog())
        waitFor { compose.onAllNodes(selectable).fetchSemanticsNodes().size > 8 }
        // Index 2 + 6 skips the hour and minute chips and takes clock hour 6, so the day starts at
        // 6 × 60 = 360 minutes.
        compose.onAllNodes(selectable)[2 + 6].performClick()
        click(s(R.string.action_ok))
        later { settings().dayStartMinute == 360 }
        home()
        // Home must show the goal in fl oz, formatted as an English formatter does.
        containing(NuushFormatter(AppLanguage.EN, unit = VolumeUnit.FL_OZ).volume(settings().goalMl))
    }

    @Test
    @Config(qualifiers = "fa-w411dp-h2000dp")
    fun display_digitsInPersian_thenLanguageRecreatesInEnglish() {
        open(R.string.set_display_title)
        click(s(R.string.set_digits_title))
        click(s(R.string.set_digits_latin))
        // Latin digits are saved before the language changes.
        later { settings().digits == DigitMode.LATIN }
        click(s(R.string.set_language_title))
        click(s(R.string.set_lang_en))
        // Choosing English must set the app locales to exactly "en".
        waitFor { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "en" }
        // The system answers the new app locale with a configuration change; Robolectric leaves that to the test.
        RuntimeEnvironment.setQualifiers("en-w411dp-h2000dp")
        compose.activityRule.scenario.recreate()
        // Waits until the recreated activity's resources use English.
        waitFor { compose.activity.resources.configuration.locales[0].language == "en" }
        text(s(R.string.set_display_title))
        // In English the digits option is no longer listed.
        assertFalse(compose.onAllNodesWithText(s(R.string.set_digits_title)).fetchSemanticsNodes().isNotEmpty())
        // The string lookup now returns the English title.
        assertEquals("Display & language", s(R.string.set_display_title))
    }
}
