/*
 * Builds an embed URL from a target id and the episode number only. Language, autoplay, auto-skip
 * and start time never appear in it, so choosing sub or dub does not change the URL.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode

class MegaPlayProvider : StreamingProvider {
    override val id: String = "S3"
    override val displayName: String = "Server S3 (VidSrc Ultra)"
    override val domain: String = "vidsrc.pm"
    /**
     * requiresEmbed is left at its default of false.
     */
    override val capabilities: ProviderCapabilities = ProviderCapabilities(
        supportsSub = true,
        supportsDub = false,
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
        // A real malId is preferred; an empty or "0" malId falls back to id, which supportsAnime
        // requires to be non-empty.
        val targetId = if (anime.malId.isNotEmpty() && anime.malId != "0") anime.malId else anime.id
        return "https://vidsrc.pm/embed/anime/$targetId/${episode.number}"
    }
}
