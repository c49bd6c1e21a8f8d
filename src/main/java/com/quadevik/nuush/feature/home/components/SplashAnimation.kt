package com.quadevik.nuush.feature.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

internal suspend fun animateSplash(splash: Animatable<Float, AnimationVector1D>) {
    // Splash: grow to full, then spring back to zero.
    splash.animateTo(1f, tween(220))
    // Low stiffness with 0.3 damping gives a slow, bouncy return that can dip below 0f before
    // settling.
    splash.animateTo(0f, spring(dampingRatio = 0.3f, stiffness = 50f))
}
