/*
 * Pairs a genre with a watch time in seconds and an anime count.
 */
package com.example.data.model

data class GenreWatchStat(
    val genre: String,
    val watchTimeSec: Long,
    val animeCount: Int
)
