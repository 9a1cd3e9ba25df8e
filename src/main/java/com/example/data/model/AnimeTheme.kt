/*
 * Describes one theme song and its video; unless given, artist and episodes are empty and
 * resolution is 1080p.
 */
package com.example.data.model

data class AnimeTheme(
    val id: Int,
    val type: String,
    val sequence: Int,
    val songTitle: String,
    val artist: String = "",
    val episodes: String = "",
    val videoUrl: String,
    val resolution: String = "1080p"
)
