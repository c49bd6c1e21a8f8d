package com.quadevik.nuush.feature.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quadevik.nuush.R
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.data.model.Drink
import com.quadevik.nuush.ui.components.LocalFormatter
import com.quadevik.nuush.ui.components.cupName
import com.quadevik.nuush.ui.components.drinkName
import com.quadevik.nuush.ui.icons.IconCatalog
import kotlinx.coroutines.launch

/**
 * Home's quick-log dock: one big button logs [volumeMl] of [drink]; the drink and cup selectors
 * open their pickers, and the custom entry opens the full add sheet.
 */
@Composable
fun QuickLogDock(
    drink: Drink?,
    cup: Cup?,
    volumeMl: Int,
    onLog: () -> Unit,
    onPickDrink: () -> Unit,
    onPickCup: () -> Unit,
    onCustom: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val fmt = LocalFormatter.current
    val scope = rememberCoroutineScope()
    val press = remember { Animatable(1f) }
    val name = drinkName(drink)
    val accent = drink?.let { Color(it.color) } ?: MaterialTheme.colorScheme.primary
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = 6.dp,
    ) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Caption(stringResource(R.string.home_change_drink))
                    OutlinedButton(onClick = onPickDrink, modifier = Modifier.fillMaxWidth()) {
                        Icon(IconCatalog.icon(drink?.icon), null, Modifier.size(18.dp), tint = accent)
                        Spacer(Modifier.width(6.dp))
                        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        ComposableSingletonsQuickLogDock.expandIcon()
                    }
                }
                Column(Modifier.weight(1f)) {
                    Caption(stringResource(R.string.home_quick_change_cup))
                    OutlinedButton(onClick = onPickCup, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            if (cup != null) "${cupName(cup)} · ${fmt.volume(cup.volumeMl)}" else fmt.volume(volumeMl),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        ComposableSingletonsQuickLogDock.expandIcon()
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    scope.launch { animatePress(press) }
                    onLog()
                },
                modifier = Modifier.fillMaxWidth().height(56.dp).scale(press.value),
            ) {
                Text(
                    stringResource(R.string.home_quick_log, fmt.volume(volumeMl), name),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                stringResource(R.string.home_quick_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp),
            )
            TextButton(onClick = onCustom) { Text(stringResource(R.string.home_custom_amount_time)) }
        }
    }
}

@Composable
private fun Caption(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
    )
}
