package com.quadevik.nuush.feature.challenges

import androidx.compose.ui.graphics.Color

/** One drifting piece of confetti. */
internal class Piece(val x: Float, val speed: Float, val phase: Float, val sway: Float, val size: Float, val spin: Float, val color: Color, val round: Boolean)
