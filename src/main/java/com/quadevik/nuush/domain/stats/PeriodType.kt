/*
 * Three period granularities; PeriodNavigator derives each period's date range from them.
 */
package com.quadevik.nuush.domain.stats

enum class PeriodType { DAY, WEEK, MONTH }
