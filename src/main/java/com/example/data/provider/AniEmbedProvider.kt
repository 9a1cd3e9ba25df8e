/*
 * Builds a player URL for one episode from the anime id, episode number, audio choice, autoplay
 * flag and an optional start offset, and declares the player features it supports. supportsAnime
 * offers it only for anime with a non-empty id, because the id goes straight into the URL path.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode

class AniEmbedProvider : StreamingProvider {
    override val id: String = "aniembed"
    override val displayName: String = "Server AniEmbed (aniembed.se)"
    override val domain: String = "aniembed.se"
    override val capabilities: ProviderCapabilities = ProviderCapabilities(
        supportsSub = true,
        supportsDub = true,
        supportsAutoNext = true,
        supportsAutoSkipIntro = true,
        supportsProgressEvents = true,
        supportsStartAt = true,
        requiresEmbed = false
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
        val anilistId = anime.id
        // Only "dub", in any case, selects dub; anything else, including an empty string, falls
        // back to "sub".
        val lang = if (language.equals("dub", ignoreCase = true)) "dub" else "sub"
        val auto = if (autoplay) "1" else "0"
        // The t parameter appears only for a positive offset, so 90 gives "&t=90" and 0 adds
        // nothing; autoSkip never reaches this URL.
        val tParam = if (startAtSec > 0) "&t=$startAtSec" else ""
        return "https://aniembed.se/e/$anilistId/${episode.number}?lang=$lang&autoplay=$auto$tParam"
    }
}
