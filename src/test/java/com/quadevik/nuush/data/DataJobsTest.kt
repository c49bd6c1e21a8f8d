/*
 * Runs the app's data jobs end to end through the container that NuushApp provides. The jobs
 * covered are logging with edits and undo, per-day goals and boosts, day summaries relative to a
 * configurable day start, challenge evaluation and achievements, statistics over a period, and
 * backup export, import and CSV. Each test first writes settings and logs through the
 * repositories. It then checks the results through summaries, services or exporters. The log
 * helper turns a logical date and a wall time into a timestamp using the log repository's own
 * clock, so placing logs follows the same day-start rule the summaries use.
 */
package com.quadevik.nuush.data

import android.content.res.Configuration
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.backup.BackupError
import com.quadevik.nuush.backup.BackupException
import com.quadevik.nuush.backup.BackupExporter
import com.quadevik.nuush.backup.BackupImporter
import com.quadevik.nuush.backup.CsvExporter
import com.quadevik.nuush.data.model.ChallengeRun
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.data.model.RunStatus
import com.quadevik.nuush.domain.stats.Metric
import com.quadevik.nuush.domain.stats.StatsCalculator
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

/** The data jobs, each run through the real AppContainer on data made with the app's repositories. */
@RunWith(AndroidJUnit4::class)
class DataJobsTest {

    /**
     * Every test reads and writes through this one container, built from the test application
     * context.
     */
    private val c: AppContainer = NuushApp.container(ApplicationProvider.getApplicationContext())

    /**
     * Looks up the id of the drink preset keyed "water"; the !! makes a test throw at once if that
     * preset is missing.
     */
    private suspend fun water(): Long = c.drinkRepository.getByPresetKey("water")!!.id

    /** Adds [ml] of [drinkId] on logical day [date] at [time], then waits for the change listeners. */
    private suspend fun log(date: LocalDate, time: LocalTime, ml: Int, drinkId: Long? = null) =
        c.logRepository.addLog(drinkId ?: water(), ml, null, c.logRepository.clock().timestampFor(date, time))

    /**
     * Asks for a one-day range; single() also checks that exactly one summary comes back for it.
     */
    private suspend fun hydrationOn(date: LocalDate) =
        c.logRepository.getDaySummaries(date, date).single().hydrationMl

    @Test
    fun logEditDeleteUndo_countsHydrationFactor() = runBlocking {
        // At 80% hydration and 10 mg caffeine per 100 ml, a 250 ml log yields 200 ml of hydration
        // and 25 mg of caffeine.
        val ayran = c.drinkRepository.upsert(Drink(name = "Ayran", hydrationPct = 80, caffeinePer100ml = 10.0))
        val today = c.logRepository.clock().today()

        val added = c.logRepository.addLog(ayran, 250)
        assertEquals(200, added.hydrationMl)
        assertEquals(25.0, added.caffeineMg, 1e-9)
        assertEquals(listOf(added), c.logRepository.observeDay(today).first())

        // Editing the volume recomputes hydration: 500 × 0.8 = 400.
        c.logRepository.updateLog(added.copy(volumeMl = 500))
        assertEquals(400, hydrationOn(today))

        // deleteLog returns the removed row, which restoreLog needs below; deleting the same id a
        // second time returns null.
        val deleted = c.logRepository.deleteLog(added.id)!!
        assertEquals(0, hydrationOn(today))
        assertNull(c.logRepository.deleteLog(added.id))
        // The restored log keeps its original id, so lastLog finds it and the day's total goes
        // back to 400.
        c.logRepository.restoreLog(deleted)
        assertEquals(added.id, c.logRepository.lastLog()!!.id)
        assertEquals(400, hydrationOn(today))

        // With the factor off, a new 100 ml ayran log counts in full. The day reaches 400 + 100 =
        // 500, which shows the older log keeps the hydration it stored when it was added.
        c.settingsRepository.update { it.copy(useHydrationFactor = false) }
        assertEquals(100, c.logRepository.addLog(ayran, 100).hydrationMl)
        assertEquals(500, hydrationOn(today))
    }

    @Test
    fun boostsAndMidDayGoalChange_applyToTheirDay() = runBlocking {
        c.settingsRepository.update { it.copy(goalMl = 2000) }
        val today = c.logRepository.clock().today()
        val yesterday = today.minusDays(1)

        c.logRepository.setBoosts(today, hot = true, workout = false)
        c.logRepository.setBoosts(yesterday, hot = true, workout = true)
        // Today has only the hot boost, which lifts the 2000 ml goal to 2500.
        assertEquals(2500, c.logRepository.observeDayGoal(today).first().effectiveGoalMl)

        c.settingsRepository.update { it.copy(goalMl = 3000) }
        // applyGoalToToday changes only today's base goal and keeps its boosts. Yesterday's
        // summary goal is 2000 plus hot and workout, which gives 3000, so the workout boost is
        // also worth 500 here. Today's is 3000 + 500 = 3500.
        c.logRepository.applyGoalToToday(3000)
        val goal = c.logRepository.dayGoal(today)
        assertEquals(3000, goal.goalMl)
        assertTrue(goal.hotBoost)
        val summaries = c.logRepository.getDaySummaries(yesterday, today)
        assertEquals(listOf(3000, 3500), summaries.map { it.goalMl })
    }

    @Test
    fun daySummaries_followTheDayStartMinute() = runBlocking {
        // With the day starting at 06:00, 07:00 is logical minute 420. 05:30 belongs to day d but
        // lies on the next calendar date, so its minute is 330 + 1440 = 1770.
        c.settingsRepository.update { it.copy(dayStartMinute = 6 * 60, goalMl = 1000) }
        val d = c.logRepository.clock().today().minusDays(3)
        log(d, LocalTime.of(7, 0), 300)
        log(d, LocalTime.of(5, 30), 200) // 05:30 of the next calendar date, still day d
        log(d.plusDays(1), LocalTime.of(6, 0), 100)

        // The range yields one summary per date, including d + 2, which has no logs and sums to 0.
        val summaries = c.logRepository.getDaySummaries(d, d.plusDays(2))
        assertEquals(listOf(d, d.plusDays(1), d.plusDays(2)), summaries.map { it.date })
        assertEquals(listOf(500, 100, 0), summaries.map { it.volumeMl })
        assertEquals(listOf(420, 330 + 1440), summaries[0].logs.map { it.logicalMinute })
        assertTrue(summaries[0].logs.all { it.isWater })
        assertEquals(summaries, c.logRepository.observeDaySummaries(d, d.plusDays(2)).first())
        assertEquals(d, c.logRepository.firstLogDate())
    }

    @Test
    fun challengeRuns_evaluateAcrossDays_abandon_andEarnAchievements() = runBlocking {
        c.settingsRepository.update { it.copy(goalMl = 1000) }
        val today = c.logRepository.clock().today()
        val day = { n: Int -> today.minusDays(n.toLong()) }
        // Goal met on days -6, -5, -4, -2 and -1; day -3 has no log.
        for (n in listOf(6, 5, 4, 2, 1)) log(day(n), LocalTime.NOON, 1000)
        // Waits for the log change listeners, so their work is finished before the runs are
        // created and evaluated.
        c.logChangeListeners.flush()

        val start = day(6).toEpochDay()
        val ids = listOf("starter_3", "week_warrior", "habit_21", "five_of_seven", "ocean_50")
            .associateWith { c.challengeRepository.upsertRun(ChallengeRun(challengeKey = it, startDay = start)) }
        // Each run starts on day −6 and is evaluated through yesterday. starter_3 completes on day
        // −4, its third goal day in a row. week_warrior fails on day −3, the first miss. habit_21
        // spends one grace day on day −3 and has five goal days. five_of_seven completes on day
        // −1, its fifth goal day. ocean_50 adds 5 × 1000 = 5000 ml.
        c.challengeService.evaluate()
        val runs = c.challengeRepository.getRuns().associateBy { it.challengeKey }

        assertEquals(RunStatus.COMPLETED, runs.getValue("starter_3").status)
        assertEquals(day(4).toEpochDay(), runs.getValue("starter_3").endedDay)
        assertEquals(RunStatus.FAILED, runs.getValue("week_warrior").status)
        assertEquals(day(3).toEpochDay(), runs.getValue("week_warrior").endedDay)
        runs.getValue("habit_21").let {
            assertEquals(RunStatus.ACTIVE, it.status)
            assertEquals(5, it.progress)
            assertEquals(1, it.graceUsed)
            assertEquals(day(1).toEpochDay(), it.lastEvaluatedDay)
        }
        assertEquals(RunStatus.COMPLETED, runs.getValue("five_of_seven").status)
        assertEquals(day(1).toEpochDay(), runs.getValue("five_of_seven").endedDay)
        assertEquals(5000, runs.getValue("ocean_50").progress)

        // Only the completed runs earn their own achievement, along with first_sip and first_goal.
        // The starter_3 achievement records the id of the run that earned it.
        val earned = c.challengeRepository.getAchievements()
        assertEquals(
            setOf("starter_3", "five_of_seven", "first_sip", "first_goal"),
            earned.map { it.key }.toSet(),
        )
        assertEquals(ids["starter_3"], earned.single { it.key == "starter_3" }.runId)
        // A second evaluation changes nothing and earns nothing again.
        assertEquals(emptyList<Any>(), c.challengeService.evaluate())

        // Starting a challenge key a second time returns the existing run's id instead of making a
        // new run. An unknown key returns null.
        val runId = c.challengeService.start("water_first")!!
        assertEquals(runId, c.challengeService.start("water_first"))
        assertNull(c.challengeService.start("no_such_challenge"))
        c.challengeService.abandon(runId)
        val abandoned = c.challengeRepository.getRuns().single { it.id == runId }
        assertEquals(RunStatus.ABANDONED, abandoned.status)
        // Abandoning a run ends it on the current logical day.
        assertEquals(today.toEpochDay(), abandoned.endedDay)
    }

    @Test
    fun statsCalculator_overAPeriodOfSummaries() = runBlocking {
        // With the day starting at 04:00, hourly index 0 is hour 4. The two logs at 08:10 and
        // 08:50 fall in index 4 and total 600 + 500 = 1100. The 02:00 log on the next date falls
        // 22 hours after 04:00, in index 22.
        c.settingsRepository.update { it.copy(goalMl = 1000, dayStartMinute = 240) }
        val coffee = c.drinkRepository.getByPresetKey("coffee")!!.id
        val today = c.logRepository.clock().today()
        val from = today.minusDays(3)
        log(from, LocalTime.of(8, 10), 600)
        log(from, LocalTime.of(8, 50), 500, coffee)
        log(from.plusDays(1), LocalTime.of(2, 0), 1200) // after midnight: last hours of that day
        log(from.plusDays(2), LocalTime.of(9, 0), 300)
        val summaries = c.logRepository.getDaySummaries(from, today)

        val hourly = StatsCalculator.hourly(summaries[0], 240)
        assertEquals(24, hourly.size)
        assertEquals(4, hourly[0].hour)
        assertEquals(1100, hourly[4].totalMl)
        assertEquals(1200, StatsCalculator.hourly(summaries[1], 240)[22].totalMl)

        val daily = StatsCalculator.daily(summaries, today)
        assertEquals(listOf(1100, 1200, 300, 0), daily.map { it.totalMl })

        // Water totals 600 + 1200 + 300 = 2100 of the 2600 ml logged, and coffee has the other
        // 500.
        val shares = StatsCalculator.shares(summaries)
        assertEquals(listOf(water(), coffee), shares.map { it.drinkId })
        assertEquals(2100f / 2600f, shares[0].fraction, 1e-6f)

        // Averaging 2600 ml over the 3 counted days gives 866.7, which rounds to 867. Two days
        // reach 1000 ml, and the 1200 ml day is the best. Hour 2's 1200 ml beats hour 8's 1100 ml
        // even though hour 8 holds two logs. The 500 ml of coffee brings 200 mg of caffeine.
        val insights = StatsCalculator.insights(summaries, today, Metric.HYDRATION)
        assertEquals(3, insights.daysCounted) // today's unmet goal leaves it out of the counts
        assertEquals(2, insights.goalHitDays)
        assertEquals(2600, insights.totalHydrationMl)
        assertEquals(867, insights.dailyAverageMl)
        assertEquals(from.plusDays(1), insights.bestDay)
        assertEquals(2, insights.mostActiveHour) // 02:00 of the next date, by clock hour
        assertEquals(4, insights.logCount)
        assertEquals(200.0, insights.totalCaffeineMg, 1e-9)

        // The current streak is 0 because the most recent past day has only 300 ml. The longest
        // streak is the two goal days at the start.
        val streaks = StatsCalculator.streaks(summaries, today)
        assertEquals(0, streaks.current)
        assertEquals(2, streaks.longest)
    }

    @Test
    fun backup_exportReadPreviewMergeReplace_andCsv() = runBlocking {
        val today = c.logRepository.clock().today()
        val tea = c.drinkRepository.getByPresetKey("tea")!!.id
        val mate = c.drinkRepository.upsert(Drink(name = "Mate"))
        log(today.minusDays(2), LocalTime.of(10, 0), 250)
        log(today.minusDays(2), LocalTime.of(11, 0), 300, mate)
        val last = log(today.minusDays(1), LocalTime.of(9, 0), 200, tea)

        // The export is JSON that carries an app tag and a schema number, and read checks both
        // below.
        val json = ByteArrayOutputStream().also { BackupExporter(c).export(it) }.toByteArray()
        JSONObject(String(json)).let {
            assertEquals("nuush", it.getString("app"))
            assertEquals(1, it.getInt("schema"))
        }
        // preview counts the backup's content without writing: 3 logs over 2 days, with the tea
        // log as the latest.
        val importer = BackupImporter(c)
        val data = importer.read(ByteArrayInputStream(json))
        val preview = importer.preview(data)
        assertEquals(3, preview.logs)
        assertEquals(2, preview.days)
        assertEquals(last.timestamp, preview.lastLogAt)
        assertEquals(c.drinkRepository.getAll().size, preview.drinks)

        // Merge after local changes: the deleted log comes back, nothing else is duplicated.
        c.logRepository.deleteLog(last.id)
        // This drink differs from "Mate" only in case and surrounding spaces, so the merge matches
        // it and adds no drink.
        c.drinkRepository.upsert(Drink(name = "  mate "))
        log(today, LocalTime.of(12, 0), 400)
        // Only the deleted tea log is missing locally, so merge adds 1 log. The total becomes the
        // 2 kept logs, plus today's 400 ml log, plus the restored one, which is 4.
        val merged = importer.merge(data)
        assertEquals(1, merged.logsAdded)
        assertEquals(0, merged.drinksAdded)
        assertEquals(0, merged.cupsAdded)
        assertEquals(4, c.logRepository.getAllLogs().size)

        // replace leaves exactly the backup's logs, drops today's local log, and leaves onboarding
        // marked as done.
        importer.replace(data)
        assertEquals(data.logs, c.logRepository.getAllLogs())
        assertTrue(c.settingsRepository.current().onboardingDone)

        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The CSV is built with an English configuration, so drink names come out as "Water" and
        // "Tea" whatever the device locale is.
        val en = app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale.ENGLISH) })
        val csv = String(ByteArrayOutputStream().also { CsvExporter(c).export(it, en) }.toByteArray())
        // The file starts with a UTF-8 byte order mark and separates rows with CRLF, so both are
        // removed before the lines are compared. Tea's 200 ml carries 40 mg of caffeine.
        val lines = csv.removePrefix("\uFEFF").split("\r\n")
        assertTrue(csv.startsWith("\uFEFF"))
        assertEquals("date_gregorian,date_jalali,time,drink,volume_ml,hydration_ml,caffeine_mg,cup", lines[0])
        assertTrue(lines[1], lines[1].contains(",10:00,Water,250,250,0,"))
        assertTrue(lines[2], lines[2].contains(",Mate,300,"))
        assertTrue(lines[3], lines[3].contains(",Tea,200,200,40,"))

        for ((text, error) in listOf(
            """{"app":"other","schema":1}""" to BackupError.NOT_NUUSH,
            """{"app":"nuush","schema":2}""" to BackupError.NEWER_VERSION,
            "not json" to BackupError.CORRUPT,
        )) {
            // fail throws an AssertionError, which this catch does not take, so a read that
            // succeeds still fails the test.
            try {
                importer.read(ByteArrayInputStream(text.toByteArray()))
                fail(text)
            } catch (e: BackupException) {
                assertEquals(error, e.error)
            }
        }
    }
}
