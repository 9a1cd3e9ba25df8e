/*
 * Builds an embed URL keyed by malId when it holds a real value, and by the anime id otherwise,
 * with the episode and sub/dub type in the query. supportsAnime checks only id, the fallback key.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode

class AnimeFlixProvider : StreamingProvider {
    override val id: String = "S4"
    override val displayName: String = "Server S4 (Kaido Stream)"
    override val domain: String = "kaido.to"
    /**
     * requiresEmbed is not set and keeps its default of false.
     */
    override val capabilities: ProviderCapabilities = ProviderCapabilities(
        supportsSub = true,
        supportsDub = true,
        supportsAutoNext = true,
        supportsAutoSkipIntro = false,
        supportsProgressEvents = true,
        supportsStartAt = false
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
        // An empty or "0" malId counts as absent, so malId "0" with id "21" gives "/embed/21".
        val targetId = if (anime.malId.isNotEmpty() && anime.malId != "0") anime.malId else anime.id
        val type = if (language.lowercase() == "dub") "dub" else "sub"
        return "https://kaido.to/embed/$targetId?ep=${episode.number}&type=$type"
    }
}
