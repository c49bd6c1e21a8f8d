/*
 * Tests the reminder alarm and notification path through the real receivers, using Robolectric's
 * AlarmManager and NotificationManager shadows. Every settings change goes through update, which
 * also reschedules, so the armed alarm can be compared with ReminderPlanner.nextFireTime for the
 * same settings. fireAlarm delivers the armed alarm as the system would and waits for a new one.
 * Notifications are read back from the shadow by REMINDER_ID, and their text, title and actions
 * are checked. Teardown joins every coroutine still running in the app scope before the next test
 * starts.
 */
package com.quadevik.nuush.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevik.nuush.NuushApp
import com.quadevik.nuush.core.text.AppLanguage
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.MessageCategory
import com.quadevik.nuush.domain.reminder.ReminderPlanner
import com.quadevik.nuush.feature.reminders.ReminderMessageTexts
import java.time.ZoneId
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPendingIntent
import org.robolectric.annotation.Config

/** Alarm, notification and action jobs, run through the real receivers and Robolectric's shadows. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "en")
class ReminderBackgroundTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * These are getters, so each use reads the current app's container and shadows.
     */
    private val c get() = NuushApp.container(app)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * An English formatter, used to build the expected volume texts.
     */
    private val en = NuushFormatter(AppLanguage.EN)

    @Before
    fun setUp() {
        // Robolectric keeps PendingIntents process-wide: one made by an earlier test's late background work would
        // carry that test's app as its context.
        ShadowPendingIntent.reset()
        // Granted first, since a blocked app would post nothing, as the blocked-notifications test
        // shows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Every slot of the day, so an alarm is always armed.
        update { it.copy(wakeMinute = 0, sleepMinute = 0, reminders = it.reminders.copy(enabled = true, intervalMinutes = 15)) }
    }

    /** Lets this test's background work end before the next test's app starts. */
    @After
    fun drain() = runBlocking {
        // Joining children can let them start new ones, so the loop repeats until the app scope
        // has no child left. ifEmpty then returns out of runBlocking.
        while (true) c.appScope.coroutineContext.job.children.toList().ifEmpty { return@runBlocking }.joinAll()
    }

    private fun update(t: (AppSettings) -> AppSettings) = runBlocking {
        c.settingsRepository.update(t)
        // Rescheduling right after writing settings means the armed alarm matches the new settings
        // before the caller goes on.
        c.reminderScheduler.reschedule()
    }

    private fun waitFor(check: () -> Boolean) {
        // Up to 800 rounds. Each one runs the work posted to the main looper, such as receiver
        // results, then sleeps 25 ms: about 20 s in all.
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /**
     * The fire time the scheduler's alarm must match, computed from now, the current reminder
     * settings, the wake and sleep minutes and the system zone.
     */
    private fun planned() = runBlocking { c.settingsRepository.current() }.let { s ->
        ReminderPlanner.nextFireTime(System.currentTimeMillis(), s.reminders, s.wakeMinute, s.sleepMinute, ZoneId.systemDefault())
    }

    /** Fires the armed alarm the way AlarmManager does, then waits until the receiver has re-armed. */
    private fun fireAlarm() {
        // !! fails at once if nothing is armed.
        val alarm = alarms.peekNextScheduledAlarm()!!
        alarms.fireAlarm(alarm)
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
    }

    private fun postReminder(): Notification {
        runBlocking { Notifications.showReminder(app, c) }
        // !! fails if nothing was posted under the reminder id.
        return notes.getNotification(Notifications.REMINDER_ID)!!
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun alarmFires_postsMessageFromEnabledCategories_andReArms() {
        // Only the FACT category is left enabled, so the posted text must come from it.
        update { it.copy(reminders = it.reminders.copy(categories = setOf(MessageCategory.FACT))) }
        assertEquals(planned(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        fireAlarm()
        waitFor { notes.size() == 1 }

        // Expected texts are resolved with the same ReminderMessageTexts the app uses.
        val facts = runBlocking { c.reminderMessageRepository.enabled(setOf(MessageCategory.FACT)) }
            .map { ReminderMessageTexts.text(app, it) }
        val n = notes.getNotification(Notifications.REMINDER_ID)
        assertTrue(n.text() in facts)
        val cup = runBlocking { Notifications.defaultCup(c, c.settingsRepository.current())!! }
        // Actions in order: add the default cup's volume, then snooze.
        assertEquals(listOf("Add ${en.volume(cup.volumeMl)}", "Later"), n.actions.map { it.title.toString() })
        // After firing, the next alarm is again the planner's next slot.
        assertEquals(planned(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun alarmFires_goalMetWithSkip_postsNothing_skipOff_posts() = runBlocking {
        val water = c.drinkRepository.getByPresetKey("water")!!.id
        // A log of exactly the goal amount marks today's goal as met.
        c.logRepository.addLog(water, c.settingsRepository.current().goalMl)
        c.logChangeListeners.flush()
        // Recent-drink skipping is off, so only the goal rule can hold the reminder back;
        // skipIfGoalReached keeps the default this test expects to be on.
        update { it.copy(reminders = it.reminders.copy(skipIfRecentMinutes = 0)) }
        fireAlarm()
        assertEquals(0, notes.size())
        // Even a skipped reminder re-arms the next slot.
        assertEquals(planned(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        update { it.copy(reminders = it.reminders.copy(skipIfGoalReached = false)) }
        fireAlarm()
        waitFor { notes.size() == 1 }
    }

    @Test
    fun alarmFires_recentDrinkSkips_noCategoriesFallsBack() = runBlocking {
        val water = c.drinkRepository.getByPresetKey("water")!!.id
        // 100 ml is far below the goal, so only the recent-drink rule, at the default this test
        // expects, can hold the alarm back.
        c.logRepository.addLog(water, 100)
        c.logChangeListeners.flush()
        fireAlarm()
        assertEquals(0, notes.size())

        // An empty category set is allowed, and the message then falls back to a fixed text.
        update { it.copy(reminders = it.reminders.copy(skipIfRecentMinutes = 0, categories = emptySet())) }
        fireAlarm()
        waitFor { notes.size() == 1 }
        assertEquals("Time for a glass of water 💧", notes.getNotification(Notifications.REMINDER_ID).text())
    }

    @Test
    fun quickAdd_logsDefaultCup_confirmsTotal() = runBlocking {
        val cup = Notifications.defaultCup(c, c.settingsRepository.current())!!
        // actions[0] is the add action; sending its intent acts like a tap.
        postReminder().actions[0].actionIntent.send()
        // The title check waits for the confirmation, which replaces the reminder under the same
        // id.
        waitFor { notes.getNotification(Notifications.REMINDER_ID)?.title()?.startsWith("Logged") == true }

        val log = c.logRepository.lastLog()!!
        assertEquals(cup.id, log.cupId)
        assertEquals(cup.volumeMl, log.volumeMl)
        val today = c.logRepository.clock().today()
        val total = c.logRepository.getDaySummaries(today, today).single().hydrationMl
        // The confirmation shows the day's total from the summaries against the goal.
        assertEquals("Today: ${en.volume(total)} of ${en.volume(c.settingsRepository.current().goalMl)}", notes.getNotification(Notifications.REMINDER_ID).text())
    }

    @Test
    fun snooze_cancelsAndReArmsLater() {
        // The only reminder day is three days away, so the snooze comes first.
        update { it.copy(reminders = it.reminders.copy(weekdays = setOf(java.time.LocalDate.now().plusDays(3).dayOfWeek))) }
        val before = System.currentTimeMillis()
        // actions[1] is the snooze action.
        postReminder().actions[1].actionIntent.send()
        // The receiver drops the notification before it re-arms, so wait for the snooze itself.
        val snoozeWindow = { (before + ReminderScheduler.SNOOZE_MINUTES * 60_000L)..(System.currentTimeMillis() + ReminderScheduler.SNOOZE_MINUTES * 60_000L) }
        // A null next time counts as 0, which lies outside the window.
        waitFor { notes.size() == 0 && (c.reminderScheduler.nextReminderAt.value ?: 0) in snoozeWindow() }
        val at = alarms.peekNextScheduledAlarm()!!.triggerAtTime
        // The scheduler publishes the same time it armed.
        assertEquals(c.reminderScheduler.nextReminderAt.value, at)

        // A later reschedule (e.g. after a log) keeps the snooze while it comes first.
        update { it }
        // A reschedule with unchanged settings keeps the armed time.
        assertEquals(at, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        update { it.copy(reminders = it.reminders.copy(enabled = false)) }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Turning reminders off cancels every alarm and clears the published next time.
        assertNull(c.reminderScheduler.nextReminderAt.value)
    }

    @Test
    fun blockedNotifications_postNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // canPost follows the notification permission.
        assertTrue(!Notifications.canPost(app))
        // Posting is refused rather than attempted.
        runBlocking { Notifications.showReminder(app, c) }
        assertEquals(0, notes.size())
    }

    @Test
    fun restart_startsApp_throughReminderReceiver() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        // Lists every receiver in this package that accepts BOOT_COMPLETED.
        val receivers = app.packageManager.queryBroadcastReceivers(boot, 0).map { it.activityInfo.name }
        // Exactly one receiver, ReminderReceiver, must handle the boot broadcast.
        assertEquals(listOf(ReminderReceiver::class.java.name), receivers)
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // The boot broadcast needs this permission requested in the manifest.
        assertTrue(Manifest.permission.RECEIVE_BOOT_COMPLETED in requested)
    }
}
