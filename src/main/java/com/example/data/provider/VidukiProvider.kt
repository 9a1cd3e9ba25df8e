/*
 * Builds a viduki.net URL, choosing a movie or a TV path from the anime type. It declares no dub
 * support, so the provider manager never keeps it for a dub request. The language argument plays
 * no part in the URL.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode

class VidukiProvider : StreamingProvider {
    override val id: String = "viduki"
    override val displayName: String = "Server Viduki (viduki.net)"
    override val domain: String = "viduki.net"
    override val capabilities: ProviderCapabilities = ProviderCapabilities(
        supportsSub = true,
        supportsDub = false
    )

    override fun supportsAnime(anime: Anime): Boolean {
        return anime.id.isNotEmpty()
    }

    override fun getEmbedUrl(
        anime: Anime,
        episode: Episode,
        language: String,
        autoplay: Boolean,
        autoSkip: Boolean,
        startAtSec: Long
    ): String {
        // Uses the MAL id unless it is empty or "0", otherwise the anime's own id.
        val target = if (anime.malId.isNotEmpty() && anime.malId != "0") anime.malId else anime.id
        
        // Series are always addressed as season 1
        return if (anime.type.equals("Movie", ignoreCase = true)) {
            "https://viduki.net/1/movie/$target?color=00dc82"
        } else {
            "https://viduki.net/1/tv/$target/1/${episode.number}?color=00dc82"
        }
    }
}
