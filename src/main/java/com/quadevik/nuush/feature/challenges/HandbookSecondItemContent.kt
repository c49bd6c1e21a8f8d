/*
 * Draws one badge grid cell by index: it takes the badge from items, gets its tilt from the badge
 * key, and shows a BadgeTile whose tap writes that key into the shared openKeyState.
 */
package com.quadevik.nuush.feature.challenges

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class HandbookSecondItemContent(
    private val items: List<BadgeUi>,
    private val openKeyState: MutableState<String?>
) {
    // Shows the badge at the given index; tapping it opens that badge.
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val badge = items[index]
        val tilt = tiltFor(badge.key)
        // The tap lambda is remembered per state and badge, so recomposition reuses it until
        // either one changes.
        BadgeTile(
            badge,
            tilt,
            remember(openKeyState, badge) { { openKeyState.value = badge.key } }
        )
    }
}
