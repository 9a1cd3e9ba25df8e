/*
 * Holds per-anime watch totals; counters start at zero, and lastWatchedAt defaults to construction
 * time in epoch milliseconds.
 */
package com.example.data.model

data class AnimeWatchStats(
    val animeId: String,
    val animeTitle: String = "",
    val coverImage: String = "",
    val genres: String = "",
    val watchTimeSec: Long = 0L,
    val episodesWatchedCount: Int = 0,
    val lastWatchedAt: Long = System.currentTimeMillis()
)
