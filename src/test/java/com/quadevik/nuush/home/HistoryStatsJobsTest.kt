/*
 * Drives the History month grid, the Day detail screen and the Stats tabs through the real
 * activity, after writing logs straight through the log repository so each screen has known totals
 * to show. Each test writes its logs before start(). It then waits for nodes whose text or
 * description is built from the same resource ids and the shared English formatter. Last, it reads
 * the repository back to check what a UI action stored. Dates come from today(), which asks the
 * repository clock, so the days written and the days the screens show agree.
 */
package com.quadevik.nuush.home

import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.R
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.DrinkLog
import com.quadevik.nuush.feature.history.DayDetailViewModel
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** History, Day detail and Stats jobs, run through MainActivity on logs made with the app's repositories. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en-w411dp-h2000dp")
class HistoryStatsJobsTest : HomeScreenTest("HIST") {

    /**
     * Resolves a plural string from the activity's resources: n picks the plural form and args
     * fill the placeholders, so n = 1 with "1" gives the singular text.
     */
    private fun q(id: Int, n: Int, vararg args: Any): String = compose.activity.resources.getQuantityString(id, n, *args)
    /**
     * Takes one snapshot of the day's logs, because first() returns the flow's current value.
     * Blocking lets waitFor poll it from the test thread.
     */
    private fun logsOn(d: LocalDate): List<DrinkLog> = runBlocking { c.logRepository.observeDay(d).first() }
    /**
     * Builds the timestamp through the repository clock from the day and a local time (noon unless
     * given), so the log lands on d as the app counts days. Returns the stored log, so a test can
     * compare it with what comes back later.
     */
    private fun log(d: LocalDate, drink: Drink, ml: Int, time: LocalTime = LocalTime.NOON): DrinkLog = runBlocking {
        c.logRepository.addLog(drink.id, ml, null, c.logRepository.clock().timestampFor(d, time))
    }

    /**
     * The goal-met description takes only the date and the amount; the other form also carries the
     * goal, which the shared set-up fixes at 2000 ml.
     */
    private fun goalDayDesc(d: LocalDate, ml: Int) = s(R.string.hist_day_desc_goal, fmt.dateFull(d), fmt.volume(ml))
    private fun dayDesc(d: LocalDate, ml: Int) = s(R.string.hist_day_desc, fmt.dateFull(d), fmt.volume(ml), fmt.volume(2000))

    /** Home -> History, stepping back a month when [d] lies before this month, then opens [d]. */
    private fun openDay(d: LocalDate, ml: Int) {
        click(desc(s(R.string.home_open_history)))
        // Days before the first of this month sit in the previous month's grid, so one step back
        // is needed. For example, with today on the 1st, a day two days back needs the step. The
        // helper never steps back more than once.
        if (d.isBefore(today().withDayOfMonth(1))) click(desc(s(R.string.hist_prev_month)))
        // The cell is found by a description that includes ml, so ml must equal the day's stored
        // total or the lookup times out.
        click(desc(dayDesc(d, ml)))
        // The long date only appears once Day detail has opened, so this waits for the screen
        // change.
        text(fmt.dateLong(d))
    }

    @Test
    fun history_monthGridSummaryMonthStepsAndOpenDay() {
        val water = drink("water")
        val first = today().withDayOfMonth(1)
        // Five days before the first always falls in the previous month, so each of the two months
        // has exactly one logged day.
        val earlier = first.minusDays(5)
        log(first, water, 2000)
        log(earlier, water, 700)
        start()
        click(desc(s(R.string.home_open_history)))
        text(fmt.monthYear(first))
        desc(goalDayDesc(first, 2000))
        // With a single logged day, the month's average must equal that day's 2000 ml.
        text(q(R.plurals.hist_month_logged_days, 1, fmt.number(1)))
        text(s(R.string.hist_month_average, fmt.volume(2000)))

        click(desc(s(R.string.hist_prev_month)))
        text(fmt.monthYear(earlier.withDayOfMonth(1)))
        desc(dayDesc(earlier, 700))
        // The previous month's only day holds 700 ml, so its average is 700 ml as well.
        text(s(R.string.hist_month_average, fmt.volume(700)))
        click(desc(s(R.string.hist_next_month)))
        text(fmt.monthYear(first))

        // The goal-met cell opens a Day detail that shows the goal-met label.
        click(desc(goalDayDesc(first, 2000)))
        text(fmt.dateLong(first))
        text(s(R.string.hist_goal_met))
    }

    @Test
    fun dayDetail_summaryBreakdownAndAddToPastDay() {
        // Two days back can fall in last month, which is the case openDay steps back for.
        val d = today().minusDays(2)
        log(d, drink("water"), 500, LocalTime.of(9, 0))
        log(d, drink("tea"), 250, LocalTime.of(10, 0))
        start()
        openDay(d, 750)
        // 500 + 250 = 750 ml of the 2000 ml goal, leaving 2000 - 750 = 1250 ml.
        text(s(R.string.hist_of_goal, fmt.volume(750), fmt.volume(2000)))
        text(s(R.string.hist_remaining, fmt.volume(1250)))
        text(s(R.string.hist_breakdown_title))
        // Each breakdown row shows its amount and its share of the day: 500 / 750 and 250 / 750.
        text("${fmt.volume(500)} · ${fmt.percent(500 / 750f)}")
        text("${fmt.volume(250)} · ${fmt.percent(250 / 750f)}")
        // Each drink was logged once, so the one-time count text appears on exactly two unmerged
        // nodes.
        waitFor { compose.onAllNodesWithText(q(R.plurals.hist_times, 1, fmt.number(1)), useUnmergedTree = true).fetchSemanticsNodes().size == 2 }

        click(text(s(R.string.hist_add)))
        text(s(R.string.hist_add_title, fmt.dayMonth(d)))
        // The add dialog is confirmed with its preset drink and amount, and no time is chosen.
        click(text(s(R.string.home_log_it)))
        waitFor { logsOn(d).size == 3 }
        // The new log is told apart from the two written ones by being 250 ml of water, the
        // defaults this test expects the dialog to use.
        val added = logsOn(d).first { it.volumeMl == 250 && it.drinkId == drink("water").id }
        // A log added to a past day without a chosen time is stored at noon on that day.
        assertEquals(LocalTime.NOON, runBlocking { c.logRepository.clock() }.localTime(added.timestamp))
        // 750 + 250 = 1000 ml now counts toward the 2000 ml goal.
        text(s(R.string.hist_of_goal, fmt.volume(1000), fmt.volume(2000)))
    }

    @Test
    fun dayDetail_editAndDeleteWithUndo() {
        val d = today().minusDays(2)
        val water = log(d, drink("water"), 500, LocalTime.of(9, 0))
        start()
        openDay(d, 500)
        click(text(fmt.volume(500)))
        text(s(R.string.home_edit_title))
        // The amount step raises 500 to 510 ml, as the wait below expects.
        click(desc(s(R.string.home_amount_more)))
        click(text(s(R.string.action_save)))
        waitFor { logsOn(d).single().volumeMl == 510 }
        // Editing the amount leaves the log's timestamp as it was.
        assertEquals(water.timestamp, logsOn(d).single().timestamp)

        click(text(fmt.volume(510)))
        click(text(s(R.string.action_delete)))
        // Deleting the only log empties the day and shows the empty text.
        waitFor { logsOn(d).isEmpty() }
        text(s(R.string.hist_logs_empty))
        click(text(s(R.string.action_undo)))
        waitFor { logsOn(d).size == 1 }
        // Undo brings back the log with its edited 510 ml.
        text(s(R.string.hist_of_goal, fmt.volume(510), fmt.volume(2000)))
    }

    @Test
    fun stats_weekShowsBarsSharesInsightsStreaks_andStepsToAnEmptyWeek() {
        val water = drink("water")
        val tea = drink("tea")
        // The week starts on the formatter's first weekday; previousOrSame keeps today when today
        // is that weekday.
        val weekStart = today().with(TemporalAdjusters.previousOrSame(fmt.weekStart))
        log(weekStart, water, 2000)
        // If today is the week's start, both logs land on one day, and the week's total is still
        // 2500 ml.
        log(today(), tea, 500, LocalTime.of(8, 0))
        // Eight days before weekStart lies one day outside the previous week (weekStart - 7 to
        // weekStart - 1), so that week is empty while a log still exists.
        log(weekStart.minusDays(8), water, 300)
        start()
        click(text(s(R.string.nav_stats)))
        text(s(R.string.stats_period_this_week))
        val range = s(R.string.stats_range, fmt.dayMonth(weekStart), fmt.dayMonth(weekStart.plusDays(6)))
        text(range)
        // The chart description carries the range and the week's total, 2000 + 500 = 2500 ml.
        desc(s(R.string.stats_chart_desc_period, range, fmt.volume(2500)))
        text(s(R.string.stats_share_title))
        // Shares of the week: 2000 / 2500 = 0.8 for water and 500 / 2500 = 0.2 for tea.
        text(s(R.string.stats_share_value, fmt.volume(2000), fmt.percent(0.8f)))
        text(s(R.string.stats_share_value, fmt.volume(500), fmt.percent(0.2f)))
        text(name(tea))
        text(s(R.string.stats_insights_title))
        text(s(R.string.stats_streak_longest))
        text(s(R.string.stats_total))
        text(fmt.volume(2500))

        click(desc(s(R.string.stats_prev_period)))
        // The previous week has no logs, so the past-period empty body and a way back to today are
        // shown.
        text(s(R.string.stats_empty_body_past))
        text(s(R.string.stats_back_to_today))
        click(desc(s(R.string.stats_next_period)))
        text(s(R.string.stats_period_this_week))
        text(s(R.string.stats_share_title))
    }

    @Test
    fun stats_withoutAnyLog_showsEmptyState_andDayTabShowsToday() {
        // No log exists at all, so the week view and the day view both show empty states.
        start()
        click(text(s(R.string.nav_stats)))
        text(s(R.string.stats_empty_title))
        click(text(s(R.string.stats_tab_day)))
        text(s(R.string.stats_period_today))
        text(s(R.string.stats_empty_body))
    }

    @Test
    fun dayDetail_refusesLogsOnAFutureDay_butTakesThemOnAPastOne() {
        val water = drink("water")
        val tomorrow = today().plusDays(1)
        // The view model is used directly, bypassing the UI; a log on tomorrow must not be stored.
        DayDetailViewModel(c, tomorrow).add(water.id, 250, null, LocalTime.NOON)
        val past = today().minusDays(3)
        DayDetailViewModel(c, past).add(water.id, 250, null, null)
        // The test polls rather than assume add has stored the log when it returns.
        waitFor { logsOn(past).size == 1 }
        // This is checked only after the past log has appeared, so the earlier add for tomorrow
        // has had time to run.
        assertEquals(emptyList<DrinkLog>(), logsOn(tomorrow))
        // With a null time, the log on a past day is stored at noon.
        assertEquals(LocalTime.NOON, runBlocking { c.logRepository.clock() }.localTime(logsOn(past).single().timestamp))
    }
}
