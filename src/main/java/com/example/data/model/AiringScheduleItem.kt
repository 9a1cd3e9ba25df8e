/*
 * Immutable record of one scheduled episode airing, paired with its anime.
 */
package com.example.data.model

data class AiringScheduleItem(
    val id: Int,
    val airingAt: Long,
    val timeUntilAiring: Long,
    val episode: Int,
    val anime: Anime
)
