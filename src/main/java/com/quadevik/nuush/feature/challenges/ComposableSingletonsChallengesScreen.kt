/*
 * Holds the challenges screen's fixed composable lambdas as vals of one object, so each lambda is
 * created once and the same instance is passed wherever it is used instead of being rebuilt on
 * every call. None of them takes parameters. Each reads only string resources, theme values or a
 * static icon, and Compose resolves these from the current configuration and theme when the lambda
 * runs. The receiver type decides where each one can go: LazyItemScope for lazy list items,
 * RowScope for row-scoped content slots, ColumnScope for a column slot, and no receiver for plain
 * slots.
 */
package com.quadevik.nuush.feature.challenges

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quadevik.nuush.R
import com.quadevik.nuush.ui.art.Mascot
import com.quadevik.nuush.ui.art.MascotMood

/**
 * Holder for the cached composable lambdas used by the challenges screen.
 */
internal object ComposableSingletonsChallengesScreen {
    /**
     * Header is called with no arguments, so this list item needs no data from the list state.
     */
    internal val header: @Composable LazyItemScope.() -> Unit = @Composable {
        Header()
    }

    internal val activeTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionTitle(text = stringResource(R.string.ch_section_active))
    }

    internal val emptyActive: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyActiveCard()
    }

    internal val availableTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionTitle(text = stringResource(R.string.ch_section_available))
    }

    internal val recentTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionTitle(text = stringResource(R.string.ch_section_recent))
    }

    /**
     * These two lambdas have no receiver, so they fit slots typed as plain composable lambdas,
     * unlike the RowScope labels that follow.
     */
    internal val abandonTitle: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.ch_abandon_title))
    }

    internal val abandonMessage: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.ch_abandon_message))
    }

    internal val abandonConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.ch_abandon_confirm))
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.action_cancel))
    }

    /**
     * The ColumnScope receiver means this lambda can only be placed as the content of a
     * column-scoped slot. The Row inside it places the mascot and the text side by side, centred
     * vertically.
     */
    internal val emptyActiveBody: @Composable ColumnScope.() -> Unit = @Composable {
        Row(
            Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 56 dp mascot and the 12 dp spacer start the text 68 dp after the row's 16 dp
            // padding, which is 84 dp from the slot's start edge.
            Mascot(mood = MascotMood.HAPPY, modifier = Modifier.size(56.dp))
            Spacer(Modifier.width(12.dp))
            // The colour comes from the theme's onSecondaryContainer role, so it follows theme
            // changes without extra state.
            Text(
                text = stringResource(R.string.ch_empty_active),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
    }

    internal val moreIcon: @Composable () -> Unit = @Composable {
        // The icon has no visible text, so the localized contentDescription gives screen readers a
        // label for it.
        Icon(Icons.Rounded.MoreVert, contentDescription = stringResource(R.string.ch_more_options))
    }

    internal val abandonLabel: @Composable () -> Unit = @Composable {
        Text(text = stringResource(R.string.ch_abandon))
    }
}
