package com.quadevik.nuush.domain.challenge

/** Run lifecycle as judged by the evaluator. */
enum class RunOutcome { ACTIVE, COMPLETED, FAILED, ABANDONED }
