/*
 * Renders a mostly static About and privacy screen: a header with the mascot, app name, tagline
 * and installed version, then groups built from fixed string-resource lists and rows, a footer,
 * and a licence dialog. The only state is the saveable showLicense flag, set by the licences row
 * and cleared by the dialog's OK or dismiss. The version is computed through appVersion once per
 * context. The licence text is read from the LICENSE_ASSET asset only while the dialog is showing,
 * and a fixed notice replaces it if reading fails.
 */
package com.quadevik.nuush.feature.settings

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FontDownload
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quadevik.nuush.R
import com.quadevik.nuush.feature.settings.components.InfoCard
import com.quadevik.nuush.feature.settings.components.SettingsDivider
import com.quadevik.nuush.feature.settings.components.SettingsGroup
import com.quadevik.nuush.feature.settings.components.SettingsRow
import com.quadevik.nuush.ui.art.Mascot
import com.quadevik.nuush.ui.art.MascotMood
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.theme.WaterColors

/** Name of the asset holding the licence texts shown under "Open source licences". */
private const val LICENSE_ASSET = "OFL.txt"

/**
 * About and privacy: the app's name, tagline and version, the privacy promise, what is stored on
 * the device, the permissions, the sources of the goal calculation, the font and its licence.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so appVersion runs once per context rather than on every recomposition;
    // the result supplies the name and code used in the header.
    val version = remember(context) { appVersion(context) }
    // Saveable, so an open licence dialog is restored after the activity is recreated.
    var showLicense by rememberSaveable { mutableStateOf(false) }

    NuushScaffold(
        topBar = { NuushTopBar(stringResource(R.string.set_about_title), onBack) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(bottom = 24.dp),
        ) {
            // Header: mascot, name, tagline and the installed version.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Mascot(mood = MascotMood.HAPPY, modifier = Modifier.size(88.dp))
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.app_name),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    stringResource(R.string.set_about_tagline),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // Name and code are joined before formatting, e.g. name 1.4 and code 14 give "1.4
                // (14)" inside the version string.
                Text(
                    stringResource(R.string.set_about_version, "${version.name} (${version.code})"),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            InfoCard(
                title = stringResource(R.string.set_about_privacy_title),
                text = stringResource(R.string.set_about_privacy_promise),
                icon = Icons.Rounded.Shield,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )

            // Each resource id is resolved and drawn as a BulletLine with the block icon; list
            // order is display order.
            SettingsGroup(title = stringResource(R.string.set_about_never_title)) {
                listOf(
                    R.string.set_about_never_internet,
                    R.string.set_about_never_accounts,
                    R.string.set_about_never_ads,
                    R.string.set_about_never_analytics,
                    R.string.set_about_never_cloud,
                ).forEach { BulletLine(stringResource(it), Icons.Rounded.Block) }
                Spacer(Modifier.height(8.dp))
            }

            // Same pattern with the storage icon, followed by a note under the list.
            SettingsGroup(title = stringResource(R.string.set_about_data_intro)) {
                listOf(
                    R.string.set_about_data_logs,
                    R.string.set_about_data_drinks,
                    R.string.set_about_data_settings,
                    R.string.set_about_data_messages,
                    R.string.set_about_data_challenges,
                ).forEach { BulletLine(stringResource(it), Icons.Rounded.Storage) }
                Text(
                    stringResource(R.string.set_about_data_where),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
            }

            // These rows pass no onClick; some set iconTint from WaterColors, the others use
            // SettingsRow's default tint.
            SettingsGroup(title = stringResource(R.string.set_about_permissions_title)) {
                SettingsRow(
                    icon = Icons.Rounded.Notifications,
                    title = stringResource(R.string.set_about_perm_notifications),
                    subtitle = stringResource(R.string.set_about_perm_notifications_desc),
                    iconTint = WaterColors.gold,
                )
                SettingsDivider()
                SettingsRow(
                    icon = Icons.Rounded.Vibration,
                    title = stringResource(R.string.set_about_perm_vibrate),
                    subtitle = stringResource(R.string.set_about_perm_vibrate_desc),
                )
                SettingsDivider()
                SettingsRow(
                    icon = Icons.Rounded.RestartAlt,
                    title = stringResource(R.string.set_about_perm_boot),
                    subtitle = stringResource(R.string.set_about_perm_boot_desc),
                    iconTint = WaterColors.deep,
                )
                SettingsDivider()
                SettingsRow(
                    icon = Icons.Rounded.PhoneAndroid,
                    title = stringResource(R.string.set_about_perm_none),
                    iconTint = WaterColors.success,
                )
            }

            SettingsGroup(title = stringResource(R.string.set_about_sources_title)) {
                Text(
                    stringResource(R.string.set_about_sources_intro),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp),
                )
                // Same bullet pattern with the book icon, between the intro text and the closing
                // note.
                listOf(
                    R.string.set_about_source_efsa,
                    R.string.set_about_source_weight,
                    R.string.set_about_source_acsm,
                    R.string.set_about_source_bhi,
                    R.string.set_about_source_caffeine,
                ).forEach { BulletLine(stringResource(it), Icons.Rounded.MenuBook) }
                Text(
                    stringResource(R.string.set_about_sources_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(16.dp),
                )
            }

            SettingsGroup(title = stringResource(R.string.set_about_font_title)) {
                SettingsRow(
                    icon = Icons.Rounded.FontDownload,
                    title = stringResource(R.string.set_about_font_title),
                    subtitle = stringResource(R.string.set_about_font_desc),
                )
                SettingsDivider()
                // The only row on this screen given an onClick; it opens the licence dialog by
                // setting showLicense.
                SettingsRow(
                    icon = Icons.Rounded.Description,
                    title = stringResource(R.string.set_about_licenses_title),
                    navigable = true,
                    onClick = { showLicense = true },
                )
            }

            Text(
                stringResource(R.string.set_about_footer),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(24.dp),
            )
        }
    }

    // The dialog is drawn outside the scaffold content, so it appears over the screen regardless
    // of how far the column is scrolled.
    if (showLicense) {
        // The licence text ships as an asset; when it cannot be read, a short notice stands in.
        val missing = stringResource(R.string.set_about_license_missing)
        // Any exception from opening or reading the asset becomes null, and the elvis then shows
        // missing. This remember sits inside the if, so closing the dialog drops the cached text
        // and reopening reads the asset again.
        val text = remember(context) {
            runCatching { context.assets.open(LICENSE_ASSET).bufferedReader().use { it.readText() } }.getOrNull()
        } ?: missing
        // The text body scrolls by itself, so a licence text longer than the dialog stays
        // readable.
        AlertDialog(
            onDismissRequest = { showLicense = false },
            title = { Text(stringResource(R.string.set_about_licenses_title)) },
            text = {
                Text(
                    text,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            },
            confirmButton = {
                TextButton(onClick = { showLicense = false }) { Text(stringResource(R.string.action_ok)) }
            },
        )
    }
}

/** One line of a list inside an About group. */
@Composable
private fun BulletLine(text: String, icon: androidx.compose.ui.graphics.vector.ImageVector) {
    // The icon is aligned to the top so that, when the text wraps, it stays beside the first line.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon has no content description, so accessibility services read only the text.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
