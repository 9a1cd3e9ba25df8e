/*
 * Builds a vidlink.pro anime URL in which the target id, episode number and sub or dub are path
 * segments and the playback flags go in the query string.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode

class VidSrcProvider : StreamingProvider {
    override val id: String = "S1"
    override val displayName: String = "Server S1 (VidLink HD)"
    override val domain: String = "vidlink.pro"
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
        // Prefers the MAL id, falling back to the anime's own id when the MAL id is empty or "0".
        val target = if (anime.malId.isNotEmpty() && anime.malId != "0") anime.malId else anime.id
        val langType = if (language.lowercase() == "dub") "dub" else "sub"
        
        // Flags are written as 1 rather than true, and autoskip is lowercase in this query.
        val params = mutableListOf<String>()
        if (autoplay) params.add("autoplay=1")
        if (autoSkip) params.add("autoskip=1")
        params.add("fallback=true")
        
        // Because fallback=true is always added, the query is never empty. For example, episode 2
        // in dub with autoplay and autoskip gives /2/dub?autoplay=1&autoskip=1&fallback=true.
        val queryStr = if (params.isNotEmpty()) "?" + params.joinToString("&") else ""
        return "https://vidlink.pro/anime/$target/${episode.number}/$langType$queryStr"
    }
}
