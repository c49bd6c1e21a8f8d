/*
 * Exercises the Challenges tab of MainActivity: starting a challenge, progress with a grace day,
 * completion, abandoning, restarting, the handbook and the badge celebration. A rule chain puts a
 * watcher outside the compose rule, so each test's data is written through the app container's
 * repositories before the activity launches: onboarding done, a 2000 goal, and the seed found by
 * the test method's name. A @Before sets Dispatchers.Main to a dispatcher on the main looper, and
 * every wait idles that looper while polling, so screen state has loaded before it is checked
 * against the stored runs and achievements.
 */
package com.quadevik.nuush.shell

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.MainActivity
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.AppLanguage
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.RunStatus
import com.quadevik.nuush.domain.challenge.AchievementCatalog
import com.quadevik.nuush.domain.challenge.ChallengeCatalog
import java.time.LocalDate
import java.time.ZoneId
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.setMain
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Challenges, handbook and badge-celebration jobs, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-w411dp-h2000dp")
class ChallengesJobsTest {

    /**
     * The container is the app's own, so the repositories used here hold the same data the
     * activity reads.
     */
    private val c: AppContainer = NuushApp.container(ApplicationProvider.getApplicationContext())
    private val fmt = NuushFormatter(AppLanguage.EN)
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Data each test starts from, made through the app's repositories before the activity starts. */
    private val seeds: Map<String, suspend () -> Unit> = mapOf(
        "loggedDays_progressUsesGraceAndCompletes" to { pastRuns(); evaluateSeen() },
        "abandon_onlyAfterConfirming" to { c.challengeService.start("starter_3") },
        "restartFinished_startsNewRun" to { pastRuns(); evaluateSeen() },
        "handbook_showsEarnedBadgeDetails" to { pastRuns(); evaluateSeen() },
        "newBadge_isCelebratedOnce" to { pastRuns(); c.challengeService.evaluate() },
    )

    /**
     * The watcher is the outer rule, so starting runs before the compose rule launches the
     * activity; tests with no entry in seeds, such as the catalogue test, get only the settings
     * update.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            runBlocking {
                c.settingsRepository.update { it.copy(onboardingDone = true, goalMl = 2000) }
                seeds[description.methodName]?.invoke()
            }
        }
    }).around(compose)

    private fun s(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
    /**
     * Today comes from the log repository's clock, the same one pastRuns uses, so day arithmetic
     * in assertions lines up with the seeded days.
     */
    private fun today(): LocalDate = runBlocking { c.logRepository.clock().today() }
    private fun runs(): List<ChallengeRun> = runBlocking { c.challengeRepository.getRuns() }

    /** starter_3 from 5 days ago (goal met 3 days running: completed) and habit_21 from 3 days
     *  ago (met, missed, met: a grace day used). */
    private suspend fun pastRuns() {
        // Today is read once so every seeded log and run start counts back from the same day.
        val today = c.logRepository.clock().today()
        val water = c.drinkRepository.getByPresetKey("water")!!
        // Each log of 2500 is above the 2000 goal set by the watcher, so days 5, 4, 3 and 1 back
        // are met and day 2 back, with no log, is missed.
        for (back in listOf(5L, 4L, 3L, 1L)) {
            // Noon in the system zone keeps each log well inside its calendar day.
            val noon = today.minusDays(back).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            c.logRepository.addLog(water.id, 2500, timestamp = noon)
        }
        // Runs are stored with only a key and start day, so evaluate has to work out their
        // progress and status from the logs.
        c.challengeRepository.upsertRun(ChallengeRun(challengeKey = "starter_3", startDay = today.minusDays(5).toEpochDay()))
        c.challengeRepository.upsertRun(ChallengeRun(challengeKey = "habit_21", startDay = today.minusDays(3).toEpochDay()))
    }

    /**
     * Evaluates the runs, which can award achievements, then marks every achievement seen so no
     * celebration covers the screen in the tests that use this seed.
     */
    private suspend fun evaluateSeen() {
        c.challengeService.evaluate()
        c.challengeService.markSeen(c.challengeRepository.getAchievements().map { it.id })
    }

    /**
     * Searches the unmerged tree, so text inside merged buttons is found, and returns the first
     * match once one exists.
     */
    private fun text(t: String): SemanticsNodeInteraction {
        waitFor { compose.onAllNodesWithText(t, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(t, useUnmergedTree = true).onFirst()
    }

    /**
     * Waits up to the shared timeout for a node with content description [d], then returns the
     * first.
     */
    private fun desc(d: String): SemanticsNodeInteraction {
        waitFor { compose.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithContentDescription(d).onFirst()
    }

    /**
     * Each poll first runs everything queued on the main looper, then checks, for up to 10
     * seconds.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        check()
    }

    /** The compose rule swaps Dispatchers.Main for a test dispatcher that runs work resumed from
     *  other threads only while frames are pending; the app's main looper is what Android uses. */
    @Before
    fun realMainDispatcher() = Dispatchers.setMain(Handler(Looper.getMainLooper()).asCoroutineDispatcher())

    /**
     * Waits until no unmerged node shows [t], as when a dialog has closed.
     */
    private fun gone(t: String) = waitFor {
        compose.onAllNodesWithText(t, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Clicks the bottom tab and waits for the screen's title.
     */
    private fun openChallenges() {
        text(s(R.string.nav_challenges)).performClick()
        text(s(R.string.ch_title))
    }

    /** The list fills in once the screen's state has loaded, so the key may come a few frames late. */
    private fun scrollTo(key: String) = waitFor {
        // performScrollToKey throws while the key is not yet in the list, so a failure counts as
        // not ready and the wait polls again.
        runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey(key) }.isSuccess
    }

    /**
     * The handbook summary shows the unlocked count against the sum of every challenge and every
     * achievement in the two catalogues.
     */
    private fun badges(unlocked: Int) = s(
        R.string.ch_handbook_summary,
        fmt.number(unlocked),
        fmt.number(ChallengeCatalog.getAll().size + AchievementCatalog.getAll().size),
    )

    @Test
    fun catalogue_startChallenge_appearsActiveOnDayOne() {
        openChallenges()
        // With no runs seeded, the active section is empty and no badge is unlocked.
        text(s(R.string.ch_empty_active))
        text(badges(0))
        val name = s(R.string.ch_name_starter_3)
        text(s(R.string.ch_name_week_warrior))
        // The start button is found through its content description, which includes the challenge
        // name.
        desc(s(R.string.ch_start_desc, name)).performClick()
        // The run is checked in the repository before the screen, as the start is saved
        // asynchronously.
        waitFor { runs().any { it.challengeKey == "starter_3" && it.status == RunStatus.ACTIVE } }
        // A run starting today is on day 1 of 3.
        text(s(R.string.ch_day_of, fmt.number(1), fmt.number(3)))
        text(s(R.string.ch_today_pending))
        text(s(R.string.ch_starts_today))
        text(s(R.string.ch_in_progress))
    }

    @Test
    fun loggedDays_progressUsesGraceAndCompletes() {
        openChallenges()
        // habit_21: two goal days counted, the missed day took the one grace day.
        text(s(R.string.ch_name_habit_21))
        // The quantity string is picked for 21 and filled with 2 of 21: days 3 and 1 back met.
        text(compose.activity.resources.getQuantityString(R.plurals.ch_progress_days, 21, fmt.number(2), fmt.number(21)))
        // The grace label reads 0 of 1, the single grace day being spent.
        text(s(R.string.ch_grace_label, fmt.number(0), fmt.number(1)))
        // Started 3 days back, today is the run's fourth day; the test expects 22 as the length
        // shown here while progress counts out of 21.
        text(s(R.string.ch_day_of, fmt.number(4), fmt.number(22)))
        // starter_3 completed three days ago and its badge counts.
        scrollTo("f_" + runs().first { it.challengeKey == "starter_3" }.id)
        text(s(R.string.ch_status_completed))
        // The run started 5 days back ends on its third met day, 3 days back.
        text(s(R.string.ch_status_ended_on, fmt.dateFull(today().minusDays(3))))
        val earned = runBlocking { c.challengeRepository.getAchievements() }.map { it.key }.toSet()
        assertTrue("starter_3" in earned)
        // The handbook row has its own key further down the list.
        scrollTo("handbook")
        text(badges(earned.size))
    }

    @Test
    fun abandon_onlyAfterConfirming() {
        // The only run is the starter_3 started by this test's seed.
        openChallenges()
        desc(s(R.string.ch_more_options)).performClick()
        text(s(R.string.ch_abandon)).performClick()
        text(s(R.string.ch_abandon_title))
        // Cancel must close the dialog and leave the run active.
        text(s(R.string.action_cancel)).performClick()
        gone(s(R.string.ch_abandon_title))
        assertEquals(RunStatus.ACTIVE, runs().single().status)

        desc(s(R.string.ch_more_options)).performClick()
        text(s(R.string.ch_abandon)).performClick()
        text(s(R.string.ch_abandon_confirm)).performClick()
        // Confirming must mark the stored run abandoned, after which the active section is empty.
        waitFor { runs().single().status == RunStatus.ABANDONED }
        text(s(R.string.ch_empty_active))
    }

    @Test
    fun restartFinished_startsNewRun() {
        openChallenges()
        val name = s(R.string.ch_name_starter_3)
        // The completed run is found by key in the repository, then its row by its f_ key.
        scrollTo("f_" + runs().first { it.challengeKey == "starter_3" }.id)
        desc(s(R.string.ch_restart_desc, name)).performClick()
        // Restart must add a second starter_3 run rather than reuse the completed one.
        waitFor { runs().count { it.challengeKey == "starter_3" } == 2 }
        val fresh = runs().first { it.challengeKey == "starter_3" && it.status == RunStatus.ACTIVE }
        // The new run starts today, not on the old run's start day.
        assertEquals(today().toEpochDay(), fresh.startDay)
        // Active runs are keyed a_ plus the run id.
        scrollTo("a_" + fresh.id)
        text(s(R.string.ch_day_of, fmt.number(1), fmt.number(3)))
    }

    @Test
    fun handbook_showsEarnedBadgeDetails() {
        openChallenges()
        text(s(R.string.ch_open_handbook)).performClick()
        text(s(R.string.ch_handbook_challenges))
        text(s(R.string.ch_handbook_milestones))
        val name = s(R.string.ch_name_starter_3)
        // An unlocked badge is reached through the plural ch_unlocked_desc, filled with the name
        // and count 1.
        desc(compose.activity.resources.getQuantityString(R.plurals.ch_unlocked_desc, 1, name, fmt.number(1))).performClick()
        // The rule line is built here as the goal predicate, the separator and a 3-day streak, in
        // that order.
        val rule = s(R.string.ch_pred_goal) + s(R.string.ch_rule_sep) +
            compose.activity.resources.getQuantityString(R.plurals.ch_rule_streak, 3, fmt.number(3))
        text(rule)
        text(s(R.string.ch_earned_on))
        // The earned date is 3 days back, when starter_3 completed.
        text(fmt.dateFull(today().minusDays(3)))
    }

    @Test
    fun newBadge_isCelebratedOnce() {
        // This seed runs evaluate without marking anything seen, so the starter_3 badge is still
        // unseen at launch.
        val unseen = runBlocking { c.challengeRepository.getAchievements() }
        assertTrue(unseen.any { it.key == "starter_3" })
        // Every new badge is celebrated in turn; each dismissal marks it seen.
        fun unseenCount() = runBlocking { c.challengeRepository.getAchievements() }.count { !it.seen }
        // Each pass waits until the unseen count drops before reading it again, so one dialog is
        // never dismissed twice.
        var left = unseenCount()
        while (left > 0) {
            text(s(R.string.ch_celebrate_title))
            text(s(R.string.ch_celebrate_awesome)).performClick()
            waitFor { unseenCount() < left }
            left = unseenCount()
        }
        // With every badge seen, no celebration may remain open.
        gone(s(R.string.ch_celebrate_title))
        // Recreating the activity checks that seen badges are not celebrated again.
        compose.activityRule.scenario.recreate()
        text(s(R.string.nav_home))
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText(s(R.string.ch_celebrate_title)).fetchSemanticsNodes().isEmpty())
    }
}
