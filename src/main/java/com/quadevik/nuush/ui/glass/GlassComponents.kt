package com.quadevik.nuush.ui.glass

import android.os.Build
import android.view.WindowManager
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.quadevik.nuush.ui.components.LocalSettings
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

val GlassNavBarHeight = 64.dp

val GlassNavBarMargin = 12.dp

/**
 * The floating capsule bar hovering over the content: a liquid slider behind the
 * active tab plus a colour change per destination. Icons are supplied by the
 * caller through [GlassNavItem].
 */
@Composable
fun GlassNavBar(
    items: List<GlassNavItem>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    backdrop: GlassBackdrop,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    val haptics = LocalSettings.current.haptics
    val scheme = MaterialTheme.colorScheme
    // Dark is judged from the theme's background, so it follows the app theme rather than the
    // system setting.
    val dark = scheme.background.luminance() < 0.5f
    val capsule = CircleShape

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(GlassNavBarHeight)
            .shadow(
                elevation = 14.dp,
                shape = capsule,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.18f),
                spotColor = Color.Black.copy(alpha = 0.22f),
            )
            .liquidGlass(backdrop, shape = capsule, style = GlassStyle.Pill)
            .selectableGroup(),
    ) {
        val density = LocalDensity.current
        // Items must be non-empty: with none, maxWidth is divided by zero and the coerceIn below
        // gets the range 0..-1, which throws.
        val cellWidth = maxWidth / items.size
        val cellWidthPx = with(density) { cellWidth.toPx() }
        // An out-of-range selection is clamped, so 5 with three items highlights tab 2 rather than
        // drawing the slider off the bar.
        val index = selectedIndex.coerceIn(0, items.lastIndex)

        // The slider is a morphing blob — two edges with different springs, so
        // motion stretches it like liquid. The leading edge moves on a stiffer
        // spring and the trailing edge catches up, so the blob stretches toward
        // the destination and contracts on arrival. No velocity is read — a fast
        // consecutive tap simply retargets from wherever each edge is.
        val left = remember { Animatable(index * cellWidthPx) }
        // The initial values are read only on first composition; later index or width changes
        // reach the edges through the effect below, so they animate instead of snapping.
        val right = remember { Animatable((index + 1) * cellWidthPx) }
        LaunchedEffect(index, cellWidthPx) {
            val to = index * cellWidthPx
            // Direction comes from where the left edge is now, not from the previous index, so a
            // tap during a move still picks the right leading edge.
            val movingRight = to > left.value
            val leading = spring<Float>(dampingRatio = 0.72f, stiffness = 700f)
            val trailing = spring<Float>(dampingRatio = 0.80f, stiffness = 240f)
            // Moving right, the left edge trails on the softer spring and the right edge leads;
            // moving left, the roles swap.
            launch { left.animateTo(to, if (movingRight) trailing else leading) }
            // Both edges animate concurrently; a new index or width cancels this effect and
            // restarts both from their current values.
            launch { right.animateTo(to + cellWidthPx, if (movingRight) leading else trailing) }
        }

        val tint = scheme.primary.copy(alpha = if (dark) 0.26f else 0.14f)
        // An infinite end resolves to the element's own height, so the highlight fades from top to
        // bottom whatever the bar's size.
        val outlineBrush = Brush.linearGradient(
            colors = listOf(
                Color.White.copy(alpha = if (dark) 0.35f else 0.9f),
                Color.White.copy(alpha = 0.05f),
            ),
            start = Offset.Zero,
            end = Offset(0f, Float.POSITIVE_INFINITY),
        )
        // The blob's width grows by how far its edges have spread, so it
        // visibly stretches mid-move and contracts to one slot on settle.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .layout { measurable, constraints ->
                    val leftPx = left.value.roundToInt()
                    // With 100 px cells, going from tab 0 to 2 with left at 40 and right at 260
                    // gives a 220 px blob. The underdamped springs can overshoot so the edges
                    // briefly cross; the clamp keeps the width non-negative, which
                    // Constraints.fixed requires.
                    val blobWidth =
                        (right.value - left.value).roundToInt().coerceAtLeast(0)
                    val placeable = measurable.measure(
                        Constraints.fixed(blobWidth, constraints.maxHeight),
                    )
                    // Taking the full width lets the blob be offset by left within the bar. The
                    // edge values are read here and in graphicsLayer, not in composition, so each
                    // frame only re-lays out and redraws.
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        placeable.placeRelative(leftPx, 0)
                    }
                }
                // Subtly flatten vertically while stretched.
                .graphicsLayer {
                    // Stretch is the span beyond one cell as a fraction of a cell, capped at 1.
                    // With 100 px cells and a 160 px span it is 0.6, giving scaleY 0.916; the full
                    // 14% squash is reached at two cells.
                    val stretch = (((right.value - left.value) - cellWidthPx) / cellWidthPx)
                        .coerceIn(0f, 1f)
                    scaleY = 1f - 0.14f * stretch
                }
                .padding(5.dp)
                .background(tint, capsule)
                .border(1.dp, outlineBrush, capsule),
        )

        // Clickable tabs above the slider.
        Row(
            modifier = Modifier.fillMaxSize(),
        ) {
            items.forEachIndexed { i, entry ->
                GlassNavTab(
                    item = entry,
                    selected = i == index,
                    onClick = {
                        if (i != index && haptics) haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                        onSelect(i)
                    },
                )
            }
        }
    }
}

/** One destination: a tappable icon over a short label, tinted by selection. */
@Composable
private fun RowScope.GlassNavTab(
    item: GlassNavItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // This source feeds both selectable and the pressed state; with indication null, the scale
    // squash is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Press-in squash: the tab shrinks while pressed and springs back on release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.86f else 1f,
        animationSpec = spring(dampingRatio = 0.4f, stiffness = 1500f),
        label = "tabScale",
    )
    val targetColor =
        if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    val color by animateColorAsState(targetColor, label = "tabColor")
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.Tab,
                interactionSource = interaction,
                indication = null,
            )
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label below already names the tab, so the icon is left out of accessibility.
        Icon(
            imageVector = item.icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = color,
        )
        Text(
            text = item.label,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Snackbar host that renders each message as a floating glass pill via
 * [liquidGlass].
 */
@Composable
fun GlassSnackbarHost(
    state: SnackbarHostState,
    modifier: Modifier = Modifier,
    backdrop: GlassBackdrop? = LocalGlassBackdrop.current,
) {
    SnackbarHost(hostState = state, modifier = modifier) { data ->
        GlassSnackbar(data, backdrop)
    }
}

@Composable
private fun GlassSnackbar(data: SnackbarData, backdrop: GlassBackdrop?) {
    val shape = RoundedCornerShape(24.dp)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .shadow(
                elevation = 10.dp,
                shape = shape,
                clip = false,
            )
            .liquidGlass(
                backdrop,
                shape = shape,
                style = GlassStyle.Pill.copy(tintAlpha = 0.66f),
            )
            .heightIn(min = 52.dp)
            .padding(start = 20.dp, end = 8.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Text(
            text = data.visuals.message,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.dp),
        )
        val actionLabel = data.visuals.actionLabel
        if (actionLabel != null) {
            // performAction resumes the showSnackbar caller with ActionPerformed; dismiss resumes
            // it with Dismissed.
            TextButton(onClick = { data.performAction() }) { Text(actionLabel) }
        }
        if (data.visuals.withDismissAction) {
            IconButton(onClick = { data.dismiss() }, content = closeIconContent)
        }
    }
}

/**
 * A modal bottom sheet with the glass treatment. While glass is live, the
 * container is a translucent surface tone and, on API 31+, the window also
 * blurs whatever is behind the sheet; otherwise the default sheet container
 * is used.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GlassBottomSheet(
    onDismissRequest: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read once so the container colour and the window blur always agree for this composition.
    val glassIsLive = glassIsLive()
    // Translucent container while glass is live so the blur behind shows
    // through; the default sheet container otherwise.
    val containerColor = if (glassIsLive) {
        MaterialTheme.colorScheme.surfaceContainerLow.copy(alpha = 0.84f)
    } else {
        BottomSheetDefaults.ContainerColor
    }
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = containerColor,
    ) {
        // Blur the window behind the sheet only while the glass treatment is live.
        if (glassIsLive) BlurBehindWindow()
        content()
    }
}

/**
 * Applies a window blur-behind to the dialog this composable lives in — a
 * no-op below API 31, or when there's no backing dialog window at all (e.g.
 * if used outside a `ModalBottomSheet`). The blur is supplemental to the
 * translucent container, so a missing window or API level just means no blur.
 */
@Composable
private fun BlurBehindWindow() {
    val view = LocalView.current
    val density = LocalDensity.current
    val radiusPx = with(density) { 24.dp.roundToPx() }
    // Keyed on the radius so a density change reapplies the blur at the new pixel size.
    DisposableEffect(view, radiusPx) {
        // Only a view hosted in a dialog window yields a window here; anywhere else, nothing is
        // changed.
        val window = (view.parent as? DialogWindowProvider)?.window
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            // The radius is set on the attributes object and written back, since changing that
            // object alone is not applied to the window.
            val params = window.attributes
            params.setBlurBehindRadius(radiusPx)
            window.attributes = params
        }
        // The sheet's dialog window can outlive this composable (glass turned off while it is
        // open), so the blur is taken off again.
        onDispose {
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            }
        }
    }
}
