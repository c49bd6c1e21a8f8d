package com.quadevik.nuush.feature.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.quadevik.nuush.ui.theme.WaterColors

import kotlin.math.sin
import kotlin.random.Random

/** Colors for the confetti bursts. */
private val CONFETTI_COLORS = listOf(
    WaterColors.shallow,
    WaterColors.deep,
    WaterColors.gold,
    WaterColors.success,
    Color(0xFFEC407A),
    Color(0xFFAB47BC),
    Color(0xFF26C6DA),
)

/**
 * Animated, game-feel water goal vessel — a tall, champagne-flute style glass drawn on a
 * [Canvas] that sloshes up as [progress] grows, shows bubbles rising through the water,
 * and starts sparkling + overflowing once the goal is met (progress > 1). The water fill
 * animates with a bouncy spring.
 *
 * The hosted [content] is stacked over the vessel and receives `highContrast` — true once
 * the animated fill exceeds 56%.
 */
@Composable
fun WaterVessel(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 300.dp,
    content: @Composable BoxScope.(highContrast: Boolean) -> Unit,
) {
    // Only the clamped value is animated, so the water level never exceeds a full glass. Any
    // amount over the goal shows up only through the overflowing flag.
    val fill = animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = spring(dampingRatio = 0.55f, stiffness = Spring.StiffnessVeryLow),
        label = "vesselFill",
    )
    // This reads the raw progress, not the animation, so sparkles appear as soon as progress
    // passes 1, even before the water finishes rising.
    val overflowing = progress > 1f

    val transition = rememberInfiniteTransition(label = "vesselWaves")
    val wave1 by transition.animateFloat(
        initialValue = 0f,
        targetValue = TWO_PI,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
        label = "wave1",
    )
    val wave2 by transition.animateFloat(
        initialValue = TWO_PI,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(3900, easing = LinearEasing), RepeatMode.Restart),
        label = "wave2",
    )
    val twinkle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing), RepeatMode.Reverse),
        label = "twinkle",
    )

    val glassOutline = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
    val glassFill = MaterialTheme.colorScheme.primary.copy(alpha = 0.06f)

    Box(modifier = modifier.fillMaxWidth().height(height)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The vessel is inset by [TOP_SPACE] of the height at the top.
            val top = size.height * TOP_SPACE
            val bottom = size.height - 3.dp.toPx()
            val bodyHeight = bottom - top
            // Tall flute: widest at the rim, tapering toward a rounded base.
            val glassWidth = minOf(size.width * 0.90f, bodyHeight * 0.74f)
            val centerX = size.width / 2f
            val left = centerX - glassWidth / 2f
            val right = centerX + glassWidth / 2f
            // The base half-width of 0.37 × glassWidth makes the base 74% as wide as the rim.
            val bottomInset = glassWidth * 0.37f
            val bottomLeft = centerX - bottomInset
            val bottomRight = centerX + bottomInset
            val baseRadius = 26.dp.toPx()

            val glass = Path().apply {
                moveTo(left, top)
                lineTo(bottomLeft, bottom - baseRadius)
                quadraticTo(bottomLeft, bottom, bottomLeft + baseRadius, bottom)
                lineTo(bottomRight - baseRadius, bottom)
                quadraticTo(bottomRight, bottom, bottomRight, bottom - baseRadius)
                lineTo(right, top)
                close()
            }

            // The spring is underdamped (damping 0.55), so fill.value can overshoot past 1 or dip
            // below 0 while settling. Clamping here keeps the water inside the glass during the
            // bounce.
            val fillAmount = fill.value.coerceIn(0f, 1f)
            // Water surface level inside the body, from bottom (0) to top of body (1).
            val surfaceY = bottom - fillAmount * bodyHeight * 0.97f
            // Surface ripple amplitude, ramping up over the first 5% of fill.
            val ripple = 7.dp.toPx() * (fillAmount * 20f).coerceAtMost(1f)

            // The wave paths span the full rim width, so this clip trims them to the tapering
            // walls.
            withTransform({ clipPath(glass) }) {
                // Glass interior tint (so an empty vessel still reads clearly).
                drawRect(glassFill)

                if (fillAmount > 0f) {
                    // Deep layer, slower-rolling, offset slightly above.
                    val deepPath = wavePath(left, right, bottom, surfaceY - ripple * 0.4f, ripple * 0.8f, glassWidth * 0.95f, wave2)
                    drawPath(deepPath, WaterColors.shallow.copy(alpha = 0.55f))
                    // Main surface layer with a depth gradient.
                    val surfacePath = wavePath(left, right, bottom, surfaceY, ripple, glassWidth * 0.7f, wave1)
                    drawPath(
                        surfacePath,
                        brush = Brush.verticalGradient(
                            colors = listOf(WaterColors.shallow, WaterColors.deep),
                            startY = surfaceY,
                            endY = bottom,
                        ),
                    )
                    // The bubble ceiling is the lowest wave trough, so bubbles fade out below the
                    // surface instead of poking through it.
                    drawBubbles(centerX, bottomInset, bottom, surfaceY + ripple, wave1)
                }
            }

            // Glass outline, drawn outside the clip so the rim stays crisp.
            drawPath(glass, glassOutline, style = Stroke(width = 3.dp.toPx()))

            // A soft glass-reflection streak on the left of the body.
            drawLine(
                Color.White.copy(alpha = 0.28f),
                start = Offset(centerX - glassWidth * 0.74f / 2f, top + bodyHeight * 0.10f),
                end = Offset(centerX - bottomInset * 0.78f, bottom - bodyHeight * 0.22f),
                strokeWidth = 6.dp.toPx(),
                cap = StrokeCap.Round,
            )

            if (overflowing) {
                // Gold rim + sparkles once over the goal — outside the clip so they shine
                // above the waterline.
                drawLine(
                    WaterColors.gold.copy(alpha = 0.35f + 0.45f * twinkle),
                    Offset(left, top), Offset(right, top),
                    strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round,
                )
                SPARKLES.forEachIndexed { i, (xFrac, yFrac) ->
                    val phase = (twinkle * Math.PI.toFloat() + i * 1.3f)
                    val intensity = 0.5f + 0.5f * sin(phase)
                    // Base sizes cycle through 4, 6.5 and 9 dp, then scale between 45% and 100%
                    // with intensity.
                    val size = (4f + i % 3 * 2.5f).dp.toPx() * (0.45f + 0.55f * intensity)
                    drawSparkle(
                        center = Offset(centerX + xFrac * glassWidth / 2f, top * yFrac),
                        radius = size,
                        color = WaterColors.gold.copy(alpha = 0.5f + 0.5f * intensity),
                    )
                }
            }
        }

        // Hosted content stacked over the vessel, beneath a [TOP_SPACE] band.
        Box(
            modifier = Modifier.fillMaxSize().padding(top = height * TOP_SPACE),
            contentAlignment = Alignment.Center,
        ) { content(fill.value > 0.56f) }
    }
}

private fun wavePath(
    left: Float,
    right: Float,
    bottom: Float,
    surfaceY: Float,
    amplitude: Float,
    wavelength: Float,
    phase: Float,
): Path = Path().apply {
    moveTo(left, bottom)
    lineTo(left, surfaceY)
    var x = left
    // The loop samples every 6 px and may stop short of right, which the following point covers.
    while (x <= right) {
        val dy = amplitude * sin((x - left) * TWO_PI / wavelength + phase)
        lineTo(x, surfaceY + dy)
        x += 6f
    }
    // Close along the actual wave so the edge isn't a flat cut.
    val endDy = amplitude * sin((right - left) * TWO_PI / wavelength + phase)
    lineTo(right, surfaceY + endDy)
    lineTo(right, bottom)
    close()
}

private fun DrawScope.drawBubbles(
    cx: Float,
    halfWidth: Float,
    bottom: Float,
    surfaceY: Float,
    phase: Float,
) {
    val waterHeight = bottom - surfaceY
    // Below 8 px of water there is no room for bubbles.
    if (waterHeight <= 8f) return
    val progress = phase / TWO_PI
    repeat(6) { i ->
        val seed = i * 0.37f
        // Each bubble loops once per wave1 cycle (2600 ms). The seed staggers them: at progress
        // 0.8, bubble 1 sits at (0.8 + 0.37) % 1 = 0.17.
        val t = (progress + seed) % 1f // 0 = bottom, 1 = surface
        // Lane centres split the base width into six equal slots. Bubble 0 sits at cx −
        // 5/6·halfWidth, plus a 4 dp sideways wobble.
        val x = cx - halfWidth + halfWidth * 2f * ((0.5f + i) / 6f) +
            4.dp.toPx() * sin(t * TWO_PI + i.toFloat())
        val y = bottom - t * waterHeight
        val r = (2 + i % 3).dp.toPx()
        drawCircle(Color.White.copy(alpha = 0.35f * (1f - t)), radius = r, center = Offset(x, y))
    }
}

private val SPARKLES = listOf(
    -0.72f to 0.45f, -0.30f to 0.15f, 0.08f to 0.60f,
    0.42f to 0.22f, 0.80f to 0.55f,
)

/** Fraction of the canvas height reserved above the vessel. */
private const val TOP_SPACE = 0.10f

private const val TWO_PI = 6.2831855f

/** A four-point sparkle star centered at [center]. */
private fun DrawScope.drawSparkle(center: Offset, radius: Float, color: Color) {
    val (cx, cy) = center.x to center.y
    val sparkle = Path().apply {
        moveTo(cx, cy - radius)
        quadraticTo(cx, cy, cx + radius, cy)
        quadraticTo(cx, cy, cx, cy + radius)
        quadraticTo(cx, cy, cx - radius, cy)
        quadraticTo(cx, cy, cx, cy - radius)
        close()
    }
    drawPath(sparkle, color)
}

// MARK: - Confetti

/**
 * A fast, minimal confetti burst that blooms up from the water and fans out. Re-launches
 * whenever [trigger] changes; nothing is drawn while [trigger] is not positive.
 */
@Composable
fun ConfettiBurst(trigger: Int, modifier: Modifier = Modifier) {
    if (trigger <= 0) return
    val progress = remember { Animatable(0f) }
    val particles = remember(trigger) {
        // The seed comes from trigger, so the same trigger always yields the same 90 particles,
        // and each new trigger gives a new pattern.
        val random = Random(trigger * 7919)
        List(90) {
            Particle(
                vx = (random.nextFloat() * 1.1f - 0.55f),
                vy = -(0.45f + random.nextFloat() * 0.75f),
                w = 6f + random.nextFloat() * 6f,
                h = 3f + random.nextFloat() * 4f,
                spin = random.nextFloat() * 2f - 1f,
                color = CONFETTI_COLORS[random.nextInt(CONFETTI_COLORS.size)],
                round = random.nextInt(4) == 0,
            )
        }
    }
    LaunchedEffect(trigger) {
        // progress is remembered without a key, so it is reset here to restart from 0 on each new
        // trigger.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(2800, easing = LinearEasing))
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        val p = progress.value
        // Nothing is drawn before the first frame or once the tween completes, so the burst
        // disappears on its own after 2.8 s.
        if (p <= 0f || p >= 1f) return@Canvas
        // This maps the 0..1 animation onto 0..2.8 time units, matching the 2800 ms tween, so t
        // counts seconds.
        val t = p * 2.8f
        val origin = Offset(size.width / 2f, size.height * 0.45f)
        // Opacity holds for the first 70% and then fades linearly. For example, p = 0.85 gives
        // 0.5.
        val alpha = if (p < 0.7f) 1f else (1f - p) / 0.3f
        for (pt in particles) {
            val x = origin.x + pt.vx * t * size.width
            // vy is negative (upward) and gravity adds 0.55·t², so each particle peaks at t = -vy
            // / 1.1. For the vy range of -0.45 to -1.2, that is t ≈ 0.41 to 1.09.
            val y = origin.y + (pt.vy * t + 0.55f * t * t) * size.height // fall + gravity
            val w = pt.w.dp.toPx(); val h = pt.h.dp.toPx()
            if (pt.round) {
                // About one particle in four is round (nextInt(4) == 0). It uses h as its radius.
                drawCircle(pt.color.copy(alpha = alpha), radius = h, center = Offset(x, y))
            } else {
                val angle = pt.spin * 540f * t
                rotate(angle, pivot = Offset(x, y)) {
                    drawRect(
                        pt.color.copy(alpha = alpha),
                        topLeft = Offset(x - w / 2f, y - h / 2f),
                        size = Size(w, h),
                    )
                }
            }
        }
    }
}
