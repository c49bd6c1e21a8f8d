/*
 * Drives the backup screen. Each action (JSON or CSV export, reading a backup file, then merging
 * or replacing from it) goes through runTask, which records one busy task in the shared state flow
 * and later stores the resulting BackupOutcome. Reading a backup only parks its data and preview
 * as a pending import. startImport consumes that pending import, so readBackup must succeed first.
 * Exports stream into a document URI through writeDocument, which deletes that document when
 * writing fails.
 */
package com.quadevik.nuush.feature.backup

import android.content.res.Configuration
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quadevik.nuush.AppContainer
import com.quadevik.nuush.backup.BackupError
import com.quadevik.nuush.backup.BackupException
import com.quadevik.nuush.backup.BackupExporter
import com.quadevik.nuush.backup.BackupImporter
import com.quadevik.nuush.backup.CsvExporter
import com.quadevik.nuush.core.time.JalaliDate
import com.quadevik.nuush.domain.backup.BackupFileNames
import java.io.OutputStream
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BackupViewModel(private val container: AppContainer) : ViewModel() {

    private val exporter = BackupExporter(container)
    private val importer = BackupImporter(container)
    private val csvExporter = CsvExporter(container)

    private val _state = MutableStateFlow(BackupUiState())
    val state: StateFlow<BackupUiState> = _state.asStateFlow()

    /**
     * Computed on each call from the current local date, converted to the Jalali calendar, so the
     * name changes once the day changes.
     */
    fun backupFileName(): String {
        val date = today()
        return BackupFileNames.backup(date.year, date.month, date.day)
    }

    fun csvFileName(): String {
        val date = today()
        return BackupFileNames.logsCsv(date.year, date.month, date.day)
    }

    private fun today(): JalaliDate {
        return JalaliDate.from(LocalDate.now())
    }

    fun exportJson(uri: Uri) {
        runTask(BackupTask.EXPORT_JSON, BackupError.WRITE_FAILED) {
            writeDocument(uri) { output -> exporter.export(output) }
            BackupOutcome.JsonSaved
        }
    }

    fun exportCsv(uri: Uri, configuration: Configuration) {
        runTask(BackupTask.EXPORT_CSV, BackupError.WRITE_FAILED) {
            // The CSV exporter receives a context built from the passed configuration, so anything
            // it resolves through that context follows this configuration rather than the
            // application context's.
            val localized = container.appContext.createConfigurationContext(configuration)
            writeDocument(uri) { output -> csvExporter.export(output, localized) }
            BackupOutcome.CsvSaved
        }
    }

    fun readBackup(uri: Uri) {
        runTask(BackupTask.READING, BackupError.READ_FAILED) {
            val resolver = container.appContext.contentResolver
            val data = withContext(Dispatchers.IO) {
                // A null stream from the resolver becomes READ_FAILED. Otherwise the stream is
                // closed once the importer has read it.
                resolver.openInputStream(uri)?.use { input -> importer.read(input) }
                    ?: throw BackupException(BackupError.READ_FAILED)
            }
            // The data and its preview wait here until startImport or cancelImport clears them.
            _state.update { it.copy(pending = PendingImport(data, importer.preview(data))) }
            // No outcome to report. runTask then keeps whatever outcome the state already holds.
            null
        }
    }

    /** Runs the chosen import mode on the pending backup; does nothing when none is pending. */
    fun startImport(mode: ImportMode) {
        // Clearing the pending import before the task starts means the same data cannot be
        // imported twice.
        val pending = _state.value.pending ?: return
        _state.update { it.copy(pending = null) }
        runTask(
            if (mode == ImportMode.MERGE) BackupTask.MERGING else BackupTask.REPLACING,
            BackupError.CORRUPT,
        ) {
            when (mode) {
                ImportMode.MERGE -> BackupOutcome.Merged(importer.merge(pending.data))
                ImportMode.REPLACE -> {
                    importer.replace(pending.data)
                    BackupOutcome.Replaced
                }
            }
        }
    }

    fun cancelImport() {
        _state.update { it.copy(pending = null) }
    }

    fun dismissOutcome() {
        _state.update { it.copy(outcome = null) }
    }

    fun reportNoPicker() {
        _state.update { it.copy(outcome = BackupOutcome.NoPicker) }
    }

    private fun runTask(
        task: BackupTask,
        // Domain faults carry their own error; this is what any other failure
        // is reported as.
        fallbackError: BackupError,
        work: suspend () -> BackupOutcome?,
    ) {
        // Only one task at a time. A request made while another task is busy is ignored.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = task, outcome = null) }
        // The work runs on the application scope, so rotating the device never
        // cancels an unfinished export/import.
        val job = container.appScope.async {
            try {
                work()
            } catch (error: BackupException) {
                BackupOutcome.Failed(error.error)
            } catch (cancelled: CancellationException) {
                // Cooperative cancellation must keep propagating intact.
                throw cancelled
            } catch (_: Exception) {
                BackupOutcome.Failed(fallbackError)
            }
        }
        viewModelScope.launch {
            val outcome = job.await()
            // Busy and outcome change in one update, so observers never see the task finished
            // without its result.
            _state.update { it.copy(busy = null, outcome = outcome ?: it.outcome) }
        }
    }

    /**
     * Writes a SAF document. A half-written file is deleted, so one can never
     * be mistaken for a complete one.
     */
    private suspend fun writeDocument(uri: Uri, write: suspend (OutputStream) -> Unit) {
        val resolver = container.appContext.contentResolver
        try {
            val output = withContext(Dispatchers.IO) {
                // The "wt" mode asks for truncation. If the provider rejects it or returns null,
                // the default write mode is tried instead.
                runCatching { resolver.openOutputStream(uri, "wt") }.getOrNull()
                    ?: resolver.openOutputStream(uri)
            }
                ?: throw BackupException(BackupError.WRITE_FAILED)
            withContext(Dispatchers.IO) { output.use { write(it) } }
        } catch (error: Exception) {
            // Any failure other than cancellation deletes the document. A failed delete is
            // swallowed so the original error is still what propagates.
            if (error !is CancellationException) {
                withContext(Dispatchers.IO) {
                    runCatching { DocumentsContract.deleteDocument(resolver, uri) }
                }
            }
            // Rethrown so runTask can map it to a Failed outcome.
            throw error
        }
    }
}
