/*
 * Pairs an anime id with an optional episode number that defaults to null.
 */
package com.example.data.util

data class DeepLinkTarget(
    val animeId: String,
    val episodeNumber: Int? = null,
)
