/*
 * Orders drink logs by timestamp, earliest first, using compareValues.
 */
package com.quadevik.nuush.data.repo

import com.quadevik.nuush.data.model.DrinkLog

private class DrinkLogTimestampComparator : Comparator<DrinkLog> {
    override fun compare(a: DrinkLog, b: DrinkLog): Int = compareValues(a.timestamp, b.timestamp)
}
