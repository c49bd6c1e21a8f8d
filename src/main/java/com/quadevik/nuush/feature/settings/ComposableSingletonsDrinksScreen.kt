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

/**
 * Each val is built once when the object loads, so every use hands out the same lambda instance
 * rather than a new one per recomposition.
 */
internal object ComposableSingletonsDrinksScreen {
    internal val `lambda$1041820101`: @Composable () -> Unit =
        { Text(stringResource(R.string.set_field_name)) }

    internal val `lambda$_1401849832`: @Composable () -> Unit =
        { Text(stringResource(R.string.set_field_name_preset_hint)) }

    internal val `lambda$_394556140`: @Composable () -> Unit =
        { Icon(Icons.Rounded.Add, null) }

    internal val `lambda$289674165`: @Composable () -> Unit =
        { Text(stringResource(R.string.set_drinks_add)) }

    @Composable
    private fun `lambda__597645990$lambda$5`(
        `$this$item`: LazyItemScope,
    ): Unit {
        InfoCard(stringResource(R.string.set_drinks_intro), icon = Icons.Rounded.Info)
    }

    /**
     * The LazyItemScope receiver is never read; it is there only so the lambda fits a lazy list
     * item slot.
     */
    internal val `lambda$_597645990`: @Composable LazyItemScope.() -> Unit =
        { `lambda__597645990$lambda$5`(this) }

    internal val `lambda$_1187017912`: @Composable () -> Unit =
        { Icon(Icons.Rounded.Restore, null) }

    internal val `lambda$_1339072891`: @Composable () -> Unit =
        { Text(stringResource(R.string.set_restore_presets)) }

    /**
     * This icon carries a content description because, unlike the other icons here, its lambda has
     * no text of its own to label it.
     */
    internal val `lambda$_630145764`: @Composable () -> Unit =
        { Icon(Icons.Rounded.MoreVert, stringResource(R.string.set_more_options)) }

    @Composable
    private fun `lambda__1827621950$lambda$8`(
        `$this$TextButton`: RowScope,
    ): Unit {
        Text(stringResource(R.string.set_hydration_reset))
    }

    internal val `lambda$_1827621950`: @Composable RowScope.() -> Unit =
        { `lambda__1827621950$lambda$8`(this) }
}
