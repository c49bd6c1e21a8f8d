/*
 * Builds one shared set of app-wide objects: a single database handed to every repository, a
 * coroutine scope for background work, and a change-listener list that LogRepository shares. The
 * scheduler and challenge service receive the container itself. The today flow is derived from the
 * log repository's clock and re-emits only when the date changes.
 */
package com.quadevik.nuush

import android.content.Context
import com.quadevik.nuush.data.db.NuushDatabase
import com.quadevik.nuush.data.repo.ChallengeRepository
import com.quadevik.nuush.data.repo.CupRepository
import com.quadevik.nuush.data.repo.DrinkRepository
import com.quadevik.nuush.data.repo.LogChangeListeners
import com.quadevik.nuush.data.repo.LogRepository
import com.quadevik.nuush.data.repo.ReminderMessageRepository
import com.quadevik.nuush.data.repo.SettingsRepository
import com.quadevik.nuush.domain.challenge.ChallengeService
import com.quadevik.nuush.reminders.ReminderScheduler
import com.quadevik.nuush.widget.WidgetUpdater
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow

/**
 * Manual dependency injection.
 */
class AppContainer(context: Context) {
    val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope or its other
     * children.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val database = NuushDatabase(appContext)
    val logChangeListeners = LogChangeListeners(appScope)

    val settingsRepository = SettingsRepository(database)
    val drinkRepository = DrinkRepository(database)
    val cupRepository = CupRepository(database)
    /**
     * Uses the settings and drink repositories, so it must stay declared below them.
     */
    val logRepository = LogRepository(database, settingsRepository, drinkRepository, logChangeListeners)
    val reminderMessageRepository = ReminderMessageRepository(database)
    val challengeRepository = ChallengeRepository(database)

    /**
     * The container is passed while still being built, so fields declared after this line are
     * still unset during this constructor.
     */
    val reminderScheduler = ReminderScheduler(appContext, this)
    val widgetUpdater = WidgetUpdater(appContext)
    val challengeService = ChallengeService(this)

    /**
     * Emits the current date according to the latest clock. Switches when
     * the clock changes, and re-checks every 30s so a new day is picked up
     * even with the UI open.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val today: Flow<LocalDate> = logRepository.clockFlow
        .flatMapLatest { clock ->
            flow {
                // flatMapLatest cancels this loop as soon as a new clock arrives, so it never ends
                // on its own; with a 30-second poll, a date change shows up at most 30 seconds
                // late.
                while (true) {
                    emit(clock.today())
                    delay(30_000)
                }
            }
        }
        .distinctUntilChanged()
}
