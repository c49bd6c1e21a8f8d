package com.quadevik.nuush.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.domain.reminder.ReminderPlanner
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Arms one inexact alarm for the next reminder slot ([ReminderPlanner.nextFireTime]) and publishes
 * its time in [nextReminderAt]. The constructor only keeps [container]; its repositories are read
 * when [reschedule] runs.
 */
class ReminderScheduler(context: Context, private val container: AppContainer) {

    private val appContext: Context = context.applicationContext
    private val mutex = Mutex()
    private val next = MutableStateFlow<Long?>(null)

    /** A snoozed reminder's time; kept until it has passed so a reschedule does not drop it. */
    private var snoozedUntil: Long = 0

    /** When the armed reminder fires, or null when none is armed. */
    val nextReminderAt: StateFlow<Long?> = next.asStateFlow()

    /** Recomputes the next slot from the current settings and arms it, or cancels the alarm. */
    suspend fun reschedule() = mutex.withLock {
        val now = System.currentTimeMillis()
        val s = container.settingsRepository.current()
        val planned = ReminderPlanner.nextFireTime(now, s.reminders, s.wakeMinute, s.sleepMinute, ZoneId.systemDefault())
        // A pending snooze that comes before the next slot wins; otherwise (or with reminders off)
        // it is dropped.
        if (planned == null || snoozedUntil <= now || snoozedUntil >= planned) snoozedUntil = 0
        arm(if (snoozedUntil > 0) snoozedUntil else planned)
    }

    /** Re-arms the reminder [SNOOZE_MINUTES] from now. */
    suspend fun snooze() = mutex.withLock {
        snoozedUntil = System.currentTimeMillis() + SNOOZE_MINUTES * 60_000L
        arm(snoozedUntil)
    }

    private fun arm(at: Long?) {
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(
            appContext,
            REQUEST_CODE,
            Intent(appContext, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_FIRE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        if (at == null) {
            alarmManager.cancel(pi)
        } else {
            // Inexact: the app holds no exact-alarm permission.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
        next.value = at
    }

    companion object {
        const val SNOOZE_MINUTES = 15
        private const val REQUEST_CODE = 4100

        /** Re-arms the next reminder through the container's scheduler. */
        suspend fun schedule(context: Context, container: AppContainer) {
            container.reminderScheduler.reschedule()
        }
    }
}
