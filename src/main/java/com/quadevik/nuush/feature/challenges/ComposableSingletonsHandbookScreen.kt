/*
 * Keeps the handbook screen's fixed composable lambdas in one object, so each is created once and
 * then reused. Both titles have a LazyGridItemScope receiver, so they can only be used as lazy
 * grid item content. The label has a RowScope receiver, which suits row-scoped content slots.
 */
package com.quadevik.nuush.feature.challenges

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

/**
 * Holder for the cached composable lambdas used by the handbook screen.
 */
internal object ComposableSingletonsHandbookScreen {
    internal val challengesTitle: @Composable LazyGridItemScope.() -> Unit = @Composable {
        GridTitle(text = stringResource(R.string.ch_handbook_challenges))
    }

    internal val milestonesTitle: @Composable LazyGridItemScope.() -> Unit = @Composable {
        GridTitle(text = stringResource(R.string.ch_handbook_milestones))
    }

    internal val goToChallengesLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.ch_go_to_challenges))
    }
}
