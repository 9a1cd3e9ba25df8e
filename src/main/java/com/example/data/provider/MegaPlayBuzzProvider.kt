/*
 * Builds a stream URL in one of two path forms. The mal form is used when malId holds a real
 * value, and the ani form keyed by id is used otherwise. Each form ends with the episode number
 * and the sub/dub type.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode

class MegaPlayBuzzProvider : StreamingProvider {
    override val id: String = "S6"
    override val displayName: String = "MegaPlay (Main)"
    override val domain: String = "megaplay.buzz"
    override val capabilities: ProviderCapabilities = ProviderCapabilities(
        supportsSub = true,
        supportsDub = true,
        supportsAutoNext = true,
        supportsAutoSkipIntro = false,
        supportsProgressEvents = true,
        supportsStartAt = false,
        requiresEmbed = true
    )

    override fun supportsAnime(anime: Anime): Boolean {
        // Offered only when malId is non-empty and not "0". The ani branch below is therefore
        // reached only when getEmbedUrl is called without checking this first.
        return anime.malId.isNotEmpty() && anime.malId != "0"
    }

    override fun getEmbedUrl(
        anime: Anime,
        episode: Episode,
        language: String,
        autoplay: Boolean,
        autoSkip: Boolean,
        startAtSec: Long
    ): String {
        val type = if (language.lowercase() == "dub") "dub" else "sub"
        // Uses the same real-malId test as supportsAnime: malId "5114", episode 3, dub gives
        // ".../mal/5114/3/dub".
        if (anime.malId.isNotEmpty() && anime.malId != "0") {
            return "https://megaplay.buzz/stream/mal/${anime.malId}/${episode.number}/$type"
        }
        return "https://megaplay.buzz/stream/ani/${anime.id}/${episode.number}/$type"
    }
}
