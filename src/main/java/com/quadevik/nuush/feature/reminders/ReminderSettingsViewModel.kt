/*
 * Exposes the reminder settings to the UI and applies edits to them. Each edit saves through the
 * settings repository and then calls the scheduler's reschedule in the same coroutine, so
 * rescheduling runs only after the save finishes.
 */
package com.quadevik.nuush.feature.reminders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.model.AppSettings
import com.quadevik.nuush.data.model.ReminderSettings
import com.quadevik.nuush.reminders.Notifications
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ReminderSettingsViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Holds null until the repository first emits, and keeps collecting upstream for 5 seconds
     * after the last subscriber leaves.
     */
    val settings = container.settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val nextReminderAt = container.reminderScheduler.nextReminderAt

    /**
     * Edits only the reminders part and leaves the rest of AppSettings unchanged.
     */
    fun update(transform: (ReminderSettings) -> ReminderSettings) {
        updateApp { it.copy(reminders = transform(it.reminders)) }
    }

    fun updateApp(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch {
            container.settingsRepository.update(transform)
            container.reminderScheduler.reschedule()
        }
    }

    // Disabling reminders also clears any active pause.
    fun setEnabled(enabled: Boolean) = update {
        it.copy(enabled = enabled, pausedUntil = if (enabled) it.pausedUntil else 0)
    }

    /**
     * Pauses until the end of the current day, as reported by the log repository's clock.
     */
    fun pauseToday() {
        viewModelScope.launch {
            val day = container.logRepository.clock()
            val endOfDay = day.endOf(day.today())
            container.settingsRepository.update {
                it.copy(reminders = it.reminders.copy(pausedUntil = endOfDay))
            }
            container.reminderScheduler.reschedule()
        }
    }

    fun resume() = update { it.copy(pausedUntil = 0) }

    fun sendTest() {
        // Uses appScope rather than viewModelScope, so clearing this ViewModel does not cancel the
        // test notification.
        container.appScope.launch {
            Notifications.showReminder(container.appContext, container)
        }
    }
}
