package com.quadevik.nuush.feature.home

import com.quadevik.nuush.data.model.DrinkLog

/**
 * Events raised by the home feature, each carrying the affected [DrinkLog].
 */
sealed interface HomeEvent {
    /** A drink log was recorded. */
    data class Logged(val log: DrinkLog) : HomeEvent

    /** A drink log was removed. */
    data class Deleted(val log: DrinkLog) : HomeEvent
}
