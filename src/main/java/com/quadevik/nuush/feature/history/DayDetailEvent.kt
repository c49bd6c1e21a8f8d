package com.quadevik.nuush.feature.history

import com.quadevik.nuush.data.model.DrinkLog

/** Events raised on the day detail screen when a drink log is added or deleted. */
sealed interface DayDetailEvent {
    /**
     * Carries the whole DrinkLog, not just an id.
     */
    data class Logged(val log: DrinkLog) : DayDetailEvent

    data class Deleted(val log: DrinkLog) : DayDetailEvent
}
