/*
 * Draws two Compose charts for drink-intake stats: a stacked column chart with a y-axis, an
 * optional goal line and tap selection, and a donut of per-drink shares. StackedBarChart measures
 * its tick, x-axis and goal labels only when their inputs change, and sizes the axis margins from
 * those measurements. Drawing and tap handling both build the plot area with plotRect, and
 * slotCenter and indexAt map between column index and x position over the same equal-width slots,
 * so hit testing lines up with what is drawn. Both charts reset and replay a grow-in animation
 * whenever their data list changes. Segment colours are looked up by drink id, falling back to
 * UnknownDrinkColor.
 */
package com.quadevik.nuush.feature.stats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.quadevik.nuush.domain.stats.ChartBucket
import com.quadevik.nuush.domain.stats.DrinkShare
import com.quadevik.nuush.domain.stats.StatsCalculator
import com.quadevik.nuush.ui.theme.WaterColors
import kotlin.math.max
import kotlin.math.min

/** Segment colour for drinks that have no entry in the colour map. */
val UnknownDrinkColor = Color(0xFF90A4AE)

/**
 * Stacked column chart: one column per bucket, each split into a stacked segment per drink,
 * on a visible y-axis, with [goalMl] drawn as a labelled dashed line and an optional
 * [highlightIndex] column label highlighted on the x-axis.
 *
 * Tapping a column with a total reports its index via [onSelect]; tapping outside a column,
 * an empty column or the already selected one reports null. The whole chart is a single
 * accessible element described by [description].
 */
@Composable
fun StackedBarChart(
    buckets: List<ChartBucket>,
    colors: Map<Long, Color>,
    xLabels: List<String?>,
    goalMl: Int?,
    goalLabel: String?,
    yLabel: (Int) -> String,
    selectedIndex: Int?,
    onSelect: (Int?) -> Unit,
    description: String,
    modifier: Modifier = Modifier,
    highlightIndex: Int? = null,
    height: Dp = 220.dp,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val labelStyle = MaterialTheme.typography.labelSmall.copy(
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    val goalStyle = MaterialTheme.typography.labelSmall.copy(
        color = WaterColors.success,
        fontWeight = FontWeight.Bold,
    )
    val gridColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)
    val trackColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    val cutColor = MaterialTheme.colorScheme.surface
    val highlightLabelColor = MaterialTheme.colorScheme.primary

    // maxTotal is 0 for an empty bucket list, and a null goal is passed to axisScale as 0;
    // axis.max is later used as the divisor for every vertical position.
    val maxTotal = buckets.maxOfOrNull { it.totalMl } ?: 0
    val axis = remember(maxTotal, goalMl) {
        StatsCalculator.axisScale(maxTotal, goalMl ?: 0)
    }
    // yLabel is a remember key, so a caller that passes a new lambda instance on each
    // recomposition causes every tick label to be measured again.
    val tickLayouts = remember(axis, labelStyle, yLabel) {
        axis.ticks.map { measurer.measure(yLabel(it), labelStyle) }
    }
    val xLabelLayouts = remember(xLabels, labelStyle) {
        xLabels.map { label -> label?.let { measurer.measure(it, labelStyle) } }
    }
    val goalLayout = remember(goalLabel, goalStyle) {
        goalLabel?.let { measurer.measure(it, goalStyle) }
    }

    // The left margin is the widest tick label plus 8dp; for example, a 60px label at density 2
    // gives 76px. Tick labels are drawn 6dp from the plot edge, which leaves 2dp spare at the
    // canvas edge.
    val yAxisWidth = (tickLayouts.maxOfOrNull { it.size.width } ?: 0) +
        with(density) { 8.dp.toPx() }
    // Only the first non-null label's height is used, since every x label shares labelStyle; with
    // no labels the band is just 8dp.
    val xAxisHeight = (xLabelLayouts.firstNotNullOfOrNull { it?.size?.height } ?: 0) +
        with(density) { 8.dp.toPx() }
    val topPadding = with(density) { 18.dp.toPx() }
    // Clamping to 1 keeps slot-width divisions finite when there are no buckets.
    val slots = buckets.size.coerceAtLeast(1)

    // Bars grow in again whenever the buckets change.
    val progress = remember { Animatable(0f) }
    // snapTo(0f) restarts the growth from zero for each new bucket list instead of continuing from
    // the current height. A list that is equal to the previous one does not relaunch the effect.
    LaunchedEffect(buckets) {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(durationMillis = 750, easing = FastOutSlowInEasing))
    }

    // Tap maps to a column by the x position mirrored for RTL; the pointer input captures
    // these lambdas at gesture-set time, so read the live values through rememberUpdatedState.
    val currentSelectedIndex by rememberUpdatedState(selectedIndex)
    val currentOnSelect by rememberUpdatedState(onSelect)
    val currentBuckets by rememberUpdatedState(buckets)

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .semantics(mergeDescendants = false) { contentDescription = description }
            .pointerInput(slots, rtl, yAxisWidth, xAxisHeight) {
                // The size used here is the pointer scope's IntSize converted to Size, so the tap
                // area matches the rectangle computed in the draw pass.
                detectTapGestures { offset ->
                    val plot = plotRect(rtl, yAxisWidth, topPadding, xAxisHeight, size.toSize())
                    val index = indexAt(currentBuckets, slots, rtl, offset.x, plot)
                    // The rules are: tapping the selected column clears the selection, and so does
                    // any tap that misses, lands on an index the current buckets no longer have,
                    // or hits a column with no intake.
                    val next = if (index == null || index == currentSelectedIndex ||
                        index !in currentBuckets.indices ||
                        currentBuckets[index].totalMl <= 0
                    ) null else index
                    currentOnSelect(next)
                }
            },
    ) {
        val plot = plotRect(rtl, yAxisWidth, topPadding, xAxisHeight, size)
        // A canvas too small to fit the margins draws nothing at all, including the gridlines.
        if (plot.width <= 0f || plot.height <= 0f) return@Canvas

        val tickGap = 6.dp.toPx()

        // Horizontal gridlines + y-axis labels at the axis ticks.
        tickLayouts.forEachIndexed { i, tickLayout ->
            val value = axis.ticks[i]
            // For example, with axis.max 2000, a tick of 500, plot.top 18 and plot.bottom 218, y =
            // 218 - 200 * 500 / 2000 = 168.
            val y = plot.bottom - (plot.bottom - plot.top) * value / axis.max
            drawLine(
                color = gridColor,
                start = Offset(plot.left, y),
                end = Offset(plot.right, y),
                strokeWidth = if (value == 0) 1.5.dp.toPx() else 1.dp.toPx(),
            )
            // Labels sit in the reserved left margin (mirrored side for RTL), so they can
            // never collide with a bar.
            val labelX = if (rtl) plot.right + tickGap
            else plot.left - tickGap - tickLayout.size.width
            // Each tick label is centred vertically on its gridline.
            val labelY = y - tickLayout.size.height / 2f
            drawText(tickLayout, topLeft = Offset(labelX, labelY))
        }

        // Each bar takes 62% of its slot, capped at 26dp; a 300px plot with 7 slots gives about
        // 26.6px.
        val barWidth = min(plot.width / slots * 0.62f, 26.dp.toPx())
        // The radius never exceeds half the bar width, so narrow bars get a semicircular top
        // instead of overlapping corners.
        val radius = min(barWidth / 2f, 8.dp.toPx())
        // While any column is selected, the segments of every other column are drawn at 35% alpha;
        // the background tracks are not dimmed.
        val dims = currentSelectedIndex != null
        val divider = 1.5.dp.toPx()
        val trackHeight = plot.bottom - plot.top

        buckets.forEachIndexed { index, bucket ->
            val center = slotCenter(slots, rtl, index, plot)
            val left = center - barWidth / 2f
            // Future buckets only fade their background track; their segments use the dimming
            // alpha alone.
            val alpha = if (bucket.isFuture) 0.5f else 1f
            val dimmed = dims && currentSelectedIndex != index

            // Background track: the full y-scale, so column heights read against each other.
            drawRoundRect(
                color = trackColor,
                topLeft = Offset(left, plot.top),
                size = Size(barWidth, trackHeight),
                cornerRadius = CornerRadius(radius, radius),
                alpha = alpha,
            )

            if (bucket.totalMl > 0) {
                // For example, with a 200px track, 1500 ml against an axis.max of 2000 and
                // progress at 0.5, the column is 75px tall.
                val filledHeight = trackHeight * bucket.totalMl / axis.max * progress.value
                val top = plot.bottom - filledHeight
                // The filled column has fully rounded top corners and bottom corners at a third of
                // that radius. Segments are plain rectangles clipped to this shape, so only the
                // outer outline is rounded.
                val clip = Path().apply {
                    addRoundRect(
                        RoundRect(
                            left = left,
                            top = top,
                            right = left + barWidth,
                            bottom = plot.bottom,
                            topLeftCornerRadius = CornerRadius(radius, radius),
                            topRightCornerRadius = CornerRadius(radius, radius),
                            bottomLeftCornerRadius = CornerRadius(radius / 3f, radius / 3f),
                            bottomRightCornerRadius = CornerRadius(radius / 3f, radius / 3f),
                        ),
                    )
                }
                clipPath(clip) {
                    // Segments stack upward from the baseline in list order, each taking its share
                    // of the filled height. For example, 1000 ml and 500 ml in a 150px column
                    // become 100px and 50px.
                    var cursor = plot.bottom
                    bucket.segments.forEachIndexed { segIndex, segment ->
                        val segHeight = filledHeight * segment.ml / bucket.totalMl
                        val color = colors[segment.drinkId] ?: UnknownDrinkColor
                        cursor -= segHeight
                        drawRect(
                            color = color,
                            topLeft = Offset(left, cursor),
                            size = Size(barWidth, segHeight),
                            alpha = if (dimmed) 0.35f else 1f,
                        )
                        // Thin theme-colored "cuts" separate stack segments.
                        val isTop = segIndex == bucket.segments.lastIndex
                        // A cut is drawn on the top edge of every segment except the last, and
                        // only when the segment is taller than 3dp, so a thin segment is not
                        // covered by its own divider.
                        if (!isTop && segHeight > divider * 2f) {
                            drawLine(
                                color = cutColor,
                                start = Offset(left, cursor),
                                end = Offset(left + barWidth, cursor),
                                strokeWidth = divider,
                            )
                        }
                    }
                }
            }
        }

        // The goal: dashed success line across the plot with a small label.
        if (goalMl != null && goalMl in 1..axis.max) {
            // A goal of zero or below, or one above axis.max, draws neither the line nor its
            // label.
            val goalY = plot.bottom - (plot.bottom - plot.top) * goalMl / axis.max
            drawLine(
                color = WaterColors.success,
                start = Offset(plot.left, goalY),
                end = Offset(plot.right, goalY),
                strokeWidth = 1.5.dp.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(6.dp.toPx(), 4.dp.toPx()), 0f,
                ),
            )
            if (goalLayout != null) {
                // The goal label sits 2dp above the line at the end away from the y-axis: the
                // right edge for LTR, the left edge for RTL.
                val labelX = if (rtl) plot.left else plot.right - goalLayout.size.width
                drawText(
                    goalLayout,
                    topLeft = Offset(labelX, goalY - goalLayout.size.height - 2.dp.toPx()),
                )
            }
        }

        // X-axis labels: drawn in index order, skipping any that would collide with the
        // previously placed one, so no two labels overlap.
        val gap = 4.dp.toPx()
        // NaN means no label has been placed yet. Otherwise the value holds the leading edge in
        // reading direction of the last placed label: its right edge for LTR, its left edge for
        // RTL.
        var lastExtent = Float.NaN
        xLabelLayouts.forEachIndexed { index, layout ->
            if (layout == null) return@forEachIndexed
            val center = slotCenter(slots, rtl, index, plot)
            val left = center - layout.size.width / 2f
            val right = center + layout.size.width / 2f
            // For example, in LTR with the previous right edge at 100 and an 8px gap, a label
            // starting at 105 is skipped. The next label is then still compared against 100.
            val fits = lastExtent.isNaN() ||
                if (rtl) right <= lastExtent - gap else left >= lastExtent + gap
            if (!fits) return@forEachIndexed
            // Color.Unspecified keeps the colour the layout was measured with.
            val color = if (index == selectedIndex || index == highlightIndex) {
                highlightLabelColor
            } else Color.Unspecified
            // Center on the column but keep the label on-canvas at the edges.
            val drawX = left.coerceIn(0f, max(0f, size.width - layout.size.width))
            drawText(layout, color = color, topLeft = Offset(drawX, plot.bottom + gap))
            lastExtent = if (rtl) left else right
        }
    }
}

/** The plottable rectangle (between the axis labels), mirrored for right-to-left layouts. */
private fun plotRect(
    rtl: Boolean,
    yAxisWidth: Float,
    topPadding: Float,
    xAxisHeight: Float,
    size: Size,
): Rect = Rect(
    left = if (rtl) 0f else yAxisWidth,
    top = topPadding,
    right = if (rtl) size.width - yAxisWidth else size.width,
    bottom = size.height - xAxisHeight,
)

/**
 * Index 0 sits at the start side. For example, with a plot from 40 to 340 and 6 slots of 50px,
 * index 2 is centred at 165 in LTR and at 215 in RTL.
 */
private fun slotCenter(slots: Int, rtl: Boolean, index: Int, plot: Rect): Float {
    val slotWidth = (plot.right - plot.left) / slots
    return if (rtl) plot.right - (index + 0.5f) * slotWidth
    else plot.left + (index + 0.5f) * slotWidth
}

/**
 * This is the inverse of slotCenter: the x position measured from the start side, divided by the
 * slot width and truncated. For example, x = 165 in the LTR case above gives 125 / 50 = 2.5, which
 * becomes index 2.
 */
private fun indexAt(
    buckets: List<ChartBucket>,
    slots: Int,
    rtl: Boolean,
    x: Float,
    plot: Rect,
): Int? {
    // Both plot edges count as inside.
    if (x < plot.left || x > plot.right || buckets.isEmpty()) return null
    val slotWidth = (plot.right - plot.left) / slots
    val fromStart = if (rtl) plot.right - x else x - plot.left
    // A tap exactly on the far edge would compute index slots, so the result is clamped to the
    // last bucket.
    return (fromStart / slotWidth).toInt().coerceIn(0, buckets.size - 1)
}

/**
 * A compact animated donut of drink shares with [centerValue] and [centerCaption] in the
 * center. It is one accessible element described by [description].
 */
@Composable
fun DonutChart(
    shares: List<DrinkShare>,
    colors: Map<Long, Color>,
    centerValue: String,
    centerCaption: String,
    description: String,
    modifier: Modifier = Modifier,
    diameter: Dp = 156.dp,
) {
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    val sweep = remember { Animatable(0f) }
    // Each new shares list sweeps the donut in again from zero.
    LaunchedEffect(shares) {
        sweep.snapTo(0f)
        sweep.animateTo(1f, tween(durationMillis = 900, easing = FastOutSlowInEasing))
    }
    Box(
        modifier = modifier
            .size(diameter)
            .semantics(mergeDescendants = false) { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 20.dp.toPx()
            val inset = stroke / 2f
            // The arc bounds are inset by half the stroke width, so the thick stroke stays within
            // the canvas.
            val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
            drawArc(
                color = trackColor,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = stroke),
            )
            // Small gaps between slices when there is more than one.
            val gap = if (shares.size > 1) 2.5f else 0f
            // Slices start at -90°, the top of the circle, and are drawn in list order.
            var start = -90f
            val budget = 360f * sweep.value
            shares.forEach { share ->
                val sweepAngle = 360f * share.fraction * sweep.value - gap
                // Slices narrower than 0.3° are skipped, and so is any slice whose start lies
                // beyond the angle swept so far.
                if (sweepAngle > 0.3f && start - (-90f) < budget) {
                    drawArc(
                        color = colors[share.drinkId] ?: UnknownDrinkColor,
                        startAngle = start + gap / 2f,
                        sweepAngle = sweepAngle,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Butt),
                    )
                }
                // The start moves by the slice's full span, not its shortened sweep, so the gaps
                // do not add up around the ring.
                start += 360f * share.fraction * sweep.value
            }
        }
        // Box centre alignment places this text in the hole of the ring, over the canvas.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                centerValue,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                centerCaption,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
