/*
 * Defines what each streaming server supplies: identity, capability flags, an eligibility check
 * and an embed URL for one episode.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode

interface StreamingProvider {
    val id: String
    val displayName: String
    val domain: String
    val capabilities: ProviderCapabilities
    fun supportsAnime(anime: Anime): Boolean
    fun getEmbedUrl(
        anime: Anime, 
        episode: Episode, 
        language: String, 
        autoplay: Boolean, 
        autoSkip: Boolean,
        startAtSec: Long
    ): String
}
