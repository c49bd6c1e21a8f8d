/*
 * Shared Compose pieces for the app's sub-screens. NuushScaffold and NuushTopBar wrap Material 3's
 * Scaffold and TopAppBar, and both fill with the theme's background colour, so the bar and the
 * body read as one surface. CupAvatar draws a cup's icon and SectionHeader draws a list heading.
 * The empty slot defaults and the back icon are lambdas held in ComposableSingletonsCommonUi, so
 * every call reuses the same instances instead of building new ones.
 */
package com.quadevik.nuush.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quadevik.nuush.data.model.Cup
import com.quadevik.nuush.ui.icons.IconCatalog

/**
 * The sub-screen frame: a transparent Scaffold with a top bar, an optional snackbar host and an
 * optional floating action button. The content receives the Scaffold's inner padding.
 */
@Composable
fun NuushScaffold(
    topBar: @Composable () -> Unit,
    snackbarHost: @Composable () -> Unit = ComposableSingletonsCommonUi.noSnackbarHost,
    floatingActionButton: @Composable () -> Unit = ComposableSingletonsCommonUi.noFloatingActionButton,
    content: @Composable (PaddingValues) -> Unit,
) {
    // The content lambda gets the inner padding and has to apply it itself; otherwise its first
    // items draw under the top bar.
    Scaffold(
        topBar = topBar,
        snackbarHost = snackbarHost,
        floatingActionButton = floatingActionButton,
        containerColor = MaterialTheme.colorScheme.background,
        content = content,
    )
}

/** A top app bar with a back arrow (mirrored in RTL), a one-line title and optional actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NuushTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsCommonUi.noActions,
) {
    // Keeping the title to one line with an ellipsis stops a long title from wrapping and crowding
    // the back button and the actions. The bar's container colour matches the one NuushScaffold
    // uses.
    TopAppBar(
        title = {
            Text(
                title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
            )
        },
        navigationIcon = {
            IconButton(onClick = onBack, content = ComposableSingletonsCommonUi.backIcon)
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/** A cup's icon on a soft circle of its tint. */
@Composable
fun CupAvatar(cup: Cup, tint: Color, size: Dp) {
    // The circle is the tint at 16% opacity, so a 48 dp avatar is a 48 dp pale disc in the same
    // hue as its icon.
    Box(
        modifier = Modifier
            .size(size)
            .background(tint.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes 55% of the avatar's size, so 48 dp gives 26.4 dp. It has no content
        // description, so screen readers skip it as decoration.
        Icon(
            IconCatalog.icon(cup.icon),
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(size * 0.55f),
        )
    }
}

/** A list section heading in the primary colour. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so any padding or sizing it carries sits
    // outside the 20 by 8 dp inset.
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.padding(horizontal = 20.dp, vertical = 8.dp),
    )
}
