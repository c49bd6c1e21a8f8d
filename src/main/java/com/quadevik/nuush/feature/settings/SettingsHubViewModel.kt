package com.quadevik.nuush.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.core.text.Names
import com.quadevik.nuush.data.db.NuushDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings + the "delete all my data" action: wipes every table, re-seeds presets,
 * then refreshes reminders and widgets before reporting the outcome on the main thread.
 */
class SettingsHubViewModel(private val container: AppContainer) : ViewModel() {

    fun setUserName(name: String) {
        viewModelScope.launch { runCatching { container.settingsRepository.update { it.copy(userName = Names.clean(name)) } } }
    }

    fun deleteAllData(onDone: (success: Boolean) -> Unit) {
        // Launched on appScope rather than viewModelScope, which is cancelled when this ViewModel
        // is cleared.
        container.appScope.launch {
            val database = container.database
            val ok = runCatching {
                // Presets are reseeded inside the same write call, so a failure in any delete or
                // in seeding makes ok false.
                database.write(*NuushDatabase.ALL_TABLES.toTypedArray()) { db ->
                    NuushDatabase.ALL_TABLES.forEach { db.delete(it, null, null) }
                    database.seedPresets(db)
                }
            }.isSuccess
            // Reminder and widget failures are swallowed and never change the reported result.
            if (ok) {
                // Reschedule reminders and refresh widgets against the emptied data.
                runCatching { container.reminderScheduler.reschedule() }
                runCatching { container.widgetUpdater.updateAll() }
            }
            // onDone runs exactly once on the main thread, whatever the outcome.
            withContext(Dispatchers.Main) { onDone(ok) }
        }
    }
}
