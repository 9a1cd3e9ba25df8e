/*
 * Stores one day's usage under dateKey, with every counter defaulting to zero and updatedAt to
 * construction time.
 */
package com.example.data.model

data class DailyUsageStats(
    val dateKey: String,
    val appTimeSec: Long = 0L,
    val watchTimeSec: Long = 0L,
    val episodesCompleted: Int = 0, // Number of episodes completed on this date
    val sessionsCount: Int = 0,
    val updatedAt: Long = System.currentTimeMillis()
)
