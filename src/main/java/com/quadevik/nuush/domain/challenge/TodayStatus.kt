package com.quadevik.nuush.domain.challenge

/** Today's trackable status. */
enum class TodayStatus {
    DONE, PENDING, MISSED
}
