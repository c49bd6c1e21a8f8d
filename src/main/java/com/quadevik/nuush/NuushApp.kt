/*
 * Creates the container once per process, then hooks widget refresh, reminder rescheduling and
 * challenge evaluation to every log change and runs all three once at startup.
 */
package com.quadevik.nuush

import android.app.Application
import android.content.Context
import com.quadevik.nuush.core.LanguageManager
import com.quadevik.nuush.reminders.Notifications
import kotlinx.coroutines.launch

class NuushApp : Application() {

    /**
     * Only onCreate assigns it; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        LanguageManager.init(this)
        container = AppContainer(this)
        Notifications.createChannels(this)

        // Wire background work to any change in the log.
        container.logChangeListeners.add { container.widgetUpdater.updateAll() }
        container.logChangeListeners.add { container.reminderScheduler.reschedule() }
        container.logChangeListeners.add { container.challengeService.evaluate() }

        // Run the same work once on every app start.
        container.appScope.launch {
            container.challengeService.evaluate()
            container.reminderScheduler.reschedule()
            container.widgetUpdater.updateAll()
        }
    }

    companion object {
        /**
         * Requires the application context to be a NuushApp; otherwise the cast throws.
         */
        fun container(context: Context): AppContainer =
            (context.applicationContext as NuushApp).container
    }
}
