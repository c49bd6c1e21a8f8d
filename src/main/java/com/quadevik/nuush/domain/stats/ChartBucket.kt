package com.quadevik.nuush.domain.stats

import java.time.LocalDate

/** A chart bucket, keyed by hour or by date. */
data class ChartBucket(
    val hour: Int? = null,
    val date: LocalDate? = null,
    val segments: List<Segment>,
    val goalMl: Int = 0, // goal for the bucket
    /** Bucket lies in the future. */
    val isFuture: Boolean = false,
) {
    /** Sum of the segments' ml. */
    val totalMl: Int get() = segments.sumOf { it.ml }
}
