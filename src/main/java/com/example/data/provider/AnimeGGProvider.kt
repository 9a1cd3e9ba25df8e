/*
 * Builds an embed path from a title slug, an optional dub suffix and the episode number, all in a
 * single path segment. There is no query string, so autoplay, auto-skip and start time are never
 * passed.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode
import kotlin.text.Regex

class AnimeGGProvider : StreamingProvider {
    override val id: String = "animegg"
    override val displayName: String = "AnimeGG"
    override val domain: String = "animegg.org"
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
        return true
    }

    override fun getEmbedUrl(
        anime: Anime,
        episode: Episode,
        language: String,
        autoplay: Boolean,
        autoSkip: Boolean,
        startAtSec: Long
    ): String {
        // For example, "One Piece!" becomes "one-piece"; an empty result leaves the path starting
        // with the suffix.
        val slug = anime.title.lowercase()
            .replace(Regex("[^a-z0-9\\s-]"), "")
            .trim()
            .replace(Regex("\\s+"), "-")
        val isDub = language.lowercase() == "dub"
        val dubSuffix = if (isDub) "-dub" else ""
        // Title "One Piece", dub, episode 5 gives "/embed/one-piece-dub-episode-5"; the sub
        // version simply omits "-dub".
        return "https://www.animegg.org/embed/$slug$dubSuffix-episode-${episode.number}"
    }
}
