package com.quadevik.nuush.domain.stats

/** Which amount the stats report: hydration or raw volume. */
enum class Metric { HYDRATION, VOLUME }
