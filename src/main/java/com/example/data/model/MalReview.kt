/*
 * Holds one review's author, score, text and flags.
 */
package com.example.data.model

/**
 * Only id, author and body are required; score defaults to 8.
 */
data class MalReview(
    val id: String,
    val author: String,
    val avatarUrl: String = "",
    val score: Int = 8,
    val summary: String = "",
    val body: String,
    val date: String = "",
    val isSpoiler: Boolean = false,
    val isPreliminary: Boolean = false,
    val episodesWatched: Int = 0,
    val helpfulCount: Int = 0,
    val source: String = "MyAnimeList"
)
