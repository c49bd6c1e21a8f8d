/*
 * Provides shared composable row contents for buttons on the goal settings screen: a clear-weight
 * label and the body of a recalculate button. As vals of a singleton object, each lambda is
 * created once and reused.
 */
package com.quadevik.nuush.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quadevik.nuush.R

internal object ComposableSingletonsGoalSettingsScreen {
    internal val clearWeightLabel: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.set_profile_weight_clear)) }

    @Composable
    private fun recalculateContent(
        buttonScope: RowScope,
    ): Unit {
        // The button's row lays out an 18 dp icon, an 8 dp gap and then the label from start to
        // end; the icon has no content description.
        Icon(
            Icons.Rounded.Refresh,
            null,
            Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.set_goal_recalculate))
    }

    internal val recalculateButtonContent: @Composable RowScope.() -> Unit =
        { recalculateContent(this) }
}
