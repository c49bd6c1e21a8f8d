package com.quadevik.nuush.feature.challenges

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.quadevik.nuush.R

/**
 * Holder for the cached composable lambdas used by the badge celebration UI.
 */
internal object ComposableSingletonsBadgeCelebration {
    /**
     * Button content holding only the localized celebration label; one stored instance serves
     * every use.
     */
    internal val awesomeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.ch_celebrate_awesome))
    }
}
