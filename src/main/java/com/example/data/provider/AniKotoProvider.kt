/*
 * Turns the anime title into a URL slug and builds a watch URL whose query carries the episode
 * number, audio track, autoplay, auto-skip and start time. supportsAnime accepts every anime, so a
 * correct URL depends entirely on the slug matching the site.
 */
package com.example.data.provider

import com.example.data.model.Anime
import com.example.data.model.Episode
import kotlin.text.Regex

class AniKotoProvider : StreamingProvider {
    override val id: String = "anikoto"
    override val displayName: String = "AniKoto (Fast)"
    override val domain: String = "anikototv.to"
    override val capabilities: ProviderCapabilities = ProviderCapabilities(
        supportsSub = true,
        supportsDub = true,
        supportsAutoNext = true,
        supportsAutoSkipIntro = true,
        supportsProgressEvents = true,
        supportsStartAt = true,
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
        val lang = if (language.lowercase() == "dub") "dub" else "sub"
        // Drops every character except a–z, digits, whitespace and hyphens, trims, then turns each
        // whitespace run into one hyphen, so "Re:Zero  Season 2" becomes "rezero-season-2"; a
        // title with no Latin letters or digits gives an empty slug.
        val slug = anime.title.lowercase()
            .replace(Regex("[^a-z0-9\\s-]"), "")
            .trim()
            .replace(Regex("\\s+"), "-")
        val autoP = if (autoplay) "1" else "0"
        val autoS = if (autoSkip) "1" else "0"
        // start is always sent, even when it is 0.
        return "https://anikototv.to/watch/$slug?ep=${episode.number}&audio=$lang&autoplay=$autoP&autoskip=$autoS&start=$startAtSec"
    }
}
