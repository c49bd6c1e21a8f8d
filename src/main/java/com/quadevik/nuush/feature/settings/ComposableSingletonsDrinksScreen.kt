/*
 * Holds ready-made composable lambdas for the drinks settings screen: text labels, icons and an
 * intro info card, each reading its string resource when composed. Since they are vals on a
 * singleton object, every caller shares the same lambda instances. The scoped lambdas pass their
 * receiver to a private composable that ignores it and draws plain content.
 */
package com.quadevik.nuush.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quadevik.nuush.R
import com.quadevik.nuush.feature.settings.components.InfoCard
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsDrinksScreen {
    internal val nameLabel: @Composable () -> Unit =
        { Text(stringResource(R.string.set_field_name)) }

    internal val presetNameHint: @Composable () -> Unit =
        { Text(stringResource(R.string.set_field_name_preset_hint)) }

    /**
     * A null content description marks this icon as decorative for accessibility services.
     */
    internal val addIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.Add, null) }

    internal val addLabel: @Composable () -> Unit =
        { Text(stringResource(R.string.set_drinks_add)) }

    @Composable
    private fun introCard(
        itemScope: LazyItemScope,
    ): Unit {
        InfoCard(stringResource(R.string.set_drinks_intro), icon = Icons.Rounded.Info)
    }

    /**
     * Fits a lazy list item slot; the LazyItemScope receiver is forwarded to introCard but never
     * used there.
     */
    internal val introItem: @Composable LazyItemScope.() -> Unit =
        { introCard(this) }

    internal val restoreIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.Restore, null) }

    internal val restoreLabel: @Composable () -> Unit =
        { Text(stringResource(R.string.set_restore_presets)) }

    /**
     * Unlike the add and restore icons, this one has a localized content description for
     * accessibility.
     */
    internal val moreIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.MoreVert, stringResource(R.string.set_more_options)) }

    @Composable
    private fun hydrationResetText(
        buttonScope: RowScope,
    ): Unit {
        Text(stringResource(R.string.set_hydration_reset))
    }

    /**
     * Suits a button content slot, whose RowScope receiver is passed along but unused.
     */
    internal val hydrationResetLabel: @Composable RowScope.() -> Unit =
        { hydrationResetText(this) }
}
