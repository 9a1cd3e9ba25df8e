/*
 * Gathers every exported record list and the settings into one snapshot, with each list defaulting
 * to empty.
 */
package com.example.data.model

data class BackupData(
    val version: Int = 3,
    val exportedAt: Long = System.currentTimeMillis(),
    val app: String = "ZenithAnime",
    val anime: List<Anime> = emptyList(),
    val watchProgress: List<WatchProgress> = emptyList(),
    val downloads: List<DownloadItem> = emptyList(),
    val settings: AppSettings = AppSettings(),
    val dailyUsageStats: List<DailyUsageStats> = emptyList(),
    val animeWatchStats: List<AnimeWatchStats> = emptyList()
)
