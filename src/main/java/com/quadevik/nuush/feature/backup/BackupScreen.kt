/*
 * Builds the backup screen, which has rows that open system document pickers to export JSON or
 * CSV, or to choose a file to import, plus dialogs driven by the view model's state. Every action
 * goes through BackupViewModel. The screen reads three state fields, busy, pending and outcome,
 * and shows a progress dialog, an import preview or a result dialog for each one that is non-null.
 * Importing has two stages: the preview dialog picks merge or replace, and replace passes through
 * an extra destructive confirmation held in local saveable state before startImport(REPLACE) is
 * called. Pickers are started through launchSafely, so a device without a document picker is
 * reported to the view model rather than crashing.
 */
package com.quadevik.nuush.feature.backup

import android.content.ActivityNotFoundException
import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Coffee
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.LocalDrink
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadevik.nuush.R
import com.quadevik.nuush.backup.BackupError
import com.quadevik.nuush.backup.BackupPreview
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.feature.settings.components.ConfirmDialog
import com.quadevik.nuush.feature.settings.components.InfoCard
import com.quadevik.nuush.feature.settings.components.SettingsDivider
import com.quadevik.nuush.feature.settings.components.SettingsGroup
import com.quadevik.nuush.feature.settings.components.SettingsRow
import com.quadevik.nuush.ui.art.Mascot
import com.quadevik.nuush.ui.art.MascotMood
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.components.rememberAppContainer
import com.quadevik.nuush.ui.theme.WaterColors
import java.time.Instant
import java.time.ZoneId

@Composable
fun BackupScreen(onBack: () -> Unit) {
    val container = rememberAppContainer()
    // viewModel() only calls the factory when no BackupViewModel is already stored for this owner,
    // so the container is captured once and reused across recompositions and rotation.
    val vm: BackupViewModel = viewModel(
        factory = viewModelFactory { initializer { BackupViewModel(container) } }
    )
    // With the default minimum state of STARTED, collection pauses while the screen is in the
    // background, and the latest value is read again on return.
    val state by vm.state.collectAsStateWithLifecycle()
    val configuration = LocalConfiguration.current
    // Saveable, so an open replace confirmation survives rotation. Its only resets are the confirm
    // dialog's dismiss and the effect below.
    var confirmReplace by rememberSaveable { mutableStateOf(false) }

    // Dismiss the second-stage confirmation if the flow resets out from under it.
    val hasPending = state.pending != null
    // Keyed on hasPending, so it reruns only when pending flips. Without the reset, a
    // confirmReplace left true would make the next import open with the confirmation already
    // stacked on its preview.
    LaunchedEffect(hasPending) {
        if (!hasPending) confirmReplace = false
    }

    // The launcher's input is the suggested file name. A null uri means the user cancelled the
    // picker, so no export is requested.
    val exportJsonLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) vm.exportJson(uri) }

    val exportCsvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> if (uri != null) vm.exportCsv(uri, Configuration(configuration)) }

    // OpenDocument takes an array of MIME types. A null uri means the picker was cancelled and
    // readBackup is not called.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) vm.readBackup(uri) }

    // Any non-null busy task counts as not idle. The three row handlers below and nothing else
    // depend on this value.
    val idle = state.busy == null

    NuushScaffold(
        topBar = { NuushTopBar(title = stringResource(R.string.backup_title), onBack = onBack) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(bottom = 24.dp),
        ) {
            BackupHero()

            // The lambda is wrapped in parentheses so Kotlin treats it as the value of the if
            // branch rather than as the branch's block. While a task runs, the rows receive null
            // instead of a handler, so they have nothing to launch.
            val onExportJson = if (idle) ({
                // vm.backupFileName() is evaluated at click time and only becomes the name the
                // picker suggests. The user can still change it.
                launchSafely(vm) { exportJsonLauncher.launch(vm.backupFileName()) }
            }) else null
            val onExportCsv = if (idle) ({
                launchSafely(vm) { exportCsvLauncher.launch(vm.csvFileName()) }
            }) else null
            val onImport = if (idle) ({
                launchSafely(vm) {
                    importLauncher.launch(
                        arrayOf(
                            "application/json",
                            "text/*",
                            "application/octet-stream",
                        )
                    )
                }
            }) else null

            SettingsGroup(title = stringResource(R.string.backup_group_export)) {
                SettingsRow(
                    icon = Icons.Rounded.Backup,
                    title = stringResource(R.string.backup_export_json_title),
                    subtitle = stringResource(R.string.backup_export_json_desc),
                    onClick = onExportJson,
                )
                SettingsDivider()
                SettingsRow(
                    icon = Icons.Rounded.TableChart,
                    title = stringResource(R.string.backup_export_csv_title),
                    subtitle = stringResource(R.string.backup_export_csv_desc),
                    iconTint = WaterColors.success,
                    onClick = onExportCsv,
                )
            }

            SettingsGroup(title = stringResource(R.string.backup_group_import)) {
                SettingsRow(
                    icon = Icons.Rounded.Restore,
                    title = stringResource(R.string.backup_import_title),
                    subtitle = stringResource(R.string.backup_import_desc),
                    iconTint = MaterialTheme.colorScheme.tertiary,
                    onClick = onImport,
                )
            }

            InfoCard(
                title = stringResource(R.string.backup_privacy_title),
                text = stringResource(R.string.backup_privacy_body),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                icon = Icons.Rounded.Lock,
            )
        }
    }

    // The dialog appears for as long as busy is non-null and cannot be dismissed by the user.
    state.busy?.let { BusyDialog(it) }

    // Merge starts the import at once. Replace only raises confirmReplace, so the preview stays
    // open beneath the confirmation until the view model clears pending.
    state.pending?.let { pending ->
        ImportPreviewDialog(
            preview = pending.preview,
            onMerge = { vm.startImport(ImportMode.MERGE) },
            onReplace = { confirmReplace = true },
            onDismiss = vm::cancelImport,
        )
    }

    // Both conditions are required. hasPending keeps a stale flag from showing a confirmation with
    // nothing to confirm during the frame before the effect resets it.
    if (confirmReplace && hasPending) {
        ConfirmDialog(
            title = stringResource(R.string.backup_replace_confirm_title),
            body = stringResource(R.string.backup_replace_confirm_body),
            confirmLabel = stringResource(R.string.backup_replace_confirm_action),
            onConfirm = { vm.startImport(ImportMode.REPLACE) },
            onDismiss = { confirmReplace = false },
            destructive = true,
        )
    }

    // The result dialog is the only way outcome is cleared from this screen, through
    // dismissOutcome.
    state.outcome?.let { outcome ->
        OutcomeDialog(outcome = outcome, onDismiss = vm::dismissOutcome)
    }
}

// Reports a missing document picker through the view model instead of crashing.
private fun launchSafely(vm: BackupViewModel, block: () -> Unit) {
    // Only ActivityNotFoundException is caught. Any other exception thrown while launching still
    // propagates to the caller.
    try {
        block()
    } catch (e: ActivityNotFoundException) {
        vm.reportNoPicker()
    }
}

/**
 * A static header with no state and no callbacks. It is the first item in the scrolling column.
 */
@Composable
private fun BackupHero() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Mascot(mood = MascotMood.HAPPY, modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.backup_hero_title),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.backup_hero_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun BusyDialog(task: BackupTask) {
    // The when has no else branch, so adding a BackupTask value will not compile until it is
    // mapped to a message here.
    val message = when (task) {
        BackupTask.EXPORT_JSON -> R.string.backup_busy_export_json
        BackupTask.EXPORT_CSV -> R.string.backup_busy_export_csv
        BackupTask.READING -> R.string.backup_busy_reading
        BackupTask.MERGING -> R.string.backup_busy_merging
        BackupTask.REPLACING -> R.string.backup_busy_replacing
    }
    // The empty onDismissRequest, together with back and outside taps being disabled, leaves no
    // user way out. The dialog closes only when busy returns to null and BusyDialog leaves
    // composition.
    AlertDialog(
        onDismissRequest = {},
        title = null,
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(16.dp))
                Text(text = stringResource(message), style = MaterialTheme.typography.bodyLarge)
            }
        },
        confirmButton = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}

@Composable
private fun ImportPreviewDialog(
    preview: BackupPreview,
    onMerge: () -> Unit,
    onReplace: () -> Unit,
    onDismiss: () -> Unit,
) {
    val f = LocalFormatter.current
    // Local to the dialog and defaulting to MERGE. Because the dialog leaves composition when
    // pending is cleared, each new preview starts again on merge, while rotation keeps the current
    // choice.
    var mode by rememberSaveable { mutableStateOf(ImportMode.MERGE) }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.Restore, contentDescription = null) },
        title = { Text(stringResource(R.string.backup_preview_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                // Any value of zero or less is treated as an unknown export time. For example,
                // exportedAt = 0 shows the unknown line instead of a 1970 date. Positive values
                // are converted in the device's current zone.
                val fromLine = if (preview.exportedAt > 0L) {
                    val zoned = Instant.ofEpochMilli(preview.exportedAt).atZone(ZoneId.systemDefault())
                    stringResource(
                        R.string.backup_preview_from,
                        f.dateLong(zoned.toLocalDate()),
                        f.time(zoned.toLocalTime()),
                    )
                } else {
                    stringResource(R.string.backup_preview_from_unknown)
                }
                Text(
                    text = fromLine,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Copied into locals so the null checks below can smart-cast them to Long. The
                // range line is shown only when both ends are known.
                val first = preview.firstLogAt
                val last = preview.lastLogAt
                if (first != null && last != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(
                            R.string.backup_preview_range,
                            formatDate(f, first),
                            formatDate(f, last),
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Spacer(Modifier.height(12.dp))
                // Logs and days go through f.grouped, while drinks, cups and achievements go
                // through f.number. All five counts come straight from the preview.
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                    ),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        CountRow(
                            icon = Icons.Rounded.WaterDrop,
                            label = stringResource(R.string.backup_count_logs),
                            value = f.grouped(preview.logs),
                        )
                        CountRow(
                            icon = Icons.Rounded.CalendarMonth,
                            label = stringResource(R.string.backup_count_days),
                            value = f.grouped(preview.days),
                        )
                        CountRow(
                            icon = Icons.Rounded.LocalDrink,
                            label = stringResource(R.string.backup_count_drinks),
                            value = f.number(preview.drinks),
                        )
                        CountRow(
                            icon = Icons.Rounded.Coffee,
                            label = stringResource(R.string.backup_count_cups),
                            value = f.number(preview.cups),
                        )
                        CountRow(
                            icon = Icons.Rounded.EmojiEvents,
                            label = stringResource(R.string.backup_count_badges),
                            value = f.number(preview.achievements),
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.backup_mode_question),
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(8.dp))
                // selectableGroup marks the two options as a single radio group for accessibility
                // services.
                Column(
                    modifier = Modifier.selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ModeOption(
                        selected = mode == ImportMode.MERGE,
                        title = stringResource(R.string.backup_mode_merge),
                        description = stringResource(R.string.backup_mode_merge_desc),
                        onClick = { mode = ImportMode.MERGE },
                    )
                    ModeOption(
                        selected = mode == ImportMode.REPLACE,
                        title = stringResource(R.string.backup_mode_replace),
                        description = stringResource(R.string.backup_mode_replace_desc),
                        onClick = { mode = ImportMode.REPLACE },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (mode == ImportMode.MERGE) onMerge() else onReplace()
                }
            ) {
                // The label and the action both follow mode. In MERGE mode the button merges
                // straight away. In REPLACE mode it only asks BackupScreen to show the destructive
                // confirmation, so no replace happens from this dialog alone.
                Text(
                    if (mode == ImportMode.MERGE) {
                        stringResource(R.string.backup_mode_merge_action)
                    } else {
                        stringResource(R.string.backup_mode_replace_action)
                    }
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel and tapping outside the dialog both call onDismiss, which BackupScreen
                // wires to cancelImport.
                Text(stringResource(R.string.action_cancel))
            }
        },
    )
}

@Composable
private fun CountRow(icon: ImageVector, label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the label take the free width, which pushes the value against the row's
        // right edge.
        Text(text = label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(text = value, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun ModeOption(
    selected: Boolean,
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    // Selection is shown by a thicker border in the primary colour as well as by the radio button.
    val border = BorderStroke(
        width = if (selected) 2.dp else 1.dp,
        color = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.outlineVariant
        },
    )
    // The whole card is the clickable target with the radio-button role, so a tap anywhere on the
    // option selects it.
    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton,
            ),
        shape = MaterialTheme.shapes.medium,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // onClick = null makes the radio button purely visual. Without it, the button would
            // become a second, separate click and focus target inside the selectable card.
            RadioButton(selected = selected, onClick = null)
            Column(modifier = Modifier.padding(top = 12.dp)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun OutcomeDialog(outcome: BackupOutcome, onDismiss: () -> Unit) {
    val f = LocalFormatter.current
    // Only Failed and NoPicker count as failures. Every other outcome, including a merge that
    // added nothing, shows the cheering mascot.
    val success = outcome !is BackupOutcome.Failed && outcome !is BackupOutcome.NoPicker
    // The when destructures into a title and message pair. It has no else branch, so any new
    // BackupOutcome type must be handled here before the code compiles.
    val (title, message) = when (outcome) {
        BackupOutcome.JsonSaved -> stringResource(R.string.backup_result_json_title) to
            stringResource(R.string.backup_result_json_body)
        BackupOutcome.CsvSaved -> stringResource(R.string.backup_result_csv_title) to
            stringResource(R.string.backup_result_csv_body)
        BackupOutcome.Replaced -> stringResource(R.string.backup_result_replaced_title) to
            stringResource(R.string.backup_result_replaced_body)
        is BackupOutcome.Merged -> {
            val r = outcome.result
            // The nothing-added text appears only when all three counts are zero. For example,
            // logsAdded = 3 with drinks and cups at 0 uses the full body, and that body still
            // includes the plural phrases for the two zero counts.
            val body = if (r.logsAdded == 0 && r.drinksAdded == 0 && r.cupsAdded == 0) {
                stringResource(R.string.backup_result_merged_nothing)
            } else {
                // Each pluralStringResource call picks its plural form from the raw count, while
                // the displayed number is the formatter's string for that same count.
                stringResource(
                    R.string.backup_result_merged_body,
                    pluralStringResource(R.plurals.backup_added_logs, r.logsAdded, f.grouped(r.logsAdded)),
                    pluralStringResource(R.plurals.backup_added_drinks, r.drinksAdded, f.number(r.drinksAdded)),
                    pluralStringResource(R.plurals.backup_added_cups, r.cupsAdded, f.number(r.cupsAdded)),
                )
            }
            stringResource(R.string.backup_result_merged_title) to body
        }
        is BackupOutcome.Failed ->
            stringResource(R.string.backup_error_title) to
                stringResource(errorMessage(outcome.error))
        BackupOutcome.NoPicker ->
            stringResource(R.string.backup_error_title) to
                stringResource(R.string.backup_error_no_picker)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Mascot(
                mood = if (success) MascotMood.CHEER else MascotMood.THIRSTY,
                modifier = Modifier.size(72.dp),
            )
        },
        title = {
            Text(
                text = title,
                textAlign = TextAlign.Center,
            )
        },
        text = {
            Text(
                text = message,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_ok))
            }
        },
    )
}

/**
 * Maps every BackupError to a message resource. The when has no else branch, so any new error
 * value must be given a string here.
 */
private fun errorMessage(error: com.quadevik.nuush.backup.BackupError): Int = when (error) {
    BackupError.NOT_NUUSH -> R.string.backup_error_not_nuush
    BackupError.NEWER_VERSION -> R.string.backup_error_newer
    BackupError.CORRUPT -> R.string.backup_error_corrupt
    BackupError.READ_FAILED -> R.string.backup_error_read
    BackupError.WRITE_FAILED -> R.string.backup_error_write
}

/**
 * The epoch milliseconds are turned into a calendar date in the device's current zone. An instant
 * near midnight can therefore show a different day on a device set to another zone.
 */
private fun formatDate(f: NuushFormatter, epochMillis: Long): String =
    f.dateLong(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate())
