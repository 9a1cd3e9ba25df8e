/*
 * Builds an embed URL from a title slug and the episode number, choosing audio with a sub flag and
 * passing autoplay. Every anime is accepted. autoSkip and startAtSec are not placed in the URL.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode
import kotlin.text.Regex

class AniNekoProvider : StreamingProvider {
    override val id: String = "anineko"
    override val displayName: String = "AniNeko (HD)"
    override val domain: String = "anineko.to"
    override val capabilities: ProviderCapabilities = ProviderCapabilities(
        supportsSub = true,
        supportsDub = true,
        supportsAutoNext = true,
        supportsAutoSkipIntro = true,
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
        // Only "dub", in any case, counts as dub; every other value is treated as sub.
        val isDub = language.lowercase() == "dub"
        // Same slug rule as the other title-based providers: "Attack on Titan!" becomes
        // "attack-on-titan".
        val slug = anime.title.lowercase()
            .replace(Regex("[^a-z0-9\\s-]"), "")
            .trim()
            .replace(Regex("\\s+"), "-")
        // The flag runs opposite to the language, so dub sends sub=0 and sub sends sub=1.
        val subParam = if (isDub) "0" else "1"
        val autoP = if (autoplay) 1 else 0
        return "https://anineko.to/embed/$slug/${episode.number}?sub=$subParam&autoplay=$autoP"
    }
}
