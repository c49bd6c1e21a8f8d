/*
 * Renders the settings landing page as a scrollable column: a gradient header, then four titled
 * groups of rows that either open a local dialog or hand a route string to the caller's navigation
 * callback. Row subtitles are read on every recomposition from the composition-local settings and
 * formatter, so they follow current values without this screen holding copies. The name dialog
 * sends its result to the hub view model. The delete-all dialog accepts only the typed
 * confirmation word, asks the view model to wipe, and on success restarts the activity as a fresh
 * task. Each dialog is composed only while its flag in SettingsScreen is set, so its own text
 * state is dropped when it closes.
 */
package com.quadevik.nuush.feature.settings

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.EmojiFoodBeverage
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.LocalDrink
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadevik.nuush.R
import com.quadevik.nuush.core.text.Digits
import com.quadevik.nuush.feature.settings.components.SettingsDivider
import com.quadevik.nuush.feature.settings.components.SettingsGroup
import com.quadevik.nuush.feature.settings.components.SettingsRow
import com.quadevik.nuush.ui.components.LocalBottomBarPadding
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.LocalSettings
import com.quadevik.nuush.ui.components.currentLanguage
import com.quadevik.nuush.ui.components.rememberAppContainer
import com.quadevik.nuush.ui.theme.WaterColors

/**
 * SettingsScreen: the Settings hub (landing page). A gradient header, then
 * grouped sectioned cards of tappable navigation rows.
 *
 * Every setting editor lives on its own SubScreen under a category group
 * (Personal / Drinks / App / Data). This screen only shows the live value
 * under each row and routes to its destination via [onNavigate]:
 *   settings/goal, settings/reminders, settings/cups, settings/drinks,
 *   settings/display, settings/about, settings/backup.
 *
 * Hub-level concerns stay here: the display name (edited in place in a
 * dialog) and the destructive DELETE ALL data flow (type-to-confirm + progress).
 */
@Composable
fun SettingsScreen(
    onNavigate: (String) -> Unit,
) {
    // The app container is resolved in the composable body and captured by the
    // factory lambda.
    val container = rememberAppContainer()
    // The factory runs only when no SettingsHubViewModel exists yet in the current ViewModel
    // store, so the container captured here is used once; later recompositions get the existing
    // instance back.
    val model: SettingsHubViewModel = viewModel(
        factory = viewModelFactory {
            initializer { SettingsHubViewModel(container) }
        },
    )
    // Settings, formatter and language come from composition locals, so any change made on a
    // sub-screen recomposes these subtitles without this screen subscribing to anything.
    val settings = LocalSettings.current
    val formatter = LocalFormatter.current
    val appContext = LocalContext.current
    val lang = currentLanguage()

    // The two dialog flags use rememberSaveable, so an open dialog survives rotation or process
    // recreation. The in-progress flag uses plain remember, so it restarts as false after
    // recreation.
    var showDeleteAll by rememberSaveable { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var showNameDialog by rememberSaveable { mutableStateOf(false) }

    // verticalScroll comes before padding, so the bottom-bar padding is part of the scrolled
    // content and the last group can scroll clear of the bar instead of being cut off.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = LocalBottomBarPadding.current),
    ) {
        SettingsHeader()

        // ───────────── Personal: identity + intake ─────────────
        SettingsGroup(title = stringResource(R.string.set_group_personal)) {
            // An empty user name falls back to a placeholder subtitle. ifEmpty is inline, so the
            // composable stringResource call inside its lambda is allowed. Tapping opens the
            // in-place dialog rather than navigating, which is why this row has no navigable flag.
            SettingsRow(
                icon = Icons.Rounded.Face,
                title = stringResource(R.string.set_name_title),
                subtitle = settings.userName.ifEmpty { stringResource(R.string.set_name_subtitle_empty) },
                onClick = { showNameDialog = true },
            )
            SettingsDivider()
            // The manual and auto templates both take the formatted goal volume as their argument;
            // only the surrounding wording shows whether the goal was set by hand.
            SettingsRow(
                icon = Icons.Rounded.Flag,
                title = stringResource(R.string.set_goal_title),
                subtitle = stringResource(
                    if (settings.goalManual) R.string.set_goal_subtitle_manual else R.string.set_goal_subtitle_auto,
                    formatter.volume(settings.goalMl),
                ),
                navigable = true,
                onClick = { onNavigate("settings/goal") },
            )
            SettingsDivider()
            // The subtitle shows only whether reminders are on or off, not the schedule, which is
            // edited on the reminders route.
            SettingsRow(
                icon = Icons.Rounded.NotificationsActive,
                iconTint = WaterColors.gold,
                title = stringResource(R.string.set_reminders_title),
                subtitle = stringResource(
                    if (settings.reminders.enabled) R.string.set_reminders_on else R.string.set_reminders_off,
                ),
                navigable = true,
                onClick = { onNavigate("settings/reminders") },
            )
        }

        // ───────────── Drinks: cups + drink types ─────────────
        SettingsGroup(title = stringResource(R.string.set_group_drinks)) {
            SettingsRow(
                icon = Icons.Rounded.LocalDrink,
                iconTint = WaterColors.deep,
                title = stringResource(R.string.set_cups_title),
                subtitle = stringResource(R.string.set_cups_subtitle),
                navigable = true,
                onClick = { onNavigate("settings/cups") },
            )
            SettingsDivider()
            SettingsRow(
                icon = Icons.Rounded.EmojiFoodBeverage,
                iconTint = MaterialTheme.colorScheme.tertiary,
                title = stringResource(R.string.set_drinks_title),
                subtitle = stringResource(R.string.set_drinks_subtitle),
                navigable = true,
                onClick = { onNavigate("settings/drinks") },
            )
        }

        // ───────────── App: display + about ─────────────
        SettingsGroup(title = stringResource(R.string.set_group_app)) {
            // languageName and calendarLabel return string resource ids, so both halves are
            // localized before being joined with a middle dot, giving "language · calendar".
            SettingsRow(
                icon = Icons.Rounded.Palette,
                title = stringResource(R.string.set_display_title),
                subtitle = stringResource(languageName(lang)) +
                    " \u00b7 " + stringResource(calendarLabel(settings.calendar)),
                navigable = true,
                onClick = { onNavigate("settings/display") },
            )
            SettingsDivider()
            SettingsRow(
                icon = Icons.Rounded.PrivacyTip,
                title = stringResource(R.string.set_about_title),
                subtitle = stringResource(R.string.set_about_subtitle),
                navigable = true,
                onClick = { onNavigate("settings/about") },
            )
        }

        // ───────────── Data & safety ─────────────
        SettingsGroup(title = stringResource(R.string.set_group_data)) {
            SettingsRow(
                icon = Icons.Rounded.Backup,
                iconTint = WaterColors.success,
                title = stringResource(R.string.set_backup_title),
                subtitle = stringResource(R.string.set_backup_subtitle),
                navigable = true,
                onClick = { onNavigate("settings/backup") },
            )
            SettingsDivider()
            // This is the only row coloured with the error colour, both icon and title. It opens
            // the confirmation dialog instead of a route.
            SettingsRow(
                icon = Icons.Rounded.DeleteForever,
                iconTint = MaterialTheme.colorScheme.error,
                title = stringResource(R.string.set_delete_all_title),
                subtitle = stringResource(R.string.set_delete_all_subtitle),
                titleColor = MaterialTheme.colorScheme.error,
                onClick = { showDeleteAll = true },
            )
        }

        Spacer(Modifier.height(24.dp))
    }

    // NameDialog is composed only while this flag is true, so each opening seeds its field from
    // the current settings.userName. Confirming and dismissing both clear the flag.
    if (showNameDialog) {
        NameDialog(
            initial = settings.userName,
            onConfirm = {
                model.setUserName(it)
                showNameDialog = false
            },
            onDismiss = { showNameDialog = false },
        )
    }

    // Success and failure are handled in the callback given to deleteAllData. Success starts a new
    // instance of the current activity class. Failure resets both flags and shows a long toast, so
    // the user can try again from the row.
    if (showDeleteAll) {
        DeleteAllDialog(
            deleting = deleting,
            onConfirm = {
                deleting = true
                model.deleteAllData { ok ->
                    if (ok) {
                        // Clean slate: recreate the activity so every screen
                        // re-reads the now-empty store from scratch.
                        val activity = appContext.findActivity()
                        if (activity != null) {
                            // FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TASK clears
                            // the existing task before the new instance starts, so no screen from
                            // the old back stack keeps state loaded from the wiped store. finish()
                            // then ends the current instance.
                            activity.startActivity(
                                Intent(activity, activity::class.java).addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK,
                                ),
                            )
                            activity.finish()
                        }
                    } else {
                        // deleting must be cleared before showDeleteAll. Otherwise the dismiss
                        // guard would still block closing if the dialog reappeared. Dropping the
                        // dialog also discards its typed text, so a retry starts empty.
                        deleting = false
                        showDeleteAll = false
                        Toast.makeText(appContext, R.string.set_delete_all_failed, Toast.LENGTH_LONG).show()
                    }
                }
            },
            onDismiss = { if (!deleting) showDeleteAll = false },
        )
    }
}

/**
 * Gradient header (primary-container fading into the background), with the
 * droplet mark, the title, and its tagline.
 */
@Composable
private fun SettingsHeader() {
    // The header draws its own background rather than using a surface, so the gradient can start
    // under the status bar.
    val cs = MaterialTheme.colorScheme
    // background comes before statusBarsPadding in the chain, so the gradient fills the status-bar
    // inset while the icon and text are pushed below it. The start colour is primaryContainer at
    // 55% alpha, fading to the plain background.
    Box(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(cs.primaryContainer.copy(alpha = 0.55f), cs.background),
                ),
            )
            .statusBarsPadding()
            .padding(horizontal = 24.dp, vertical = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 44 dp circle with the primary colour at 15% alpha sits behind the droplet icon.
            // The icon has no content description, so accessibility services treat it as
            // decoration.
            Box(
                Modifier
                    .size(44.dp)
                    .background(cs.primary.copy(alpha = 0.15f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.WaterDrop, null, tint = cs.primary)
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    stringResource(R.string.nav_settings),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    stringResource(R.string.set_header_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = cs.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Edit the display name in place. Newlines are flattened to spaces and the
 * length is capped at 32 characters.
 */
@Composable
private fun NameDialog(
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The field starts from initial only when the dialog enters composition. Because the caller
    // removes the dialog on close, a later opening picks up any updated name.
    var name by rememberSaveable { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.Face, null) },
        title = { Text(stringResource(R.string.set_name_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each edit is cleaned before it is stored. Pasting "Ann\nLee" stores "Ann Lee",
                // and a pasted 40-character string keeps its first 32 UTF-16 chars. Leading and
                // trailing spaces are left as they are.
                OutlinedTextField(
                    value = name,
                    onValueChange = { value ->
                        // Single line, no newline, length cap.
                        name = value.replace('\n', ' ').take(32)
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.set_name_title)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { onConfirm(name) }),
                )
                Text(
                    stringResource(R.string.set_name_dialog_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }) {
                // The Save button and the keyboard Done action both call onConfirm with the same
                // cleaned text, so both paths behave the same.
                Text(stringResource(R.string.action_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/**
 * Type-to-confirm gate for DELETE ALL data. The confirm button stays disabled
 * until the user types the localized confirmation word (normalized for
 * Persian/Arabic variants and bidi marks, case-insensitive). While the wipe
 * runs, the input and dismiss are disabled and a spinner is shown.
 */
@Composable
private fun DeleteAllDialog(
    deleting: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The required word comes from resources, so the check follows the app language, and the same
    // word is shown as the hint argument and as the placeholder.
    val required = stringResource(R.string.set_delete_confirm_word)
    var typed by rememberSaveable { mutableStateOf("") }
    // Both sides pass through normalizeTyped before the case-insensitive compare, so a variant
    // spelling inside the resource string still matches. The result is recomputed on every
    // keystroke and drives the confirm button.
    val matches = normalizeTyped(typed).equals(normalizeTyped(required), ignoreCase = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.DeleteForever, null) },
        title = { Text(stringResource(R.string.set_delete_all_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.set_delete_all_dialog_text))
                Text(
                    stringResource(R.string.set_delete_all_type_hint, required),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                // The field is disabled while deleting, so typed text cannot change and drop the
                // match while the wipe runs.
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    singleLine = true,
                    enabled = !deleting,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(required) },
                )
                // The spinner row is shown only during the wipe. Together with the disabled
                // dismiss button and the guarded onDismissRequest, this keeps the dialog up until
                // the callback decides what to do.
                if (deleting) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(stringResource(R.string.set_delete_all_progress))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = matches && !deleting) {
                // TextButton does not recolour this explicit text colour when disabled, so the
                // colour here repeats the enabled condition. It is error red when confirm is
                // possible and onSurface at 0.38 alpha otherwise.
                Text(
                    stringResource(R.string.set_delete_all_confirm),
                    color = if (matches && !deleting) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !deleting) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/**
 * Normalize user-typed confirmation text before comparing: Persian/Arabic
 * digits to Latin, Arabic yeh/kaf to their Persian forms (common keyboard
 * variants of the same word), and strips zero-width and bidi marks so a correct
 * typing of the visible word isn't rejected over invisible characters. Trims
 * surrounding whitespace.
 */
private fun normalizeTyped(s: String): String =
    Digits.toLatin(s)
        .replace('\u064A', '\u06CC') // U+064A Arabic yeh → U+06CC Persian yeh
        .replace('\u0643', '\u06A9') // U+0643 Arabic kaf → U+06A9 Persian kaf
        .filter { c ->
            c != '\u200C' && // zero-width non-joiner
                c != '\u200F' && // right-to-left mark
                c != '\u200E'    // left-to-right mark
        }
        .trim()
