/*
 * Holds a badge's icon key, ARGB colour and challenge flag together.
 */
package com.quadevik.nuush.feature.challenges

data class BadgeLook(
    val iconKey: String,
    val colorArgb: Int,
    val isChallenge: Boolean,
)
