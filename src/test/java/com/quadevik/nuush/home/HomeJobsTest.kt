/*
 * Tests the Home screen's logging jobs through the activity: quick log, a custom log with a time
 * picked on the dial, edit, delete with undo, the goal boosts, changing the dock's drink and cup,
 * and reaching the goal. Tests that need existing logs write them with addLog before start().
 * After the UI steps, each test reads the stored logs, settings or day goal back through the
 * repositories. Expected texts are built from the same resources and the English formatter,
 * against the 2000 ml goal set by the base class. The last test calls HomeViewModel and LogActions
 * directly to pin the rules for zero amounts and future times.
 */
package com.quadevik.nuush.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.R
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.feature.home.HomeViewModel
import com.quadevik.nuush.feature.home.LogActions
import com.quadevik.nuush.ui.components.LocalizedNames
import java.time.LocalTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Home jobs, each run through MainActivity after onboarding is done, plus the log rules they rest on. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-w411dp-h2000dp")
class HomeJobsTest : HomeScreenTest("HOME") {

    /**
     * Takes one snapshot of today's logs, in a form that waitFor can poll.
     */
    private fun logsToday(): List<DrinkLog> = runBlocking { c.logRepository.observeDay(today()).first() }
    /**
     * Passes only the drink and the amount, leaving everything else to the repository's defaults.
     */
    private fun addLog(d: Drink, ml: Int): DrinkLog = runBlocking { c.logRepository.addLog(d.id, ml) }
    /**
     * Matches the progress text, for example "300 ml / 2000 ml".
     */
    private fun amountOfGoal(ml: Int, goal: Int) = "${fmt.volume(ml)} / ${fmt.volume(goal)}"

    @Test
    fun quickLogTwice_updatesProgressAndTimeline() {
        start()
        val water = drink("water")
        // The test expects the dock to start with 100 ml of water on a fresh set-up.
        val quick = s(R.string.home_quick_log, fmt.volume(100), name(water))
        click(text(quick))
        waitFor { logsToday().size == 1 }
        click(text(quick))
        waitFor { logsToday().size == 2 }
        // Two taps give two separate 100 ml logs, not one merged log.
        assertEquals(listOf(100, 100), logsToday().map { it.volumeMl })
        text(amountOfGoal(200, 2000))
        // 200 / 2000 = 0.1, shown as a percent.
        text(fmt.percent(0.1f))
        // Two timeline rows besides the dock's drink selector.
        waitFor { compose.onAllNodesWithText(name(water), useUnmergedTree = true).fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun customLog_setsDrinkAmountAndTime() {
        start()
        val tea = drink("tea")
        click(text(s(R.string.home_custom_amount_time)))
        text(s(R.string.home_add_title))
        click(text(name(tea)))
        // One step up turns the preset amount into the 110 ml asserted below.
        click(desc(s(R.string.home_amount_more)))
        click(text(s(R.string.home_change_time)))
        // The dial's hour labels carry "5 hours" (framework text, wrapped in bidi marks here).
        val fiveOClock = SemanticsMatcher("5 hours") { node ->
            node.config.getOrNull(SemanticsProperties.ContentDescription)
                ?.any { d -> d.filter { it.code < 128 }.trim() == "5 hours" } == true
        }
        // The first matching node is the dial's label for 5.
        click(compose.onAllNodes(fiveOClock, useUnmergedTree = true)[0])
        click(text(s(R.string.action_ok)))
        click(text(s(R.string.home_log_it)))
        waitFor { logsToday().size == 1 }
        val log = logsToday().single()
        assertEquals(tea.id, log.drinkId)
        // 110 ml is the preset amount plus one 10 ml step.
        assertEquals(110, log.volumeMl)
        val clock = runBlocking { c.logRepository.clock() }
        // Only when the current hour is 6 or later does 5 o'clock today lie in the past. Earlier,
        // the picked time would be in the future, and the last test shows such times are clamped
        // to now.
        if (clock.localTime(clock.nowMillis()).hour in 6..23) assertEquals(5, clock.localTime(log.timestamp).hour)
        assertTrue(log.timestamp <= System.currentTimeMillis())
    }

    @Test
    fun editLog_changesItsAmount() {
        val water = drink("water")
        // The log is kept so the test can check that editing keeps the same id.
        val log = addLog(water, 300)
        start()
        click(text(fmt.volume(300)))
        text(s(R.string.home_edit_title))
        // One step raises 300 to 310 ml.
        click(desc(s(R.string.home_amount_more)))
        click(text(s(R.string.action_save)))
        waitFor { logsToday().single().volumeMl == 310 }
        // The same id shows the edit updated the log in place rather than replacing it.
        assertEquals(log.id, logsToday().single().id)
        text(amountOfGoal(310, 2000))
    }

    @Test
    fun deleteLog_thenUndoRestoresIt() {
        val log = addLog(drink("water"), 300)
        start()
        click(text(fmt.volume(300)))
        click(text(s(R.string.action_delete)))
        waitFor { logsToday().isEmpty() }
        text(s(R.string.home_deleted))
        click(text(s(R.string.action_undo)))
        waitFor { logsToday().size == 1 }
        // The restored log must equal the deleted one under DrinkLog's equals, including its id
        // and timestamp.
        assertEquals(log, logsToday().single())
        text(amountOfGoal(300, 2000))
    }

    @Test
    fun hotDayAndWorkout_raiseTheGoal() {
        start()
        click(text(s(R.string.home_boost_hot)))
        // The hot-day boost adds 500 ml: 2000 becomes 2500.
        text(amountOfGoal(0, 2500))
        click(text(s(R.string.home_boost_workout)))
        // The workout adds another 500 ml, giving 3000.
        text(amountOfGoal(0, 3000))
        val goal = runBlocking { c.logRepository.dayGoal(today()) }
        // Both boosts are stored on today's goal, not only shown.
        assertTrue(goal.hotBoost && goal.workoutBoost)
        click(text(s(R.string.home_boost_hot)))
        // Turning the hot boost off drops 500 ml again, leaving 2500.
        text(amountOfGoal(0, 2500))
    }

    @Test
    fun changeQuickDrinkAndCup_persistAndLogWithThem() {
        start()
        val tea = drink("tea")
        val glass = runBlocking { c.cupRepository.getAll(false).first { it.presetKey == "glass" } }
        // The dock shows the selected drink's name, and tapping it opens the drink picker.
        click(text(name(drink("water"))))
        text(s(R.string.home_pick_drink_title))
        click(text(name(tea)))
        // The chosen drink is written to settings, not just shown.
        waitFor { runBlocking { c.settingsRepository.current().selectedDrinkId } == tea.id }
        click(text(dockCup()))
        text(s(R.string.home_pick_cup_title))
        // A picker row reads "name · volume", so the glass is expected at 250 ml.
        click(text("${LocalizedNames.cupName(compose.activity, glass)} · ${fmt.volume(250)}"))
        waitFor { runBlocking { c.settingsRepository.current().defaultCupId } == glass.id }
        // The quick log button now reflects both choices: 250 ml of tea.
        click(text(s(R.string.home_quick_log, fmt.volume(250), name(tea))))
        waitFor { logsToday().size == 1 }
        assertEquals(tea.id to 250, logsToday().single().let { it.drinkId to it.volumeMl })
        // The log records the cup it was made with.
        assertEquals(glass.id, logsToday().single().cupId)
    }

    /**
     * Builds the cup chip's text from the first cup the repository returns, which the test takes
     * as the dock's cup before any choice is made.
     */
    private fun dockCup(): String {
        val first = runBlocking { c.cupRepository.getAll(false).first() }
        return "${LocalizedNames.cupName(compose.activity, first)} · ${fmt.volume(first.volumeMl)}"
    }

    @Test
    fun reachingTheGoal_showsGoalReachedAndCheer() {
        val water = drink("water")
        addLog(water, 1950)
        start()
        // 2000 - 1950 = 50 ml remains before the quick log.
        text(s(R.string.home_remaining, fmt.volume(50)))
        // One 100 ml log brings the day to 2050 ml, past the 2000 ml goal.
        click(text(s(R.string.home_quick_log, fmt.volume(100), name(water))))
        text(s(R.string.home_goal_reached))
        text(s(R.string.home_cheer))
    }

    @Test
    fun zeroAmountIsIgnored_andFutureTimesClampToNow() = runBlocking {
        val water = drink("water")
        val vm = HomeViewModel(c)
        // Adding 0 ml stores nothing.
        vm.add(water.id, 0, null, null)
        val log = c.logRepository.addLog(water.id, 200)
        // Updating a log to 0 ml leaves it unchanged, so the day still holds exactly the original
        // log.
        vm.update(log, water.id, 0, LocalTime.NOON)
        assertEquals(listOf(log), logsToday())

        val actions = LogActions(c.logRepository)
        val clock = c.logRepository.clock()
        // One hour ahead: 60 * 60_000 ms = 3,600,000 ms, turned into a local time.
        val future = clock.localTime(clock.nowMillis() + 60 * 60_000)
        val before = System.currentTimeMillis()
        val added = actions.add(today(), water.id, 150, null, future)
        // A future time is clamped to now: the timestamp lies between just before the call (1 ms
        // of slack) and just after it.
        assertTrue(added.timestamp in (before - 1)..System.currentTimeMillis())
        actions.update(log, water.id, 200, future)
        val updated = c.logRepository.observeDay(today()).first().first { it.id == log.id }
        assertTrue(updated.timestamp <= System.currentTimeMillis())
        // The updated log is also clamped and stays on today's logical date.
        assertEquals(today(), clock.logicalDate(updated.timestamp))
    }
}
