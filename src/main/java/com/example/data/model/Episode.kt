/*
 * Describes one anime episode, linked by animeId, defaulting to a 1440-second runtime with sub and
 * dub both available.
 */
package com.example.data.model

data class Episode(
    val id: String,
    val animeId: String,
    val number: Int,
    val title: String,
    val thumbnail: String,
    val durationSec: Long = 1440L, // 24 minutes in seconds
    val hasSub: Boolean = true,
    val hasDub: Boolean = true,
    val isOffline: Boolean = false
)
