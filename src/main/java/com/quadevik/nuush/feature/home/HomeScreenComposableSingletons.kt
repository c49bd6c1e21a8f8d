/*
 * Holds the home screen's fixed pieces of UI as composable lambdas stored in a singleton object,
 * so each lambda is built once when the object is initialized. None of them take parameters; their
 * text, colours and sizes come from string resources, the Material theme and fixed dp values at
 * composition time. The receiver types set where each lambda can be called: LazyItemScope blocks
 * go in lazy list item slots, the AnimatedVisibilityScope block goes in AnimatedVisibility
 * content, and the receiver-less blocks go in plain icon slots.
 */
package com.quadevik.nuush.feature.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quadevik.nuush.R
import com.quadevik.nuush.ui.art.Mascot
import com.quadevik.nuush.ui.art.MascotMood
import com.quadevik.nuush.ui.components.SectionHeader

/** Static composable content blocks shared by the home screen. */
object HomeScreenComposableSingletons {
    @JvmField
    val timelineHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            title = stringResource(R.string.home_timeline_title),
            modifier = Modifier
                .padding(top = 12.dp)
                .semantics { heading() },
        )
    }

    /**
     * Uses the muted onSurfaceVariant colour and centred text. The 32dp horizontal padding keeps
     * wrapped lines away from the list edges.
     */
    @JvmField
    val timelineEmpty: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.home_timeline_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 24.dp),
        )
    }

    /**
     * This is the only icon here with a content description, so screen readers announce it. The
     * other icons pass null and are treated as decorative.
     */
    @JvmField
    val historyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.CalendarMonth,
            contentDescription = stringResource(R.string.home_open_history),
        )
    }

    /**
     * The AnimatedVisibilityScope receiver is not used in the body, so the caller's
     * AnimatedVisibility alone decides how the banner enters and exits.
     */
    @JvmField
    val cheerBanner: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            color = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
            shape = MaterialTheme.shapes.extraLarge,
            shadowElevation = 4.dp,
        ) {
            // mergeDescendants turns the mascot and the text into one accessibility node, so they
            // are read together.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .semantics(mergeDescendants = true) {
                        // A polite live region asks the screen reader to announce the banner's
                        // text when it appears, without interrupting speech already in progress.
                        liveRegion = LiveRegionMode.Polite
                    },
            ) {
                Mascot(
                    mood = MascotMood.CHEER,
                    modifier = Modifier.size(44.dp),
                )
                // Puts an 8dp gap between the 44dp mascot and the message.
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.home_cheer),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }

    /**
     * The 18dp size is shared with nextReminderIcon. A null description keeps the icon out of
     * screen reader output.
     */
    @JvmField
    val lastDrinkIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.History,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @JvmField
    val nextReminderIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.NotificationsActive,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Uses FilterChipDefaults.IconSize so the icon matches the Material 3 filter chip icon size.
     * workoutIcon below does the same.
     */
    @JvmField
    val hotDayIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.WbSunny,
            contentDescription = null,
            modifier = Modifier.size(FilterChipDefaults.IconSize),
        )
    }

    @JvmField
    val workoutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.FitnessCenter,
            contentDescription = null,
            modifier = Modifier.size(FilterChipDefaults.IconSize),
        )
    }
}
