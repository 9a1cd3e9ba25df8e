/*
 * Builds a tryembed.us.cc path-style embed URL in which the target id, episode number and sub or
 * dub are path segments and the player options go in the query string.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode

class TryEmbedProvider : StreamingProvider {
    override val id: String = "S2"
    override val displayName: String = "Server S2 (TryEmbed)"
    override val domain: String = "tryembed.us.cc"
    override val capabilities: ProviderCapabilities = ProviderCapabilities(
        supportsSub = true,
        supportsDub = true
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
        val langType = if (language.lowercase() == "dub") "dub" else "sub"
        
        // Optional flags come first, followed by two parameters that are always present.
        val params = mutableListOf<String>()
        if (autoplay) params.add("autoplay=true")
        if (autoSkip) params.add("autoSkip=true")
        params.add("autoNext=false")
        params.add("skin=silicon")
        
        // The list is never empty here, so the query always starts with "?". For example, episode
        // 5 in sub with only autoplay gives /5/sub?autoplay=true&autoNext=false&skin=silicon.
        val queryStr = if (params.isNotEmpty()) "?" + params.joinToString("&") else ""
        return "https://tryembed.us.cc/embed/anime/$target/${episode.number}/$langType$queryStr"
    }
}
