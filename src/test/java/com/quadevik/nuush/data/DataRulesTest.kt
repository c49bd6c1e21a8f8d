/*
 * Tests the pure rules under the data jobs on fixed dates and fixed zones, so results do not
 * depend on the real clock. DayClock is checked for its logical-day boundaries, including a
 * daylight-saving change. GoalCalculator is checked for its step breakdown, rounding and bounds.
 * ChallengeEngine is checked for streak grace, resumed runs and early failure of window and
 * cumulative rules. BackupMerge is checked for drink matching and the keys it deduplicates with.
 * The day and def helpers build minimal summaries and definitions for the engine.
 */
package com.quadevik.nuush.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.core.time.DayClock
import com.quadevik.nuush.domain.DaySummary
import com.quadevik.nuush.domain.LogPoint
import com.quadevik.nuush.domain.backup.BackupMerge
import com.quadevik.nuush.domain.backup.MatchCandidate
import com.quadevik.nuush.domain.challenge.ChallengeDefinition
import com.quadevik.nuush.domain.challenge.ChallengeEngine
import com.quadevik.nuush.domain.challenge.ChallengeRule
import com.quadevik.nuush.domain.challenge.DayPredicate
import com.quadevik.nuush.domain.challenge.RunOutcome
import com.quadevik.nuush.domain.challenge.RunState
import com.quadevik.nuush.domain.goal.ActivityLevel
import com.quadevik.nuush.domain.goal.AgeRange
import com.quadevik.nuush.domain.goal.Climate
import com.quadevik.nuush.domain.goal.GoalCalculator
import com.quadevik.nuush.domain.goal.GoalStep.Kind
import com.quadevik.nuush.domain.goal.PregnancyStatus
import com.quadevik.nuush.domain.goal.Profile
import com.quadevik.nuush.domain.goal.Sex
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the data jobs rest on: DayClock, GoalCalculator, ChallengeEngine grace and BackupMerge matching. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {

    private val march10: LocalDate = LocalDate.of(2026, 3, 10)

    /**
     * Turns a UTC wall time into epoch millis, to match the clocks built with ZoneOffset.UTC.
     */
    private fun utc(y: Int, mo: Int, d: Int, h: Int, mi: Int) =
        LocalDateTime.of(y, mo, d, h, mi).toInstant(ZoneOffset.UTC).toEpochMilli()

    @Test
    fun dayClock_boundariesAtTheDayStart() {
        // The day starts at minute 240, 04:00. So 03:59 still belongs to the previous date, and a
        // range ends one millisecond before the next day's start.
        val clock = DayClock(240, ZoneOffset.UTC)
        assertEquals(march10.minusDays(1), clock.logicalDate(utc(2026, 3, 10, 3, 59)))
        assertEquals(march10, clock.logicalDate(utc(2026, 3, 10, 4, 0)))
        assertEquals(utc(2026, 3, 10, 4, 0), clock.startOf(march10))
        assertEquals(utc(2026, 3, 11, 4, 0) - 1, clock.rangeOf(march10, march10).last)
        // Logical minutes count from the date's midnight: 02:00 on the next date is 1440 + 120 =
        // 1560, and 05:00 is 300.
        assertEquals(1560, clock.logicalMinute(utc(2026, 3, 11, 2, 0)))
        assertEquals(300, clock.logicalMinute(utc(2026, 3, 10, 5, 0)))
        // timestampFor puts 02:00 on the next calendar date because it comes before the day start;
        // 04:00 stays on the same date.
        assertEquals(utc(2026, 3, 11, 2, 0), clock.timestampFor(march10, java.time.LocalTime.of(2, 0)))
        assertEquals(utc(2026, 3, 10, 4, 0), clock.timestampFor(march10, java.time.LocalTime.of(4, 0)))
        assertEquals(march10, DayClock(0, ZoneOffset.UTC).logicalDate(utc(2026, 3, 10, 0, 0)))
        // A start minute of 1440 makes the constructor throw. This call passes no zone.
        assertTrue(runCatching { DayClock(1440) }.isFailure)

        // On a spring-forward day the logical day still starts at 04:00 local time, so 04:30 is
        // inside that day's range, the same day logicalDate gives it.
        val berlin = ZoneId.of("Europe/Berlin")
        val dst = DayClock(240, berlin)
        val day = LocalDate.of(2026, 3, 29)
        val t = LocalDateTime.of(2026, 3, 29, 4, 30).atZone(berlin).toInstant().toEpochMilli()
        assertEquals(day, dst.logicalDate(t))
        assertTrue(t in dst.rangeOf(day, day))
        // Clocks jump forward overnight, so the logical day that began at 04:00 the morning before
        // lasts only 23 hours.
        assertEquals(23 * 3_600_000L, dst.startOf(day) - dst.startOf(day.minusDays(1)))
    }

    @Test
    fun goalCalculator_baselineAdjustmentsRoundingAndBounds() {
        // Besides the goal and the step kinds, every profile must have step deltas that add up to
        // the goal exactly.
        fun check(p: Profile, goal: Int, kinds: List<Kind>) {
            val r = GoalCalculator.calculate(p)
            assertEquals(goal, r.goalMl)
            assertEquals(kinds, r.steps.map { it.kind })
            assertEquals(r.goalMl, r.steps.sumOf { it.deltaMl })
        }
        check(Profile(weightKg = 70), 2550, listOf(Kind.BASE_WEIGHT, Kind.ACTIVITY, Kind.ROUNDING))
        check(
            Profile(60, Sex.FEMALE, AgeRange.SENIOR_65_PLUS, ActivityLevel.ATHLETE, Climate.VERY_HOT, PregnancyStatus.BREASTFEEDING),
            4250,
            listOf(Kind.BASE_WEIGHT, Kind.SENIOR, Kind.ACTIVITY, Kind.CLIMATE, Kind.BREASTFEEDING, Kind.ROUNDING),
        )
        // Males and minors get no life-stage step; minors ignore weight.
        check(Profile(80, Sex.MALE, activity = ActivityLevel.SEDENTARY, pregnancy = PregnancyStatus.PREGNANT), 2650, listOf(Kind.BASE_WEIGHT, Kind.ROUNDING))
        // A minor gets only the child base. Weight and pregnancy are ignored, and no rounding step
        // appears when the result needs none.
        check(Profile(90, Sex.FEMALE, AgeRange.TEEN_14_17, ActivityLevel.SEDENTARY, pregnancy = PregnancyStatus.PREGNANT), 1600, listOf(Kind.BASE_CHILD))
        check(Profile(null, Sex.MALE, AgeRange.UNDER_14, ActivityLevel.SEDENTARY), 1700, listOf(Kind.BASE_CHILD, Kind.ROUNDING))
        // Out-of-range weight falls back to the reference; floor and ceiling clamp.
        check(Profile(300, Sex.FEMALE, activity = ActivityLevel.SEDENTARY), 1600, listOf(Kind.BASE_REFERENCE))
        check(Profile(30, activity = ActivityLevel.SEDENTARY), 1200, listOf(Kind.BASE_WEIGHT, Kind.ROUNDING))
        check(Profile(250, activity = ActivityLevel.ATHLETE, climate = Climate.VERY_HOT), 5000, listOf(Kind.BASE_WEIGHT, Kind.ACTIVITY, Kind.CLIMATE, Kind.ROUNDING))
        // Rounding goes to the nearest 50, and halfway rounds up: 2425 → 2450 and 2424 → 2400.
        assertEquals(2450, GoalCalculator.roundTo50(2425))
        assertEquals(2400, GoalCalculator.roundTo50(2424))
    }

    /**
     * Builds a day with a 1000 ml goal. Zero ml gives no logs at all, and any other amount gives
     * one log of that size.
     */
    private fun day(epochDay: Long, ml: Int) = DaySummary(
        LocalDate.ofEpochDay(epochDay), 1000,
        if (ml == 0) emptyList() else listOf(LogPoint(600, 1, ml, ml, 0.0, false, true)),
    )

    /**
     * Only the rule varies between tests; the other definition fields are fixed.
     */
    private fun def(rule: ChallengeRule) = ChallengeDefinition("t", rule, "bolt", 0)

    @Test
    fun challengeEngine_streakGraceAccumulates_andRunsResume() {
        val streak = def(ChallengeRule.Streak(DayPredicate.GoalMet, 3, graceDays = 2))
        val start = 100L
        // Day 101 has no summary at all and counts as a miss, like day 102's short day.
        val days = listOf(day(100, 1000), day(102, 400), day(103, 1000), day(105, 1000))
        // Evaluation stops before "today" (104), so it covers days 100 to 103. Days 100 and 103
        // pass, and days 101 and 102 each use a grace day. The planned length becomes 3 + 2 = 5.
        val s = ChallengeEngine.evaluate(RunState(start), streak, days, LocalDate.ofEpochDay(104))
        assertEquals(RunState(start, RunOutcome.ACTIVE, 2, 2, lastEvaluatedDay = 103), s)
        assertEquals(5, ChallengeEngine.plannedDays(s, streak))
        assertEquals(0, ChallengeEngine.graceLeft(s, streak))
        // Re-running up to the same today is a no-op; the next miss, with no grace left, fails.
        assertEquals(s, ChallengeEngine.evaluate(s, streak, days, LocalDate.ofEpochDay(104)))
        // Day 104 has no summary and no grace is left, so the run fails there and never reaches
        // day 105.
        val failed = ChallengeEngine.evaluate(s, streak, days, LocalDate.ofEpochDay(106))
        assertEquals(RunOutcome.FAILED, failed.status)
        assertEquals(104L, failed.endedDay)

        // With grace, the third passing day completes the run despite misses in between.
        val done = ChallengeEngine.evaluate(
            RunState(start), streak, listOf(day(100, 1000), day(101, 1000), day(103, 1000)), LocalDate.ofEpochDay(110),
        )
        // Days 100 and 101 pass, day 102 uses one grace day, and day 103 is the third pass, which
        // completes the run.
        assertEquals(RunOutcome.COMPLETED, done.status)
        assertEquals(103L, done.endedDay)
        assertEquals(1, done.graceUsed)

        // Window fails as soon as the target is out of reach; cumulative fails on its last day.
        val window = ChallengeEngine.evaluate(
            RunState(start), def(ChallengeRule.Window(DayPredicate.GoalMet, 5, 7)), listOf(day(100, 1000)), LocalDate.ofEpochDay(110),
        )
        // Five of seven days from day 100: after the misses on days 101 to 103, 1 pass plus the 3
        // days left makes at most 4, so the run fails on day 103.
        assertEquals(RunState(start, RunOutcome.FAILED, 1, 0, 103, 103), window)
        val cumulative = ChallengeEngine.evaluate(
            RunState(start), def(ChallengeRule.Cumulative(3000, 3)), listOf(day(100, 1000), day(102, 1500)), LocalDate.ofEpochDay(110),
        )
        // 1000 + 1500 = 2500 ml by day 102, the last of the 3 days, falls short of 3000, so the
        // run fails there.
        assertEquals(RunState(start, RunOutcome.FAILED, 2500, 0, 102, 102), cumulative)
    }

    @Test
    fun backupMerge_matchingRules() {
        val existing = listOf(
            MatchCandidate(1, null, "Tea"),
            MatchCandidate(2, "tea", null),
            MatchCandidate(3, null, "Green Tea"),
            MatchCandidate(4, null, " "),
        )
        // The preset key wins over an earlier name match; a blank key falls back to the name.
        assertEquals(2L, BackupMerge.findMatch(MatchCandidate(9, "tea", "Tea"), existing))
        // Name matching ignores case and collapses whitespace, tabs included, so "  green\tTEA "
        // finds "Green Tea". The blank preset key is ignored.
        assertEquals(3L, BackupMerge.findMatch(MatchCandidate(9, "", "  green\tTEA "), existing))
        // An unknown preset key falls back to the name, so "TEA" matches id 1.
        assertEquals(1L, BackupMerge.findMatch(MatchCandidate(9, "coffee", "TEA"), existing))
        // A blank name matches nothing, not even the existing blank name on id 4.
        assertNull(BackupMerge.findMatch(MatchCandidate(9, null, "  "), existing))
        assertNull(BackupMerge.findMatch(MatchCandidate(9, null, "Mate"), existing))

        assertEquals(BackupMerge.logKey(1000, 250, 1), BackupMerge.logKey(1000, 250, 1))
        assertFalse(BackupMerge.logKey(1000, 250, 1) == BackupMerge.logKey(1000, 250, 2))
        val runs = setOf(BackupMerge.runKey("starter_3", 100))
        // A run whose key and start day are already present is skipped. With the flag true, a key
        // in the last set is skipped at any start day. Any other run is kept.
        assertTrue(BackupMerge.skipRun("starter_3", 100, false, runs, emptySet()))
        assertTrue(BackupMerge.skipRun("habit_21", 90, true, runs, setOf("habit_21")))
        assertFalse(BackupMerge.skipRun("starter_3", 101, true, runs, setOf("habit_21")))
        // With false as the third argument, the run id is ignored, so one-off achievements such as
        // first_sip are deduplicated across runs. By default, each run's achievement stays
        // distinct.
        assertEquals(BackupMerge.achievementKey("first_sip", 1, false), BackupMerge.achievementKey("first_sip", 2, false))
        assertFalse(BackupMerge.achievementKey("starter_3", 1) == BackupMerge.achievementKey("starter_3", 2))
        // Message keys ignore case and outer spaces and collapse inner runs of spaces. A null
        // message has no key.
        assertEquals(BackupMerge.messageKey("Drink  up!"), BackupMerge.messageKey(" drink up! "))
        assertNull(BackupMerge.messageKey(null))
    }
}
