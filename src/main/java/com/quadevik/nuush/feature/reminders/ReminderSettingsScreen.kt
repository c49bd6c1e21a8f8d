/*
 * Renders the reminder settings screen from ReminderSettingsViewModel: settings and the next
 * reminder time are collected as lifecycle-aware state, and every control writes back through
 * vm.update for reminder fields, vm.updateApp for the wake and sleep minutes, or vm.setEnabled.
 * The two actions that need notifications, turning reminders on and sending a test, go through
 * request. It runs them at once when Notifications.canPost allows it; otherwise it stores the
 * action in pending and asks for POST_NOTIFICATIONS, and the launcher's callback then runs the
 * stored action or raises the denial card. One saveable timeTarget both opens ReminderTimeDialog
 * and decides which field the picked minute of day is written to. Below the top bar nothing is
 * drawn until settings holds a value.
 */
package com.quadevik.nuush.feature.reminders

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.NuushFormatter
import com.quadevik.nuush.data.model.ReminderMode
import com.quadevik.nuush.feature.history.MonthMath
import com.quadevik.nuush.feature.settings.components.SettingsDivider
import com.quadevik.nuush.feature.settings.components.SettingsGroup
import com.quadevik.nuush.feature.settings.components.SettingsRow
import com.quadevik.nuush.feature.settings.components.SettingsSwitchRow
import com.quadevik.nuush.reminders.Notifications
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.components.nuushViewModel
import com.quadevik.nuush.ui.glass.GlassSnackbarHost
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

/** Interval choices, in minutes. */
private val INTERVALS = listOf(30, 45, 60, 90, 120, 180)

/** "Skip if I drank in the last …" choices, in minutes; 0 = off. */
private val RECENT_CHOICES = listOf(0, 15, 30, 60, 90)

/**
 * Reminder settings: status with pause/resume and a test notification, the master switch, the
 * schedule (interval or custom times), the wake/sleep window, weekdays, smart skips and the way to
 * the message editor.
 */
@Composable
fun ReminderSettingsScreen(onBack: () -> Unit, onEditMessages: () -> Unit) {
    val vm = nuushViewModel { ReminderSettingsViewModel(it) }
    // Null until the view model's first value arrives; the scaffold body checks for that and draws
    // nothing meanwhile.
    val settings by vm.settings.collectAsStateWithLifecycle()
    // A null here means no upcoming reminder, which statusText reports with its own message rather
    // than a time.
    val nextAt by vm.nextReminderAt.collectAsStateWithLifecycle()
    val fmt = LocalFormatter.current
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Resolved during composition because stringResource cannot be called inside the coroutine
    // that run launches for the snackbar.
    val testSentText = stringResource(R.string.rem_test_sent)
    // Which time the dialog edits; null means the dialog is closed. Being saveable, an open dialog
    // and its target are restored after the activity is recreated.
    var timeTarget by rememberSaveable { mutableStateOf<TimeTarget?>(null) }
    var permissionDenied by rememberSaveable { mutableStateOf(false) }
    // The action waiting on the permission result; it must outlive the system permission dialog,
    // so it is saveable and read back in the launcher callback.
    var pending by rememberSaveable { mutableStateOf<PendingAction?>(null) }

    // Clearing permissionDenied first means any later successful action hides an earlier denial
    // card.
    val run: (PendingAction) -> Unit = { action ->
        permissionDenied = false
        when (action) {
            PendingAction.ENABLE -> vm.setEnabled(true)
            PendingAction.TEST -> {
                vm.sendTest()
                // showTestSentSnackbar is launched in the composition scope because it suspends,
                // so the click handler returns straight away.
                scope.launch { showTestSentSnackbar(snackbar, testSentText) }
            }
        }
    }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val action = pending
            pending = null
            if (granted && Notifications.canPost(context)) action?.let(run) else permissionDenied = true
        }
    // Runs the action when notifications can post; otherwise asks for the permission first (API 33+).
    val request: (PendingAction) -> Unit = { action ->
        when {
            Notifications.canPost(context) -> run(action)
            // The runtime notification permission only exists from API 33 (TIRAMISU), so on older
            // systems there is nothing to ask and the card pointing to system settings is shown.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                pending = action
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            else -> permissionDenied = true
        }
    }

    NuushScaffold(
        topBar = { NuushTopBar(stringResource(R.string.rem_title), onBack) },
        snackbarHost = { GlassSnackbarHost(snackbar) },
    ) { padding ->
        val s = settings ?: return@NuushScaffold
        // Reminder-specific fields come from r, while the wake and sleep minutes sit on s itself,
        // which is why the window rows and the time dialog read s.
        val r = s.reminders
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(padding),
        ) {
            // Paused only counts while reminders are enabled, matching statusText, which checks
            // enabled first: with reminders off and a future pausedUntil, the card shows the off
            // text and the Pause button, not Resume.
            StatusCard(
                text = statusText(r.enabled, r.pausedUntil, nextAt, fmt),
                paused = r.enabled && r.pausedUntil > System.currentTimeMillis(),
                onPause = ReminderSettingsPauseToday(vm),
                onResume = ReminderSettingsResume(vm),
                onTest = { request(PendingAction.TEST) },
            )

            if (permissionDenied) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.rem_perm_denied_title), style = MaterialTheme.typography.titleSmall)
                        Text(stringResource(R.string.rem_perm_denied_body), style = MaterialTheme.typography.bodySmall)
                        // The intent targets this app's page in system notification settings;
                        // runCatching swallows the failure if no activity can be started for it.
                        TextButton(
                            onClick = {
                                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                runCatching { context.startActivity(intent) }
                            },
                            content = ComposableSingletonsReminders.ReminderSettingsScreen.openSettingsText,
                        )
                    }
                }
            }

            SettingsGroup(title = stringResource(R.string.rem_title)) {
                // Switching on goes through request because it may need the permission; switching
                // off calls the view model directly since no permission is involved.
                SettingsSwitchRow(
                    title = stringResource(R.string.rem_master),
                    subtitle = stringResource(R.string.rem_master_desc),
                    checked = r.enabled,
                    icon = Icons.Rounded.NotificationsActive,
                    onCheckedChange = { on -> if (on) request(PendingAction.ENABLE) else vm.setEnabled(false) },
                )
            }

            SettingsGroup(title = stringResource(R.string.rem_section_schedule)) {
                ChipRow {
                    FilterChip(
                        selected = r.mode == ReminderMode.INTERVAL,
                        onClick = { vm.update { it.copy(mode = ReminderMode.INTERVAL) } },
                        label = { Text(stringResource(R.string.rem_mode_interval)) },
                    )
                    FilterChip(
                        selected = r.mode == ReminderMode.CUSTOM_TIMES,
                        onClick = { vm.update { it.copy(mode = ReminderMode.CUSTOM_TIMES) } },
                        label = { Text(stringResource(R.string.rem_mode_custom)) },
                    )
                }
                // The mode decides what follows: interval mode shows the fixed interval chips,
                // custom mode shows the list of chosen times and an add button.
                if (r.mode == ReminderMode.INTERVAL) {
                    Label(stringResource(R.string.rem_interval_title))
                    ChipRow {
                        INTERVALS.forEach { minutes ->
                            FilterChip(
                                selected = r.intervalMinutes == minutes,
                                onClick = { vm.update { it.copy(intervalMinutes = minutes) } },
                                label = { Text(intervalLabel(minutes, fmt)) },
                            )
                        }
                    }
                } else {
                    // The hint only appears for an empty list; the chip row below then has no
                    // children.
                    if (r.customTimes.isEmpty()) Label(stringResource(R.string.rem_custom_empty))
                    val removeText = stringResource(R.string.rem_remove_time)
                    ChipRow {
                        // Times are shown sorted whatever their stored order; tapping a chip
                        // removes that minute from the list, and its accessibility label combines
                        // the remove text with the formatted time.
                        r.customTimes.sorted().forEach { t ->
                            InputChip(
                                selected = false,
                                onClick = { vm.update { it.copy(customTimes = it.customTimes - t) } },
                                label = { Text(fmt.minuteOfDay(t)) },
                                trailingIcon = ComposableSingletonsReminders.ReminderSettingsScreen.closeIcon,
                                modifier = Modifier.semantics { contentDescription = "$removeText ${fmt.minuteOfDay(t)}" },
                            )
                        }
                    }
                    // Opens ReminderTimeDialog for a new custom time; the confirmed minute is
                    // merged into the list at the bottom of this function.
                    OutlinedButton(
                        onClick = { timeTarget = TimeTarget.ADD_CUSTOM },
                        modifier = Modifier.padding(horizontal = 16.dp),
                        content = ComposableSingletonsReminders.ReminderSettingsScreen.addTimeButtonContent,
                    )
                    Label(stringResource(R.string.rem_custom_hint))
                }
            }

            // The wake and sleep window is only offered in interval mode; in custom mode these
            // rows are not shown at all.
            if (r.mode == ReminderMode.INTERVAL) {
                SettingsGroup(title = stringResource(R.string.rem_section_window)) {
                    SettingsRow(
                        icon = Icons.Rounded.WbSunny,
                        title = stringResource(R.string.rem_wake),
                        subtitle = fmt.minuteOfDay(s.wakeMinute),
                        onClick = { timeTarget = TimeTarget.WAKE },
                    )
                    SettingsDivider()
                    SettingsRow(
                        icon = Icons.Rounded.Bedtime,
                        title = stringResource(R.string.rem_sleep),
                        subtitle = fmt.minuteOfDay(s.sleepMinute),
                        onClick = { timeTarget = TimeTarget.SLEEP },
                    )
                }
            }

            SettingsGroup(title = stringResource(R.string.rem_section_days)) {
                ChipRow {
                    // Days are ordered from the formatter's week start. The selected state on is
                    // captured at composition, so a tap removes the day when it was selected and
                    // adds it otherwise.
                    MonthMath.weekdays(fmt.weekStart).forEach { d ->
                        val on = d in r.weekdays
                        FilterChip(
                            selected = on,
                            onClick = { vm.update { it.copy(weekdays = if (on) it.weekdays - d else it.weekdays + d) } },
                            label = { Text(fmt.weekdayShort(d)) },
                            modifier = Modifier.semantics { contentDescription = fmt.weekdayName(d) },
                        )
                    }
                }
                // With every day removed the hint below is shown.
                if (r.weekdays.isEmpty()) Label(stringResource(R.string.rem_days_none))
            }

            SettingsGroup(title = stringResource(R.string.rem_section_smart)) {
                SettingsSwitchRow(
                    title = stringResource(R.string.rem_skip_goal),
                    checked = r.skipIfGoalReached,
                    icon = Icons.Rounded.TaskAlt,
                    onCheckedChange = { on -> vm.update { it.copy(skipIfGoalReached = on) } },
                )
                SettingsDivider()
                Label(stringResource(R.string.rem_skip_recent))
                Label(stringResource(R.string.rem_skip_recent_desc))
                ChipRow {
                    // The choice 0 is labelled as off instead of as a minute count; every other
                    // value goes through the minutes string with a localized number.
                    RECENT_CHOICES.forEach { minutes ->
                        FilterChip(
                            selected = r.skipIfRecentMinutes == minutes,
                            onClick = { vm.update { it.copy(skipIfRecentMinutes = minutes) } },
                            label = {
                                Text(
                                    if (minutes == 0) stringResource(R.string.rem_recent_off)
                                    else stringResource(R.string.rem_minutes, fmt.number(minutes)),
                                )
                            },
                        )
                    }
                }
            }

            SettingsGroup(title = stringResource(R.string.rem_section_messages)) {
                SettingsRow(
                    icon = Icons.Rounded.ChatBubbleOutline,
                    title = stringResource(R.string.rem_manage_messages),
                    subtitle = stringResource(R.string.rem_manage_messages_desc),
                    navigable = true,
                    onClick = onEditMessages,
                )
            }
            Spacer(Modifier.height(24.dp))
        }

        // The dialog is drawn inside the scaffold body so it can read the already non-null s and r
        // for its starting minute.
        timeTarget?.let { target ->
            ReminderTimeDialog(
                initialMinute = when (target) {
                    TimeTarget.WAKE -> s.wakeMinute
                    TimeTarget.SLEEP -> s.sleepMinute
                    // A new custom time starts one hour after the latest existing one, or at 540
                    // (09:00) when the list is empty; e.g. a latest time of 1410 (23:30) gives
                    // 1470, which ReminderTimeDialog wraps to 30 (00:30).
                    TimeTarget.ADD_CUSTOM -> r.customTimes.maxOrNull()?.plus(60) ?: 540
                },
                onDismiss = { timeTarget = null },
                onConfirm = { m ->
                    timeTarget = null
                    when (target) {
                        // Wake and sleep are app-wide fields, so they go through updateApp rather
                        // than the reminder update.
                        TimeTarget.WAKE -> vm.updateApp { it.copy(wakeMinute = m) }
                        TimeTarget.SLEEP -> vm.updateApp { it.copy(sleepMinute = m) }
                        // Picking a time already in the list leaves it unchanged thanks to
                        // distinct, and the result is stored sorted.
                        TimeTarget.ADD_CUSTOM -> vm.update { it.copy(customTimes = (it.customTimes + m).distinct().sorted()) }
                    }
                },
            )
        }
    }
}

/**
 * Status card: the status line, then either Resume (while paused) or Pause today, never both, plus
 * the test button that goes through the permission request.
 */
@Composable
private fun StatusCard(
    text: String,
    paused: Boolean,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onTest: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(text, style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (paused) {
                    FilledTonalButton(onClick = onResume, content = ComposableSingletonsReminders.ReminderSettingsScreen.resumeButtonContent)
                } else {
                    FilledTonalButton(onClick = onPause, content = ComposableSingletonsReminders.ReminderSettingsScreen.pauseTodayButtonContent)
                }
                OutlinedButton(onClick = onTest, content = ComposableSingletonsReminders.ReminderSettingsScreen.testButtonContent)
            }
        }
    }
}

/**
 * Chips wrap onto further lines when a row runs out of width, spaced 8 dp apart.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * Small secondary-coloured text used for section labels and hints inside the settings groups.
 */
@Composable
private fun Label(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/** 24-hour time picker for a minute of the day. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderTimeDialog(initialMinute: Int, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) {
    // floorMod wraps any whole number into 0..1439, negatives included: -30 becomes 1410 and 1470
    // becomes 30. The split then gives hours and minutes, e.g. 1410 → hour 23, minute 30.
    val minute = Math.floorMod(initialMinute, 1440)
    val state = rememberTimePickerState(initialHour = minute / 60, initialMinute = minute % 60, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsReminders.ReminderSettingsScreen.pickTimeText,
        text = {
            // Hours stay on the left in RTL too.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                TimePicker(state = state)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(state.hour * 60 + state.minute) },
                content = ComposableSingletonsReminders.ReminderSettingsScreen.okText,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsReminders.ReminderSettingsScreen.cancelText)
        },
    )
}

@Composable
private fun statusText(enabled: Boolean, pausedUntil: Long, nextAt: Long?, fmt: NuushFormatter): String {
    // Checks run in order: off wins over paused, and paused over a missing next time, so only an
    // enabled, unpaused state with a known time shows a clock time.
    if (!enabled) return stringResource(R.string.rem_status_off)
    if (pausedUntil > System.currentTimeMillis()) return stringResource(R.string.rem_status_paused)
    if (nextAt == null) return stringResource(R.string.rem_status_none)
    // The instant and today are both taken in the system default zone, so the date comparison
    // below matches the user's local calendar.
    val at = Instant.ofEpochMilli(nextAt).atZone(ZoneId.systemDefault())
    val time = fmt.time(at.toLocalTime())
    val today = LocalDate.now()
    return when (at.toLocalDate()) {
        today -> stringResource(R.string.rem_status_next, time)
        today.plusDays(1) -> stringResource(R.string.rem_status_tomorrow, time)
        else -> stringResource(R.string.rem_status_next_day, fmt.weekdayName(at.dayOfWeek), time)
    }
}

@Composable
private fun intervalLabel(minutes: Int, fmt: NuushFormatter): String {
    // The label form follows the split: 45 → h 0, text with minutes only; 120 → m 0, hours only;
    // 90 → h 1 and m 30, both.
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h == 0 -> stringResource(R.string.rem_interval_m, fmt.number(m))
        m == 0 -> stringResource(R.string.rem_interval_h, fmt.number(h))
        else -> stringResource(R.string.rem_interval_hm, fmt.number(h), fmt.number(m))
    }
}
