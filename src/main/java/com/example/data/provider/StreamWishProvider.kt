/*
 * Builds a megacloud.tv embed link for one episode and declares sub and dub support.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode

class StreamWishProvider : StreamingProvider {
    override val id: String = "S5"
    override val displayName: String = "Server S5 (FastCloud CDN)"
    override val domain: String = "megacloud.tv"
    override val capabilities: ProviderCapabilities = ProviderCapabilities(
        supportsSub = true,
        supportsDub = true
    )

    /**
     * Accepts any anime with a non-empty id.
     */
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
        // Uses the MAL id unless it is empty or "0", in which case the anime's own id is used.
        val target = if (anime.malId.isNotEmpty() && anime.malId != "0") anime.malId else anime.id
        // Any language other than dub, in any case, becomes sub.
        val langParam = if (language.lowercase() == "dub") "dub" else "sub"
        
        // Autoplay is sent as 1 or 0, so episode 3 in dub with autoplay gives
        // ?ep=3&lang=dub&autoPlay=1.
        return "https://megacloud.tv/embed-2/e-1/$target?ep=${episode.number}&lang=$langParam&autoPlay=${if (autoplay) 1 else 0}"
    }
}
