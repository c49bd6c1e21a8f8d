package com.quadevik.nuush.feature.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

internal suspend fun animatePress(press: Animatable<Float, AnimationVector1D>) {
    // Snappy squish: a quick dip, then a springy overshoot back out.
    press.animateTo(0.94f, tween(80))
    // Damping below 1 lets the scale overshoot past 1f before it settles back at 1f.
    press.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 1500f))
}
