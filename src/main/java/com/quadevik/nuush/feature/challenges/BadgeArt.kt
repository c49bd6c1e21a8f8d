/*
 * Draws a challenge badge as a scalloped medallion on a Compose Canvas, with the vector from
 * badgeIcon(iconKey) layered on top. BadgeArt sizes everything from the canvas's smaller side and
 * gets the wavy outline from scallopPath. A locked badge is a flat, muted shape with a small lock
 * disc in one corner. An unlocked one is shadowed and gradient-filled, with a plate and a gloss
 * arc. Two helpers derive colours from the current Material surface.
 */
package com.quadevik.nuush.feature.challenges

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Every radius, stroke and child size below is a fraction of [size] (72dp by default), so the
 * whole badge scales together.
 */
@Composable
fun BadgeArt(
    iconKey: String,
    color: Color,
    locked: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
) {
    val lockedTint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)
    val lockedRing = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f)
    // Highlight is 45% of the way from [color] to white, and shadow is 25% toward black. Only the
    // unlocked gradients use them, because the locked colours come from onSurface.
    val highlight = lerp(color, Color.White, 0.45f)
    val shadow = lerp(color, Color.Black, 0.25f)

    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Using the smaller side keeps the badge whole on a non-square canvas. At 72dp the
            // outer radius is 36dp and the troughs sit at 36 × 0.88 ≈ 31.7dp.
            val minDimension = minOf(this.size.width, this.size.height)
            val center = Offset(this.size.width / 2f, this.size.height / 2f)
            val outerRadius = minDimension / 2f
            val innerRadius = outerRadius * 0.88f
            // Fourteen bumps. This path serves both the locked fill and the unlocked body, while
            // the shadow builds a copy shifted down by 3% of the smaller side.
            val scallop = scallopPath(center, outerRadius, innerRadius, 14)

            if (locked) {
                drawPath(scallop, color = lockedTint)
                drawCircle(
                    color = lockedRing,
                    radius = outerRadius * 0.66f,
                    center = center,
                    style = Stroke(width = minDimension * 0.03f),
                )
            } else {
                // Soft drop shadow.
                drawPath(
                    path = scallopPath(center + Offset(0f, minDimension * 0.03f), outerRadius, innerRadius, 14),
                    color = Color.Black.copy(alpha = 0.12f),
                )
                // Badge body.
                drawPath(
                    path = scallop,
                    brush = Brush.radialGradient(
                        colors = listOf(highlight, color),
                        center = center,
                        radius = outerRadius,
                    ),
                )
                // Inner ring plate the icon sits on.
                drawCircle(
                    color = Color.White,
                    radius = outerRadius * 0.70f,
                    center = center,
                )
                // The white plate has radius 0.70 and this disc 0.62 of the outer radius, leaving
                // a white rim of 0.08 × 36 ≈ 2.9dp at 72dp. The gradient runs diagonally from the
                // top-left highlight to the bottom-right shadow.
                drawCircle(
                    brush = Brush.linearGradient(
                        colors = listOf(highlight, color, shadow),
                        start = Offset(center.x - outerRadius, center.y - outerRadius),
                        end = Offset(center.x + outerRadius, center.y + outerRadius),
                    ),
                    radius = outerRadius * 0.62f,
                    center = center,
                )
                // Glossy arc.
                drawArc(
                    color = Color.White.copy(alpha = 0.35f),
                    startAngle = 200f,
                    sweepAngle = 110f,
                    useCenter = false,
                    topLeft = Offset(center.x - outerRadius * 0.48f, center.y - outerRadius * 0.48f),
                    size = Size(outerRadius * 0.96f, outerRadius * 0.96f),
                    style = Stroke(width = minDimension * 0.045f),
                )
            }
        }

        // Drawn after the Canvas, so it sits on top, at 0.46 × 72dp ≈ 33dp.
        Icon(
            imageVector = badgeIcon(iconKey),
            contentDescription = null,
            modifier = Modifier.size(size * 0.46f),
            tint = if (locked) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.28f) else Color.White,
        )

        // The lock disc is 0.34 × 72 ≈ 24.5dp, with about 4.3dp of padding on each side, leaving a
        // glyph of roughly 16dp.
        if (locked) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.34f)
                    .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                    .padding(size * 0.06f),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.Lock,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

private fun scallopPath(center: Offset, outer: Float, inner: Float, bumps: Int): Path {
    val path = Path()
    val step = (2 * PI.toFloat()) / bumps
    val halfStep = step / 2f
    // Control point radius chosen so each curved bump peaks at the outer radius.
    val controlRadius = outer * 2f - cos(halfStep) * inner
    val startAngle = -PI.toFloat() / 2f
    // Starts at the top (−π/2, with y growing downward) on the inner radius, so each bump runs
    // from one trough to the next.
    path.moveTo(center.x + inner * cos(startAngle), center.y + inner * sin(startAngle))
    for (i in 0 until bumps) {
        val angle = -PI.toFloat() / 2f + i * step
        val midAngle = angle + halfStep
        val outerX = center.x + controlRadius * cos(midAngle)
        val outerY = center.y + controlRadius * sin(midAngle)
        val innerX = center.x + inner * cos(angle + step)
        val innerY = center.y + inner * sin(angle + step)
        // Each curve ends on the next trough. After [bumps] steps the angle has turned a full
        // circle back to the start.
        path.quadraticTo(outerX, outerY, innerX, innerY)
    }
    path.close()
    return path
}

/** The surface colour with [tint] laid over it at [alpha]. */
@Composable
fun tintedSurface(tint: Color, alpha: Float): Color =
    tint.copy(alpha = alpha).compositeOver(MaterialTheme.colorScheme.surface)

/**
 * The badge [tint] made legible on the current surface: darkened on a light surface, lightened on
 * a dark one.
 */
@Composable
fun accentOn(tint: Color): Color =
    if (MaterialTheme.colorScheme.surface.luminance() > 0.5f) lerp(tint, Color.Black, 0.3f)
    else lerp(tint, Color.White, 0.3f)
