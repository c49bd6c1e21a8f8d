package com.quadevik.nuush.feature.home.components

import androidx.compose.ui.graphics.Color

/**
 * Fixed per-particle parameters only. No position or age is stored, and every field is read-only.
 */
internal class Particle(
    val vx: Float, // horizontal velocity
    val vy: Float, // vertical velocity
    val w: Float, // width
    val h: Float, // height
    val spin: Float, // rotation speed
    val color: Color, // fill color
    val round: Boolean,
)
