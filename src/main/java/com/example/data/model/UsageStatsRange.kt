/*
 * Lists the summary ranges with a display label and a day count, where null means unbounded.
 */
package com.example.data.model

enum class UsageStatsRange(val label: String, val days: Int?) {
    TODAY("Today", 1),
    WEEK_7("7 Days", 7),
    MONTH_30("30 Days", 30),
    ALL_TIME("All Time", null)
}
