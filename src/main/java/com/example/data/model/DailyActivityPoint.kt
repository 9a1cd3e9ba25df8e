/*
 * Holds one day's watch time, app time and completed episodes, labelled for display.
 */
package com.example.data.model

data class DailyActivityPoint(
    val dateKey: String,
    val shortLabel: String,
    val watchTimeSec: Long,
    val appTimeSec: Long,
    val episodesCompleted: Int
)
