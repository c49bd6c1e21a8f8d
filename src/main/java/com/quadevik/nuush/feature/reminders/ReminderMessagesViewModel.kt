package com.quadevik.nuush.feature.reminders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.MessageCategory
import com.quadevik.nuush.data.model.ReminderMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Repository writes run in viewModelScope, so pending ones are cancelled when the ViewModel is
 * cleared.
 */
class ReminderMessagesViewModel(private val container: AppContainer) : ViewModel() {

    private val repo = container.reminderMessageRepository

    /** All messages for the list. */
    val messages: StateFlow<List<ReminderMessage>?> = repo.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Which categories are enabled. */
    val categories: StateFlow<Set<MessageCategory>?> =
        container.settingsRepository.settings
            .map { it.reminders.categories }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** The cup used for previews: the user's default, else the first. */
    val previewCup: StateFlow<Cup?> = combine(
        container.settingsRepository.settings,
        container.cupRepository.observeCups(false),
    ) { settings, cups -> settings.defaultCupId?.let { id -> cups.firstOrNull { it.id == id } } ?: cups.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Toggle a category on/off in settings. */
    fun setCategory(category: MessageCategory, on: Boolean) {
        viewModelScope.launch {
            // The toggle is computed from the settings passed to update rather than the categories
            // StateFlow, which can still be null. Adding a present category or removing an absent
            // one leaves the set unchanged.
            container.settingsRepository.update { settings ->
                val current = settings.reminders.categories
                settings.copy(
                    reminders = settings.reminders.copy(
                        categories = if (on) current + category else current - category,
                    ),
                )
            }
        }
    }

    /** Drop a built-in's text override so it uses the bundled default again. */
    fun resetPresetText(message: ReminderMessage) {
        // Only built-ins carry a text override to drop, so a user row returns here without writing
        // anything or touching lastJob.
        if (message.presetKey == null) return
        lastJob = viewModelScope.launch { repo.upsert(message.copy(text = null)) }
    }

    fun setEnabled(id: Long, enabled: Boolean) {
        // Every repository op replaces lastJob, and an undo waits only on the most recent one. Any
        // other op launched after a delete means the undo no longer waits on that delete.
        lastJob = viewModelScope.launch { repo.setEnabled(id, enabled) }
    }

    /** Add when [original] is null, else edit. [presetText] is the built-in's current body (null for user rows). */
    fun save(original: ReminderMessage?, text: String, category: MessageCategory, presetText: String?) {
        val trimmed = text.trim()
        // Blank or whitespace-only input is ignored, with no write and no change to lastJob.
        if (trimmed.isEmpty()) return
        val candidate = if (original == null) {
            // New rows always start enabled.
            ReminderMessage(text = trimmed, category = category, enabled = true)
        } else {
            original.copy(
                // For a built-in, store text = null (use the bundled default) when the text equals [presetText].
                text = if (original.presetKey == null || trimmed != presetText?.trim()) trimmed else null,
                category = category,
            )
        }
        lastJob = viewModelScope.launch { repo.upsert(candidate) }
    }

    /**
     * Delete a message. Deletes are applied immediately; undo re-inserts the row via [undoDelete].
     */
    fun delete(message: ReminderMessage) {
        // Recorded in lastJob so that an undoDelete issued next waits for this delete before
        // re-inserting.
        lastJob = viewModelScope.launch { repo.delete(message.id) }
    }

    /** Undo the last delete by re-inserting the removed row. */
    fun undoDelete(message: ReminderMessage) {
        // Gate the re-insert on the last outstanding op (the delete) finishing so inserting the same id
        // can't race the delete. Set `lastJob` synchronously so a later op orders against this insert.
        val previous = lastJob
        val insert = viewModelScope.launch {
            previous?.join()
            // Blank a user row's id so it's a fresh insert; a built-in keeps its id.
            val restored = if (message.presetKey == null) message.copy(id = 0) else message
            repo.upsert(restored)
        }
        lastJob = insert
    }

    /** Bring back any removed built-ins. */
    fun restorePresets() {
        lastJob = viewModelScope.launch { repo.restorePresets() }
    }

    /** The last launched repository op, tracked so an undo re-insert can wait for its delete first. */
    private var lastJob: Job? = null
}
