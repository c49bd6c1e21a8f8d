/*
 * Walks MainActivity's onboarding with no data seeded: picking a language, the full flow with
 * entered values, skipping every step, and stepping back. The compose rule alone starts the
 * activity; a @Before points Dispatchers.Main at the main looper and an @After clears the
 * application locales the language test sets. Steps are reached by their text, moving with next,
 * skip or a swipe, and each result is checked both on screen, such as the computed goal, and in
 * the settings read from the repository once Home appears.
 */
package com.quadevik.nuush.shell

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.AppLanguage
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.data.model.AppSettings
import kotlinx.coroutines.flow.first
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.setMain
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Onboarding jobs, from a fresh install through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-w411dp-h2000dp")
class OnboardingJobsTest {

    /**
     * The app's own container, so the settings read here are the ones onboarding saved.
     */
    private val c: AppContainer = NuushApp.container(ApplicationProvider.getApplicationContext())
    private val fmt = NuushFormatter(AppLanguage.EN)

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The compose rule swaps Dispatchers.Main for a test dispatcher; the app runs on the main looper. */
    @Before
    fun realMainDispatcher() = Dispatchers.setMain(Handler(Looper.getMainLooper()).asCoroutineDispatcher())

    /**
     * Clears the per-app locales so a language picked in one test does not carry into the next.
     */
    @After
    fun resetLocale() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    private fun s(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
    /**
     * Reads the first value of the settings flow, the stored settings at that moment.
     */
    private fun settings(): AppSettings = runBlocking { c.settingsRepository.settings.first() }

    /**
     * Polls the merged tree with the main looper idled, then waits for Compose to idle before
     * returning the first match, so the node has settled before it is clicked or asserted.
     */
    private fun text(t: String): SemanticsNodeInteraction {
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
        }
        compose.waitForIdle()
        return compose.onAllNodesWithText(t).onFirst()
    }

    private fun click(t: String) = text(t).performClick()
    private fun next() = click(s(R.string.action_next))
    private fun skip() = click(s(R.string.action_skip))
    private fun swipe() {
        // Swipes the first node with a horizontal scroll range, the scroller holding the welcome
        // pages.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .onFirst().performTouchInput { swipeLeft() }
        compose.waitForIdle()
    }
    /**
     * Takes the first editable node on screen; the name and weight steps each have one.
     */
    private fun field(): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction()).onFirst()

    @Test
    fun pickLanguage_switchesAppLocale() {
        text(s(R.string.onb_language_title))
        click(s(R.string.onb_language_fa))
        // Picking that option must set the application locales to exactly the fa tag.
        compose.waitUntil(10_000) { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "fa" }
        // The flow stays on the language step in the new locale.
        text(s(R.string.onb_language_title)).assertIsDisplayed()
    }

    @Test
    fun fullFlow_finishesOnHomeWithGoalAndName() {
        click(s(R.string.onb_start))
        text(s(R.string.onb_welcome1_title)).assertIsDisplayed()
        swipe()
        text(s(R.string.onb_welcome2_title)).assertIsDisplayed()
        swipe()
        text(s(R.string.onb_welcome3_title)).assertIsDisplayed()
        swipe()
        text(s(R.string.onb_privacy_title)).assertIsDisplayed()
        // After the third swipe the privacy page is reached, and next leaves it.
        next()
        text(s(R.string.onb_name_title))
        field().performTextInput("Sara")
        next()
        text(s(R.string.onb_weight_title))
        // A weight of 20 must leave Next disabled, and replacing the text with 70 must enable it.
        field().performTextInput("20")
        text(s(R.string.action_next)).assertIsNotEnabled()
        field().performTextReplacement("70")
        text(s(R.string.action_next)).assertIsEnabled()
        next()
        click(s(R.string.onb_sex_female)); next()
        // The age option text is built with the formatter's numbers so it matches the app's
        // rendering.
        click(s(R.string.onb_age_range, fmt.number(18), fmt.number(64))); next()
        click(s(R.string.onb_activity_active)); next()
        click(s(R.string.onb_climate_hot)); next()
        click(s(R.string.onb_pregnancy_none)); next()
        text(s(R.string.onb_day_title))
        next()
        // 70 kg × 33 + 500 active + 500 hot = 3310, rounded to 3300.
        text(s(R.string.onb_goal_total, fmt.volume(3300)))
        // Sets the slider through its SetProgress action; the saved settings must then hold 3500
        // with goalManual set.
        compose.onNodeWithContentDescription(s(R.string.onb_goal_slider_cd))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3500f) }
        text(s(R.string.onb_goal_total, fmt.volume(3500)))
        next()
        click(s(R.string.onb_finish))
        click(s(R.string.onb_done_button))
        text(s(R.string.nav_home))
        // Home showing means onboarding finished, so the stored settings can be checked.
        val saved = settings()
        assertTrue(saved.onboardingDone)
        assertEquals("Sara", saved.userName)
        assertEquals(3500, saved.goalMl)
        assertTrue(saved.goalManual)
        assertEquals(70, saved.profile.weightKg)
    }

    @Test
    fun skipEverything_givesDefaults() {
        click(s(R.string.onb_start))
        skip() // intro → name
        text(s(R.string.onb_name_title))
        repeat(7) { skip() } // name, weight, sex, age, activity, climate, pregnancy
        text(s(R.string.onb_day_title))
        // The day step is skipped too, leaving its default wake time.
        skip()
        // Defaults: no weight, unspecified sex → 1800 reference + 250 light activity.
        text(s(R.string.onb_goal_total, fmt.volume(2050)))
        next()
        click(s(R.string.onb_finish))
        click(s(R.string.onb_done_button))
        text(s(R.string.nav_home))
        val saved = settings()
        assertTrue(saved.onboardingDone)
        // Skipped name and weight stay empty and null.
        assertEquals("", saved.userName)
        assertEquals(2050, saved.goalMl)
        assertNull(saved.profile.weightKg)
        // 7 * 60 is the wake time stored in minutes, 420.
        assertEquals(7 * 60, saved.wakeMinute)
    }

    @Test
    fun back_returnsToPreviousStep_andPregnancyOnlyWhenItApplies() {
        click(s(R.string.onb_start))
        skip()
        text(s(R.string.onb_name_title))
        // Back from the name step must land on the privacy page, the step before it.
        compose.onAllNodesWithContentDescription(s(R.string.action_back)).onFirst().performClick()
        text(s(R.string.onb_privacy_title)).assertIsDisplayed()
        next()
        skip(); skip() // name, weight
        // Choosing male here is what drops the pregnancy step, so next after climate lands on the
        // day step.
        click(s(R.string.onb_sex_male)); next()
        next(); next(); next() // age, activity, climate
        // Men never get the pregnancy step.
        text(s(R.string.onb_day_title)).assertIsDisplayed()
        assertTrue(compose.onAllNodesWithText(s(R.string.onb_pregnancy_title)).fetchSemanticsNodes().isEmpty())
    }
}
