/*
 * Holds two Int counts, current and longest, with no check between them.
 */
package com.quadevik.nuush.domain.stats

data class Streaks(val current: Int, val longest: Int)
