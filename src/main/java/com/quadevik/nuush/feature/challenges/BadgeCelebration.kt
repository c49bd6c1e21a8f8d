package com.quadevik.nuush.feature.challenges

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quadevik.nuush.R
import com.quadevik.nuush.ui.theme.WaterColors
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Celebrates a newly earned badge: confetti falls behind the badge, its name and a button that
 * closes the celebration through [onDismiss].
 */
@Composable
fun BadgeCelebration(key: String, onDismiss: () -> Unit) {
    val look = badgeLook(key)
    val tint = look?.let { Color(it.colorArgb) } ?: WaterColors.gold
    val name = badgeName(key)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Confetti(tint, Modifier.fillMaxSize())
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(28.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    stringResource(R.string.ch_celebrate_title),
                    style = MaterialTheme.typography.titleMedium,
                    color = accentOn(tint),
                    textAlign = TextAlign.Center,
                )
                BadgeArt(iconKey = look?.iconKey ?: "trophy", color = tint, locked = false, size = 120.dp)
                Text(
                    name,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    if (look?.isChallenge != false) stringResource(R.string.ch_celebrate_challenge, name)
                    else stringResource(R.string.ch_milestone_unlocked, name),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsBadgeCelebration.awesomeLabel,
                )
            }
        }
    }
}

/** Pieces of confetti drifting down and swaying, wrapping round to the top. */
@Composable
private fun Confetti(tint: Color, modifier: Modifier = Modifier) {
    val pieces = remember(tint) {
        val colors = listOf(tint, WaterColors.gold, WaterColors.shallow, WaterColors.success, Color(0xFFEC407A))
        val rnd = Random(7)
        List(48) {
            Piece(
                x = rnd.nextFloat(),
                speed = 0.6f + rnd.nextFloat() * 0.8f,
                phase = rnd.nextFloat(),
                sway = 8f + rnd.nextFloat() * 24f,
                size = 6f + rnd.nextFloat() * 8f,
                spin = 180f + rnd.nextFloat() * 540f,
                color = colors[it % colors.size],
                round = rnd.nextBoolean(),
            )
        }
    }
    val t by rememberInfiniteTransition(label = "confetti").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4000, easing = LinearEasing), RepeatMode.Restart),
        label = "confettiTime",
    )
    Canvas(modifier) {
        pieces.forEach { p ->
            // Each piece falls at its own speed from its own starting phase and wraps round.
            val fall = (p.phase + t * p.speed) % 1f
            val y = fall * (size.height + 40f) - 20f
            val x = p.x * size.width + sin((fall * 4f + p.phase) * 2f * PI.toFloat()) * p.sway
            val s = p.size * density
            if (p.round) {
                drawCircle(p.color, radius = s / 2f, center = Offset(x, y))
            } else {
                rotate(p.spin * fall, pivot = Offset(x, y)) {
                    drawRect(p.color, topLeft = Offset(x - s / 2f, y - s / 4f), size = Size(s, s / 2f))
                }
            }
        }
    }
}
