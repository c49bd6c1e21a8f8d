/*
 * Renders the badge handbook: a lazy grid with a progress summary, then challenge badges and
 * milestone badges under their own titles, and a bottom sheet with the details of a tapped badge.
 * HandbookScreen reads the state of a HandbookViewModel built from the app container and passes
 * each BadgeUi to BadgeTile. A tap stores the badge's prefixed grid key in saveable state, and
 * each recomposition looks that key up again to build BadgeSheet. Tile and sheet share badgeName,
 * BadgeArt and the LocalFormatter formatter, and tiltFor gives each unlocked tile a small fixed
 * rotation.
 */
package com.quadevik.nuush.feature.challenges

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.quadevik.nuush.R
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.NuushScaffold
import com.quadevik.nuush.ui.components.NuushTopBar
import com.quadevik.nuush.ui.components.rememberAppContainer
import com.quadevik.nuush.ui.glass.GlassBottomSheet
import com.quadevik.nuush.ui.theme.WaterColors

@Composable
fun HandbookScreen(onBack: () -> Unit) {
    // The container is passed into the factory below; viewModel() runs that factory only when no
    // HandbookViewModel exists yet for the current owner, so later recompositions reuse the same
    // instance.
    val c = rememberAppContainer()
    val vm: HandbookViewModel = viewModel(factory = viewModelFactory { initializer { HandbookViewModel(c) } })
    // Collection pauses while the lifecycle is below STARTED, so state keeps its last value while
    // the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()

    // Selected badge grid key ("c_" or "m_" prefixed) drives BadgeSheet.
    var selectedKey by rememberSaveable { mutableStateOf<String?>(null) }

    NuushScaffold(
        topBar = { NuushTopBar(title = stringResource(R.string.ch_handbook_title), onBack = onBack) },
    ) { pad ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 104.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = pad.calculateTopPadding() + 8.dp, end = 16.dp, bottom = pad.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The summary spans the full row and stays outside the loading check, so it shows
            // whatever unlocked and total hold even before the badge lists arrive.
            item(span = { GridItemSpan(maxLineSpan) }, key = "summary") {
                SummaryCard(unlocked = state.unlocked, total = state.total)
            }
            if (!state.loading) {
                item(span = { GridItemSpan(maxLineSpan) }, key = "t_challenges") {
                    GridTitle(stringResource(R.string.ch_handbook_challenges))
                }
                // Keys use gridKey, not ui.key, so a challenge and a milestone that share a key do
                // not produce duplicate keys in the lazy grid, which it rejects.
                items(state.challengeBadges, key = { gridKey(it) }) { ui ->
                    BadgeTile(ui, tilt = tiltFor(ui.key), onClick = { selectedKey = gridKey(ui) })
                }
                item(span = { GridItemSpan(maxLineSpan) }, key = "t_milestones") {
                    GridTitle(stringResource(R.string.ch_handbook_milestones))
                }
                // Tilt is taken from ui.key without the prefix, so a challenge and a milestone
                // with the same key lean by the same angle.
                items(state.milestones, key = { gridKey(it) }) { ui ->
                    BadgeTile(ui, tilt = tiltFor(ui.key), onClick = { selectedKey = gridKey(ui) })
                }
            }
            // While loading, the grid shows only the summary item.
        }
    }

    // The sheet is found again by key on every state change, so it follows reloads of the badge
    // data. If the key is in neither list, no sheet shows but selectedKey stays set. The prefix
    // keeps a key found in both lists on the tile that was tapped.
    selectedKey?.let { key ->
        val ui = (state.challengeBadges + state.milestones).firstOrNull { gridKey(it) == key }
        // A null lookup happens when a reload removes the selected badge; the sheet then
        // disappears until the key is cleared or matches again.
        if (ui != null) {
            // Both callbacks clear selectedKey first. This way the sheet does not reopen from
            // saved state, and the go-to-challenges action then leaves through onBack.
            BadgeSheet(
                ui = ui,
                onDismiss = { selectedKey = null },
                onGoToChallenges = { selectedKey = null; onBack() },
            )
        }
    }
}

/** A badge's key in the handbook grid: "c_" for a challenge badge, "m_" for a milestone. */
private fun gridKey(ui: BadgeUi): String = (if (ui.isChallenge) "c_" else "m_") + ui.key

/**
 * The angle in degrees is derived from the key's hash. The mask keeps its low three bits (0 to 7),
 * the shift centres them on zero and the scale gives about -3.15 to +3.15. For example, bits 7
 * give (7 - 3.5) * 0.9 = 3.15. String hashes are stable, so a tile keeps its angle across
 * recompositions.
 */
internal fun tiltFor(key: String): Float = (((key.hashCode() and 7) - 3.5f) * 0.9f)

/* ─────────────────────────────────────────────────────────────
 *  SummaryCard
 * ───────────────────────────────────────────────────────────── */
@Composable
private fun SummaryCard(unlocked: Int, total: Int) {
    val fmt = LocalFormatter.current
    // The zero check avoids dividing by zero when there are no badges, which leaves an empty bar.
    // Otherwise, 3 unlocked of 12 gives 0.25.
    val fraction = if (total == 0) 0f else unlocked.toFloat() / total.toFloat()
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.tertiaryContainer, RoundedCornerShape(24.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(52.dp).background(WaterColors.gold.copy(alpha = 0.25f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The trophy is decorative; the text beside it carries the meaning, so it has no
            // content description.
            Icon(Icons.Rounded.EmojiEvents, contentDescription = null, modifier = Modifier.size(30.dp), tint = WaterColors.gold)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.ch_handbook_summary, fmt.number(unlocked), fmt.number(total)),
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
            )
            // Progress is passed as a lambda, so the indicator reads the fraction when it draws.
            LinearProgressIndicator(
                progress = { fraction }, modifier = Modifier.fillMaxWidth().height(8.dp),
                color = WaterColors.gold, trackColor = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.15f),
            )
        }
    }
}

/* ─────────────────────────────────────────────────────────────
 *  Grid title
 * ───────────────────────────────────────────────────────────── */
@Composable
internal fun GridTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp).semantics { heading() },
    )
}

/* ─────────────────────────────────────────────────────────────
 *  BadgeTile
 * ───────────────────────────────────────────────────────────── */
@Composable
internal fun BadgeTile(ui: BadgeUi, tilt: Float, onClick: () -> Unit) {
    val fmt = LocalFormatter.current
    val name = badgeName(ui.key)
    // The Int is read as a packed ARGB value, and this colour tints both the art and the tile
    // background.
    val tint = Color(ui.colorArgb)

    // Screen readers get this one description for the whole tile. The plural form is chosen by
    // ui.count, so a badge earned once and one earned several times read differently.
    val a11y = if (ui.unlocked) {
        pluralStringResource(R.plurals.ch_unlocked_desc, ui.count, name, fmt.number(ui.count))
    } else {
        stringResource(R.string.ch_locked_desc, name)
    }
    // Unlocked tiles have an empty hint, so no hint line is drawn for them. On locked tiles, a
    // progress of null or exactly 0 shows the plain locked label instead of a percentage.
    val hint = if (ui.unlocked) "" else when {
        ui.progress != null && ui.progress > 0f -> stringResource(R.string.ch_progress_hint, fmt.percent(ui.progress))
        else -> stringResource(R.string.ch_locked)
    }

    // Locked tiles fall back to a half-transparent surface variant, so they look muted next to
    // tinted unlocked ones.
    val tileBg = if (ui.unlocked) tintedSurface(tint, alpha = 0.12f)
                 else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)

    // The background comes before clickable and the padding after it, so the whole rounded tile,
    // padding included, takes the tap. mergeDescendants makes the tile a single accessibility node
    // that replaces the texts inside with a11y.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(tileBg, RoundedCornerShape(20.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = a11y }
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // TopStart places the art first, and the stamp below aligns itself to the top end over the
        // art's corner.
        Box(contentAlignment = Alignment.TopStart) {
            // Only unlocked art is rotated, so locked tiles stand straight.
            BadgeArt(
                iconKey = ui.iconKey,
                color = tint,
                locked = !ui.unlocked,
                modifier = if (ui.unlocked) Modifier.rotate(tilt) else Modifier,
                size = 72.dp,
            )
            // Unlocked challenge badges show a completion-count stamp.
            if (ui.unlocked && ui.isChallenge) {
                Text(
                    text = stringResource(R.string.ch_times_completed, fmt.number(ui.count)),
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopEnd)
                        .background(WaterColors.gold, CircleShape)
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                )
            }
        }
        // Names are capped at two lines with an ellipsis so long names do not stretch a tile
        // taller than its row neighbours.
        Text(
            name,
            color = if (ui.unlocked) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (ui.unlocked) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        if (hint.isNotEmpty()) {
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
        }
    }
}

/* ─────────────────────────────────────────────────────────────
 *  BadgeSheet
 * ───────────────────────────────────────────────────────────── */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BadgeSheet(ui: BadgeUi, onDismiss: () -> Unit, onGoToChallenges: () -> Unit) {
    val fmt = LocalFormatter.current
    // Skipping the partial state makes the sheet open fully expanded in one step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val tint = Color(ui.colorArgb)
    val name = badgeName(ui.key)

    GlassBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // The column scrolls so that long rule text and many earned dates still fit on short
        // screens. The navigation-bar padding keeps the last row above the system bar.
        Column(
            modifier = Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            BadgeArt(iconKey = ui.iconKey, color = tint, locked = !ui.unlocked, size = 112.dp)

            Text(
                name,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { heading() },
            )

            // Rule block (challenges only)
            ui.challenge?.let { def ->
                Text(
                    challengeRuleText(def),
                    color = accentOn(tint),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                // The flavour text is looked up by the challenge's key, while the rule text above
                // is built from the whole definition.
                Text(
                    challengeFlavor(def.key),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
            // This block does not depend on the challenge block, so a badge that carries both
            // definitions shows both texts.
            ui.achievement?.let { def ->
                Text(
                    achievementDescription(def),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }

            // Unlocked badges list their earned dates. Locked ones show progress and, for
            // challenges, a way back to the challenges screen.
            if (ui.unlocked) {
                // Completion count for challenges.
                if (ui.isChallenge) {
                    Text(
                        pluralStringResource(R.plurals.ch_times_completed_desc, ui.count, fmt.number(ui.count)),
                        color = accentOn(tint),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // Earned dates.
                Text(
                    stringResource(R.string.ch_earned_on),
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // Only the first entry of earnedDates gets a gold icon; the others use the accent
                // colour. With an empty list, only the heading above is shown.
                ui.earnedDates.forEachIndexed { i, ld ->
                    Row(
                        Modifier.fillMaxWidth()
                            .background(tintedSurface(tint, alpha = 0.1f), RoundedCornerShape(14.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp),
                            tint = if (i == 0) WaterColors.gold else accentOn(tint))
                        Spacer(Modifier.width(10.dp))
                        Text(fmt.dateFull(ld), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            } else {
                Text(
                    stringResource(R.string.ch_not_earned_yet),
                    style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
                )
                // Unlike the tile hint, the sheet shows the bar and percentage for any non-null
                // progress, including 0. Null progress hides both.
                ui.progress?.let { p ->
                    LinearProgressIndicator(
                        progress = { p }, modifier = Modifier.fillMaxWidth().height(8.dp),
                        color = accentOn(tint), trackColor = tint.copy(alpha = 0.18f),
                    )
                    Text(stringResource(R.string.ch_progress_hint, fmt.percent(p)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
                // Milestones get no button, since only challenge badges lead to the challenges
                // screen.
                if (ui.isChallenge) {
                    Button(onClick = onGoToChallenges, modifier = Modifier.padding(top = 4.dp)) {
                        Text(stringResource(R.string.ch_go_to_challenges))
                    }
                }
            }
        }
    }
}
