package com.quadevik.nuush.ui.splash

import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadevik.nuush.R
import com.quadevik.nuush.ui.theme.WaterColors
import com.quadevik.nuush.ui.theme.vazirmatn
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Brand splash: the outlined droplet traces itself, fills with water and
 * releases bubbles while the wordmark rises into place. Once [ready] and the
 * intro has run for at least [HOLD_MS], a circle grows from the drop and
 * clears the screen to reveal the content beneath, then [onFinished] is called.
 *
 * Drawn in a single canvas; all motion is keyed on frame time and every
 * value is a pure function of the elapsed clock.
 */
@Composable
fun NuushSplash(
    ready: Boolean,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val currentReady by rememberUpdatedState(ready)
    val currentOnFinished by rememberUpdatedState(onFinished)
    // These are read only inside draw and graphicsLayer blocks, so each tick redraws without
    // recomposing.
    val elapsedMs = remember { mutableLongStateOf(0L) }
    val exitStartMs = remember { mutableLongStateOf(-1L) }

    // Frame-time driven clock. A spike (GC, a long frame) is clamped
    // off rather than fast-forwarding the whole intro past its key beats.
    LaunchedEffect(Unit) {
        // The first frame only sets the baseline, so the clock starts at 0 rather than at the
        // absolute frame time.
        var previous = withFrameMillis { it }
        var clock = 0L
        while (true) {
            val frame = withFrameMillis { it }
            // Each frame advances the clock by at most MAX_FRAME_STEP_MS. A 200 ms stall moves it
            // only 34 ms, so the intro's beats still play in order.
            clock += (frame - previous).coerceAtMost(MAX_FRAME_STEP_MS)
            previous = frame
            // Exit start is latched once; -1 means not started. Ready is read through
            // rememberUpdatedState, so a change after launch is still seen.
            if (exitStartMs.longValue < 0L && currentReady && clock >= HOLD_MS) {
                exitStartMs.longValue = clock
            }
            elapsedMs.longValue = clock
            // onFinished is called at most once; breaking stops the clock, so elapsedMs freezes at
            // its last value.
            if (exitStartMs.longValue >= 0L && clock - exitStartMs.longValue >= EXIT_MS) {
                currentOnFinished()
                break
            }
        }
    }

    val ink = colorResource(R.color.nuush_splash)
    val drop = remember { DropShapes() }

    Box(
        modifier = modifier
            .fillMaxSize()
            // The intro owns the whole screen; nothing should respond to
            // touches meant for content it is hiding.
            .clearAndSetSemantics {}
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach(PointerInputChange::consume)
                    }
                }
            }
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                // Paint the ink behind the content.
                drawRect(ink)
                drawContent()
                val out = exitProgress(elapsedMs.longValue, exitStartMs.longValue)
                if (out > 0f) {
                    val origin = dropCenter()
                    // The cleared circle grows until it reaches the farthest
                    // corner of the screen.
                    val reach = maxOf(origin.x, size.width - origin.x)
                    // Radius to the farthest corner. On a 1080×2400 screen with the origin at
                    // (540, 1100): hypot(540, 1300) ≈ 1408.
                    val full = hypot(reach.toDouble(), maxOf(origin.y, size.height - origin.y).toDouble()).toFloat()
                    // Clear punches holes only because the offscreen layer above keeps this
                    // drawing in its own buffer.
                    drawCircle(
                        color = Color.Black,
                        radius = full * EaseInCubic.transform(out),
                        center = origin,
                        blendMode = BlendMode.Clear,
                    )
                }
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawLivingDrop(
                drop,
                elapsedMs.longValue.toFloat(),
                exitProgress(elapsedMs.longValue, exitStartMs.longValue),
            )
        }
        Text(
            text = stringResource(R.string.app_name),
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = WORDMARK_OFFSET)
                .graphicsLayer {
                    val t = elapsedMs.longValue.toFloat()
                    // The wordmark rises from 900 ms over 450 ms and fades over the first half of
                    // the exit.
                    val rise = EaseOutCubic.transform(phase(t, 900f, 450f))
                    // Build-in and exit both ride the same two values.
                    alpha = rise * (1f - phase(
                        exitProgress(elapsedMs.longValue, exitStartMs.longValue), 0f, 0.5f,
                    ))
                    translationY = (1f - rise) * 14.dp.toPx()
                },
            style = TextStyle(
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Black,
                fontFamily = vazirmatn,
                letterSpacing = 0.5.sp,
            ),
        )
    }
}

/** 0f until the exit starts; climbs to 1f over [EXIT_MS] after that. */
private fun exitProgress(elapsed: Long, exitStart: Long): Float =
    if (exitStart < 0L) 0f else ((elapsed - exitStart).toFloat() / EXIT_MS).coerceIn(0f, 1f)

/**
 * Maps t onto 0..1 across [start, start + duration]; values outside that range clamp. duration
 * must be non-zero.
 */
private fun phase(t: Float, start: Float, duration: Float): Float =
    ((t - start) / duration).coerceIn(0f, 1f)

private val UNIT = 2.3f.dp
private val LIFT = 28f.dp
private val WORDMARK_OFFSET = 70f.dp

// - HOLD_MS is the minimum intro time before the exit may begin, even when
//   content is already ready.
// - EXIT_MS is the length of the exit expansion.
// - MAX_FRAME_STEP_MS caps how far the clock advances in a single frame.
private const val HOLD_MS = 1350L
private const val EXIT_MS = 480L
/**
 * About two 60 Hz frames.
 */
private const val MAX_FRAME_STEP_MS = 34L

private val Foam = Color(0xFFB3E5FC)
private val BackWave = Color(0x7381D4FA)
private val Glow = Color(0xFF4FC3F7)
private val Ambient = Color(0xFF0A5C9C)

private fun DrawScope.dropAnchor(): Offset =
    Offset(size.width / 2f, size.height / 2f - LIFT.toPx())

private fun DrawScope.dropCenter(): Offset =
    dropAnchor() + Offset(0f, UNIT.toPx() * 5f)

/**
 * Draws the droplet at intro time [t] (ms) with exit progress [out]: the
 * ambient glow and the outline trace in first, water rises inside the outline
 * from 320ms, bubbles rise from 860ms and a glint traces from 880ms. As [out]
 * grows the whole drop swells and fades.
 */
private fun DrawScope.drawLivingDrop(s: DropShapes, t: Float, out: Float) {
    val u = UNIT.toPx()
    val anchor = dropAnchor()
    val breathe = EaseInOutCubic.transform(phase(t, 0f, 700f))
    val fill = EaseInOutCubic.transform(phase(t, 60f, 520f))
    val water = EaseOutCubic.transform(phase(t, 320f, 780f))
    val release = EaseOutCubic.transform(phase(t, 880f, 320f))
    val bubbles = phase(t, 860f, 700f)
    // The swell completes at 70% of the exit, so the drop has faded before the circle finishes.
    val swell = EaseInCubic.transform(phase(out, 0f, 0.7f))

    drawRect(
        Brush.radialGradient(listOf(Ambient.copy(alpha = 0.55f * breathe), Color.Transparent), anchor - Offset(0f, 60.dp.toPx()), maxOf(size.width, size.height) * 0.7f),
    )
    withTransform({
        // Drop geometry is in units of u. Point (54, 52) lands on the anchor, and (54, 57) is
        // dropCenter(), so the exit circle grows from the same point the drop swells about.
        translate(anchor.x - 54f * u, anchor.y - 52f * u)
        scale(u, u, Offset.Zero)
        // The droplet grows as the exit proceeds.
        scale(1f + 0.12f * swell, 1f + 0.12f * swell, Offset(54f, 57f))
    }) {
        val a = 1f - swell
        // Glow strengthens as water arrives and fades with the exit.
        drawCircle(
            Brush.radialGradient(listOf(Glow.copy(alpha = 0.35f * water * a), Color.Transparent), Offset(54f, 57f), 26f),
            radius = 26f, center = Offset(54f, 57f),
        )
        // Faint body fill beneath the rest.
        drawPath(s.drop, Color.White.copy(alpha = 0.1f * fill * a))

        if (water > 0f) {
            clipPath(s.drop) {
                // Smaller y is higher, so water rises from 80 to 56 while its waves calm.
                val level = lerp(80f, 56f, water)
                val amplitude = lerp(4.2f, 1.75f, water)
                val wide = 22f
                val near = 28f
                val drift = t / 1500f * 2f * PI.toFloat()
                // The back wave runs the other way, on a 2100 ms period and half a cycle out of
                // phase, so the two surfaces never line up.
                wavePath(s.wave, level - 2f, amplitude, wide, -t / 2100f * 2f * PI.toFloat() + PI.toFloat())
                drawPath(s.wave, BackWave.copy(alpha = BackWave.alpha * a))
                wavePath(s.wave, level, amplitude, near, drift)
                drawPath(s.wave, Brush.verticalGradient(listOf(WaterColors.shallow, Color(0xFF1565C0)), level - 3f, 77f), alpha = a)
                // The open path strokes only the surface line, not the closing edges.
                wavePath(s.wave, level, amplitude, near, drift, closed = false)
                drawPath(s.wave, Foam.copy(alpha = a), style = Stroke(1.4f))
                if (bubbles > 0f) {
                    val bloom = EaseOutCubic.transform(bubbles)
                    // The second bubble waits until 20% of the bubble phase, so it appears after
                    // the first.
                    val detach = EaseOutCubic.transform(phase(bubbles, 0.2f, 0.8f))
                    drawCircle(Foam.copy(alpha = 0.85f * bloom * a), radius = 1.6f * EaseOutBack.transform(bloom), center = Offset(60f, lerp(76f, 66f, bloom) + sin(t / 520f) * 0.6f))
                    drawCircle(Foam.copy(alpha = 0.7f * detach * a), radius = 1.1f * EaseOutBack.transform(detach), center = Offset(50.5f, lerp(77f, 70.5f, detach) + sin(t / 610f + 1.3f) * 0.5f))
                }
            }
        }

        if (fill > 0f) {
            // The outline is traced from both ends toward the middle. With length 200 and fill
            // 0.5, segments 0..50 and 150..200 are drawn. At fill 1 they meet.
            val drawn = s.dropLength / 2f * fill
            // segment is shared by the outline and the glint, so it must be reset before each use.
            s.segment.reset()
            s.dropMeasure.getSegment(0f, drawn, s.segment, true)
            s.dropMeasure.getSegment(s.dropLength - drawn, s.dropLength, s.segment, true)
            drawPath(s.segment, Glow.copy(alpha = 0.28f * a), style = Stroke(6f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(s.segment, Color.White.copy(alpha = a), style = Stroke(2.4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // Bright tips lead the two tracing ends and fade as the outline
            // closes.
            if (fill < 1f) {
                // Tip alpha is 1 − fill², so at fill 0.5 the tips are still at 0.75.
                val seam = fill * fill
                drawCircle(Color.White.copy(alpha = 1f - seam), radius = 2.2f, center = s.dropMeasure.getPosition(drawn))
                drawCircle(Color.White.copy(alpha = 1f - seam), radius = 2.2f, center = s.dropMeasure.getPosition(s.dropLength - drawn))
            }
        }

        if (release > 0f) {
            s.segment.reset()
            s.glintMeasure.getSegment(0f, s.glintLength * release, s.segment, true)
            drawPath(s.segment, Color.White.copy(alpha = 0.75f * a), style = Stroke(2.2f, cap = StrokeCap.Round))
        }
    }
}

private fun wavePath(path: Path, level: Float, amplitude: Float, startX: Float, phase: Float, closed: Boolean = true) {
    path.reset()
    // The wavelength is 24 units. startX shifts where each wave's cycle begins.
    fun y(x: Float) = level - sin((x - startX) / 24f * 2f * PI.toFloat() + phase) * amplitude
    // The wave spans x 34..74 and closes down to y 80; clipPath trims it to the drop outline.
    path.moveTo(34f, y(34f))
    for (x in 35..74) path.lineTo(x.toFloat(), y(x.toFloat()))
    if (closed) {
        path.lineTo(74f, 80f)
        path.lineTo(34f, 80f)
        path.close()
    }
}

private fun lerp(a: Float, b: Float, fraction: Float): Float = a + (b - a) * fraction
