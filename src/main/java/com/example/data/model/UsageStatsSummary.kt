package com.example.data.model

/**
 * Summary of usage statistics over a [UsageStatsRange].
 */
data class UsageStatsSummary(
    val range: UsageStatsRange,
    /** Total video seconds watched in the range. */
    val totalWatchTimeSec: Long,
    /** Total app-open seconds in the range. */
    val totalAppTimeSec: Long,
    val episodesCompleted: Int,
    val sessionsCount: Int,
    val activeDays: Int,
    /** Average daily watch seconds. */
    val avgDailyWatchTimeSec: Long,
    val currentStreakDays: Int,
    val longestStreakDays: Int,
    val chartDays: List<DailyActivityPoint>,
    val topAnime: List<AnimeWatchStats>,
    val topGenres: List<GenreWatchStat>
)
