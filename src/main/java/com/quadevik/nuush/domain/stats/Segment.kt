/*
 * Pairs a drinkId with an ml amount, both unvalidated.
 */
package com.quadevik.nuush.domain.stats

data class Segment(val drinkId: Long, val ml: Int)
