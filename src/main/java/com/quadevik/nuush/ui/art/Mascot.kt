/*
 * Draws an animated droplet character on a Compose Canvas, with every size and position given as a
 * fraction of the square side s so the art scales with the canvas. Mascot runs four infinite
 * animations (bob, blink, wag, loop) and turns bob into a mood-dependent vertical lift. It passes
 * these current values to drawMascot, which paints the whole figure for the chosen mood. drawZ and
 * drawSparkle are small helpers called only for the SLEEPY and CHEER extras.
 */
package com.quadevik.nuush.ui.art

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.PI
import kotlin.math.sin

private val BodyLight = Color(0xFF7FD6FF)
private val BodyMid = Color(0xFF3FA9F5)
private val BodyDeep = Color(0xFF1E6FD9)
private val ThirstyLight = Color(0xFFBDE7FA)
private val ThirstyDeep = Color(0xFF6FB3E8)
private val Outline = Color(0xFF14519E)
private val Ink = Color(0xFF12233A)
private val Cheek = Color(0xFFFF8A9A)
private val Tongue = Color(0xFFFF6F86)
private val Sweat = Color(0xFFB3E5FC)
private val Zzz = Color(0xFF5C8DD6)
private val ShadowColor = Color(0xFF0B3A66)

/**
 * The mascot: a droplet drawn entirely with Compose shapes and animated with
 * `rememberInfiniteTransition`. [mood] picks the eyes, mouth, arms and extras:
 * `CHEER` waves its arms with sparkles, `SLEEPY` floats Z's, and `THIRSTY` uses a
 * paler palette and a falling sweat drop.
 *
 * The `modifier` controls size and placement; the artwork stays centred and square.
 */
@Composable
fun Mascot(mood: MascotMood = MascotMood.HAPPY, modifier: Modifier = Modifier) {
    // All four floats share this one transition, but each follows its own repeat spec
    // independently.
    val t = rememberInfiniteTransition(label = "mascot")
    // bob eases from 0 to 1 over 1400 ms and then reverses, so one full rise-and-fall takes 2800
    // ms.
    val bob by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "bob",
    )
    // The keyframes set the values, so both bounds are 1. Eyes stay open until 3850 ms, squeeze to
    // 0.08 at 3950 ms, reopen by 4080 ms and hold until 4200 ms, when the cycle repeats.
    val blink by t.animateFloat(
        1f, 1f,
        infiniteRepeatable(
            keyframes {
                durationMillis = 4200
                1f at 0
                1f at 3850
                0.08f at 3950
                1f at 4080
            },
        ),
        label = "blink",
    )
    // wag swings between -1 and 1 every 380 ms and is read only for the CHEER arm swing.
    val wag by t.animateFloat(
        -1f, 1f,
        infiniteRepeatable(tween(380, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "wave",
    )
    // loop ramps linearly from 0 to 1 every 2600 ms and then jumps back to 0. It is the shared
    // phase for the sparkles, the Z's and the sweat drop.
    val loop by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
        label = "loop",
    )

    // aspectRatio asks for a square. s and origin still centre a square of the smaller side if the
    // constraints force another shape.
    Canvas(modifier.aspectRatio(1f)) {
        val s = minOf(size.width, size.height)
        val origin = Offset((size.width - s) / 2f, (size.height - s) / 2f)
        val bobAmp = when (mood) {
            MascotMood.CHEER -> 0.05f
            MascotMood.SLEEPY -> 0.015f
            else -> 0.03f
        }
        // Maps bob from 0..1 to -1..1 and scales it. With s = 200 and the default 0.03 amplitude,
        // bob = 1 gives a lift of 6 px and bob = 0 gives -6 px. Lift is subtracted from y, so
        // positive lift raises the body.
        val lift = (bob - 0.5f) * 2f * bobAmp * s
        drawMascot(mood, s, origin, lift, bob, blink, wag, loop)
    }
}

/**
 * Paints back to front, so later shapes cover earlier ones: shadow, arms, body, highlights, eyes,
 * cheeks, mouth, then mood extras. The arms are drawn before the body, which hides their inner
 * ends.
 */
private fun DrawScope.drawMascot(
    mood: MascotMood,
    s: Float,
    origin: Offset,
    lift: Float,
    bob: Float,
    blink: Float,
    wag: Float,
    loop: Float,
) {
    val cx = origin.x + s * 0.5f
    val top = origin.y + s * 0.10f - lift
    // The body's rounded bottom reaches 0.60 s + 0.29 s = 0.89 s before lift, which sits just
    // above the shadow at 0.925 s.
    val center = Offset(cx, origin.y + s * 0.60f - lift)
    val r = s * 0.29f
    val outline = s * 0.018f

    // The shadow narrows as the body rises, from 0.46 s at bob 0 to 0.40 s at bob 1. Its y ignores
    // lift, so it stays on the ground.
    val shadowW = s * (0.46f - bob * 0.06f)
    drawOval(
        ShadowColor.copy(alpha = 0.14f),
        topLeft = Offset(cx - shadowW / 2f, origin.y + s * 0.925f),
        size = Size(shadowW, s * 0.05f),
    )

    val nubLen = s * 0.11f
    val nubW = s * 0.045f
    val limb = if (mood == MascotMood.THIRSTY) ThirstyDeep else BodyDeep
    when (mood) {
        MascotMood.CHEER -> {
            // Multiplying by side sends the two hands in opposite directions. With wag = 1, the
            // left hand moves up by 0.025 s and the right hand moves down by the same amount.
            val swing = wag * s * 0.025f
            listOf(-1f, 1f).forEach { side ->
                val start = Offset(cx + side * r * 0.8f, center.y - r * 0.05f)
                val end = Offset(
                    cx + side * (r + nubLen),
                    center.y - r * 0.75f + side * swing,
                )
                drawLine(limb, start, end, strokeWidth = nubW, cap = StrokeCap.Round)
                drawCircle(limb, nubW * 0.85f, end)
            }
        }
        // SLEEPY draws no arms at all.
        MascotMood.SLEEPY -> { }
        else -> {
            listOf(-1f, 1f).forEach { side ->
                val start = Offset(cx + side * r * 0.8f, center.y + r * 0.05f)
                val end = Offset(cx + side * (r + s * 0.07f), center.y + r * 0.38f)
                drawLine(limb, start, end, strokeWidth = nubW, cap = StrokeCap.Round)
            }
        }
    }

    // The drop runs from the tip down the right side to centre height. It then arcs 180° from
    // angle 0, which passes through the bottom because y grows downward. A mirrored curve returns
    // it to the tip. forceMoveTo = false keeps the outline one connected piece.
    val drop = Path().apply {
        moveTo(cx, top)
        cubicTo(cx + s * 0.05f, top + s * 0.14f, cx + r, center.y - r * 0.62f, cx + r, center.y)
        arcTo(
            rect = Rect(center, radius = r),
            startAngleDegrees = 0f,
            sweepAngleDegrees = 180f,
            forceMoveTo = false,
        )
        cubicTo(cx - r, center.y - r * 0.62f, cx - s * 0.05f, top + s * 0.14f, cx, top)
        close()
    }

    val bodyColors = if (mood == MascotMood.THIRSTY) {
        listOf(ThirstyLight, ThirstyDeep)
    } else {
        listOf(BodyLight, BodyMid, BodyDeep)
    }
    // The gradient spans the tip to the bottom of the circle. THIRSTY uses two stops and every
    // other mood uses three.
    drawPath(
        drop,
        Brush.verticalGradient(
            bodyColors,
            startY = top,
            endY = center.y + r,
        ),
    )
    drawPath(drop, Outline.copy(alpha = 0.55f), style = Stroke(outline, join = StrokeJoin.Round))

    // Glossy highlight: one upper-left lobe + a tiny specular dot.
    withTransform({ rotate(28f, pivot = Offset(cx - r * 0.52f, center.y - r * 0.55f)) }) {
        drawOval(
            Color.White.copy(alpha = 0.55f),
            topLeft = Offset(cx - r * 0.52f - r * 0.12f, center.y - r * 0.55f - r * 0.24f),
            size = Size(r * 0.24f, r * 0.48f),
        )
    }
    drawCircle(Color.White.copy(alpha = 0.6f), r * 0.06f, Offset(cx - r * 0.38f, center.y - r * 0.98f))

    // Eyes.
    val eyeY = center.y - r * 0.08f
    val eyeDx = r * 0.36f
    val eyeN = s * 0.058f
    val eyeTall = s * 0.078f
    val strokeW = s * 0.022f
    when (mood) {
        MascotMood.HAPPY, MascotMood.THIRSTY -> {
            listOf(-1f, 1f).forEach { side ->
                val ex = cx + side * eyeDx
                // Eye height follows blink but never drops below the stroke width. With s = 200,
                // the 0.08 blink gives 15.6 × 0.08 ≈ 1.25 px, which is raised to 4.4 px.
                val h = (eyeTall * blink).coerceAtLeast(strokeW)
                drawOval(
                    Ink,
                    topLeft = Offset(ex - eyeN / 2f, eyeY - h / 2f),
                    size = Size(eyeN, h),
                )
                // The white catchlight is skipped whenever blink is 0.5 or less, so it disappears
                // while the eye is mostly shut.
                if (blink > 0.5f) {
                    drawCircle(Color.White, eyeN * 0.2f, Offset(ex + eyeN * 0.14f, eyeY - h * 0.2f))
                }
            }
        }
        MascotMood.CHEER -> {
            listOf(-1f, 1f).forEach { side ->
                val ex = cx + side * eyeDx
                // An arc from 200° sweeping to 340° traces the upper part of the ellipse, which
                // draws upturned, closed happy eyes.
                drawArc(
                    Ink,
                    startAngle = 200f,
                    sweepAngle = 140f,
                    useCenter = false,
                    topLeft = Offset(ex - eyeN * 0.75f, eyeY - eyeTall * 0.35f),
                    size = Size(eyeN * 1.5f, eyeTall),
                    style = Stroke(strokeW, cap = StrokeCap.Round),
                )
            }
        }
        MascotMood.SLEEPY -> {
            listOf(-1f, 1f).forEach { side ->
                val ex = cx + side * eyeDx
                // This arc runs from 20° to 160°, the lower part of the ellipse, giving drooping
                // lids.
                drawArc(
                    Ink,
                    startAngle = 20f,
                    sweepAngle = 140f,
                    useCenter = false,
                    topLeft = Offset(ex - eyeN * 0.75f, eyeY - eyeTall * 0.55f),
                    size = Size(eyeN * 1.5f, eyeTall * 0.8f),
                    style = Stroke(strokeW, cap = StrokeCap.Round),
                )
            }
        }
    }

    // Cheeks.
    listOf(-1f, 1f).forEach { side ->
        val cxk = cx + side * r * 0.62f
        // The cheek's left edge is nubW (0.045 s) before cxk, and its width is 0.09 s, so it is
        // centred on cxk. Its height of 0.044 s is twice strokeW, so it is also centred vertically
        // on center.y + 0.16 r.
        drawOval(
            Cheek.copy(alpha = if (mood == MascotMood.THIRSTY) 0.3f else 0.5f),
            topLeft = Offset(cxk - nubW, center.y + r * 0.16f - strokeW),
            size = Size(s * 0.09f, s * 0.044f),
        )
    }

    // Mouth.
    val mouthY = center.y + r * 0.20f
    when (mood) {
        MascotMood.HAPPY -> {
            drawArc(
                Ink,
                startAngle = 20f,
                sweepAngle = 140f,
                useCenter = false,
                topLeft = Offset(cx - s * 0.065f, mouthY - s * 0.06f),
                size = Size(s * 0.13f, s * 0.09f),
                style = Stroke(strokeW, cap = StrokeCap.Round),
            )
        }
        MascotMood.CHEER -> {
            val mw = s * 0.15f
            // useCenter fills the lower half-disc as an open mouth. The disc's centre is at mouthY
            // + 0.05 mw, so the tongue, spanning mouthY + 0.21 mw to + 0.47 mw, sits inside its
            // lower part.
            drawArc(
                Ink,
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = true,
                topLeft = Offset(cx - mw / 2f, mouthY - mw * 0.45f),
                size = Size(mw, mw),
            )
            drawOval(
                Tongue,
                topLeft = Offset(cx - mw * 0.22f, mouthY - mw * 0.45f + mw * 0.66f),
                size = Size(mw * 0.44f, mw * 0.26f),
            )
        }
        MascotMood.SLEEPY -> {
            // The small "o" mouth breathes with bob, growing by up to 0.012 s.
            val oSize = s * 0.04f + s * 0.012f * bob
            drawOval(
                Ink,
                topLeft = Offset(cx - oSize / 2f, mouthY - oSize * 0.3f),
                size = Size(oSize, oSize * 1.15f),
                style = Stroke(strokeW * 0.8f),
            )
        }
        MascotMood.THIRSTY -> {
            val mw = s * 0.12f
            // The tongue is drawn before the mouth, which covers its top. The mouth's half-ellipse
            // ends at mouthY + 0.15 mw, while the tongue reaches mouthY + 0.45 mw, so its lower
            // part shows below the lip.
            drawOval(
                Tongue,
                topLeft = Offset(cx - mw * 0.2f, mouthY - mw * 0.35f + mw * 0.3f),
                size = Size(mw * 0.4f, mw * 0.5f),
            )
            drawArc(
                Ink,
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = true,
                topLeft = Offset(cx - mw / 2f, mouthY - mw * 0.35f - mw * 0.2f),
                size = Size(mw, mw * 0.7f),
            )
        }
    }

    when (mood) {
        MascotMood.CHEER -> {
            // pulse ranges from 0 to 0.4. The left sparkle scales from 0.6 to 1.0 of its size
            // while the right one scales from 1.0 down to 0.6, so the two alternate.
            val pulse = (sin(loop * 2f * PI.toFloat()) * 0.5f + 0.5f) * 0.4f
            drawSparkle(Offset(cx - r * 1.25f, top + s * 0.08f), s * 0.035f * (0.6f + pulse), s)
            drawSparkle(Offset(cx + r * 1.3f, top + s * 0.2f), s * 0.03f * (1f - pulse), s)
        }
        MascotMood.SLEEPY -> {
            val y = top + s * 0.12f
            drawZ(cx + r * 0.75f, y, s * 0.075f, loop, s)
            // The second Z runs half a cycle behind the first. The modulo keeps its phase within
            // 0..1.
            drawZ(cx + r * 1.05f, y, s * 0.055f, (loop + 0.5f) % 1f, s)
        }
        MascotMood.THIRSTY -> {
            val dropR = s * 0.07f
            // The sweat drop slides down 0.06 s per loop and snaps back when loop restarts. fade
            // keeps full alpha until loop 0.8, then drops linearly to 0 at 1.0 (0.5 at loop 0.9),
            // so the snap back happens while the drop is invisible.
            val fall = loop * s * 0.06f
            val sx = cx + r * 0.62f
            val sy = center.y - r * 0.95f + fall
            val fade = if (loop < 0.8f) 1f else (1f - loop) / 0.2f
            // The sweat drop is built like the body: a curved top, a 180° arc under it, and a
            // mirrored curve back to the tip.
            val sweat = Path().apply {
                moveTo(sx, sy - dropR * 0.6f)
                cubicTo(
                    sx + dropR * 0.1f, sy - dropR * 0.3f,
                    sx + dropR * 0.4f, sy, sx + dropR * 0.4f, sy + dropR * 0.15f,
                )
                arcTo(
                    rect = Rect(Offset(sx, sy + dropR * 0.15f), radius = dropR * 0.4f),
                    startAngleDegrees = 0f,
                    sweepAngleDegrees = 180f,
                    forceMoveTo = false,
                )
                cubicTo(
                    sx - dropR * 0.4f, sy, sx - dropR * 0.1f, sy - dropR * 0.3f, sx, sy - dropR * 0.6f,
                )
                close()
            }
            drawPath(sweat, Sweat.copy(alpha = fade))
            drawPath(
                sweat,
                Outline.copy(alpha = 0.45f * fade),
                style = Stroke(outline * 0.6f),
            )
        }
        MascotMood.HAPPY -> { }
    }
}

private fun DrawScope.drawZ(cx: Float, baseY: Float, wSize: Float, prog: Float, s: Float) {
    // Alpha fades in over the first 15 % of prog and out over the last 30 %; for example, prog
    // 0.85 gives 0.5.
    val alpha = when {
        prog < 0.15f -> prog / 0.15f
        prog > 0.7f -> (1f - prog) / 0.3f
        else -> 1f
    }.coerceIn(0f, 1f)
    // Over one cycle the Z drifts up by 0.12 s and right by 0.05 s.
    val drift = prog * s
    val x0 = cx + prog * s * 0.05f
    val y0 = baseY - drift * 0.12f
    // The Z is an open path of top bar, diagonal and bottom bar, and it is stroked rather than
    // filled.
    val z = Path().apply {
        moveTo(x0, y0)
        lineTo(x0 + wSize, y0)
        lineTo(x0, y0 + wSize)
        lineTo(x0 + wSize, y0 + wSize)
    }
    drawPath(
        z,
        Zzz.copy(alpha = alpha),
        style = Stroke(s * 0.016f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/**
 * The sparkle is a plus sign made of two round-capped lines, each 2 r long and 0.012 s thick.
 */
private fun DrawScope.drawSparkle(c: Offset, r: Float, s: Float) {
    val star = Color(0xFFFFC94D)
    val t = s * 0.012f
    drawLine(star, Offset(c.x - r, c.y), Offset(c.x + r, c.y), t, cap = StrokeCap.Round)
    drawLine(star, Offset(c.x, c.y - r), Offset(c.x, c.y + r), t, cap = StrokeCap.Round)
}
